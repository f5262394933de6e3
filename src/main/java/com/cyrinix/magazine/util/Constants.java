/*
 * Integer codes for the day and night display modes and the screen wake-lock states.
 */
package com.cyrinix.magazine.util;

public class Constants {

	public static final int SHOW_MODE_DAY = 0; 
	public static final int SHOW_MODE_NIGHT = 1; 
	public static final int SCREEN_WAKE_LOCK = 1;
	public static final int SCREEN_WAKE_UNLOCK = 0;
}
