package com.draverel.facebookvideodownload;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

/**
 * Lists media store videos whose path contains "Fb Video", newest first, with play, share and
 * delete on each row.
 */
public class Fb_VideoActivity extends AppCompatActivity {

	// number of videos returned by the cursor
	int videoCount;

	Toolbar toolbar;

	String[] columns = { MediaStore.Video.Media.DATA,
			MediaStore.Video.Thumbnails.VIDEO_ID };

	// creating the the cursor variable
	private Cursor cursor;

	// creating the columnIndex variable
	private int columnIndex;

	// creating the listView which will display the video we got from the
	// sdcard
	ListView listView;

	// this method will load all the video initially we can call it from
	// onCreate method.
	private void loadVideos() {
		// here we are making the write our code which will fetch all the video
		// from the sdcard

		// getcontent resolver which will ask for the location of the file
		// present in the sdcard
		cursor = getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID,
						MediaStore.Video.Media.DATA,
						MediaStore.Video.Media.DISPLAY_NAME,
						MediaStore.Video.Media.SIZE },
				MediaStore.Video.Media.DATA + " like?", new String[] { "%Fb Video%" },
				MediaStore.Video.Media.DATE_TAKEN + " DESC");

		// getCount reads this field rather than the cursor, so it must be reset whenever the
		// cursor is replaced.
		videoCount = cursor.getCount();
		
		listView = findViewById(R.id.listview);
		// here we are adding our adapter to the listView.
		// for showing some icon and text in the list view we will be creating
		// our own list adapter.
		listView.setAdapter(new VideoListAdapter(getApplicationContext()));

		// setting the item click listener field; it is never assigned, so
		// clicks on a list item itself do nothing.
		listView.setOnItemClickListener(itemClickListener);
	}

	// declaring the itemclicklistner
	private AdapterView.OnItemClickListener itemClickListener;

	// in this method we will be trying to play the video from the sdcard using
	// intent.
	void playVideo(int position) {

		// getting the index of the data so that we can play the video from the
		// sdcard.
		columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		// Adapter positions equal cursor rows, since getItem and getItemId return the position
		// itself.
		cursor.moveToPosition(position);

		// getting the video path from the sdcard.
		String videoPath = cursor.getString(columnIndex);

		// Creating the intent object or implicit intent so that it can show us
		// the list where it can play
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoPath));
		intent.setAction(Intent.ACTION_VIEW);
		// Replaces the data set by the constructor with the row's media store URI, which players can
		// open once granted, and adds a video type, so only video players are offered.
		intent.setDataAndType(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))), "video/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	// in this method we will be sharing the video from the sdcard using
	// intent.
	void shareVideo(int position) {

		// This is the normal code which will look similar to that what we used
		// in Playvideo Method
		columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		// Position is set again because getView and the other handlers move the same shared
		// cursor.
		cursor.moveToPosition(position);

		String videoPath = cursor.getString(columnIndex);

		// this is the normal Intent
		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.putExtra(Intent.EXTRA_SUBJECT, "video");
		intent.putExtra(Intent.EXTRA_TEXT, "");

		File f = new File(videoPath);

		// The check only logs; the share intent is sent whether or not the file exists.
		if (f.exists())
			Log.e("shared exists name", f.getPath() + ",   "
					+ f.getAbsolutePath());

		// Fixed as mp4, matching the extension downloadVideo gives every saved file.
		intent.setType("video/mp4");
		// The row's media store URI, which the receiving app can open once granted.
		intent.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, "Share Video"));

	}

	// this view holder class is useful for putting the all the views of the
	// listitem in that.
	static class ViewHolder {
		TextView titleView;
		ImageView iconView;
		ImageView playButton;
		ImageView deleteButton;
		ImageView shareButton;
	}

	// here is our own list adapter.
	public class VideoListAdapter extends BaseAdapter {
		private Context context;

		public VideoListAdapter(Context context) {
			this.context = context;
		}

		// returns the number of item present in the list
		@Override
		public int getCount() {
			return videoCount;
		}

		// returns the item at a particular position
		@Override
		public Object getItem(int position) {
			return position;
		}

		// this will return the id of the item
		@Override
		public long getItemId(int position) {
			return position;
		}

		// here we will be setting data to our list item.
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// a new item view is inflated for every position
			LayoutInflater inflater = LayoutInflater.from(context);
			// convertView is never reused. Every call inflates a row and decodes a
			// thumbnail.
			convertView = inflater.inflate(R.layout.listitem, parent,
					false);
			// The holder is local to this call and never stored as a tag.
			ViewHolder holder = new ViewHolder();

			// initializing the items present in our list
			holder.titleView = convertView
					.findViewById(R.id.txtTitle);
			holder.iconView = convertView
					.findViewById(R.id.imgIcon);
			holder.playButton = convertView
					.findViewById(R.id.imgPlay);
			holder.deleteButton = convertView
					.findViewById(R.id.imgDelete);
			holder.shareButton = convertView
					.findViewById(R.id.imgShare);

			// fetching the index of the title of the video so that we can
			// show it on our list item
			columnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
			// columnIndex and cursor are shared fields, so the column is resolved and the row set
			// before every read.
			cursor.moveToPosition(position);
			final String title = cursor.getString(columnIndex);

			// using the cursor to get the size of the video.
			columnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
			cursor.moveToPosition(position);

			String size = cursor.getString(columnIndex);

			holder.titleView.setText(title);

			// fetching the video id from the database and can be set to the
			// imageview present in the list for showing the preview of the
			// video to the user.
			// The row already holds the video's _ID, for the thumbnail and delete.
			final long id = cursor
					.getLong(cursor
							.getColumnIndex(MediaStore.Video.Media._ID));

			BitmapFactory.Options options = new BitmapFactory.Options();
			// A value of 1 decodes the micro thumbnail without downsampling.
			options.inSampleSize = 1;
			// setting the videoid to the imageview to show its preview to
			// the user and making the bitmap of the thumnail.
			Bitmap curThumb = MediaStore.Video.Thumbnails.getThumbnail(
					getContentResolver(), id,
					MediaStore.Video.Thumbnails.MICRO_KIND, options);
			holder.iconView.setImageBitmap(curThumb);

			// listener for handling the play button click event
			// initializing onclick listener to the view holder.playbutton.
			holder.playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					playVideo(position);
				}
			});
			// listener for handling the shareButton click event
			holder.shareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareVideo(position);
				}
			});

			// attaching the onclick listener to the deletebutton so that
			// it can take some action when a user clicks on the delete
			// button.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// using the normal method that we are using to get the
					// path from the cursor
					columnIndex = cursor
							.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					cursor.moveToPosition(position);

					// The delete targets the row's id read above.
					Uri videoUri = ContentUris.withAppendedId(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							id);
					int result = getContentResolver().delete(videoUri,
							null, null);

					// Zero rows deleted leaves the cursor and list as they were.
					if (result == 0) {
						Log.e("path:", "Could not delete " + videoUri.getEncodedPath() + " :(");
					} else {
						try {
							// Repeats loadVideos' query and recounts before notifyDataSetChanged,
							// so getCount and getView read the same rows.
							cursor.close();
							cursor = getContentResolver().query(
									MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
									new String[] {
											MediaStore.Video.Media._ID,
											MediaStore.Video.Media.DATA,
											MediaStore.Video.Media.DISPLAY_NAME,
											MediaStore.Video.Media.SIZE },
									MediaStore.Video.Media.DATA
											+ " like?",
									new String[] { "%Fb Video%" },
									MediaStore.Video.Media.DATE_TAKEN + " DESC");

							videoCount = cursor.getCount();

							notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			return convertView;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// call the super class onCreate to complete the creation of activity
		// like
		// the view hierarchy
		super.onCreate(savedInstanceState);

		// set the content view from the XML
		setContentView(R.layout.filevideo_layout);

		toolbar = findViewById(R.id.toolbar);
		//**********setting up the toolbar as the action bar*************
		toolbar.setTitle("Download Videos");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		new AppInitializer(this).init();

        //*******setting back button functionality ***********
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

		// calling this method load your all the video from the sdcard
		loadVideos();

		// registering the listView for the context menu
		registerForContextMenu(listView);

		//scanning the media file
		scanMedia();
	}

	class ScanListener implements MediaScannerConnection.OnScanCompletedListener {

		@Override
		public void onScanCompleted(String path, Uri uri) {
			Log.i("ExternalStorage", "Scanned " + path + ":");
			Log.i("ExternalStorage", "-> uri=" + uri);
		}
	}

	//function for scanning file which enables its indexing in mediastore
	private void scanMedia()
	{
		// Scans the download folder so files saved there can appear in the media store query.
		String targetLocation = Environment.getExternalStorageDirectory()
				+ "/Fb video/";

		// A null MIME type leaves type detection to the scanner. The listener only logs the
		// result.
		MediaScannerConnection.scanFile(this,
				new String[] { new File(targetLocation).getAbsolutePath() }, null,
				new ScanListener());
	}


	//here we are writing the code to delete the cursor when it is
	//not used, so to free some place in the ram.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();  // Always call the superclass method first
	}

	@Override
	public void onResume() {
		super.onResume();  // Always call the superclass method first
	}

}
