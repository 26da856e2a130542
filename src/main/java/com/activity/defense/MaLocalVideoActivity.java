/*
 * Reuses the parent's newest-first file list for the local recordings folder and plays a tapped
 * file in a VideoView. The VideoView is created on the first tap and then reused for every later
 * tap. It is stopped and destroyed when the screen goes away.
 */
package com.activity.defense;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.britenex.MaApplication;
import com.britenex.R;
import com.view.VideoView;

import java.io.File;

/**
 * The recordings in MaApplication.getLocalVideoPath(), newest first: name, time and size; a tap
 * plays one in the video view above the list.
 */
public class MaLocalVideoActivity extends MaLocalShotScreenActivity {
	private VideoView m_videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both fields must be set before super.onCreate, because the parent reads them there to
		// pick the folder and title.
		m_strDir = MaApplication.getLocalVideoPath();
		m_s32TitleId = R.string.title_local_video;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// The view exists only if a file was tapped, so the check avoids a null call when nothing
		// was played.
		if (m_videoView != null) {
			m_videoView.stopPlayLocalFile();
			m_videoView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * 播放本地录像
	 */
	@Override
	protected void openFile(File file) {
		// On the first tap the view is created and the fl_video container is revealed. Later taps
		// reuse the same view.
		if (m_videoView == null) {
			m_videoView = new VideoView(this);
			FrameLayout flVideo = (FrameLayout) findViewById(R.id.fl_video);
			flVideo.addView(m_videoView);
			flVideo.setVisibility(View.VISIBLE);
		} else {
			// The current playback is stopped before a new file starts, so two files never play
			// into the same view.
			m_videoView.stopPlayLocalFile();
		}
		m_videoView.startPlayLocalFile(file.getAbsolutePath());
	}
}
