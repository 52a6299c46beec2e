/*
 * Holds a feed's id and its optional sync anchor, both public and mutable.
 */
package com.zenmerel.dcd.element;

/**
 * 频道标识与同步锚点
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
