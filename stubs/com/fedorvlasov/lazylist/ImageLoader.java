// Stand-in for the LazyList ImageLoader: fetches the URL off the UI thread, decodes it to the
// requested size, keeps it in a memory cache and sets the ImageView.
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shares a 32-entry bitmap cache and a three-thread pool across instances; a download sets the
 * view only if its tag still holds the same URL, so a recycled view keeps its latest request.
 */
public class ImageLoader {
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(String url, ImageView imageView, int reqWidth, int reqHeight) {
		DisplayImage(url, imageView, reqWidth, reqHeight, 0);
	}

	public void DisplayImage(final String url, final ImageView imageView, final int reqWidth, final int reqHeight, int flag) {
		if (url == null)
			return;
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setTag(url);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = fetch(url, reqWidth, reqHeight);
				if (bitmap == null)
					return;
				cache.put(url, bitmap);
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(imageView.getTag()))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	public static Bitmap fetch(String url, int reqWidth, int reqHeight) {
		try {
			InputStream in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap != null && reqWidth > 0 && reqHeight > 0)
				bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
