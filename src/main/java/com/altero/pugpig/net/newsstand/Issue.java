/*
 * Downloads an issue's assets on a shared cached thread pool; each worker first takes a connection
 * slot from the Library, so no more than its limit run at once. A worker streams the body into a
 * numbered temporary file in the issue's folder, with throttled progress reports, then posts the
 * response, file path and any error to the main queue. There, finished removes the asset from the
 * list, calls the delegate and deletes the file. It posts the completion notification once the
 * list is empty. Workers read only an asset's volatile flag and connection, not the list.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One edition's content folder and its asset downloads. Posts DownloadCompletedNotification when
 * the last outstanding asset has finished.
 */
public class Issue {

    public static final String DownloadCompletedNotification = "KGIssueDownloadCompletedNotification";

    // Told on the main thread about one asset's progress and end.
    public interface AssetDelegate {
        void assetDidReceiveData(AssetURLConnection asset, long received, long expected);

        // dataPath is a temporary file holding the body (null for 304 or on error)
        void assetDidFinish(AssetURLConnection asset, URLResponse response, String dataPath, Exception error);
    }

    /**
     * Records a queued download's request, caller data and delegate; its volatile fields let
     * another thread cancel it while a worker is reading.
     */
    public static class Asset extends AssetURLConnection {
        protected final URLRequest request;
        protected final Dictionary userInfo;
        protected final AssetDelegate delegate;
        /**
         * Checked by the worker before connecting and after every read, and by the main-queue
         * callbacks, so a cancel stops both the copy and any later delegate calls.
         */
        private volatile boolean cancelled;
        private volatile URLConnection connection;

        Asset(URLRequest request, Dictionary userInfo, AssetDelegate delegate) {
            super(request.URL());
            this.request = request;
            this.userInfo = userInfo;
            this.delegate = delegate;
        }

        public Dictionary userInfo() {
            return userInfo;
        }

        /**
         * Disconnecting can break a blocked read so the worker ends early. If no connection exists
         * yet, the flag alone stops the worker before it connects.
         */
        void cancel() {
            cancelled = true;
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    /**
     * This pool has no thread limit; the Library's semaphore is what caps how many downloads
     * actually run.
     */
    private static final ExecutorService StaticExecutor = Executors.newCachedThreadPool();
    /**
     * Shared by all issues and advanced only inside the synchronized nextTempNumber, so two
     * workers never get the same temporary file name.
     */
    private static int StaticTempCounter;

    protected final Library library;
    protected final String name;
    protected final Date date;
    protected final ArrayList<Asset> downloadingAssets = new ArrayList<Asset>();

    Issue(Library library, String name, Date date) {
        this.library = library;
        this.name = name;
        this.date = date;
    }

    public String name() {
        return name;
    }

    public Date date() {
        return date;
    }

    public URL contentURL() {
        return URLUtils.fileURLWithPath(library.folderPathForName(name));
    }

    public ArrayList<AssetURLConnection> downloadingAssets() {
        // Returns a copy, so the caller's list does not change as downloads finish or are
        // cancelled.
        return new ArrayList<AssetURLConnection>(downloadingAssets);
    }

    public AssetURLConnection addAssetWithRequest(URLRequest request, Dictionary userInfo, AssetDelegate delegate) {
        final Asset asset = new Asset(request, userInfo, delegate);
        // Added before the worker is queued, so cancelAllDownloads can reach the asset even if its
        // worker has not started yet.
        downloadingAssets.add(asset);
        StaticExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(asset);
            }
        });
        return asset;
    }

    public void cancelAllDownloads() {
        for (Asset asset : downloadingAssets)
            asset.cancel();
        // Cancelled assets leave the list at once, and their later finished call returns early
        // without telling the delegate or posting completion.
        downloadingAssets.clear();
    }

    private static synchronized int nextTempNumber() {
        return ++StaticTempCounter;
    }

    // Runs on a worker thread, within the library's connection limit.
    private void download(final Asset asset) {
        URLResponse response = null;
        String dataPath = null;
        Exception error = null;

        // Blocks until a slot is free. The finally block always releases it, including after a
        // cancel, an early return or an error.
        library.acquireConnection();
        try {
            if (asset.cancelled)
                return;
            URLConnection conn = AsynchronousDownloader.openConnection(asset.request);
            asset.connection = conn;
            response = URLResponse.responseWithConnection(conn);
            // A status of 400 or above becomes an error, so the delegate gets no data file for it.
            if (response.statusCode() >= 400)
                throw new IOException("HTTP " + response.statusCode() + " for " + asset.url());
            // A 304 leaves dataPath null and error null, so the delegate receives only the
            // response.
            if (response.statusCode() != 304) {
                String folder = library.folderPathForName(name);
                FileManager.createDirectoryAtPath(folder, true);
                // The third number handed out since the class loaded gives a file named
                // '.download-3' in the issue folder.
                dataPath = StringUtils.stringByAppendingPathComponent(folder, ".download-" + nextTempNumber());
                copyToFile(asset, conn.getInputStream(), dataPath, conn.getContentLength());
            }
        } catch (Exception e) {
            error = e;
            // A partly written file is deleted, so the delegate never receives a path together
            // with an error.
            if (dataPath != null)
                FileManager.removeItemAtPath(dataPath);
            dataPath = null;
        } finally {
            // asset.connection is still null if opening failed, and the instanceof test then skips
            // the disconnect.
            if (asset.connection instanceof HttpURLConnection)
                ((HttpURLConnection) asset.connection).disconnect();
            library.releaseConnection();
        }

        final URLResponse fResponse = response;
        final String fDataPath = dataPath;
        final Exception fError = error;
        // Results move to the main queue, so finished and the delegate callbacks never run on the
        // worker thread.
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                finished(asset, fResponse, fDataPath, fError);
            }
        });
    }

    private void copyToFile(final Asset asset, InputStream in, String path, final long expected) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            byte[] buf = new byte[16384];
            long received = 0;
            long lastReport = 0;
            int n;
            // Cancellation is checked after each read, so at most one more 16 KB buffer is read
            // after a cancel. The exception then takes download's error path, which deletes the
            // file.
            while ((n = in.read(buf)) > 0) {
                if (asset.cancelled)
                    throw new IOException("cancelled");
                out.write(buf, 0, n);
                received += n;
                long now = System.currentTimeMillis();
                // progress at most every 100 ms
                if (now - lastReport > 100) {
                    lastReport = now;
                    // Captures the count at this moment, so the posted task reports it rather than
                    // a later value.
                    final long fReceived = received;
                    Dispatch.mainQueue().post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main queue because a cancel may come after the
                            // report was posted.
                            if (!asset.cancelled && asset.delegate != null)
                                asset.delegate.assetDidReceiveData(asset, fReceived, expected);
                        }
                    });
                }
            }
        } finally {
            // Both streams are closed even when the copy throws.
            out.close();
            in.close();
        }
    }

    private void finished(Asset asset, URLResponse response, String dataPath, Exception error) {
        // A cancelled asset has already left the list through cancelAllDownloads, so only its
        // temporary file is removed and the delegate is not told.
        if (asset.cancelled) {
            if (dataPath != null)
                FileManager.removeItemAtPath(dataPath);
            return;
        }
        downloadingAssets.remove(asset);
        if (asset.delegate != null)
            asset.delegate.assetDidFinish(asset, response, dataPath, error);
        // The delegate must move or copy the file during its call; anything still at dataPath is
        // deleted right after.
        if (dataPath != null && FileManager.fileExistsAtPath(dataPath))
            FileManager.removeItemAtPath(dataPath);

        // the delegate may have queued more assets
        if (downloadingAssets.isEmpty() && !asset.cancelled)
            NotificationCenter.postNotification(DownloadCompletedNotification, this);
    }

    @Override
    public boolean equals(Object other) {
        // Issues are equal by name alone, matching hashCode, so list removal and lookup work with
        // any Issue object of the same name.
        return other == this || (other instanceof Issue && ((Issue) other).name.equals(name));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
