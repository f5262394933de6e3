/*
 * Bundles what is needed to draw one shadow. The constructor never sets path, so it stays null
 * unless assigned afterwards.
 */
package com.cyrinix.magazine.util;

import android.graphics.Path;
import android.graphics.drawable.Drawable;

/**
 * A shadow of a page turn: the drawable is drawn rotated by angle degrees about rotatePoint,
 * clipped to path where that is not null.
 */
public class ShadowObject {
	public Drawable drawable;
	public float angle;
	public Point rotatePoint;
	public Path path = null;

	public ShadowObject(Drawable drawable, float angle, Point rotatePoint) {
		this.drawable = drawable;
		this.angle = angle;
		this.rotatePoint = rotatePoint;
	}
}
