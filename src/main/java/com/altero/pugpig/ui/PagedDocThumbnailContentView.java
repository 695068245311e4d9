package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.util.BitmapUtils;

/**
 * A view that hosts the thumbnails for the {@link PagedDocThumbnailControl} cell. This is
 * implemented as an internal class to ensure that clients cannot misuse the view in cases
 * where they are not using it within a {@link PagedDocThumbnailControl}.
 */
class PagedDocThumbnailContentView extends View
{
	protected PagedDocThumbnailControl control;
	
	// Standard View constructors
    public PagedDocThumbnailContentView(Context context) {
        super(context);
    }
    public PagedDocThumbnailContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PagedDocThumbnailContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	/**
	 * Assigns the owning control of this view. This is needed so that the control can draw
	 * appropriate thumbnails for the scroller offset position & size.
	 * @param control {@link PagedDocThumbnailControl} that owns this view.
	 */
	void setControl(PagedDocThumbnailControl control) {
		this.control = control;
	}
	
	/**
	 * Returns the owning control of this view. 
	 * @return {@link PagedDocThumbnailControl} that owns the view.
	 */
	PagedDocThumbnailControl control() {
		return this.control;
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// The rect takes width and height as its size, so the origin is the view's own left and
		// top within the scroller content.
		Rect bounds = new Rect(getLeft(), getTop(), getWidth(), getHeight());
		
		// Determine the pages to render
		Size pageSize = this.control.pageSize();
		// Content x of the view's left edge, less the padding before page zero, gives an offset
		// measured from the first page.
		float x = bounds.origin.x - this.control.horizontalPadding();
		float y = (bounds.size.height - pageSize.height)/2;
		float pageWithPadding = pageSize.width + this.control.pageSeparation();
		
		int orientation = this.control.pageOrientation();
		
		// With page width 100 and separation 10, x = 250 gives startPage 2 and, for a 300-wide
		// view, endPage ceil(550/110) = 5.
		int startPage = (int)Math.floor(x / pageWithPadding);
		int endPage = (int)Math.ceil((x + bounds.size.width) / pageWithPadding);
		
		Rect imageFrame = new Rect(0, y, pageSize.width, pageSize.height);
		Paint backgroundPaint = null; 
		
		// Draw each of the images for the pages
		for (int i = startPage; i < endPage; ++i) {
			// The range above can run past either end of the document, so pages outside 0 to
			// numberOfPages - 1 are skipped.
			if (i >= 0 && i < this.control.numberOfPages()) {
				imageFrame.origin.x = i * pageWithPadding - x;
				Bitmap image = this.control.imageForPageNumber(i, orientation);
				if (image != null) {
					BitmapUtils.drawInRect(image, imageFrame, canvas);
				}
				else {
					// The white paint is created lazily, once per draw, and only if some page has
					// no image at all.
					if (backgroundPaint == null) {
						backgroundPaint = new Paint();
						backgroundPaint.setARGB(255, 0xff, 0xff, 0xff);
					}
					canvas.drawRect(imageFrame.origin.x, imageFrame.origin.y,
							imageFrame.origin.x + imageFrame.size.width, 
							imageFrame.origin.y + imageFrame.size.height, 
							backgroundPaint);
				}
			}
		}
	}
}
