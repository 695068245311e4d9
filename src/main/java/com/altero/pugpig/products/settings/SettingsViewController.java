/*
 * Builds and shows the settings menu: setup fills MenuOptions with a general entry, one entry per
 * configured settings provider, one per bundled settings_N.html asset and a privacy entry when
 * analytics are configured. viewDidLoad then lays the list out as one or two panes, and setIntent
 * picks which entry to open first. onItemSelected routes a selection: custom-action ids go to the
 * app delegate as an internal URI, tablets swap a detail fragment in beside the list, and phones
 * start DetailViewController for a result. The list fragment reads the shared menuOptions and
 * mTwoPane through the Callbacks methods, so both must be set before it asks for them.
 */
package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;

public class SettingsViewController extends AppCompatViewController implements Callbacks, AppCompatViewController.OnBackPressedHandler {

    /**
     * Intent extra keys read by setIntent to choose the entry opened on arrival; a matching title
     * takes precedence over the index.
     */
    public static final String MENU_OPTION_INDEX = "MENU_OPTION_INDEX";
    public static final String MENU_OPTION_TITLE = "MENU_OPTION_TITLE";

    MenuOptions menuOptions;
    /**
     * True on tablets; decides whether a selection opens in the detail container beside the list
     * or in a separate activity.
     */
    boolean mTwoPane;

    private View _container;

    @Override
    public void init() {
        super.init();
        menuOptions = new MenuOptions();
        setup();

        PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");
        setOnBackPressedHandler(this);
    }

    void setup() {
        // Clearing first lets setup be called again to rebuild the list instead of appending
        // duplicate entries.
        menuOptions.clear();

        menuOptions.add("settings_general", PPStringUtils.get(R.string.pugpig_title_settings_general));

        ArrayList<Dictionary> providers = PPConfig.sharedConfig().settingsProviders();

        // Each provider entry with a "Class" key is used as a class entry even if it also has
        // "Action"; entries with neither key are skipped.
        if (providers!=null) for (Dictionary custom : providers) {

            String itemClass = (String) custom.objectForKey("Class");
            String action = (String) custom.objectForKey("Action");

            if (itemClass != null) {

                itemClass = itemClass.trim();
                Class<?> cls = PPCustomClassHelper.classFromName(itemClass, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);

                // A class entry is only listed when PPCustomClassHelper resolves the name against
                // the fragments package and BaseFragment; otherwise it is silently dropped.
                if (cls != null) {
                    String title = (String) custom.objectForKey("Title");

                    // The id carries the trimmed class name, e.g. "MyFragment" gives
                    // "settings_custom_MyFragment".
                    menuOptions.add(StringUtils.machineFormat("settings_custom_%s", itemClass), title);
                }
            } else if (action != null) {
                String title = (String) custom.objectForKey("Title");

                // The action string follows a fixed prefix that onItemSelected strips off again.
                menuOptions.add(StringUtils.machineFormat("settings_customaction_%s", action), title);
            }
        }

        boolean haveMore = true;
        int n = 1;

        // Probes settings_1.html, settings_2.html and so on until an asset fails to open, so
        // numbering must be contiguous: without settings_2.html, settings_3.html is never listed.
        while (haveMore) {

            String localFile = StringUtils.machineFormat("settings_%d.html", n);

            try {
                Application.assets().open(localFile);
            } catch (IOException e) {
                haveMore = false;
                continue;
            }

            String settingsPage = StringUtils.machineFormat("settings_webcontent_%d", n);

            menuOptions.add(settingsPage, PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_settings, n));

            n++;
        }

        // The privacy entry appears only when the analytics dictionary has at least one key.
        boolean haveAnalytics = PPConfig.sharedConfig().analyticsDictionary().allKeys().size() > 0;

        if (haveAnalytics) {
            menuOptions.add("settings_privacy", PPStringUtils.get(R.string.pugpig_title_settings_privacy));
        }
    }

    @Override
    public void viewDidLoad() {

        super.viewDidLoad();

        if (menuOptions.list().size() == 0) {
            ((AppDelegate) Application.delegate()).showSplashScreen();
        }

        setContentView(R.layout.settings);

        _container = this.findViewById(R.id.container);

        mTwoPane = PPTheme.isTablet();

        ListFragment listFragment = ((ListFragment) getSupportFragmentManager().findFragmentById(R.id.settings_list));

        PPTheme theme = PPTheme.currentTheme();

        // Two-pane mode keeps the chosen row highlighted; the separator stays hidden unless the
        // theme supplies a border color.
        if (mTwoPane) {
            listFragment.setActivateOnItemClick(true);

            View separator = this.findViewById(R.id.separator_line);
            int separatorColor = theme.colorForKey("Settings.Menu.BorderColor");

            if (separatorColor != ColorUtils.NO_COLOR_PROVIDED) {
                separator.setBackgroundColor(separatorColor);
                separator.setVisibility(View.VISIBLE);
            }
        } else {
            // Single pane hides the detail container and sets the list width to -1 (MATCH_PARENT)
            // so the list fills the screen.
            this.findViewById(R.id.settings_detail_container).setVisibility(View.GONE);

            ViewGroup listContainer = (ViewGroup) this.findViewById(R.id.settings_list_container);
            ViewGroup.LayoutParams params = listContainer.getLayoutParams();

            params.width = -1;
            listContainer.setLayoutParams(params);
        }

        String subtitle = screenSubtitle();

        // The subtitle is added as a non-selectable list header, full width and wrap-content
        // height.
        if (!subtitle.isEmpty()) {
            TextView subtitleView = new TextView(getContext());
            subtitleView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
            int padding = (int) PPTheme.dpToPixels(25);
            subtitleView.setPadding(padding, 0, padding, (int) PPTheme.dpToPixels(10));
            subtitleView.setText(subtitle);
            theme.styleTextViewWithName(subtitleView, subtitleThemeKey());
            listFragment.getListView().addHeaderView(subtitleView, null, false);
        }

        if (_container != null) {
            _container.setBackgroundColor(theme.settingsBackgroundColor());
            _container.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
        }

        PPToolbar toolbar = (PPToolbar) findViewById(R.id.settings_toolbar);
        toolbar.setTitle(screenTitle());

        // Only the "back" icon is handled here, by closing the screen; returning false leaves
        // other identifiers to the toolbar.
        toolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String identifier) {

                switch (identifier) {

                    case "back": {
                        finish();
                        return true;
                    }

                    default:
                        return false;
                }
            }
        });

        // Runs the initial selection only after mTwoPane and the list fragment are set up, since
        // onItemSelected depends on both.
        setIntent(getIntent());
    }

    @Override
    public void setIntent(Intent intent) {

        super.setIntent(intent);

        int menuOptionIndex = intent.getIntExtra(MENU_OPTION_INDEX, -1);
        String menuOptionTitle = intent.getStringExtra(MENU_OPTION_TITLE);

        // Compares case-insensitively against each item's content; the first match is opened and
        // the index is then ignored.
        if (menuOptionTitle != null && !menuOptionTitle.isEmpty()) {
            for (MenuOptions.Item item : menuOptions.list()) {
                if (menuOptionTitle.equalsIgnoreCase(item.content)) {
                    onItemSelected(item.id);
                    return;
                }
            }
        }

      /*
        Selects the appropriate list item, or the first one if the index doesn't exist.
       */
        if (menuOptionIndex >= menuOptions.list().size() ||
                (PPTheme.isTablet() && menuOptionIndex == -1 && menuOptions.list().size() > 0) ||
                menuOptions.list().size() == 1) {
            // Example: with 3 entries, index 5 becomes 0; index -1 becomes 0 on a tablet so the
            // detail pane is not empty, but stays -1 on a phone so only the list shows.
            menuOptionIndex = 0;
        }

        if (menuOptionIndex >= 0 && menuOptionIndex < menuOptions.list().size()) {

            final MenuOptions.Item item = menuOptions.get(menuOptionIndex);
            if (item != null) onItemSelected(item.id);
        }
    }

    /**
     * These non-private hooks let a subclass supply its own title, subtitle and subtitle style
     * key.
     */
    String screenTitle() {
        return PPStringUtils.get(R.string.pugpig_title_settings);
    }

    String screenSubtitle() {
        return PPStringUtils.get(R.string.pugpig_subtitle_settings);
    }

    String subtitleThemeKey() {
        return "Settings.Menu.Subtitle";
    }

    @Override
    public void onItemSelected(String selectionId) {

        if (selectionId.startsWith("settings_customaction_")) {

            // 22 is the length of "settings_customaction_", so "settings_customaction_X" yields
            // the action "X", which is routed without opening any pane.
            Uri actionUri = Uri.parse(selectionId.substring(22));
            ((AppDelegate) Application.delegate()).routeInternalAppUri(actionUri);
            return;
        }

        // Tablets replace the detail fragment and mark the list row as activated; phones open the
        // detail in its own activity.
        if (mTwoPane) {
            Fragment fragment = FragmentHelper.createFragment(selectionId);
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_detail_container, fragment).commit();

            ((ListFragment) getSupportFragmentManager().findFragmentById(R.id.settings_list)).setActivatedItemId(selectionId);
        } else {

            startDetailActivity(selectionId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void startDetailActivity(String selectionId) {
        Intent detailIntent = new Intent(this, DetailViewController.class);
        detailIntent.putExtra("item_id", selectionId);
        // Ids containing "settings" (every id setup builds) report the settings title with a
        // leading slash; others fall back to the account title or "/Unknown".
        detailIntent.putExtra("parent_activity", selectionId.contains("settings") ? "/"+PPStringUtils.get(R.string.pugpig_title_settings) : (selectionId.contains("account") ? "/" + PPStringUtils.get(R.string.pugpig_title_account): "/Unknown"));
        detailIntent.putExtra("Id", selectionId);
        // Looks the title up by id, so the id must be one of the menu's entries.
        detailIntent.putExtra("Title", menuOptions().get(selectionId).content);
        // Request code 0 is matched in onActivityResult below.
        startActivityForResult(detailIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A detail screen that returns RESULT_OK closes the settings screen as well.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public MenuOptions menuOptions() {
        return menuOptions;
    }

    @Override
    public boolean isTwoPaneMode() {
        return mTwoPane;
    }

    @Override
    public boolean hasHandledBackPress() {
        // Back always closes the settings screen and reports the press as handled.
        finish();
        return true;
    }

    @Override
    public void willRotateToInterfaceOrientation(int orientation) {
        super.willRotateToInterfaceOrientation(orientation);
        // Refits the container to the system bars for the new orientation.
        PPWindowUtils.resizeContainerForSystemBars(_container, orientation);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        /* Go to the front door when the activity is restored. */
        ((AppDelegate) Application.delegate()).showSplashScreen();
    }

    /**
     * Same slash-prefixed settings title that startDetailActivity passes as parent_activity.
     */
    protected String screenName() {
        return "/"+PPStringUtils.get(R.string.pugpig_title_settings);
    }
}
