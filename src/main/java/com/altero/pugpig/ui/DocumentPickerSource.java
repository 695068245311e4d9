/*
 * Keeps a list of documents and builds one cell view per document for a picker, with a cover
 * image, loading indicator, progress bar, title label and action button. The lists views and
 * coverImageStates always run parallel to documents: index i in each refers to the same item, and
 * refreshWithPreviousDocuments rebuilds all three together. Changes to each document's state,
 * download progress and cover image, plus network and auth notifications, feed back into button,
 * progress and cover refreshes. Cover bitmaps load one at a time on a background queue, starting
 * from the priority document, and each result is applied back on the main queue. setContext and
 * init should run before setDocuments, because views are built with the context and buttons index
 * buttonTitles.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class DocumentPickerSource
{
	private Context context;
	public void setContext(Context inc)
	{
		context = inc;
	}
	private Context getContext()
	{
		return context;
	}
	
	/**
	 * Cover lifecycle per item: Hidden becomes Queued once its cell is visible, then Loading, then
	 * Ready on success or Failed on a null image. A Failed item is retried once as RetryLoading
	 * and ends as Broken if that also returns null. NeedsRefresh marks a Ready cover that must be
	 * reloaded, for example after its view was resized or reused.
	 */
	protected final int KGCoverStateHidden = 0;
	protected final int KGCoverStateQueued = 1;
	protected final int KGCoverStateLoading = 2;
	protected final int KGCoverStateFailed = 3;
	protected final int KGCoverStateRetryLoading = 4;	
	protected final int KGCoverStateBroken = 5;
	protected final int KGCoverStateReady = 6;
	protected final int KGCoverStateNeedsRefresh = 7;
	
	protected DocumentPickerSourceDelegate delegate;
	protected ArrayList<Document> documents;
	protected Document priorityDocument;
	protected ArrayList<View> views; 
	protected ArrayList<Integer> coverImageStates;
	protected ArrayList<String> buttonTitles;
	protected boolean loadingCover;
		
	public DocumentPickerSource()
	{
		
	}
	
	/**
	 * Returns itself so it can be chained after the constructor. The titles are listed in the same
	 * order as the KGState constants, so a document state indexes its own title directly; for
	 * example KGStateDownloaded (5) selects the "Read" title.
	 */
	public Object init()
	{
		this.setButtonTitles(new ArrayList<String>(
			Arrays.asList( 
				StringUtils.getLocalizedString("pugpig_button_docpicker_new", "Download"), 
				StringUtils.getLocalizedString("pugpig_button_docpicker_updated", "Update"), 
				StringUtils.getLocalizedString("pugpig_button_docpicker_authorising", "Authorising..."), 
				StringUtils.getLocalizedString("pugpig_button_docpicker_downloading", "Downloading..."), 
				StringUtils.getLocalizedString("pugpig_button_docpicker_processing", "Unpacking..."), 
				StringUtils.getLocalizedString("pugpig_button_docpicker_downloaded", "Read"), 
				StringUtils.getLocalizedString("pugpig_button_docpicker_clearing", "Resetting..."),
				StringUtils.getLocalizedString("pugpig_button_docpicker_requiresauthorisation", "Buy")
			)
		));
        
		// Both registrations invoke refreshButtons by name, so buttons switch between online and
		// offline titles and react to authorisation changes.
		NetworkReachability.addObserver(this, "refreshButtons");
		NotificationCenter.addObserver(this, "refreshButtons", "KGAuthChangeNotification", null);
		
		return this;
	}

	/**
	 * Swapping delegates gives the old delegate a removal call for every existing cell and then
	 * gives the new one an add call for each cell, so each delegate sees balanced add and remove
	 * pairs. Setting the same delegate again does nothing. The loops index documents by the views
	 * index, which relies on the two lists being parallel.
	 */
	public void setDelegate(DocumentPickerSourceDelegate inDelegate)
	{
        if (inDelegate != delegate) {
        	if(views!=null && delegate!=null) {
	        	for(int i=0; i<views.size(); i++) {
	        		Document document = documents.get(i);
	        		View view = views.get(i);
	        		delegate.documentPickerSourceDidRemoveDocument(this, document, view);
	        	}
        	}
        	delegate = inDelegate;
        	if(views!=null && delegate!=null) {
        		for(int i=0; i<views.size(); i++) {
	        		Document document = documents.get(i);
	        		View view = views.get(i);
	        		delegate.documentPickerSourceDidAddControlsForDocument(this, document, view);
	        	}
        	}
        }
	}
	
	public DocumentPickerSourceDelegate delegate()
	{
		return delegate;
	}
	
	/**
	 * The comparison is by reference, so passing the same list instance again is ignored even if
	 * its contents changed. Observers come off the old list before the field is replaced and go
	 * onto the new one afterwards. A copy of the caller's list is stored, so later edits to that
	 * list are not seen here.
	 */
	public void setDocuments(ArrayList<Document> inDocuments)
	{
        if (inDocuments != documents) {
            setPriorityDocument(null);
        
            removeDownloadObservers();
        
            ArrayList<Document> oldDocuments = documents;
            documents = inDocuments != null ? new ArrayList<Document>(inDocuments) : null;
		
            addDownloadObservers();
            
            refreshWithPreviousDocuments(oldDocuments);
        }
	}
	
	public ArrayList<Document> documents()
	{
		return documents;
	}
	
	public void setPriorityDocument(Document inPriorityDocument)
	{
		priorityDocument = inPriorityDocument;
	}
	
	public Document priorityDocument()
	{
		return priorityDocument;
	}
	
	void setViews(ArrayList<View> v)
	{
		views = v;
	}
	
	ArrayList<View> views()
	{
		return views;
	}
	
	void setCoverImageStates(ArrayList<Integer> c)
	{
		coverImageStates = c;
	}
	
	ArrayList<Integer> coverImageStates()
	{
		return coverImageStates;
	}
	
	void setButtonTitles(ArrayList<String> c)
	{
		buttonTitles = c;
	}
	
	ArrayList<String> buttonTitles()
	{
		return buttonTitles;
	}
	
	void setLoadingCover(boolean b)
	{
		loadingCover = b;
	}
	
	boolean loadingCover()
	{
		return loadingCover;
	}
	
	/**
	 * The cover view is measured before and after the delegate's refresh. If the delegate changed
	 * its size, a Ready cover is demoted to NeedsRefresh so the next render loads an image that
	 * fits the new size. Covers in any other state are left alone.
	 */
	public void refreshDocuments()
	{
		if(delegate!=null && documents!=null) 
		{		
			for(int i=0; i<documents.size(); i++)
			{
				View itemView = views.get(i);
				Document document = documents.get(i);
				View coverImageView = itemView.findViewWithTag(KGCoverImageViewTag);
				
				Size sizeBefore = new Size(coverImageView.getWidth(), coverImageView.getHeight());
				delegate.documentPickerSourceDidRefreshDocument(this, document, itemView);
				Size sizeNow = new Size(coverImageView.getWidth(), coverImageView.getHeight());
				
				if(false==sizeNow.equals(sizeBefore)) {
					if(coverImageStates.get(i)==KGCoverStateReady) {
						coverImageStates.set(i, KGCoverStateNeedsRefresh);
					}
				}		
			}
		}   
	}
	
	/**
	 * The delegate sees each cell before its cover state is checked. updateCoverImageForItem then
	 * queues loads for visible cells and releases images from hidden ones.
	 */
	public void renderDocuments()
	{
    	if(documents!=null) {			
            for(int i=0; i<documents.size(); i++)
            {
                Document document = documents.get(i);
                View itemView = views.get(i);
                if(delegate!=null) {
                	delegate.documentPickerSourceWillRenderDocument(this, document, itemView);
                }
                updateCoverImageForItem(i);
            }
		}    	
	}

    /**
     * Returns the document whose cell is the given view itself, or else one of its ancestors, and
     * null when nothing matches or views is null. A direct match returns at once, while an
     * ancestor match only ends the inner walk. documentIndex advances together with i, and every
     * cell is cast to ViewGroup.
     */
    public Document documentForView(View view)
    {
        Document result = null;
        if (views != null)
        for (int i = 0, documentIndex = 0; i < views.size(); i++) {
            ViewGroup itemView = (ViewGroup)views.get(i);
            //check direct
            if (itemView == view) {
            	return documents.get(documentIndex);
            }
            //check children
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                if (itemView == parent) {
                	result = documents.get(documentIndex);
                    break;
                }
            }
            documentIndex++;
        }
        return result;
    }
    
    /**
     * Registers this object for the three keys handled in observeValueForKeyPath. It must be
     * balanced by removeDownloadObservers on the same list, which setDocuments does before it
     * replaces the list.
     */
    void addDownloadObservers()
    {
        if(documents!=null) 
        {
            for(int i=0; i<documents.size(); i++)
            {
                Document document = documents.get(i);
                document.addObserver(this, "state", 0, null);
                document.addObserver(this, "downloadProgress", 0, null);
                document.addObserver(this, "coverImage", 0, null);
            }
        }    	
    }
    
    void removeDownloadObservers()
    {
        if(documents!=null)
        {
            for(int i=0; i<documents.size(); i++)
            {
                Document document = documents.get(i);
                document.removeObserver(this, "state");
                document.removeObserver(this, "downloadProgress");
                document.removeObserver(this, "coverImage");
            }
        }
    }
    
	/**
	 * Rebuilds views and coverImageStates for the new documents, reusing the cell of any document
	 * already present in the old list, where indexOf matches by equals. An empty or null new list
	 * leaves both lists null. Old views are captured only when an old list existed, because they
	 * belong to that list.
	 */
	void refreshWithPreviousDocuments(ArrayList oldDocuments)
	{
		int newDocumentCount = (documents!=null ? documents.size() : 0);	

		ArrayList<View> oldViews = (oldDocuments != null ? views : null);
		ArrayList<Integer> oldCoverImageStates = (oldDocuments != null ? coverImageStates : null);
			
		if (newDocumentCount == 0)
		{
			setViews(null);
			setCoverImageStates(null);                       
		}
		else 
		{
			setViews(new ArrayList<View>(newDocumentCount));
			setCoverImageStates(new ArrayList<Integer>(newDocumentCount));
			
			// The first document becomes the starting point for nextQueuedItem, so covers load
			// from the top of the list outwards.
			setPriorityDocument(this.documents.get(0));
			
			for(int i=0; i<documents.size(); i++)
			{
                Document document = documents.get(i);
				int oldIndex = -1;
                
                View itemView = null;
                int coverImageState = KGCoverStateHidden;
                
                // Example: a document at old index 2 whose cover was Ready keeps the cell from old
                // index 2, and its state becomes NeedsRefresh. An old Loading, Queued or Failed
                // state restarts from Hidden.
                if (oldDocuments != null && (oldIndex = oldDocuments.indexOf(document)) != -1)
                {
                    itemView = oldViews.get(oldIndex);
                    coverImageState = oldCoverImageStates.get(oldIndex) == KGCoverStateReady ? KGCoverStateNeedsRefresh : KGCoverStateHidden;
                }
                
                if (itemView == null)
                {
                	// New cells are always built on a 768 by 1024 frame, and the delegate is told
                	// their controls exist before they enter the list.
                	itemView = createViewForDocument(document, new Size(768, 1024));
                	if(delegate!=null) {
                		delegate.documentPickerSourceDidAddControlsForDocument(this, document, itemView);
                	}
                }
                
                views.add(itemView);
                coverImageStates.add(coverImageState);

			}			
		}
		
        // Only cells not reused by the new list are reported as removed, paired with the document
        // that sat at the same old index.
        if (oldViews != null && delegate != null)
        {
            for(int i=0; i<oldViews.size(); i++)
            {
                View view = oldViews.get(i);
            	if(views==null || false==views.contains(view)) {
            		delegate.documentPickerSourceDidRemoveDocument(this, (Document)oldDocuments.get(i), view);
            	}
            }
        }
		
		// Buttons and sizes are refreshed before rendering, so rendering sees any NeedsRefresh
		// states set by refreshDocuments.
		refreshButtons();
		refreshDocuments();
		renderDocuments();
	}
	
	/**
	 * Busy states (clearing, downloading, processing, authorising) show their own title with the
	 * button disabled. Downloaded shows "Read", and so does OutOfDate while offline, because that
	 * case fails the condition below and falls through to the final branch. Any other state shows
	 * "Buy" for an unpurchased document that needs authorisation; otherwise OutOfDate shows
	 * "Update" and New shows "Download". A state matching none of these sets an empty title and
	 * leaves the enabled flag as it was.
	 */
	public void refreshButton(Button button, Document document)
	{
		boolean offline = false==NetworkReachability.isNetworkReachable();
        String buttonTitle = "";
        
        if (document.state() == KGStateClearing) {
            buttonTitle = buttonTitles.get(document.state());
            button.setEnabled(false);
        }
        else if (document.state() == KGStateDownloading) {
            buttonTitle = buttonTitles.get(document.state());
            button.setEnabled(false);
        }
        else if (document.state() == KGStateProcessing) {
            buttonTitle = buttonTitles.get(document.state());
            button.setEnabled(false);
        }
        else if (document.state() == KGStateAuthorising) {
            buttonTitle = buttonTitles.get(document.state());
            button.setEnabled(false);
        }
        else if (document.state() != KGStateDownloaded && (document.state() != KGStateOutOfDate || offline == false)) {
            if (document.requiresAuthorisation() && false==document.isPurchased()) {
                buttonTitle = buttonTitles.get(KGStateAuthorisationRequired);
                button.setEnabled(true);
            }
            else {
                if (document.state() == KGStateOutOfDate) {
                    buttonTitle = buttonTitles.get(document.state());
                    button.setEnabled(true);
                }
                else if (document.state() == KGStateNew) {
                    buttonTitle = buttonTitles.get(document.state());
                    button.setEnabled(true);
                }
            }
        }
        else {
            buttonTitle = buttonTitles.get(KGStateDownloaded);
            button.setEnabled(true);
        }
        button.setText(buttonTitle);
	}
	
	/**
	 * views is non-null here only when refreshWithPreviousDocuments created it for a non-empty
	 * documents list, so documents can be iterated alongside it.
	 */
	void refreshButtons()
	{
		if(views!=null) 
		{
            for(int i=0; i<documents.size(); i++)
            {
				View itemView = views.get(i);
				Document document = documents.get(i);
				
				View buttonView = itemView.findViewWithTag(KGCoverButtonTag);
				if(buttonView!=null) {
                    refreshButton((Button)buttonView, document);
				}
			}
		}      
	}
	
	/**
	 * Documents not in the current list are ignored. The progress bar shows only while downloading
	 * or processing, and the button is updated too because a progress or state change can alter
	 * its title.
	 */
	void refreshProgressForDocument(Document document)
	{
		int index = documents.indexOf(document);
        if (index == -1) {
            return;
        }
		
		View itemView = views.get(index); 
		
		View progressView = itemView.findViewWithTag(KGCoverProgressViewTag);
        if (progressView != null) {
    		progressView.setVisibility(document.state() == KGStateDownloading || document.state() == KGStateProcessing ? View.VISIBLE : View.GONE);
            ((ProgressView)progressView).setProgress(document.downloadProgress());
        }
        
		View buttonView = itemView.findViewWithTag(KGCoverButtonTag);
		if(buttonView!=null) {
			refreshButton((Button)buttonView, document);
		}
	}
	
	/**
	 * A new cover from the document discards the shown bitmap and resets the item to Hidden.
	 * renderDocuments then queues a fresh load if the cell is visible.
	 */
	void refreshCoverImageForDocument(Document document)
	{
		int index = documents.indexOf(document);
        if (index == -1) {
            return;
        }
		
		View itemView = views.get(index);
		
		ImageView coverImageView = (ImageView)itemView.findViewWithTag(KGCoverImageViewTag);
        if (coverImageView != null) {
        	forceImageUpdate(coverImageView, null);
        }
        
        coverImageStates.set(index, KGCoverStateHidden);
        
        View activityIndicatorView = itemView.findViewWithTag(KGCoverActivityIndicatorViewTag);
        if (activityIndicatorView != null) {
            activityIndicatorView.setVisibility(View.GONE);
        }
        
        renderDocuments();
	}
	
	
	/**
	 * A visible cell in the Hidden or NeedsRefresh state is queued for loading. The spinner
	 * appears only for Hidden, since a NeedsRefresh cell still shows its previous image. Queued,
	 * Loading, Failed and other states are left unchanged. A cell that is not visible drops back
	 * to Hidden and its bitmap is released.
	 */
	void updateCoverImageForItem(int index)
	{
		View itemView = views.get(index);
		int coverImageState = coverImageStates.get(index);
        View activityIndicatorView = itemView.findViewWithTag(KGCoverActivityIndicatorViewTag);
        
        if (itemView.getVisibility() == View.VISIBLE) {
			if (coverImageState == KGCoverStateHidden || coverImageState == KGCoverStateNeedsRefresh) {    
				coverImageStates.set(index, KGCoverStateQueued);
                
                if (activityIndicatorView != null) {
                    activityIndicatorView.setVisibility(coverImageState == KGCoverStateNeedsRefresh ? View.GONE : View.VISIBLE);
                }
                
                // A zero delay runs the scheduler later instead of inside this call, so several
                // items can be queued during one render pass before loading begins.
                Dispatch.performSelectorAfterDelay(this, "scheduleCoverUpdates", null, 0);
			}    	    
    	}
    	else {
            if (coverImageState != KGCoverStateHidden)
            {
                coverImageStates.set(index, KGCoverStateHidden);
                
                if (activityIndicatorView != null) {
                    activityIndicatorView.setVisibility(View.GONE);
                }
                
                forceImageUpdate((ImageView)itemView.findViewWithTag(KGCoverImageViewTag), null);
            }
        }
	}
	

	
	void forceImageUpdate(ImageView imageView, Bitmap image)
	{
        //detaches the view while its old bitmap is cleared and recycled, then re-attaches it at the same position
        ViewGroup imageViewParent = (ViewGroup)imageView.getParent();
        int index = imageViewParent.indexOfChild(imageView);
        
        imageViewParent.removeView(imageView);
        
        // The cast assumes the view only ever holds a BitmapDrawable or nothing. The drawable is
        // cleared before recycle, so the view is never left holding a recycled bitmap.
        BitmapDrawable oldDrawable = (BitmapDrawable)imageView.getDrawable();
        Bitmap oldImage = oldDrawable != null ? oldDrawable.getBitmap() : null;
        imageView.setImageBitmap(null);
        imageView.setImageDrawable(null);
        if (oldImage != null) oldImage.recycle();
        
        imageViewParent.addView(imageView, index);
        
        if (image != null) {
            imageView.setImageBitmap(image);
        }
	}

	
	/**
	 * The loadingCover flag allows only one cover load at a time; extra calls return at once and
	 * the chain resumes once the current load finishes. A Failed item is picked as RetryLoading,
	 * and every other picked item as Loading.
	 */
	void scheduleCoverUpdates()
	{
		if (loadingCover) {
			return;
		}
		
		int index = nextQueuedItem();
		if(index==-1) {		
			return;
		}
      
		coverImageStates.set(index, coverImageStates.get(index) == KGCoverStateFailed ? KGCoverStateRetryLoading : KGCoverStateLoading);  
				 
		setLoadingCover(true);
             
		final Document finalDoc = documents.get(index);
		final View itemView = views.get(index);
		// The target size is read on the calling thread, before the background work starts, from
		// the cell's cover view.
		final Size coverSize = new Size(itemView.findViewWithTag(KGCoverImageViewTag).getWidth(), itemView.findViewWithTag(KGCoverImageViewTag).getHeight()); 
		final DocumentPickerSource finalDocPicker = this;
	
		Dispatch.globalQueue(0).post(new Runnable()
		{ public void run() 
		{
            final Bitmap finalImage = finalDoc.coverImage(coverSize);

		    Dispatch.mainQueue().post(new Runnable()
			{ public void run() 
			{
                // The document is looked up again because the list may have been replaced during
                // the load. The result is applied only if the item is still Loading or
                // RetryLoading; an item reset to Hidden in the meantime ignores it.
                if (documents != null)
				{
					int index = documents.indexOf(finalDoc);
					if (index != -1) 
					{
						int coverImageState = coverImageStates.get(index);
						if (coverImageState == KGCoverStateLoading || coverImageState == KGCoverStateRetryLoading) 
						{
							if (finalImage != null) 
							{              	
								View itemView = views.get(index);
								
                                ImageView coverImageView = (ImageView)itemView.findViewWithTag(KGCoverImageViewTag);
                                
								forceImageUpdate(coverImageView, finalImage);   
                                
                                View activityIndicatorView = itemView.findViewWithTag(KGCoverActivityIndicatorViewTag);
                                if (activityIndicatorView != null) {
                                    activityIndicatorView.setVisibility(View.GONE);
                                }
                                
								coverImageStates.set(index, KGCoverStateReady);
                        	}
                        	else 
							{                                
								// A first failure becomes Failed, so nextQueuedItem can pick it
								// again later. A failed retry becomes Broken and is never picked
								// again.
								coverImageStates.set(index, coverImageState == KGCoverStateLoading ? KGCoverStateFailed : KGCoverStateBroken);
                        	}
						}                
					}
				}                            
				       
				// Clearing the flag and rescheduling chains the loads until nextQueuedItem finds
				// nothing left.
				setLoadingCover(false);	
				
				Dispatch.performSelectorAfterDelay(finalDocPicker, "scheduleCoverUpdates", null, 0);						
			}});
				
		}});				
	}
	
    /**
     * Both dimensions must be larger: a 1000 by 1500 image against 768 by 1024 gives true, while
     * 800 by 1500 gives false.
     */
    boolean shouldScaleImage(Bitmap image, Size coverImageSize)
    {
        return image.getWidth() > coverImageSize.width && image.getHeight() > coverImageSize.height;
    }

    
    /**
     * The "coverImage" key reloads the cover; the other registered keys, "state" and
     * "downloadProgress", refresh the progress bar and button.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) 
    {
        if (keyPath.equals("coverImage")) {
            refreshCoverImageForDocument((Document)object);
        }
        else {
            refreshProgressForDocument((Document)object);
        }
    }
    
    /**
     * Tags locate each cell's subviews through findViewWithTag. The int values are boxed as
     * Integer and compared by equals, so equal numbers match.
     */
    private final int KGCoverButtonViewTag = 1;
    private final int KGCoverImageViewTag = 2;
    private final int KGCoverLabelTag = 3;
    private final int KGCoverButtonTag = 4;
    private final int KGCoverProgressViewTag = 5;
    private final int KGCoverActivityIndicatorViewTag = 6;
    
    // document states, also indices into buttonTitles
    private final int KGStateNew = 0;
    private final int KGStateOutOfDate = 1;
    private final int KGStateAuthorising = 2;
    private final int KGStateDownloading = 3;
    private final int KGStateProcessing = 4;
    private final int KGStateDownloaded = 5;
    private final int KGStateClearing = 6;
    private final int KGStateAuthorisationRequired = 7;
    
    /**
     * Builds a cell whose full-frame inner container holds the cover image, the activity indicator
     * and the progress bar. The label and button are added directly to the cell. Given a 768 by
     * 1024 frame, the progress bar is 614.4 wide, 10 high, 76.8 from the left and 911.6 from the
     * top.
     */
    private View createViewForDocument(Document document, Size coverSize)
    {
    	Rect cellFrame = new Rect(0, 0, coverSize.width, coverSize.height);
		
    	FixedAbsoluteLayout cellView = new FixedAbsoluteLayout(getContext());
    	ViewUtils.setViewFrame(cellView, cellFrame);
        
        FixedAbsoluteLayout coverButtonView = new FixedAbsoluteLayout(getContext());
        ViewUtils.setViewFrame(coverButtonView, cellFrame);
        
        float buttonWidth=coverButtonView.getWidth();
        float buttonHeight=coverButtonView.getHeight();
        coverButtonView.setTag(KGCoverButtonViewTag);
        coverButtonView.setBackgroundColor(Color.TRANSPARENT);
        
        ImageView coverImageView = new ImageView(getContext());
        if(Build.VERSION.SDK_INT < 19) { 
        coverImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        coverImageView.setTag(KGCoverImageViewTag);
        coverImageView.setBackgroundColor(Color.WHITE);
        coverImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewUtils.addSubview(coverButtonView, coverImageView, new Rect(0, 0, buttonWidth, buttonHeight));

        
        ActivityIndicatorView activityIndicatorView = new ActivityIndicatorView(getContext());
        activityIndicatorView.setTag(KGCoverActivityIndicatorViewTag);
        ViewUtils.addSubview(coverButtonView, activityIndicatorView, new Rect(0, 0, coverButtonView.getWidth(), coverButtonView.getHeight()));
        
        float progressViewHeight = 10;
        float progressViewWidth = buttonWidth*0.8f;
        float progressViewMarginBottom = buttonHeight*0.1f;
        
        ProgressView progressView = new ProgressView(getContext());
        progressView.setTag(KGCoverProgressViewTag);
        ViewUtils.addSubview(coverButtonView, progressView, new Rect((buttonWidth-progressViewWidth)/2.0f, buttonHeight-progressViewHeight-progressViewMarginBottom, progressViewWidth, progressViewHeight));
        progressView.setVisibility(document.state() == KGStateDownloading || document.state() == KGStateProcessing ? View.VISIBLE : View.GONE);
     

    	cellView.addView(coverButtonView);

		Label label = new Label(getContext());
		label.setTag(KGCoverLabelTag);
		label.setTextColor(Color.WHITE);
		label.setShadowLayer(1, 1, 1, Color.DKGRAY);
		label.setBackgroundColor(Color.TRANSPARENT);
		label.setGravity(Gravity.CENTER);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setMaxLines(1);
		label.setText(document.name());
    	cellView.addView(label);  
		
        Button button = new Button(getContext());
		button.setTag(KGCoverButtonTag);
		button.setTextColor(Color.BLACK);
        
        // This pressed and default background is set on the whole cell: dark gray while pressed,
        // white otherwise.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.DKGRAY));
        bg.addState(new int[] { }, new ColorDrawable(Color.WHITE));
        cellView.setBackground(bg);
        
        button.setPadding(0, 0, 0, 0);
        cellView.addView(button);
    	return cellView;
    }
    
    
    /**
     * Returns the Queued item nearest the priority document, else the first Failed item, else -1.
     * The outward search order alternates between sides; for example, with the priority at 3 in a
     * list of 6 it checks 3, 2, 4, 1, 5, 0 and skips indices outside the list. Failed items are
     * therefore retried only after no Queued item remains.
     */
    private int nextQueuedItem()
    {
		int result = -1;
		if(coverImageStates!=null) {
			int priorityIndex = documents.indexOf(priorityDocument); // may be negative
			int idx = priorityIndex;
			// search outwards from the priority document: idx, idx-1, idx+1, idx-2, ...
			for (int i = 2; i <= coverImageStates.size() * 2; i++) {
				if (!(idx < 0 || idx >= coverImageStates.size())) {
					if (coverImageStates.get(idx) == KGCoverStateQueued) {
						result = idx;
						break;
					}
				}
				idx = priorityIndex + ( (i / 2) * (i % 2 == 0 ? -1 : 1) );
			}
			if(result == -1) {
				result = coverImageStates.indexOf(KGCoverStateFailed);
			}
		}
		return result;
    }

    
}
