/*
 * Wraps an EditText with id search_view and reports typing and search submissions to a single
 * listener. Each text change posts a "PPSearchQueryChanged" notification and schedules searchText
 * by name half a second later, which forwards the text to the listener's searchTextChanged.
 * Pressing the keyboard's search action hides the keyboard and passes the current text to
 * startSearch. takeFocus also schedules a method by name after half a second, which focuses the
 * field and shows the keyboard.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;

public class PPSearchToolbar extends PPToolbar {

    public interface SearchToolbarTextListener {
        void searchTextChanged(String text);
        void startSearch(String text);
    }

    /**
     * Assigned in onFinishInflate and null until then.
     */
    private EditText _searchEdit;
    /**
     * May be null; every callback checks it before use.
     */
    private SearchToolbarTextListener _searchListener;

    public PPSearchToolbar(Context context) {
        super(context);
    }
    public PPSearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PPSearchToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        _searchEdit = findViewById(R.id.search_view);
        _searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is acted on; any other action id falls through and is
                // left to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    resignKeyboardFocus();

                    String search = _searchEdit.getText().toString();
                    if (_searchListener != null) {
                        _searchListener.startSearch(search);
                    }
                    PPLog.Log("Search for: %s", search);
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the search starts.
                return false;
            }
        });
        _searchEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Posted with a null payload on every change, before the delayed searchText call
                // is scheduled.
                NotificationCenter.postNotification("PPSearchQueryChanged", null);

                // Calls searchText by name after 0.5 seconds; renaming searchText would break this
                // lookup.
                PPDispatchUtils.performNewSelectorAfterDelay(PPSearchToolbar.this,
                                                             "searchText", s.toString(), 0.5);

                PPLog.Log("Search text: %s", s);
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setSearchListener(SearchToolbarTextListener searchListener) {
        _searchListener = searchListener;
    }

    /**
     * Package-private so the by-name call can reach it; with no listener set the text is dropped.
     */
    void searchText(String s) {
        if (_searchListener != null) {
            _searchListener.searchTextChanged(s);
        }
    }

    /**
     * The same half-second delay as typing; "takeFocusAfterDelay" must keep its name because it is
     * looked up as a string.
     */
    public void takeFocus() {
        PPDispatchUtils.performNewSelectorAfterDelay(this, "takeFocusAfterDelay", null, 0.5);
    }

    private void takeFocusAfterDelay() {
        _searchEdit.setFocusable(true);
        _searchEdit.setFocusableInTouchMode(true);
        _searchEdit.requestFocus();

        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        imm.showSoftInput(_searchEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void resignKeyboardFocus() {
        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_searchEdit.getWindowToken(), 0);
    }

    public void setTintColor(int color) {
        super.setTintColor(color);

        _searchEdit.setTextColor(tintColor());
        // An alpha of 128 out of 255 makes the hint a roughly half-transparent version of the
        // tint.
        _searchEdit.setHintTextColor(PPColorUtils.colorWithAlpha(tintColor(), 128));
    }

    /**
     * setText fires the TextWatcher, so text set here also posts the notification and schedules
     * searchText.
     */
    public void setSearchText(String text) {
        _searchEdit.setText(text);
    }
}
