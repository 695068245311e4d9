package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/**
 * Provides an scrolling, selectable thumbnail view that can be used to navigate (and effecitvely jump around)
 * a document's pages.
 * <p>
 * The {@link PagedDocControlNavigator} interface is implemented so that the user can make a selection of a
 * given page; when the user chooses a thumbnail, a value-changed control event is sent.
 * <p>
 * Thumbnail images are fetched through the control's data source. If the data source does not support
 * {@link DocumentImageStore#threadedImageForPageNumber}, images are requested directly and scaled on a
 * background queue.
 * <p>
 * Since the data source is client provided, it is up to the client to ensure caches are large enough
 * to support this thumbnail strip.
 */
public class PagedDocThumbnailControl extends ScrollView 
	implements PagedDocControlNavigator, ScrollViewDelegate, Control, Observable
{
	protected DocumentImageStore dataSource;
	protected float fractionalPageNumber;
	protected int pageNumber;
	protected int numberOfPages;
	protected int pageOrientation;
	protected float pageSeparation;
	protected Size landscapeSize; 
	protected Size portraitSize;
	protected DocumentImageStore imageStore;
	
	protected Bitmap portraitPlaceholderImage;
	protected Bitmap landscapePlaceholderImage;
	protected Bitmap placeholderImage;
	
	protected ArrayList<String> imagePreloadQueue;
	protected boolean preloadingImages = false;
	
	protected boolean limitMemoryUse;
	
	protected PagedDocThumbnailControl scrollView;
	protected PagedDocThumbnailContentView contentView;
	
	// Current size of a thumbnail page
	protected Size pageSize;
	private Size lastLayoutSize;
	private MotionEvent lastEvent;
	
	private EventManager eventManager = new EventManager(this);
	private ObservationManager observationManager = new ObservationManager(this);
	
	// Regular view constructors.
    public PagedDocThumbnailControl(Context context) {
        super(context);
        initControl();
    }
    
    public PagedDocThumbnailControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }
    
    public PagedDocThumbnailControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }
    
    @Override
	public void setNumberOfPages(int pageCount) 
    {
    	// Setting the same count again does nothing; a new count resets the position to page zero.
    	if (pageCount != this.numberOfPages) {
    		this.numberOfPages = pageCount;
    		
    		// Reset the page and fractional page back to the start.
    		this.setPageNumberObservably(0);
    		this.setFractionalPageNumberObservably(0.0f);
    		
    		this.repositionContent();
    	}
	}

	@Override
	public int numberOfPages() {
		return this.numberOfPages;
	}

	@Override
	public void setPageNumber(int pageNumber) {
		willChangeValueForKey("pageNumber");
		
		// If this view is visible, pre-emtively load the next images.
		if (this.getVisibility() == VISIBLE) {
			this.preloadImagesAroundPageNumber(pageNumber);
		}
		
		this.pageNumber = pageNumber;		
		this.setFractionalPageNumber((float)this.pageNumber);
		
		didChangeValueForKey("pageNumber");
	}

	@Override
	public int pageNumber() {
		return this.pageNumber;
	}
	
	@Override
	public void setFractionalPageNumber(float fractionalPageNumber) {
		willChangeValueForKey("fractionalPageNumber");
		if (fractionalPageNumber != this.fractionalPageNumber) {
			this.fractionalPageNumber = fractionalPageNumber;
			
			// Load in images about the selected thumbnail
			if (this.getVisibility() == VISIBLE) {
				this.preloadImagesAroundPageNumber(this.centrePage());
			}
			this.repositionContent();
		}
		
		didChangeValueForKey("fractionalPageNumber");
	}
	
	@Override
	public float fractionalPageNumber() {
		return this.fractionalPageNumber;
	}

	@Override
	public void setPageOrientation(int orientation) 
	{
		// Orientation 2 is portrait
		this.pageOrientation = orientation;
		this.pageSize = this.pageOrientation == 2 ? this.portraitSize : this.landscapeSize;
		this.placeholderImage = this.pageOrientation == 2 ? this.portraitPlaceholderImage : this.landscapePlaceholderImage;

		
		// Cached thumbnails belong to the previous orientation's size, so they are dropped when
		// memory is limited.
		if (this.limitMemoryUse && this.imageStore != null) {
			this.imageStore.removeAllImages();
		}
		if (this.getVisibility() == VISIBLE) {
			this.preloadImagesAroundPageNumber(this.centrePage());
		}
		this.repositionContent();
		this.contentView.invalidate();
		
		// Force another redraw. By deferring this until the main queue we should get resized widgets.
		post(new Runnable() {
			public void run() {
				PagedDocThumbnailControl.this.repositionContent();
				PagedDocThumbnailControl.this.redrawContent();
			}
		});		
	}

	@Override
	public int pageOrientation() {
		return this.pageOrientation;
	}

	@Override
	public void setDataSource(DocumentImageStore dataSource) 
	{
		if (dataSource != this.dataSource) {
			this.dataSource = dataSource;
			// A new data source gets a fresh cache and preload queue, so images from the old
			// source are not shown.
			this.setImageStore(new InMemoryImageStore());
			this.imagePreloadQueue = new ArrayList<String>();
			this.redrawContent();
		}
	}
	
	@Override
	public DocumentImageStore dataSource() {
		return this.dataSource;
	}

	/**
	 * Sets the space between pages in pixels.
	 * @param separation Separation between each page, in pixels.
	 */
	public void setPageSeparation(float separation) {
		if (separation != this.pageSeparation) { 
			this.pageSeparation = separation;
			this.repositionContent();
		}
	}
	
	/**
	 * Retrieves the gap between pages, in pixels.
	 * @return Gap between each page, in pixels.
	 */
	public float pageSeparation() {
		return this.pageSeparation;
	}
	
	/**
	 * Sets the store the control will use to cache resized thumbnails.
	 * @param imageStore {@link DocumentImageStore} to be used to allow thumbnails to be saved and cached.
	 */
	public void setImageStore(DocumentImageStore imageStore) {
		this.imageStore = imageStore;
	}

	/**
	 * Returns the {@link DocumentImageStore} that is being used as the internal thumbnail cache.
	 * @return {@link DocumentImageStore} used to cache thumnails.
	 */
	public DocumentImageStore imageStore() {
		return this.imageStore;
	}
	
	/**
	 * Sets the placeholder image to be used when a thumnnail is not provided for a portrait page. This 
	 * image may appear more than once, so it should be something simple. Note, since we are painting this 
	 * manually we need to give it edges if needed, e.g. 1px border rectangle.
	 * @param image {@link Bitmap} to use as the placeholder image.
	 */
	public void setPortraitPlaceholderImage(Bitmap image) {
		if (image != this.portraitPlaceholderImage) {
			this.portraitPlaceholderImage = image;
			if (this.pageOrientation == 2) {
				this.setPlaceholderImage(this.portraitPlaceholderImage);
			}
		}
	}
	
	/**
	 * Retrieves the current portrait placeholder image. 
	 * @return Placeholder {@link Bitmap} currently being used,
	 */
	public Bitmap portraitPlaceholderImage() {
		return this.portraitPlaceholderImage;
	}

	/**
	 * Sets the placeholder image for pages with no retrieved thumbnail for a landscape page.
	 * @param image {@link Bitmap} to use as a placeholder. 
	 */
	public void setLandscapePlaceholderImage(Bitmap image) {
		if (image != this.landscapePlaceholderImage) {
			this.landscapePlaceholderImage = image;
			if (this.pageOrientation == 1) {
				this.setPlaceholderImage(this.landscapePlaceholderImage);
			}
		}
	}
	
	/**
	 * Retrieves the internal landscape-format page placeholder bitmap.
	 * @return Landscape page placeholder used throughout the scroller.
	 */
	public Bitmap landscapePlaceholderImage() {
		return this.landscapePlaceholderImage;
	}

	/**
	 * Sets the control to automatically release memory by removing from the cache those pages that 
	 * are currently not in view. This may cause additional size / zoom processing however, which may
	 * affect performance.
	 * @param limit Limit memory 
	 */
	public void setLimitMemoryUse(boolean limit) {
		this.limitMemoryUse = limit;
	}
	
	/**
	 * Returns whether the view will remove page images from cache that are not in view.
	 * @return True if page images not in view are being released from cache.
	 */
	public boolean limitMemoryUse() {
		return this.limitMemoryUse;
	}
	
	void setPageSize(Size pageSize) {
		this.pageSize = pageSize;
	}
	
	Size pageSize() {
		return this.pageSize;
	}
	
	void setPlaceholderImage(Bitmap placeholderImage) {
		this.placeholderImage = placeholderImage;
	}
	
	Bitmap placeholderImage() {
		return this.placeholderImage;
	}
	
	public void setPortraitSize(Size portraitSize) {
		this.portraitSize = portraitSize;
	}
	
	public Size portraitSize() {
		return this.portraitSize;
	}
	
	public void setLandscapeSize(Size landscapeSize) {
		this.landscapeSize = landscapeSize;
	}
	
	public Size landscapeSize() {
		return this.landscapeSize;
	}
	
	float horizontalPadding() {
		return this.getWidth()/2.0f - this.pageSize.width/2.0f;
	}
	
	private void setScrollView(PagedDocThumbnailControl scrollView) {
		this.scrollView = scrollView;
	}
	
	private PagedDocThumbnailControl scrollView() {
		return this.scrollView;
	}
	
	private void setContentView(PagedDocThumbnailContentView contentView) {
		this.contentView = contentView;
	}
	
	/**
	 * Sent by the {@link DocumentImageStore} used as a data source to indicate a new image for a page
	 * number. When the status is 0 the cached thumbnail is dropped; if the orientation matches the current
	 * one and the page is near the centre page, the thumbnail is reloaded and the control redrawn.
	 */
	@Override
	public void newImageForPageNumber(int pageNumber, int status, int orientation) {
		if (status == 0) {
			String variant = Integer.toString(orientation);
	
			// Clear the page out of the cache and reload the page if it's what we're after and it is
			// sufficiently close to the current page.
			this.imageStore.removeImageForPageNumber(pageNumber, variant);
			// Only a reload within four pages of the centre is queued; pages further away are left
			// dropped until they are preloaded again.
			if (orientation == this.pageOrientation && Math.abs(this.centrePage() - pageNumber) <= 4) {
				this.preloadImageForPageNumber(pageNumber);
				this.redrawContent();
			}
		}
	}
	
	/**
	 * Releases the image store's memory, keeping the thumbnails within four pages of the centre page.
	 */	
	public void releaseMemory() {
		int centre = this.centrePage();
		int start = Math.max(centre - 4, 0);
		int end = Math.min(centre + 4, this.numberOfPages - 1);

		// Have to save any thumbnails that we need / want to keep
		Bitmap[] bitmaps = new Bitmap[9];
		String variant = Integer.toString(this.pageOrientation);
		for(int i = start; i <= end; ++i) {
			bitmaps[i - start] = this.imageStore.imageForPageNumber(i, variant);
		}
		
		// Force a release & re-add
		this.imageStore.releaseMemory();
		for (int i = start; i <= end; ++i) {
			if (bitmaps[i - start] != null) {
				this.imageStore.saveImage(bitmaps[i - start], i, variant);
			}
		}
	}
	
	Bitmap imageForPageNumber(int page, int orientation) {
		String variant = Integer.toString(orientation);
		Bitmap image = this.imageStore.imageForPageNumber(page, variant);
		if (image == null) {
			image = this.placeholderImage;
		}
		
		return image;
	}
	
	private void initControl() 
	{
		// We implement limited memory by default, since it's likely that clients won't have
		// built larger caches. Additionally, the user is only likely to look at a small number
		// of pages anyway.
		this.limitMemoryUse = true;
		this.lastLayoutSize = new Size(0,0);
		this.pageSize = new Size(0, 0);
		
		// Set the delegate of the scroll view to be the control itself.
		this.setScrollView(this);
		super.setDelegate(this);
		
		// Hide scroll bars.
		this.scrollView.setVerticalScrollBarEnabled(false);
		this.scrollView.setHorizontalScrollBarEnabled(false);
		this.scrollView.setDecelerationRate(PagedDocThumbnailControl.DecelerationRateFast);
		
		this.setContentView(new PagedDocThumbnailContentView(this.getContext()));
		this.contentView.setControl(this);
		this.contentView.setBackgroundColor(Color.TRANSPARENT);
		this.scrollView.addView(this.contentView);
		
		this.scrollView.contentView().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PagedDocThumbnailControl.this.selectPage(PagedDocThumbnailControl.this.lastEvent);
			}
		});
		this.scrollView.contentView().setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// A copy of the down event is kept, since the click callback itself carries no
					// coordinates.
					PagedDocThumbnailControl.this.lastEvent = MotionEvent.obtain(event);
				}
				return false;
			}
		});		
	}
	
	private void redrawContent() 
	{
		// Redraw the content as necessary.
		if (this.getVisibility() == VISIBLE) {
			Size bounds = new Size(this.getWidth(), this.getHeight());
			
			// Expand scroller bounds to cope with users scrolling quickly outside of the visible scroller
			// regions. Since this widget will see a lot of use with quite large overscrolls, this is needed.
			float overHang = (this.pageSize.width + this.pageSeparation) * 3;
			Rect contentFrame = new Rect(this.scrollView.contentOffset().x - overHang, 0, bounds.width + 2*overHang, bounds.height);
			float contentWidth = this.scrollView.contentSize().width;
			// The frame is clamped to the content, so it never starts before zero or runs past
			// contentSize.
			if (contentFrame.origin.x < 0) {
				contentFrame.origin.x = 0;
			}
			if (contentFrame.origin.x + contentFrame.size.width > contentWidth) {
				contentFrame.size.width = contentWidth - contentFrame.origin.x;
			}
			
			// Set the frame and redraw. We have to do this to ensure that invalidate is called
			// as there's no other way to hook in.
			ViewUtils.setViewFrame(this.contentView, contentFrame);
			this.contentView.invalidate();			
		}		
	}
	
	private void redrawContentIfNeeded() 
	{
		// Always check if we have enough the content displayed; if not, re-draw it.
		float left = this.contentView.getLeft();
		float far_right = left + this.contentView.getWidth();
		// A margin of one and a half pitches is used, half the redraw overhang, so redraws happen
		// before the edge of the drawn area becomes visible.
		float framingWidth = (this.pageSize.width + this.pageSeparation) * 1.5f;
		float contentXLeft = Math.max(0, this.scrollView.contentOffset().x - framingWidth);
		float contentXRight = Math.min(contentXLeft + this.getWidth() + framingWidth * 2, this.scrollView.contentSize().width);
		// A redraw happens only when the drawn frame fails to cover the required span on either
		// side.
		if (left > contentXLeft || far_right < contentXRight) {
			this.redrawContent();
		}		
	}
	
	/**
	 * Resizes and positions the slider content based on current # pages + page geometry. 
	 */
	private void repositionContent() 
	{
		// Size the view view; the width is the page size multiplied by the number of pages, less than
		// one page separation. If there are no pages, however, set the width to 0.
		float contentWidth = 0;
		float contentOffsetX = 0;
		if (this.numberOfPages == 0) {
			contentWidth = 0;
			contentOffsetX = 0;
		}
		else {
			// With 5 pages 100 wide and separation 10, the width is 540; fractional page 2 then
			// gives an offset of 2/5 * 540 = 216.
			contentWidth = this.pageSize.width * this.numberOfPages + this.pageSeparation * (this.numberOfPages - 1); 
 			contentOffsetX = this.fractionalPageNumber / this.numberOfPages * contentWidth;
		}
		float paddingX = this.horizontalPadding();
		// Padding is added on both sides so the first and last pages can scroll to the centre of
		// the view.
		Size content = new Size(contentWidth + paddingX*2, this.pageSize.height + pageSeparation*2);
		
		// Resize the content view and request a layout
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.getLayoutParams();
		// A zero height is ignored, so the layout is not collapsed before a page size has been
		// set.
		if (content.height > 0 && params.height != content.height) {
			params.height = (int)content.height;
			this.setLayoutParams(params);
			this.requestLayout();
		}
		
		// Makes the scroller content correct and then set the scroll offset.
		this.scrollView.setContentSize(content);
		this.scrollView.setContentOffset(new Point(contentOffsetX, 0), false);
	}

	/**
	 * The content view will cause this when the view is clicked. We need to sort out which item
	 * was clicked and set the page number as needed.
	 * @param event {@link MotionEvent} describing the touch event.
	 */
	private void selectPage(MotionEvent event) {
		Point selectedPoint = new Point(event.getX(), event.getY());

		// Subtract off the view point, divide by the page size + pitch. 
		float pageOffset = this.horizontalPadding();
		// Half a separation is added so that a tap in the gap counts toward the nearer page; with
		// width 100 and separation 10, a tap at x - padding = 105 falls to page 1.
		int page = (int)Math.floor((selectedPoint.x - pageOffset + this.pageSeparation / 2) / (this.pageSize.width + this.pageSeparation));
		if (page >= 0 && page < this.numberOfPages) {
			this.setPageNumberObservably(page);
			this.sendActionsForControlEvents(2);
		}
	}
	
	protected void preloadNextImage() 
	{
		// Don't process if we're already doing it
		if (!this.preloadingImages && !this.imagePreloadQueue.isEmpty()) {
			this.preloadingImages = true;
			final String queueId = this.imagePreloadQueue.get(0);
			final int pageNumber = this.pageNumberFromQueueId(queueId);
			final String variant = this.variantFromQueueId(queueId);
			final int orientation = Integer.parseInt(variant);
			
			// Go through the image store; if it supports our callback, use that. Otherwise request
			// the image directly.
			DocumentImageStore store = this.dataSource;
			// A true result means the store will call back with the image; a false one falls
			// through to the direct fetch below.
			if (!store.threadedImageForPageNumber(pageNumber, variant, 0, new RunnableWith<Bitmap>() {
				public void run(Bitmap image) {
					PagedDocThumbnailControl.this.buildThumbnailFromImage(image, pageNumber, orientation);
				}
			})) {
				// Fallback: fetch the image synchronously.
				final Bitmap image = this.dataSource.imageForPageNumber(pageNumber, variant, 2);
				if (image != null) {
					// Build the thumbnail on a background queue.
					Dispatch.globalQueue(0).post(new Runnable() {
						public void run() {
							PagedDocThumbnailControl.this.buildThumbnailFromImage(image, pageNumber, orientation);
						}
					});	
				}
				else {
					// Just remove the record and continue on w/ the other images
					this.imagePreloadQueue.remove(queueId);
					this.preloadingImages = false;
					if (!this.imagePreloadQueue.isEmpty()) {
						Dispatch.performSelectorAfterDelay(this, "preloadNextImage", null, 0);
					}
				}
			}
		}
	}
	
	private void preloadImagesAroundPageNumber(int page) 
	{
		// Kill any preloads and add any additional records in.  
		this.imagePreloadQueue.clear();
		String variant = Integer.toString(this.pageOrientation);
		int maxValue = this.numberOfPages() - 1;
		// Offsets run from the furthest page inward, and each preload inserts at the head of the
		// queue, so the nearest pages end up first.
		for(int i = maxValue; i >= 0; --i) {
			if (i <= 10) {
				this.preloadImageForPageNumber(page + i);
				if (i != 0) {
					this.preloadImageForPageNumber(page - i);
				}
			}
			else if (this.limitMemoryUse) {
				// Pages more than ten away are evicted when memory is limited; indices outside the
				// document are passed to the store as they stand.
				this.imageStore.removeImageForPageNumber(page + i, variant);
				this.imageStore.removeImageForPageNumber(page - i, variant);
			}
		}
	}
	
	private void preloadImageForPageNumber(int page) 
	{
		if (page >= 0 && page < this.numberOfPages()) {
			String variant = Integer.toString(this.pageOrientation);
			if (!this.imageStore.hasImageForPageNumber(page, variant)) {
				String queueId = this.queueIdForPageNumber(page, variant);
				// Removing the id before adding it moves an existing entry to the front instead of
				// storing it twice.
				this.imagePreloadQueue.remove(queueId);
				this.imagePreloadQueue.add(0, queueId);
				this.preloadNextImage();
			}
		}
	}

	private void buildThumbnailFromImage(Bitmap image, final int finalPage, final int finalOrientation)
	{
		// Have an image back. Scale it here and store it from the main queue.
		final String finalVariant = Integer.toString(finalOrientation);
		// Scaling is skipped when a thumbnail is already cached, and the cache is checked again on
		// the main queue before the save.
		final Bitmap finalThumbimage = (image == null || this.imageStore.hasImageForPageNumber(finalPage, finalVariant)) ? 
			null : BitmapUtils.createScaledBitmap(image, finalOrientation == 2 ? 
				this.portraitSize : this.landscapeSize);
		
		Dispatch.mainQueue().post(new Runnable() {
			public void run() {
				// If there was an image there, add into store and update the images in the control
				if (finalThumbimage != null && !PagedDocThumbnailControl.this.imageStore.hasImageForPageNumber(finalPage, finalVariant)) {
					PagedDocThumbnailControl.this.imageStore.saveImage(finalThumbimage, finalPage, finalVariant);
					PagedDocThumbnailControl.this.redrawContent();
				}
				
				// Flip back the flag and attempt to load any additional images.
				PagedDocThumbnailControl.this.imagePreloadQueue.remove(PagedDocThumbnailControl.this.queueIdForPageNumber(
						finalPage, finalVariant));
				PagedDocThumbnailControl.this.preloadingImages = false;
				
				if (!PagedDocThumbnailControl.this.imagePreloadQueue.isEmpty()) {
					Dispatch.performSelectorAfterDelay(PagedDocThumbnailControl.this, "preloadNextImage", null, 0);
				}
			}
		});
	}
	
	private void syncFractionalPageNumber() 
	{
		float contentWidth = this.pageSize.width * this.numberOfPages + this.pageSeparation * (this.numberOfPages - 1); 
		float x = this.scrollView.contentOffset().x;
		
		// With no pages, or zero-sized pages with no separation, the width is 0 and the division
		// is skipped.
		if (contentWidth != 0) {
			this.setFractionalPageNumberObservably(x / contentWidth * this.numberOfPages);
		}
	}
	
	private int centrePage() {
		// The centre page is the nearest whole page to the fractional position, so 2.5 rounds to
		// 3.
		return Math.round(this.fractionalPageNumber);
	}
	
	private void setPageNumberObservably(int n) {
		this.willChangeValueForKey("pageNumber");
		this.pageNumber = n;
		this.didChangeValueForKey("pageNumber");
	}
	
	private void setFractionalPageNumberObservably(float f) {
		this.willChangeValueForKey("fractionalPageNumber");
		this.fractionalPageNumber = f;
		this.didChangeValueForKey("fractionalPageNumber");
	}
	
	// OVERRIDES 	
	@Override 
	public void layoutSubviews() 
	{
		super.layoutSubviews();
		
		// Check if the size has changed since last time: if so, reposition.
		Size currentSize = new Size(this.getWidth(), this.getHeight());
		// Content is repositioned only when the size actually changes, since layouts can arrive
		// repeatedly.
		if (!this.lastLayoutSize.equals(currentSize)) {
			this.lastLayoutSize = currentSize;
			this.repositionContent();
			this.redrawContent();
		}
	}
	
	public void setHidden(boolean hidden) 
	{
		// Preloading starts before the view is shown, while redrawing waits until the view is
		// visible, because redrawContent does nothing when hidden.
		if (!hidden) {
			this.preloadImagesAroundPageNumber(this.centrePage());
		}
		super.setVisibility(hidden ? GONE : VISIBLE);
		if (!hidden) {
			this.redrawContent();
		}
	}
	
	// DELEGATE METHODS ON SELF
	public void scrollViewWillBeginDragging(ScrollView scrollView) 
	{
		this.redrawContentIfNeeded();
	}
	
	public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
	}
	
	public void scrollViewDidScroll(ScrollView scrollView) {
		this.syncFractionalPageNumber();
		this.preloadImageForPageNumber(this.centrePage());
		this.redrawContentIfNeeded();
	}
	
	public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) 
	{
		this.syncFractionalPageNumber();
		this.preloadImagesAroundPageNumber(this.centrePage());
		this.redrawContentIfNeeded();
	}
	
	public void scrollViewDidEndDecelerating(ScrollView scrollView) 
	{
		this.syncFractionalPageNumber();
		this.preloadImagesAroundPageNumber(this.centrePage());
		this.redrawContentIfNeeded();
	}	
	
	// UTILITY - PRELOAD HELPERS
	private String queueIdForPageNumber(int pageNumber, String orientation) {
		return StringUtils.machineFormat("%d-%s", pageNumber, orientation);
	}
	
	private int pageNumberFromQueueId(String queueId) {
		// Queue ids are "page-variant", for example "7-2"; this parses the part before the first
		// dash.
		return Integer.parseInt(queueId.substring(0, queueId.indexOf('-')));
	}
	
	private String variantFromQueueId(String queueId) {
		return queueId.substring(queueId.indexOf('-') + 1);
	}
	
	// Control - Event delegation
	public void addActionForControlEvents(Object target, String selector, int controlEvents) {
		this.eventManager.addActionForControlEvents(target, selector, controlEvents);
	}
	public void removeActionForControlEvents(Object target, String selector, int controlEvents) {
		this.eventManager.removeActionForControlEvents(target, selector, controlEvents);
	}
	public void sendActionsForControlEvents(int controlEvents) {
		this.eventManager.sendActionsForControlEvents(controlEvents, this);
	}
	public void sendActionsForControlEvent(int controlEvents, Object sender) {
		this.eventManager.sendActionsForControlEvents(controlEvents, sender);
	}
	
	// Observable - Delegate to observation manager
	public void addObserver(Object observer, String keyPath, int options, Object context) {
		this.observationManager.addObserver(observer, keyPath, options, context);
	}
	public void removeObserver(Object observer, String keyPath) {
		this.observationManager.removeObserver(observer, keyPath);
	}
	public void willChangeValueForKey(String keyPath) {
		this.observationManager.willChangeValueForKey(keyPath);
	}
	public void didChangeValueForKey(String keyPath) {
		this.observationManager.didChangeValueForKey(keyPath);
	}

}
