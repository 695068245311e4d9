/*
 * Holds one cache entry: an on-disk flag and a soft reference to a bitmap, which the garbage
 * collector may clear under memory pressure.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

class DiskImageStoreObject {

    protected SoftReference<Bitmap> image;
    protected boolean onDisk;


    void setOnDisk(boolean onDisk) {
        this.onDisk = onDisk;
    }

    boolean onDisk() {
        return onDisk;
    }

    void setImage(Bitmap image) {

        if(image != null)
            this.image = new SoftReference<Bitmap>(image);
        else
            this.image = null;
    }

    /**
     * Null when unset, cleared or collected.
     */
    Bitmap image() {
        Bitmap retVal= null;
        if(image != null)
            retVal = image.get();
        return retVal;
    }
}
