/*
 * Shows or hides a view with an optional fade and slide, built from bit flags that can be
 * combined. It does nothing when the view is already in the requested state. If no flag applies,
 * visibility changes at once. Otherwise the view stays visible while the animation runs, and a
 * listener sets the final visibility when it ends.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class Animation {

	/**
	 * Bit flags that can be ORed together, for example Fade | SlideDown.
	 */
	public static class Style {
		public static final int None       = 0x0000;
		public static final int SlideLeft  = 0x0001;
		public static final int SlideRight = 0x0002;
		public static final int SlideUp    = 0x0004;
		public static final int SlideDown  = 0x0008;
		public static final int Fade       = 0x0010;
		
	}
	// Methods
	public static void setHidden(final View view, final boolean hidden, int style, float duration) {
		int current = view.getVisibility();	
		// Only GONE counts as hidden here: an INVISIBLE view asked to show returns at once, and a
		// GONE view asked to hide does too.
		if ((current == View.GONE) == hidden) return;

		AnimationSet   set = new AnimationSet(true);
		android.view.animation.Animation anim = null;

		// Add fade animation if required
		if ((style & Style.Fade) != 0) {
			anim = new AlphaAnimation(hidden ? 1.0f : 0.0f, hidden ? 0.0f : 1.0f);
			// Duration is in seconds and becomes milliseconds, e.g. 0.25 gives 250.
			anim.setDuration((int)(duration * 1000.0));
			set.addAnimation(anim);
		}
		
		// Add slide animation if required
		if ((style & (Style.SlideLeft | Style.SlideRight | Style.SlideUp | Style.SlideDown)) != 0) {
			float startX = 0.0f;
			// If both horizontal flags are set, SlideRight wins; likewise SlideDown wins over
			// SlideUp.
			if ((style &  Style.SlideRight) != 0) startX =  1.0f;
			else if ((style &  Style.SlideLeft) != 0) startX = -1.0f;
			
			float startY = 0.0f;
			if ((style &  Style.SlideDown) != 0) startY =  1.0f;
			else if ((style &  Style.SlideUp  ) != 0) startY = -1.0f;
					
			// Offsets are fractions of the view's own size: hiding moves from 0 out to the start
			// offset, and showing moves from that offset back to 0, e.g. SlideDown hide runs y
			// from 0 to one full height down.
			anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,  hidden ? 0.0f : startX, TranslateAnimation.RELATIVE_TO_SELF, hidden ? startX : 0.0f,
										  TranslateAnimation.RELATIVE_TO_SELF,  hidden ? 0.0f : startY,	TranslateAnimation.RELATIVE_TO_SELF, hidden ? startY : 0.0f);
			
			anim.setDuration((int)(duration * 1000.0));
			set.addAnimation(anim);
		}					
		
		// Finally apply updated visibility state
		if (anim != null) {
			set.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
				@Override
				public void onAnimationStart(android.view.animation.Animation animation) {
					view.setVisibility(View.VISIBLE);
					view.requestLayout();
					view.invalidate();
				}
				@Override
				public void	onAnimationEnd(android.view.animation.Animation animation) {
					view.setVisibility(hidden ? View.GONE : View.VISIBLE);					
					if (!hidden) view.invalidate();
				}
				@Override
				public void	onAnimationRepeat(android.view.animation.Animation animation) {
				}
			});
			// The view must be visible to be drawn while it animates, even when hiding;
			// onAnimationEnd sets the final state.
			view.setVisibility(View.VISIBLE);
			view.startAnimation(set);
		}
		else {
			view.setVisibility(hidden ? View.GONE : View.VISIBLE);
			if (!hidden) view.invalidate();
		}
	}
}
