/*
 * Stores, fetches and removes page snapshot bitmaps keyed by page number and layout. It also
 * offers an asynchronous fetch and a hook to release memory.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

/**
 * Snapshot images of pages, one per page number and layout.
 */
public interface DocumentImageStore {

    void releaseMemory();

    void saveImage(Bitmap image, int pageNumber, String layout);

    Bitmap imageForPageNumber(int pageNumber, String layout);

    // flag 2: do not keep the image in memory
    Bitmap imageForPageNumber(int pageNumber, String layout, int flags);

    // false when the completion will not be called
    boolean threadedImageForPageNumber(int pageNumber, String layout, int priority, RunnableWith<Bitmap> completion);

    boolean hasImageForPageNumber(int pageNumber, String layout);

    void removeImageForPageNumber(int pageNumber, String layout);

    /**
     * Drops every layout of a single page.
     */
    void removeImagesForPageNumber(int pageNumber);

    void removeAllImages();
}
