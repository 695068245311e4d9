/*
 * Walks a document's pages in order, pulling search matches one page at a time, and drives
 * highlighting of the search term in a paged control. nextSearchResult loads pages from the data
 * source through searchResultsForPageNumber, which fetches each page's markup, runs a
 * MarkupSearcher and builds SearchResult objects with plain-text snippets. The cursor fields
 * (nextPageNumber, nextIndexInPage, activePageResults) persist between calls, so results come out
 * as one forward stream. highlightResult binds the search to one control at a time by registering
 * named handlers for its events, and those handlers add the term's highlights and scroll to the
 * active result. initWithSearchTerm must run before searching, since it supplies the term, the
 * data source and the colours.
 */
package com.altero.pugpig.util;

import android.graphics.Color;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.PagedDocRefreshOptions;
import com.altero.pugpig.ui.WebView;

import java.net.URL;
import java.util.ArrayList;

public class Search implements Observable {
	/**
	 * Checked only when positive, so negative values also mean no limit; with 3, a page with ten
	 * matches yields three results.
	 */
	public int maxResultsPerPage; // 0 means no limit
	
	protected String searchTerm;
	protected DocumentDataSource dataSource;
	
	protected boolean isReady;
	protected String status;

	protected ArrayList<SearchResult> activePageResults;
	protected PagedDocControlEx activeControl;
	protected SearchResult activeResult;
	/**
	 * Number returned by the control when highlights were added on load, later passed back to
	 * focusHighlight.
	 */
	protected int activeHighlightNumber;
	/**
	 * Next page to scan; it starts at 0 and only increases, so a search makes a single forward
	 * pass.
	 */
	protected int nextPageNumber;
	protected int nextIndexInPage;
	protected int highlightColor;
	protected int activeHighlightColor;
	/**
	 * Guards highlightResult against being re-entered while it swaps controls and focuses.
	 */
	boolean highlightingInProgress = false;

	private ObservationManager om;
	public Search(){
		om = new ObservationManager(this);
	}
	/**
	 * Installs default light grey and green highlight colours and the localized no-results status,
	 * then sets isReady directly, without notifying observers, and returns itself for chaining.
	 */
	public Object initWithSearchTerm(String searchTerm, DocumentDataSource dataSource) {
		setSearchTerm(searchTerm);
		setDataSource(dataSource);
		setHighlightColor(Color.rgb(0xD8, 0xD8, 0xD8));
		setActiveHighlightColor(Color.rgb(0x51, 0xF2, 0x91));
		status = StringUtils.getLocalizedString("pugpig_label_search_noresults", "No search results found");
		isReady = true;
		return this;
	}
	
	void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	
	public String searchTerm() {
		return searchTerm; 
	}
	
	void setDataSource(DocumentDataSource dataSource) {
		this.dataSource = dataSource; 
	}
	
	DocumentDataSource dataSource() {
		return dataSource;
	}
	
	/**
	 * Resumes from the saved cursor. When the current page list is used up it is dropped, and
	 * pages load one after another, skipping any with no matches; null means every page has been
	 * scanned. Example: page 0 with two matches, page 1 with none and page 2 with one give p0#0,
	 * p0#1, p2#0, then null.
	 */
	public SearchResult nextSearchResult() {
		do {
			if (activePageResults == null) {
				// A freshly loaded page list is always read from its start.
				nextIndexInPage = 0;
				do {
					if (nextPageNumber < dataSource.numberOfPages())
						setActivePageResults(searchResultsForPageNumber(nextPageNumber++));
					else {
						return null;
					}
				} while (activePageResults.size() == 0);
			}
			if (nextIndexInPage < activePageResults.size())
				return activePageResults.get(nextIndexInPage++);
			setActivePageResults(null);
		} while (true);
	}
	
	public SearchResult previousSearchResult() {
		return null;
	}
	
	public String status() { 
		return status; 
	}
	
	public boolean isReady() {
		return isReady    ;
	}
	
	/**
	 * Wraps the assignment in will/did notifications so observers of isReady see the change.
	 */
	public void setIsReady(boolean isReady) {
		willChangeValueForKey("isReady");
		this.isReady = isReady;
		didChangeValueForKey("isReady");
		
	}
	
	void setActivePageResults(ArrayList activePageResults) {
		this.activePageResults = activePageResults; 
	  }
	  
    ArrayList activePageResults(){
		return activePageResults; 
	}

	  
	  void setActiveControl( PagedDocControlEx activeControl) {
		this.activeControl = activeControl; 
	  }
	  
	  PagedDocControlEx activeControl(){
		return activeControl;
	  }
	  
	  void setActiveResult(SearchResult activeResult) {
		this.activeResult = activeResult; 
	  }
	  
	  SearchResult activeResult(){
		  return activeResult;
	  }
	  
	  void setActiveHighlightNumber(int aHighlightNumber) {
		  activeHighlightNumber = aHighlightNumber; 
	  }
	  
	  int activeHighlightNumber(){
		  return activeHighlightNumber; 
	  }
	  
	  void setNextPageNumber(int nextPageNumber) {
		  this.nextPageNumber = nextPageNumber; 
	  }
	  
	  int nextPageNumber(){
		  return nextPageNumber; 
	  }
	  
	  void setNextIndexInPage(int nextIndexInPage) {
		  this.nextIndexInPage = nextIndexInPage; 
	  }
	  
	  int nextIndexInPage() {
		  return nextIndexInPage; 
	  }
	  
	  public void setHighlightColor(int highlightColor){
		  this.highlightColor = highlightColor; 
	  }
	  
	  public int highlightColor(){
		  return highlightColor ; 
	  }
	  
	  public void setActiveHighlightColor(int activeHighlightColor){
		  this.activeHighlightColor = activeHighlightColor; 
	  }
	  
	 public int activeHighlightColor(){
		 return activeHighlightColor ; 
	 } 
	 
	 /**
	  * Does nothing unless a control is bound; otherwise it unhooks the handlers, refreshes that
	  * control's current page content and forgets the control, so the next highlightResult treats
	  * any control as new.
	  */
	 public void clearHighlights() {
    if (activeControl != null) {		 
    	removeHighlightEvents();
    	activeControl.refreshPageNumber(activeControl.pageNumber(), PagedDocRefreshOptions.Content); 
    	setActiveControl(null);
	     }
	 }
	 
	 /**
	  * Returns true only when the control differs from the bound one, telling the caller to
	  * refresh; a nested call while one is running returns false at once.
	  */
	 boolean highlightResult(SearchResult result, PagedDocControlEx control) {
    boolean controlChanged = false;
    
    if (highlightingInProgress)
    	return controlChanged;
    
    highlightingInProgress = true;
    if (activeControl != control) {

    	// Old handlers come off before switching so the previous control stops calling back into
    	// this search.
    	removeHighlightEvents();
    	setActiveControl(control);
    	addHighlightEvents();
    	
    	controlChanged = true;
      }
      
	    // An empty result only rebinds the control; a real one becomes the active result and is
	    // focused now as well as on later snapshots.
	    if (!result.isEmptyResult()) {
	    	setActiveResult(result);
	    	focusSearchTermWhenSnapshotFinished((WebView) control.currentPageView());
	      }
	      
       highlightingInProgress = false;
       
     return controlChanged;
	}
	
	// Handlers are looked up by name; the numbers are the control's load and snapshot-finished events
	void addHighlightEvents() {
	 activeControl.addActionForControlEvents  (this, "highlightSearchTermOnLoad", 1048576);
	 activeControl.addActionForControlEvents (this, "focusSearchTermWhenSnapshotFinished", 33554432);
	}
	
	void removeHighlightEvents() {
	    if (activeControl != null) {
	    	activeControl.removeActionForControlEvents (this, "highlightSearchTermOnLoad", 1048576);
	    	activeControl.removeActionForControlEvents (this, "focusSearchTermWhenSnapshotFinished", 33554432);
	    }
	}
	
	/**
	 * Runs on page load and keeps the number the control returns for the added highlights, which
	 * focusing needs.
	 */
	void highlightSearchTermOnLoad (URL url){
	 activeHighlightNumber = activeControl.addHighlightString(searchTerm  , highlightColor);
	}
	
	/**
	 * Focuses only when the active result's page is the one showing. The focus happens at most
	 * once per highlight request, and hasScrolled is set only when a page view exists, so a
	 * snapshot finishing without a view leaves a later one to retry.
	 */
	void focusSearchTermWhenSnapshotFinished(WebView target){
	 if (activeResult != null && activeControl.pageNumber() == activeResult.pageNumber()) {
	    int indexInPage = activeResult.indexInPage();
	    if (activeControl.currentPageView() != null && !activeResult.hasScrolled())
	      activeControl.focusHighlight(activeHighlightColor, activeHighlightNumber, indexInPage, true);
	    if (activeControl.currentPageView() != null)
	      activeResult.setHasScrolled(true);
	  }
	}
	   
	String textDataForPageNumber( int dataSourcePageNumber){
	 return StringUtils.stringWithContentsOfURL(dataSource.urlForPageNumber(dataSourcePageNumber));
	}
	   
	/**
	 * Returns one SearchResult per match, numbered 0, 1, 2 and so on within the page; null or
	 * empty markup gives an empty list rather than null.
	 */
	ArrayList searchResultsForPageNumber (int dataSourcePageNumber) {
	 String data;
	 MarkupSearcher searcher;
	 ArrayList results = new ArrayList();
		 
	 data = textDataForPageNumber(dataSourcePageNumber);
	 if (data != null && data.length() > 0) {
	    searcher = (MarkupSearcher) new MarkupSearcher().initWithNeedle(searchTerm, data);
	    ArrayList matchRanges ;
	    int resultIndex = 0;
	    while ((matchRanges = searcher.nextMatch())!=null) {
	      SearchResult result = (SearchResult) new SearchResult().initWithSearch (this);
	      result.setPageNumber(dataSourcePageNumber);
	      result.setIndexInPage((resultIndex++));
	      result.setSnippet(snippetFromMarkupString(data, matchRanges));
	      result.snippetMatchRanges = snippetRangesFromString(result.snippet);
	      results.add(result);
	      // resultIndex already counts the result just added, so the loop stops at exactly
	      // maxResultsPerPage.
	      if (maxResultsPerPage > 0 && (resultIndex) >= maxResultsPerPage)
	        break;
	    }
	 }
	 return results;
	}
	   
	/**
	 * Matches the term case-insensitively and without overlap: term "ab" in "Abcab" gives [0, 2,
	 * 3, 2]. A null snippet gives null.
	 */
	ArrayList<Integer> snippetRangesFromString( String aSnippet ){
		ArrayList<Integer> snippetRanges ;
	 if ((aSnippet == null))
	    return null;
	 aSnippet = aSnippet.toLowerCase();
	 String term = searchTerm.toLowerCase();
	 snippetRanges  = new ArrayList<Integer>();
	 int offset = 0;
	 int snippetRangeLength = term.length();
	 int snippetRangeStart;
	 
	 // Pairs of (start, length) for each occurrence of the search term
	 while ((snippetRangeStart=aSnippet.indexOf(term,offset)) != -1) {
	 snippetRanges.add(snippetRangeStart);
	 snippetRanges.add(snippetRangeLength);
	    offset = snippetRangeStart + snippetRangeLength;
	  }
	 return snippetRanges;
	}
	   

	   /**
	    * Each range is an int array. The window runs from the first range's element 0 to the last
	    * range's element 1 plus 500, capped at the markup length; tags are then stripped and the
	    * text cut to 100 characters. Example: a first range starting at 120 and a last element 1
	    * of 130 in 400 characters of markup take characters 120 to 400. A window out of bounds
	    * yields the literal "FAILED".
	    */
	   String snippetFromMarkupString(String markupString, ArrayList ranges) {
	 int snippetContextLength = 500;
	 int firstRange [] =(int[]) ranges.get(0);
	 int lastRange[] = ranges.size()!=0? (int[]) ranges.get(ranges.size() - 1) : firstRange;
	 int snippetWindow [] = {firstRange[0], Math.min(lastRange[1] + snippetContextLength, markupString.length())};

	 String strippedSnippet;
	 
	 try {
		 strippedSnippet = StringUtils.stringByStrippingHTML(markupString.substring(snippetWindow[0],snippetWindow[1]));
	 
	      if (strippedSnippet.length() > 100)
	    	  return strippedSnippet.substring(0, 100);
	      else{
	    	  return strippedSnippet;
	      }
	   }
	 catch(IndexOutOfBoundsException e){
		 return "FAILED";
	 }
	 
	}

	public void addObserver(Object observer, String key, int options, Object context){
		om.addObserver(observer, key, options, context);
	}
	public void removeObserver(Object observer, String key){
		om.removeObserver(observer, key);
	}
	public void willChangeValueForKey(String key){
		om.willChangeValueForKey(key);
	}
	public void didChangeValueForKey(String key){
		om.didChangeValueForKey(key);
	}
	protected Object init() {
		return this;
	}
	 
}
