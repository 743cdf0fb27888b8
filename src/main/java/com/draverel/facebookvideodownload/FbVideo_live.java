package com.draverel.facebookvideodownload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.EmptyStackException;

/**
 * Plays the URL from the "video_url" extra, with a buffering dialog shown until the player is
 * prepared.
 */
public class FbVideo_live extends Activity {

	VideoView videoView;
	ProgressDialog progressDialog;
	String videoUrl;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.video_view);		
		
		Intent intent = getIntent();
		// The extra key must match the one MainActivity's bridge puts on the intent.
		videoUrl = intent.getStringExtra("video_url");
		
		videoView = findViewById(R.id.streaming_video);
		progressDialog = new ProgressDialog(FbVideo_live.this);
		progressDialog.setTitle("Video Stream");
		progressDialog.setMessage("Buffering...");
		progressDialog.setIndeterminate(false);
		// Not cancelable, so the dialog stays up until onPrepared or onError dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		try {
			// Attach the controller and set the stream URI
			Uri video = Uri.parse(videoUrl);
			videoView.setMediaController(new MediaController(this));
			videoView.setVideoURI(video);
		} catch (EmptyStackException e) {
			Log.e("Error", e.getMessage());
		}		
		videoView.requestFocus();
		// Playback starts only once the media is prepared. The same callback closes the buffering
		// dialog.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mediaPlayer) {
				progressDialog.dismiss();
				videoView.start();
			}
		});
		// A stream that fails to load closes the dialog too; returning false lets VideoView report
		// the error.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				progressDialog.dismiss();
				return false;
			}
		});
	}
}
