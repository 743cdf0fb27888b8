/*
 * Stand-in for the app's ad-service start-up glue: no ad service can be had here, so both calls do
 * nothing and no ads are shown. Only the members that the activities call.
 */
package com.draverel.facebookvideodownload;

import android.app.Activity;

public class AppInitializer {

	public AppInitializer(Activity activity) {
	}

	public void init() {
	}

	public void setup() {
	}
}
