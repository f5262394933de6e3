/*
 * Leaves every other gesture callback at the base listener's default; only onDown changes, so
 * every touch sequence is taken.
 */
package com.cyrinix.magazine.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The gesture listener of ImagePageWidget, whose own double-tap listener takes the taps.
 * onTouchEvent returns what the detector returns, so onDown takes the touch: otherwise the view
 * gets no move or up after a down.
 */
public class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
}
