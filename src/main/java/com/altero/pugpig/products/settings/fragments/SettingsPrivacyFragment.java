/*
 * Builds the privacy settings screen from string resources, hiding the policy label and copy when
 * their resource resolves to empty text. The analytics toggle, its label and its copy are made
 * visible only when the config allows opting out and the analytics dictionary has at least one
 * key. The toggle starts from the saved "KGAnalyticsManagerDisabled" flag in UserDefaults.
 * Flipping it stores the inverse of the new value under that flag, tracks an opted-in or opted-out
 * event and then sets the analytics manager's enabled state.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

public class SettingsPrivacyFragment extends BaseFragment {
	
	protected ViewGroup init(LayoutInflater inflater, ViewGroup root) {
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_privacy, root, false);
		PPStringUtils.setTextView(R.string.pugpig_title_settings_privacy, rootView.findViewById(R.id.settings_title));
		
		TextView label = rootView.findViewById(R.id.policy_label);
		PPStringUtils.setTextView(R.string.pugpig_title_privacy, label);

		// An empty title resource would otherwise leave a blank label taking space above the copy.
		if ((label.getText() == null) || label.getText().equals("")) {
			label.setVisibility(View.GONE);
		}

		TextView copy = rootView.findViewById(R.id.policy_copy);
		PPStringUtils.setHTML(R.string.pugpig_copy_privacy, copy);
		
		if ((copy.getText() == null) || copy.getText().equals("")) {
			copy.setVisibility(View.GONE);
		}
		
		Dictionary analyticsDictionary = PPConfig.sharedConfig().analyticsDictionary();
		
		// Both conditions must hold; otherwise none of the analytics views below are touched and
		// they keep whatever visibility the layout gives them.
		if (PPConfig.sharedConfig().enableAnalyticsOptOut() && analyticsDictionary.allKeys().size() > 0) {
			
			TextView analyticsLabel = rootView.findViewById(R.id.analytics_label);
			PPStringUtils.setTextView(R.string.pugpig_title_analytics, analyticsLabel);
			analyticsLabel.setVisibility(View.VISIBLE);

			Switch analyticsToggle = rootView.findViewById(R.id.analytics_toggle);
			analyticsToggle.setVisibility(View.VISIBLE);
			
			// The saved state is applied before the listener is attached, so setting the initial
			// value does not run analyticsSwitched or track an event.
			analyticsToggle.setChecked(savedAnalyticsIsEnabled());
			
			analyticsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					analyticsSwitched(b);
				}
			});
			
			analyticsToggle.setTextOn(PPStringUtils.get(R.string.app_yes));
			analyticsToggle.setTextOff(PPStringUtils.get(R.string.app_no));
			
			TextView analyticsCopy = rootView.findViewById(R.id.analytics_copy);
			PPStringUtils.setHTML(R.string.pugpig_copy_analytics, analyticsCopy);
			analyticsCopy.setVisibility(View.VISIBLE);
		
		}
				
		return rootView;
	}

	private void analyticsSwitched(boolean newValue) {
		// The manager is re-enabled before the event is tracked, so the opt-in event below can be
		// recorded. Opting out disables it once the opt-out event below is tracked.
		if (newValue) {
			KGAnalyticsManager.sharedInstance().setEnabled(true);
		}
		
		UserDefaults ud = new UserDefaults();
		// The key records "disabled", so the toggle value is stored inverted: switching on writes
		// false, switching off writes true.
		ud.setBool(!newValue, "KGAnalyticsManagerDisabled");
		ud.synchronize();
		
		ArrayList<String> tags = new ArrayList<>();
		// Exactly one tag is sent, e.g. switching off sends ["State:Opted Out"].
		tags.add(newValue ? "State:Opted In" : "State:Opted Out");
		
		KGAnalyticsManager.sharedInstance().trackCurrentScreenEvent("AnalyticsTracking", tags);
		KGAnalyticsManager.sharedInstance().setEnabled(newValue);
	}

	/**
	 * Reads the same key analyticsSwitched writes and inverts it back, so the toggle shows on when
	 * the disabled flag is false.
	 */
	private boolean savedAnalyticsIsEnabled() {
		UserDefaults ud = new UserDefaults();
		return !ud.boolForKey("KGAnalyticsManagerDisabled");
	}

}
