/*
 * Shows the mobile Facebook site in a WebView and lets the user save or watch its inline videos.
 * After each resource load and page finish, VideoPageClient injects script that rewires every
 * inline-video element's click to call the page-side "FBDownloader" bridge, VideoJsBridge, with
 * the video's source URL and id. processVideo then offers watch, download or cancel: watching
 * opens FbVideo_live with the URL, and downloading hands the URL to the system download manager
 * with the id as the file name. onCreate asks for storage write permission, builds the WebView and
 * loads the site, and the menu leads to the saved-videos list, rating, reload, sharing and the
 * store.
 */
package com.draverel.facebookvideodownload;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.telranix.permission.CallbackAdapter;
import com.github.telranix.permission.PermissionManager;
import com.kobakei.ratethisapp.RateThisApp;

import java.io.File;
import java.util.EmptyStackException;

public class MainActivity extends AppCompatActivity {
	private WebView webView;
	ProgressBar progressBar;
	Context context;
	int counter = 0;

	Toolbar toolbar;

    private CountDownTimer timer;
    private final long timeoutMillis = DateUtils.MINUTE_IN_MILLIS;
    private final long tickInterval = DateUtils.SECOND_IN_MILLIS;

    private boolean timerRunning = false;

	//Ad Manager
	AdManager adManager;

    /**
     * Only storage write is asked for, since downloads are written to a folder under external
     * storage.
     */
    String[] requiredPermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Starts true and only onDenied sets it false; the request runs in a separate activity, so the
     * check in onCreate still reads true and a denial arrives later.
     */
    private boolean permissionGranted = true;

    //Checks if the required permissions are granted.
    //@see requiredPermissions

    private boolean hasRequiredPermissions() {
        // Returns false at the first permission not granted, and true when every entry is granted
        // or the array is empty.
        for (String permission : requiredPermissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

	/**
	 * WebView reports progress from 0 to 100; the bar is shown while loading and hidden only when
	 * progress reaches 100.
	 */
	class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			if (progress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/*
	 * Inject Java Script to WebView
	 */
	class VideoPageClient extends WebViewClient {
		/**
		 * Runs for every resource the page fetches, so the rewrite repeats as new inline videos
		 * appear in the page.
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
			// Defines window.prepareVideo and runs it at once: for each div whose data-sigil
			// contains "inlineVideo", it deletes that sigil so later passes skip the element,
			// parses the data-store JSON and sets onClick to call FBDownloader.processVideo with
			// the JSON's src and videoID.
			webView.loadUrl("javascript:"
				+ "(window.prepareVideo = function() { "
				+ "var el = document.querySelectorAll('div[data-sigil]');"
				+ "for(var i=0;i<el.length; i++)"
				+ "{var sigil = el[i].dataset.sigil;"
				+ "if(sigil.indexOf('inlineVideo') > -1)"
				+ "{delete el[i].dataset.sigil;console.log(i);"
				+ "var jsonData = JSON.parse(el[i].dataset.store);"
				+ "el[i].setAttribute('onClick', "
				+ "'FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");');"
				+ "}}})()");
			
			// Also makes prepareVideo the window's onload handler, so the rewrite runs again when
			// the page's load event fires.
			webView.loadUrl("javascript:"
				+ "(function() { window.onload=prepareVideo; })()");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The same rewrite without defining prepareVideo, as a final pass once the page has
			// finished loading.
			webView.loadUrl("javascript:"
				+ "(function() { "
				+ "var el = document.querySelectorAll('div[data-sigil]');"
				+ "for(var i=0;i<el.length; i++)"
				+ "{var sigil = el[i].dataset.sigil;"
				+ "if(sigil.indexOf('inlineVideo') > -1)"
				+ "{delete el[i].dataset.sigil;"
				+ "var jsonData = JSON.parse(el[i].dataset.store);"
				+ "el[i].setAttribute('onClick', "
				+ "'FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\");');"
				+ "}}})()");
		}
	}

    public class TimeoutTimer extends CountDownTimer {

        public TimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
        }
    }
	
	/*
	 * Download Facebook Video
	 */
	public void downloadVideo(String videoUrl, String fileName) {
		// The folder "Fb Video" at the external storage root is the one whose paths the
		// saved-videos list matches; mkdir creates only this last level.
		try { 			
			String folderPath = Environment.getExternalStorageDirectory()+ File.separator + "Fb Video" + File.separator;

			File folder = new File(folderPath);
			if(!folder.exists())
				folder.mkdir();

			// fileName is the videoID taken from the page, so the resolved target is checked
			// against the folder before use.
			File target = new File(folder, fileName + ".mp4");
			if (!isInsideFolder(folder, target)) {
				Toast.makeText(this, "Download Failed", Toast.LENGTH_SHORT).show();
				return;
			}
			
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
			request.setDestinationUri(Uri.fromFile(target));
			// The notification is visible while downloading and stays after completion.
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			
			DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			// enqueue returns at once and the transfer runs in the background, so the toast
			// confirms only that the download was queued.
			manager.enqueue(request);

			Toast.makeText(this, "Add to Download Queue", Toast.LENGTH_SHORT).show();
		} catch (RuntimeException e) {
			// A non-http(s) URL, or a destination that the download manager refuses.
			Toast.makeText(this, "Download Failed", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Compares canonical paths, which resolve "." and ".." segments and symbolic links. Adding the
	 * separator to the folder keeps a sibling such as "Fb Video2/a.mp4" from matching "Fb Video".
	 * Example: folder /sdcard/Fb Video with file name "../x" resolves to /sdcard/x.mp4, which does
	 * not start with "/sdcard/Fb Video/", so the result is false. An IOException while resolving
	 * also gives false.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (java.io.IOException e) {
			return false;
		}
	}
	
	/*
	 * JavaScript api for WebView 
	 */
	public class VideoJsBridge {
	    Context context ;

		VideoJsBridge(Context c) {
			context = c ;
		}

	    /**
	     * Opens FbVideo_live, which reads the URL back from the "video_url" extra; here it is
	     * reached from the Watch button.
	     */
	    public void startLiveStream(String videoUrl){
			try{

				Intent intent = new Intent(getApplicationContext(),FbVideo_live.class);
				intent.putExtra("video_url", videoUrl);
				startActivity(intent);
				// The toast appears as soon as the activity is started, before the stream has
				// buffered.
				Toast.makeText(getApplicationContext(), "Streaming Started", Toast.LENGTH_SHORT).show();
			} catch (EmptyStackException e) {
				Toast.makeText(getApplicationContext(),"Streaming Failed", Toast.LENGTH_SHORT).show();
			}
		}
	    
		/**
		 * Called from the page when a video is clicked; shows the download dialog
		 * @param url
		 * @param videoId
		 */
		@JavascriptInterface
		public void processVideo(final String url, final String videoId) {

			Dialog d = new Dialog(MainActivity.this);

			// Watch streams the URL, Download saves it under the videoId name, and Cancel does
			// nothing beyond the dialog closing itself.
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle("Video Download");
			builder.setMessage("Do you want to download this video?");
			builder.setNeutralButton("Watch", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {				
					startLiveStream(url);
				}
			});
			builder.setPositiveButton("Download", new DownloadClickListener(url,videoId,d));
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {

				}
			});
			builder.create().show();
		}
		class DownloadClickListener implements DialogInterface.OnClickListener {
			final String url;
			final String videoId;
			final Dialog dialog;
			DownloadClickListener(String url, String videoId, Dialog dialog){
				this.url = url;
				this.videoId = videoId;
				this.dialog = dialog;
			}
			@Override
			public void onClick(DialogInterface clickedDialog, int which) {
				MainActivity.this.runOnUiThread(new Runnable() {
				    public void run() {
				    }
				});
				// videoId becomes the file name and is checked inside downloadVideo.
				downloadVideo(url, videoId);
				clickedDialog.dismiss();
			}
						    
		}
	}
	
	// opens the publisher's page on the store
	void openMoreApps() {
        try {
            // Tries the store app's market scheme first; if no app handles it, the
            // ActivityNotFoundException falls back to the same publisher search on the web store.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:"
                            + getResources().getString(R.string.publisher))));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/search?q=pub:"
                            + getResources().getString(R.string.publisher))));
        }
    }

    void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Limiting the send to one package makes startActivity throw ActivityNotFoundException
        // when that app is absent, which the catch reports.
        shareIntent.setPackage("com.whatsapp");
        // The shared text is the shareData string followed directly by this app's package name.
        shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                getResources().getString(R.string.shareData)
                        + getPackageName());
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MainActivity.this, "Whatsapp have not been installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    // opens the store page to rate the app
    void rateApp() {
        // Same fallback as openMoreApps, from the market scheme to the web details page for this
        // package.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id="+getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getPackageName())));
        }

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
        new AppInitializer(this).init();
        new AppInitializer(this).setup();
        // RateThisApp counts launches in onStart and shows its prompt once the configured
        // thresholds are met.
        RateThisApp.Config rateConfig = new RateThisApp.Config(3, 5);
        rateConfig.setUrl("https://play.google.com/store/apps/details?id="+getPackageName());
        RateThisApp.init(rateConfig);
		adManager = AdManager.getInstance(this);
		context = this;

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        // Counts down timeoutMillis (60,000 ms) with a tick every 1,000 ms; TimeoutTimer does
        // nothing on tick or finish.
        timer = new TimeoutTimer(timeoutMillis, tickInterval);

        // timerRunning is false in every new instance, so on this path the timer is started.
        if (timerRunning) {
            timer.cancel();
            timerRunning = false;
        } else {
            timer.start();
            timerRunning = true;
        }

        CallbackAdapter callback = new CallbackAdapter() {
            @Override
            public void onGranted() {
                super.onGranted();
                permissionGranted = true;
            }

            @Override
            public void onDenied() {
                super.onDenied();
                permissionGranted = false;
                // The answer comes after setup, so a denial closes the screen as the check below does.
                Toast.makeText(context, "Don't have required permissions.", Toast.LENGTH_SHORT).show();
                finish();
            }
        };

        // Runtime permission prompts exist only from API 23; older versions grant permissions at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //Check for required permissions and invoke the callback if anything is missing.
            if (!hasRequiredPermissions())
                PermissionManager.request(this.context, callback, requiredPermissions);
        }

        if(permissionGranted) {
            webView = findViewById(R.id.webView_web);
            progressBar = findViewById(R.id.load);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Exposes the bridge to page script as FBDownloader, the name the injected onClick
            // handlers call; on API 17 and later only @JavascriptInterface methods are reachable
            // from script.
            webView.addJavascriptInterface(new VideoJsBridge(this), "FBDownloader");
            webView.setWebViewClient(new VideoPageClient());

            // Back steps through the WebView history and consumes the key while there is history;
            // otherwise returning false leaves the key to the activity's onKeyDown and its quit
            // dialog.
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        WebView webView = (WebView) view;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return false;
                }
            });

            webView.setWebChromeClient(new ProgressChromeClient());
            CookieSyncManager.createInstance(this);
            // Accepting cookies lets the site's login session persist between page loads.
            CookieManager.getInstance().setAcceptCookie(true);
            CookieSyncManager.getInstance().startSync();
            webView.loadUrl("https://m.facebook.com/");
        } else {
            Toast.makeText(context, "Don't have required permissions.", Toast.LENGTH_SHORT).show();
            finish();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		webView.destroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bDone = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A back press that reaches the activity always asks before finishing; returning true
			// marks the key handled, so the default back behaviour does not run.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.app_name));
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setMessage("Are You Sure You Want To Quit?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//finishing the activity
					finish();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.show();
			bDone = true;
			break;
		default:
			bDone = super.onKeyDown(keyCode, event);
			break;
		}
		return bDone;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.menu_downloaded_files:
			startActivity(new Intent(this, Fb_VideoActivity.class));
			break;

		case R.id.menu_rating:
			rateApp();
			break;
		case R.id.menu_reload:
			webView.reload();
			break;
		case R.id.menu_share:
			shareApp();
			break;

		case R.id.menu_moreapp:
			openMoreApps();
			break;
		}

		// Handled items still fall through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();  // Always call the superclass method first
	}

	//Restoring the WebView state
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The WebView restores its back/forward history from the bundle that saveState filled.
		super.onRestoreInstanceState(savedInstanceState);

		// Restore state members frombundle
		webView.restoreState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();  // Always call the superclass method first
	}

	//Saving the WebView state
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//Saving the state 
		super.onSaveInstanceState(outState);
		// Stores the WebView's history so a recreated activity can restore it in
		// onRestoreInstanceState.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Records the launch first, then checks whether the rate dialog should be shown.
		RateThisApp.onStart(this);
		RateThisApp.showRateDialogIfNeeded(this);
	}
}
