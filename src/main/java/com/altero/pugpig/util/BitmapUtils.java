/*
 * Wraps Android bitmap creation, decoding, scaling, saving and drawing so that running out of
 * memory yields null instead of a crash. On such a failure, outOfMemory posts onLowMemory to the
 * top activity through the main queue. Size-limited decodes first read only the image bounds, then
 * choose a power-of-two sample size with calculateInSampleSize, and only then decode pixels. File
 * decodes use the shared preferredConfig.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/*
	 * Optimize bitmaps config for memory usage
	 */
	public static Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;

	/**
	 * Float sizes are truncated toward zero, so 99.9 becomes 99. A NullPointerException is handled
	 * the same way as an OutOfMemoryError. Zero or negative sizes raise IllegalArgumentException
	 * from Bitmap.createBitmap, which is not caught here.
	 */
	public static Bitmap createBitmap(float width, float height, Bitmap.Config config) {
		int w = (int)width;
		int h = (int)height;
		try {
			return Bitmap.createBitmap(w, h, config);
		}
		catch (OutOfMemoryError e) {
			Helper.Log("Exception in Bitmap.createBitmap: %s", e);
			outOfMemory();
			return null;
		}
		catch (NullPointerException e) {
			Helper.Log("Exception in Bitmap.createBitmap: %s", e);
			outOfMemory();
			return null;
		}
	}

	public static Bitmap decodeFile(String pathName) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = preferredConfig;
			return BitmapFactory.decodeFile(pathName, options);
		}
		catch(OutOfMemoryError e) {
			Helper.Log("Exception in BitmapFactory.decodeFile: %s", e);
			outOfMemory();
			return null;
		}
	}

	/**
	 * Returns false for a null bitmap or path, or on an I/O error; otherwise returns compress's
	 * own result. quality is ignored by lossless formats such as PNG.
	 */
	public static boolean writeToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null || path == null) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			boolean result = bitmap.compress(format, quality, out);
			out.close();
			return result;
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Target width and height are truncated to int. Filtering is on, for smoother scaling.
	 */
	public static Bitmap createScaledBitmap(Bitmap bitmap, Size size) {
		try {
			return Bitmap.createScaledBitmap(bitmap, (int)size.width, (int)size.height, true);
		}
		catch (OutOfMemoryError e) {
			Helper.Log("Exception in Bitmap.createScaledBitmap: %s", e);
			outOfMemory();
			return null;
		}
	}

	/**
	 * Returns null both for null input and for data BitmapFactory can't decode.
	 */
	public static Bitmap decodeByteArray(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		catch (OutOfMemoryError e) {
			Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", e);
			outOfMemory();
			return null;
		}
	}

	public static Bitmap decodeByteArrayWithSizeLimit(byte[] data, int maxWidth, int maxHeight) {
		if (data == null) {
			return null;
		}
		//First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// In this pass BitmapFactory returns no bitmap; it only fills outWidth and outHeight. For
		// data it can't read these stay -1, so the sample size stays 1 and the second decode
		// returns null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int width = options.outWidth;
		int height = options.outHeight;

		//Calculate inSampleSize from max dimensions
		if (height > maxHeight || width > maxWidth) {
			// Example: a 4000x3000 image with limits 1000x1000 gets a sample size of 2 and decodes
			// to 2000x1500.
			options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
		}
		else {
			options.inSampleSize = 1;
		}

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		catch (OutOfMemoryError e) {
			Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", e);
			outOfMemory();
			return null;
		}
	}

	/**
	 * Stretches the whole bitmap to fill rect; rect coordinates are truncated to int, and no Paint
	 * is used.
	 */
	public static void drawInRect(Bitmap bitmap, Rect rect, Canvas canvas) {
		canvas.drawBitmap(
				bitmap,
				new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new android.graphics.Rect((int)rect.origin.x, (int)rect.origin.y, (int)(rect.origin.x + rect.size.width), (int)(rect.origin.y + rect.size.height)),
				null);
	}

	/**
	 * Posting lets onLowMemory run on the UI thread even when the failure happened on a background
	 * thread. If there is no top activity, nothing is done.
	 */
	private static void outOfMemory() {
		final Activity activity = Application.topActivity();
		if (activity != null) {
			Dispatch.mainQueue().post(new Runnable() {
				public void run() {
					activity.onLowMemory();
				}
			});
		}
	}

	/**
	 * A width or height of -1 loads the image at full size. The bounds pass reads by path, while
	 * the pixel pass reads through the descriptor of the stream opened above. Any Exception or
	 * Error gives null, and the stream is closed in every case.
	 */
	public static Bitmap loadScaledBitmap(String path, Size size) {
		Bitmap bitmap = null;
		FileInputStream inputStream = null;

		try {
			inputStream = new FileInputStream(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = preferredConfig;
			if (size.width != -1 && size.height != -1) {
				//First decode with inJustDecodeBounds=true to check dimensions
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				options.inJustDecodeBounds = false;
				
				options.inSampleSize = calculateInSampleSize(options, (int)size.width, (int)size.height);
				optimisePreKitKat(options);

				//Decode again with inSampleSize set
				bitmap = BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, options);
			}
			else {
				bitmap = BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, options);
			}
		}
		catch (Exception e) {
		}
		catch (Error e) {
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException e) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * Doubles the sample size while both half-dimensions, divided by it, stay above the requested
	 * size. Example: 4000x3000 against 500x500 gives halves of 2000x1500, then 1 → 2 → 4, stopping
	 * because 2000/4 = 500 is not above 500. That decodes at 1000x750. An image already within the
	 * request returns 1.
	 */
	static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width
	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
    /**
     * inPurgeable is set only on SDK level 19 and below.
     */
    static void optimisePreKitKat(BitmapFactory.Options options) {
		if (Build.VERSION.SDK_INT <= 19) {
            options.inPurgeable = true;
		}
	}
}
