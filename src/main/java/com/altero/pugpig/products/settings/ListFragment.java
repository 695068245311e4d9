package com.altero.pugpig.products.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;

/**
 * A list fragment representing a list of items. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in the detail pane.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ListFragment extends androidx.fragment.app.ListFragment {
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position. Only used on tablets.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = null;

    /**
     * The current activated item position. Only used on tablets.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Wraps the live list of the host's MenuOptions, so rebuilding that object and calling
     * dataChanged refreshes the rows without a new adapter.
     */
    private ArrayAdapter<MenuOptions.Item> adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter exists only if onAttach ran before onCreate; setActivatedPosition and
        // dataChanged dereference it without a check.
        if (mCallbacks != null) {
            adapter = new ArrayAdapter<MenuOptions.Item>(
                    getActivity(),
                    R.layout.settings_list_item,
                    R.id.settings_text_label, mCallbacks.menuOptions().list()) {

                @Override
                public View getView(int position, View convertView,
                                    ViewGroup parent) {

                    // Assumes the host activity is a SettingsViewController; highlighting only
                    // applies in two-pane mode.
                    boolean twoPaneMode = ((SettingsViewController) getActivity()).mTwoPane;
                    boolean highlighted = (position == mActivatedPosition) && twoPaneMode;

                    SettingsListItem view = (SettingsListItem) super.getView(position, convertView, parent);

                    PPTheme theme = PPTheme.currentTheme();
                    theme.styleSettingsMenuItems(view, highlighted, twoPaneMode, "Settings.Menu", position);

                    return view;
                }
            };
            setListAdapter(adapter);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // On a fresh two-pane start the first row is opened at once; the header count is passed
        // because onListItemClick subtracts it, giving position 0.
        if (savedInstanceState == null && mCallbacks != null && mCallbacks.isTwoPaneMode()) {
            // Select the first item automatically
            this.onListItemClick(getListView(), null, getListView().getHeaderViewsCount(), 0);
            this.setActivatedPosition(0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drop the reference to the activity's callbacks.
        mCallbacks = null;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Converts the ListView position to a menu index, e.g. position 2 with one header becomes
        // item 1.
        position = position - getListView().getHeaderViewsCount();

        // In two-pane mode a tap on the already active row is ignored, so the detail pane is not
        // reloaded.
        if (!((SettingsViewController)getActivity()).mTwoPane || position != mActivatedPosition) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            if (mCallbacks != null) {
                // get(int) returns null past the end of the list, so taps beyond the menu select
                // nothing.
                MenuOptions.Item item = mCallbacks.menuOptions().get(position);
                if (item != null)
                    mCallbacks.onItemSelected(item.id);
            }

            setActivatedPosition(position);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Finds the first menu item with this id and activates it; an unknown or null id changes
     * nothing.
     */
    public void setActivatedItemId(String id) {

        if (id != null && mCallbacks != null && mCallbacks.menuOptions() != null && mCallbacks.menuOptions().list() != null) {
            for (int i = 0; i < mCallbacks.menuOptions().list().size(); i++) {
                if (id.equals(mCallbacks.menuOptions().list().get(i).id)) {
                    setActivatedPosition(i);
                    break;
                }
            }
        }
    }

    private void setActivatedPosition(int position) {
        // INVALID_POSITION keeps the previous position but still refreshes the list.
        if (position != ListView.INVALID_POSITION) {
            mActivatedPosition = position;
        }

        // The item is explicitly unchecked; the highlight comes from the adapter comparing against
        // mActivatedPosition, which is why it is invalidated afterwards.
        getListView().setItemChecked(mActivatedPosition, false);
        getListView().setSelection(mActivatedPosition);
        getListView().setSelected(true);
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!PPTheme.isTablet()) {
            KGAnalyticsManager.sharedInstance().setScreen(((SettingsViewController) getActivity()).screenName());
        }
    }

    public void dataChanged() {
        adapter.notifyDataSetChanged();
    }
}
