/*
 * Reads string fields from product JSON without throwing, and opens the share sheet for a product.
 * Each getter logs a missing key, wrong type or out-of-range index and turns it into an empty
 * string. Callers therefore test for "" rather than catch exceptions.
 */
package com.altero.pugpig.shopping;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.sharing.ShoppingSharing;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingUtils {

    public static String getProductItem(JSONObject product, String key) {
        try {
            // JSONObject.get throws for a missing key and the cast throws for a non-string value;
            // both end as "".
            return (String) product.get(key);
        } catch (JSONException | ClassCastException e) {
            PPLog.Log("Product share exception: %s -> %s", key, e.getMessage());
            return "";
        }
    }

    public static String getProductVariantItem(JSONObject product, String variant, String key) {
        try {
            // Reads product.variants[variant][key]; a null or empty variant skips the lookup and
            // yields "".
            JSONObject variantContainer = (variant != null && !variant.isEmpty()) ? (JSONObject) product.get("variants") : null;
            if (variantContainer != null) {
                JSONObject variantObj = (JSONObject) variantContainer.get(variant);
                if (variantObj != null) {
                    return (String) variantObj.get(key);
                }
            }
        } catch (JSONException | ClassCastException e) {
            PPLog.Log("Product share exception: %s -> %s", key, e.getMessage());
        }
        return "";
    }

    public static String getProductArrayItem(JSONObject product, String key, int index) {
        try {
            // An index past the array end also throws JSONException and yields "".
            return (String) product.getJSONArray(key).get(index);
        } catch (JSONException | ClassCastException e) {
            PPLog.Log("Product share exception: %s -> %s", key, e.getMessage());
            return "";
        }
    }

    public static void shareProduct(String productID, String variant, JSONObject product, URL basePath)
    {
        // Registers a single ShoppingSharing service with title and text formats from string
        // resources. The share is tracked for analytics right after share() is called.
        ShareManager shareManager = new ShareManager("Share via");

        ShoppingSharing shoppingSharing = new ShoppingSharing(product, variant, basePath);
        shoppingSharing.setTitleFormat(PPStringUtils.get(R.string.pugpig_sharing_shopping_titleformat));
        shoppingSharing.setTextFormat(PPStringUtils.get(R.string.pugpig_sharing_shopping_textformat));
        shareManager.addSharingService(shoppingSharing);

        shareManager.share();

        KGAnalyticsManager.sharedInstance().trackProductShared(productID);
    }
}
