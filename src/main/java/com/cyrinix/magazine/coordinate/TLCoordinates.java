/*
 * Fixes the lifted corner to the top left, which turns back over the right edge.
 */
package com.cyrinix.magazine.coordinate;

/**
 * The page turned by its top left corner.
 */
public class TLCoordinates extends Coordinates {
	public TLCoordinates() {
		super(false, false);
	}
}
