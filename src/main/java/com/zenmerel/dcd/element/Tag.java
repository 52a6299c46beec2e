/*
 * Holds a tag's display text and a separate value, which starts null.
 */
package com.zenmerel.dcd.element;

/**
 * 标签
 */
public final class Tag {
	/**
	 * 标签内容
	 */
	public String text;
	/**
	 * 标签的值
	 */
	public String value;

	public Tag(String text) {
		this.text = text;
	}
}
