/*
 * Starts the transfer on a shared thread pool from the constructor, reads the whole body into
 * memory and posts the response, data and error to the main queue. cancel() sets a flag and
 * disconnects an HTTP connection. The flag is checked before posting and again on the main thread,
 * so a handler is never called after cancel() has run on the main thread.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dispatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches one request in the background as soon as it is made, and hands the whole body to the
 * handler on the main thread.
 */
public class AsynchronousDownloader {

    /**
     * One cached pool serves all downloaders, and idle threads are reused.
     */
    private static final ExecutorService StaticExecutor = Executors.newCachedThreadPool();

    /**
     * In milliseconds, used for both the connect and the read timeout.
     */
    static final int ConnectTimeout = 30000;

    protected final URLRequest request;
    protected final AsynchronousDownloadCompletionHandler handler;
    /**
     * Volatile because cancel() runs on a different thread from download().
     */
    private volatile boolean cancelled;
    private volatile URLConnection connection;

    public AsynchronousDownloader(URLRequest request, AsynchronousDownloadCompletionHandler handler) {
        this.request = request;
        this.handler = handler;
        // The work starts as soon as the object exists; there is no separate start call.
        StaticExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }

    public void cancel() {
        // The flag is set before disconnecting, so a transfer that fails because of the disconnect
        // is dropped as cancelled rather than reported.
        cancelled = true;
        URLConnection conn = connection;
        if (conn instanceof HttpURLConnection)
            ((HttpURLConnection) conn).disconnect();
    }

    private void download() {
        URLResponse response = null;
        byte[] data = null;
        Exception error = null;
        try {
            URLConnection conn = openConnection(request);
            connection = conn;
            response = URLResponse.responseWithConnection(conn);
            // An error status becomes an exception, but the response is still handed to the
            // handler with it.
            if (response.statusCode() >= 400)
                throw new IOException("HTTP " + response.statusCode() + " for " + request.URL());
            // A 304 gives an empty, non-null body without reading the stream, so the handler sees
            // success with no bytes.
            data = response.statusCode() == 304 ? new byte[0] : readAll(conn.getInputStream(), null);
        } catch (Exception e) {
            error = e;
            data = null;
        } finally {
            // The connection is dropped on every path, whether the transfer succeeded or failed.
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
        // A cancel during the transfer skips the post entirely.
        if (cancelled)
            return;
        final URLResponse fResponse = response;
        final byte[] fData = data;
        final Exception fError = error;
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, which covers a cancel that came after the
                // post.
                if (!cancelled && handler != null)
                    handler.run(fResponse, fData, fError);
            }
        });
    }

    // Opens the request's URL through its protocol handler, with the request's header fields.
    public static URLConnection openConnection(URLRequest request) throws IOException {
        URLConnection conn = request.URL().openConnection();
        conn.setConnectTimeout(ConnectTimeout);
        conn.setReadTimeout(ConnectTimeout);
        // Header values are turned into strings with String.valueOf.
        for (String field : request.allHTTPHeaderFields().allKeys())
            conn.setRequestProperty(field, String.valueOf(request.allHTTPHeaderFields().objectForKey(field)));
        if (conn instanceof HttpURLConnection)
            ((HttpURLConnection) conn).setInstanceFollowRedirects(true);
        // Connecting here makes connection errors surface from openConnection itself.
        conn.connect();
        return conn;
    }

    interface Progress {
        void bytesRead(long soFar);
    }

    static byte[] readAll(InputStream in, Progress progress) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            long total = 0;
            int n;
            // The progress count is cumulative: two full buffers report 16384 and then 32768.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
                if (progress != null)
                    progress.bytesRead(total);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed on every path, including a failed read.
            in.close();
        }
    }
}
