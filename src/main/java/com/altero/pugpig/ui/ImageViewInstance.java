package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.altero.pugpig.util.StringUtils;

class ImageViewInstance extends AbsoluteLayout
{
	/**
	 Displays a single image of an ImageViewController, with optional caption, copyright
	 and image count labels over, or beneath, the image.
	 */

	protected ImageViewController controller;
	protected int pageNumber;
	protected int pageCount;

	protected View captionView;
	protected Label captionLabel;
	protected Label copyrightLabel;
	protected ZoomableImageView imageView;

	/**
	 Captions may be expanded to the number of lines specified in "captionNumberOfLines".
	 */
	protected int captionNumberOfLines;
	protected boolean showingCaption;
	protected String caption;

	/**
	 Image count labels are in the format "page of pageCount", so must maintain state for both pageNumber and pageCount.
	 */
	protected Label countLabel;
	protected Size countSize;
	protected boolean showingCount;

	/**
	 Copyright label, always single-line. Tapping the copyright label has no effect.
	 */
	protected String copyright;

	/**
	 Image for display in the imageView
	 */
	protected Bitmap image;

	public ImageViewInstance(Context context) {
		super(context);
	}

	public ImageViewInstance(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewInstance(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The page number starts at -1 so the first positionView always configures this instance.
	 */
	ImageViewInstance initWithController(ImageViewController controller, int pageCount) {
		this.controller = controller;
		this.pageNumber = -1;
		this.pageCount = pageCount;

		// The count label appears only when there is more than one image.
		this.showingCount = this.controller.showsPositionIndicator() && this.pageCount > 1;

		// Create imageView and captionView
		imageView = new ZoomableImageView (getContext());

		imageView.setBackgroundColor(controller.backgroundColor());

		imageView.setOnChangeStart(() -> {
			if (this.controller.captionOverlaysImage()) {
				// Overlay labels hide while zooming or panning, and positionLabels shows them
				// again at the new image rect.
				showLabels(false);
			}
		});

		imageView.setOnChangeEnd(() -> {
			if (this.controller.captionOverlaysImage()) {
				positionLabels(imageView.imageRect());
			}
		});

		imageView.setOnZoomChanged(value -> {
			// We disable panning the enclosing image view if we are zoomed in.
			this.controller.setTouchesEnabled(!value);
		});

		imageView.setOnDismiss(() -> {
			this.controller.dismissAction();
		});

		// A -1 size here is a placeholder. refresh sets the real frame.
		ViewUtils.setViewFrame(imageView, new Rect(0, 0, -1, -1));

		// Tapping the caption area toggles a multiline caption.
		captionView = new View (getContext());
		captionView.setBackgroundColor(ViewUtils.getBackgroundColor(this.controller.captionLabel()));
		captionView.setOnClickListener(view -> captionTapHandler());

		captionLabel = createLabelFromTemplate(this.controller.captionLabel());
		captionNumberOfLines = captionLabel.getMaxLines();

		copyrightLabel = createLabelFromTemplate(this.controller.copyrightLabel());

		// The count label copies the caption template so it matches the caption's font and colour.
		countLabel = createLabelFromTemplate(this.controller.captionLabel());

		// The copies are transparent because captionView supplies the shared background behind
		// both the caption and the count.
		captionLabel.setBackgroundColor(Color.TRANSPARENT);
		countLabel.setBackgroundColor(Color.TRANSPARENT);
		countLabel.setGravity(Gravity.END);
		addView (imageView);
		addView (captionView);
		addView (captionLabel);
		addView (copyrightLabel);
		addView (countLabel);

		// Use a deliberately large count to measure how big the image count label will be
		countSize = new Size (1000, 1000);
		// Measuring "999 of 999" reserves a fixed count width, so the caption's width does not
		// vary with the page number.
		countSize = StringUtils.stringSizeWithLabel (String.format(StringUtils.getLocalizedString("pugpig_label_image_position", "%d of %d"), 999, 999), captionLabel, countSize);

		EdgeInsets insets = this.controller.captionEdgeInsets();
		countSize.width += insets.left + insets.right;
		countSize.height += insets.top + insets.bottom;

		return this;
	}

	void setPageNumber(int pageNumber) { this.pageNumber = pageNumber; }

	int pageNumber() { return pageNumber; }

	void setImage(Bitmap image) { this.image = image; }

	Bitmap image() { return image; }

	void setCaption(String caption) { this.caption = caption; }

	String caption() { return caption; }

	void setCopyright(String copyright) { this.copyright = copyright; }

	String copyright() { return copyright; }

	void refresh() {
		// If there is no image, use a 1x1 placeholder bitmap
		if (image == null) {
			// This placeholder avoids passing a null bitmap to the image view.
			image = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
		}

		// Update labels, and, if necessary, show or hide the captionView
		showingCaption = caption.length() != 0;

		captionLabel.setText(caption);
		copyrightLabel.setText(copyright);
		// pageNumber is zero-based, so page 0 shows as "1 of m".
		countLabel.setText (String.format(StringUtils.getLocalizedString("pugpig_label_image_position", "%d of %d"), 1 + pageNumber, pageCount));

		// Determine frames
		Rect boundingRect = new Rect(0, 0, getWidth(), getHeight());

		float w = boundingRect.size.width, h = boundingRect.size.height;

		if ( !controller.captionOverlaysImage() ) {
			// If labels go beneath the image, shrink the image to make room for them
			h = h - heightOfLabel (captionLabel, boundingRect, controller.captionEdgeInsets(), captionLabel.getMaxLines());
		}

		ViewUtils.setViewFrame (imageView, new Rect (0, 0, w, h));
		try {
			imageView.setImageBitmap(image);
		} catch (RuntimeException e) {
		}
		positionLabels (imageView.imageRect());
		this.setVisibility(View.VISIBLE);
	}

	public void showLabels(boolean show) {
		if (show) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				TransitionManager.beginDelayedTransition(this, new Fade());
			}
			captionView.setVisibility(showingCaption || showingCount ? View.VISIBLE : View.GONE);
			captionLabel.setVisibility(View.VISIBLE);
			copyrightLabel.setVisibility(View.VISIBLE);
			countLabel.setVisibility(showingCount ? View.VISIBLE : View.GONE);
		} else {
			captionView.setVisibility(View.GONE);
			captionLabel.setVisibility(View.GONE);
			copyrightLabel.setVisibility(View.GONE);
			countLabel.setVisibility(View.GONE);
		}
	}

	public void positionLabels(Rect imageRect) {
		// After a zoom or pan has ended, caption, image count and copyright are shown again.
		showLabels(true);

		// Calculate where the copyright and caption views should be positioned around the image rectangle
		Rect actualFrame = new Rect(0, 0, getWidth(), getHeight());

		// In overlay mode, labels are clamped to the visible part of the image, so they never
		// extend beyond the view's bounds.
		if (this.controller.captionOverlaysImage() && imageRect != null) {
			actualFrame.origin.x = Math.max(imageRect.origin.x, 0);
			actualFrame.origin.y = Math.max(imageRect.origin.y, 0);
			actualFrame.size.width = Math.min(imageRect.size.width, actualFrame.size.width);
			actualFrame.size.height = Math.min(imageRect.size.height, actualFrame.size.height);
		}

		float captionHeight = heightOfLabel (captionLabel, actualFrame, controller.captionEdgeInsets(), captionLabel.getMaxLines());

		// The caption sits along the bottom edge of the frame.
		Rect adjustedFrame = new Rect(actualFrame.origin.x, actualFrame.origin.y + actualFrame.size.height - captionHeight, actualFrame.size.width, captionHeight);
		ViewUtils.setViewFrame (captionView, adjustedFrame);

		// The caption text gives up the count's width on the right, and the count sits just after
		// it.
		if (showingCount)
			adjustedFrame.size.width -= countSize.width;
		ViewUtils.setViewFrame (captionLabel, adjustedFrame);

		Rect countFrame = new Rect(adjustedFrame);
		countFrame.size = countSize;
		countFrame.origin.x += adjustedFrame.size.width;
		ViewUtils.setViewFrame (countLabel, countFrame);

		// Compute the size needed to display the copyright label as vertical text against the right-hand edge
		float x = actualFrame.origin.x + actualFrame.size.width;
		float y = actualFrame.origin.y;
		float w = copyrightLabel.getLineHeight() + controller.copyrightEdgeInsets().top + controller.copyrightEdgeInsets().bottom;
		float h = actualFrame.size.height;

		// If the label would lie outside the frame, move it inside and keep it clear of a visible caption.
		if (x > actualFrame.size.width - w) {
			x -= w;
			if (captionLabel.getVisibility() == View.VISIBLE) {
				h -= captionHeight;
			}
		}

		// Because the label is rotated, the available height acts as its measuring width, and the
		// measured text length becomes the frame height.
		float newHeight = widthOfLabel (copyrightLabel, new Rect(0, 0, h, 1000), controller.copyrightEdgeInsets());
		Rect newFrame = new Rect(x, y, w, newHeight);
		ViewUtils.setViewFrame (copyrightLabel, newFrame);
	}

	private void captionTapHandler() {
		// Toggling only happens when the template had a positive line limit. Zero means unlimited,
		// so there is nothing to toggle.
		if (showingCaption && captionNumberOfLines > 0) {
			captionLabel.setMaxLines(captionLabel.getMaxLines() == 0 ? captionNumberOfLines : 0);
			refresh();
		}
	}

	private float widthOfLabel (Label label, Rect bounds, EdgeInsets edgeInsets) {
		// The measuring width is clamped at zero when the insets exceed the bounds.
		Size size = new Size (Math.max(bounds.size.width - edgeInsets.left - edgeInsets.right, 0), 1000);
		size = StringUtils.stringSizeWithLabel (label.getText(), label, size);
		return edgeInsets.left + edgeInsets.right + size.width;
	}

	private float heightOfLabel (Label label, Rect bounds, EdgeInsets edgeInsets, int numberOfLines) {
		// Measure within the width left by the insets, up to the expected height for the given number of lines
		Size size = new Size (bounds.size.width - edgeInsets.left - edgeInsets.right, label.getExpectedHeight(numberOfLines));

		// Reserve space for the count label if it is showing
		if (showingCount) {
			size.width -= countSize.width;
		}

		// Never measure with a negative width.
		if (size.width < 0) {
			size.width = 0;
		}

		size = StringUtils.stringSizeWithLabel (label.getText(), label, size);
		size.height += edgeInsets.top + edgeInsets.bottom;

		if (showingCount) {
			// A row with a count is at least as tall as the count label, even when the caption is
			// short or empty.
			size.height = Math.max(size.height, countSize.height);
		}

		return size.height;
	}

	private Label createLabelFromTemplate(Label template) {
		Label newLabel = new Label(getContext());

		newLabel.setFont(template.getFont());
		newLabel.setBackgroundColor(ViewUtils.getBackgroundColor(template));
		newLabel.setTextColor(template.getTextColors());
		newLabel.setShadowLayer(template.getShadowRadius(), template.getShadowDx(), template.getShadowDy(), template.getShadowColor());
		newLabel.setMaxLines(template.getMaxLines());
		newLabel.setEllipsize(template.getEllipsize());
		newLabel.setRotation(template.getRotation());
		newLabel.setGravity(template.getGravity());
		newLabel.setEdgeInsets(template.getEdgeInsets());
		newLabel.setVisibility(View.GONE);

		return newLabel;
	}
}
