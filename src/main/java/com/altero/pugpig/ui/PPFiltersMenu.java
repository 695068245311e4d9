/*
 * Shows document filters as a themed list, typically inside a drawer, and tracks which row is
 * selected. Filters go into an inner ArrayAdapter that drops duplicate display names; its getView
 * styles each row, marking the selected position with the selection colours. A row tap, or
 * setCurrentFilterIndex, goes through setSelectedItem, which clamps the position, checks the row,
 * closes the drawer layout found in the hosting Activity, and fires control event 2 only when the
 * position actually changes. The selected filter's documents come from applying it to the
 * manager's available documents.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

public class PPFiltersMenu extends ListView implements PPDocumentPickerFilterManager {

    private FiltersAdapter  _filters;
    /**
     * Never initialised, so it starts at 0 and the first row counts as selected before any choice;
     * reset does not change it.
     */
    private int             _selectedPosition;
    /**
     * Set only when the view's context is an Activity; without it, selecting a row leaves any
     * drawer open.
     */
    private Activity        activity;

    public PPFiltersMenu(Context context) {
        super(context);

        initControl(context);
    }

    public PPFiltersMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        initControl(context);
    }

    public PPFiltersMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initControl(context);
    }

    private void initControl(Context context) {
        if(isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        }

        _filters = new FiltersAdapter(context, R.layout.filter_item);
        setAdapter(_filters);
        setOnItemClickListener(new DrawerItemClickListener());

        if(context instanceof Activity) {
            activity = (Activity)context;
        }

        int backgroundColor = PPTheme.currentTheme().colorForKey("Picker.Filters.BackgroundColor");

        PPTheme.setMaterialBackgroundColor(this, backgroundColor);
        // The divider uses the list background colour, so rows appear without visible separators.
        setDivider(new ColorDrawable(backgroundColor));
    }

    // - pragma Mark PPDocumentPickerFilterManager implementation

    public void reset() {
        // Only empties the adapter; _selectedPosition keeps its old value, so currentFilter
        // returns null until enough filters are added again.
        _filters.clear();
    }

    public void addFilter(PPDocumentFilter documentFilter) {
        _filters.add(documentFilter);
    }

    /**
     * The row view is cast to TextView, so the filter_item layout must have a TextView as its
     * root. The size is applied in raw pixels from the themed font.
     */
    private View styleItem(int i, View itemView) {
        if(itemView == null) {
            return itemView;
        }

        PPTheme theme = PPTheme.currentTheme();
        TextView textView = (TextView)itemView;

        Font tabFont =  theme.fontForKey("Picker.Filters.Font");
        textView.setTypeface(tabFont.typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabFont.size);

        if(i == _selectedPosition) {
            int selectionColor = theme.colorForKey("Picker.Filters.SelectionBackgroundColor");

            PPTheme.setMaterialBackgroundColor(textView, selectionColor);

            // Without a themed selection text colour, one is derived from the selection
            // background.
            int selectionTextColor = theme.colorForKey("Picker.Filters.SelectionTextColor", PPColorUtils.textColorForBackgroundColor(selectionColor));
            textView.setTextColor(selectionTextColor);
        }
        else {
            int backgroundColor = theme.colorForKey("Picker.Filters.BackgroundColor");

            PPTheme.setMaterialBackgroundColor(textView, backgroundColor);

            int textColor = theme.colorForKey("Picker.Filters.TextColor", PPColorUtils.textColorForBackgroundColor(backgroundColor));
            textView.setTextColor(textColor);
        }

        return textView;
    }

    /**
     * Clamps a position above the range to the last row; for example, with 4 filters, 9 becomes 3.
     * With an empty list the result is -1 and nothing happens. The drawer is closed even when the
     * position is unchanged, but event 2 fires only on a real change.
     */
    private void setSelectedItem(int select_position) {
        if(select_position >= _filters.getCount()) {
            select_position = _filters.getCount() - 1;
        }

        if(select_position >= 0) {
            setItemChecked(select_position, true);

            if(activity != null) {
                // Looked up by id on every selection; the drawer is closed only if the Activity's
                // layout contains one with that id.
                DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

                if(drawer != null) {
                    drawer.closeDrawer(Gravity.START);
                }
            }

            if(select_position != _selectedPosition) {
                _selectedPosition = select_position;

                sendActionsForControlEvents(2);
            }
        }
    }

    @Override
    public int currentFilterIndex() {
        return _selectedPosition;
    }

    @Override
    public PPDocumentFilter currentFilter() {
        int filterIndex = currentFilterIndex();

        return (filterIndex >= 0 && filterIndex < _filters.getCount()) ? _filters.getItem(filterIndex) : null;
    }

    @Override
    public void setCurrentFilterIndex(int currentFilterIndex) {
        setSelectedItem(currentFilterIndex);
    }

    @Override
    public int filterIndexForDisplayName(String displayName) {
        for(int currFilterIndex = 0; currFilterIndex < _filters.getCount(); currFilterIndex++) {
            PPDocumentFilter filter = _filters.getItem(currFilterIndex);

            if(filter.displayName().equals(displayName)) {
                return currFilterIndex;
            }
        }

        return -1;
    }

    @Override
    public ArrayList documentsForFilterIndex(int filterIndex) {
        if(filterIndex >= 0 && filterIndex < _filters.getCount()) {
            PPDocumentFilter filter = _filters.getItem(filterIndex);

            return filter.applyToDocuments(PPDocumentManagerFilters.availableDocuments());
        }
        else {
            // An out-of-range index gives an empty list rather than null.
            return new ArrayList();
        }
    }

    private class FiltersAdapter extends ArrayAdapter<PPDocumentFilter> {

        public FiltersAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public void add(PPDocumentFilter filter) {
            // _filters is this same adapter instance, so the scan runs over items already added; a
            // match on display name drops the new filter.
            int count = _filters.getCount();

            for(int currFilter = 0; currFilter < count ; currFilter++) {
                PPDocumentFilter searchFilter = _filters.getItem(currFilter);

                if(searchFilter.displayName().equals(filter.displayName())) {
                    return;
                }
            }

            super.add(filter);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the row and sets its text from the filter's
            // toString; styling is applied afterwards.
            View itemView = super.getView(position, convertView, parent);

            return styleItem(position, itemView);
        }
    }

    private class DrawerItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Taps go through the same path as setCurrentFilterIndex, so they also clamp, close
            // the drawer and fire the change event.
            setSelectedItem(position);
        }
    }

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

    public void sendActionsForControlEvent(int controlEvents, Object source) {
        em.sendActionsForControlEvents(controlEvents, source);
    }
}
