/*
 * Carries no fields or behaviour; every instance is interchangeable.
 */
package com.zenmerel.dcd.element;

/**
 * 标记
 */
public final class Marker {
	public Marker() {
	}
}
