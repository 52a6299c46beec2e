/*
 * Holds a link's URL and a separate label, which starts null.
 */
package com.zenmerel.dcd.element;

/**
 * 标签
 */
public final class Tag {
	/**
	 * 链接地址
	 */
	public String url;
	/**
	 * 链接标题
	 */
	public String label;

	public Tag(String url) {
		this.url = url;
	}
}
