/*
 * Writes small files into the app's picture and local video folders, then checks that each list
 * screen shows one row per file and opens a row: a screenshot in a dialog, a recording in the
 * fl_video player. Each file must exist before its screen is built, because the list is filled as
 * the screen opens.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.britenex.MaApplication;
import com.britenex.R;
import com.view.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The local screenshot and recording lists, each listing the files it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class MaLocalShotScreenActivityTest {

	/**
	 * Three bytes are written; these tests read only the file names, not the contents.
	 */
	private static void write(String strPath) throws Exception {
		try (FileOutputStream out = new FileOutputStream(strPath)) {
			out.write(new byte[] { 1, 2, 3 });
		}
	}

	@Test
	public void screenshotsAreListedAndShown() throws Exception {
		// getPicPath is joined without a slash and getLocalVideoPath with one, matching how each
		// path ends in these tests.
		write(MaApplication.getPicPath() + "DVR0001_1_20240501120000.jpg");
		MaLocalShotScreenActivity activity = Robolectric.buildActivity(MaLocalShotScreenActivity.class).setup().get();
		ListView lvFile = (ListView) activity.findViewById(R.id.lv_file);
		assertEquals(1, lvFile.getCount());
		shadowOf(lvFile).performItemClick(0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void recordingsAreListedAndPlayed() throws Exception {
		write(MaApplication.getLocalVideoPath() + "/DVR0001_1_20240501120000.mp4");
		write(MaApplication.getLocalVideoPath() + "/DVR0001_2_20240501120500.mp4");
		MaLocalVideoActivity activity = Robolectric.buildActivity(MaLocalVideoActivity.class).setup().get();
		ListView lvFile = (ListView) activity.findViewById(R.id.lv_file);
		// Both recordings are listed; clicking the second shows the player container and starts
		// its first child playing.
		assertEquals(2, lvFile.getCount());
		shadowOf(lvFile).performItemClick(1);
		ViewGroup flVideo = (ViewGroup) activity.findViewById(R.id.fl_video);
		assertEquals(View.VISIBLE, flVideo.getVisibility());
		assertTrue(((VideoView) flVideo.getChildAt(0)).isPlay());
	}
}
