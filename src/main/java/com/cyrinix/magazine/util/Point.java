/*
 * A mutable x, y pair of floats; setters change it in place, so every holder sees the change.
 */
package com.cyrinix.magazine.util;

public class Point {
	private float __x;
	private float __y;

	public Point(float x, float y) {
		__x = x;
		__y = y;
	}

	public float getX() {
		return __x;
	}

	public float getY() {
		return __y;
	}

	public void setX(float x) {
		__x = x;
	}

	public void setY(float y) {
		__y = y;
	}
}
