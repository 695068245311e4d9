/*
 * Shows one image page. create stores the asset path and sample size in the fragment arguments,
 * onCreateView builds a full-size ImageView and decodes the image from them, and onDestroyView
 * drops the bitmap. Decoding runs synchronously every time the view is created, and any failure
 * leaves the page blank.
 */
package com.altero.pugpig.products.slideshow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPLog;

import java.io.InputStream;

/**
 * One page of the help slideshow: a single asset image, decoded with the pager's sample size.
 */
public class SlideshowItemFragment extends Fragment {
	/**
	 * Argument keys shared by create and onCreateView.
	 */
	static final String ARG_ASSET_PATH = "asset_path";
	static final String ARG_SAMPLE_SIZE = "sample_size";

	private ImageView mImageView;

	/**
	 * Both values go in the arguments, so the pager can re-create the page.
	 */
	void create(String assetPath, int inSampleSize) {
		Bundle args = new Bundle();
		args.putString(ARG_ASSET_PATH, assetPath);
		args.putInt(ARG_SAMPLE_SIZE, inSampleSize);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mImageView = new ImageView(inflater.getContext());
		mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// FIT_CENTER with adjusted bounds keeps the whole image visible at its own aspect ratio.
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setAdjustViewBounds(true);

		Bundle args = getArguments();
		if (args != null) {
			// A missing sample size falls back to 1, which means no downsampling.
			mImageView.setImageBitmap(decodeAsset(args.getString(ARG_ASSET_PATH), args.getInt(ARG_SAMPLE_SIZE, 1)));
		}
		return mImageView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mImageView != null) {
			// Clearing the drawable lets the bitmap go when the view is torn down, while the
			// fragment itself may live on.
			mImageView.setImageDrawable(null);
			mImageView = null;
		}
	}

	/**
	 * A sample size of 1 or less means no downsampling; a missing or undecodable asset gives null.
	 */
	private static Bitmap decodeAsset(String assetPath, int inSampleSize) {
		if (assetPath == null || Application.assets() == null)
			return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// For example, 4 decodes every fourth pixel in each direction, so the bitmap uses about a
		// sixteenth of the memory.
		options.inSampleSize = Math.max(inSampleSize, 1);

		InputStream stream = null;
		try {
			stream = Application.assets().open(assetPath);
			return BitmapFactory.decodeStream(stream, null, options);
		} catch (Exception e) {
			PPLog.Log("SlideshowItemFragment: could not load %s: %s", assetPath, e.getMessage());
		} catch (OutOfMemoryError e) {
			PPLog.Log("SlideshowItemFragment: out of memory loading %s", assetPath);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception ignore) {
				}
			}
		}
		return null;
	}
}
