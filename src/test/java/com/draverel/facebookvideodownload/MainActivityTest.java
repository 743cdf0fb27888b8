/*
 * Tests MainActivity: its WebView setup, the JavaScript bridge that receives a video's source and
 * id from injected script, the dialog that offers watching or downloading, the toolbar menu, back
 * handling, state restore and the rate prompt. setUp builds one activity and drains every activity
 * it started at launch, so each test's getNextStartedActivity sees only what its own actions
 * started. Tests drive the app's callbacks through Robolectric shadows of the WebView, dialogs,
 * toasts and download manager. They idle the main looper wherever the app posts work.
 */
package com.draverel.facebookvideodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * A plain https source; the download test also tries an ftp one, which must be refused.
	 */
	private static final String VIDEO_URL = "https://video.example/v.mp4";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView_web);
		// The storage permission request is covered by PermissionTest.
		while (shadowOf(activity).getNextStartedActivity() != null) ;
	}

	/**
	 * Calls the bridge registered as FBDownloader the way page script would, then idles the main
	 * looper so any work the bridge posted has run before the latest dialog is read.
	 */
	private AlertDialog showVideoDialog(String videoId) {
		MainActivity.VideoJsBridge bridge =
				(MainActivity.VideoJsBridge) shadowOf(webView).getJavascriptInterface("FBDownloader");
		bridge.processVideo(VIDEO_URL, videoId);
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The app's own prompts use the support AlertDialog and the rate prompt uses the framework
	 * AlertDialog, each with its own getButton, so the helper picks one by type.
	 */
	private static void click(android.app.Dialog dialog, int button) {
		(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
				: ((android.app.AlertDialog) dialog).getButton(button)).performClick();
		// A dialog button click posts its listener call and the dismissal to the main looper, so
		// idling lets both finish before the assertions.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowDownloadManager downloads() {
		// The shadow records each enqueued request instead of downloading, so tests can count and
		// inspect the requests.
		return shadowOf(activity.getSystemService(DownloadManager.class));
	}

	@Test
	public void launchLoadsTheSiteWithScriptAndBridge() {
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(webView).getJavascriptInterface("FBDownloader") instanceof MainActivity.VideoJsBridge);
		assertEquals("https://m.facebook.com/", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void progressBarShowsWhileLoadingAndHidesAtFull() {
		View bar = activity.findViewById(R.id.load);
		// 40 stands for any value below 100: the bar shows during partial progress and is hidden
		// (GONE, not INVISIBLE) only at 100.
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void bothInjectedScriptsPassSourceAndVideoIdToTheBridge() {
		final List<String> loaded = new ArrayList<>();
		// A WebView that only records loadUrl calls replaces the activity's private webView field,
		// so scripts the client injects can be read back. The shadows still hand the client the
		// original webView.
		WebView recorder = new WebView(activity) {
			@Override
			public void loadUrl(String url) {
				loaded.add(url);
			}
		};
		ReflectionHelpers.setField(activity, "webView", recorder);

		// The assertions read entries 0 and 2 of the recorded calls, so these two events must
		// produce at least three loadUrl calls, with the script at those positions.
		shadowOf(webView).getWebViewClient().onLoadResource(webView, "https://m.facebook.com/a.js");
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://m.facebook.com/");

		// The expected text is the bridge call inside a quoted script string: it closes the quote,
		// joins in jsonData's src and videoID, and reopens it, so processVideo gets them as two
		// string arguments.
		String call = "FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");";
		assertTrue(loaded.get(0).contains(call));
		assertTrue(loaded.get(2).contains(call));
	}

	@Test
	public void videoDialogOffersWatchDownloadCancelAndCancelStartsNothing() {
		AlertDialog dialog = showVideoDialog("123");
		assertEquals("Video Download",
				((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		assertEquals("Watch", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Download", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Negative is Cancel: the dialog must close with no download queued and no activity
		// started.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);

		assertFalse(dialog.isShowing());
		assertEquals(0, downloads().getRequestCount());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void downloadQueuesEachVideoInsideTheFolderAndReportsRefusals() {
		click(showVideoDialog("123"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Add to Download Queue", ShadowToast.getTextOfLatestToast());
		click(showVideoDialog("456"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, downloads().getRequestCount());

		File folder = new File(Environment.getExternalStorageDirectory(), "Fb Video");
		ShadowDownloadManager.ShadowRequest first = shadowOf(downloads().getRequest(0));
		assertEquals(Uri.parse(VIDEO_URL), first.getUri());
		// The destination is the Fb Video folder in external storage plus the video id and .mp4;
		// for example, id 123 gives Fb Video/123.mp4.
		assertEquals(Uri.fromFile(new File(folder, "123.mp4")), first.getDestination());
		assertEquals(Uri.fromFile(new File(folder, "456.mp4")), shadowOf(downloads().getRequest(1)).getDestination());

		// The id ../x would name a file outside the folder; this and the ftp source below must
		// each give a Download Failed toast, and the request count must stay at 2.
		click(showVideoDialog("../x"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Download Failed", ShadowToast.getTextOfLatestToast());
		// Resetting the toasts shows that the second Download Failed comes from the ftp call and
		// not from the earlier one.
		ShadowToast.reset();
		activity.downloadVideo("ftp://video.example/v.mp4", "789");
		assertEquals("Download Failed", ShadowToast.getTextOfLatestToast());
		assertEquals(2, downloads().getRequestCount());
	}

	@Test
	public void watchStreamsTheVideoAfterBufferingAndAnErrorEndsTheBuffering() {
		// Neutral is Watch: it starts FbVideo_live, and the test builds that activity from the
		// same intent, as the system would.
		click(showVideoDialog("123"), DialogInterface.BUTTON_NEUTRAL);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FbVideo_live.class.getName(), intent.getComponent().getClassName());
		assertEquals("Streaming Started", ShadowToast.getTextOfLatestToast());

		FbVideo_live live = Robolectric.buildActivity(FbVideo_live.class, intent).setup().get();
		ProgressDialog buffering = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(buffering.isShowing());
		VideoView videoView = live.findViewById(R.id.streaming_video);
		ShadowVideoView video = shadowOf(videoView);
		assertEquals(VIDEO_URL, video.getVideoURIString());

		// null is passed as the player, so the listener must not need it. It must hide the
		// buffering dialog and start playback, which the shadow shows as the START state.
		video.getOnPreparedListener().onPrepared(null);
		assertFalse(buffering.isShowing());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		// A second live activity from the same intent covers the error path: its error listener
		// alone must dismiss its own buffering dialog.
		FbVideo_live failing = Robolectric.buildActivity(FbVideo_live.class, intent).setup().get();
		buffering = (ProgressDialog) ShadowDialog.getLatestDialog();
		shadowOf((VideoView) failing.findViewById(R.id.streaming_video)).getOnErrorListener()
				.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFalse(buffering.isShowing());
	}

	@Test
	public void menuOpensDownloadsReloadsRatesSharesAndShowsMoreApps() {
		// Each click is followed by one getNextStartedActivity read, so clicks and reads must stay
		// in the same order.
		String pkg = activity.getPackageName();
		shadowOf(activity).clickMenuItem(R.id.menu_downloaded_files);
		assertEquals(Fb_VideoActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		shadowOf(activity).clickMenuItem(R.id.menu_reload);
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		shadowOf(activity).clickMenuItem(R.id.menu_rating);
		assertEquals("market://details?id=" + pkg, shadowOf(activity).getNextStartedActivity().getDataString());

		shadowOf(activity).clickMenuItem(R.id.menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		// Share is aimed at one chat app by package name, and its text is the app's shareData
		// string followed by the package name.
		assertEquals("com.whatsapp", share.getPackage());
		assertEquals(activity.getString(R.string.shareData) + pkg, share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.menu_moreapp);
		assertEquals("market://search?q=pub:" + activity.getString(R.string.publisher),
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void menuFallsBackToTheWebStoreWhenNoStoreAppAndToastsWithoutWhatsapp() {
		String pkg = activity.getPackageName();
		String rateUrl = "http://play.google.com/store/apps/details?id=" + pkg;
		String moreUrl = "https://play.google.com/store/apps/search?q=pub:" + activity.getString(R.string.publisher);
		for (String url : new String[] { rateUrl, moreUrl }) {
			ResolveInfo browser = new ResolveInfo();
			browser.activityInfo = new ActivityInfo();
			browser.activityInfo.packageName = "browser";
			browser.activityInfo.name = "Browser";
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
		}
		shadowOf(activity.getApplication()).checkActivities(true);

		shadowOf(activity).clickMenuItem(R.id.menu_rating);
		assertEquals(rateUrl, shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.menu_moreapp);
		assertEquals(moreUrl, shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		assertEquals("Whatsapp have not been installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backGoesBackInTheWebViewElseAsksBeforeQuitting() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The site's WebView hands keys to its OnKeyListener first; Robolectric's does not, so the
		// test does.
		View.OnKeyListener keys = ReflectionHelpers.getField(
				ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
		// With history, back moves the WebView back and is consumed (true), and no dialog appears.
		shadowOf(webView).setCanGoBack(true);
		assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertNull(ShadowDialog.getLatestDialog());

		shadowOf(webView).setCanGoBack(false);
		// Without history the listener declines the key (false), so the key reaches the activity,
		// which asks before quitting. No keeps the activity running; Yes finishes it.
		assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
		activity.dispatchKeyEvent(back);
		AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are You Sure You Want To Quit?",
				((TextView) quit.findViewById(android.R.id.message)).getText().toString());
		click(quit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(back);
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreatedActivityRestoresTheWebViewHistory() {
		// The pushed entry becomes the current page. recreate saves and restores instance state,
		// so the new activity's WebView must come back with that history.
		shadowOf(webView).pushEntryToHistory("https://m.facebook.com/watch/");
		controller.recreate();
		WebView restored = controller.get().findViewById(R.id.webView_web);
		assertEquals("https://m.facebook.com/watch/",
				restored.copyBackForwardList().getCurrentItem().getUrl());
	}

	@Test
	public void ratePromptShowsFromTheFifthLaunchUntilTheUserRates() {
		for (int launch = 2; launch <= 4; launch++) {
			Robolectric.buildActivity(MainActivity.class).setup();
			assertNull(ShadowDialog.getLatestDialog());
		}
		Robolectric.buildActivity(MainActivity.class).setup();
		click((android.app.AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);

		// Clearing the latest dialog means a later null read shows that no new dialog appeared,
		// rather than returning a stale one.
		ShadowDialog.reset();
		MainActivity sixth = Robolectric.buildActivity(MainActivity.class).setup().get();
		click((android.app.AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
				shadowOf(sixth).getNextStartedActivity().getDataString());

		ShadowDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
