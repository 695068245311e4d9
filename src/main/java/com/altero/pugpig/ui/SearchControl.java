/*
 * Implements a search widget with an EditText search bar, previous/next image buttons beside it,
 * and a TableView result list with a busy spinner below, all positioned by hand in onLayout.
 * Submitting the bar builds a Search, through searchFactory when set. It then loads up to 50
 * results into searchResults, either at once or when the search's "isReady" observer callback
 * fires, and the table draws each result as an optional title plus a snippet with bolded matches.
 * Choosing a row, or pressing next/prev, sets currentResult and sends control event 2 through the
 * EventManager. With the result list hidden, next/prev step the Search itself instead.
 * selectedPath, searchResults and currentSearch are shared state that every path keeps in step
 * with the buttons' enabled flags.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.SearchResult;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

public class SearchControl extends AbsoluteLayout implements TableView.DataSource, TableView.Delegate, Control {

    // Search setup

    public int maxResultsPerPage;
    /**
     * When non-null, builds each new Search from the trimmed bar text and the current data source.
     * When null, a plain Search is created with initWithSearchTerm. maxResultsPerPage is copied
     * onto whichever Search results, so a later change only affects the next search.
     */
    public SearchFactory searchFactory;

    // Configuration

    protected Integer highlightColor;
    /**
     * Both highlight colours stay null until set, and a null colour is not pushed to a new Search,
     * which then keeps its own default.
     */
    protected Integer activeHighlightColor;
    /**
     * True only when the data source is a DocumentExtendedDataSource. Titles need this and
     * showPageTitles, and the casts in the cell and height code depend on that check.
     */
    protected boolean canShowTitles;
    protected boolean showPageTitles;
    protected boolean showResultList;
    protected boolean showNavigationButtons;
    /**
     * initControl applies this to the busy view while it is still the int default 0. Because the
     * setter skips unchanged values, calling it with 0 later does nothing.
     */
    protected int resultBackgroundColor;
    protected int selectedResultBackgroundColor;

    // Current data state

    protected DocumentDataSource dataSource;
    protected Search currentSearch;
    protected SearchResult currentResult;
    /**
     * Holds SearchResult objects. Null means there is no search and the table has no rows. Empty
     * means a search exists with nothing loaded yet, and the table shows one status row.
     */
    protected ArrayList searchResults;
    /**
     * True while this control is registered as an "isReady" observer on currentSearch, so the
     * observer is removed exactly once.
     */
    protected boolean isWaitingForCurrentSearch;

    // Child views

    protected EditText searchBar;
    /**
     * When false, onLayout gives the bar zero height, and both keyboard helpers return at once.
     */
    private boolean showSearchBar = true;
    protected TableView resultView;
    protected ActivityIndicatorView busyView;
    protected Label titleLabel;
    protected Label resultLabel;
    protected ImageButton nextButton;
    protected ImageButton prevButton;

    // Helpers

    private Integer selectedPath = null;
    /**
     * The starting value 44 is replaced in initControl by the EditText line height plus its
     * vertical padding. It sizes the search icon, the square next/prev buttons and the vertical
     * offset of the table.
     */
    private int searchBarHeight = 44;
    /**
     * Margin, in pixels, around the bar, the buttons and the table, and between them.
     */
    private final int borderSize = 4;

    /**
     * Holds registered targets for the Control methods at the end of the class.
     */
    private Control.EventManager em = new Control.EventManager(this);

    // Interfaces

    public interface SearchFactory {

        /**
         * Receives the trimmed text, which may be empty, and the data source, which may be null.
         * It must return a non-null Search, because maxResultsPerPage is assigned on it
         * immediately afterwards.
         */
        Search buildSearch(String searchTerm, DocumentDataSource dataSource);

    }

    // Construction / Initializer

    public SearchControl(Context context) {
        // Each constructor runs initControl right after super, so every child view exists before
        // any public setter can touch it.
        super(context);
        initControl();
    }

    public SearchControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public SearchControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    // Property Methods

    protected void clearCurrentSearch() {
        // Detaches from the old search before dropping it, clearing its highlights and removing a
        // pending "isReady" observer. Otherwise a late readiness callback could load old results
        // into the list of a newer search.
        if (currentSearch != null) {
            currentSearch.clearHighlights();
            if (isWaitingForCurrentSearch) {
                currentSearch.removeObserver(this, "isReady");
                isWaitingForCurrentSearch = false;
            }
        }

        setCurrentSearch(null);
        setCurrentResult(null);
        setSearchResults(null);
    }

    /**
     * Returns null when no search has been started or the last one was cleared.
     */
    public String searchTerm() {
        return currentSearch() != null ? currentSearch().searchTerm() : null;
    }

    /**
     * Acts only on a real change. The busy view and the table take the new colour, and the table
     * reloads so its rebuilt cells use it.
     */
    public void setResultBackgroundColor(int c) {
        if (c != resultBackgroundColor) {
            resultBackgroundColor = c;
            busyView.setBackgroundColor(resultBackgroundColor);
            busyView.setStyleForColor(resultBackgroundColor);
            resultView().setBackgroundColor(resultBackgroundColor);
            resultView.reloadData();
        }
    }

    public int resultBackgroundColor() { return resultBackgroundColor; }

    public void setSelectedResultBackgroundColor(int c) {
        // Not reapplied to visible rows; the new colour shows the next time
        // tableViewWillDisplayCell paints a selected row.
        selectedResultBackgroundColor = c;
    }

    public int selectedResultBackgroundColor() { return selectedResultBackgroundColor; }

    public void setPlaceholder(String s) {
        searchBar().setHint(s);
    }

    public String placeholder() {
        // A hint must have been set first, since EditText.getHint() returns null when there is
        // none.
        return searchBar().getHint().toString();
    }

    /**
     * A new source makes everything tied to the old one invalid: the search, the bar text, whether
     * titles can show, the button states and the selection.
     */
    public void setDataSource(DocumentDataSource dataSource) {
        if (this.dataSource != dataSource) {
            this.dataSource = dataSource;

            clearCurrentSearch();
            if (searchBar != null) {
                searchBar.setText("");
            }

            // Titles come from titleForPageNumber, which only the extended data source type
            // provides.
            setCanShowTitles(this.dataSource instanceof DocumentExtendedDataSource);
            updateNextPrevButtonStates();

            if (resultView != null) {
                resultView.reloadData();
                // Cleared after the reload. The buttons were updated above with searchResults
                // already null, so they never read the old index.
                selectedPath = null; // "deselect" previously selected row
            }
        }
    }

    public DocumentDataSource dataSource() { return dataSource; }

    public Integer getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(Integer highlightColor) {
        this.highlightColor = highlightColor;
    }

    public Integer getActiveHighlightColor() {
        return activeHighlightColor;
    }

    public void setActiveHighlightColor(Integer activeHighlightColor) {
        this.activeHighlightColor = activeHighlightColor;
    }

    /**
     * Only stores the value; each caller that changes the result sends event 2 itself.
     */
    void setCurrentResult(SearchResult currentResult) {
        this.currentResult = currentResult;
    }

    public SearchResult currentResult() {
        return currentResult;
    }

    /**
     * Only the EditText is hidden. onLayout then treats the bar height as 0, while the next/prev
     * buttons keep their full size.
     */
    public void setShowSearchBar(boolean show) {
        if (show != showSearchBar) {
            showSearchBar = show;
            searchBar.setVisibility(showSearchBar ? VISIBLE : GONE);
            invalidate();
            requestLayout();
        }
    }

    /**
     * Hiding the list shrinks the control's own height to the bar plus its top and bottom borders,
     * for example 44 + 2 * 4 = 52. Only the hide case touches layout params, which exist only once
     * the control has a parent.
     */
    public void setShowResultList(boolean showResultList) {
        this.showResultList = showResultList;
        if (!showResultList) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = searchBarHeight + 2 * borderSize;
            setLayoutParams(params);
            requestLayout();
        }
    }

    public boolean showResultList() { return showResultList; }

    /**
     * Toggles both buttons together. onLayout also drops their reserved width from the search bar
     * while they are hidden.
     */
    public void setShowNavigationButtons(boolean show) {
        if (showNavigationButtons != show) {
            showNavigationButtons = show;
            nextButton.setVisibility(showNavigationButtons ? VISIBLE : GONE);
            prevButton.setVisibility(showNavigationButtons ? VISIBLE : GONE);
            invalidate();
            requestLayout();
        }
    }

    public boolean showNavigationButtons() { return showNavigationButtons; }

    public void setShowPageTitles(boolean showPageTitles) {
        this.showPageTitles = showPageTitles;
    }

    public boolean showPageTitles() { return showPageTitles; }

    void setTitleLabel(Label l) { this.titleLabel = l; }

    public Label titleLabel() { return titleLabel; }

    void setResultLabel(Label l) { this.resultLabel = l; }

    public Label resultLabel() { return resultLabel; }

    void setSearchBar(EditText b) { this.searchBar = b; }

    EditText searchBar() { return searchBar; }

    void setResultView(TableView v) { this.resultView = v; }

    TableView resultView() { return resultView; }

    /**
     * Assigning the same instance does nothing. A different one first clears the outgoing search's
     * highlights.
     */
    void setCurrentSearch(Search currentSearch) {
        if (this.currentSearch != currentSearch) {
            if (this.currentSearch != null) {
                this.currentSearch.clearHighlights();
            }
            this.currentSearch = currentSearch;
        }
    }

    Search currentSearch() {
        return currentSearch;
    }

    /**
     * Stores the list reference as given; callers reload the table and update the buttons
     * themselves.
     */
    void setSearchResults(ArrayList searchResults) {
        this.searchResults = searchResults;
    }

    ArrayList searchResults() { return searchResults; }

    void setCanShowTitles(boolean canShowTitles) { this.canShowTitles = canShowTitles; }

    boolean canShowTitles() { return this.canShowTitles; }

    // Overrides

    @Override
    public void setVisibility(int visibility) {
        // Skips the super call when the visibility is unchanged.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    /**
     * Sizes the drawable to a searchBarHeight square before attaching it as the bar's left
     * compound drawable, since setCompoundDrawables needs bounds already set.
     */
    public void setSearchIconImage(Drawable img) {
        img.setBounds(0, 0, searchBarHeight, searchBarHeight);
        searchBar.setCompoundDrawables(img, null, null, null);
        invalidate();
    }

    /**
     * Replaces only the images; the click handlers set in initControl stay.
     */
    public void setButtonImages(Drawable buttonPrev, Drawable buttonNext) {
        prevButton.setImageDrawable(buttonPrev);
        nextButton.setImageDrawable(buttonNext);
        invalidate();
    }

    // Methods

    /// Construction
    void initControl() {
        // All display flags start true, so a new control shows the bar, the buttons, the list and
        // page titles.
        showPageTitles = true;
        showSearchBar = true;
        showNavigationButtons = true;
        showResultList = true;

        selectedResultBackgroundColor = Color.GRAY;

        // titleLabel and resultLabel are never added to the view tree. They serve as style
        // templates that createLabelFromTemplate copies for every cell.
        setTitleLabel(new Label(getContext()));
        titleLabel().setEllipsize(TextUtils.TruncateAt.END);
        titleLabel().setMaxLines(1);
        titleLabel().setTextColor(Color.BLACK);
        // A 14-unit size multiplied by screen density, so the text keeps the same physical size
        // across screens.
        titleLabel().setFont(new Font(Typeface.DEFAULT_BOLD, 14 * ViewUtils.screenDensity()));
        titleLabel().setBackgroundColor(Color.TRANSPARENT);

        setResultLabel(new Label(getContext()));
        resultLabel().setTextColor(Color.BLACK);
        resultLabel().setFont(new Font(Typeface.DEFAULT, 14 * ViewUtils.screenDensity()));
        resultLabel().setBackgroundColor(Color.TRANSPARENT);
        resultLabel().setMaxLines(2);
        resultLabel().setEllipsize(TextUtils.TruncateAt.END);

        // Setup toolbar
        searchBar = new EditText(getContext());
        searchBar.setTypeface(Typeface.DEFAULT);
        searchBar.setTextSize(14);
        searchBar.setSingleLine();
        // The keyboard shows a search action, and that action (handled below) is the only trigger
        // for searchBarSearchButtonClicked from typing.
        searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchBarSearchButtonClicked(searchBar());
                    return true;
                }
                return false;
            }
        });
        // Each edit cancels any queued searchBarTextDidChange request and queues a new one with a
        // 1.0 delay argument. A burst of typing therefore leads to a single update, and that
        // method's name must match these strings.
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                Dispatch.cancelPreviousPerformRequestsWithSelector(SearchControl.this, "searchBarTextDidChange", null);
                Dispatch.performSelectorAfterDelay(SearchControl.this, "searchBarTextDidChange", null, 1.0d);
            }
        });

        // Must be measured after the typeface, size and single-line settings above, since those
        // decide the line height.
        searchBarHeight = searchBar.getLineHeight() + searchBar.getPaddingTop() + searchBar.getPaddingBottom();

        // The default icon is the platform search drawable, sized like the bar.
        Drawable img = DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_menu_search);
        img.setBounds(0, 0, searchBarHeight, searchBarHeight);
        searchBar.setCompoundDrawables(img, null, null, null);

        addView(searchBar);

        // Navigation buttons
        nextButton = new ImageButton(getContext());
        nextButton.setImageDrawable(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_next));
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick(v);
            }
        });
        addView(nextButton);

        prevButton = new ImageButton(getContext());
        prevButton.setImageDrawable(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_previous));
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrevClick(v);
            }
        });
        addView(prevButton);
        // Runs before the table exists. searchResults and currentSearch are both null here, so it
        // only disables both buttons.
        updateNextPrevButtonStates();

        // Setup result table
        resultView = new TableView(getContext());
        // getWidth() and getHeight() are still 0 because no layout pass has run. onLayout later
        // replaces this frame and the busy view's frame.
        ViewUtils.setViewFrame(resultView, new Rect(borderSize, searchBarHeight, getWidth() - 2 * borderSize, getHeight() - searchBarHeight - borderSize));
        // The table asks this control for rows, cells and heights, and reports selections back to
        // it.
        resultView.setDataSource(this);
        resultView.setDelegate(this);
        resultView.setBackgroundColor(Color.WHITE);

        // Setup waiting spinner
        busyView = new ActivityIndicatorView(getContext());
        ViewUtils.setViewFrame(busyView, new Rect(borderSize, searchBarHeight, getWidth() - 2 * borderSize, getHeight() - searchBarHeight - borderSize));
        busyView.setBackgroundColor(resultBackgroundColor);
        busyView.setStyleForColor(resultBackgroundColor);

        searchBar.setBackgroundColor(Color.WHITE);
        addView(resultView);
        // Added after the table so the spinner draws on top of the results while it is visible.
        addView(busyView);

        // Stays hidden until a non-empty search starts, and loadResultList hides it again.
        busyView.setVisibility(GONE);

        // Collapses the control to the bar height until a parent or setShowResultList sizes it.
        ViewUtils.setViewFrame(this, new Rect(getLeft(), getTop(), getWidth(), searchBarHeight));
    }

    /**
     * Reads the text from the searchBar field rather than from the parameter, so searchText and
     * the IME action both search the current bar contents.
     */
    public void searchBarSearchButtonClicked(android.widget.EditText searchBar) {
        resignKeyboardFocus();
        // Drops any queued text-change update so it cannot run after this search has started.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "searchBarTextDidChange", null);

        final String searchText = this.searchBar.getText().toString().trim();
        // Tears down the previous search, its observer and its highlights before the new one
        // replaces it.
        clearCurrentSearch();

        // Generate search
        if (searchFactory != null) {
            setCurrentSearch(searchFactory.buildSearch(searchText, dataSource));
        } else {
            // Fallback when no factory is installed.
            setCurrentSearch((Search) (new Search()).initWithSearchTerm(searchText, dataSource));
        }

        // A Search that is null at this point throws here, so factories must always return one.
        currentSearch.maxResultsPerPage = maxResultsPerPage;
        // A placeholder result marked empty, used below so listeners receive a blank result first.
        setCurrentResult((SearchResult) (new SearchResult()).initWithSearch(currentSearch));
        currentResult().setEmptyResult(true);

        if (highlightColor != null) { currentSearch().setHighlightColor(highlightColor); }
        if (activeHighlightColor != null) { currentSearch().setActiveHighlightColor(activeHighlightColor); }

        // Send the blank result to clear the existing highlights
        sendActionsForControlEvents(2);

        // In list mode results are collected up front; otherwise navigation steps the Search
        // directly.
        if (showResultList) {
            setSearchResults(new ArrayList());
            updateNextPrevButtonStates();

            // Reset after the empty list is installed; updateNextPrevButtonStates has already
            // disabled both buttons for the empty list.
            selectedPath = null;

            // Do the search
            if (searchText.length() != 0) {
                // Empty text skips this block. The list stays empty and the table shows the single
                // status row without the spinner.
                busyView.setVisibility(VISIBLE);

                // A search that is already ready loads at once. Otherwise this control waits for
                // the "isReady" callback and records that an observer is pending.
                if (currentSearch.isReady()) {
                    loadResultList();
                } else {
                    currentSearch.addObserver(this, "isReady", 0, null);
                    isWaitingForCurrentSearch = true;
                }
            }
        } else {
            // With the list hidden, the first step is taken immediately, so the first match
            // becomes currentResult and event 2 is sent again.
            onNextClick(null);
        }
    }

    /**
     * Pulls at most 50 results, stopping at the first null; 12 available matches give 12 rows. It
     * runs once per search and does not fetch further pages.
     */
    protected void loadResultList() {
        for (int i = 0; i < 50; ++i) {
            SearchResult r = currentSearch.nextSearchResult();
            if (r == null) {
                break;
            } else {
                searchResults.add(r);
            }
        }

        resultView.reloadData();
        updateNextPrevButtonStates();
        busyView.setVisibility(GONE);
    }

    /**
     * Ignores callbacks until currentSearch is ready. It then loads the results and unregisters,
     * so each search loads its list only once.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (currentSearch != null && currentSearch.isReady()) {
            loadResultList();
            currentSearch.removeObserver(this, "isReady");
            isWaitingForCurrentSearch = false;
        }
    }

    /**
     * Invoked by name through Dispatch from the text watcher, about one delay after the last edit.
     */
    protected void searchBarTextDidChange() {
        searchBarUpdate(searchBar, searchBar.getText().toString().trim());
    }

    /**
     * Only empty text has an effect: it clears the search, the result, the list, the selection and
     * the highlights. Non-empty text waits for an explicit search.
     */
    protected void searchBarUpdate(EditText searchBar, String searchText) {
        if (searchText.length() == 0) {
            if (currentSearch != null) {
                currentSearch.clearHighlights();
            }
            setCurrentSearch(null);
            setCurrentResult(null);
            setSearchResults(null);
            updateNextPrevButtonStates();
            resultView.reloadData();
            selectedPath = null;
        }
    }

    /**
     * setText also fires the watcher and queues a delayed update. The direct call handles emptied
     * text at once, and a null value is treated as "".
     */
    public void setSearchTerm(String value) {
        searchBar.setText(value);
        searchBarUpdate(searchBar, value == null ? "" : value.trim());
    }

    /**
     * Fills the bar and runs the search immediately, as if the keyboard's search action had been
     * pressed.
     */
    public void searchText(String value) {
        setSearchTerm(value);
        searchBarSearchButtonClicked(searchBar);
    }

    /**
     * In list mode the next row is clamped to the last one: with 5 results and row 4 selected,
     * min(5, 4) keeps row 4, and with no selection row 0 is chosen. In the other mode
     * currentSearch must be non-null, which the enabled-state rules make sure of.
     */
    void onNextClick(Object sender) {
        if (showResultList) {
            if (searchResults != null && searchResults.size() > 0) {
                Integer newSelectedPath = selectedPath != null ? Math.min(selectedPath + 1, searchResults.size() - 1) : 0;
                tableViewDidSelectRowAtIndexPath(resultView, newSelectedPath);
                resultView.smoothScrollToPosition(newSelectedPath);
            }
        } else {
            SearchResult r = currentSearch.nextSearchResult();
            if (r != null) {
                setCurrentResult(r);
                sendActionsForControlEvents(2);
            }
            resignKeyboardFocus();
            updateNextPrevButtonStates();
        }
    }

    /**
     * In list mode, no selection or row 0 both give row 0; otherwise the row one up is selected.
     * The other mode asks the Search for the previous match, and nothing is sent when it returns
     * null.
     */
    void onPrevClick(Object sender) {
        if (showResultList) {
            if (searchResults != null && searchResults.size() > 0) {
                Integer newSelectedPath = selectedPath != null && selectedPath > 0 ? selectedPath - 1 : 0;
                tableViewDidSelectRowAtIndexPath(resultView, newSelectedPath);
                resultView.smoothScrollToPosition(newSelectedPath);
            }
        } else {
            SearchResult r = currentSearch.previousSearchResult();
            if (r != null) {
                setCurrentResult(r);
                sendActionsForControlEvents(2);
            }
            resignKeyboardFocus();
            updateNextPrevButtonStates();
        }
    }

    /**
     * Accepts every row selection unchanged.
     */
    @Override
    public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
        return indexPath;
    }

    /**
     * Builds new title and result labels on every call and adds them to the cell returned for
     * "SearchResultCell".
     */
    @Override
    public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {
        ViewGroup cell = resultView.cellWithIdentifier("SearchResultCell");

        SpannableString resultString = null;
        String titleString = null;

        // No results means this is the single status row, whose text comes from currentSearch. A
        // search always exists when the list is non-null, because the list is null and the table
        // has no rows otherwise.
        if (searchResults == null || searchResults.size() == 0) {
            titleString = null;
            resultString = new SpannableString(currentSearch.status());

            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {}
            });
        } else {
            SearchResult result = (SearchResult) searchResults.get(indexPath);
            resultString = spannableStringForResult(result);
            // Prefers the result's own title and falls back to the data source's title for the
            // page.
            if (canShowTitles() && showPageTitles()) {
                if (result.title() != null) {
                    titleString = result.title();
                } else {
                    titleString = ((DocumentExtendedDataSource) dataSource()).titleForPageNumber(result.pageNumber());
                }
            }
        }

        // Setup cell
        float viewOffset = 0;
        // Labels are inset 16 horizontally and 8 vertically, so a 320-wide cell gives labels 320 -
        // 32 = 288 wide.
        float insetX = 16;
        float insetY = 8;
        float viewHeight;
        float viewWidth = cell.getWidth() - (2 * insetX);

        if (titleString != null) {
            Label titleView = createLabelFromTemplate(titleLabel);
            // Starts from the height the template expects for its line limit, with 0 counted as 1.
            // Multi-line templates shrink to the measured text height within a 1024-high bound.
            // For example, an expected height of 40 with text measuring 20 gives 20.
            viewHeight = titleLabel.getExpectedHeight(titleLabel.getMaxLines() == 0 ? 1 : titleLabel.getMaxLines());
            if (titleLabel.getMaxLines() > 1) {
                Size size = StringUtils.stringSizeWithLabel(titleString, titleLabel, new Size(viewWidth, 1024));
                viewHeight = Math.min(viewHeight, size.height);
            }
            // The result label is pushed below the title by its height plus a 4 gap.
            viewOffset = viewHeight + 4;
            titleView.setText(titleString);
            ViewUtils.addSubview(cell, titleView, new Rect(insetX, insetY, viewWidth, viewHeight), 2);
        }

        if (resultString != null) {
            Label resultTextView = createLabelFromTemplate(resultLabel);
            // Same sizing rule as the title, measured with the result label's paint so the bold
            // spans are included.
            viewHeight = resultLabel.getExpectedHeight(resultLabel.getMaxLines() == 0 ? 1 : resultLabel.getMaxLines());
            if (resultLabel.getMaxLines() > 1) {
                Size size = StringUtils.stringSizeWithPaint(resultString, resultLabel.getPaint(), new Size(viewWidth, 1024));
                viewHeight = Math.min(viewHeight, size.height);
            }
            resultTextView.setText(resultString);
            ViewUtils.addSubview(cell, resultTextView, new Rect(insetX, insetY + viewOffset, viewWidth, viewHeight), 2);
        }

        return cell;
    }

    /**
     * Null list gives 0 rows, an empty list gives 1 status row, and otherwise there is one row per
     * result.
     */
    @Override
    public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
        if (searchResults == null) {
            return 0;
        } else {
            if (searchResults.size() == 0) {
                return 1;
            } else {
                return searchResults.size();
            }
        }
    }

    /**
     * Repaints the old and the new selected cells if they are on screen, using getChildAt with the
     * first visible position subtracted; rows off screen return null and are skipped.
     */
    @Override
    public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
        Integer oldSelectedPath = selectedPath;
        selectedPath = indexPath;

        int index;
        if (oldSelectedPath != null) {
            index = oldSelectedPath;
            ViewGroup oldCell = (ViewGroup) tableView.getChildAt(index - tableView.getFirstVisiblePosition());
            if (oldCell != null) {
                tableViewWillDisplayCell(tableView, oldCell, index);
            }
        }

        index = indexPath;
        // Selecting the status row fails this bounds check, so only selectedPath changes and no
        // event is sent.
        if (searchResults != null && index < searchResults.size()) {
            SearchResult r = (SearchResult) searchResults.get(index);
            setCurrentResult(r);
            sendActionsForControlEvents(2);
            resignKeyboardFocus();

            ViewGroup newCell = (ViewGroup) tableView.getChildAt(indexPath - tableView.getFirstVisiblePosition());
            if (newCell != null) {
                tableViewWillDisplayCell(tableView, newCell, indexPath);
            }
        }

        updateNextPrevButtonStates();
    }

    /**
     * Only the row at selectedPath gets a fill; every other row is reset to 0. The text colour is
     * then picked to contrast with that background and applied to each TextView child.
     */
    @Override
    public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
        int backgroundColor = 0;

        if (selectedPath != null && selectedPath.equals(indexPath)) {
            backgroundColor = selectedResultBackgroundColor;
        }

        cell.setBackgroundColor(backgroundColor);

        int textColour = ColorUtils.textColorForBackgroundColor(backgroundColor);
        for (int i = 0; i < cell.getChildCount(); i++) {
            View child = cell.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(textColour);
            }
        }
    }

    /**
     * With a list, prev needs a row above and next a row below the selection. For example, 5
     * results with row 4 selected enable prev only, and no selection counts as row 0. Without a
     * list, both buttons are enabled only in non-list mode with a live search.
     */
    private void updateNextPrevButtonStates() {
        if (searchResults() != null) {
            int selectedIndex = selectedPath != null ? selectedPath : 0;
            prevButton.setEnabled(searchResults.size() > 0 && selectedIndex > 0);
            nextButton.setEnabled(searchResults.size() > 0 && selectedIndex + 1 < searchResults.size());
        } else if (!showResultList && currentSearch != null) {
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
        } else {
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
    }

    /**
     * Mirrors the cell layout so rows fit their labels: 8 above and below, the title plus 2 + 2
     * margins, then the result height. For example, a 20 title and a 40 snippet give 8 + 8 + 24 +
     * 40 = 80, and the status row is just the result label's expected height.
     */
    @Override
    public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
        float height;
        if (searchResults == null || searchResults.size() == 0) {
            int maxLines = resultLabel().getMaxLines() != 0 ? resultLabel().getMaxLines() : 1;
            return resultLabel.getExpectedHeight(maxLines);
        }

        SearchResult result = (SearchResult) searchResults.get(indexPath);

        String titleString = null;
        if (canShowTitles() && showPageTitles()) {
            if (result.title() != null) {
                titleString = result.title();
            } else {
                titleString = ((DocumentExtendedDataSource) dataSource()).titleForPageNumber(result.pageNumber());
            }
        }

        SpannableString resultString = spannableStringForResult(result);

        int vPadding = 8;
        int hPadding = 8;

        float titleHeight = 0;
        float resultHeight = 0;

        float topMargin, bottomMargin;
        // Measured against the table width minus 32, matching the 16-per-side inset used when
        // cells are built.
        float labelWidth = tableView.getWidth() - (4 * hPadding);

        if (titleString != null) {
            topMargin = 2;
            bottomMargin = topMargin;
            float maxHeight = titleLabel.getExpectedHeight(titleLabel.getMaxLines() == 0 ? 1: titleLabel.getMaxLines());
            if (titleLabel.getMaxLines() > 1) {
                Size size = StringUtils.stringSizeWithLabel(titleString, titleLabel, new Size(labelWidth, 1024));
                maxHeight = Math.min(maxHeight, size.height);
            }

            titleHeight = maxHeight + topMargin + bottomMargin;
        }

        if (resultString != null) {
            float maxHeight = resultLabel.getExpectedHeight(resultLabel.getMaxLines() == 0 ? 1: resultLabel.getMaxLines());
            if (resultLabel.getMaxLines() > 1) {
                Size size = StringUtils.stringSizeWithPaint(resultString, resultLabel.getPaint(), new Size(labelWidth, 1024));
                maxHeight = Math.min(maxHeight, size.height);
            }

            resultHeight = maxHeight;
        }

        height = vPadding + vPadding + titleHeight + resultHeight;

        return height;
    }

    /**
     * Copies the template's font, colours, shadow, line limit, ellipsis, rotation, gravity and
     * insets onto a fresh Label, so one template styles many cells.
     */
    private Label createLabelFromTemplate(Label template) {
        Label l = new Label(getContext());

        l.setFont(template.getFont());
        l.setBackgroundColor(ViewUtils.getBackgroundColor(template));
        l.setTextColor(template.getTextColors());
        l.setShadowLayer(template.getShadowRadius(), template.getShadowDx(), template.getShadowDy(), template.getShadowColor());
        l.setMaxLines(template.getMaxLines());
        l.setEllipsize(template.getEllipsize());
        l.setRotation(template.getRotation());
        l.setGravity(template.getGravity());
        l.setEdgeInsets(template.getEdgeInsets());

        return l;
    }

    /**
     * A null snippet returns null, and the row then has no result label and zero result height.
     */
    protected SpannableString spannableStringForResult(SearchResult result) {
        if (result.snippet() == null) {
            return null;
        }

        SpannableString resultString = new SpannableString(result.snippet());

        // The list holds flat (start, length) pairs, so [3, 5] bolds characters 3 up to 8. It is
        // read two entries at a time and must have an even size.
        ArrayList snippetMatchRanges = result.snippetMatchRanges();
        if (snippetMatchRanges != null) {
            for (int i = 0; i < snippetMatchRanges.size(); i += 2) {
                StyleSpan span = new StyleSpan(Typeface.BOLD);
                resultString.setSpan(span, ((Integer) snippetMatchRanges.get(i)).intValue(), ((Integer) snippetMatchRanges.get(i)).intValue() + ((Integer) snippetMatchRanges.get(i+1)).intValue(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return resultString;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // This local hides the field: a hidden bar takes 0 height, while the buttons below still
        // use the field's full size.
        int searchBarHeight = showSearchBar ? this.searchBarHeight : 0;

        if (searchBar != null) {
            // Room for two square buttons plus two borders. With width 400 and a 44 bar this is
            // 96, so the bar width becomes 400 - 8 - 96 = 296, next sits at x 352 and prev at x
            // 304.
            int buttonWidth = showNavigationButtons ? 2 * borderSize + 2 * this.searchBarHeight : 0;
            int width = r - l;
            ViewUtils.setViewFrame(searchBar, new Rect(borderSize, borderSize, width - 2 * borderSize - buttonWidth, searchBarHeight));

            if (showNavigationButtons) {
                ViewUtils.setViewFrame(nextButton, new Rect(width - borderSize - this.searchBarHeight, borderSize, this.searchBarHeight, this.searchBarHeight));
                ViewUtils.setViewFrame(prevButton, new Rect(width - 2 * borderSize - 2 * this.searchBarHeight, borderSize, this.searchBarHeight, this.searchBarHeight));
            }
        }

        if (resultView != null) {
            // The table and the spinner share one frame under the bar, starting 2 * borderSize
            // below it and leaving a border at the bottom.
            ViewUtils.setViewFrame(resultView, new Rect(borderSize, searchBarHeight + 2 * borderSize, r - l - 2 * borderSize, b - t - searchBarHeight - 3 * borderSize));
        }

        if (busyView != null) {
            ViewUtils.setViewFrame(busyView, new Rect(borderSize, searchBarHeight + 2 * borderSize, r - l - 2 * borderSize, b - t - searchBarHeight - 3 * borderSize));
        }
    }

    /**
     * Does nothing while the bar is hidden, and asks for the soft keyboard only when the input
     * service is available.
     */
    private void requestKeyboardFocus() {
        if (!showSearchBar) { return; }

        InputMethodManager inputMethodManager = (InputMethodManager) Application.context().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Hides the soft keyboard tied to the bar's window; skipped while the bar is hidden.
     */
    private void resignKeyboardFocus() {
        if (!showSearchBar) { return; }

        InputMethodManager inputMethodManager = (InputMethodManager) Application.context().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
    }

    // Control implementation

    @Override
    public void addActionForControlEvents(Object target, String selector, int controlEvents) {
        // Registration is passed to em, the same manager the send methods below use.
        em.addActionForControlEvents(target, selector, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String selector, int controlEvents) {
        em.removeActionForControlEvents(target, selector, controlEvents);
    }

    /**
     * Sends with this control as the sender, and is the form every result change in the class
     * uses.
     */
    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    /**
     * Same as above, but lets the caller name a different sender.
     */
    public void sendActionsForControlEvent(int controlEvents, Object sender) {
        em.sendActionsForControlEvents(controlEvents, sender);
    }
}
