/*
 * Holds one entry's caption, summary, body note, tag and picture, plus numeric count, rank and
 * flags and a free-text note, all as public mutable fields.
 */
package com.zenmerel.dcd.element;

/**
 * 条目
 */
public final class Item {

	/**
	 * 标题
	 */
	public Caption title;

	/**
	 * 摘要
	 */
	public Summary summary;

	/**
	 * 主体内容
	 */
	public Note body;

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
	 * 计数
	 */
	public int count;

	/**
	 * 排名
	 */
	public int rank;

	/**
	 * 备注信息
	 */
	public String note;

	/**
	 * 标记
	 */
	public int flags;

	public Item() {
	}

	/**
	 * 创建条目对象
	 *
	 * @param title   标题
	 * @param summary 主体内容
	 * @param text    摘要文字
	 * @param rank    排名
	 * @param note    附注
	 */
	public Item(String title, String summary, String text, int rank, String note) {
		this.note = note;
		this.rank = rank;
		// The summary argument becomes the body Note and text becomes the Summary; picture starts
		// on the default image, while tag stays null and count and flags stay 0.
		this.title = new Caption(title);
		this.picture = new Picture();
		this.body = new Note(summary);
		this.summary = new Summary(text);
	}
}
