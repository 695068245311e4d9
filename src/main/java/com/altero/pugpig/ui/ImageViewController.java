package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

// Presents one or more images in a paged scroll view. Swiping left and right moves between images.
public class ImageViewController extends StandardViewController implements ScrollViewDelegate, Observable
{
	/**
	 Template label for the caption shown with each image.
	 *
	 * @see #setCaptionEdgeInsets
	 */
	protected Label captionLabel;

	/**
	 Template label for the copyright notice shown with each image.
	 *
	 * @see #setCopyrightEdgeInsets
	 */
	protected Label copyrightLabel;

	/**
	 An array of URLs of images that will be displayed.
	 */
	protected ArrayList<URL> imageURLs;

	/**
	 An array of captions that correspond to the above images. Empty if an image does not have a caption.
	 */
	protected ArrayList<String> captions;

	/**
	 An array of copyright strings that correspond to the above images. Empty if an image does not
	 have a copyright notice.
	 */
	protected ArrayList<String> copyrights;
	/**
	 A flag that controls whether captions are drawn over the source image, or in a classic
	 caption below the image. Defaults to true, or Overlay mode.
	 */
	protected boolean captionOverlaysImage;

	protected int numberOfPages;
	protected int pageNumber;

	/**
	 The background colour of the image scroll view, which is visible when the image does not fill
	 the entire view. Defaults to black.
	 */
	protected int backgroundColor;

	/**
	 Whether each image shows a "n of m" position label. Defaults to true.
	 */
	protected boolean showsPositionIndicator;

	/**
	 Collects the images of the clicked figure (and of its image group) from the web view.
	 *
	 * @param control paged document control holding the web view
	 * @param figureId id of the clicked figure element
	 * @return self
	 */

	public Object initWithPagedDocControl(final PagedDocControl control, String figureId)
	{
		// Collections and template labels must exist before the JavaScript callback can append to
		// them or the edge-inset setters can run.
		initControllerDefaults();

		if (control != null && control.mainWebView != null) {
			// Keep the id inside its JavaScript string literal
			String escapedFigureId = figureId == null ? null : figureId.replace("\\", "\\\\").replace("'", "\\'");
			control.mainWebView.evaluateJavaScriptFromString(
					String.format (Locale.US,
							"(function () {" +
									"  var clickedFigure = document.getElementById('%s');\n" +
									"  if (clickedFigure) {\n" +
									"    var figInfo = [];\n" +
									"    var figures = [ clickedFigure ];\n" +
									"    var groupId = clickedFigure.getAttribute('data-image-group');\n" +
									"    if (groupId != null && groupId.length != 0) {\n" +
									"      figures = document.querySelectorAll('figure[data-image-group=\\'' + groupId + '\\']');\n" +
									"    }\n" +
									"    for (var i = 0; i < figures.length; i++) {\n" +
									"      var f = figures[i];\n" +
									"      figInfo.push((f.id == null ? '' : f.id).replace(/\\u200B/gi, ' '));\n" +
									"      var ie = f.getElementsByTagName('img');\n" +
									"      figInfo.push((ie.length ? ie[0].src : '').replace(/\\u200B/gi, ' '));\n" +
									"      var ce = f.getElementsByTagName('figcaption');\n" +
									"      figInfo.push((ce.length ? ce[0].textContent : '').replace(/\\u200B/gi, ' '));\n" +
									"      var re = f.getElementsByClassName('copyright');\n" +
									"      figInfo.push((re.length ? re[0].textContent : '').replace(/\\u200B/gi, ' '));\n" +
									"    }" +
									"    return '\\u200B' + figInfo.join('\\u200B') + '\\u200B';" +
									"  }" +
									"  return null;" +
									"}())",
							escapedFigureId),

					result -> {
						if (result != null) {
							// The evaluation result may come back as a quoted JSON string. The
							// outer quotes are removed before splitting.
							if (result.startsWith("\"") && result.endsWith("\""))
								result = result.substring(1, result.length() - 1);
							// The script wraps its join in a leading and trailing U+200B.
							// Stripping both leaves just the separators between fields.
							if (result.startsWith("\u200b") && result.endsWith("\u200b"))
								result = result.substring(1, result.length() - 1);
							// Post-process string further to determine caption etc.
							if (result.endsWith("\u200b")) {
								result = result + " ";
							}

							String[] array = result.split("\u200b");

							// Any other count means the reply could not be parsed, and the result
							// is ignored as a whole.
							if (array.length % 4 == 0) {
								for (int i = 0; i < array.length; i += 4) {
									String currentFigureId = array[i];
									URL url = (array[i + 1].length() != 0) ? URLUtils.URLWithString(array[i + 1]) : null;
									// Figures without an image source are skipped, so pageNumber
									// always indexes the three parallel lists consistently.
									if (url != null) {
										if (currentFigureId.equals(figureId)) {
											// Set before the add, so it is the index the clicked
											// figure's URL is about to take.
											pageNumber = imageURLs.size();
										}
										imageURLs.add(url);

										String caption = StringUtils.stringWithNativeUnescapedString(array[i + 2]).trim();
										captions.add(caption);

										String copyright = StringUtils.stringWithNativeUnescapedString(array[i + 3]).trim();
										copyrights.add(copyright);
									}
								}

								// numberOfPages is only published and views built on the main
								// thread. If the view has not loaded yet, viewDidLoad picks up the
								// count instead.
								new Handler(Looper.getMainLooper()).post(() -> {
									numberOfPages = imageURLs.size();
									if (viewHasLoaded) {
										showImages();
									}
								});
							}
						}
					}
			);
		}
		return this;
	}

	private void setCaptionLabel(Label captionLabel) {
		this.captionLabel = captionLabel;
	}

	public Label captionLabel() {
		return captionLabel;
	}

	private void setCopyrightLabel(Label copyrightLabel) {
		this.copyrightLabel = copyrightLabel;
	}

	public Label copyrightLabel() {
		return copyrightLabel;
	}

	public void setCaptionEdgeInsets(EdgeInsets insets) {
		captionLabel.setEdgeInsets(insets);
	}

	public EdgeInsets captionEdgeInsets() {
		return captionLabel.getEdgeInsets();
	}

	public void setCopyrightEdgeInsets(EdgeInsets insets) {
		copyrightLabel.setEdgeInsets(insets);
	}

	public EdgeInsets copyrightEdgeInsets() {
		return copyrightLabel.getEdgeInsets();
	}

	public void setCaptionOverlaysImage(boolean captionOverlaysImage) {
		this.captionOverlaysImage = captionOverlaysImage;

		// Overlay captions use a 75%-opaque black (alpha 191) so the image shows through. Captions
		// beneath the image are solid black.
		captionLabel.setBackgroundColor(this.captionOverlaysImage ? Color.argb (191, 0, 0, 0) : 0xFF000000);
	}

	public boolean captionOverlaysImage() { return captionOverlaysImage; }

	public void setShowsPositionIndicator(boolean showsPositionIndicator) { this.showsPositionIndicator = showsPositionIndicator; }

	public boolean showsPositionIndicator() { return showsPositionIndicator; }

	public void setBackgroundColor(int backgroundColor) { this.backgroundColor = backgroundColor; }

	public int backgroundColor() { return backgroundColor; }

	/**
	 * Observers are notified only on a real change, with will and did calls bracketing the
	 * assignment.
	 */
	public void setPageNumber(int pageNumber) {
		if (this.pageNumber != pageNumber) {
			willChangeValueForKey ("pageNumber");
			this.pageNumber = pageNumber;
			didChangeValueForKey ("pageNumber");
		}
	}

	public int pageNumber() { return pageNumber; }

	public int numberOfPages() { return numberOfPages; }

	public URL urlForPageNumber (int pageNumber) {
		return imageURLs.get(pageNumber);
	}

	public String captionForPageNumber (int pageNumber) {
		return captions.get(pageNumber);
	}

	private void initControllerDefaults() {

		imageURLs = new ArrayList<> (32);
		captions = new ArrayList<> (32);
		copyrights = new ArrayList<> (32);

		setCaptionLabel(new Label(getContext()));
		captionLabel.setFont(new Font("Georgia", Typeface.ITALIC, ViewUtils.screenDensity() * 16));
		captionLabel.setBackgroundColor(Color.argb (191, 0, 0, 0));
		captionLabel.setTextColor(Color.WHITE);
		// Zero max lines means no line limit. ImageViewInstance reads this value to toggle a
		// multiline caption on tap.
		captionLabel.setMaxLines(0);
		captionLabel.setEllipsize(TextUtils.TruncateAt.END);

		setCopyrightLabel(new Label(getContext()));
		copyrightLabel.setFont(new Font("Helvetica", Typeface.NORMAL, ViewUtils.screenDensity() * 12));
		copyrightLabel.setBackgroundColor(Color.TRANSPARENT);
		copyrightLabel.setTextColor(Color.WHITE);
		copyrightLabel.setShadowLayer(1, 1, 1, Color.BLACK);
		copyrightLabel.setMaxLines(1);
		copyrightLabel.setEllipsize(TextUtils.TruncateAt.END);
		copyrightLabel.setRotation(90);

		// These setters use the labels, so they must follow the label creation above.
		setCaptionEdgeInsets(new EdgeInsets(10, 10, 10, 10));
		setCopyrightEdgeInsets(new EdgeInsets(5, 10, 5, 10));
		setCaptionOverlaysImage(true);
		setBackgroundColor(0xFF000000);
		setShowsPositionIndicator(true);
	}

	private void layoutToFrame (Rect frame) {
		if (scrollView != null) {
			// Content spans one frame width per page. For example, 5 pages at 400 px wide give a
			// content width of 2000.
			scrollView.setContentSize(new Size(frame.size.width * numberOfPages, frame.size.height));
			// Resetting to -1 forces positionView to reconfigure each instance, because none then
			// matches its target page.
			leftView.setPageNumber(-1);
			centerView.setPageNumber(-1);
			rightView.setPageNumber(-1);
			positionViewsForPage(pageNumber);
		}
	}

	/**
	 * Only three instances are reused for any number of pages, holding the previous, current and
	 * next page.
	 */
	private void positionViewsForPage (int pageNumber) {
		if (!rotating) {
			ImageViewInstance[] imageViews = { leftView, centerView, rightView };

			// Rearrange the subviews so that they are in the correct logical order by comparing pageNumber properties
			for (int i = 0; i < 3; i++) {
				// Slot i wants page pageNumber-1, pageNumber or pageNumber+1. Swapping keeps an
				// instance that already shows a wanted page, so its decoded image is not reloaded.
				int comparePageNumber = pageNumber + i - 1;
				ImageViewInstance currentImageView = imageViews[i];
				for (int j = 0; j < 3; j++) {
					ImageViewInstance otherImageView = imageViews[j];
					if (i != j) {
						if (otherImageView.pageNumber() == comparePageNumber) {
							imageViews[i] = otherImageView;
							imageViews[j] = currentImageView;
							break;
						}
					}
				}
			}

			leftView = imageViews[0];
			centerView = imageViews[1];
			rightView = imageViews[2];
		}

		// Pick up in case it has changed after rearrangement
		positionView(centerView, pageNumber);
		positionView(leftView, pageNumber - 1);
		positionView(rightView, pageNumber + 1);

		// The first time any page is positioned, the container background is cleared.
		if (!hasPresentedImages) {
			view().setBackgroundColor(Color.TRANSPARENT);
			hasPresentedImages = true;
		}
	}

	private void positionView (final ImageViewInstance view, int pageNumber) {
		// Out-of-range neighbours, such as the left one on page 0, are hidden rather than
		// configured.
		if (pageNumber >= 0 && pageNumber < numberOfPages) {
			if (view.pageNumber() != pageNumber) {
				view.setPageNumber(pageNumber);

				// Configure the component parts here
				view.setCaption (captions.get(pageNumber));
				view.setCopyright (copyrights.get(pageNumber));
				// The image is fetched and decoded synchronously, scaled down to the scroll view
				// size.
				view.setImage(BitmapUtils.decodeByteArrayWithSizeLimit(DataUtils.dataWithContentsOfURL (imageURLs.get(pageNumber)), scrollView.getHeight(), scrollView.getWidth()));

				// Get the frame for this page view
				Rect frame = new Rect (scrollView.getLeft(), scrollView.getTop(), scrollView.getWidth(), scrollView.getHeight());

				// View offsets need to take scroll view position into account
				frame.origin.x += pageNumber * frame.size.width;

				ViewUtils.setViewFrame (view, frame);
				view.refresh();
			} else if ((view.image() != null)) {
				// Same page as before, refresh layout of view
				view.refresh();
			}
		} else {
			// refresh makes the view visible again once it is assigned an in-range page.
			view.setVisibility (View.GONE);
		}
	}

	/**
	 ******************************************************************************
	 View controller lifecycle methods
	 ******************************************************************************
	 */

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		viewHasUnloaded = false;

		view().setBackgroundColor (backgroundColor);

		// If the view is loaded lazily, we might already know the page count and can
		// synchronously create the image views
		if (numberOfPages > 0) {
			showImages();
		} else {
			// Image views will be created asynchronously. Show an activity indicator in the meantime
			loadingView = new ActivityIndicatorView (getContext());
			loadingView.setBackgroundColor(backgroundColor);
			loadingView.setStyleForColor(backgroundColor);

			FrameLayout.LayoutParams rr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			loadingView.setLayoutParams(rr);

			view().addView (loadingView);
		}
		// Set after the branch, so a callback arriving later builds the views itself.
		viewHasLoaded = true;
	}

	@Override
	public void viewDidUnload() {
		loadingView = null;
		scrollView = null;
		leftView = null;
		centerView = null;
		rightView = null;
		super.viewDidUnload();
		// showImages checks this flag, so a late JavaScript callback does nothing after unload.
		viewHasUnloaded = true;
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		layoutToFrameSoon();
	}

	private void layoutToFrameSoon() {
		// Layout to frame is deferred briefly so the view has its final size
		view().postDelayed(() -> {
			if (scrollView != null) {
				layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));

				// Scrolling to the current page without animation puts the initially clicked
				// figure in view.
				scrollView.setContentOffset(new Point (pageNumber * scrollView.getWidth(), 0), false);
			}
		}, 50);
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		rotating = false;
	}

	@Override
	public void didReceiveMemoryWarning() {
		super.didReceiveMemoryWarning();
	}

	@Override
	public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
		if (scrollView != null) {
			layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
			scrollView.setContentOffset(new Point(pageNumber * scrollView.getWidth(), 0), false);
		}
		rotating = false;
	}

	/**
	 ******************************************************************************
	 ScrollViewDelegate Methods
	 ******************************************************************************
	 */

	// We calculate the current page number, liberally, whenever the embedded scroll view
	// is scrolled in any way (dragging, decelerate, end of decelerate).
	@Override
	public void scrollViewDidScroll(ScrollView scrollView) {
		if (!rotating) {
			// Rounding switches pages at the halfway point. For example, an offset of 650 at a
			// width of 400 gives page 2.
			int page = Math.round(this.scrollView.contentOffset().x / this.scrollView.getWidth());
			setPageNumber(page);
			positionViewsForPage(page);
		}
	}

	@Override
	public void scrollViewDidEndDecelerating(ScrollView scrollView) { }

	@Override
	public void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate) { }

	@Override
	public void scrollViewWillBeginDecelerating(ScrollView scrollView) { }

	@Override
	public void scrollViewWillBeginDragging(ScrollView scrollView) { }

	protected boolean dismissing;
	void dismissAction() {
		// This guard ensures repeated dismiss gestures dismiss only once. The home button path
		// below does not use it.
		if (dismissing) {
			return;
		} else {
			dismissing = true;
		}

		dismissViewController();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			dismissViewController();
		}
		return true;
	}

	boolean touchesEnabled() {
		return scrollView.interceptTouches;
	}

	void setTouchesEnabled (boolean touchesEnabled) {
		scrollView.interceptTouches = touchesEnabled;
	}

	/**
	 ImageViewController private methods
	 */

	private void showImages() {
		if (viewHasUnloaded) {
			return;
		}

		// This removes the activity indicator added in viewDidLoad.
		view().removeAllViews();
		loadingView = null;

		// Create the scroll view and the three instances to scroll between
		scrollView = new ScrollView (getContext());
		FrameLayout.LayoutParams rr = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		scrollView.setLayoutParams(rr);
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setPagingEnabled(true);
		scrollView.setDelegate(this);

		// Each instance captures numberOfPages here for its "n of m" label, so pages must be
		// counted before this call.
		leftView = new ImageViewInstance(getContext()).initWithController(this, numberOfPages);
		centerView = new ImageViewInstance(getContext()).initWithController(this, numberOfPages);
		rightView = new ImageViewInstance(getContext()).initWithController(this, numberOfPages);

		view().addView(scrollView);
		scrollView.addView(leftView);
		scrollView.addView(centerView);
		scrollView.addView(rightView);
		// The page's answer may come after viewWillAppear, which then had no scroll view to lay out
		layoutToFrameSoon();
	}

	protected ImageViewInstance leftView;
	protected ImageViewInstance centerView;
	protected ImageViewInstance rightView;

	protected ScrollView scrollView;
	protected ActivityIndicatorView loadingView;

	protected boolean rotating;

	protected boolean viewHasLoaded = false;
	protected boolean viewHasUnloaded = false;
	protected boolean hasPresentedImages = false;

	private Observable.ObservationManager om = new Observable.ObservationManager(this);

	@Override
	public void addObserver(Object observer, String keyPath, int mode, Object context) {
		om.addObserver(observer, keyPath, mode, context);
	}

	@Override
	public void removeObserver(Object observer, String keyPath) {
		om.removeObserver(observer, keyPath);
	}

	@Override
	public void willChangeValueForKey(String key) {
		om.willChangeValueForKey(key);
	}

	@Override
	public void didChangeValueForKey(String key) {
		om.didChangeValueForKey(key);
	}
}
