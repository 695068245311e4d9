/*
 * Fragment shown as a popover by PPPopoverManager, listing wishlist products under a toolbar with
 * back, delete and share icons. It sizes itself through the delegate the manager sets: full width
 * in portrait and a fixed panel in landscape. A listener registered while its view exists keeps
 * the list and toolbar in step with wishlist changes. setContainerSize calls the delegate, so
 * setDelegate has to run before onCreateView; PPPopoverManager.add does this before its
 * asynchronous commit executes.
 */
package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.shopping.WishlistUtils;
import com.altero.pugpig.shopping.WishlistView;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPStringUtils;

public class PPPopoverWishlist extends Fragment implements PPPopover {
    private PPToolbar wishlistToolbar;
    private WishlistView wishlistControl;

    private FrameLayout.LayoutParams layoutParams = null;
    private PPPopoverDelegate delegate = null;

    private Runnable wishlistOnChangeDelegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PPTheme theme = PPTheme.currentTheme();

        View rootView = inflater.inflate(R.layout.popover_wishlist, container);

        this.wishlistToolbar = rootView.findViewById(R.id.wishlistToolbar);
        this.wishlistToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                // The back icon closes the popover through the manager, while delete and share act
                // on the whole wishlist. Any other icon returns false, which leaves the click
                // unhandled.
                switch (iconName) {
                    case "back":
                        delegate.destroy();
                        return true;
                    case "delete":
                        WishlistUtils.confirmClearAll();
                        return true;
                    case "share":
                        WishlistUtils.shareListByEmail();
                        return true;
                }
                return false;
            }
        });
        this.wishlistToolbar.setTitle(PPStringUtils.get(R.string.pugpig_wishlist_toolbar_title));

        // Place the wishlist control
        this.wishlistControl = rootView.findViewById(R.id.wishlistView);
        this.wishlistControl.setBackgroundColor(theme.colorForKey("Wishlist.Products.List.BackgroundColor", Color.WHITE));

        // Hook up delegate to update UI when wishlist changes
        wishlistOnChangeDelegate = WishlistManager.sharedManager().addOnChangeListener(new Runnable() {
            @Override
            public void run() {
                // Updates are posted onto Dispatch.mainQueue so the views change there, whichever
                // thread reports the change.
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        wishlistControl.notifyDataSetChanged();
                        updateWishlistToolbar();
                    }
                });
            }
        });

        setContainerSize();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the icon state at start, before any change event arrives.
        updateWishlistToolbar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (wishlistOnChangeDelegate != null)
            WishlistManager.sharedManager().removeOnChangeListener(wishlistOnChangeDelegate);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the size after rotation so the panel switches between full width and the side
        // panel.
        setContainerSize();
    }

    /**
     * Landscape, judged by screen width in dp exceeding height, gets a 320 panel width scaled by
     * the theme; otherwise the width is MATCH_PARENT. The manager stores these params, and its
     * shadow applies only to the positive landscape width.
     */
    private void setContainerSize() {
        Configuration config = getResources().getConfiguration();

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);

        if (config.screenWidthDp > config.screenHeightDp) {
            layoutParams.width = (int) PPTheme.currentTheme().scaleToDisplayDensity(320);
        }

        delegate.setLayoutParams(layoutParams);
    }

    private void updateWishlistToolbar() {
        // Share and delete are valid only while the wishlist has at least one item.
        wishlistToolbar.setIconValidity("share", WishlistManager.sharedManager().wishlist().size() > 0);
        wishlistToolbar.setIconValidity("delete", WishlistManager.sharedManager().wishlist().size() > 0);
        wishlistToolbar.resetIcons();
    }

    //region PPPopover

    @Override
    public void setDelegate(PPPopoverDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setDocument(Document document) {

    }

    @Override
    public void setPageToken(PPUniquePageToken pageToken) {

    }

    @Override
    public boolean onOutsideTouch(MotionEvent event) {
        // Returning false leaves outside touches unconsumed, and because this fragment is a
        // PPPopover, the manager does not close it on them.
        return false;
    }

    //endregion
}
