/*
 * Shares one shop product as plain text through any app that accepts ACTION_SEND. canShare finds
 * the target activities and must run before getIntents. getIntents fills each intent with a
 * subject built from titleFormat and a body built from textFormat. When the product lists images,
 * it also attaches a stream URI for a copy of the first image. Placeholders such as %title% and
 * %price% are filled from the product JSON through ShoppingUtils, and variant price and stock take
 * precedence over the product's own values.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.shopping.ShoppingUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingSharing extends DocumentSharingBase implements DocumentSharingDelegate {

    /**
     * Product JSON read for every placeholder; canShare reports false while it is null.
     */
    private final JSONObject product;
    private final String variant;
    private final URL documentBaseURL;

    private Uri shareImageUri;
    /**
     * Set after the first image attempt, so later intents, and later getIntents calls on this
     * instance, reuse shareImageUri instead of copying again, even when that attempt left it null.
     */
    private boolean hasPreparedImageToShare = false;
    /**
     * Filled by canShare; getIntents iterates it directly, so canShare must have run first.
     */
    private List<Intent> resolvedPackages;

    private String titleFormat = "%title%";
    private String textFormat = "%content%";

    public ShoppingSharing(JSONObject product, String variant, URL documentBaseURL) {
        super();
        this.product = product;
        this.variant = variant;
        this.documentBaseURL = documentBaseURL;
    }

    @Override
    public boolean canShare() {
        if (product != null) {
            resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain");
        }
        return (resolvedPackages != null && resolvedPackages.size() > 0);
    }

    @Override
    public List<Intent> getIntents() {
        ArrayList<Intent> intentList = new ArrayList<Intent>();
        for (Intent intent : resolvedPackages) {
            String packageName = intent.getPackage();
            String className = intent.getComponent().getClassName();

            // The twidroid Facebook plugin activity is left out of the returned list.
            if (packageName.equals("com.twidroid") && className.equals("com.twidroid.activity.PluginShareFacebook"))
                continue;

            intent.putExtra(Intent.EXTRA_SUBJECT, title());
            intent.putExtra(Intent.EXTRA_TEXT, text());

            if (!hasPreparedImageToShare) {
                try {
                    // Only the first entry of the "images" array is shared; a missing key or a
                    // non-string entry throws, is logged, and no stream is attached.
                    if (null != product.get("images")) {
                        JSONArray imageArray = (JSONArray) product.get("images");
                        if (imageArray.length() > 0) {
                            String imageFname = (String) imageArray.get(0);
                            if (imageFname != null && !imageFname.isEmpty()) {
                                // The image file name is resolved against documentBaseURL and only
                                // the resulting file path is used for the copy.
                                shareImageUri = getImageUri(URLUtils.URLByAppendingPathComponent(documentBaseURL, imageFname).getPath());
                            }
                        }
                    }
                } catch (JSONException | ClassCastException e) {
                    PPLog.Log("Product share exception: %s -> %s", "images", e.getMessage());
                }
                hasPreparedImageToShare = true;
            }

            if (shareImageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            }

            intentList.add(intent);
        }
        return intentList;
    }

    public void setTitleFormat(String titleFormat) { this.titleFormat = titleFormat; }
    private String title() {
        // %title% is filled first and %url% is then swapped for the product link with a plain
        // replace, so a literal %url% inside the title text is replaced as well.
        return stringReplaceWithSizeLimit(titleFormat, "title", ShoppingUtils.getProductItem(product, "title"), 0)
            .replace("%url%", ShoppingUtils.getProductItem(product, "link"));
    }
    private Uri getImageUri(String imagePath) {
        // The image is copied to the single shared file location after any earlier copy there is
        // deleted; without that location no URI is returned and intents get no stream.
        String intermediateFile = FileSharingProvider.getSharedFilePath();
        if (intermediateFile != null) {
            FileManager.removeItemAtPath(intermediateFile);
            FileManager.copyItemAtPath(imagePath, intermediateFile);

            return FileSharingProvider.getSharedFileUri();
        }
        return null;
    }

    public void setTextFormat(String textFormat) { this.textFormat = textFormat; }
    private String text() {
        String text = textFormat;

        text = stringReplaceWithSizeLimit(text, "title", ShoppingUtils.getProductItem(product, "title"), 0);
        // Subtitle and description are passed size limits of 1024 and 2048, while the other fields
        // pass 0.
        text = stringReplaceWithSizeLimit(text, "subtitle", ShoppingUtils.getProductItem(product, "subtitle"), 1024);
        text = stringReplaceWithSizeLimit(text, "description", ShoppingUtils.getProductItem(product, "description"), 2048);
        text = stringReplaceWithSizeLimit(text, "url", ShoppingUtils.getProductItem(product, "link"), 0);

        text = stringReplaceWithSizeLimit(text, "variant", ShoppingUtils.getProductVariantItem(product, variant, "description"), 0);

        // The variant price wins. An empty result, which ShoppingUtils also returns when the
        // variant or key is missing, falls back to the product price. For example, variant "red"
        // with no price key yields "", so the top-level "price" is used.
        String value = ShoppingUtils.getProductVariantItem(product, variant, "price");
        if (value == null || value.isEmpty()) {
            value = ShoppingUtils.getProductItem(product, "price");
        }
        text =  stringReplaceWithSizeLimit(text, "price", value, 0);

        // Stock uses the same variant-then-product fallback as price.
        value = ShoppingUtils.getProductVariantItem(product, variant, "stock");
        if (value == null || value.isEmpty()) {
            value = ShoppingUtils.getProductItem(product, "stock");
        }

        text = stringReplaceWithSizeLimit(text, "stock", value, 0);

        return text;
    }
}
