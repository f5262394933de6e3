/*
 * Reads and writes two settings in a private preferences file, opening it afresh on every read and
 * write.
 */
package com.cyrinix.magazine.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved page index and toolbar state, kept in the app's preferences so that they outlive a
 * restart. A first run starts on page 0 with the toolbar shown.
 */
public class MagazineConfig {
	private static final String PREFERENCES = "magazine";
	private static final String IMAGE_INDEX = "image_index";
	private static final String SHOW_TOOLBAR = "show_toolbar";

	/**
	 * Application.context must be set before any call; the tests set it before opening the
	 * activity.
	 */
	private static SharedPreferences preferences() {
		return Application.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static int getImageIndex() {
		return preferences().getInt(IMAGE_INDEX, 0);
	}

	public static void setImageIndex(int imageIndex) {
		// commit writes at once and blocks until done, so the value is stored before the method
		// returns; its result is ignored.
		preferences().edit().putInt(IMAGE_INDEX, imageIndex).commit();
	}

	public static boolean getShowToolbar() {
		return preferences().getBoolean(SHOW_TOOLBAR, true);
	}

	public static void setShowToolbar(boolean showToolbar) {
		preferences().edit().putBoolean(SHOW_TOOLBAR, showToolbar).commit();
	}
}
