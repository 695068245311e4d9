/*
 * Caches rendered page bitmaps as files under a cache directory and keeps a bounded set of
 * recently used ones in memory. Each page and layout pair maps to a key. Each key has an entry
 * holding an on-disk flag and a soft-referenced bitmap, and the key also names a file. Lookups
 * create entries on first use by checking for the file. Saves mark the entry on disk, schedule a
 * background write and move the key to the end of a recently-used queue, and the oldest keys in
 * that queue lose their in-memory bitmap. Background tasks touch only files and pendingWrites,
 * under its lock.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DiskImageStore implements DocumentImageStore {

    /**
     * The background writer reads these fields when each write runs, so a change also applies to
     * writes already scheduled but not yet run.
     */
    public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    public int compressQuality                  = 75;
    /**
     * Most keys that keep their bitmap through the queue; each new key beyond this clears the
     * oldest key's bitmap.
     */
    public int cacheSize                        = 7;

    protected final String cacheDir;
    protected HashMap<String,DiskImageStoreObject> store = new HashMap<String,DiskImageStoreObject>();
    /**
     * Keys from least to most recently used; each key appears at most once.
     */
    protected ArrayList<String> queue             = new ArrayList<String>();
    /**
     * Keys with a write scheduled but not yet done; removing a key here cancels that write.
     */
    protected final ArrayList<String> pendingWrites = new ArrayList<String>();

    public DiskImageStore(String cacheDir) {
        // An absolute path is used as given; a relative one, such as "snaps", is placed under the
        // app caches directory.
        if(cacheDir.startsWith("/"))
            this.cacheDir = cacheDir;
        else
        {
            this.cacheDir = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), cacheDir);
        }
        FileManager.createDirectoryAtPath(this.cacheDir, true);
    }

    @Override
    public void releaseMemory() {

        // Drops every cached bitmap but keeps the entries and their on-disk flags, so later
        // lookups reload from files.
        for (String key : store.keySet()) {
            DiskImageStoreObject imageStoreObject = store.get(key);
            if(imageStoreObject != null)
                imageStoreObject.setImage(null);
        }
    }

    @Override
    public void saveImage(Bitmap image, int pageNumber, String layout) {

        // Saves only when no file is known for the key; hasImageForPageNumber also creates the
        // entry, so the get below finds it.
        if(!hasImageForPageNumber(pageNumber, layout))
        {
            String key = keyForPageNumber(pageNumber, layout);
            DiskImageStoreObject imageStoreObject = store.get(key);
            if(imageStoreObject != null)
            {
                imageStoreObject.setOnDisk(true);
                imageStoreObject.setImage(image);

                writeImage(image, key);
                enqueueImage(image, key);
            }
        }
    }

    @Override
    public Bitmap imageForPageNumber(int pageNumber, String layout) {
        return imageForPageNumber(pageNumber, layout, 0);
    }

    @Override
    public Bitmap imageForPageNumber(int pageNumber, String layout, int flags) {

        Bitmap image = null;

        if(hasImageForPageNumber(pageNumber, layout))
        {
            String key = keyForPageNumber(pageNumber, layout);
            DiskImageStoreObject imageStoreObject = store.get(key);
            if(imageStoreObject != null)
            {
                if(imageStoreObject.image() != null)
                    image = imageStoreObject.image();
                else {
                    image = readImageForKey(key);
                }

                // When no bitmap is found, the entry is marked as not on disk, so later
                // hasImageForPageNumber calls report no image.
                if(image == null)
                    imageStoreObject.setOnDisk(false);
                // flag bit 2 leaves the image uncached and out of the queue
                if((image!=null) && ((flags & 2) == 0))
                {
                    imageStoreObject.setImage(image);
                    enqueueImage(image, key);
                }
            }
        }

        return image;
    }

    @Override
    public boolean threadedImageForPageNumber(int pageNumber, String layout, int priority, final RunnableWith<Bitmap> completion) {

        // creates the store entry for the key if it is missing
        hasImageForPageNumber(pageNumber, layout);
        final String key                      = keyForPageNumber(pageNumber, layout);
        DiskImageStoreObject imageStoreObject = store.get(key);

        // With no file for the key, completion runs at once on this thread with null; otherwise it
        // runs later on a queue of the given priority, and the result is not cached.
        if((imageStoreObject != null) && (imageStoreObject.onDisk()))
        {
            // Read on the calling thread; if it is null, the file is decoded on the background
            // queue instead.
            final Bitmap image = imageStoreObject.image();
            Dispatch.globalQueue(priority).post(new Runnable() {
                @Override
                public void run() {
                    if(image == null)
                        completion.run(readImageForKey(key));
                    else
                        completion.run(image);
                }
            });
        }
        else
            completion.run(null);
            
        return true;
    }

    @Override
    public boolean hasImageForPageNumber(int pageNumber, String layout) {

        boolean retVal = false;

        String key                            = keyForPageNumber(pageNumber, layout);
        DiskImageStoreObject imageStoreObject = store.get(key);
        if(imageStoreObject == null)
        {
            // The first lookup of a key checks the file system once; later calls use the cached
            // flag.
            imageStoreObject = new DiskImageStoreObject();
            imageStoreObject.setOnDisk(imageWrittenForKey(key));
            store.put(key, imageStoreObject);
        }
        retVal = imageStoreObject.onDisk();

        return retVal;
    }

    @Override
    public void removeImageForPageNumber(int pageNumber, String layout) {

        String key = keyForPageNumber(pageNumber, layout);
        String fileName = fileNameForKey(key);

        // Cancels a write still waiting on the background queue, so the file is not recreated
        // after deletion.
        synchronized (pendingWrites)
        {
            pendingWrites.remove(key);
        }

        FileManager.removeItemAtPath(fileName);
        // All in-memory entries are discarded, not just this key's; they are rebuilt from the
        // files on the next lookup.
        store = new HashMap<String,DiskImageStoreObject>();
        queue = new ArrayList<String>();
    }

    @Override
    public void removeImagesForPageNumber(int pageNumber) {

        // Page 5 gives the prefix "5-", which keys such as "55-portrait" do not match because the
        // dash follows the number.
        String prefix = keyForPageNumber(pageNumber, "");
        String snapPrefix = String.format("snap-%s", prefix);

        synchronized (pendingWrites) {
            int index = pendingWrites.size();
            // Iterates backward so removals do not shift indexes still to be checked.
            while(--index>=0)
            {
                if(pendingWrites.get(index).startsWith(prefix))
                    pendingWrites.remove(index);
            }
        }

        removeFilesStartingWith(snapPrefix);
        store = new HashMap<String, DiskImageStoreObject>();
        queue = new ArrayList<String>();
    }

    @Override
    public void removeAllImages() {

        synchronized (pendingWrites)
        {
            pendingWrites.clear();
        }

        removeFilesStartingWith("snap-");
        store = new HashMap<String, DiskImageStoreObject>();
        queue = new ArrayList<String>();
    }

    protected  String keyForPageNumber(int pageNumber, String layout) {
        // Locale.US keeps the page number in ASCII digits so keys match file names in any locale;
        // page 3 with layout "portrait" gives "3-portrait", stored as
        // cacheDir/snap-3-portrait.jpg.
        return String.format(Locale.US, "%d-%s", pageNumber, layout);
    }

    private void removeFilesStartingWith(String filePrefix) {

        for (String fileName : FileManager.contentsOfDirectoryAtPath(cacheDir)) {
            if(fileName.startsWith(filePrefix))
                FileManager.removeItemAtPath(StringUtils.stringByAppendingPathComponent(cacheDir, fileName));

        }
    }

    private String fileNameForKey(final String key) {
        return StringUtils.stringByAppendingPathComponent(cacheDir, String.format("snap-%s.jpg", key));
    }

    private boolean imageWrittenForKey(String key) {
        return FileManager.fileExistsAtPath(fileNameForKey(key));
    }

    private Bitmap readImageForKey(String key) {
        String path = fileNameForKey(key);
        if(FileManager.fileExistsAtPath(path))
            return BitmapUtils.decodeFile(path);
        return null;
    }

    private void writeImage(final Bitmap image, final String key) {

        synchronized (pendingWrites) {
            pendingWrites.add(key);
        }

        final String cacheFile = fileNameForKey(key);

       // Runs at priority -2 and writes only if the key is still pending, so a removal between
       // scheduling and running skips the write; holding the lock during the write makes removals
       // wait for it.
       Dispatch.globalQueue(-2).post(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingWrites) {
                    int index = pendingWrites.indexOf(key);
                    if(index!=-1)
                    {
                        pendingWrites.remove(index);
                        BitmapUtils.writeToFile(image, cacheFile, compressFormat, compressQuality);
                    }

                }
            }
        });
    }

    private void enqueueImage(final Bitmap image, final String key) {

        // A known key is moved to the end; the add happens before the remove, so index still
        // points at the old slot.
        int index = queue.indexOf(key);

        if(index!=-1) {
            String keyAtIndex = queue.get(index);
            queue.add(keyAtIndex);
            queue.remove(index);
        }
        else {
            queue.add(key);

            // With cacheSize 7, adding an eighth distinct key clears the bitmap of queue[0] and
            // drops that key, leaving its file and on-disk flag intact.
            if(queue.size() > cacheSize)  {
                String removedKey = queue.get(0);
                DiskImageStoreObject removeObj = store.get(removedKey);
                if(removeObj!=null)
                    removeObj.setImage(null);
                queue.remove(0);
            }

        }
    }
}
