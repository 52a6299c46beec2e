/*
 * Holds one feed's id and anchor, title, summary, tag and picture, plus its unread and entry
 * counts, its record id and its feed type, all as public mutable fields.
 */
package com.zenmerel.dcd.element;

/**
 * 频道
 */
public final class Item {

	/**
	 * 频道标识与同步锚点
	 */
	public Caption meta;

	/**
	 * 摘要
	 */
	public Summary summary;

	/**
	 * 频道名称
	 */
	public Note title;

	/**
	 * 标签
	 */
	public Tag tag;

	/**
	 * 图片显示
	 * 未设置图片时使用默认图片
	 */
	public Picture picture;

	/**
	 * 未读条目数
	 */
	public int unreadCount;

	/**
	 * 条目数
	 */
	public int entryCount;

	/**
	 * 频道类型
	 */
	public String feedType;

	/**
	 * 记录号
	 */
	public int recordId;

	public Item() {
	}

	/**
	 * 创建频道对象
	 *
	 * @param id         频道标识
	 * @param title      频道名称
	 * @param summary    摘要文字
	 * @param entryCount 条目数
	 * @param feedType   频道类型
	 */
	public Item(String id, String title, String summary, int entryCount, String feedType) {
		this.feedType = feedType;
		this.entryCount = entryCount;
		// The title becomes a Note and the summary a Summary; picture starts on the default image,
		// while tag stays null and unreadCount and recordId stay 0.
		this.meta = new Caption(id);
		this.picture = new Picture();
		this.title = new Note(title);
		this.summary = new Summary(summary);
	}
}
