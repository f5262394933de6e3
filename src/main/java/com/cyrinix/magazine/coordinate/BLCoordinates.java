/*
 * Fixes the lifted corner to the bottom left, which turns back over the right edge.
 */
package com.cyrinix.magazine.coordinate;

/**
 * The page turned by its bottom left corner.
 */
public class BLCoordinates extends Coordinates {
	public BLCoordinates() {
		super(false, true);
	}
}
