/*
 * Holds a feed's id and its optional sync anchor, both public and mutable.
 */
package com.zenmerel.dcd.element;

/**
 * 标题
 */
public final class Caption {
	/**
	 * 频道标识
	 */
	public String id;
	/**
	 * 同步锚点
	 */
	public String anchor;

	public Caption(String id) {
		this.id = id;
	}
}
