/*
 * Fixes the lifted corner to the bottom right, which turns forward over the left edge.
 */
package com.cyrinix.magazine.coordinate;

/**
 * The page turned by its bottom right corner.
 */
public class BRCoordinates extends Coordinates {
	public BRCoordinates() {
		super(true, true);
	}
}
