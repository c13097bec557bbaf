package com.torlano.library.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.torlano.library.model.G;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Charge les images distantes dans des ImageView : cache mémoire, puis fichier (valable
 * G.IMAGE_CACHE_VALIDITY jours), puis téléchargement hors du thread principal. Une vue recyclée
 * par une liste ne reçoit que la dernière image demandée pour elle.
 */
public class ImageLoader {

	/**
	 * Called on the main thread with the image, or with null when it could not be had.
	 */
	public interface Completion {
		void onComplete(Bitmap bitmap);
	}

	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);

	/** dernière URL demandée pour chaque vue */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getApplicationContext().getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/**
	 * Shows the image of url in imageView; call on the main thread.
	 * @param url The image address; null or empty gives no image.
	 * @param imageView The view that receives the image.
	 * @param fadeIn True to fade the image in when it was not in memory.
	 * @param completion Told of the result when the view still wants this url; may be null.
	 */
	public void DisplayImage(final String url, final ImageView imageView, final boolean fadeIn, final Completion completion) {
		if (url == null || url.length() == 0) {
			imageViews.remove(imageView);
			if (completion != null) {
				completion.onComplete(null);
			}
			return;
		}
		imageViews.put(imageView, url);
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			if (completion != null) {
				completion.onComplete(cached);
			}
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap != null) {
					memoryCache.put(url, bitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view was given another url meanwhile (recycled row): this result is
						// not for it any more.
						if (!url.equals(imageViews.get(imageView))) {
							return;
						}
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
							if (fadeIn) {
								AlphaAnimation animation = new AlphaAnimation(0f, 1f);
								animation.setDuration(300);
								imageView.startAnimation(animation);
							}
						}
						if (completion != null) {
							completion.onComplete(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Image from the file cache while it is valid, else downloaded into it.
	 */
	private Bitmap getBitmap(String url) {
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		long validity = G.IMAGE_CACHE_VALIDITY * 24L * 3600L * 1000L;
		if (file.exists() && System.currentTimeMillis() - file.lastModified() < validity) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				return bitmap;
			}
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(G.CONNECT_TIMEOUT);
			connection.setReadTimeout(G.READ_TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			File tmp = new File(cacheDir, file.getName() + ".tmp");
			try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(tmp)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) != -1) {
					os.write(buffer, 0, n);
				}
			}
			if (!tmp.renameTo(file)) {
				return null;
			}
			return BitmapFactory.decodeFile(file.getPath());
		} catch (IOException e) {
			return null;
		} catch (OutOfMemoryError e) {
			memoryCache.evictAll();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
