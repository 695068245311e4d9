/*
 * Adds reader features to PagedDocControl: a page font scale, zoomable figure images, automatic
 * refresh when a page's content is updated, and text highlights. Each feature registers methods of
 * this control, by name, for control events: HTML events pass the page markup as a StringBuilder
 * so script, mark tags and style rules can be inserted before it loads, while load and ready
 * events run JavaScript in the web view. A font size of 0 means none is set and leaves pages as
 * they are. Highlights are consumed by the next load that inserts them, and refreshes pause the
 * snapshotter while pages are reset.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.MarkupSearcher;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PagedDocControlEx extends PagedDocControl {

	/**
	 * Matches the first opening body tag, attributes included, in any case; the font script is
	 * inserted just after it.
	 */
	private static final Pattern bodyInsertRegEx = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);

	/**
	 * Scale factor fed into the font script, for example 1.0 for 100%; 0 means unset.
	 */
	protected float fontSize;	
	protected boolean imageViewing;
	protected boolean internalMonitorPageUpdates;
	/**
	 * Raw list of Highlight objects waiting for the next HTML load to insert them; null when none
	 * are queued.
	 */
	protected ArrayList highlights;
	protected String fontSizeScriptString;

	public PagedDocControlEx(Context context) {
		super(context);
	}

	public PagedDocControlEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagedDocControlEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Font size
	
	public void setFontSize(float aFontSize) {
		// A changed size is applied at once by script to the visible page, then every page is
		// refreshed with cached images dropped and widths reset, so they are rebuilt at the new
		// size.
		if (aFontSize != fontSize()) {
			fontSize = aFontSize;
			WebView currentWebView = (WebView)currentPageView();
			if (currentWebView != null && !isWebViewHidden(currentWebView)) {
				setFontSize(aFontSize, currentWebView);
			}

			refreshAllPagesWithOptions(PagedDocRefreshOptions.ImageStore | PagedDocRefreshOptions.Width);

		}

		// Any non-zero size also registers setFontSizeOnLoad, so pages loaded later get the size
		// in their markup.
		if (aFontSize != 0) {
			registerFontSizeLoadEvent();
		}
		
	}

	public float fontSize() {
		return fontSize;
	}

	public void setFontSizeScriptString(String aScript) {
		fontSizeScriptString = aScript;
	}

	public String fontSizeScriptString() {
		// The script is a String.format template that receives the size as one float, so a literal
		// percent sign must be written as %%; with 1.2 the default sets fontSize to (1.200000*100)
		// + '%'.
		if (fontSizeScriptString == null) {
			return "document.documentElement.style.fontSize = (%f*100) + '%%';";
		} else {
			return fontSizeScriptString;
		}
	}

	// Image viewing

	public void setImageViewingEnabled(boolean flag) {
		// Enabling registers enableImageViewingForWebView for every page load and applies it to
		// the current page at once; disabling only clears the flag, which that method checks
		// before injecting anything.
		if (flag != isImageViewingEnabled()) {
			imageViewing = flag;

			if (flag) {
				addActionForControlEvents(this, "enableImageViewingForWebView", EVENT_PAGE_DID_LOAD);

				View currentView = currentPageView();
				if (currentView != null && WebView.class.isAssignableFrom(currentView.getClass())) {
					enableImageViewingForWebView((WebView)currentView);
				}

			}

		}
	}

	public boolean isImageViewingEnabled() {
		return imageViewing;
	}

	// Monitor page updates

	public void setMonitorPageUpdates(boolean flag) {
		// Registers pageUpdateNotification, by name, for Document.PageUpdateNotification, or
		// removes that observer; a call with the current value does nothing.
		if (monitorPageUpdates() != flag) {
			if (flag) {
				internalMonitorPageUpdates = true;
				NotificationCenter.addObserver(this, "pageUpdateNotification", Document.PageUpdateNotification, null);
			} else {
				internalMonitorPageUpdates = false;
				NotificationCenter.removeObserver(this, Document.PageUpdateNotification, null);
			}
		}
	}

	public boolean monitorPageUpdates() {
		return internalMonitorPageUpdates;
	}

	// Highlights

	public void setHighlights(ArrayList someHighlights) {
		// Compares by identity, so passing the same list again does nothing.
		if (highlights() != someHighlights) {
			highlights = someHighlights;
		}
	}

	public ArrayList highlights() {
		return highlights;
	}

	// User defaults

	public void cycleFontSizeFrom(float minimum, float maximum, float delta) {
		cycleFontSizeFrom(minimum, maximum, delta, false);
	}
	
	public void cycleFontSizeFrom(float minimum, float maximum, float delta, boolean suppressMaxMin) {

		// An unset size counts as the minimum. Past either end the size wraps to the other end, or
		// stops at that end when suppressMaxMin is set: with minimum 0.8, maximum 1.6 and delta
		// 0.2, a size of 1.6 becomes 0.8, or stays 1.6 when suppressed; a negative delta below 0.8
		// wraps to 1.6.
		float currentFontSize = fontSize();
		if (currentFontSize == 0) {
			currentFontSize = minimum;
		}

		float newFontSize = currentFontSize + delta;
		if (newFontSize < minimum) {
			newFontSize = (suppressMaxMin ? minimum : maximum);
		}
		if (newFontSize > maximum) {
			newFontSize = (suppressMaxMin ? maximum : minimum);
		}

		setFontSize(newFontSize);

	}

	public void saveFontSizeToUserDefaults() {

		UserDefaults userDefaults = new UserDefaults();
		// Stored under the key fontSize, which initFontSizeFromUserDefaults reads back.
		userDefaults.setFloat(fontSize(), "fontSize");
		userDefaults.synchronize();

	}

	public void initFontSizeFromUserDefaults() {

		UserDefaults userDefaults = new UserDefaults();
		float newFontSize = userDefaults.floatForKey("fontSize");
		// A stored 0 would mean no font size, so it is replaced by 1.0.
		if (newFontSize == 0.0) {			
			newFontSize = 1.0f; // defaults to 100%
		}
		setFontSize(newFontSize);

	}

	// Refreshing content
	
	public void refreshPageNumber(int pageNumber, int options) {

		// 0 means refresh everything
		if (options == 0) {
			options = PagedDocRefreshOptions.Content | PagedDocRefreshOptions.ImageStore | PagedDocRefreshOptions.Width;
		}

		// Width changes are dropped when the pane manager cannot change widths, so neither the
		// page reset nor the re-layout below runs.
		if (!paneManager.canChangeWidth()) {
			options &= ~PagedDocRefreshOptions.Width;
		}

		// The position is captured before any page is reset so it can be put back after the
		// content size is recomputed.
		Object position = savePosition();

		if ((options & PagedDocRefreshOptions.Width) != 0) { // first reset pages
			paneManager().resetPageNumber(pageNumber);
		}

		if ((options & PagedDocRefreshOptions.ImageStore) != 0) {
			imageStore().removeImagesForPageNumber(pageNumber);
		}

		// The snapshotter is paused only when cached images or widths change, and resumed after
		// the main web view is refreshed.
		boolean shouldRefreshWebViews = ((options & (PagedDocRefreshOptions.ImageStore | PagedDocRefreshOptions.Width)) != 0);

		if (shouldRefreshWebViews) {
			pauseSnapshotter();
		}

		if (dataSource() != null) {
			
			// The visible web view is refreshed only when the updated page is the one on screen.
			if (pageNumber == pageNumber()) {
				refreshMainWebViewWithOptions(options);
			}
			if (shouldRefreshWebViews) {
				runSnapshotter();
			}

			if ((options & PagedDocRefreshOptions.Width) != 0) { // repeat for changes to bounds
				refreshContentSize();
				// The saved position is restored only when the refreshed page comes before the
				// current one; otherwise the position is left as the refresh leaves it.
				if (pageNumber < this.pageNumber) {
					restorePosition(position);
				}
			}

		}

	}

	public void refreshAllPagesWithOptions(int options) {

		// 0 means refresh everything
		if (options == 0) {
			options = PagedDocRefreshOptions.Content | PagedDocRefreshOptions.ImageStore | PagedDocRefreshOptions.Width;
		}

		// don't allow refreshing width if the pane manager can't change width
		if (!paneManager.canChangeWidth()) {
			options &= ~PagedDocRefreshOptions.Width;
		}

		Object position = savePosition();

		if ((options & PagedDocRefreshOptions.Width) != 0) { // first reset pages
			paneManager().resetAllPages();
		}

		// Unlike refreshPageNumber, a missing image store is tolerated here.
		if ((imageStore() != null) && ((options & PagedDocRefreshOptions.ImageStore) != 0)) {
			imageStore().removeAllImages();
		}

		boolean shouldRefreshWebViews = ((options & (PagedDocRefreshOptions.ImageStore | PagedDocRefreshOptions.Width)) != 0);

		if (shouldRefreshWebViews) {
			pauseSnapshotter();
		}

		if (dataSource() != null) {

			refreshMainWebViewWithOptions(options);

			if (shouldRefreshWebViews) {
				runSnapshotter();
			}

			if ((options & PagedDocRefreshOptions.Width) != 0) { // repeat for changes to bounds
				refreshContentSize();
				// Here the position is always restored, since all pages were reset.
				restorePosition(position);
			}
		}
	}

	// Private

	private void registerFontSizeLoadEvent() {
		// Registered for both foreground and background HTML events.
		addActionForControlEvents(this, "setFontSizeOnLoad", EVENT_FOREGROUND_HTML | EVENT_BACKGROUND_HTML);
	}

	/**
	 * Inserts a script element carrying the current size right after the body tag; markup without
	 * a body tag, or an unset size, is left unchanged.
	 */
	private void setFontSizeOnLoad(StringBuilder contentBuilder) {

		float currentFontSize = fontSize();
		if (currentFontSize != 0) {

			Matcher m = bodyInsertRegEx.matcher(contentBuilder);
			if (m.find()) {

				String script = String.format(Locale.US, fontSizeScriptString(), currentFontSize);
				contentBuilder.insert(m.end(), String.format("<script>%s</script>", script));

			}

		}

	}

	private void setFontSize(float fontSize, WebView webView) {

		if (fontSize == 0) // don't change the font
			return;

		// Locale.US keeps a dot as the decimal separator, which JavaScript needs whatever the
		// device locale.
		String jsString = String.format(Locale.US, fontSizeScriptString(), fontSize);
		webView.evaluateJavaScriptFromString(jsString, null);

	}

	private void refreshMainWebViewWithOptions(int options) {

		// refresh the content, or else just lay the current web view out again
		if ((options & PagedDocRefreshOptions.Content) != 0) {
	        refreshCurrentPage();
		} else if ((options & PagedDocRefreshOptions.Width) != 0) {
			WebView webView = (WebView)currentPageView();

				// The web view's tag must hold a Number; a tag of -1 skips the re-layout, and
				// listeners of the event below are notified only after a layout.
				if (webView != null && ((Number)webView.getTag()).intValue() != -1)
				{
					Size size = new Size(getWidth(), getHeight());
					int orientation = orientationForSize(size);

					paneManager().layoutWebView(webView, size, orientation);

					sendActionsForControlEvents(67108864);
				}
		}

	}

	private void enableImageViewingForWebView(WebView webView) {

		// Only the page on screen, and only while image viewing is enabled, gets the script.
		if (webView == currentPageView) {
			if (isImageViewingEnabled()) {
				// For each figure holding an img, the script gives unnamed figures an id built
				// from their index, then, unless the figure has data-image-nozoom, adds click and
				// pinch (scale above 1.2) listeners that point a zero-size iframe at the
				// onImageClick URL ending in the figure id and remove it straight away.
				String jsString = "var figs = document.querySelectorAll('figure'); " +
						"for (var i = 0; i < figs.length; i++) { " +
						"var fig = figs[i]; " +
						"var figImages = fig.getElementsByTagName('img'); " +
						"if (figImages.length) { " +
						"var figId = fig.id; " +
						" if (figId == '') { " +
						"   figId = 'pugpigFigure'+i; " +
						"   fig.setAttribute('id',figId); " +
						" } " +
						" if (fig.getAttribute('data-image-nozoom') == null) { " +
						"   function openImage(id) { " +
						"     var iframe = document.createElement('IFRAME'); " +
						"     iframe.setAttribute('style', 'width:0px;height:0px;'); " +
						"     iframe.setAttribute('src', 'pugpig://onImageClick/'+id); " +
						"     document.documentElement.appendChild(iframe); " +
						"     iframe.parentNode.removeChild(iframe); " +
						"     iframe = null; " +
						"   } " +
						"   fig.addEventListener('gesturechange', function(e) { " +
						"     e.preventDefault(); " +
						"     if (e.scale > 1.2) openImage(this.id); " +
						"   }, true); " +
						"   fig.addEventListener('click', function(e){ " +
						"     e.preventDefault(); " +
						"     openImage(this.id) " +
						"   }, true); " +
						" }" +
						"}" +
						"}";

				webView.evaluateJavaScriptFromString(jsString, null);

			}
		}

	}

	// Highlights

	public int addHighlightString(String str, int color) {
		// Occurrence -1 highlights every match of the string.
		return addHighlightString(str, color, -1);
	}

	public int addHighlightString(String str, int color, int occurrence) {

		ArrayList someHighlights = highlights();
		if (someHighlights == null) {
			someHighlights = new ArrayList();
			setHighlights(someHighlights);
		}

		// Ids are 1-based list positions: with two highlights queued the new one gets 3. The list
		// is cleared after each load, so numbering starts again at 1.
		int idNum = someHighlights.size() + 1;
		Highlight highlight = new Highlight().initWithString(str, color, occurrence, idNum);

		someHighlights.add(highlight);

		// We have highlights, so make sure we're registered to show them
		registerHighlightingEvents();

		return idNum;

	}
	
	public void focusHighlight(int color, int idNum, int occurrence, boolean animated) {

		// The class must match the one addHighlightingOnLoad gave: for a highlight of all matches
		// the number after the dash is the match's index, but for a single chosen occurrence it is
		// always 0.
		String className = String.format(Locale.US, "kgHLID%d-%d", idNum, occurrence);
        String cssColor = Highlight.transparentCssColorFromColor(color);

		// Clear the style on all <mark> elements, then colour the focused highlight

        String jsString = String.format(Locale.US, "var oldmarks = document.getElementsByTagName('mark');" +
                        "for (i = 0; i < oldmarks.length; i++) {" +
                        "oldmarks[i].setAttribute('style','');" +
                        "}" +
                        "var newmarks = document.getElementsByClassName('%s');" +
                        "for (i = 0; i < newmarks.length; i++) {" +
                        "newmarks[i].setAttribute('style','background-color:%s;');" +
                        "}",
                className, cssColor);

        // Three scripts run in sequence through callbacks: restyle the marks, read the position of
        // the middle matching mark, then scroll to it; each later step is skipped when there is no
        // current page view by the time the result arrives.
        evaluateScript(jsString, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

                if (currentPageView != null) {
                    // Get the position of the middle highlight element
                    DocumentPaneManagement pm = paneManager();

                    // The middle element is els[floor((n-1)/2)], index 1 of 4 marks; the result
                    // comes back as the text left,top in document coordinates.
                    String jsScript = String.format(Locale.US,
                            "var els = document.getElementsByClassName('%s');" +
                                    "var el = els[Math.floor((els.length-1)/2)];" +
                                    "var rect = el.getBoundingClientRect();" +
                                    "var left = rect.left + document.body.scrollLeft;" +
                                    "var KGtop = rect.top + document.body.scrollTop;" +
                                    "left + ',' + KGtop",
                            className);

                    evaluateScript(jsScript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                            if (currentPageView != null) {
                                ArrayList<String> xyComponents = StringUtils.componentsSeparatedByString(value, ",");

                                Point newPoint = new Point(-1, -1);
                                // Anything other than two comma-separated values leaves the point
                                // at (-1,-1) and nothing moves.
                                if (xyComponents != null && xyComponents.size() == 2) {
                                    newPoint.x = StringUtils.stringFloatValue(xyComponents.get(0));
                                    newPoint.y = StringUtils.stringFloatValue(xyComponents.get(1));

                                    if (newPoint.x != -1) {

                                        // Set the page number
                                        int localPageNum = (int) Math.floor(newPoint.x / getWidth());

                                        int pageNum = pageNumber();
                                        int orientation = orientationForSize(new Size(getWidth(), getHeight()));

                                        // Check the local page lies within this page's panes
                                        int pagesInSection = pm.widthForPageNumber(pageNum, orientation);

                                        if (localPageNum >= 0 && localPageNum < pagesInSection)
                                        {
                                            int fullPaneNumber = pm.paneForPageNumber(pageNum, orientation);
                                            setPaneNumber(fullPaneNumber + localPageNum, animated);
                                        }

                                    }

                                    if (PagedDocControlEx.this.isScrollEnabled()) {

                                        // Make sure the scroll position is to the highlighted object, so it does not get missed if it is at the bottom of the screen
                                        int margin = (int) (getHeight() / mainWebView.getScale() / 2.0f);

                                        String scrollScript = String.format(Locale.US,
                                                "var els = document.getElementsByClassName('%s');" +
                                                        "var el = els[Math.floor((els.length-1)/2)];" +
                                                        "var rect = el.getBoundingClientRect();" +
                                                        "var KGtop = rect.top + document.body.scrollTop;" +
                                                        "KGtop -= %d;" +
                                                        "if (KGtop > 0) window.scrollTo(document.body.scrollLeft, KGtop);",
                                                className, margin);

                                        evaluateScript(scrollScript, null);
                                    }

                                }
                            }
                        }
                    });
                }
            }
        });
	}

	private void pageUpdateNotification(Notification notification) {

		if (dataSource != null) {

			// The user info carries the updated page's URL under url; a URL the data source does
			// not know gives -1 and is ignored, and a match refreshes that page with options 0,
			// meaning everything.
			URL pageUrl = (URL)notification.userInfo().objectForKey("url");

			int pageNumber = dataSource().pageNumberForURL(pageUrl);
			if (pageNumber != -1) {
				refreshPageNumber(pageNumber, 0);
			}

		}

	}

	// Highlighting has to be added on load via addHighlightingOnLoad and then enabled once loaded

	public void registerHighlightingEvents() {
		// Inject the highlight markup into the loading document
		addActionForControlEvents(this, "addHighlightingOnLoad", EVENT_FOREGROUND_HTML);
		// Add the custom class to enable the selector after the snapshot
        addActionForControlEvents(this, "enableHighlightingAfterSnapshot", EVENT_PAGE_READY);
	}

	/**
	 * Wraps each queued highlight's matches in mark tags carrying an id class and a colour class,
	 * then adds one style rule per colour that got marks. The rules apply only under
	 * body.kgHighlightsEnabled, so marks stay unstyled until enableHighlightingAfterSnapshot adds
	 * that class on page ready.
	 */
	public void addHighlightingOnLoad(StringBuilder contentBuilder) {

		Dictionary numForColors = new Dictionary();

		ArrayList currentHighlights = highlights();

		if (currentHighlights != null) {	

			if (currentHighlights.size() != 0) { // don't do anything if there's none to add
                for (int idx = 0; idx < currentHighlights.size(); idx++) {

                    Highlight currentHighlight = (Highlight)currentHighlights.get(idx);

                    int idNum = currentHighlight.idNumber();
                    String cssColor = currentHighlight.cssColor();
                    int colorNum;
                    // A colour not yet recorded gets a number from the identity hash of its
                    // string; it is recorded only if markers were actually inserted, so colours
                    // with no matches get no style rule.
                    if (numForColors.objectForKey(cssColor) == null) {
                         colorNum = System.identityHashCode(cssColor);
                    } else {
                        colorNum = (int)(Integer)numForColors.objectForKey(cssColor);
                    }

                    String colorClass =  String.format("kgHLC%08X", colorNum);

                    // The searcher scans a copy of the markup taken before this highlight's
                    // markers, so its ranges are offsets into that copy; insertShift counts the
                    // characters added since, mapping them into the growing builder.
                    MarkupSearcher searcher = (MarkupSearcher) new MarkupSearcher().initWithNeedle(currentHighlight.string(), contentBuilder.toString());

                    int occurrence = currentHighlight.occurrence();
                    int counter = 0;
                    int[] insertShift = { 0 };

                    ArrayList ranges;
                    while ((ranges = searcher.nextMatch()) != null) {
                        // With occurrence -1 every match is marked and numbered by counter;
                        // otherwise only the match whose counter equals occurrence is marked,
                        // numbered 0, and the search stops.
                        if (counter == occurrence || occurrence == -1) {

                            String className = StringUtils.machineFormat("kgHLID%d-%d %s", idNum, occurrence == -1 ? counter : 0, colorClass);

                            insertHighlightMarkers(contentBuilder, ranges, className, insertShift);
                            if (occurrence != -1)
                                break;

                        }
                        counter++;
                    }

                    if (insertShift[0] != 0) {
                        numForColors.setObject(colorNum, cssColor);
                    }

                }

                // add a style rule for each highlight colour before </html>
                int htmlEndPos = contentBuilder.lastIndexOf("</html>");
                // Without a closing html tag no style block is added.
                if (htmlEndPos != -1) {

                    StringBuilder cssClasses = new StringBuilder();

                    cssClasses.append("<style>");
                    for (String cssColor : numForColors.allKeys()) {
                        int colorNum = (int)(Integer)numForColors.objectForKey(cssColor);
                        String colorClass =  String.format("kgHLC%08X", colorNum);
                        cssClasses.append(String.format("body.kgHighlightsEnabled mark.%s { background-color:%s; }", colorClass, cssColor));
                    }
                    cssClasses.append("</style>");

                    contentBuilder.insert(htmlEndPos, cssClasses);
                }
            }
		}

        // Clearing the list means each added highlight is inserted into a single load only.
        setHighlights(null);
	}

	public void enableHighlightingAfterSnapshot(WebView webView) {
		// Appends the enabling class to the body's existing classes, which turns on the style
		// rules added at load.
		String highlightJSString = "var bodyClass = document.body.getAttribute('class');document.body.setAttribute('class',bodyClass+' kgHighlightsEnabled');";
		evaluateScript(highlightJSString, null);
	}

    /**
     * Each range holds a start and end offset; the opening tag goes in at start plus shift and the
     * closing tag at end plus the grown shift, so ranges must run in ascending order. With a
     * 30-character opening tag, range {5,9} and shift 0, the tag goes at 5, the closing tag at 39,
     * and shift ends at 37.
     */
    public void insertHighlightMarkers(StringBuilder contentBuilder, ArrayList ranges, String className, int[] shift) {
        String markString =  String.format("<mark class='%s'>", className);
        int len = markString.length();
        for (int i = 0 ; i < ranges.size(); i++) {
            int[] components = (int[])ranges.get(i);
            contentBuilder.insert(shift[0]+ components[0], markString);
            shift[0] += len;
            contentBuilder.insert(shift[0]+components[1], "</mark>");
            // 7 is the length of the closing mark tag.
            shift[0] +=7;
        }
    }

}
