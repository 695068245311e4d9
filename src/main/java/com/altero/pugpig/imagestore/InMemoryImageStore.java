/*
 * Keeps page bitmaps in a plain map keyed "page-layout", such as "4-landscape", with no size
 * limit, no disk use and no background loading.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class InMemoryImageStore implements DocumentImageStore {

    protected HashMap<String,Bitmap> store = new HashMap<String,Bitmap>();

    @Override
    public void releaseMemory() {
        // Unlike the disk store, this discards the images outright, so they cannot be reloaded.
        store.clear();
    }

    @Override
    public void saveImage(Bitmap image, int pageNumber, String layout) {
        String key = keyForPageNumber(pageNumber, layout);
        // Saving again under the same key replaces the bitmap.
        store.put(key, image);
    }

    @Override
    public Bitmap imageForPageNumber(int pageNumber, String layout) {
        String key = keyForPageNumber(pageNumber, layout);
        return store.get(key);
    }

    @Override
    public boolean threadedImageForPageNumber(int pageNumber, String layout, int priority, RunnableWith<Bitmap> completion) {
        // Always returns false without invoking completion.
        return false;
    }

    @Override
    public boolean hasImageForPageNumber(int pageNumber, String layout) {
        String key = keyForPageNumber(pageNumber, layout);
        Bitmap image = store.get(key);
        // A null bitmap stored under a key counts as absent.
        return (image != null);
    }

    @Override
    public void removeImageForPageNumber(int pageNumber, String layout) {
        String key = keyForPageNumber(pageNumber, layout);
        store.remove(key);
    }

    @Override
    public void removeImagesForPageNumber(int pageNumber) {
        // The prefix "12-" matches "12-portrait" but not "112-portrait"; removing through the
        // iterator avoids a ConcurrentModificationException during the loop.
        String prefix = String.format(Locale.US, "%d-", pageNumber);
        for (Iterator<String> keys = store.keySet().iterator(); keys.hasNext(); )
        {
            if(keys.next().startsWith(prefix))
                keys.remove();
        }
    }

    @Override
    public void removeAllImages() {
        store.clear();
    }

    private String keyForPageNumber(int pageNumber, String layout) {
        return String.format(Locale.US, "%d-%s", pageNumber, layout);
    }

    @Override
    public Bitmap imageForPageNumber(int pageNumber, String layout, int flags) {
        return imageForPageNumber(pageNumber, layout);
    }
}
