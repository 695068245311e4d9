/*
 * Shows the in-app subscription offer: it inflates its layout, fills the title, body copy, button
 * label and footnote from string resources and styles the button from the current theme. Tapping
 * the button dismisses the settings screen first, then has the dispatch helper call
 * buySubscription on the shared PPPurchasesManager after a 0.5 delay.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPStringUtils;

public class AccountPurchasesFragment extends BaseFragment {

    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {

        ViewGroup settingsView = (ViewGroup) inflater.inflate(R.layout.account_inapp_purchases, container, false);

        PPStringUtils.setHTML(R.string.pugpig_title_settings_subscribe, (TextView) settingsView.findViewById(R.id.settings_title));
        PPStringUtils.setHTML(R.string.pugpig_copy_settings_subscribe, (TextView) settingsView.findViewById(R.id.pugpig_copy_settings_subscribe));

        Button button = (Button) settingsView.findViewById(R.id.purchaseButton);

        // The theme's primary button background color is passed as an extra color for the
        // "Settings.SubscribeButton" style.
        PPTheme.currentTheme().styleButtonWithName(button, "Settings.SubscribeButton", PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
        PPStringUtils.setHTML(R.string.pugpig_button_settings_subscribe, button);
        PPStringUtils.setTextView(R.string.pugpig_button_settings_subscribe, button);
        PPStringUtils.setTextView(R.string.pugpig_copy_settings_subscribe_footnote, settingsView.findViewById(R.id.pugpig_copy_settings_subscribe_footnote));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings are dismissed before the purchase starts; the delayed call is made by
                // method name, so it depends on PPPurchasesManager exposing "buySubscription".
                dismissSettings();
                PPDispatchUtils.performNewSelectorAfterDelay(PPPurchasesManager.sharedManager(), "buySubscription", null, 0.5);
            }
        });

        return settingsView;
    }
}
