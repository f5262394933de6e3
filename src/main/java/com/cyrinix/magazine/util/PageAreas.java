/*
 * Holds the two outlines from one cut; a new instance starts with both paths empty.
 */
package com.cyrinix.magazine.util;

import android.graphics.Path;

/**
 * nextPath is the lifted part of the page, where the page beneath shows; backPath is that part
 * together with the flap, its mirror image across the fold.
 */
public class PageAreas {
	public Path backPath = new Path();
	public Path nextPath = new Path();
}
