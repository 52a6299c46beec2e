/*
 * Holds caption text and an optional description, both public and mutable.
 */
package com.zenmerel.dcd.element;

/**
 * 标题
 */
public final class Caption {
	/**
	 * 标题内容
	 */
	public String text;
	/**
	 * 标题描述
	 */
	public String description;

	public Caption(String text) {
		this.text = text;
	}
}
