/*
 * Stand-in for the xUtils 2.x image loader (com.lidroid.xutils.BitmapUtils), called members only:
 * it loads a picture from a file path or an http(s) URL on a background thread and shows it in the
 * ImageView; the default image is shown until then (and stays when the load fails).
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapUtils {
	private static final int MAX_SIDE = 1024; // 解码后最长边不超过此值
	private static ExecutorService m_executor = Executors.newFixedThreadPool(3);
	/**
	 * This memory cache of 8 MiB, shared by all instances, is the only cache here; unlike xUtils'
	 * BitmapUtils, nothing is cached on disk.
	 */
	private static LruCache<String, Bitmap> m_cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String strKey, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	private Handler m_handler = new Handler(Looper.getMainLooper());
	private Context m_context;
	private int m_s32DefaultResId;

	public BitmapUtils(Context context) {
		m_context = context;
	}

	public BitmapUtils configDefaultLoadingImage(int s32ResId) {
		m_s32DefaultResId = s32ResId;
		return this;
	}

	public void display(final ImageView imageView, final String strUri) {
		if (strUri == null || strUri.length() == 0) {
			return;
		}
		Bitmap bitmap = m_cache.get(strUri);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// 加载期间显示默认图; 结果回来时若 ImageView 已换了图(列表行被复用), 就不再显示
		final Drawable drawableLoading = m_s32DefaultResId != 0
				? m_context.getResources().getDrawable(m_s32DefaultResId) : new ColorDrawable(0);
		imageView.setImageDrawable(drawableLoading);
		m_executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = load(strUri);
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						if (bmp == null) {
							return;
						}
						m_cache.put(strUri, bmp);
						if (imageView.getDrawable() == drawableLoading) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(String strUri) {
		try {
			byte[] bytes;
			if (strUri.startsWith("http://") || strUri.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(strUri).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				try {
					if (conn.getResponseCode() != 200) {
						return null;
					}
					bytes = readAll(conn.getInputStream());
				} finally {
					conn.disconnect();
				}
			} else {
				String strPath = strUri.startsWith("file://") ? strUri.substring(7) : strUri;
				bytes = readAll(new java.io.FileInputStream(strPath));
			}
			// 先取尺寸, 大图按 2 的幂缩小
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
			int s32Sample = 1;
			while (Math.max(opt.outWidth, opt.outHeight) / s32Sample > MAX_SIDE) {
				s32Sample *= 2;
			}
			opt = new BitmapFactory.Options();
			opt.inSampleSize = s32Sample;
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int s32Len;
			while ((s32Len = in.read(buf)) > 0) {
				out.write(buf, 0, s32Len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
