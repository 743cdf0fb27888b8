/*
 * Stand-in for the rate-this-app prompt library, which no registry here serves. Written from this
 * app's calls, with only those members: it counts launches, keeps the first launch's date, and asks
 * the user to rate the app once either configured criterion is met.
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {
	private static final String PREFS = "rate_this_app";
	private static final String KEY_INSTALL_DATE = "install_date";
	private static final String KEY_LAUNCH_TIMES = "launch_times";
	private static final String KEY_OPT_OUT = "opt_out";
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private static Config config;

	public static class Config {
		final int criteriaInstallDays;
		final int criteriaLaunchTimes;
		String url;

		public Config(int criteriaInstallDays, int criteriaLaunchTimes) {
			this.criteriaInstallDays = criteriaInstallDays;
			this.criteriaLaunchTimes = criteriaLaunchTimes;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	public static void init(Config config) {
		RateThisApp.config = config;
	}

	public static void onStart(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (!prefs.contains(KEY_INSTALL_DATE)) {
			editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
		}
		editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply();
	}

	public static boolean showRateDialogIfNeeded(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		long installedDays = (System.currentTimeMillis()
				- prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis())) / DAY_MILLIS;
		if (prefs.getBoolean(KEY_OPT_OUT, false)
				|| (installedDays < config.criteriaInstallDays
						&& prefs.getInt(KEY_LAUNCH_TIMES, 0) < config.criteriaLaunchTimes)) {
			return false;
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rating and declining both end the prompts; "Later" only closes the dialog.
				if (which != DialogInterface.BUTTON_NEUTRAL) {
					prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
				}
				if (which == DialogInterface.BUTTON_POSITIVE) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.url)));
				}
			}
		};
		new AlertDialog.Builder(context)
				.setTitle("Rate this app")
				.setMessage("If you enjoy this app, would you take a moment to rate it?")
				.setPositiveButton("Rate now", listener)
				.setNegativeButton("No, thanks", listener)
				.setNeutralButton("Later", listener)
				.show();
		return true;
	}
}
