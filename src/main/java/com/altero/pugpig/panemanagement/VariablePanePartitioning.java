/*
 * Splits each document page into one or more horizontal panes, with separate width tables for
 * orientation 2 and for every other orientation value. A page's width is the number of panes it
 * spans, measured from its web view in layoutWebView. Zero means the page is not yet measured and
 * counts as one pane. Each width change rebuilds that orientation's flat pane table, which maps
 * every pane back to its page and offset, and writes all widths to a cache file. Snapshots are
 * taken one pane at a time through delayed calls, each image stored under a variant keyed by
 * orientation and offset.
 */
package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class VariablePanePartitioning implements DocumentPaneManagement {
	protected DocumentImageStore imageStore;
	protected DocumentDataSource dataSource;
	protected int numberOfPages;
	protected String cachePath;
	/**
	 * Indexed by page number; each entry holds the page's measured width and the index of its
	 * first pane in portraitPanes.
	 */
	protected DocumentPageReference[] portraitPages;
	protected DocumentPageReference[] landscapePages;
	/**
	 * Indexed by pane number; each entry holds its page and its offset within that page, and the
	 * table is rebuilt whenever a portrait width changes.
	 */
	protected DocumentPaneReference[] portraitPanes;
	protected DocumentPaneReference[] landscapePanes;
	/**
	 * Kept equal to the length of portraitPanes, which is the sum of max(width, 1) over all pages.
	 */
	protected int portraitPaneCount;
	protected int landscapePaneCount;
	/**
	 * Delay handed to Dispatch before each snapshot is taken.
	 */
	protected float snapshotDelayTime;

	// Initialisation

	public Object init() {
		return this;
	}

	/**
	 * A path starting with a slash is used as the cache file as it stands. Any other value becomes
	 * a file with a pagewidths- prefix inside the caches directory.
	 */
	public Object initWithPath(String path) {
		if (path.startsWith("/")) {
			this.setCachePath(path);
		} else {
			this.setCachePath(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(),
					String.format("pagewidths-%s", path)));
		}

		return this;
	}

	// Document image store

	public void setImageStore(DocumentImageStore imageStore) {
		this.imageStore = imageStore;
	}

	public DocumentImageStore imageStore() {
		return this.imageStore;
	}

	// Data source

	public void setDataSource(DocumentDataSource dataSource) {
		// Setting the same source again is ignored, so stored widths aren't rebuilt. A new source
		// rebuilds both tables for its page count, or for zero pages when null, and reloads widths
		// from the cache file.
		if (this.dataSource != dataSource) {
			this.dataSource = dataSource;
			this.setNumberOfPages(this.dataSource != null ? this.dataSource.numberOfPages() : 0);
			this.resetAllWidthsAndReload(true);
		}
	}

	public DocumentDataSource dataSource() {
		return this.dataSource;
	}

	// Pane management

	public boolean canChangeWidth() {
		return true;
	}

	public boolean canTakeForegroundSnapshots() {
		return false;
	}

	public boolean isVerticalLayout() {
		return false;
	}

	// Private setters / getters

	private void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	private int numberOfPages() {
		return this.numberOfPages;
	}

	private void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	private String cachePath() {
		return this.cachePath;
	}

	private void setPortraitPages(DocumentPageReference[] portraitPages) {
		this.portraitPages = portraitPages;
	}

	private DocumentPageReference[] portraitPages() {
		return this.portraitPages;
	}

	private void setLandscapePages(DocumentPageReference[] landscapePages) {
		this.landscapePages = landscapePages;
	}

	private DocumentPageReference[] landscapePages() {
		return this.landscapePages;
	}

	private void setPortraitPanes(DocumentPaneReference[] portraitPanes) {
		this.portraitPanes = portraitPanes;
	}

	private DocumentPaneReference[] portraitPanes() {
		return this.portraitPanes;
	}

	private void setLandscapePanes(DocumentPaneReference[] landscapePanes) {
		this.landscapePanes = landscapePanes;
	}

	private DocumentPaneReference[] landscapePanes() {
		return this.landscapePanes;
	}

	private void setPortraitPaneCount(int portraitPaneCount) {
		this.portraitPaneCount = portraitPaneCount;
	}

	private int portraitPaneCount() {
		return this.portraitPaneCount;
	}

	private void setLandscapePaneCount(int landscapePaneCount) {
		this.landscapePaneCount = landscapePaneCount;
	}

	private int landscapePaneCount() {
		return this.landscapePaneCount;
	}

	private void setSnapshotDelayTime(float snapshotDelayTime) {
		this.snapshotDelayTime = snapshotDelayTime;
	}

	private float snapshotDelayTime() {
		return this.snapshotDelayTime;
	}

	// Page management

	public int numberOfPanesInOrientation(int orientation) {
		// TODO -- how to tell if landscape or portrait?
		return orientation == 2 ? this.portraitPaneCount : this.landscapePaneCount;
	}

	/**
	 * An index outside the current pane table throws, and the same holds for the other lookups by
	 * index here.
	 */
	public int pageForPaneNumber(int paneNumber, int orientation) {
		// TODO -- how to tell if landscape or portrait?
		return orientation == 2 ? this.portraitPanes[paneNumber].page
				: this.landscapePanes[paneNumber].page;
	}

	public int paneForPageNumber(int pageNumber, int orientation) {
		// TODO -- how to tell if landscape or portrait?
		return orientation == 2 ? this.portraitPages[pageNumber].pane
				: this.landscapePages[pageNumber].pane;
	}

	public boolean canScrollPageNumber(int pageNumber, int orientation) {
		// Only pages spanning a single pane, or not yet measured, report true.
		return this.widthForPageNumber(pageNumber, orientation) <= 1;
	}

	// Web view delegate

	// If the width needs to be set this returns false and will be called again
	// once the width is set
	public boolean layoutWebView(WebView webView, Size oldSize, int orientation) {
		// The web view's tag is read as its page number.
		int pageNumber = ((Number) webView.getTag()).intValue();

		if (this.numberOfPages == 0 || pageNumber < 0 || pageNumber >= this.numberOfPages)
			return false;

		// A first layout with zero old width, or a page already measured, only applies the stored
		// width as a spacer and asks for nothing more.
		if (oldSize.width == 0 || this.isWidthSetForPageNumber(pageNumber, orientation)) {
			this.setContentWidth(this.widthForPageNumber(pageNumber, orientation), webView);

			return false;
		}

		// Measuring waits until the view's width has settled to the old size; false here means the
		// caller calls again later.
		if (webView.getWidth() != oldSize.width)
			return false;

		Point offset = webView.contentOffset();

		// The previous spacer is removed first so the measured scroll width reflects only the
		// content.
		this.setContentWidth(-1, webView);

		// Rounded up so a partial last screen gets its own pane, e.g. scrollWidth 2500 over
		// innerWidth 1000 gives 2.5, stored as 3 panes.
		int panes = (int) Math.ceil(StringUtils.stringFloatValue(webView
				.stringByEvaluatingJavaScriptFromString("document.body.scrollWidth/window.innerWidth")));

		this.setWidth(panes, pageNumber, orientation);

		// The spacer pads the content to exactly that many screens wide. The saved scroll offset
		// is then put back, since changing the content width can move it.
		this.setContentWidth(panes, webView);

		webView.setContentOffset(offset);

		return true;
	}

	public void displayWebView(WebView webView, int paneNumber, Size size, int orientation) {
		int page;
		int offset;

		// Vertical layout stacks a page's panes downward by offset, while horizontal layout gives
		// each pane its own column with no vertical offset. Either way the content is then
		// scrolled sideways to the pane's offset.
		if (this.isVerticalLayout()) {
			page = this.pageForPaneNumber(paneNumber, orientation);
			offset = this.offsetForPaneNumber(paneNumber, orientation);
		} else {
			page = paneNumber;
			offset = 0;
		}

		// Example: vertical layout, pane at page 2 offset 1 with size 1000x700, gets origin (2000,
		// 700).
		ViewUtils.setViewFrame(webView,
				new Rect(page * size.width, offset * size.height, size.width, size.height));

		this.scrollToOffset(this.offsetForPaneNumber(paneNumber, orientation), webView, size, orientation);
	}

	public void takeSnapshotsForWebView(WebView webView, Size size, int orientation,
			SnapshotProgressCallback progressCallback, SnapshotCompletionCallback completionCallback) {
		int pageNumber = ((Number) webView.getTag()).intValue();
		boolean scheduledOK;

		// Invalid pages or a mismatched interface orientation skip scheduling, and completion is
		// still called so the caller learns the run is over.
		if (pageNumber < 0 || pageNumber >= this.numberOfPages
				|| !this.interfaceOrientationMatchesOrientation(orientation)) {
			scheduledOK = false;
		} else {
			scheduledOK = this.scheduleSnapshotsForPageNumber(pageNumber, webView, size, orientation, progressCallback,
					completionCallback);
		}

		if (!scheduledOK)
			completionCallback.run(webView);
	}

	public boolean hasSnapshotsForPageNumber(int pageNumber, int orientation) {
		// Only the variant of the page's last pane is checked, e.g. width 3 in orientation 2 looks
		// for "2-2".
		String variant = this.variantFromOrientation(orientation,
				this.widthForPageNumber(pageNumber, orientation) - 1);

		return this.imageStore.hasImageForPageNumber(pageNumber, variant);
	}

	public Bitmap snapshotForPaneNumber(int paneNumber, int orientation, int scale) {
		int pageNumber = this.pageForPaneNumber(paneNumber, orientation);
		int offset = this.offsetForPaneNumber(paneNumber, orientation);
		String variant = this.variantFromOrientation(orientation, offset);

		return this.imageStore.imageForPageNumber(pageNumber, variant, scale);
	}

	public void resetPageNumber(int pageNumber) {
		// Clears the width in orientation 1 and in orientation 2. Each call that changes a width
		// saves the cache and rebuilds that orientation's panes.
		this.setWidth(0, pageNumber, 1);
		this.setWidth(0, pageNumber, 2);
	}

	public void resetAllPages() {
		// Rebuilds both tables with every width zero and skips the cache reload; the next line
		// writes those zeros over the cache file.
		this.resetAllWidthsAndReload(false);
		this.saveWidthsToDiskCache();
	}

	public int paneFromFragment(String fragment, WebView webView, Size size, int orientation) {
		int pageNumber = ((Number) webView.getTag()).intValue();

		// Fragments resolve only on measured pages, so the offset check below compares against a
		// real width.
		if (pageNumber < 0 || pageNumber >= this.numberOfPages
				|| !this.isWidthSetForPageNumber(pageNumber, orientation)) {
			return -1;
		}

		// Escape the fragment so it stays inside the JavaScript string literal
		String escapedFragment = fragment != null ? fragment.replace("\\", "\\\\").replace("'", "\\'") : null;
		// The script returns the element's horizontal document position in screen widths, or -1
		// when no element has that id.
		float fragmentPageNumber = StringUtils.stringFloatValue(webView.stringByEvaluatingJavaScriptFromString(

				String.format("var el = document.getElementById('%s'); "
						+ "el == null ? - 1 : ((el.getBoundingClientRect().left + document.body.scrollLeft) / window.innerWidth)",
						escapedFragment)));
		int fragmentPageOffset = (int) Math.floor(fragmentPageNumber);

		// Example: position 2.3 floors to offset 2, which on a page three panes wide is the page's
		// first pane plus 2. A result of -1, or an offset of 3 or more, gives -1.
		if (fragmentPageOffset >= 0 && fragmentPageOffset < this.widthForPageNumber(pageNumber, orientation)) {
			return this.paneForPageNumber(pageNumber, orientation) + fragmentPageOffset;
		} else {
			return -1;
		}
	}

	/**
	 * Negative panes pass through unchanged.
	 */
	public float fractionalPageFromPane(float pane, int orientation) {
		if (pane < 0)
			return pane;

		// The fraction is kept only on a page's last pane, so positions within earlier panes of a
		// page report the whole page number.
		final int iPane = (int) pane;

		int page;
		int offset;
		int width;

		if (orientation == 2) {
			page = this.portraitPanes[iPane].page;
			offset = this.portraitPanes[iPane].offset;
			width = Math.max(this.portraitPages[page].width, 1);
		} else {
			page = this.landscapePanes[iPane].page;
			offset = this.landscapePanes[iPane].offset;
			width = Math.max(this.landscapePages[page].width, 1);
		}

		// Example: pane 4.5, where pane 4 is offset 2 of page 1 with width 3, gives 1.5; had it
		// been offset 0 the result would be 1.
		return offset == width - 1 ? page + (pane - iPane) : page;
	}

	// State

	public Object persistentStateForPaneNumber(int paneNumber, int orientation) {
		Object result;

		// With no pages the tables are empty, so null is returned instead of indexing into them.
		if (this.numberOfPages == 0) {
			result = null;
		} else {
			int pageNumber = this.pageForPaneNumber(paneNumber, orientation);
			int offset = this.offsetForPaneNumber(paneNumber, orientation);
			int width = this.widthForPageNumber(pageNumber, orientation);
			Dictionary stateDict = new Dictionary();

			// The width is saved so the offset can be rescaled if the page is later measured
			// differently.
			stateDict.setInteger(pageNumber, "page");
			stateDict.setInteger(offset, "offset");
			stateDict.setInteger(width, "width");

			result = stateDict;
		}

		return result;
	}

	public int paneFromPersistentState(Object state, int orientation) {
		// Expects the Dictionary shape written by persistentStateForPaneNumber.
		Dictionary stateDict = (Dictionary) state;

		int pageNumber = stateDict.integerForKey("page");
		int offset = stateDict.integerForKey("offset");
		int width = stateDict.integerForKey("width");
		int offsetInPage;

		// The offset is mapped proportionally onto the page's current width and rounded to
		// nearest. For example, offset 2 of width 5 is 0.5, which on a width-3 page gives
		// floor(0.5 * 2 + 0.5) = 1.
		if (width > 1) {
			float floatOffset = (float) offset / (width - 1);
			offsetInPage = (int) Math.floor(floatOffset * (this.widthForPageNumber(pageNumber, orientation) - 1)
					+ 0.5f);
		} else {
			offsetInPage = 0;
		}

		return this.paneForPageNumber(pageNumber, orientation) + offsetInPage;
	}

	// Page geometry

	public int offsetForPaneNumber(int paneNumber, int orientation) {
		// TODO -- how to tell if landscape or portrait?
		return orientation == 2 ? this.portraitPanes[paneNumber].offset
				: this.landscapePanes[paneNumber].offset;
	}

	/**
	 * Unmeasured pages (width 0) report one pane.
	 */
	public int widthForPageNumber(int pageNumber, int orientation) {
		// TODO -- how to tell if landscape or portrait?
		return orientation == 2 ? Math.max(this.portraitPages[pageNumber].width, 1)
				: Math.max(this.landscapePages[pageNumber].width, 1);
	}

	public boolean isWidthSetForPageNumber(int pageNumber, int orientation) {
		// TODO -- how to tell if landscape or portrait?
		return orientation == 2 ? this.portraitPages[pageNumber].width > 0
				: this.landscapePages[pageNumber].width > 0;
	}

	/**
	 * An unchanged width does nothing. Otherwise the cache is rewritten and this orientation's
	 * pane table is rebuilt.
	 */
	public void setWidth(int width, int pageNumber, int orientation) {
		// TODO -- how to tell if landscape or portrait?
		boolean portrait = (orientation == 2);
		DocumentPageReference[] pages = portrait ? this.portraitPages : this.landscapePages;

		if (pages[pageNumber].width != width) {
			pages[pageNumber].width = width;

			this.saveWidthsToDiskCache();

			if (portrait) {
				if (this.portraitPanes != null)
					this.portraitPanes = null;
				// The count is taken first because it sizes the new pane array;
				// createPanesFromPages also rewrites each page's first-pane index.
				this.portraitPaneCount = this.countPanesForPages(pages);
				this.portraitPanes = this.createPanesFromPages(pages, this.portraitPaneCount);
			} else {
				if (this.landscapePanes != null)
					this.landscapePanes = null;
				this.landscapePaneCount = this.countPanesForPages(pages);
				this.landscapePanes = this.createPanesFromPages(pages, this.landscapePaneCount);
			}
		}
	}

	private DocumentPageReference[] createPages() {
		// Each slot is written through directly, so this relies on newInstance returning populated
		// elements.
		DocumentPageReference[] pages = (DocumentPageReference[]) ArrayUtils.newInstance(DocumentPageReference.class,
				this.numberOfPages);

		for (int i = 0; i < this.numberOfPages; i++) {
			// With every width zero, each page is one pane, so page i starts at pane i.
			pages[i].pane = i;
			pages[i].width = 0;
		}

		return pages;
	}

	private int countPanesForPages(DocumentPageReference[] pages) {
		int panes = 0;

		// Example: widths {0, 3, 1} count as 1 + 3 + 1 = 5 panes.
		for (int i = 0; i < this.numberOfPages; i++) {
			panes += Math.max(pages[i].width, 1);
		}

		return panes;
	}

	private DocumentPaneReference[] createPanesFromPages(DocumentPageReference[] pages, int paneCount) {
		DocumentPaneReference[] panes = (DocumentPaneReference[]) ArrayUtils.newInstance(DocumentPaneReference.class,
				paneCount);
		int pane = 0;

		// Continuing that example, the pages start at panes 0, 1 and 4, and panes 1 to 3 map to
		// page 1 with offsets 0 to 2.
		for (int i = 0; i < this.numberOfPages; i++) {
			pages[i].pane = pane;

			int width = Math.max(pages[i].width, 1);

			for (int offset = 0; offset < width; offset++) {
				panes[pane].page = i;
				panes[pane].offset = offset;
				pane++;
			}
		}

		return panes;
	}

	private void resetAllWidthsAndReload(boolean reload) {
		if (this.portraitPages != null)
			this.portraitPages = null;
		if (this.landscapePages != null)
			this.landscapePages = null;
		this.setPortraitPages(this.createPages());
		this.setLandscapePages(this.createPages());

		// Cached widths are loaded before counting so the pane tables reflect them.
		if (reload)
			this.loadWidthsFromDiskCache();

		if (this.portraitPanes != null)
			this.portraitPanes = null;
		if (this.landscapePanes != null)
			this.landscapePanes = null;
		this.setPortraitPaneCount(this.countPanesForPages(this.portraitPages));
		this.setLandscapePaneCount(this.countPanesForPages(this.landscapePages));
		this.setPortraitPanes(this.createPanesFromPages(this.portraitPages, this.portraitPaneCount));
		this.setLandscapePanes(this.createPanesFromPages(this.landscapePages, this.landscapePaneCount));
	}

	private void saveWidthsToDiskCache() {
		if (this.cachePath == null)
			return;

		// File layout is all portrait widths, then all landscape widths, four bytes each, e.g. 10
		// pages write 80 bytes.
		int[] widths = new int[this.numberOfPages * 2];

		for (int i = 0; i < this.numberOfPages; i++)
			widths[i] = this.portraitPages[i].width;
		for (int i = 0; i < this.numberOfPages; i++)
			widths[this.numberOfPages + i] = this.landscapePages[i].width;

		DataUtils.writeToFile(DataUtils.dataWithBytes(widths, this.numberOfPages * 2 * 4), this.cachePath);
	}

	private void loadWidthsFromDiskCache() {
		if (this.cachePath == null)
			return;

		byte[] data = DataUtils.dataWithContentsOfFile(this.cachePath);

		if (data == null)
			return;
		// A file from a document with a different page count is ignored, leaving every width at
		// zero.
		if (data.length / 2 / 4 != this.numberOfPages)
			return;

		int[] widths = DataUtils.intArrayFromData(data);

		for (int i = 0; i < this.numberOfPages; i++)
			this.portraitPages[i].width = widths[i];
		for (int i = 0; i < this.numberOfPages; i++)
			this.landscapePages[i].width = widths[this.numberOfPages + i];
	}

	// Private snapshots

	private String variantFromOrientation(int orientation, int offset) {
		// Offset 0 keeps the bare orientation as its variant, e.g. "2", while later panes add the
		// offset, e.g. "2-1".
		return offset != 0 ? StringUtils.machineFormat("%d-%d", orientation, offset) : Integer.toString(orientation);
	}

	private boolean scheduleSnapshotsForPageNumber(int pageNumber, WebView webView, Size size, int orientation,
			SnapshotProgressCallback progressCallback, SnapshotCompletionCallback completionCallback) {
		int pageWidth = this.widthForPageNumber(pageNumber, orientation);
		int pageOffset;
		boolean foundOne = false;

		// Finds the first offset on the page with no stored image.
		for (pageOffset = 0; pageOffset < pageWidth; pageOffset++) {
			String variant = this.variantFromOrientation(orientation, pageOffset);

			if (!this.imageStore.hasImageForPageNumber(pageNumber, variant)) {
				foundOne = true;
				break;
			}
		}

		if (foundOne) {
			// Progress reports the offset about to be taken with false; after capture it is
			// reported again with true.
			progressCallback.run(pageOffset, false);

			// takeSnapshotWithParms is invoked by name after the delay, with its arguments packed
			// in the order it unpacks them.
			Dispatch.performSelectorAfterDelay(
					this,
					"takeSnapshotWithParms",
					new ArrayList<Object>(Arrays.asList(webView, size, orientation, pageNumber, pageOffset,
							progressCallback, completionCallback)), this.snapshotDelayTime);
		}

		return foundOne;
	}

	/**
	 * Each run captures one pane and calls scheduleSnapshotsForPageNumber again. The chain
	 * continues until every offset of the page has an image, then completion runs.
	 */
	private void takeSnapshotWithParms(ArrayList parms) {
		/*
		 * (
		 * webView,
		 * size,
		 * orientation,
		 * pageNumber,
		 * pageOffset,
		 * progressCallback,
		 * completionCallback
		 * )
		 */
		WebView webView = (WebView) parms.get(0);
		Size size = (Size) parms.get(1);
		int orientation = ((Number) parms.get(2)).intValue();
		int pageNumber = ((Number) parms.get(3)).intValue();
		int pageOffset = ((Number) parms.get(4)).intValue();
		SnapshotProgressCallback progressCallback = (SnapshotProgressCallback) parms.get(5);
		SnapshotCompletionCallback completionCallback = (SnapshotCompletionCallback) parms.get(6);
		int webViewPageNumber = ((Number) webView.getTag()).intValue();
		boolean foundOne = false;

		// If the web view now shows another page or the orientation no longer matches, the run
		// stops and completion is called.
		if (webViewPageNumber == pageNumber && this.interfaceOrientationMatchesOrientation(orientation)) {
			Point oldOffset = webView.contentOffset();

			this.scrollToOffset(pageOffset, webView, size, orientation);

			// The capture rect starts at x = pageOffset * width, the position just scrolled to,
			// and the previous scroll position is restored afterwards.
			Bitmap image = webView.getImageFromViewInRect(new Rect(pageOffset * size.width, 0, size.width, size.height));

			webView.setContentOffset(oldOffset);

			String variant = this.variantFromOrientation(orientation, pageOffset);

			this.imageStore.saveImage(image, pageNumber, variant);

			progressCallback.run(pageOffset, true);

			foundOne = this.scheduleSnapshotsForPageNumber(pageNumber, webView, size, orientation, progressCallback,
					completionCallback);
		}

		if (!foundOne)
			completionCallback.run(webView);
	}

	// WebView / orientation management

	private void scrollToOffset(int offset, WebView webView, Size size, int orientation) {
		// TODO -- how to tell if landscape or portrait?
		Point contentOffset = new Point(offset * size.width, 0);

		webView.setContentOffset(contentOffset);
	}

	private void setContentWidth(int panes, WebView webView) {
		String javaScript;
		// A count of -1 only removes the spacer. Any other count removes an existing spacer before
		// appending a new one, so repeated calls don't stack spacers.
		if (panes != -1) {
			String addDiv = "%s div = document.createElement('div'); div.id='KGContentWidth'; div.setAttribute('style',%s); document.body.appendChild(div); true;";
			String removeDiv = "var div = document.getElementById('KGContentWidth'); if (div) document.body.removeChild(div); true;";
			// The spacer is absolutely positioned at the top left, one pixel high and transparent,
			// so it widens the scrollable area without showing.
			String divContent = "'position:absolute;top:0;left:0;height:1px;margin:0;padding:0;width:' + (%d * window.innerWidth) + 'px;background-color:transparent;'";

			javaScript = StringUtils.machineFormat(addDiv, removeDiv,
					StringUtils.machineFormat(divContent, panes));
		} else {
			javaScript = "var div = document.getElementById('KGContentWidth'); if (div) document.body.removeChild(div); true;";
		}

		webView.stringByEvaluatingJavaScriptFromString(javaScript);
	}

	private boolean interfaceOrientationMatchesOrientation(int orientation) {
		// Interface orientation 2 matches orientation 1, interface orientation 1 matches
		// orientation 2, and interface orientation 3 matches any value.
		int interfaceOrientation = Application.orientation();

		return ((interfaceOrientation == 2 && orientation == 1)
				|| (interfaceOrientation == 1 && orientation == 2) || interfaceOrientation == 3);
	}
}
