/*
 * Loads scaled bitmaps into ImageViews with an in-memory map keyed by URL and target size. On a
 * hit the stored bitmap is set at once. On a miss the view is cleared and an AsyncLoader decodes
 * the file in the background. The loader updates the view only if its tag still holds the same
 * key, and then stores the result in the map.
 */
package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.altero.pugpig.ui.Size;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

public class PPImageViewBitmapLoader {

	/**
	 * A key mapped to null records a load that produced nothing, or a null URL. containsKey then
	 * stops further attempts and the view stays blank. A key is stored only when its load
	 * finishes, so repeat requests before then start more loads.
	 */
	private final HashMap<String, Bitmap> itemBitmaps = new HashMap<String, Bitmap>();
	
	public void loadImageViewFromMemoryCache(ImageView imageView, URL imageUrl, Size targetSize) {
		// For example, URL "file:/a.png" at 100 by 200 gives the key "file:/a.png - 100x200".
		String tag = StringUtils.machineFormat("%s - %sx%s", imageUrl, targetSize.width, targetSize.height);
		if (itemBitmaps.containsKey(tag)) {
			Bitmap cachedImage = itemBitmaps.get(tag);
            if (cachedImage!=null)
			    imageView.setImageBitmap(cachedImage);
		} else {
			imageView.setImageBitmap(null);
			
			if (imageUrl != null) {
				String path = imageUrl.getPath();
				
				try {
					// The URI path decodes percent escapes. The raw URL path is kept if the URL is
					// not a valid URI.
					path = imageUrl.toURI().getPath();
				} catch (URISyntaxException e) {}
				
				AsyncLoader task = new AsyncLoader(tag, itemBitmaps, path, targetSize, imageView);
				task.execute();
			} else {
				itemBitmaps.put(tag, null);
			}
		}
	}
	
	private static class AsyncLoader extends AsyncTask<Void, Void, Bitmap> {
		
		/**
		 * Weak references keep a pending load from holding the view or the map in memory.
		 */
		private final WeakReference<HashMap<String, Bitmap>> imageStoreWeakReference;
		private final WeakReference<ImageView> imageViewWeakReference;
		private final String tag;
		private final String path;
		private final Size size;
		
		public AsyncLoader(String tag, HashMap<String, Bitmap> imageStore, String path, Size size, ImageView imageView) {
			this.tag = tag;
			this.imageStoreWeakReference = new WeakReference<HashMap<String, Bitmap>>(imageStore);
			this.path = path;
			this.size = size;
			this.imageViewWeakReference = new WeakReference<ImageView>(imageView);
			// Tagging the view lets onPostExecute ignore a result when the view has since been
			// given another image.
			imageView.setTag(this.tag);
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			return BitmapUtils.loadScaledBitmap(this.path, this.size);
		}
	
		@Override
		protected void onPostExecute(Bitmap result) {
			ImageView imageView = imageViewWeakReference.get();
			if (imageView != null && result != null && tag.equals(imageView.getTag())) {
				imageView.setImageBitmap(result);
			}
			HashMap<String, Bitmap> imageStore = imageStoreWeakReference.get();
			if (imageStore != null) {
				imageStore.put(tag, result);
			}
		}
		
	}
	
}
