/*
 * Shows a dimmed overlay holding a centred box with a header message, a scrolling description of
 * the locked page (title, authors, summary and snapshot), and a row of action buttons for
 * subscribing, logging in, buying one issue and an optional custom link. initView builds every
 * subview once with empty frames and hides the overlay. layoutSubviews then computes every frame
 * by hand from the current size, and onLayout reruns it only when that size has changed. The data
 * setters and refreshButtons change text or visibility and request a layout. setDocument stores
 * the document the buy button purchases, so call it before refreshButtons for that button's
 * visibility to match the document.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class PaywallView extends RelativeLayout {
	private RelativeLayout _paywallContainer;
	private ScrollView _pageDescription;
	private ImageView _snapshotView;
	private Label _titleLabel, _authorsLabel, _summaryLabel;
	private Button buyButton, buySubButton, loginButton;
	private Label _paywallHeader, _paywallMessage;
	private Bitmap _snapshot;
	/**
	 * Subtracted from the parent's height in layoutSubviews, so the overlay fills the parent below
	 * this margin.
	 */
	private float _marginTop = 0;	
	private ArrayList _buttons;	
	private Document _document;
	/**
	 * Static, so all instances share it; each initView overwrites it with the theme-scaled width,
	 * and the last view built wins.
	 */
	private static float buttonWidth = 130;
	/**
	 * Size at the last layoutSubviews run; tempLayoutSize is refilled on every onLayout so the
	 * comparison allocates nothing.
	 */
	private final Size lastLayoutSize = new Size(0, 0);
	private final Size tempLayoutSize = new Size(0, 0);
	
	public PaywallView(Context context)	{
		super(context);
		initView();
	}
	
	public PaywallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public PaywallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		tempLayoutSize.width = this.getWidth();
		tempLayoutSize.height = this.getHeight();
		// Sizes are compared with equals, so a layout pass at an unchanged size skips the manual
		// frame computation entirely.
		if (lastLayoutSize.equals(tempLayoutSize) == false) {
			layoutSubviews();
			lastLayoutSize.width = tempLayoutSize.width;
			lastLayoutSize.height = tempLayoutSize.height;
		}
	}
	
	private void initView() {
		PPTheme theme = PPTheme.currentTheme();

		buttonWidth = theme.scaleToDisplaySize(128);
		
		// Paywall container & snapshot background
		RelativeLayout paywallContainer = new RelativeLayout(this.getContext());
		paywallContainer.setBackgroundColor(theme.colorForKey("Paywall.BackgroundColor"));
		
		// A placeholder 300 by 300 box centred in the overlay; layoutSubviews replaces its frame
		// with one derived from the overlay size.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)theme.scaleToDisplaySize(300), (int)theme.scaleToDisplaySize(300));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		this.addView(paywallContainer, params);
		_paywallContainer = paywallContainer;
		
		// Paywall header
		Label paywallHeader = new Label(this.getContext());
		// Starts with an empty frame; the real size is assigned in layoutSubviews.
		ViewUtils.setViewFrame(paywallHeader, new Rect());
		paywallHeader.setBackgroundColor(theme.colorForKey("Paywall.Header.BackgroundColor"));
		paywallHeader.setTextColor(theme.colorForKey("Paywall.Header.TextColor", android.graphics.Color.GRAY));
		paywallHeader.setFont(theme.fontForKey("Paywall.Header.Font", 16));
		paywallHeader.setGravity(Gravity.CENTER);
		paywallContainer.addView(paywallHeader);
		_paywallHeader = paywallHeader;
		
		// Paywall message
		_paywallMessage = new Label(this.getContext());
		ViewUtils.setViewFrame(_paywallMessage, new Rect());
		_paywallMessage.setTextColor(theme.colorForKey("Paywall.Message.TextColor", android.graphics.Color.GRAY));
		_paywallMessage.setFont(theme.fontForKey("Paywall.Message.Font", 16));
		_paywallMessage.setMaxLines(3);
		
		// The message text comes from an HTML string resource; layoutSubviews later sizes the
		// label to fit inside the header area.
		PPStringUtils.setHTML(R.string.pugpig_paywall_message, _paywallMessage);
		_paywallMessage.setGravity(Gravity.CENTER);
		paywallContainer.addView(_paywallMessage);
		
		ScrollView pageDescription = new ScrollView(this.getContext());
		ViewUtils.setViewFrame(pageDescription, new Rect());
		// Also passed to every action button below as its background colour.
		int backgroundColor = theme.colorForKey("Paywall.Description.BackgroundColor", Color.WHITE);
		pageDescription.setBackgroundColor(backgroundColor);
		
		Label titleLabel = new Label(this.getContext());
		ViewUtils.setViewFrame(titleLabel, new Rect());
		titleLabel.setTextColor(theme.colorForKey("Paywall.ArticleTitle.TextColor", android.graphics.Color.GRAY));
		titleLabel.setFont(theme.fontForKey("Paywall.ArticleTitle.Font", 19));
		titleLabel.setMaxLines(0);
		pageDescription.addView(titleLabel);
		_titleLabel = titleLabel;
		
		Label authorsLabel = new Label(this.getContext());
		ViewUtils.setViewFrame(authorsLabel, new Rect());
		authorsLabel.setMaxLines(1);
		authorsLabel.setTextColor(android.graphics.Color.GRAY);
		authorsLabel.setTextColor(theme.colorForKey("Paywall.Authors.TextColor", android.graphics.Color.GRAY));
		authorsLabel.setFont(theme.fontForKey("Paywall.Authors.Font", 16));
		pageDescription.addView(authorsLabel);
		_authorsLabel = authorsLabel;
		
		Label summaryLabel = new Label(this.getContext());
		ViewUtils.setViewFrame(summaryLabel, new Rect());
		summaryLabel.setTextColor(theme.colorForKey("Paywall.Summary.TextColor", android.graphics.Color.GRAY));
		summaryLabel.setFont(theme.fontForKey("Paywall.Summary.Font", 16));
		summaryLabel.setMaxLines(0);
		pageDescription.addView(summaryLabel);
		_summaryLabel = summaryLabel;
		
		ImageView snapshotImageView = new ImageView(this.getContext());
		ViewUtils.setViewFrame(snapshotImageView, new Rect());
		snapshotImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		snapshotImageView.setAdjustViewBounds(false);
		pageDescription.addView(snapshotImageView);
		_snapshotView = snapshotImageView;
		
		// Insertion order here is the left-to-right order in which layoutSubviews places the
		// visible buttons.
		ArrayList buttons = new ArrayList();
		
		// Custom button
		final 
		CharSequence customButtonTitle = PPStringUtils.getCharSequence(R.string.pugpig_paywall_button_custom);
		
		final URL customActionURL = URLUtils.URLWithString(PPStringUtils.get(R.string.pugpig_paywall_button_custom_url));

		// The custom button is created only when its title is non-empty and its URL string parses.
		// refreshButtons never touches it, so once added it stays visible.
		if (customButtonTitle.length() != 0 && customActionURL != null) {
			
			final 
			Button customButton = theme.buttonWithName("Paywall.ActionButton", 
				new Rect(0, 0, buttonWidth, buttonWidth*0.3f),
				backgroundColor);

			customButton.setText(customButtonTitle);		
			customButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					PPBrowserHelper.openURL(customActionURL);
				}
			});
			
			paywallContainer.addView(customButton);
			buttons.add(customButton);	
		}
		
		// Subscribe button
		buySubButton = theme.buttonWithName("Paywall.ActionButton", 
				new Rect(0, 0, buttonWidth, buttonWidth*0.3f),
				backgroundColor);
		buySubButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_paywall_button_subscribe));
		buySubButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				PPPurchasesManager.sharedManager().buySubscription();
			}
		});
		
		paywallContainer.addView(buySubButton);
		buttons.add(buySubButton);

		// Log in button
		loginButton = theme.buttonWithName("Paywall.ActionButton", 
			new Rect(0, 0, buttonWidth, buttonWidth*0.3f),
				backgroundColor);
		loginButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_paywall_button_login));
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((AppDelegate) Application.delegate()).showAccount();
			}
		});
		
		paywallContainer.addView(loginButton);
		buttons.add(loginButton);
		
		// Buy button
		buyButton = theme.buttonWithName("Paywall.ActionButton", 
				new Rect(0, 0, buttonWidth,  buttonWidth*0.3f),
				backgroundColor);
	
		buyButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_paywall_button_buysingleissue));
		buyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// document() is read at click time, so the purchase uses whatever setDocument
				// stored last.
				PPDocumentUtils.purchase(document(), PPDocumentUtils.RequestedBy.User);
			}
		});
		paywallContainer.addView(buyButton);
		buttons.add(buyButton);
		
		
		_buttons = buttons;
		
		// At this point _document is still null, so the buy button's visibility reflects
		// canBuySingleDocument(null) until refreshButtons runs again after setDocument.
		refreshButtons();
	
		paywallContainer.addView(pageDescription);
		_pageDescription = pageDescription;
		this.setBackgroundColor(android.graphics.Color.parseColor("#BB000000"));	// 73% Black
		// Starts hidden; setWebViewUserInteraction reads this visibility to decide whether the
		// page underneath accepts touches.
		this.setVisibility(View.GONE);
	}

	public void layoutSubviews()
	{
		// A zero width means the view has not been measured yet. The method retries itself by name
		// every 0.2 seconds, so renaming it breaks the retry.
		if (this.getWidth() == 0) {
			Dispatch.performSelectorAfterDelay(this, "layoutSubviews", null, 0.2f);
			return;
		}
		
		// The cast requires the parent to supply FrameLayout.LayoutParams; any other parent type
		// throws ClassCastException here.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)this.getLayoutParams();
		if (lp != null) {
			// Fill the parent's height below the top margin
			lp.height = ((View)this.getParent()).getHeight() - (int)_marginTop;
			// Setting the params triggers another layout; if the height changes, onLayout sees a
			// new size and runs this method again.
			this.setLayoutParams(lp);
		}
		
		PPTheme theme = PPTheme.currentTheme();
		int orientation = PPViewUtils.orientationForSize(new Size(this.getWidth(), this.getHeight()));
		// Every spacing below is a multiple of this scaled padding. The examples that follow
		// assume it is 20.
		float gdpiPadding = theme.scaleToDisplaySize(20);
		Rect containerFrame = new Rect();
		containerFrame.origin = new Point(0, 0);
		
		Point containerCenter = new Point(this.getWidth()/2f, this.getHeight()/2f);
		
		// With a 1000 by 600 overlay, orientation 2 gives a box of min(750, 500) by min(300, 600),
		// which is 500 by 300. The other branch gives min(550, 600) by min(450, 500), which is 550
		// by 450, and moves the centre down by half the toolbar height.
		if (orientation == 2) {
			
			// Paywall box
			containerFrame.size = new Size(Math.min(0.75f*this.getWidth(), 25*gdpiPadding), Math.min(0.5f*this.getHeight(), 30*gdpiPadding));
			
		} else {
			// Paywall box
			containerFrame.size = new Size(Math.min(0.55f*this.getWidth(), 30*gdpiPadding), Math.min(0.75f*this.getHeight(), 25*gdpiPadding));
			containerCenter.y += PPTheme.dimenResourceValueInPixels(R.dimen.toolbar_height)/2f;
		}
		
		// The frame is first set at the origin for its size, then moved so that its centre lands
		// on containerCenter.
		ViewUtils.setViewFrame(paywallContainer(), containerFrame);
		PPViewUtils.setCenter(paywallContainer(), containerCenter);

		// Paywall message
		Size headerSize = new Size(containerFrame.size.width, 3.f*gdpiPadding);
		ViewUtils.setViewFrame(paywallHeader(), new Rect(0, 0, headerSize.width, headerSize.height));

		Rect paywallMessageFrame = new Rect(0, 0, 0, 0);
		// The message is measured within the header's bounds and then centred over the header. For
		// a 500 by 60 header and a 200 by 40 message, the origin is (150, 10).
		paywallMessageFrame.size	= PPStringUtils.stringSizeWithFont(paywallMessage().getText(), paywallMessage().getFont(), headerSize);
		paywallMessageFrame.origin.x = headerSize.width*0.5f - paywallMessageFrame.size.width*0.5f;
		paywallMessageFrame.origin.y = headerSize.height*0.5f - paywallMessageFrame.size.height*0.5f;
		ViewUtils.setViewFrame(paywallMessage(), paywallMessageFrame);

		// Description
		Size descriptionSize = new Size(containerFrame.size.width, containerFrame.size.height-6.f*gdpiPadding);
		ViewUtils.setViewFrame(pageDescription(), new Rect(0, headerSize.height, descriptionSize.width, descriptionSize.height));
		
		// Each layout pass returns the description to its top.
		pageDescription().scrollTo(0, 0);
		
		Rect snapshotUnion = new Rect();
		
		Rect snapshotViewRect = new Rect();
		
		if (this.snapshotView() != null) {

			if (snapshotView().getDrawable() == null) {
				// No image set yet, so show the default snapshot background
				snapshotView().setImageBitmap(
							BitmapFactory.decodeResource(this.getResources(),
							(orientation == 1 ? R.drawable.paywall_snapshot_landscape : R.drawable.paywall_snapshot_portrait)
							)
						);
			}
			
			// Reads the container's current view width, not containerFrame.size.width.
			float snapshotSize =  paywallContainer().getWidth() * 0.4f;
			// The snapshot is a square 40% of that width, pinned one pad from the top-right
			// corner. For width 500 that is 200 by 200 at (280, 20). With no snapshot set, the
			// frame is zero-sized, so the default image gets no space.
			snapshotViewRect.size = (_snapshot == null) ? new Size(0, 0) : new Size((int)snapshotSize, (int)snapshotSize);
			snapshotViewRect.origin = new Point(descriptionSize.width-gdpiPadding - snapshotViewRect.size.width, gdpiPadding);
			
			ViewUtils.setViewFrame(snapshotView(), snapshotViewRect);
			
			snapshotUnion = PPViewUtils.rectUnion(snapshotUnion, snapshotViewRect);
		}
		
		// Horizontal room reserved beside the labels for the snapshot plus one pad; it is zero
		// when there is no snapshot.
		float snapshotOffset = snapshotViewRect.size.width == 0.0f ? 0 : snapshotViewRect.size.width + gdpiPadding;
		
		float maxWidth = descriptionSize.width;

		// Fall back to a default width when none is reported
		if (maxWidth == 0) {
			maxWidth = 600;
		}

		// Items fit within specified size
		float labelWidth = maxWidth - 2*gdpiPadding - snapshotOffset;
		// A height limit of one hundred title lines, so measurement is constrained by width.
		float labelHeight = titleLabel().getLineHeight() * 100;
		
		// Guard against negatives
		if (labelWidth < 0) labelWidth = 0;
		if (labelHeight < 0) labelHeight = 0;
		
		Rect titleLabelFrame = new Rect();
		titleLabelFrame.origin = new Point(gdpiPadding, gdpiPadding);
		titleLabelFrame.size = PPStringUtils.stringSizeWithFont(titleLabel().getText(), titleLabel().getFont(), new Size(labelWidth, labelHeight));
		ViewUtils.setViewFrame(titleLabel(), titleLabelFrame);
		
		Rect unionRect = snapshotUnion;
		unionRect = PPViewUtils.rectUnion(unionRect, titleLabelFrame);

		Rect authorLabelFrame = new Rect();
		// When there are no authors, authorLabelFrame stays an empty rect, and the summary falls
		// back to sitting below the title through the max below.
		if (authorsLabel().getText().length() > 0) {
			authorLabelFrame.origin = new Point(gdpiPadding, titleLabelFrame.origin.y+titleLabelFrame.size.height + gdpiPadding*0.5f);
			authorLabelFrame.size = PPStringUtils.stringSizeWithFont(authorsLabel().getText(), authorsLabel().getFont(), new Size(labelWidth, labelHeight));
			ViewUtils.setViewFrame(authorsLabel(), authorLabelFrame);
			
			unionRect = PPViewUtils.rectUnion(unionRect, authorLabelFrame);
		}

		Rect summaryLabelFrame = new Rect();
		// For example, a title at y 20 with height 50 and no authors gives max(0, 70) + 10 = 80.
		summaryLabelFrame.origin = new Point(gdpiPadding, Math.max(authorLabelFrame.origin.y + authorLabelFrame.size.height, titleLabelFrame.origin.y+titleLabelFrame.size.height) + gdpiPadding*0.5f);
		summaryLabelFrame.size = PPStringUtils.stringSizeWithFont(summaryLabel().getText(), summaryLabel().getFont(), new Size(labelWidth, labelHeight));
		ViewUtils.setViewFrame(summaryLabel(), summaryLabelFrame);
		
		unionRect = PPViewUtils.rectUnion(unionRect, summaryLabelFrame);
		// Adds a pad below the lowest item so the last line does not scroll flush against the
		// bottom edge.
		unionRect.size.height += gdpiPadding;
		
		// The content size covers the snapshot as well as the labels, so a tall snapshot next to
		// short text still scrolls fully into view.
		pageDescription().setContentSize(unionRect.size);
		
		// Update button postions

		int numberOfVisibleButtons = 0;
		// Only visible buttons take a slot, so buttons hidden by refreshButtons leave no gap.
		for (Button button : (ArrayList<Button>)_buttons) {
			if (button.getVisibility() == View.VISIBLE) {
				numberOfVisibleButtons++;
			}
		}
			
		float yPos = containerFrame.size.height - (2.5f * gdpiPadding);
		float width = buttonWidth;
		// The row is centred, with half-pad gaps between buttons. With a box 500 wide, 3 buttons
		// 128 wide and a pad of 20, the row is 384 + 20 = 404 wide and starts at x 48. With no
		// visible buttons, this value is positive, so the division below is never reached.
		float xPos = (containerFrame.size.width - (float)numberOfVisibleButtons*width - (float)(numberOfVisibleButtons-1)*gdpiPadding*0.5f)*0.5f;
		
		if (xPos < 0) {
			// If the row does not fit, the buttons shrink equally, with half-pad gaps at both
			// ends. For a box 300 wide with 3 buttons, each is floor((300 - 40) / 3) = 86 wide,
			// starting at x 10.
			width = (float)Math.floor((containerFrame.size.width - (float)(numberOfVisibleButtons+1)*gdpiPadding*0.5f)/(float)numberOfVisibleButtons);
			xPos  =  gdpiPadding*0.5f;
		}
		
		for (Button button : (ArrayList<Button>)buttons()) {
			
			if (button.getVisibility() != View.VISIBLE) {
				continue;
			}
			
			// The height stays at 0.3 of buttonWidth even when the width has shrunk.
			ViewUtils.setViewFrame(button, new Rect(xPos, yPos, width, buttonWidth*0.3f));
			button.invalidate();
			
			xPos += width + gdpiPadding*0.5f;
		}
		
	}
	
	/**
	 * Set the buttons visibility depending on the buy status of the document
	 */
	public void refreshButtons() {
		// Each of these three buttons shows only when its text is non-empty and the purchases
		// manager allows the action. The buy button's check uses the document stored by
		// setDocument.
		buyButton.setVisibility((buyButton.getText().length() > 0 && PPPurchasesManager.sharedManager().canBuySingleDocument(_document)) ? View.VISIBLE : View.GONE);		
		loginButton.setVisibility((loginButton.getText().length() > 0 && PPPurchasesManager.sharedManager().canLogin()) ? View.VISIBLE : View.GONE);
		buySubButton.setVisibility((buySubButton.getText().length() > 0  && PPPurchasesManager.sharedManager().canBuySubscription()) ? View.VISIBLE : View.GONE);
		
		// onLayout reruns layoutSubviews only when the size has changed, so the new set of visible
		// buttons is positioned at the next size change or explicit layoutSubviews call.
		this.requestLayout();
	}

	///
	/// Data setters
	///
	
	private Label titleLabel() {
		return _titleLabel;
	}
	
	public void setTitle(String title) {
		titleLabel().setText(title);
		
		this.requestLayout();
	}

	private Label authorsLabel() {
		return _authorsLabel;
	}
	
	public void setAuthors(String authors) {
		authorsLabel().setText(authors);
		// A null or empty string hides the label. layoutSubviews decides whether to place it by
		// its text length.
		authorsLabel().setVisibility((authors == null || authors.length() == 0) ? View.GONE : View.VISIBLE);
		
		this.requestLayout();
	}
	
	private Label summaryLabel() {
		return _summaryLabel;
	}
	
	public void setSummary(String summary)
	{
		summaryLabel().setText(summary);
		
		this.requestLayout();
	}
	
	private ImageView snapshotView() {
		return _snapshotView;
	}
	
	private Label paywallHeader() {
		return _paywallHeader;
	}
	
	private Label paywallMessage() {
		return _paywallMessage;
	}
	
	public void setSnapshot(Bitmap snapshot) {
		_snapshot = snapshot;
		// The image is replaced only for a bitmap with a non-zero area. Visibility here, and the
		// snapshot's size in layoutSubviews, depend only on whether _snapshot is null.
		if (_snapshot != null && _snapshot.getWidth() * snapshot.getHeight() > 0) {
			snapshotView().setImageBitmap(_snapshot);
		}
		snapshotView().setVisibility((_snapshot == null) ? View.GONE : View.VISIBLE);
	}
	
	
	private RelativeLayout paywallContainer() {
		return _paywallContainer;
	}
	
	private ScrollView pageDescription() {
		return _pageDescription;
	}
	
	private ArrayList buttons() {
		return _buttons;
	}
	
	public void setFormattedIntentInfo(String[] info)
	{
	}
	
	public void setWebViewUserInteraction(PagedDocControl viewController)
	{
		if (viewController != null && viewController.mainWebView != null)
		{
			// Touches reach the web view only while the overlay is GONE, so INVISIBLE blocks them
			// too. Call this after changing visibility, because it reads the current state.
			viewController.mainWebView.setUserInteractionEnabled(getVisibility() == View.GONE);
			if (getVisibility() == View.VISIBLE) {
				viewController.mainWebView.scrollTo(0, 0);
			}
		}
	}
	
	
	public void setMarginTop(float marginTop) {
		// No layout is requested; the new margin applies on the next layoutSubviews run.
		this._marginTop = marginTop;
	}
	
	public void setDocument(Document document) {
		
		if (buyButton == null) {
			return;
		}
		
		// A null document is ignored, and the previously stored document and button text remain.
		if (document == null) {
			return;
		}
		_document = document;
		
		String priceString = PPPurchasesManager.sharedManager().priceStringForDocument(_document);
		// An empty or missing price keeps the current text. This method does not call
		// refreshButtons, so the buttons' visibility is not updated here.
		if (priceString != null && priceString.length() > 0) {
			buyButton.setText(priceString);
		}
	}
	
	private Document document() {
		return _document;
	}

}
