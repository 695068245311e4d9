/*
 * Shows one settings detail fragment, chosen by the "item_id" intent extra through FragmentHelper,
 * on the theme's settings background colour. It keeps an optional "Id" extra for id() and puts an
 * optional "Title" extra on the toolbar. On tablets the toolbar is hidden; elsewhere its back icon
 * finishes the activity.
 */
package com.altero.pugpig.products.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.PPWindowUtils;

public class DetailViewController extends AppCompatViewController {

	private View _container;

	private String id = null;

	private PPToolbar _toolbar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");

		// A recreated instance closes itself, and the fragment is added only on a fresh start, so
		// a restore never adds a second one.
		if (savedInstanceState != null) {
			finish();		
		}

		setContentView(R.layout.settings_detail);

		_container = findViewById(R.id.container);


		if (savedInstanceState == null) {
			String id = getIntent().getStringExtra("item_id");

			// create the detail fragment and add it to the activity
			// using a fragment transaction.
			Fragment fragment = FragmentHelper.createFragment(id);
			getSupportFragmentManager().beginTransaction().add(R.id.settings_detail_container, fragment).commit();
		}

		PPTheme theme = PPTheme.currentTheme();

		View v = findViewById(R.id.settings_detail_container);
		if (v != null) {
			v.setBackgroundColor(theme.settingsBackgroundColor());
			// The root view is coloured as well, so space outside the detail container matches it.
			v.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
		}
		_toolbar = (PPToolbar) findViewById(R.id.settings_toolbar);

        if (getIntent().getExtras().containsKey("Id")) {
            this.id = getIntent().getExtras().getString("Id");
        }

        if (getIntent().getExtras().containsKey("Title")) {
            _toolbar.setTitle(getIntent().getExtras().getString("Title"));
        }

		if (_toolbar != null) {
            if (PPTheme.isTablet())
				_toolbar.setVisibility(View.GONE);
            else {
                _toolbar.setDelegate(new PPToolbarDelegate() {
                    @Override
                    public boolean handleIconClick(String identifier) {
                        // Only the "back" identifier is handled; returning false reports every
                        // other icon as not handled.
                        switch (identifier) {
                            case "back":
                                finish();
                                return true;
                        }

                        return false;
                    }
                });
            }
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		PPWindowUtils.resizeContainerForSystemBars(_container, newConfig.orientation);
	}

	public String id() {
		return this.id;
	}

	public PPToolbar toolbar() {
		return _toolbar;
	}
}
