/*
 * Shows a theme-styled, scrollable row of tabs, one per document filter, and keeps a selected
 * filter index that other code can read or set. Filters are added one at a time, with duplicate
 * display names ignored, and each change rebuilds every tab through reloadData. A tab the user
 * taps updates the index and fires control event 2 to registered actions. When the index is set in
 * code, the selection happens programmatically with suppressTabSelectEvent raised, so the listener
 * neither changes the index again nor fires events. Documents for a filter come from applying it
 * to the manager's available documents.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;

import java.util.ArrayList;

public class PPFilterBar extends TabLayout implements PPDocumentPickerFilterManager {

    /**
     * Starts at -1, meaning no filter is selected; setActiveIndex keeps it within range at the top
     * but never raises it above -1 at the bottom.
     */
    protected int                           currentFilterIndex;
    protected ArrayList<PPDocumentFilter>   filters;
    protected Font                          tabFont;
    /**
     * Raised only around programmatic tab.select() calls, so the selection listener can tell those
     * apart from user taps.
     */
    protected boolean                       suppressTabSelectEvent;

    public PPFilterBar(Context context) {
        super(context);

        currentFilterIndex = -1;
        filters = new ArrayList<PPDocumentFilter>();
        suppressTabSelectEvent = false;

        initControl();
    }

    public PPFilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        currentFilterIndex = -1;
        filters = new ArrayList<PPDocumentFilter>();
        suppressTabSelectEvent = false;

        initControl();
    }

    public PPFilterBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        currentFilterIndex = -1;
        filters = new ArrayList<PPDocumentFilter>();
        suppressTabSelectEvent = false;

        initControl();
    }

    protected void initControl() {
        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        }

        setTabMode(TabLayout.MODE_SCROLLABLE);

        PPTheme theme = PPTheme.currentTheme();

        int backgroundColor = theme.colorForKey("Picker.Filters.BackgroundColor");
        setBackgroundColor(backgroundColor);

        // The indicator is 4 density-independent pixels, converted to pixels, so 8 px at a density
        // of 2.
        setSelectedTabIndicatorHeight((int)(4 * ViewUtils.screenDensity()));

        setSelectedTabIndicatorColor(theme.colorForKey("Picker.Filters.SelectionBackgroundColor"));
        // Where no text colours are themed, both the normal and selected text colours fall back to
        // a colour derived from the bar background.
        setTabTextColors(theme.colorForKey("Picker.Filters.TextColor", PPColorUtils.textColorForBackgroundColor(backgroundColor)),
                theme.colorForKey("Picker.Filters.SelectionTextColor", PPColorUtils.textColorForBackgroundColor(backgroundColor)));

        tabFont = theme.fontForKey("Picker.Filters.Font", 16);

        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Programmatic selections arrive here too; skipping them stops a re-select in code
                // from firing event 2.
                if(!suppressTabSelectEvent) {
                    setActiveIndex(tab.getPosition());

                    sendActionsForControlEvents(2);
                }
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Returns true only when the index changed and the stored value is a real position. With 3
     * filters, index 5 is clamped to 2 and returns true. With no filters, index 0 becomes -1 and
     * returns false. A negative index is stored as given and returns false.
     */
    protected boolean setActiveIndex(int index) {
        boolean activeIndexChanged = false;

        if (index != currentFilterIndex) {
            if (index >= filters.size()) {
                index = filters.size() - 1;
            }

            currentFilterIndex = index;

            activeIndexChanged = currentFilterIndex >= 0;
        }

        return activeIndexChanged;
    }

    // pragma - PPDocumentPickerFilterManager method

    @Override
    public void setCurrentFilterIndex(int currentFilterIndex) {
        // The tab is selected by a method name given as a string, with no delay, so renaming
        // selectCurrentTab would break this call.
        if(setActiveIndex(currentFilterIndex)) {
            PPDispatchUtils.performNewSelectorAfterDelay(this, "selectCurrentTab", null, 0);
        }
    }

    @Override
    public int filterIndexForDisplayName(String displayName) {
        // Linear scan that returns the first matching position, or -1 when no display name
        // matches.
        for(int currFilter = 0; currFilter < filters.size(); currFilter++) {
            if(filters.get(currFilter).displayName().equals(displayName)) {
                return currFilter;
            }
        }

        return -1;
    }

    private void selectCurrentTab() {
        TabLayout.Tab tabToSelect = getTabAt(currentFilterIndex);

        if(tabToSelect != null) {
            // Flag set around select() so the listener does not treat this as a user tap.
            suppressTabSelectEvent = true;

            tabToSelect.select();
            suppressTabSelectEvent = false;
        }
    }

    @Override
    public int currentFilterIndex() {
        return currentFilterIndex;
    }

    @Override
    public PPDocumentFilter currentFilter() {
        return isValidFilterIndex(currentFilterIndex) ? filters.get(currentFilterIndex) : null;
    }

    @Override
    public void reset() {
        currentFilterIndex = -1;
        filters.clear();

        reloadData();
    }

    @Override
    public void addFilter(PPDocumentFilter filter) {
        for(PPDocumentFilter searchFilter : filters) {
            // A filter whose display name is already present is silently dropped, so display names
            // stay unique.
            if(searchFilter.displayName().equals(filter.displayName())) {
                return;
            }
        }

        filters.add(filter);

        // Every add rebuilds all tabs, so adding n filters builds about n²/2 tabs in total.
        reloadData();
    }

    @Override
    public ArrayList<Document> documentsForFilterIndex(int filterIndex) {
        if(isValidFilterIndex(filterIndex)) {
            // Unlike PPFiltersMenu, an index out of range gives null, not an empty list.
            return filters.get(filterIndex).applyToDocuments(PPDocumentManagerFilters.availableDocuments());
        }

        return null;
    }

    protected void reloadData() {
        removeAllTabs();

        for(PPDocumentFilter filter : filters) {
            Tab tab = newTab();
            tab.setText(filter.displayName());

            // Added with selection off, so adding tabs never triggers the listener; the stored
            // index is applied below instead.
            addTab(tab, false);
        }

        applyFontToTabs();

        if(isValidFilterIndex(currentFilterIndex)) {
            TabLayout.Tab selectedTab = getTabAt(currentFilterIndex);

            if(selectedTab != null) {
                suppressTabSelectEvent = true;
                selectedTab.select();
                suppressTabSelectEvent = false;
            }
        }
    }

    protected boolean isValidFilterIndex(int index) {
        return (index >= 0 && index < filters.size());
    }

    protected void applyFontToTabs() {
        // Assumes the first child is a ViewGroup holding one ViewGroup per tab; any other layout
        // would make these casts throw. Only the typeface is applied here, not the font size.
        ViewGroup viewGroup = (ViewGroup)getChildAt(0);
        final int tabsCount = viewGroup.getChildCount();

        for (int j = 0; j < tabsCount; j++) {
            ViewGroup tabViewChild = (ViewGroup)viewGroup.getChildAt(j);
            final int tabViewChildCount = tabViewChild.getChildCount();

            for (int i = 0; i < tabViewChildCount; i++) {
                View tabViewChildAt = tabViewChild.getChildAt(i);

                if (tabViewChildAt instanceof TextView) {
                    ((TextView) tabViewChildAt).setTypeface(tabFont.typeface);
                }
            }
        }
    }

    /**
     * Holds the target and action registrations that the three event methods below delegate to.
     */
    private final Control.EventManager em = new Control.EventManager(this);

    @Override
    public void addActionForControlEvents(Object target, String actionName, int controlEvents) {
        em.addActionForControlEvents(target, actionName, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String actionName, int controlEvents) {
        em.removeActionForControlEvents(target, actionName, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    /**
     * Same as sendActionsForControlEvents but lets the caller name the event source instead of
     * this bar.
     */
    public void sendActionsForControlEvent(int controlEvents, Object source) {
        em.sendActionsForControlEvents(controlEvents, source);
    }
}
