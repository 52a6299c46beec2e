/*
 * Wraps summary text; the empty constructor leaves it null.
 */
package com.zenmerel.dcd.element;

/**
 * 摘要
 */
public final class Summary {
	/**
	 * 摘要内容
	 */
	public String text;

	public Summary() {
	}

	public Summary(String text) {
		this.text = text;
	}
}
