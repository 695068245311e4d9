/*
 * Works out how far to downsample a bundled asset image before decoding it. Only the image header
 * is read to get its pixel size, which is handed to BitmapUtils.calculateInSampleSize together
 * with the bounds.
 */
package com.altero.pugpig.util;

import android.graphics.BitmapFactory;

import com.altero.pugpig.app.Application;

import java.io.IOException;
import java.io.InputStream;

public class PPBitmapUtils {

    /**
     * The inSampleSize (at least 1) for decoding an asset such as "Help/x.png" within
     * maxWidth x maxHeight; 1 when the asset cannot be read.
     */
    public static int optimalAssetInSampleSize(String assetPath, int maxWidth, int maxHeight) {
        if (assetPath == null || Application.assets() == null)
            return 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixel memory.
        options.inJustDecodeBounds = true;
        try (InputStream input = Application.assets().open(assetPath)) {
            BitmapFactory.decodeStream(input, null, options);
        } catch (IOException e) {
            PPLog.Log("PPBitmapUtils: cannot read asset %s: %s", assetPath, e);
            return 1;
        }
        // A non-positive size means the header could not be decoded. 1 then asks for full-size
        // decoding.
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return 1;
        return Math.max(1, BitmapUtils.calculateInSampleSize(options, maxWidth, maxHeight));
    }
}
