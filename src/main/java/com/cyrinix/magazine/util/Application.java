/*
 * Static holder shared by the app: the application context, the main activity and a page index,
 * plus a helper that opens an asset by name. LoadAssetFile returns null on any failure, including
 * when context is not set yet.
 */
package com.cyrinix.magazine.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.cyrinix.magazine.main.MagazineActivity;

import java.io.InputStream;

public class Application {
	public static Context context = null;
	public static MagazineActivity mainActivity = null;
	public static int pageIndex = -1;
	
	public static InputStream LoadAssetFile(String assetName) {
		InputStream is = null;
        try { 
            AssetManager assetManager = context.getAssets();  
            is = assetManager.open(assetName);
        } catch (Exception e) {
        	
        } 
		return is;
	}
}
