/*
 * Reads a media uri and a play count from the launching intent's extras, shows a full-screen
 * VideoView and starts it. Each completion then either restarts playback or finishes the activity.
 */
package com.evvivo.tools.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Plays a video full screen the number of times given, or again and again when it is below 1,
 * then finishes.
 */
public class MediaPlayerActivity extends Activity {
	private static final String TAG = MediaPlayerActivity.class.getSimpleName();

	private int playTimes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		final String uri = extras.getString("mediaUri");
		// getInt gives 0 when the extra is absent, and 0 means endless looping.
		playTimes = extras.getInt("mediaPlayTimes");
		// The mediatype and mediaId extras are only logged.
		Log.i(TAG, "playing " + extras.getString("mediatype") + " " + extras.getLong("mediaId") + " " + uri + ", " + playTimes + " times");

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// Below 1, playback loops forever. Otherwise the count drops after each play: for
				// 3, completions leave 2 and 1 and restart, and the third leaves 0 and finishes,
				// so there are three plays.
				if (playTimes < 1 || --playTimes > 0) {
					videoView.start();
				} else {
					finish();
				}
			}
		});
		videoView.setVideoURI(Uri.parse(uri));
		videoView.start();
	}
}
