/*
 * Shows fragments as slide-in panels inside a given container, and uses the support fragment back
 * stack as the record of which panels exist. add commits each fragment without a container under a
 * prefixed tag and back-stack entry. The back-stack listener then wraps the fragment's view in a
 * tagged RelativeLayout, adds it to the container, and removes wrappers whose entries have been
 * popped. show, hide and destroy find both the fragment and the wrapper by tag, and PPPopover
 * fragments get a delegate that routes their own requests back to those methods. Layout params are
 * kept per tag so that rebuilt wrappers keep their size.
 */
package com.altero.pugpig.ui;

import android.animation.LayoutTransition;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.DeprecatedUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PPPopoverManager {
    /**
     * Prepended to every fragment tag, back-stack entry name and wrapper view tag the manager
     * creates, so its own entries can be told apart from others on the same back stack; callers
     * always pass and receive the unprefixed tag.
     */
    private static final String tagPrefix = "PP_POPOVER_";
    private final AppCompatActivity activity;
    /**
     * Parent of the wrapper views; its LayoutTransition also sets how long hide waits before
     * hiding the fragment.
     */
    private final ViewGroup container;

    //! Dictionary of layoutParams keyed by tag of the fragment it should apply to
    private Map<String, FrameLayout.LayoutParams> tagLayoutParams = new HashMap<>();

    public PPPopoverManager(final AppCompatActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;

        // Set up layout transition for a nicer slide in
        container.setLayoutTransition(new LayoutTransition());

        // Make sure we observe backstack changes to ensure should an attached popover fail to remove itself
        // it isn't left on screen
        activity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Snapshot of the manager's fragments currently on the back stack, keyed by
                // unprefixed tag.
                Map<String, Fragment> fragments = fragments();

                // ensure we've added those views that are on the backstack
                for (String tag : fragments.keySet()) {
                    Fragment fragment = fragments.get(tag);
                    // The fragments were added without a container, so their views are only placed
                    // on screen here; a null parent means no wrapper has been added yet, which
                    // keeps each view from being added twice.
                    if (fragment != null && fragment.getView() != null && fragment.getView().getParent() == null) {
                        addView(createPopoverView(fragment, tag, getLayoutParams(tagLayoutParams.get(tag))));
                    }
                }

                // ensure we've removed those views that have been popped off the backstack
                for (int i = container.getChildCount() - 1; i >= 0; i--) {
                    View view = container.getChildAt(i);
                    // Children without the prefix give a null tag and are left alone.
                    String tag = getTagFromPrefixed((String) view.getTag());
                    if (tag != null && !fragments.containsKey(tag)) {
                        destroy(tag);
                    }
                }
            }
        });
    }

    /**
     * Commits the fragment and returns the tag used; a null or empty tag is replaced by a random
     * UUID. If a fragment with that tag is already present and not being removed, nothing is
     * committed, no delegate is set, and the tag is returned unchanged.
     */
    public String add(Fragment fragment, FrameLayout.LayoutParams layoutParams, String tag) {
        if (tag == null || tag.isEmpty()) {
            tag = UUID.randomUUID().toString();
        }

        Fragment existingFragment = getFragmentByTag(tag);
        if (existingFragment == null || existingFragment.isRemoving()) {
            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();

            // Added with no container id, so the fragment manager never attaches its view; the
            // back-stack listener does that once this entry is pushed.
            transaction.add(fragment, tagPrefix + tag);
            transaction.addToBackStack(tagPrefix + tag);
            // The commit runs asynchronously, so the wrapper view does not exist yet when add
            // returns.
            transaction.commitAllowingStateLoss();

            // Stored under the unprefixed tag; null falls back to the default panel size.
            tagLayoutParams.put(tag, getLayoutParams(layoutParams));

            if (fragment instanceof PPPopover) {
                final String popoverTag = tag;
                PPPopover popover = (PPPopover) fragment;
                // Each delegate call is bound to this tag, so the popover can resize, hide, show
                // or close itself without knowing its tag.
                popover.setDelegate(new PPPopoverDelegate() {
                    @Override
                    public void setLayoutParams(FrameLayout.LayoutParams layoutParams) {
                        PPPopoverManager.this.setLayoutParams(popoverTag, layoutParams);
                    }

                    @Override
                    public void hide() {
                        PPPopoverManager.this.hide(popoverTag);
                    }

                    @Override
                    public void show() {
                        PPPopoverManager.this.show(popoverTag);
                    }

                    @Override
                    public void destroy() {
                        PPPopoverManager.this.destroy(popoverTag);
                    }
                });
            }
        }

        return tag;
    }

    public String present(Fragment fragment, FrameLayout.LayoutParams layoutParams, String tag) {
        final String popoverTag = add(fragment, layoutParams, tag);
        // Show is posted rather than called directly: the posted runnable is queued after the
        // pending commit, which gives the back-stack listener a chance to add the wrapper before
        // it is made visible.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                PPPopoverManager.this.show(popoverTag);
            }
        });
        return popoverTag;
    }

    /**
     * Hides the wrapper at once, which starts the container's disappearing transition. The
     * fragment is hidden only after that transition's duration, so its content stays drawn while
     * it animates out.
     */
    public void hide(String tag) {
        View view = getView(tag);
        if (view != null)
            view.setVisibility(View.GONE);

        final Fragment fragment = getFragmentByTag(tag);
        if (fragment != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the transaction when the activity has gone; isDestroyed is only
                    // checked from API 17 on.
                    if (activity == null || Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
                        return;
                    }

                    FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    transaction.hide(fragment).commitAllowingStateLoss();
                }
            }, container.getLayoutTransition().getDuration(LayoutTransition.DISAPPEARING));
        }
    }

    /**
     * The fragment is shown only once it has a view; the wrapper, created GONE, is then made
     * visible so the container's appearing transition runs.
     */
    public void show(String tag) {
        Fragment fragment = getFragmentByTag(tag);
        if (fragment != null && fragment.getView() != null) {
            FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.show(fragment).commitAllowingStateLoss();
        }

        View view = getView(tag);
        if (view != null)
            view.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the panel, pops the tag's back-stack entry and every entry above it, then removes the
     * wrapper and the fragment. Popping also fires the back-stack listener, which destroys the
     * wrappers of any popped entries above this one.
     */
    public void destroy(String tag) {
        hide(tag);

        FragmentManager supportFragmentManager = null;

        // Leaves the fragment manager null once the activity is destroyed, which skips both the
        // pop and the fragment removal.
        if (!(activity == null || Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
            supportFragmentManager = activity.getSupportFragmentManager();
        }

        if (supportFragmentManager != null) {
            try {
                // An IllegalStateException from the pop is ignored, so the wrapper view is still
                // removed below.
                supportFragmentManager.popBackStack(tagPrefix + tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
            }
        }

        View view = getView(tag);
        if (view != null) {
            container.removeView(view);

            Fragment fragment = getFragmentByTag(tag);
            if (fragment != null && supportFragmentManager != null)
                supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Null params become the default size, and the shadow and margins of an existing wrapper are
     * recomputed to match.
     */
    public void setLayoutParams(String tag, FrameLayout.LayoutParams layoutParams) {
        layoutParams = getLayoutParams(layoutParams);

        // persist the layout params against the tag so that it can be used when the view is re-added due to backstack events
        tagLayoutParams.put(tag, layoutParams);

        View view = getView(tag);
        if (view != null) {
            view.setLayoutParams(layoutParams);
            drawShadowIfNeeded((ViewGroup) view, layoutParams);
        }
    }

    /**
     * Forwards to every PPPopover fragment whose tag is on the back stack; other fragments are
     * skipped.
     */
    public void setDocument(Document doc) {
        for (String tag : fragmentTags()) {
            Fragment fragment = getFragmentByTag(tag);
            if (fragment instanceof PPPopover) {
                PPPopover popover = (PPPopover) fragment;
                popover.setDocument(doc);
            }
        }
    }

    public void setPageToken(PPUniquePageToken pageToken) {
        for (String tag : fragmentTags()) {
            Fragment fragment = getFragmentByTag(tag);
            if (fragment instanceof PPPopover) {
                PPPopover popover = (PPPopover) fragment;
                popover.setPageToken(pageToken);
            }
        }
    }

    /**
     * Tags are read once before the loop, so popping entries inside destroy does not change the
     * list being walked.
     */
    public void destroyAll() {
        for (String tag : fragmentTags()) {
            destroy(tag);
        }
    }

    //region Helpers

    private Fragment getFragmentByTag(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tagPrefix + tag);
    }

    /**
     * Lists the unprefixed tags of the manager's entries in back-stack order, bottom first;
     * entries from elsewhere have no prefix and are dropped.
     */
    private List<String> fragmentTags() {
        List<String> tags = new ArrayList<>();

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int fragmentCount = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < fragmentCount; i++) {
            String prefixedTag = fragmentManager.getBackStackEntryAt(i).getName();
            String tag = getTagFromPrefixed(prefixedTag);
            if (tag != null) {
                tags.add(tag);
            }
        }

        return tags;
    }

    private Map<String, Fragment> fragments() {
        Map<String, Fragment> fragments = new HashMap<>();

        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        for (String tag : fragmentTags()) {
            Fragment fragment = fragmentManager.findFragmentByTag(tagPrefix + tag);
            // A back-stack entry whose fragment can no longer be found is left out, so the
            // listener treats its wrapper as popped.
            if (fragment != null) {
                fragments.put(tag, fragment);
            }
        }

        return fragments;
    }

    //! Extract the tag from the supplied string with the tagPrefix stripped off.
    private String getTagFromPrefixed(String tag) {
        if (tag != null && tag.startsWith(tagPrefix)) {
            return tag.substring(tagPrefix.length());
        }
        return null;
    }

    //! Add a view to the popover container
    private void addView(View view) {
        container.addView(view);
    }

    //! Get a view based on it's tag
    private View getView(String tag) {
        if (tag != null) {
            tag = tagPrefix + tag;
            for (int i = 0, count = container.getChildCount(); i < count; i++) {
                View view = container.getChildAt(i);
                if (tag.equals(view.getTag())) {
                    return view;
                }
            }
        }
        return null;
    }

    private FrameLayout.LayoutParams getLayoutParams(FrameLayout.LayoutParams layoutParams) {
        // The default is a width from the popover_width dimension and full height, pinned to the
        // right.
        if (layoutParams == null)
            layoutParams = new FrameLayout.LayoutParams(
                    Application.context().getResources().getDimensionPixelSize(R.dimen.popover_width),
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.RIGHT);
        return layoutParams;
    }

    /**
     * Builds the wrapper: an outer RelativeLayout that carries the prefixed tag and holds a
     * FrameLayout around the fragment's view. It starts GONE, so the panel only appears through
     * show.
     */
    private RelativeLayout createPopoverView(final Fragment fragment, final String tag, FrameLayout.LayoutParams layoutParams) {
        View view = fragment.getView();

        final RelativeLayout layout = new RelativeLayout(activity);
        layout.setTag(tagPrefix + tag);
        // Touches that reach the outer layout go to PPPopover.onOutsideTouch, whose result decides
        // whether the touch is consumed; any other kind of fragment is closed by such a touch.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (fragment instanceof PPPopover) {
                    return ((PPPopover) fragment).onOutsideTouch(event);
                }
                destroy(tag);
                return true;
            }
        });

        FrameLayout paddedContainer = new FrameLayout(activity);
        // Only a plain ColorDrawable background is copied onto the inner container, so the area
        // around the view matches it.
        if (view.getBackground() instanceof ColorDrawable) {
            paddedContainer.setBackgroundColor(((ColorDrawable) view.getBackground()).getColor());
        }
        // drawShadowIfNeeded uses this id to find the inner container again later.
        paddedContainer.setId(R.id.documentPaddedContainer);
        FrameLayout.LayoutParams paddedContainerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        paddedContainerParams.setMargins(0, 0, 0, 0);
        view.setLayoutParams(paddedContainerParams);
        paddedContainer.addView(view);
        layout.addView(paddedContainer);

        layout.setVisibility(View.GONE);

        drawShadowIfNeeded(layout, layoutParams);

        return layout;
    }

    /**
     * Sizes the inner container from the given params and aligns it to the right edge. On Lollipop
     * and later, a positive width (a fixed pixel size rather than MATCH_PARENT or WRAP_CONTENT)
     * gets elevation 10 scaled by the theme and a 30 pixel left margin in place of the params'
     * own. A non-positive width clears the elevation. For example, the default popover_width gets
     * the shadow, while a MATCH_PARENT width of -1 keeps the caller's left margin and no shadow.
     * Before Lollipop the caller's margins are always used.
     */
    private void drawShadowIfNeeded(ViewGroup container, FrameLayout.LayoutParams layoutParams) {
        // Apply shadow if needed
        FrameLayout paddedContainer = container.findViewById(R.id.documentPaddedContainer);
        boolean shadowApplied = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (layoutParams.width > 0) {
                int elevation = 10;
                PPTheme theme = PPTheme.currentTheme();
                // Clipping to padding is turned off so the elevation shadow can draw outside the
                // content.
                paddedContainer.setClipToPadding(false);
                DeprecatedUtils.setOutlineProviderBounds(paddedContainer);
                paddedContainer.setElevation(theme.scaleToDisplayDensity(elevation));
                shadowApplied = true;
            } else {
                paddedContainer.setClipToPadding(true);
                paddedContainer.setOutlineProvider(null);
                paddedContainer.setElevation(0);
                shadowApplied = false;
            }
        }

        // Leave room on the left for the shadow when it is applied
        int shadowInset = 30;
        RelativeLayout.LayoutParams paddedContainerLayoutParams = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
        paddedContainerLayoutParams.setMargins(shadowApplied ? shadowInset : layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        paddedContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paddedContainer.setLayoutParams(paddedContainerLayoutParams);
    }

    //endregion
}
