/*
 * Runs a search against a remote endpoint that answers with an Atom feed, and turns each feed
 * entry that maps to a page of the local document into a SearchResult. initWithSearchTerm fills in
 * the endpoint template and starts the request at once. The download callback stores the results
 * and marks the search ready, after which nextSearchResult hands them out in order. Highlighting a
 * result subscribes to the page control's events, so that once the result's page is showing, the
 * matching element is selected in the web view by its fragment.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class OnlineSearch extends Search {
    
    /**
     * Format template with one placeholder, which search fills with the URL-encoded search term.
     */
    protected String endpointTemplate;
    protected AsynchronousDownloader   searchQuery;
    
    public Object initWithSearchTerm(String searchTerm, DocumentDataSource dataSource, String endpoint) {
        // A null result from the superclass means initialisation failed, and then no request is
        // sent.
        Object result = super.initWithSearchTerm(searchTerm,dataSource);

        if (result != null) {
            endpointTemplate = endpoint;
            search();
        }
        
        return result;
    }
    
    @Override
    public SearchResult nextSearchResult() {
        // Returns null both when results have not arrived yet and after the last one has been
        // handed out.
        if (activePageResults == null || nextIndexInPage >= activePageResults.size()) {
            return null;
        }
        
        return activePageResults.get(nextIndexInPage++);
    }
    
    @Override
    public void clearHighlights() {
        if (activeControl != null) {
            removeHighlightEvents();
            activeControl = null;
        }
    }

    @Override
    boolean highlightResult(SearchResult result, PagedDocControlEx control) {
        if (highlightingInProgress) {
            // re-entering the highlighting section, not good
            return false;
        }

        // The return value is true only when the control changed and the event subscription moved
        // to it.
        boolean newControl = true;
        highlightingInProgress = true;

        if (activeControl != control) {
            removeHighlightEvents();
            setActiveControl(control);
            addHighlightEvents();
        } else {
            newControl = false;
        }
        
        // An empty result moves no selection.
        if (!result.isEmptyResult()) {
            setActiveResult(result);
            selectSearchTermFragmentWhenSnapshotFinished((WebView) control.currentPageView());
        }
        
        highlightingInProgress = false;

        return newControl;
    }
    
    @Override
    void addHighlightEvents() {
        // Uses the same action name and event mask as removeHighlightEvents, which undoes this
        // registration.
        activeControl.addActionForControlEvents(this, "selectSearchTermFragmentWhenSnapshotFinished", 33554432);
    }
    
    @Override
    void removeHighlightEvents() {
        if (activeControl != null) {
            activeControl.removeActionForControlEvents(this, "selectSearchTermFragmentWhenSnapshotFinished", 33554432);
        }
    }
    
    void selectSearchTermFragmentWhenSnapshotFinished(WebView view) {
        // Does nothing unless the control is showing the active result's page and that result
        // carries a fragment, so events for other pages are ignored.
        if (view != null && activeResult != null && activeControl.pageNumber() == activeResult.pageNumber() && activeResult.fragment != null) {
            // online results point at an element, so select the element by its fragment
            view.evaluateJavaScriptFromString(StringUtils.machineFormat("pugpigSelectFragment('%s')", javaScriptStringContent(activeResult.fragment)), null);
        }
    }

    private static String javaScriptStringContent(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                escaped.append(ch);
            } else {
                String hex = Integer.toHexString(ch);
                escaped.append("\\u");
                for (int pad = hex.length(); pad < 4; pad++) {
                    escaped.append('0');
                }
                escaped.append(hex);
            }
        }
        return escaped.toString();
    }


    
    protected void search() {
        if (!NetworkReachability.isNetworkReachable()) {
            // Offline: the status says so and no request is made.
            status = StringUtils.getLocalizedString("pugpig_label_search_offline", "No internet connection available. You must be online to search.");
            setIsReady(true);
            return;
        }
    
        setIsReady(false);
        // Restarts iteration for the new result set.
        nextIndexInPage = 0;
        
        try {
            // URLEncoder uses form encoding, so a space in the term becomes +.
            final URL endpointUrl = URLUtils.URLWithString(StringUtils.machineFormat(endpointTemplate, URLEncoder.encode(searchTerm, "UTF-8")));
        
            URLRequest request = new URLRequest(endpointUrl);
            searchQuery = new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler() {
            
                public void run(URLResponse response, byte[] data, Exception error) {
                    // On failure the previous results stay in place; readiness is set to true in
                    // both branches below.
                    if (error != null || data == null) {
                        Log.log("Search failed: %s\r\n(error %s)", endpointUrl.toExternalForm(), error != null ? error.getLocalizedMessage() : "blank data");
                    } else {
                        AtomFeed feed = new AtomFeed(data);
                        // The base URL lets relative entry links resolve against the endpoint.
                        feed.setBaseURL(endpointUrl);
                        AtomFeedDataSource resultsPageSource = (AtomFeedDataSource) new AtomFeedDataSource().initWithFeed(feed);
                        ArrayList<SearchResult> results = new ArrayList<SearchResult>();
                        
                        for (int i = 0; i < resultsPageSource.numberOfPages(); i++) {
                            URL href = resultsPageSource.urlForPageNumber(i);
                            
                            // The fragment is read from the feed link before the link is mapped to
                            // its cache URL.
                            String fragment = href.getRef();
                            href = DocumentManager.sharedManager().currentlyReadingDocument().cache().cacheURLForURL(href);
                            int pageNumber = dataSource().pageNumberForURL(href);
                            // Entries whose page is not in this document's data source are
                            // dropped.
                            if (pageNumber != -1) {
                                SearchResult result = (SearchResult) new SearchResult().initWithSearch(OnlineSearch.this);
                                result.pageNumber = pageNumber;
                                result.indexInPage = 0;
                                result.title = resultsPageSource.titleForPageNumber(i);
                                result.snippet = resultsPageSource.summaryForPageNumber(i);
                                result.fragment = fragment;
                                // process *!* snippet match markers into snippet and highlight ranges
                                selectSnippetMatches(result);
                                results.add(result);
                            }
                        }
                        activePageResults = results;
                    }
                    setIsReady(true);
                }
            });
        } catch (UnsupportedEncodingException exc) {
            Log.log("Search failed: malformed template URL %s / keyword %s", endpointTemplate, searchTerm);
        }
    }

    /**
     * Strips *!* marker pairs from the snippet and records each enclosed match as a start, length
     * pair in the new text. E.g. "a *!*cat*!* sat" becomes "a cat sat" with ranges [2, 3]. An
     * opening marker without a closing one is dropped and the rest is kept unhighlighted, so
     * "x*!*y" becomes "xy".
     */
    protected void selectSnippetMatches(SearchResult searchResult) {
        if (searchResult.snippet != null) {
            ArrayList<Integer> outHighlightRanges = new ArrayList<Integer>();
            StringBuilder outSnippetEx = new StringBuilder();
            
            int inputIdx = 0;
            while (true) {
                int tokenStart = searchResult.snippet.indexOf("*!*", inputIdx);
                if (tokenStart == -1) {
                    break;
                }
                outSnippetEx.append(searchResult.snippet.substring(inputIdx, tokenStart));
                int outIdx = outSnippetEx.length();
                inputIdx = tokenStart+3;
                int tokenEnd = searchResult.snippet.indexOf("*!*", inputIdx);
                if (tokenEnd == -1) {
                    break;
                }
                outSnippetEx.append(searchResult.snippet.substring(inputIdx, tokenEnd));
                outHighlightRanges.add(outIdx);
                // The match length is the distance between the markers minus the opening marker's
                // 3 characters: 8 - 2 - 3 = 3 in the example above.
                outHighlightRanges.add(tokenEnd-tokenStart-3);
                inputIdx = tokenEnd+3;
            }
            
            outSnippetEx.append(searchResult.snippet.substring(inputIdx));
            searchResult.snippetMatchRanges = outHighlightRanges;
            searchResult.snippet = outSnippetEx.toString();
        }

    }
}
