/*
 * Shows promo slots in a horizontally paging scroll view that wraps around in both directions.
 * Only three panes are ever attached: previous, current and next, with the current pane in the
 * middle. After each swipe settles, showNextPromo shifts centerPromoIndex and layoutImages
 * rebuilds the panes and recentres them, so the user can always swipe either way. A five-second
 * timer animates to the third pane. Dragging and detaching stop the timer; ending a drag and
 * attaching restart it. The width recorded in onLayout sets the pane offsets.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.promoslots.PromoSlot;

import java.util.ArrayList;

public class PromoCarousel extends FrameLayout implements ScrollViewDelegate {

	private ScrollView scrollView;
	private final ArrayList<PromoSlot> promos = new ArrayList<PromoSlot>();
	private int centerPromoIndex = 0;
	public int desiredHeight = 200;
	private int width = 0;
	private boolean isHidden = false;
	
	private final Runnable scrollTimer = new Runnable() {
		@Override
		public void run() {
			// Animates to the third (next) pane and then reschedules itself, so while attached it
			// fires every five seconds.
			scrollView.setContentOffset(new Point(width*2, 0), true);
			startAutoScroll();
		}
	};
	
	public PromoCarousel(Context context) {
		super(context);
		init();
	}

	private void init() {
		scrollView = new ScrollView(getContext());
		scrollView.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setPagingEnabled(true);
		scrollView.setDelegate(this);
		addView(scrollView);
	}
	
	public void setPromos(ArrayList<PromoSlot> promos) {

		this.promos.clear();
		if (promos != null)
			this.promos.addAll(promos);

		// A view can sit in only one parent. With two promos [A, B], the previous and next of A
		// would both be B. Appending copies gives [A, B, A', B'], so centre 0 shows B', A and B as
		// three distinct views.
		if (this.promos.size() == 2) {
			int index = this.promos.size() - 1;
			this.promos.add(this.promos.get(0).copy());
			this.promos.add(this.promos.get(index).copy());
		}

		for (PromoSlot slot : this.promos) {
			slot.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// The timer starts only if there is more than one promo. Reapplying the hidden flag hides
		// the carousel when the new list is empty.
		startAutoScroll();
		layoutImages();
		setIsHidden(isHidden);
	}

	/**
	 * Wraps by a single step only: for four promos, -1 becomes 3 and 4 becomes 0. Callers never
	 * move more than one past either end.
	 */
	private int cyclePosition(int position) {
		if (position < 0)
			return promos.size() - 1;
		else if (position >= promos.size())
			return 0;

		return position;
	}

	private void addPromoSlot(int position) {

		// Computed before wrapping, so centre - 1, centre and centre + 1 land in panes 0, 1 and 2
		// even when their list positions wrap.
		int offset = position - centerPromoIndex + 1;

		position = cyclePosition(position);

		PromoSlot slot = promos.get(position);
		PPViewUtils.removeFromSuperView(slot);
		Rect frame = new Rect(scrollView.getLeft(), scrollView.getTop(), scrollView.getWidth(), scrollView.getHeight());
		frame.origin.x += offset * frame.size.width;
		ViewUtils.setViewFrame(slot, frame);
		scrollView.addView(slot);
	}

	private void showNextPromo() {
		// Pane 0 means the user went back and pane 2 means forward. Pane 1 leaves the index
		// unchanged, and layoutImages recentres in every case.
		int panePosition = scrollView.getCurrentPaneIndexX();
		if (panePosition == 0)
			centerPromoIndex--;
		else if (panePosition == 2)
			centerPromoIndex++;

		centerPromoIndex = cyclePosition(centerPromoIndex);
		layoutImages();
	}

	private void layoutImages() {

		// Resetting the offset and clearing the panes first means the rebuild and the jump to the
		// middle pane happen without animation.
		scrollView.setContentOffset(new Point(0, 0));
		scrollView.removeAllViews();

		// For a single promo, centerPromoIndex - 1 wraps to 0 with offset 0, so the only slot
		// fills pane 0 and touches pass through.
		if (promos.size() == 1) {// No scroll if only 1 image
			scrollView.interceptTouches = false;
			addPromoSlot(centerPromoIndex - 1);
		}
		else if (promos.size() > 1) {
			scrollView.interceptTouches = true;
			addPromoSlot(centerPromoIndex - 1);
			addPromoSlot(centerPromoIndex);
			addPromoSlot(centerPromoIndex + 1);
			scrollView.setContentOffset(new Point(width, 0));
		}

	}
	
	private void stopAutoScroll() {
		removeCallbacks(scrollTimer);
	}
	
	private void startAutoScroll() {
		stopAutoScroll();
		if (promos.size() > 1)
			postDelayed(scrollTimer, 5000);
	}
	
	public void setIsHidden(boolean hidden) {
		this.isHidden = hidden;
		setVisibility(isHidden() ? GONE : VISIBLE);
	}
	
	public boolean isHidden() {
		// An empty promo list counts as hidden, whatever the flag says.
		return isHidden || promos.size() == 0;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int thisWidth = r - l;
		// On a width change, the panes are rebuilt after 500 ms, posted on the scroll view, using
		// the new width for their offsets.
		if (width != thisWidth) { 
			width = thisWidth ;
			scrollView.postDelayed(new Runnable(){
				@Override
				public void run() {
					layoutImages();
				}}, 500);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAutoScroll();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removing the callback on detach stops the timer from firing on a view that is off
		// screen.
		stopAutoScroll();
	}
	
	@Override
	public void scrollViewWillBeginDragging(ScrollView scrollView) {
		stopAutoScroll();
	}
	
	@Override
	public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {
		startAutoScroll();
	}
	
	@Override
	public void scrollViewDidScroll(ScrollView scrollView) {
	}
	
	@Override
	public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
	}
	
	@Override
	public void scrollViewDidEndDecelerating(ScrollView scrollView) {
		// Fires once a swipe has settled on a pane; showNextPromo then reads which pane that is.
		showNextPromo();
	}
}
