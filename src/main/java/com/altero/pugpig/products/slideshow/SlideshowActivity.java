/*
 * Hosts the help slideshow. onCreate puts a SlideshowFragment into the container and passes it the
 * saved instance state as arguments, so the fragment can resume at the saved page. The fragment
 * reports its page through SaveStateListener, and the activity writes that value into its
 * outState. A static, lazily built list of "Help" asset paths is shared with the fragment for page
 * count, indicators and image loading.
 */
package com.altero.pugpig.products.slideshow;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.StringUtils;

public class SlideshowActivity extends FragmentActivity implements SlideshowFragment.SaveStateListener {

	/**
	 * Same key is written to outState here and read from the fragment's arguments.
	 */
	static final String SAVE_POSITION = "current_position";
	private int mCurrentPosition;
	/**
	 * Static cache: filled on first call and reused by every instance for the life of the process.
	 */
	private static String[] mImages = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.slideshowview);

		instantiateFragment(savedInstanceState);

		PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");
	}

	private void instantiateFragment(Bundle savedInstanceState)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();

		// Create a new Fragment to be placed in the activity layout
		SlideshowFragment slideshowFragment = new SlideshowFragment();

        // Pass the saved state to the fragment as arguments
        slideshowFragment.setArguments(savedInstanceState);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.replace(R.id.containerView, slideshowFragment).commit();
	}

	public void onBackPressed(){
		super.onBackPressed();
		finish();
	}

	protected void onSaveInstanceState(Bundle outState) {
		// The fragment pushes its page in onPause, which runs before this, so the stored value is
		// the pager's current page.
		outState.putInt(SAVE_POSITION, mCurrentPosition);
		super.onSaveInstanceState(outState);
	}

	public void saveCurrentPosition( int currentPosition) {
		mCurrentPosition = currentPosition;
	}

	public static String[] assetImages() {
		if (mImages == null) {
			try {
				// Each name becomes a path under "Help", e.g. "page1.png" becomes
				// "Help/page1.png"; any exception caches an empty array, so the listing is never
				// retried.
				mImages = Application.assets().list("Help");

				String prefix = "Help" + "/";
				for (int index = 0; index < mImages.length; index++) {
					mImages[index] = StringUtils.stringByAppendingPathComponent(prefix, mImages[index]);
				}

			} catch (Exception e) {
				mImages = new String[0];
			}
		}
		return mImages;
	}
}
