package com.altero.pugpig;

import com.altero.pugpig.stubs.ContentServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

// Starts the content server stand-in for a test. The app's Config.plist names port 8089; another run that
// holds the port is waited for.
public final class TestContent {

    private TestContent() {
    }

    public static ContentServer startServer() throws Exception {
        return startServer(ContentServer.DefaultPort);
    }

    public static ContentServer startServer(int port) throws Exception {
        // The default root is stubs/content, relative to the working directory.
        return startServer(new File("stubs/content"), port);
    }

    public static ContentServer startServer(File root, int port) throws Exception {
        // Retries every 500 ms for up to 180 s with a fresh ContentServer each time; only
        // BindException is retried, and any other start error propagates at once.
        long end = System.currentTimeMillis() + 180000;
        while (true) {
            ContentServer server = new ContentServer(root, port);
            try {
                server.start();
                return server;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    private static long lastModified;

    // A file that a test writes again gets a later modification second than any before it, so the server's
    // If-Modified-Since answer sees the change even within one second.
    public static synchronized void touch(File file) {
        // Never behind the wall clock and always at least 1000 ms after the previous touch.
        // Example: two touches at wall time 10000 ms give 10000 and then 11000. synchronized keeps
        // lastModified consistent across threads.
        lastModified = Math.max(System.currentTimeMillis(), lastModified + 1000);
        file.setLastModified(lastModified);
    }
}
