/*
 * Drives DocumentManager and Document under Robolectric against a local ContentServer. Each test
 * first loads an OPDS feed through loadFeed, which hands the feed URL to the shared
 * DocumentManager, pumps the main looper until the response handler fires, and then copies out the
 * manager's documents. Downloads are started with authoriseAndDownload or the PPDocumentUtils
 * calls and awaited with waitForState, because their progress is only observed while runUntil
 * idles the main looper. Tests that need content of their own write a feed and editions into a
 * temporary folder with writeFeed, entry and writeEdition, and serve that folder instead of the
 * stock sample content.
 */
package com.altero.pugpig.net;

import android.os.Looper;

import com.altero.pugpig.TestContent;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// The feed, download and reading of editions through DocumentManager and Document, as the app joins them
// (AppDelegate.refreshDocumentsAndDownload, the pickers' authoriseAndDownload / cancelDownload, the reader's dataSource).
@RunWith(RobolectricTestRunner.class)
public class DocumentManagerTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so feeds written by one test never
     * reach another test's server.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void feedGivesTheEditionsInFeedOrderWithNamesDatesAndStates() throws Exception {
        // Port 0 is used here rather than the fixed DefaultPort, so every address below is taken
        // from the server and none is hard-coded.
        ContentServer server = TestContent.startServer(0);
        try {
            List<Document> docs = loadFeed(server.feedURL());

            // The stock feed lists three editions newest first, so index i is edition 3 - i: i = 0
            // is Edition 3, dated 2024-03-01, with a uuid ending in :3.
            assertEquals(3, docs.size());
            String[] names = {"Edition 3", "Edition 2", "Edition 1"};
            String[] dates = {"2024-03-01", "2024-02-01", "2024-01-01"};
            for (int i = 0; i < 3; i++) {
                Document doc = docs.get(i);
                assertEquals(names[i], doc.name());
                assertEquals("urn:sample:edition:" + (3 - i), doc.uuid());
                // Date.equals compares exact milliseconds, so both dates must fall at UTC midnight
                // of the entry's day.
                assertEquals(day(dates[i]), doc.issueDate());
                assertEquals(day(dates[i]), doc.updatedDate());
                assertEquals("Sample Desk", doc.author());
                // A freshly listed edition is in state 0, with no failure flag and no data source
                // until it is downloaded.
                assertEquals(0, doc.state());
                assertFalse(doc.downloadFailed());
                assertNull(doc.dataSource());
                // relative links resolve against the feed's address
                assertEquals(new URL(server.baseURL() + "/editions/ed" + (3 - i) + "/edition.xml"), doc.sourceURL());
            }
            assertEquals("February: two pages.", docs.get(1).description());
            // Here the most recent document is the first feed entry, which also has the latest
            // issue date.
            assertEquals(docs.get(0), DocumentManager.sharedManager().mostRecentDocument());
        } finally {
            // Stopped in finally so that a failing assertion still shuts the server down.
            server.stop();
        }
    }

    @Test
    public void oneEditionDownloadsAndItsPagesReadBackThroughItsDataSource() throws Exception {
        ContentServer server = TestContent.startServer(0);
        try {
            final Document doc = loadFeed(server.feedURL()).get(0);
            assertEquals("Edition 3", doc.name());

            // authoriseAndDownload returns before the download ends; waitForState idles the main
            // looper until the edition reaches state 5, where a complete download leaves it.
            doc.authoriseAndDownload();
            waitForState(doc, 5);

            assertFalse(doc.downloadFailed());
            // The zero delta demands that progress be exactly 1.0 at the end.
            assertEquals(1.0F, doc.downloadProgress(), 0.0F);
            assertNotNull(doc.lastDownloadedDate());
            DocumentDataSource pages = doc.dataSource();
            assertNotNull(pages);
            assertEquals(3, pages.numberOfPages());
            for (int i = 0; i < 3; i++) {
                String page = read(pages.urlForPageNumber(i));
                assertTrue(page, page.contains("<title>Edition 3, page " + (i + 1) + "</title>"));
                // For each of the three pages, pageNumberForURL is the inverse of
                // urlForPageNumber.
                assertEquals(i, pages.pageNumberForURL(pages.urlForPageNumber(i)));
            }
            // One past the last page gives null rather than throwing.
            assertNull(pages.urlForPageNumber(3));
            // the assets named by page 1's cache manifest came down with it
            String css = new String(Files.readAllBytes(new File("stubs/content/editions/ed3/style.css").toPath()), StandardCharsets.UTF_8);
            // Reading the cache URL must give back the same bytes as the file on disk, which shows
            // the cached copy is complete.
            assertEquals(css, read(doc.cache().cacheURLForURL(new URL(server.baseURL() + "/editions/ed3/style.css"))));
            assertNotNull(doc.cache().dataForURL(new URL(server.baseURL() + "/editions/ed3/figure.png")));

            // as the next launch reads it back from disk (DocumentManager.addExistingDocs)
            Document reloaded = new Document(doc.filePath());
            assertEquals(doc.uuid(), reloaded.uuid());
            assertEquals("Edition 3", reloaded.name());
            assertEquals(doc.issueDate(), reloaded.issueDate());
            assertEquals(5, reloaded.state());
            assertEquals(3, reloaded.dataSource().numberOfPages());
        } finally {
            server.stop();
        }
    }

    // Which entries become editions, and which date is the edition's issue date (issued, else published, else updated).
    @Test
    public void feedEntriesWithoutAnAcquisitionLinkOfAKnownTypeAreIgnored() throws Exception {
        File folder = temp.newFolder("feed");
        // Five entries go in. Two are dropped: one has no acquisition link, and one has a link of
        // type application/x-unknown. That leaves three, in feed order.
        writeFeed(folder,
                entry("urn:t3:issued", "Issued", "editions/ok/edition.xml", "application/atom+xml")
                        .replace("</entry>", "<dcterms:issued>2024-04-01T00:00:00Z</dcterms:issued>"
                                + "<published>2024-03-01T00:00:00Z</published></entry>"),
                entry("urn:t3:nolink", "No link", null, null),
                entry("urn:t3:othertype", "Other type", "editions/ok/edition.bin", "application/x-unknown"),
                entry("urn:t3:published", "Published", "editions/ok/edition.xml", "application/atom+xml")
                        .replace("</entry>", "<published>2024-03-01T00:00:00Z</published></entry>"),
                entry("urn:t3:updated", "Updated", "editions/ok/edition.xml", "application/atom+xml"));
        // Serves the temporary folder rather than the stock content; start() has to run before the
        // feed is fetched.
        ContentServer server = new ContentServer(folder, 0);
        server.start();
        try {
            List<Document> docs = loadFeed(server.feedURL());
            assertEquals(3, docs.size());
            assertEquals("Issued", docs.get(0).name());
            // Issued wins over published: this entry carries issued 2024-04-01 and published
            // 2024-03-01, and its issue date is April. Its updated date stays the 2024-05-01 that
            // entry() writes.
            assertEquals(day("2024-04-01"), docs.get(0).issueDate());
            assertEquals(day("2024-05-01"), docs.get(0).updatedDate());
            assertEquals("Published", docs.get(1).name());
            // With no issued element, the published 2024-03-01 becomes the issue date.
            assertEquals(day("2024-03-01"), docs.get(1).issueDate());
            assertEquals("Updated", docs.get(2).name());
            // With neither element, the issue date falls back to the entry's updated 2024-05-01.
            assertEquals(day("2024-05-01"), docs.get(2).issueDate());
            // Dropped entries are not held by the manager at all, so lookups by their ids return
            // null.
            assertNull(DocumentManager.sharedManager().documentWithUuid("urn:t3:nolink"));
            assertNull(DocumentManager.sharedManager().documentWithUuid("urn:t3:othertype"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedAndCancelledDownloadsLeaveTheEditionNew() throws Exception {
        File folder = temp.newFolder("feed");
        writeFeed(folder,
                entry("urn:t3:broken", "Broken", "editions/broken/edition.xml", "application/atom+xml"),
                entry("urn:t3:ok", "Fine", "editions/ok/edition.xml", "application/atom+xml"));
        // Passing true leaves out p2.html, so the broken edition's feed names a page the server
        // does not have.
        writeEdition(new File(folder, "editions/broken"), true);
        writeEdition(new File(folder, "editions/ok"), false);
        ContentServer server = new ContentServer(folder, 0);
        server.start();
        try {
            List<Document> docs = loadFeed(server.feedURL());
            Document broken = docs.get(0);
            Document fine = docs.get(1);
            // The observer records the object of each failure notification; the assertions expect
            // that object to be the failing Document.
            FailureObserver observer = new FailureObserver();
            List<Object> failed = observer.failed;
            // The method is named by a string, so it must match FailureObserver.downloadFailed,
            // the public method that takes a Notification.
            NotificationCenter.addObserver(observer, "downloadFailed", Document.DownloadDidFailNotification, null);

            // a page that answers 404: the download fails with a download error and the edition is new again
            broken.authoriseAndDownload();
            // State 3 is reached inside authoriseAndDownload itself, before the looper has been
            // idled at all.
            assertEquals(3, broken.state());
            waitForState(broken, 0);
            assertTrue(broken.downloadFailed());
            // A failed fetch records cause -2, while the cancel below records -5.
            assertEquals(-2, broken.downloadFailureCause());
            // pendingDownloadError is read directly as a field; its message carries the HTTP
            // status.
            assertNotNull(broken.pendingDownloadError);
            assertTrue(broken.pendingDownloadError.getMessage(), broken.pendingDownloadError.getMessage().contains("404"));
            assertNull(broken.dataSource());
            assertTrue(failed.contains(broken));

            // cancelled while downloading: new again, cause -5, no download left running; it can start again
            fine.authoriseAndDownload();
            assertEquals(3, fine.state());
            // The cancel comes before the looper has run and takes effect at once: the state is 0
            // on the next line with no waiting.
            fine.cancelDownload();
            assertEquals(0, fine.state());
            // A cancel also counts as a failure, both for downloadFailed and for the observer's
            // notification.
            assertTrue(fine.downloadFailed());
            assertEquals(-5, fine.downloadFailureCause());
            assertEquals(0, fine.numberOfDownloadingAssets());
            assertTrue(failed.contains(fine));
            // The same Document can download again after a cancel, and it completes with both
            // pages because the ok edition is whole.
            fine.authoriseAndDownload();
            waitForState(fine, 5);
            assertFalse(fine.downloadFailed());
            assertEquals(2, fine.dataSource().numberOfPages());

            NotificationCenter.removeObserver(observer, null, null);
        } finally {
            server.stop();
        }
    }

    // A paid edition's preview (content links, single-edition start) and the synopsis' Preview button (download by
    // the user) fetch its sample link, relative to the app's feed; its package (here a 404) is never fetched.
    @Test
    public void previewOfAPaidEditionFetchesOnlyItsSample() throws Exception {
        File folder = temp.newFolder("feed");
        // The rel is rewritten to acquisition/buy so the edition needs authorisation, and a sample
        // link to editions/sample is added. Only the sample edition is written; editions/paid is
        // never created.
        writeFeed(folder, entry("urn:t3:paid", "Paid", "editions/paid/edition.xml", "application/atom+xml")
                .replace("acquisition\"", "acquisition/buy\"").replace("</entry>",
                        "<link rel=\"http://opds-spec.org/acquisition/sample\" type=\"application/atom+xml\" href=\"editions/sample/edition.xml\"/></entry>"));
        writeEdition(new File(folder, "editions/sample"), false);
        ContentServer server = TestContent.startServer(folder, ContentServer.DefaultPort);
        try {
            ((AppDelegate) Application.delegate()).setActiveEndpoint(server.feedURL());
            Document doc = loadFeed(server.feedURL()).get(0);
            assertTrue(doc.requiresAuthorisation());
            PPDocumentUtils.preview(doc, PPDocumentUtils.RequestedBy.System);
            waitForState(doc, 5);
            // Two pages from the sample edition, in state 5, show that the sample was downloaded
            // in place of the paid package.
            assertEquals(2, doc.dataSource().numberOfPages());
            assertTrue(read(doc.dataSource().urlForPageNumber(0)).contains("Page 1"));

            // Buy in the sample's reader, with no store and with a store that refuses (nothing is paid here): the
            // sample stays downloaded and readable
            KGMultipleStoreAuthorisation store = new KGMultipleStoreAuthorisation();
            try {
                // Two rounds: the first runs with no store, the second with the empty store added
                // after the first purchase. Each purchase is followed by one idle of the main
                // looper, so any callback runs before the state is checked.
                for (int i = 0; i < 2; i++) {
                    PPDocumentUtils.purchase(doc, PPDocumentUtils.RequestedBy.User);
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                    assertEquals(5, doc.state());
                    DocumentManager.sharedManager().addAuthorisation(store);
                }
            } finally {
                // Removed in finally because the shared manager outlives this test; a leftover
                // store would change how later tests authorise.
                DocumentManager.sharedManager().authProviders().remove(store);
            }
            assertTrue(read(doc.dataSource().urlForPageNumber(0)).contains("Page 1"));

            // After the archive, the user's download finishes in state 5 with no failure, so it
            // too takes the sample and not the paid package.
            PPDocumentUtils.archive(doc);
            waitForState(doc, 0);
            PPDocumentUtils.download(doc, PPDocumentUtils.RequestedBy.User);
            waitForState(doc, 5);
            assertFalse(doc.downloadFailed());
        } finally {
            server.stop();
        }
    }

    // ---- helpers

    public static class FailureObserver {
        /**
         * Holds the objects in the order they arrive; the test keeps its own reference to this
         * list.
         */
        final List<Object> failed = new ArrayList<Object>();

        public void downloadFailed(Notification n) {
            failed.add(n.object());
        }
    }

    // Reads the feed the way AppDelegate.refreshDocumentsAndDownload does, and gives the documents it holds.
    private static List<Document> loadFeed(String feedURL) throws Exception {
        // One-element arrays let the anonymous handler leave results that this method reads once
        // the wait ends.
        final Exception[] error = new Exception[1];
        final boolean[] done = new boolean[1];
        // The second argument is true, as it is in the app's refresh; the handler ignores
        // addedCount.
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(new URL(feedURL), true,
                new DocumentManager.OPDSResponseHandler() {
                    public void apply(int addedCount, Exception e) {
                        error[0] = e;
                        done[0] = true;
                    }
                });
        // Polls the done flag while idling the main looper, which is where the handler is expected
        // to run.
        runUntil("the feed " + feedURL, new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        // A feed error is rethrown on the test thread, so the test fails with the manager's own
        // exception.
        if (error[0] != null)
            throw error[0];
        // The documents are copied into a new list, so later changes to the manager's list cannot
        // shift the indices a test holds.
        return new ArrayList<Document>(DocumentManager.sharedManager().documents());
    }

    /**
     * The state is checked with == only between polls, so a state the document passes through and
     * leaves in between is missed; only a state it settles in can be awaited.
     */
    private static void waitForState(final Document doc, final int state) throws Exception {
        runUntil(doc.name() + " in state " + state, new Callable<Boolean>() {
            public Boolean call() {
                return doc.state() == state;
            }
        });
    }

    // Runs the main loop (where downloads report back) until the condition holds.
    private static void runUntil(String what, Callable<Boolean> condition) throws Exception {
        // Each wait has a 30-second limit, and the timeout message names what was awaited, for
        // example "Edition 3 in state 5".
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            // idle() runs every task queued on the main looper; the 20 ms sleep then gives other
            // threads time to post more.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Reads the whole body as UTF-8; it is used for both served pages and cached pages.
     */
    private static String read(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Parsing in UTC makes day("2024-03-01") exactly 2024-03-01T00:00:00Z, which matches feed
     * times written with Z.
     */
    private static Date day(String day) throws Exception {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.parse(day);
    }

    /**
     * Every entry is updated 2024-05-01, the fallback issue date. A null href writes no link,
     * which gives an entry the manager drops. Callers use replace on "</entry>" and on
     * "acquisition\"", so that text must stay as it is.
     */
    private static String entry(String id, String title, String href, String type) {
        return "<entry><id>" + id + "</id><title>" + title + "</title><updated>2024-05-01T00:00:00Z</updated>"
                + (href != null ? "<link rel=\"http://opds-spec.org/acquisition\" type=\"" + type + "\" href=\"" + href + "\"/>" : "")
                + "</entry>";
    }

    /**
     * Writes the feed as opds.xml at the folder root and declares the dcterms namespace that the
     * issued element uses; entries are appended as given, in order.
     */
    private static void writeFeed(File folder, String... entries) throws Exception {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dcterms=\"http://purl.org/dc/terms/\"><id>urn:t3:feed</id><title>T3</title><updated>2024-05-01T00:00:00Z</updated>");
        for (String entry : entries)
            feed.append(entry);
        write(new File(folder, "opds.xml"), feed.append("</feed>").toString());
    }

    // A two-page edition; when broken, its second page is not on the server.
    private static void writeEdition(File folder, boolean broken) throws Exception {
        // Each page entry has a relative alternate link, p1.html or p2.html, so the pages resolve
        // in the same folder as edition.xml.
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:t3:edition</id><title>E</title><updated>2024-05-01T00:00:00Z</updated>");
        for (int i = 1; i <= 2; i++) {
            feed.append("<entry><id>urn:t3:p" + i + "</id><title>Page " + i + "</title><updated>2024-05-01T00:00:00Z</updated>"
                    + "<link rel=\"alternate\" type=\"text/html\" href=\"p" + i + ".html\"/></entry>");
            // Page 1 is always written, and page 2 only when the edition is not broken, so a
            // broken edition's feed still lists two pages.
            if (i == 1 || !broken)
                write(new File(folder, "p" + i + ".html"), "<html><body>Page " + i + "</body></html>");
        }
        write(new File(folder, "edition.xml"), feed.append("</feed>").toString());
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders are created first, because edition files go under editions/<name>.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        TestContent.touch(file);
    }
}
