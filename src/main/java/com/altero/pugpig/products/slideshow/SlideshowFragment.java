/*
 * Shows the help images in a ViewPager with a row of dot indicators and a close button.
 * onCreateView reads the start page from its arguments and theme colours, sizes the pager from the
 * display and computes one bitmap sample size before the adapter creates pages. Each page is a
 * SlideshowItemFragment built from an asset path and that sample size. A page change redraws the
 * dots and reports the page to analytics, and onPause passes the current page to the host through
 * SaveStateListener, which the host must implement.
 */
package com.altero.pugpig.products.slideshow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.PPBitmapUtils;
import com.altero.pugpig.util.PPLog;

public class SlideshowFragment extends Fragment implements ViewPager.OnPageChangeListener {
	private ViewPager mPager;
	private SaveStateListener mCallback;
    private LinearLayout progressContainer;

    /**
     * Space available to an image in pixels, set in setLayoutParameters and read by
     * setImageSampleSize.
     */
    private Size maxImageSize = null;
    /**
     * These defaults hold only until onCreateView overwrites them from the theme.
     */
    private int indicatorIconDimension = 0;
    private int indicatorIconColor = Color.WHITE;
    private int selectedIndicatorIconColor = Color.BLACK;
    private int indicatorIconBorderColor = Color.BLACK;
    private int selectedIndicatorIconBorderColor = Color.BLACK;

	/**
	 * Closes the whole host activity, not just this fragment.
	 */
	private final View.OnClickListener mCloseListener = new View.OnClickListener() {
		public void onClick(View view) {

			getActivity().finish();
		}
	};

	public interface SaveStateListener {
		void saveCurrentPosition(int currentPosition);
	}

	@Override
	public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            // Failing here rethrows at attach time, so a host without the callback fails at once
            // rather than later in onPause.
            mCallback = (SaveStateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// mPager is assigned in onCreateView, which always runs before onPause.
    	mCallback.saveCurrentPosition(mPager.getCurrentItem());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// The arguments are the host's saved instance state; a missing bundle or key starts at
		// page 0.
		int currentPosition = getArguments() != null
				? getArguments().getInt(SlideshowActivity.SAVE_POSITION, 0)
				: 0;

		PPTheme theme = PPTheme.currentTheme();
		View rootView = inflater.inflate(R.layout.slideshow, container, false);
		PPTheme.setMaterialBackgroundColor(rootView, theme.colorForKey("Help.BackgroundColor", Color.WHITE));

        // The scaled value of 10 is truncated to whole pixels and used as both dot width and
        // height.
        indicatorIconDimension = (int) theme.scaleToDisplayDensity(10);
        indicatorIconColor = theme.colorForKey("Help.Indicator.Icon.Color", Color.WHITE);
        indicatorIconBorderColor = theme.colorForKey("Help.Indicator.Icon.BorderColor", Color.BLACK);
        selectedIndicatorIconColor = theme.colorForKey("Help.Indicator.SelectedIcon.Color", Color.BLACK);
        selectedIndicatorIconBorderColor = theme.colorForKey("Help.Indicator.SelectedIcon.BorderColor", Color.BLACK);

        progressContainer = rootView.findViewById(R.id.page_indicator);

		ImageView closeButton = rootView.findViewById(R.id.slideshow_close);
		PPTheme.setIconForegroundColor(closeButton, theme.colorForKey("Help.IconColor", Color.BLACK));

		closeButton.setOnClickListener(mCloseListener);;

		mPager = rootView.findViewById(R.id.pager);
		// Must run before the adapter is set: it computes imageSampleSize, which getItem passes to
		// every page.
		mPager.setLayoutParams(setLayoutParameters(PPTheme.isTablet()));

		PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.addOnPageChangeListener(this);

		mPager.setCurrentItem(currentPosition);
		// Called directly so the dots are drawn and analytics told about the starting page
		// regardless of whether setCurrentItem dispatches a selection.
		onPageSelected(currentPosition);

		return rootView;
	}

	// Set progress indicator icons. Currently the indicator is a simple circle
    // TODO: allow user to define progress indicator icons
    private void updatePageIndicator( int currentPosition) {
    	// Every call rebuilds the whole row, one dot per help image, with only the current index
    	// drawn in the selected colours.
    	progressContainer.removeAllViews();
		LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(indicatorIconDimension,indicatorIconDimension);
		// Integer division, e.g. a 20 px dot gets 4 px on each side; a dot under 5 px gets no
		// margin.
		dotParams.leftMargin = indicatorIconDimension / 5;
		dotParams.rightMargin = dotParams.leftMargin;

    	for (int index = 0; index < SlideshowActivity.assetImages().length; index++) {
    		View circle = new View(getContext());
    		circle.setLayoutParams(dotParams);
    		if (index == currentPosition) {
                circle.setBackground(createCircle(selectedIndicatorIconColor, selectedIndicatorIconBorderColor));
			} else {
                circle.setBackground(createCircle(indicatorIconColor, indicatorIconBorderColor));
			}
			progressContainer.addView(circle);
    	}
    }

    private GradientDrawable createCircle(int fillcolor, int bordercolor) {
	    GradientDrawable gd = new GradientDrawable();
	    gd.setShape(GradientDrawable.OVAL);
        // The border is a fixed 2 px regardless of density.
        gd.setStroke(2, bordercolor);
        gd.setColor(fillcolor);
        return gd;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPager != null) {
            // Stops the pager from calling back into this fragment after its view is gone.
            mPager.removeOnPageChangeListener(this);
        }
    }

    /**
     * Phones wrap content but keep the full display size as the image limit. Tablets get fixed
     * pager bounds shrunk by the margins, swapped in landscape: a 1600x1200 landscape display with
     * width margin 100 and height margin 200 gives 1400x1100.
     */
    private FrameLayout.LayoutParams setLayoutParameters(boolean isTablet) {
		int marginWidth = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_width);
		int marginHeight = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_height);

		int width;
		int height;

		Display display = getActivity().getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);

		maxImageSize = new Size(size.x, size.y);

		FrameLayout.LayoutParams layoutParams;

		if (!isTablet) {
			width = ViewGroup.LayoutParams.WRAP_CONTENT;
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
			layoutParams = new FrameLayout.LayoutParams(width, height);

		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			maxImageSize = new Size(maxImageSize.width - marginHeight, maxImageSize.height - marginWidth);
			layoutParams = new FrameLayout.LayoutParams((int)maxImageSize.width, (int)maxImageSize.height);

		} else {
			maxImageSize = new Size(maxImageSize.width - marginWidth, maxImageSize.height - marginHeight);
			layoutParams = new FrameLayout.LayoutParams((int)maxImageSize.width, (int)maxImageSize.height);
		}

		// Runs last because it reads the final maxImageSize.
		setImageSampleSize();

		return layoutParams;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		updatePageIndicator(position);
		// Reports the zero-based page index.
		KGAnalyticsManager.sharedInstance().setScreenSlideshow(position);
	}

	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			SlideshowItemFragment item = new SlideshowItemFragment();
			// Every page uses the one sample size computed from the first image.
			item.create(SlideshowActivity.assetImages()[position], imageSampleSize);
			return item;
		}

		@Override
		public int getCount() {
			return SlideshowActivity.assetImages().length;
		}
	}



	// optimise memory usage via down-scaling full-screen images while maintaining quality
	// using scale factor from PPBitmapUtils.optimalAssetInSampleSize(...)
	// responsive to orientation changes
	private int imageSampleSize = 0;
	/**
	 * Divides the pixel limits by the density (at least 1) and asks for a sample size for the
	 * first image only: 1080x1920 at density 3 becomes 360x640. With zero or one image the sample
	 * size is 1.
	 */
	private void setImageSampleSize() {
		if (SlideshowActivity.assetImages().length > 1) {
			String firstFileName = SlideshowActivity.assetImages()[0];
			float scale = Math.max(PPTheme.currentTheme().displayDensity(), 1);
			int maxImageSizeX = (int)(maxImageSize.width / scale);
			int maxImageSizeY = (int)(maxImageSize.height / scale);
			imageSampleSize = PPBitmapUtils.optimalAssetInSampleSize(firstFileName, maxImageSizeX, maxImageSizeY);
			PPLog.Log("SlideshowFragment: setImageSampleSize %s -> scale %s (max required: %s x %s ; dp scale: %s)", firstFileName, imageSampleSize, (int)maxImageSize.width, (int)maxImageSize.height, scale);
		} else {
			imageSampleSize = 1;
		}
	}
}
