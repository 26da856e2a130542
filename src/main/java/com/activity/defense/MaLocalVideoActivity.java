package com.activity.defense;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.britenex.MaApplication;
import com.britenex.R;

import java.io.File;
import java.util.List;

/**
 * The recordings in MaApplication.getLocalVideoPath(), newest first: name, time and size.
 */
public class MaLocalVideoActivity extends MaBaseActivity {
	private List<File> m_listFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ma_local_file);
		setTitle(R.string.title_local_video);
		setBackButton();

		m_listFiles = MaLocalShotScreenActivity.listFiles(MaApplication.getLocalVideoPath());

		ListView lvFile = (ListView) findViewById(R.id.lv_file);
		lvFile.setEmptyView(findViewById(R.id.tv_empty));
		lvFile.setAdapter(new FileAdapter());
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
				convertView = View.inflate(MaLocalVideoActivity.this, R.layout.item_local_file, null);
			}
			File file = m_listFiles.get(position);
			convertView.findViewById(R.id.iv_file).setVisibility(View.GONE);
			((TextView) convertView.findViewById(R.id.tv_file_name)).setText(file.getName());
			((TextView) convertView.findViewById(R.id.tv_file_info)).setText(
					DateFormat.format("yyyy-MM-dd HH:mm:ss", file.lastModified()) + "  "
					+ Formatter.formatFileSize(MaLocalVideoActivity.this, file.length()));
			return convertView;
		}
	}
}
