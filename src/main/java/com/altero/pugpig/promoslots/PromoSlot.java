/*
 * A promo banner view that inflates an image and a progress indicator, holds the promo's parsed
 * settings and loads the image that best fits its current size. PromoSlotsManager builds each slot
 * and sets its fields. Each time a layout pass finds a new size, the slot picks a URL from its
 * image list, asks the manager's shared instance for the bytes and shows the decoded bitmap. The
 * URL and dimension lists are matched by index, so both must be set before the first layout.
 */
package com.altero.pugpig.promoslots;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.net.URL;
import java.util.ArrayList;

public class PromoSlot extends RelativeLayout {

	/**
	 * Size at the last image load, compared with the current size on each layout pass.
	 */
	private final Size lastLayoutSize = new Size(0, 0);
    /**
     * Scratch size refilled on every layout pass instead of allocating a new one.
     */
    private final Size tempLayoutSize = new Size(0, 0);
    private OnClickListener onClickListener = null;
    private View activityIndicator;
    private ImageView imageView;
    private ImageView.ScaleType imageScaleType;
    /**
     * Counts failed downloads and is never reset, so at most two delayed retries follow failures
     * over the slot's life.
     */
    private int imageDownloadAttempts = 0;
    
    private PromoSlotTypes type;
    private String identifier, placement;
    /**
     * Package-private so the manager can assign it directly; null when the promo has no usable
     * filter keys.
     */
    ArrayList<String> filterKeys;
    private int layoutWidth, spacing, layoutHeight;
    private URL link;
    private ArrayList<URL> imageUrls;
    private ArrayList<Size> imageDimensions;
	/**
	 * Sort key set by the manager; lower ranks come first.
	 */
	int rank;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	
		tempLayoutSize.width = getWidth();
		tempLayoutSize.height = getHeight();

		// Only a size change reloads the image, since the best-fitting URL depends on the view's
		// width or height.
		if (!lastLayoutSize.equals(tempLayoutSize)) {
			layoutSubviews();			
			lastLayoutSize.width = tempLayoutSize.width;
			lastLayoutSize.height = tempLayoutSize.height;
		}
    }
    

    public PromoSlot(Context context) {
		super(context);
		init(context);
	}

	public PromoSlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PromoSlot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
	    LayoutInflater.from(context).inflate(R.layout.promo_slot, this);
        imageView = (ImageView) findViewById(R.id.promoImage);
        setImageScaleType(ImageView.ScaleType.FIT_CENTER);

        activityIndicator = findViewById(R.id.promoProgress);
        activityIndicator.setVisibility(View.GONE);
	}

	/**
	 * Builds a new view with the same settings; the URL and dimension lists are shared by
	 * reference, and the new slot loads its own image at its first layout.
	 */
	public PromoSlot copy() {
		PromoSlot copy = new PromoSlot(getContext());
		copy.identifier = identifier;
		copy.placement = placement;
		copy.filterKeys = filterKeys;
		copy.type = type;
		copy.spacing = spacing;
		copy.imageUrls = imageUrls;
		copy.imageDimensions = imageDimensions;
		copy.layoutWidth = layoutWidth;
		copy.layoutHeight = layoutHeight;
		copy.link = link;
		copy.rank = rank;
		copy.setOnClickListener(onClickListener);
		return copy;
	}
	
	@Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        super.setOnClickListener(onClickListener);
    }

	/**
	 * Scales by the aspect ratio of the first listed dimension, e.g. a 600x300 image at width 320
	 * gives 160.
	 */
	public float promoHeightForWidth(float width) {
		Size size = imageDimensions.get(0);
		return width * size.height / size.width;
    }
	
	public float promoWidthForHeight(float height) {
		Size size = imageDimensions.get(0);
		return height * size.width / size.height;
	}
	
	public void setImageScaleType(ImageView.ScaleType imageScaleType) {
		// The field starts null, so the FIT_CENTER set in init always reaches the image view.
		if (this.imageScaleType != imageScaleType) {
			this.imageScaleType = imageScaleType;
			if (imageView!=null)
				imageView.setScaleType(imageScaleType);
		}
	}
	
	/**
	 * Picks the size closest to the view along the image's long side (width for landscape, height
	 * for portrait), preferring images at least as large as the view over smaller ones.
	 */
	private URL URLForSize() {
		Size bestMatchSize = new Size(0, 0);
		ArrayList<Size> dims = imageDimensions;
		for (int i = 0; i < dims.size(); i++) {
			Size size = dims.get(i);
			float width, diff, bestDiff;
			if (size.width > size.height) {
				// landscape
				width = size.width;
				diff = width - ((float) getWidth());
				width = bestMatchSize.width;
				bestDiff = width - ((float) getWidth());
			} else {
				// portrait
				width = size.height;
				diff = width - ((float) getHeight());
				width = bestMatchSize.height;
				bestDiff = width - ((float) getHeight());
			}

			// Replace when the current best is too small and this one is larger, or when this one
			// is closer unless that would swap a larger best for a smaller candidate. View width
			// 300 with 200x100, 400x200 and 800x400 gives diffs of -100, 100 and 500, so 400x200
			// wins.
			if ((bestDiff < 0 && diff > 0) || (Math.abs(bestDiff) > Math.abs(diff) && (!(bestDiff > 0) || !(diff < 0)))) {
				bestMatchSize = size;
			}
		}

		// If the chosen size is not in the list, or has no URL at its index, the first URL is
		// used.
		int idx = imageDimensions.indexOf(bestMatchSize);
		if (idx >= 0 && idx < imageUrls.size()) {
			return imageUrls.get(idx);
		} else {
			return imageUrls.get(0);
		}
	}
	
	private void layoutSubviews() {
		updateImage();
	}
	
	private void updateImage() {
		// The indicator stays visible until a bitmap decodes; a failed decode leaves it shown.
		activityIndicator.setVisibility(View.VISIBLE);
		final URL url = URLForSize();
		if (url==null) {
			return;
		}
		
		// The callback may run at once from the cache or later after a download.
		PromoSlotsManager.sharedInstance().fetchDataForURL(url, new RunnableWith<byte[]>() {
			@Override
			public void run(byte[] data) {
				if (data!=null) {
					Bitmap bmp = BitmapUtils.decodeByteArray(data);
					if (bmp!=null) {					
						imageView.setImageBitmap(bmp);
						imageView.animate().alpha(1.f).setDuration(300);
						activityIndicator.setVisibility(View.GONE);
					}
				} else {
					imageDownloadAttempts++;
					if (imageDownloadAttempts <= 2) {
						// Retries by method name after a delay that grows with each failure: 20,
						// then 40.
						Dispatch.performSelectorAfterDelay(PromoSlot.this, "updateImage", null, imageDownloadAttempts * 20);
					}					
				}
			}			
		});
	}
	

	public String identifier() {
		return identifier;
	}
	
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	public String placement() {
		return placement;
	}
	
	public ArrayList<String> filterKeys() {
		return filterKeys;
	}

	public ArrayList<URL> imageUrls() {
		return imageUrls;
	}
	
	public void setPlacement(String placement) {
		this.placement = placement;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setLayoutWidth(int layoutWidth) {
		this.layoutWidth = layoutWidth;
	}

	public void setLayoutHeight(int layoutHeight) {
		this.layoutHeight = layoutHeight;
	}

	public URL link() {
		return link;
	}

	public void setLink(URL link) {
		this.link = link;
	}
	
	public PromoSlotTypes type() {
		return type;
	}
	
	public void setType(PromoSlotTypes type) {
		this.type = type;
	}
	
	public void setImageUrls(ArrayList<URL> imageUrls) {
		this.imageUrls = imageUrls;
	}

	public void setImageDimensions(ArrayList<Size> imageDimensions) {
		this.imageDimensions = imageDimensions;
	}

	public int spacing() {
		return spacing;
	}

	public int layoutWidth() {
		return layoutWidth;
	}

	public int layoutHeight() {
		return layoutHeight;
	}

}
