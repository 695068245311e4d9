/*
 * Shows the wishlist as a vertical RecyclerView, with a "no items" message from the same layout.
 * All four constructors funnel into init, which inflates the layout, installs the adapter and sets
 * the message's visibility from the current list size. Callers should use this class's
 * notifyDataSetChanged after changing the wishlist, because it refreshes both the rows and the
 * empty message.
 */
package com.altero.pugpig.shopping;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTextView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPStringUtils;

public class WishlistView extends FrameLayout {
    private WishlistRecyclerViewAdapter adapter;
    private PPTextView message;

    public WishlistView(Context context) {
        super(context);
        init(context);
    }

    public WishlistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WishlistView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public WishlistView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        adapter = new WishlistRecyclerViewAdapter();

        // With this view as root, the layout is attached to it and the call returns this view, so
        // the background colour below applies to the whole frame.
        View view = inflate(context, R.layout.shopping_wishlist, this);
        view.setBackgroundColor(PPTheme.currentTheme().colorForKey("Wishlist.Products.List.BackgroundColor", Color.WHITE));

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        message = view.findViewById(R.id.message);
        message.setText(PPStringUtils.get(R.string.pugpig_wishlist_no_items));

        setViewMode();
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
        setViewMode();
    }

    private void setViewMode() {
        // The message is visible only while the list is empty; otherwise it is GONE.
        message.setVisibility(WishlistManager.sharedManager().wishlist().size() == 0 ? View.VISIBLE : View.GONE);
    }
}
