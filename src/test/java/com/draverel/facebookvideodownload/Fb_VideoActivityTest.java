/*
 * Tests Fb_VideoActivity against a fake media store that Robolectric registers under the media
 * authority. setUp seeds three video rows, only two of them under the Fb Video folder, and only
 * then launches the activity, so every test sees a list that is filtered by folder and sorted by
 * date taken. The nested provider keeps its rows in an in-memory SQLite table. Tests also read
 * that table directly through its db field to check what a delete removed. Row views are built on
 * demand through the adapter's getView, so no layout pass is needed.
 */
package com.draverel.facebookvideodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Fb_VideoActivityTest {

	/** Plays the system's media store: video rows in SQLite, each with the same thumbnail image. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * SQLiteDatabase.create makes an in-memory database (the null is the cursor factory), so
		 * rows live only as long as this provider instance.
		 */
		SQLiteDatabase db;
		/**
		 * When true, delete reports 0 rows and leaves the table untouched, so a test can play a
		 * store that refuses the removal.
		 */
		boolean refuseDeletes;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// The columns carry the media store's own names (_data, _display_name, _size,
			// datetaken), so projections, selections and sort orders written for the real store
			// run here unchanged.
			db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, datetaken INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The Uri is ignored: every query runs on the one video table, with the selection and
			// sort order passed to SQLite as given.
			return db.query("video", projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new SQLite row id is appended to the given Uri. The three setUp rows get ids 1,
			// 2 and 3 in insert order, and the play and share assertions rely on those ids.
			return ContentUris.withAppendedId(uri, db.insert("video", null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deletes by the id in the Uri's last path segment and ignores selection and args, so
			// only a per-item Uri ending in a row id can match a row.
			return refuseDeletes ? 0 : db.delete("video", "_id=?", new String[] { uri.getLastPathSegment() });
		}

		@Override
		public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
			// Every thumbnail request gets the launcher icon from the source tree, a relative path
			// resolved against the JVM's working directory.
			File image = new File("src/main/res/mipmap-mdpi/ic_launcher.png");
			return new AssetFileDescriptor(ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY), 0, image.length());
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private MediaStoreProvider store;
	private Fb_VideoActivity activity;
	private ListView listView;

	@Before
	public void setUp() {
		// setupContentProvider creates the provider, calls onCreate and registers it under the
		// media authority, which the media store's content Uris use, so the activity's resolver
		// reaches this instance.
		store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Rows are added out of date order, with one file outside the folder: id 1 is old (1000),
		// id 2 is elsewhere (3000) and id 3 is new (2000).
		addVideo("/sdcard/Fb Video/old.mp4", 1000);
		addVideo("/sdcard/Movies/elsewhere.mp4", 3000);
		addVideo("/sdcard/Fb Video/new.mp4", 2000);
		// The activity is built after the rows exist, because the list is filled during its
		// start-up.
		activity = Robolectric.buildActivity(Fb_VideoActivity.class).setup().get();
		listView = activity.findViewById(R.id.listview);
	}

	private void addVideo(String path, long dateTaken) {
		ContentValues values = new ContentValues();
		values.put("_data", path);
		values.put("_display_name", new File(path).getName());
		values.put("_size", 1024);
		values.put("datetaken", dateTaken);
		// Inserts straight into the provider, not through a ContentResolver. The delete test
		// builds a new activity after adding its row.
		store.insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}

	private View row(int position) {
		// Passing no recycled view makes the adapter build a fresh row from its current data.
		return listView.getAdapter().getView(position, null, listView);
	}

	@Test
	public void listsDownloadedVideosNewestFirstWithThumbnails() {
		ListAdapter adapter = listView.getAdapter();
		// The count is two, not three, because elsewhere.mp4 lies outside Fb Video. new.mp4 (2000)
		// comes first although it was inserted last, so the list is ordered by date taken, newest
		// first.
		assertEquals(2, adapter.getCount());
		assertEquals("new.mp4", ((TextView) row(0).findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("old.mp4", ((TextView) row(1).findViewById(R.id.txtTitle)).getText().toString());
		ImageView icon = row(0).findViewById(R.id.imgIcon);
		// The cast and getBitmap check that the thumbnail from openTypedAssetFile was decoded into
		// a bitmap. The class's NATIVE graphics mode lets Robolectric decode the real PNG.
		assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals("Download Videos", toolbar.getTitle().toString());
		// Only the first path handed to the media scanner is checked. It must be the download
		// folder, compared ignoring case.
		String scanned = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
		assertTrue(scanned.equalsIgnoreCase(new File(Environment.getExternalStorageDirectory(), "Fb Video").getPath()));
		// Clicks every ImageButton child of the toolbar, which includes its navigation button;
		// afterwards the activity must be finishing.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playAndShareSendTheRowsFile() {
		// Row 1 is old.mp4 (id 1) and row 0 is new.mp4 (id 3), so the expected Uris tie each
		// button to its own row's store id rather than to its list position.
		row(1).findViewById(R.id.imgPlay).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), play.getData());
		assertEquals("video/*", play.getType());
		// The mask checks only that the read grant flag is set; other flags may be set as well.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

		row(0).findViewById(R.id.imgShare).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share Video", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("video/mp4", share.getType());
		assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 3), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	@Test
	public void deleteRemovesTheChosenVideoAndItsRowUnlessTheStoreRefuses() {
		// Adds a fourth row, old.mp4 in a subfolder, with the oldest date. After the rebuild it
		// sits at position 2, and the original old.mp4 must survive its deletion.
		addVideo("/sdcard/Fb Video/again/old.mp4", 500);
		activity = Robolectric.buildActivity(Fb_VideoActivity.class).setup().get();
		listView = activity.findViewById(R.id.listview);
		// With deletes refused the count stays at 3, so the activity drops a row only when the
		// store reports a removal.
		store.refuseDeletes = true;
		row(2).findViewById(R.id.imgDelete).performClick();
		assertEquals(3, listView.getAdapter().getCount());

		store.refuseDeletes = false;
		// After the allowed delete, row 1 is still the first old.mp4, the subfolder path has no
		// row left, and 3 of the 4 rows remain, so exactly the chosen video was removed.
		row(2).findViewById(R.id.imgDelete).performClick();
		assertEquals(2, listView.getAdapter().getCount());
		assertEquals("old.mp4", ((TextView) row(1).findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(0, store.db.query("video", null, "_data=?", new String[] { "/sdcard/Fb Video/again/old.mp4" },
				null, null, null).getCount());
		assertEquals(3, store.db.query("video", null, null, null, null, null, null).getCount());
	}
}
