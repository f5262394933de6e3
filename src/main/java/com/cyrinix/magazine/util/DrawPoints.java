/*
 * Holds the mutable state of one page turn: page size, the finger's start, previous and current
 * points, the flip choice and the cut areas. Coordinates reads and rewrites it in place, so every
 * call for one turn must get the same instance.
 */
package com.cyrinix.magazine.util;

/**
 * The points of a page turn on a view of width x height, and what the corner geometry works out
 * from them.
 */
public class DrawPoints {
	public int width;
	public int height;
	public Point startPoint = null; // Where the turn began; null while no turn is going on
	public Point lastPoint = null; // The finger's previous point, which gives its direction
	public Point finger = null; // Where the lifted corner is laid
	public boolean doFlip = false; // Finish the turn (true) or lay the page back (false)
	public PageAreas areas = new PageAreas(); // Worked out by Coordinates.getCoordinates

	public DrawPoints(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Each setter makes a new Point, so Points handed out earlier keep their values.
	 */
	public void setStartPoint(float x, float y) {
		startPoint = new Point(x, y);
	}

	public void setLastPoint(float x, float y) {
		lastPoint = new Point(x, y);
	}

	public void setFinger(float x, float y) {
		finger = new Point(x, y);
	}

	/**
	 * finger must already be set; it is changed in place, so anyone holding that Point sees the
	 * move.
	 */
	public void moveFinger(float dx, float dy) {
		finger.setX(finger.getX() + dx);
		finger.setY(finger.getY() + dy);
	}
}
