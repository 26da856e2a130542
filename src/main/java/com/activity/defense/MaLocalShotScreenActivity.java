/*
 * Lists the regular files of one folder, newest first, with a row per file showing its name,
 * modified time and size, and for the screenshot folder a thumbnail too. onCreate reads the folder
 * and title from the two protected fields, so a subclass sets them before calling super.onCreate.
 * The file list is loaded once into m_listFiles, and both the adapter and the click listener index
 * it by row position. A tap calls openFile, which here shows the picture full-size in a dialog and
 * which a subclass may override.
 */
package com.activity.defense;

import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.MaApplication;
import com.britenex.R;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The screenshots in MaApplication.getPicPath(), newest first; a tap shows the picture.
 * MaLocalVideoActivity is the same list of the recordings, played on a tap.
 */
public class MaLocalShotScreenActivity extends MaBaseActivity {
	/**
	 * Folder to list. Null means the screenshot folder, and only then does getView load
	 * thumbnails.
	 */
	protected String m_strDir;
	/**
	 * Title resource; a subclass may replace it before onCreate runs.
	 */
	protected int m_s32TitleId = R.string.title_local_shot_screen;
	private List<File> m_listFiles;
	private BitmapUtils m_bitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ma_local_file);
		setTitle(m_s32TitleId);
		setBackButton();

		m_bitmapUtils = new BitmapUtils(this);
		m_bitmapUtils.configDefaultLoadingImage(R.drawable.image_default);
		// The folder is read once here, so files added or removed later appear only when the
		// screen is opened again.
		m_listFiles = listFiles(m_strDir != null ? m_strDir : MaApplication.getPicPath());

		ListView lvFile = (ListView) findViewById(R.id.lv_file);
		// The empty view also covers a missing folder, because listFiles then returns an empty
		// list.
		lvFile.setEmptyView(findViewById(R.id.tv_empty));
		lvFile.setAdapter(new FileAdapter());
		lvFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openFile(m_listFiles.get(position));
			}
		});
	}

	/**
	 * 目录下的文件, 按修改时间从新到旧
	 */
	private static List<File> listFiles(String strDir) {
		List<File> listFiles = new ArrayList<File>();
		// File.listFiles returns null when the path is missing or is not a directory, so that case
		// yields an empty list instead of failing.
		File[] arrayFiles = new File(strDir).listFiles();
		if (arrayFiles != null) {
			for (File file : arrayFiles) {
				// Subfolders are skipped; only plain files become rows.
				if (file.isFile()) {
					listFiles.add(file);
				}
			}
		}
		Collections.sort(listFiles, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				// The arguments are reversed to sort descending: a file modified at 2000 ms sorts
				// before one modified at 1000 ms.
				return Long.compare(file2.lastModified(), file1.lastModified());
			}
		});
		return listFiles;
	}

	/**
	 * Builds a throwaway ImageView sized to the picture and loads the file into it asynchronously.
	 * A tap outside the dialog closes it.
	 */
	protected void openFile(File file) {
		ImageView ivPicture = new ImageView(this);
		ivPicture.setAdjustViewBounds(true);
		m_bitmapUtils.display(ivPicture, file.getAbsolutePath());
		Dialog dialog = new Dialog(this, R.style.BaseDialogStyle);
		dialog.setContentView(ivPicture);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	class FileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return m_listFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return m_listFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(MaLocalShotScreenActivity.this, R.layout.item_local_file, null);
			}
			File file = m_listFiles.get(position);
			ImageView ivFile = (ImageView) convertView.findViewById(R.id.iv_file);
			// Thumbnails only for the screenshot listing. Otherwise the image view keeps whatever
			// visibility the row layout gives it.
			if (m_strDir == null) {
				ivFile.setVisibility(View.VISIBLE);
				m_bitmapUtils.display(ivFile, file.getAbsolutePath());
			}
			((TextView) convertView.findViewById(R.id.tv_file_name)).setText(file.getName());
			((TextView) convertView.findViewById(R.id.tv_file_info)).setText(
					DateFormat.format("yyyy-MM-dd HH:mm:ss", file.lastModified()) + "  "
					+ Formatter.formatFileSize(MaLocalShotScreenActivity.this, file.length()));
			return convertView;
		}
	}
}
