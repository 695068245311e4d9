/*
 * Feeds the wishlist into a RecyclerView. Every count, bind and id lookup reads
 * WishlistManager.sharedManager().wishlist() afresh, so the adapter keeps no copy and shows
 * whatever that list holds at that moment. All holders it creates share one bitmap loader.
 */
package com.altero.pugpig.shopping;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.RunnableWith;

class WishlistRecyclerViewAdapter extends RecyclerView.Adapter<WishlistRecyclerViewHolder> {
    private PPImageViewBitmapLoader bitmapLoader = new PPImageViewBitmapLoader();

    public WishlistRecyclerViewAdapter() {
        // Stable ids let RecyclerView match rows across notifyDataSetChanged calls; the ids come
        // from getItemId below.
        setHasStableIds(true);
    }

    @Override
    public WishlistRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WishlistRecyclerViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_wishlist_item, parent, false),
                bitmapLoader, new RunnableWith<ProductVariant>() {
                    @Override
                    public void run(ProductVariant productVariant) {
                        // The item is removed through the manager by product ID and variant. All
                        // rows are then redrawn because the list was changed outside the adapter.
                        WishlistManager.sharedManager().removeFromWishlist(productVariant.productID, productVariant.variant);
                        notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onBindViewHolder(WishlistRecyclerViewHolder holder, int position) {
        holder.bindData(WishlistManager.sharedManager().wishlist().get(position), position);
    }

    @Override
    public int getItemCount() {
        return WishlistManager.sharedManager().wishlist().size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so it follows the item's value rather than its position.
        return WishlistManager.sharedManager().wishlist().get(position).hashCode();
    }
}
