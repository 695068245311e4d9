/*
 * A centred layout that holds a single large progress spinner, sized by screen density, whose
 * style is picked from how bright a given colour is; every constructor sets it up for black.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ActivityIndicatorView extends RelativeLayout {
	
	private ProgressBar progressView;
	
	// Constructors
	public ActivityIndicatorView(Context context) {
		super(context); 
		
		init();
	}
	
	public ActivityIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs); 
		
		init();
	}

	public ActivityIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); 
		
		init();
	}
	
	// Public methods
	@SuppressWarnings("deprecation")
	public void setStyleForColor(int parm) {
		float col[] = new float[3];
		Color.colorToHSV(parm, col);
		
		int dim = (int)(40 * ViewUtils.screenDensity());
		// col[2] is the HSV value: anything below full brightness (Color.BLACK gives 0) uses the
		// normal large style, and only full brightness (such as white) uses the inverse style.
		int style = col[2] < 1.0 ? android.R.attr.progressBarStyleLarge : android.R.attr.progressBarStyleLargeInverse;
		// Drops the earlier spinner first, so calling this again swaps the spinner instead of
		// stacking a second one.
		if (progressView != null) removeViewInLayout(progressView);
		progressView = new ProgressBar(this.getContext(), null, style);
		addView(progressView,new RelativeLayout.LayoutParams(dim, dim));
	}

	// Private methods
	private void init() {
		setGravity(Gravity.CENTER);
		setStyleForColor(Color.BLACK);
	}	
}
