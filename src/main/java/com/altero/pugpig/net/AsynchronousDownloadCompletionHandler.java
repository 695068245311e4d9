/*
 * Receives the outcome of one AsynchronousDownloader request.
 */
package com.altero.pugpig.net;

public interface AsynchronousDownloadCompletionHandler {

    // Called once, on the main thread; error is set (and data null) when the request failed.
    void run(URLResponse response, byte[] data, Exception error);
}
