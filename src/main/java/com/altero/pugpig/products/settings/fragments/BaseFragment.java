/*
 * Provides the shared base for settings screens. onCreate reads the item id from the arguments;
 * onCreateView runs the subclass's init, applies FragmentHelper.styleSettingsElements to the
 * result and then postStyling; onResume reports the item id to analytics. The base init returns
 * null, so a plain BaseFragment creates no view.
 */
package com.altero.pugpig.products.settings.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;

public class BaseFragment extends Fragment {
    String mItemId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment may be created without an arguments bundle, in which case no item id is set.
        if (args != null && args.containsKey(FragmentHelper.ARG_ITEM_ID)) {
            mItemId = args.getString(FragmentHelper.ARG_ITEM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = init(inflater, container);
        if (rootView == null) {
            return null;
        }
        FragmentHelper.styleSettingsElements(rootView);
        postStyling(rootView);
        return rootView;
    }

    ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    void postStyling(ViewGroup rootView) {}

    /**
     * Closes the settings activity with RESULT_OK. When the fragment has no activity, it asks the
     * app delegate to return to the document picker instead. AccountSubscriptionsFragment calls it
     * by name through Dispatch.
     */
    void dismissSettings() {
        Activity activity = this.getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            AppDelegate appDelegate = (AppDelegate)Application.delegate();
            appDelegate.returnToDocumentPicker();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        KGAnalyticsManager.sharedInstance().setScreenDetail(getActivity(), mItemId);
    }
}
