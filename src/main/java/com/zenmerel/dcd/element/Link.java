/*
 * Holds a display label and a URL; the no-argument constructor leaves both null.
 */
package com.zenmerel.dcd.element;

/**
 * 链接
 */
public final class Link {
	/**
	 * 显示名称
	 */
	public String label;
	/**
	 * 链接路径
	 */
	public String url;

	public Link() {
	}

	public Link(String label, String url) {
		this.label = label;
		this.url = url;
	}
}
