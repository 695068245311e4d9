/*
 * Holds one wishlist row. The constructor looks up and styles its views and wires the link, delete
 * and share icons once; bindData later points the row at a ProductVariant. The click listeners
 * read the productVariant field only when tapped, so a recycled holder acts on whichever item was
 * bound last, and taps before any bind do nothing. Deletion is handed back to the caller's
 * onDelete callback.
 */
package com.altero.pugpig.shopping;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTextView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPImageViewBitmapLoader;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class WishlistRecyclerViewHolder extends RecyclerView.ViewHolder {
    private PPImageViewBitmapLoader bitmapLoader;
    private ProductVariant productVariant = null;

    /**
     * Shared by every holder: the price view's original paint flags. bindData adds or drops
     * strike-through on top of them, so the flag never lingers on a recycled row.
     */
    private static int defaultTextFlags = 0;

    private final PPTextView title;
    private final PPTextView variant;
    private final PPTextView price;
    private final PPTextView description;

    private final ImageView image;
    private final Size imageSize;
    private final ImageView link;
    private final ImageView delete;
    private final ImageView share;

    private final RunnableWith<ProductVariant> onDelete;

    public WishlistRecyclerViewHolder(View itemView, PPImageViewBitmapLoader bitmapLoader, RunnableWith<ProductVariant> onDelete) {
        super(itemView);

        this.bitmapLoader = bitmapLoader;
        this.onDelete = onDelete;

        final PPTextView price = itemView.findViewById(R.id.price);
        // The flags are only read while the field is still zero, so the first holder built sets
        // the base flags for later ones.
        if (defaultTextFlags == 0)
            defaultTextFlags = price.getPaintFlags();

        title = PPTheme.styleTextView(itemView.findViewById(R.id.title), "Wishlist.Products.List.Title.", 0, 20.0F);
        variant = PPTheme.styleTextView(itemView.findViewById(R.id.variant), "Wishlist.Products.List.Subtitle.", 0, 14.0F);
        this.price = PPTheme.styleTextView(price, "Wishlist.Products.List.Price.", Typeface.BOLD, 18.0F);
        description = PPTheme.styleTextView(itemView.findViewById(R.id.description), "Wishlist.Products.List.Description.", 0, 14.0F);

        image = itemView.findViewById(R.id.image);
        // Taken from the layout's declared width and height and passed to the bitmap loader as the
        // target size.
        imageSize = new Size(image.getLayoutParams().width, image.getLayoutParams().height);
        link = PPTheme.styleImageView(itemView.findViewById(R.id.link), "Wishlist.Products.List.Icon");
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productVariant != null && productVariant.link != null && !productVariant.link.isEmpty()) {
                    // new URL throws on malformed text; the failure is logged and the tap is
                    // ignored.
                    try {
                        PPBrowserHelper.openURL(new URL(productVariant.link));
                    } catch (Exception e) {
                        PPLog.Log("Wishlist unable to open link %s (%s)", productVariant.link, e.getMessage());
                    }
                }
            }
        });
        delete = PPTheme.styleImageView(itemView.findViewById(R.id.delete), "Wishlist.Products.List.Icon");
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productVariant != null)
                    WishlistRecyclerViewHolder.this.onDelete.run(productVariant);
            }
        });
        share = PPTheme.styleImageView(itemView.findViewById(R.id.share), "Wishlist.Products.List.Icon");
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productVariant != null) {
                    // The share is tracked with the variant's toString. The product JSON and
                    // document base URL for its product ID are then fetched from the manager for
                    // the share.
                    KGAnalyticsManager.sharedInstance().trackWishlistShare(productVariant.toString());
                    ShoppingUtils.shareProduct(productVariant.productID, productVariant.variant, WishlistManager.sharedManager().productJSON(productVariant.productID),
                            WishlistManager.sharedManager().documentBaseURL(productVariant.productID));
                }
            }
        });

    }

    public void bindData(final ProductVariant productVariant, int position) {
        this.productVariant = productVariant;

        // Hides the image when there is no path. The load below runs only for a non-empty path,
        // which it reads from the loader's memory cache as a file URL.
        bindView(image, productVariant.image);

        if (productVariant.image != null && !productVariant.image.isEmpty())
            bitmapLoader.loadImageViewFromMemoryCache(image, URLUtils.fileURLWithPath(productVariant.image), imageSize);

        bindView(title, productVariant.title);
        bindView(variant, productVariant.variantDescription);
        bindView(price, productVariant.price);
        bindView(description, productVariant.description);
        // The link icon shows only when a link exists. bindView sets text only on TextViews, so
        // for image views it just toggles visibility.
        bindView(link, productVariant.link);

        // Strike-through marks the price only when stock is exactly the string "0"; values such as
        // "00" or "" leave it plain.
        if (productVariant.stock.equals("0")) {
            price.setPaintFlags(defaultTextFlags | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            price.setPaintFlags(defaultTextFlags);
        }
    }

    /**
     * Null and empty values both hide the view with GONE, so it takes no space in the row.
     */
    private void bindView(View view, String value) {
        if (value != null && !value.isEmpty()) {
            view.setVisibility(View.VISIBLE);
            if (view instanceof TextView)
                ((TextView)view).setText(value);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
