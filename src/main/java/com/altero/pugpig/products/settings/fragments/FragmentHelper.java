/*
 * Styles and creates settings fragments. styleSettingsElements walks a view tree recursively and
 * applies the current theme's settings background, font, colours and link handling by widget type;
 * BaseFragment.onCreateView runs it on each inflated root. createFragment maps an item id to a
 * fragment class and stores the id as that fragment's argument.
 */
package com.altero.pugpig.products.settings.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.TextViewLinkHandler;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class FragmentHelper {
    public static final String ARG_ITEM_ID = "item_id";
    public static final String PARENT_ACTIVITY = "parent_activity";

    public static void styleSettingsElements(ViewGroup rootView) {
        TextView titleTextView = (TextView) rootView.findViewById(R.id.settings_title);
        if ((rootView.getContext() instanceof DetailViewController) && titleTextView != null) {
            titleTextView.setVisibility(View.GONE);
        }

        PPTheme theme = PPTheme.currentTheme();
        rootView.setBackgroundColor(theme.settingsBackgroundColor());

        Font font = theme.fontForKey("Settings.Font");

        int childCount = rootView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = rootView.getChildAt(i);

            // Branch order matters here. EditText and Button are both TextView subclasses, so
            // EditText is handled before the generic TextView branch, and buttons are left out of
            // that branch, which lets Switch reach its own. Spinner groups are not descended into.
            if (child instanceof ViewGroup && !(child instanceof Spinner)) {
                styleSettingsElements((ViewGroup) child);
            } else if (child instanceof EditText) {
                EditText childText = (EditText) child;
                int style = (childText.getTypeface() != null) ? childText.getTypeface().getStyle() : Typeface.NORMAL;
                // Keeps the view's size in proportion to 16 at display scale. Example: a 48px size
                // with scaleToDisplaySize(16) returning 32 gives 1.5, so with font.size 20 the new
                // size is 30px.
                float previousSize = childText.getTextSize() / theme.scaleToDisplaySize(16.0f);
                PPTheme.styleEditText(childText, "Settings.TextField.", style, font.size, theme.settingsBackgroundColor());
                childText.setTypeface(font.typeface, style);
                childText.setTextSize(TypedValue.COMPLEX_UNIT_PX, previousSize * font.size);

                TransformationMethod transform = childText.getTransformationMethod();


                // Password fields skip setSingleLine because it would replace their password
                // transformation with a single-line one.
                if (transform == null || !(transform instanceof PasswordTransformationMethod)) {
                    childText.setSingleLine();
                }
            } else if (child instanceof TextView && !(child instanceof Button)) {
                TextView childText = (TextView) child;
                int style = (childText.getTypeface() != null) ? childText.getTypeface().getStyle() : Typeface.NORMAL;

                childText.setTextColor(theme.settingsTextColor());
                childText.setLinkTextColor(theme.settingsLinkTextColor());

                float previousSize = childText.getTextSize() / theme.scaleToDisplaySize(16.0f);
                childText.setTypeface(font.typeface, style);
                childText.setTextSize(TypedValue.COMPLEX_UNIT_PX, previousSize * font.size);

                // Links in settings text open through PPBrowserHelper; a string that URLWithString
                // cannot turn into a URL is ignored.
                childText.setMovementMethod(new TextViewLinkHandler() {
                    @Override
                    public void onLinkClick(String URLString) {
                        URL URL = URLUtils.URLWithString(URLString);
                        if (URL != null) {
                            PPBrowserHelper.openURL(URL);
                        }
                    }
                });
            } else if (child instanceof Switch) {
                theme.styleSwitch((Switch)child, "Settings");
            }
        }
    }

    /**
     * Matches by prefix for ids that carry a suffix, such as the ":N" index read by
     * AccountSubscriptionsFragment, and by exact match otherwise. For "settings_custom_Name:extra"
     * the class name is "Name", which is looked up with the fragments package and BaseFragment as
     * arguments. A null id, no match, or a null lookup result is logged and returns a BaseFragment
     * with no arguments; that fragment has no item id and creates no view.
     */
    public static Fragment createFragment(String item_id) {
        Fragment fragment = null;

        if (item_id != null) {
            if (item_id.startsWith("account_existing_subscribers")) {
                fragment = new AccountSubscriptionsFragment();
            } else if ("account_inapp_purchases".equals(item_id)) {
                fragment = new AccountPurchasesFragment();
            } else if ("settings_general".equals(item_id)) {
                fragment = new SettingsGeneralFragment();
            } else if ("settings_privacy".equals(item_id)) {
                fragment = new SettingsPrivacyFragment();
            } else if (item_id.startsWith("settings_webcontent_") ||
                    item_id.startsWith("account_webcontent_")) {
                fragment = new SettingsWebContentFragment();
            } else if (item_id.startsWith("settings_custom_")) {
                String reference = item_id.substring("settings_custom_".length());
                String[] parts = reference.split(":");
                String className = parts[0];
                fragment = (Fragment)PPCustomClassHelper.instanceFromName(className,"com.altero.pugpig.products.settings.fragments", BaseFragment.class);
            }
        }

        if (fragment == null) {
            PPLog.Log("Could not create fragment for %s", item_id);
            fragment = new BaseFragment();
        } else {
            // Each matched fragment gets the full item id, suffix included, under ARG_ITEM_ID,
            // where BaseFragment.onCreate reads it.
            Bundle arguments = new Bundle();
            arguments.putString(FragmentHelper.ARG_ITEM_ID, item_id);
            fragment.setArguments(arguments);
        }

        return fragment;
    }
}
