/*
 * Names one draw mode per value, from a still page through pan and zoom steps to the four corner
 * turns.
 */
package com.cyrinix.magazine.util;

/**
 * What ImagePageWidget draws next. The four corner states are a page turn by that corner.
 */
public enum DrawState {
	DRAW_STATIC,
	DRAW_START_FLIP,
	DRAW_START_MOVE,
	DRAW_START_SCALE,
	DRAW_MOVING,
	DRAW_SCALING,
	DRAW_HAND_SCALE,
	DRAW_LEFT_TOP,
	DRAW_LEFT_BOTTOM,
	DRAW_RIGHT_TOP,
	DRAW_RIGHT_BOTTOM
}
