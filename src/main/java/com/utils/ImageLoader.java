/*
 * A process-wide singleton that sets an ImageView's picture from a url. It shows the default
 * picture, or none, at once, then uses a cached bitmap if there is one; otherwise one of three
 * worker threads downloads the image. The worker decodes it, crops it to a circle if asked, stores
 * it in the cache and posts it to the main thread. The view's tag holds the url it last asked for,
 * so a late result for an older url is dropped.
 */
package com.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from urls: the default at once, then the image loaded off the main thread and
 * kept in a memory cache.
 */
public class ImageLoader {
	private static ImageLoader instance;
	/**
	 * sizeOf is not overridden, so the cache counts entries, not bytes. It keeps at most 64
	 * bitmaps of any size and drops the least recently used first.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The context is not used; every caller gets the same instance.
	 */
	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public void DisplayImage(final String url, final ImageView iv, Integer defaultRes, final boolean round) {
		if (defaultRes != null) {
			iv.setImageResource(defaultRes);
		} else {
			iv.setImageDrawable(null);
		}
		iv.setTag(url);
		// With no url the default picture stays and nothing loads. The tag is still updated, so a
		// pending load for an earlier url won't replace the default.
		if (url == null || url.length() == 0) {
			return;
		}
		// Round and square versions of one url are cached separately, for example a.jpg and
		// a.jpg#round.
		final String key = round ? url + "#round" : url;
		Bitmap cached = cache.get(key);
		if (cached != null) {
			iv.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url, round);
				// A failed load caches nothing, so the next request for that url tries again.
				if (bitmap == null) {
					return;
				}
				cache.put(key, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been reused for another url meanwhile.
						if (url.equals(iv.getTag())) {
							iv.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url, boolean round) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading get 15 seconds each. A timeout ends in the catch block and
			// returns null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			// decodeStream gives null for data it cannot decode. That null is returned as "no
			// bitmap" and is never rounded.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap != null && round) {
				bitmap = toCircle(bitmap);
			}
			return bitmap;
		} catch (Exception e) {
			Log.e("ImageLoader", "load " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static Bitmap toCircle(Bitmap src) {
		int w = src.getWidth(), h = src.getHeight();
		int size = Math.min(w, h);
		// An image with no width or height is returned unchanged.
		if (size <= 0) {
			return src;
		}
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix m = new Matrix();
		// Shifts the source so its centred square starts at the origin. For example, a 300 by 200
		// image moves 50 pixels left, and the circle of diameter 200 comes from its middle.
		m.setTranslate(-(w - size) / 2f, -(h - size) / 2f);
		shader.setLocalMatrix(m);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return out;
	}
}
