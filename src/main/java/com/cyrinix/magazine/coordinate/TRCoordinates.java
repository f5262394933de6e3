/*
 * Fixes the lifted corner to the top right, which turns forward over the left edge.
 */
package com.cyrinix.magazine.coordinate;

/**
 * The page turned by its top right corner.
 */
public class TRCoordinates extends Coordinates {
	public TRCoordinates() {
		super(true, false);
	}
}
