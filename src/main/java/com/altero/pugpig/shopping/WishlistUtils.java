/*
 * Holds two static actions for the wishlist. shareListByEmail builds a plain-text listing of every
 * wishlist item and lets an optional ProductEmail object in the manager's metadata override the
 * subject and recipients. It then hands the result to the email composer. confirmClearAll asks the
 * user before emptying the list.
 */
package com.altero.pugpig.shopping;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPSharingUtils;
import com.altero.pugpig.util.PPStringUtils;

import org.json.JSONObject;

public class WishlistUtils {
    public static void shareListByEmail() {
        // Analytics receives every item's toString, joined with ", ".
        KGAnalyticsManager.sharedInstance().trackWishlistShare(TextUtils.join(", ", WishlistManager.sharedManager().wishlist()));

        String title = PPStringUtils.get(R.string.pugpig_wishlist_share_title);
        String name = PPStringUtils.get(R.string.pugpig_wishlist_share_productname);
        String sku = PPStringUtils.get(R.string.pugpig_wishlist_share_sku);
        String price = PPStringUtils.get(R.string.pugpig_wishlist_share_price);
        String qty = PPStringUtils.get(R.string.pugpig_wishlist_share_quantity);
        // The body starts with the title and a blank line; each item then appends its own block.
        String text = PPStringUtils.userFormat("%s\n\n", title);

        for (ProductVariant product : WishlistManager.sharedManager().wishlist()) {
            String productName = product.title != null ? product.title : "";
            String productSKU = product.productID;
            String productPrice = product.price != null ? product.price : "";
            // With a variant, the name becomes e.g. "Shirt (Blue)", or " (Blue)" when the title
            // was null.
            if (product.variantDescription != null && !product.variantDescription.isEmpty())
                productName = PPStringUtils.userFormat("%s (%s)", productName, product.variantDescription);
            // Empty fields drop their line entirely. For example, title "Shirt", ID "123" and no
            // price yields the dashed separator, then the name line "Shirt", the SKU line "123",
            // and the quantity label followed by ":1", which ends every block.
            productName = productName.isEmpty() ? "" : PPStringUtils.userFormat("%s: %s\n", name, productName);
            productSKU = productSKU.isEmpty() ? "" : PPStringUtils.userFormat("%s: %s\n", sku, productSKU);
            productPrice = productPrice.isEmpty() ? "" : PPStringUtils.userFormat("%s: %s\n", price, productPrice);
            text += PPStringUtils.userFormat("-----------------------------\n%s%s%s%s:1\n", productName, productSKU, productPrice, qty);
        }

        String subject = PPStringUtils.get(R.string.pugpig_wishlist_share_subject);
        String toList = "";
        JSONObject metaData = WishlistManager.sharedManager().metaData();
        // Each key is applied as soon as it is read. If reading the address fails after the
        // subject was set, the new subject stays and the address stays empty.
        if (metaData.has("ProductEmail")) {
            try {
                JSONObject emailTags = metaData.getJSONObject("ProductEmail");
                if (emailTags.has("subject"))
                    subject = emailTags.getString("subject");
                if (emailTags.has("address"))
                    toList = emailTags.getString("address");
            } catch (Exception e) {
                PPLog.Log("WishlistUtils: Failed to read ProductEmail");
            }
        }
        // An empty address string splits into one empty string, not an empty array. Splitting is
        // on commas only, so spaces around the addresses are kept.
        PPSharingUtils.composeEmail(toList.split(","), subject, text);
    }

    public static void confirmClearAll() {
        // setCancelable(false) makes the dialog ignore back presses and outside taps, so only the
        // two buttons close it.
        new AlertDialog.Builder(Application.topActivity())
                .setTitle(PPStringUtils.get(R.string.pugpig_wishlist_clear_title))
                .setMessage(PPStringUtils.get(R.string.pugpig_wishlist_clear_message))
                .setCancelable(false)
                .setPositiveButton(PPStringUtils.get(R.string.pugpig_wishlist_clear_clearbutton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The list is cleared only after the user confirms; cancelling leaves it
                        // untouched.
                        WishlistManager.sharedManager().clearAll();
                    }
                })
                .setNegativeButton(PPStringUtils.get(R.string.pugpig_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing - user cancelled
                    }
                })
                .create()
                .show();
    }

}
