/*
 * Plays a video from the address in the "url" extra in a VideoView with standard media controls,
 * and reports a missing address or a playback error by toast.
 */
package com.edu.interest.learncar;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.edu.interest.learncar.utils.HitUtils;

/**
 * Plays the teaching video whose full address comes in the extra "url"; back closes it.
 */
public class VideoActivity extends Activity {

	private VideoView video;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		TextView tv_title = (TextView) findViewById(R.id.tv_top_title);
		tv_title.setText("教学视频");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		video = (VideoView) findViewById(R.id.video);
		String url = getIntent().getStringExtra("url");
		// With no address the method stops here and leaves an idle player under the title; video
		// is already assigned, so onDestroy can still call stopPlayback.
		if (TextUtils.isEmpty(url)) {
			HitUtils.toast(this, "视频地址不存在");
			return;
		}
		video.setMediaController(new MediaController(this));
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own.
				HitUtils.toast(VideoActivity.this, "视频播放失败");
				return true;
			}
		});
		video.setVideoURI(Uri.parse(url));
		video.start();
	}

	@Override
	protected void onDestroy() {
		video.stopPlayback();
		super.onDestroy();
	}
}
