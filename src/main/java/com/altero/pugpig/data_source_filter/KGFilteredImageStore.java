/*
 * Wraps a DocumentImageStore so that callers can use filtered page numbers. Before each per-page
 * call, the page is turned into its original number through a KGFilteredDataSource, so the wrapped
 * store keys images by original page numbers. releaseMemory and removeAllImages involve no page
 * number and are passed through as they are.
 */
package com.altero.pugpig.data_source_filter;

import android.graphics.Bitmap;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.util.RunnableWith;

public class KGFilteredImageStore implements DocumentImageStore {
  private final DocumentImageStore mImageSource;
  /**
   * Supplies the filtered-to-original mapping used by every per-page method.
   */
  private final KGFilteredDataSource mFilter;
  
  public KGFilteredImageStore(DocumentImageStore imageSource, final KGFilteredDataSource filter) {
    mImageSource = imageSource;
    mFilter = filter;
  }
  
  // DocumentImageStore
  
  public void releaseMemory() {
    mImageSource.releaseMemory();
  }
  
  public void saveImage(Bitmap image, int pageNo, String key) {
    // A filtered index past the kept count maps to -1, and that value is what the wrapped store
    // receives.
    int orig = mFilter.getOriginalPageNumber(pageNo);
    mImageSource.saveImage(image, orig, key);
  }
  
  public Bitmap imageForPageNumber(int pageNo, String key) {
    int orig = mFilter.getOriginalPageNumber(pageNo);
    return mImageSource.imageForPageNumber(orig, key);
  }
  
  public boolean hasImageForPageNumber(int pageNo, String key) {
    int orig = mFilter.getOriginalPageNumber(pageNo);
    return mImageSource.hasImageForPageNumber(orig, key);
  }
  
  public void removeImageForPageNumber(int pageNo, String key) {
    int orig = mFilter.getOriginalPageNumber(pageNo);
    mImageSource.removeImageForPageNumber(orig, key);
  }
  
  public void removeImagesForPageNumber(int pageNo) {
    int orig = mFilter.getOriginalPageNumber(pageNo);
    mImageSource.removeImagesForPageNumber(orig);
  }
  
  public void removeAllImages() {
    // Not page-specific, so the whole wrapped store is cleared, including images for pages outside
    // the filter.
    mImageSource.removeAllImages();
  }
  
  public Bitmap imageForPageNumber(int pageNumber, String key, int flags) {
    int orig = mFilter.getOriginalPageNumber(pageNumber);
    return mImageSource.imageForPageNumber(orig, key, flags);
  }
  
  public boolean threadedImageForPageNumber(int pageNumber, String key, int priority, RunnableWith<Bitmap> done) {
    // The page number is mapped synchronously. The callback is handed to the wrapped store
    // unchanged.
    int orig = mFilter.getOriginalPageNumber(pageNumber);
    return mImageSource.threadedImageForPageNumber(orig, key, priority, done);
  }
  
}
