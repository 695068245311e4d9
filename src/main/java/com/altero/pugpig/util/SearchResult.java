/*
 * Holds one match found by a Search: its page number in the search's data source, its position
 * among that page's matches, a plain-text snippet with (start, length) pairs of the term inside
 * it, and whether the view has already scrolled to it. highlightResultInDocument asks the owning
 * Search to bind to a control and then moves that control to the match's page. The Search reads
 * pageNumber, indexInPage and hasScrolled back when the page's snapshot finishes.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.PagedDocRefreshOptions;

import java.util.ArrayList;

public class SearchResult {
	protected Search search;
	protected int pageNumber;
	protected int indexInPage;
	protected String title;
	protected String fragment;
	protected String snippet;
	protected ArrayList<Integer> snippetMatchRanges;
	/**
	 * Cleared before each highlight request and set once the control has a page view, so each
	 * request scrolls at most once.
	 */
	protected boolean hasScrolled;
	/**
	 * Marks a placeholder that highlights the control's current page without focusing a particular
	 * match.
	 */
	protected boolean emptyResult;
	
	public Object initWithSearch(Search search){
		setSearch(search);
		return this;	
	}
	
	protected Object init(){
		return this;
	}

	 void setPageNumber(int aPageNumber){
	  pageNumber = aPageNumber;
	 }
	 
	 public int pageNumber(){
		 return pageNumber;
	 }
	 
	 void setIndexInPage(int aIndexInPage){
	  indexInPage = aIndexInPage; 
	 }
	 
	 public int indexInPage(){
		 return indexInPage; 
	 }
	 
	 public String title(){
	  return title; 
	 }
	 
	 	
	 void setSnippet(String aSnippet){
	  snippet = aSnippet; 
	 }
	 
	 public  String snippet(){
	  return snippet; 
	 }
	 
	 	
	 
	 public  ArrayList<Integer> snippetMatchRanges(){
	  return snippetMatchRanges; 
	 }
	 
	 public  String fragment(){
	  return fragment; 
	 }
	 
	 public void setEmptyResult(boolean emptyResult){
		 this.emptyResult = emptyResult; 
	 }
	 
	 public boolean isEmptyResult(){
		 return emptyResult;
	 }
	
	 void setSearch( Search aSearch){
	  search = aSearch; 
	 }
	 
	 Search search() {
	  return search; 
	 }
	 
	 void setHasScrolled( boolean flag){
	  hasScrolled = flag; 
	 }
	 
	 boolean hasScrolled(){
		 return hasScrolled; 
	 }
	 
	 /**
	  * The match's page is found in the control's own data source by URL; -1 means the control's
	  * document lacks that URL, and the request is ignored. Otherwise the control navigates if it
	  * shows another page, or, when already on the page, refreshes only if the search has just
	  * bound to it.
	  */
	 public void highlightResultInDocument(PagedDocControlEx control){
	 int pageNumber = -1;
	 
	 // Map the search's page number onto the control's own data source
	 if (isEmptyResult())
		 pageNumber  = control.pageNumber();
	 else
		 pageNumber  = control.dataSource().pageNumberForURL(search.dataSource().urlForPageNumber(this.pageNumber));
		 
	 if (pageNumber != -1) {
	    setHasScrolled(false);
	    
	    boolean controlChanged;
	    controlChanged = search.highlightResult(this, control);
	    if (control.pageNumber() != pageNumber)
	    	control.setPageNumber(pageNumber, true);
	    else
	      if (controlChanged)
	    	  control.refreshPageNumber(pageNumber, PagedDocRefreshOptions.Content);
		}	
	}
}
