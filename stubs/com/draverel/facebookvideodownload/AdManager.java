/*
 * Stand-in for the app's ad-service glue: no ad service can be had here, so it holds nothing and
 * shows no ads. Only the member that MainActivity calls.
 */
package com.draverel.facebookvideodownload;

import android.content.Context;

public class AdManager {
	private static AdManager instance;

	public static AdManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}
}
