/*
 * Builds MainActivity through a full create, start and resume pass and prints the toolbar title,
 * each toolbar menu item's title and the WebView's last requested URL. It asserts nothing, so it
 * passes whenever the launch does not throw.
 */
package com.draverel.facebookvideodownload;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric, the app's host here, as the launcher does,
 * and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		System.out.println("Title: " + toolbar.getTitle());
		Menu menu = toolbar.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
		WebView webView = activity.findViewById(R.id.webView_web);
		// getLastLoadedUrl reads Robolectric's record of the last loadUrl call; no page is
		// fetched.
		System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
	}
}
