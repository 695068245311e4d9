/*
 * Drives the app's scrapbook, archive, auto-archive and garbage-collector paths against a locally
 * served feed of three editions, and checks both the states the documents reach and the files left
 * on disk. Every test starts a content server and stops it in a finally block. The helpers share
 * one AppRunner, which is pumped while the tests poll with Screens.waitFor until asynchronous work
 * settles. Downloads wait for the collector to release the document, and archiving waits for state
 * 0, so no queued work spills into the next test. DocumentManager's shared documents persist
 * within the JVM, so tests that need a fresh state archive first.
 */
package com.altero.pugpig.products;

import android.content.Intent;
import android.view.View;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.TestContent;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

// Scrapbooking a page and opening the scrapbook, archiving an edition and auto-archive, and storage
// housekeeping: the garbage collector after a download), as the app runs them against the content server
// stand-in. The shipped Config.plist turns scrapbooking on ("Enable Scrapbooking").
// The app's screens can start in the first test of a JVM only (app/Application keeps the first test's context
// for the process), so the one test through the screens sorts first; the others go through the calls the
// screens make (AppDelegate, PPDocumentUtils, Scrapbook) and the collector as it reacts to a finished download.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScrapbookArchiveTest {

    /**
     * Base URL of the served editions; file() appends paths such as "ed2/p1.html" to find a page's
     * cached copy.
     */
    private static final String ED = "http://127.0.0.1:8089/editions/";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used to back-date the
     * auto-archive times in test d.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * A fresh folder per test; only test b uses it, as the scrapbook's own storage, so its saved
     * pages never touch the app's scrapbook.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Pumps the app's main queue; every waitFor below passes it in so queued work runs while a
     * condition is polled.
     */
    private final AppRunner runner = new AppRunner();

    /**
     * Starts the app from AppViewController and returns the edition list once it is showing
     * Edition 1's cover.
     */
    private DocumentPickerViewController launch() throws Exception {
        // Has effect only in the first test of the JVM, per the class comment, which is why test a
        // is the only caller.
        runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
        // Blocks for up to 30 s until the launch flow has reached the picker activity.
        final DocumentPickerViewController picker = runner.runUntil(DocumentPickerViewController.class, 30000);
        Screens.waitFor(runner, 15000, () -> "picker: " + Screens.texts(picker), () -> Screens.texts(picker).contains("Edition 1"));
        return picker;
    }

    // The feed's editions, as the splash screen picks the feed and AppDelegate refreshes them from it.
    private void refreshFeed() throws Exception {
        // The running delegate, cast to AppDelegate to reach pickEndpoint and refreshDocuments.
        AppDelegate app = (AppDelegate) Application.delegate();
        // Picks the feed only if none is active yet; a later test in the same JVM reuses the
        // endpoint an earlier one chose.
        if (app.activeEndpoint() == null)
            assertTrue(app.pickEndpoint());
        app.refreshDocuments();
        // The served feed has three editions, so a list of size 3 means the refresh has parsed all
        // of them.
        Screens.waitFor(runner, 15000, () -> "documents " + DocumentManager.sharedManager().documents(),
                () -> DocumentManager.sharedManager().documents().size() == 3);
    }

    /**
     * Linear search by display name over the shared manager's current list; an unknown name fails
     * the test through an AssertionError.
     */
    private static Document document(String name) {
        for (Document d : DocumentManager.sharedManager().documents())
            if (name.equals(d.name()))
                return d;
        throw new AssertionError("no document " + name);
    }

    /**
     * Starts a user-requested download and returns only once the files are stored and the
     * collector has finished with the document.
     */
    private Document download(String name) throws Exception {
        final Document doc = document(name);
        PPDocumentUtils.download(doc, PPDocumentUtils.RequestedBy.User);
        Screens.waitFor(runner, 30000, () -> name + " state " + doc.state(), () -> PPDocumentUtils.isDownloaded(doc));
        // Without this wait, the collector's main-queue removal could still be pending when the
        // test ends.
        collected(doc);
        return doc;
    }

    // Waits until the garbage collector is done with the document (it drops it from its list on the main queue),
    // so that no test ends with that step pending: the test host drops the main queue between tests.
    private void collected(final Document doc) throws Exception {
        // Reads the collector's private gcDocumentList by reflection, since only its contents show
        // whether the document is still queued.
        final Object gc = GarbageCollector.sharedGarbageCollector();
        final Field list = GarbageCollector.class.getDeclaredField("gcDocumentList");
        list.setAccessible(true);
        Screens.waitFor(runner, 15000, () -> "collecting " + doc.name(), () -> !((List<?>) list.get(gc)).contains(doc));
    }

    /**
     * Waits until the document is back to state 0 (not downloaded); test c shows the state passing
     * through 6 while files are removed.
     */
    private void archive(final Document doc) throws Exception {
        PPDocumentUtils.archive(doc);
        Screens.waitFor(runner, 15000, () -> doc.name() + " state " + doc.state(), () -> doc.state() == 0);
    }

    /**
     * Maps a URL to the path the document's cache stores it under; the file may not exist, and
     * callers check with isFile or exists.
     */
    private static File file(Document doc, String url) throws Exception {
        return new File(doc.cache().filePathForURL(new URL(url)));
    }

    // The picker's views with this tag (10: a cover's action button), in its order: Edition 3, 2, 1.
    private static List<View> tagged(DocumentPickerViewController picker, int tag) {
        // Walks every view under the decor view and keeps those whose tag equals the boxed tag, in
        // traversal order.
        List<View> views = new ArrayList<View>();
        for (View v : Screens.all(picker.getWindow().getDecorView(), View.class, new ArrayList<View>()))
            if (Integer.valueOf(tag).equals(v.getTag()))
                views.add(v);
        return views;
    }

    // In the reader of a downloaded edition, the toolbar's scrapbook entry saves the page ("Saved to
    // scrapbook"); the scrapbook, opened from the edition list's toolbar, shows the saved page as its one page,
    // read from the scrapbook's own copy, named with its edition and title; its toolbar entry removes it again.
    @Test
    public void a_scrapbookAPageFromTheReaderAndOpenTheScrapbook() throws Exception {
        // The stock content server; the edition list needs it to show covers and the reader needs
        // it to download Edition 1.
        ContentServer server = TestContent.startServer();
        try {
            DocumentPickerViewController picker = launch();
            // Index 2 in the order Edition 3, 2, 1 is Edition 1's action button, which opens its
            // reader.
            tagged(picker, 10).get(2).performClick();
            final DocumentViewController reader = runner.runUntil(DocumentViewController.class, 30000);
            final View decor = reader.getWindow().getDecorView();
            // The reader offers "Download" while the edition is not stored; the click starts the
            // download from the reader itself.
            Screens.waitFor(runner, 15000, () -> "reader: " + Screens.texts(reader), () -> Screens.text(decor, "Download") != null);
            Screens.text(decor, "Download").performClick();
            // Edition 1 has two pages; a shown paged control with two pages means the downloaded
            // edition is open for reading.
            Screens.waitFor(runner, 30000, () -> "reader: " + Screens.texts(reader), () -> Screens.find(decor, PagedDocControl.class) != null
                    && Screens.find(decor, PagedDocControl.class).isShown() && Screens.find(decor, PagedDocControl.class).numberOfPages() == 2);
            collected(document("Edition 1"));

            final Scrapbook scrapbook = ((AppDelegate) Application.delegate()).scrapbook();
            // Empty at the start, since this is the first test of the JVM and nothing has been
            // scrapbooked yet.
            assertEquals(0, scrapbook.dataSource().numberOfPages());
            Screens.tapToolbar(reader, "Save to scrapbook");
            // Waits because the page count is checked by polling, allowing the save to finish
            // after the tap returns.
            Screens.waitFor(runner, 5000, () -> "scrapbook pages " + scrapbook.dataSource().numberOfPages(), () -> scrapbook.dataSource().numberOfPages() == 1);
            assertTrue(Screens.texts(reader).toString(), Screens.texts(reader).contains("Saved to scrapbook"));

            Screens.tapToolbar(picker, "Scrapbook");
            final ScrapbookingViewController book = runner.runUntil(ScrapbookingViewController.class, 15000);
            // The entry label joins edition name and page title with "   |   ".
            Screens.waitFor(runner, 15000, () -> "scrapbook: " + Screens.texts(book), () -> Screens.texts(book).contains("Edition 1   |   Edition 1, page 1"));
            assertTrue(Screens.texts(book).toString(), Screens.texts(book).contains("My scrapbook"));
            PPPagedDocControl pages = Screens.find(book.getWindow().getDecorView(), PPPagedDocControl.class);
            assertEquals(1, pages.dataSource().numberOfPages());
            // The URL the scrapbook's pager shows for its only page; its path must lie in the
            // scrapbook's own copy, not in the edition's cache.
            File shown = new File(pages.dataSource().urlForPageNumber(0).getPath());
            assertTrue(shown.getPath(), shown.getPath().contains("/KGScrapbooks/scrapbook/"));
            // The copy must hold the page's content, not just exist.
            assertTrue(new String(Files.readAllBytes(shown.toPath()), "UTF-8").contains("Page 1."));

            Screens.tapToolbar(book, "Remove from scrapbook");
            Screens.waitFor(runner, 5000, () -> "scrapbook: " + Screens.texts(book), () -> Screens.texts(book).contains("Your scrapbook is empty"));
            assertEquals(0, scrapbook.dataSource().numberOfPages());
            // Removing the page deletes its copied file as well as the entry.
            assertFalse(shown.exists());
        } finally {
            server.stop();
        }
    }

    // Scrapbook rules, on a scrapbook of its own: newest page first, a page saved twice is kept once, pages are
    // found by their edition page, saved pages read back from disk as a restart does, a removed page frees only
    // the copied files no other saved page of the edition uses, out-of-range removals do nothing, and an
    // unreadable saved list gives an empty scrapbook. Pages 1 and 2 of Edition 3 share page 1's cache manifest.
    @Test
    public void b_scrapbookKeepsPagesOnceInOrderAcrossRestartsAndFreesUnsharedCopies() throws Exception {
        // Serves edition.xml with p2's alternate link followed by a related cache-manifest link to
        // p1.manifest, so page 2 lists the same assets as page 1.
        ContentServer server = Screens.serveContent("editions/ed3/edition.xml", "<link rel=\"alternate\" type=\"text/html\" href=\"p2.html\"/>",
                "<link rel=\"alternate\" type=\"text/html\" href=\"p2.html\"/>\n    <link rel=\"related\" type=\"text/cache-manifest\" href=\"p1.manifest\"/>");
        try {
            refreshFeed();
            Document doc = download("Edition 3");
            String path = temp.newFolder("book").getPath();
            // A scrapbook rooted in the temp folder, independent of the app's own scrapbook.
            Scrapbook book = (Scrapbook) new Scrapbook().initWithPath(path);
            assertEquals(0, book.dataSource().numberOfPages());
            assertEquals(-1, book.indexForPageNumber(0, doc));

            book.addPageNumber(0, doc);
            book.addPageNumber(1, doc);
            // Adding document page 0 a second time leaves the count at 2.
            book.addPageNumber(0, doc);
            DocumentExtendedDataSource pages = (DocumentExtendedDataSource) book.dataSource();
            assertEquals(2, pages.numberOfPages());
            // Newest first: index 0 is document page 1 ("page 2"), added after page 0.
            assertEquals("Edition 3, page 2", pages.titleForPageNumber(0));
            assertEquals("Edition 3, page 1", pages.titleForPageNumber(1));
            // Document page 0 sits at index 1, page 1 at index 0, and page 2, never added, gives
            // -1.
            assertEquals(1, book.indexForPageNumber(0, doc));
            assertEquals(0, book.indexForPageNumber(1, doc));
            assertEquals(-1, book.indexForPageNumber(2, doc));
            assertEquals(1, book.documentPageNumberForIndex(0));
            assertSame(doc, book.documentForIndex(1));
            File p1 = new File(pages.urlForPageNumber(1).getPath());
            // style.css and figure.png are copied next to the page, as the manifest lists them.
            File css = new File(p1.getParentFile(), "style.css");
            assertTrue(p1.getPath(), p1.getPath().startsWith(path) && p1.isFile() && css.isFile()
                    && new File(p1.getParentFile(), "figure.png").isFile());

            // A second Scrapbook on the same path reads the saved list from disk, as after a
            // restart.
            Scrapbook restarted = (Scrapbook) new Scrapbook().initWithPath(path);
            assertEquals(2, restarted.dataSource().numberOfPages());
            assertEquals(pages.urlForPageNumber(0), restarted.dataSource().urlForPageNumber(0));
            assertEquals(1, restarted.indexForPageNumber(0, doc));
            assertEquals(book.updatedDate(), restarted.updatedDate());

            // Index 2 is past the last page (indices 0 and 1), so the count stays at 2.
            restarted.removePageAtIndex(2);
            assertEquals(2, restarted.dataSource().numberOfPages());
            // Removes document page 0; its HTML goes, but style.css stays because page 2, still
            // saved, lists the same manifest.
            restarted.removePageAtIndex(1);
            assertEquals(1, restarted.dataSource().numberOfPages());
            assertFalse(p1.exists());
            assertTrue("shared with page 2", css.isFile());
            // With the last page using the shared assets gone, css is deleted too.
            restarted.removePageAtIndex(0);
            assertEquals(0, restarted.dataSource().numberOfPages());
            assertFalse(css.exists());
            assertEquals(0, ((Scrapbook) new Scrapbook().initWithPath(path)).dataSource().numberOfPages());

            // Overwrites the saved list with unparseable text; loading must then give an empty
            // scrapbook rather than fail.
            Files.write(new File(path, "DataSource").toPath(), "not a saved list".getBytes("UTF-8"));
            assertEquals(0, ((Scrapbook) new Scrapbook().initWithPath(path)).dataSource().numberOfPages());
        } finally {
            server.stop();
        }
    }

    // Archiving a downloaded edition (what the edition list's "Archive" and the reader's archive
    // run) empties its storage: Removing… (6) until the files are gone, then not downloaded (0) and downloadable.
    @Test
    public void c_archiveAnEditionEmptiesItsStorageAndMakesItDownloadableAgain() throws Exception {
        ContentServer server = TestContent.startServer();
        try {
            refreshFeed();
            Document doc = document("Edition 2");
            // Earlier tests in this JVM may have left Edition 2 stored, so it is archived first to
            // make the download below fresh.
            if (PPDocumentUtils.isDownloaded(doc))
                archive(doc);
            download("Edition 2");
            File page = file(doc, ED + "ed2/p1.html");
            File feed = file(doc, ED + "ed2/edition.xml");
            assertTrue(page.isFile() && feed.isFile());

            // State 6 is set before the call returns, while the files are still being removed.
            PPDocumentUtils.archive(doc);
            assertEquals(6, doc.state());
            // Waits for the removal to end in state 0.
            archive(doc);
            assertFalse(page.exists());
            assertFalse(feed.exists());
            assertFalse(PPDocumentUtils.isDownloaded(doc));
            // An archived edition has no data source until it is downloaded again.
            assertNull(doc.dataSource());
            // A second download restores page 1, showing the archive left the edition
            // downloadable.
            download("Edition 2");
            assertTrue(page.isFile());
        } finally {
            server.stop();
        }
    }

    // Auto-archive, as AppDelegate.clearOldEditions runs it: with "never" (0 days) nothing goes; with 7 days an
    // edition last used (downloaded or, if later, opened) more than 7 days ago is archived, one opened 2 days ago
    // stays although downloaded 10 days ago, and one never downloaded is left alone.
    @Test
    public void d_autoArchiveRemovesOnlyEditionsUnusedForTheSetDays() throws Exception {
        ContentServer server = TestContent.startServer();
        try {
            refreshFeed();
            AppDelegate app = (AppDelegate) Application.delegate();
            Document opened = document("Edition 1"), unused = document("Edition 2"), never = document("Edition 3");
            // Edition 3 must stay undownloaded to check that auto-archive skips it.
            if (PPDocumentUtils.isDownloaded(never))
                archive(never);
            for (Document d : new Document[] { opened, unused })
                if (!PPDocumentUtils.isDownloaded(d))
                    download(d.name());
            long now = System.currentTimeMillis();
            // Both downloaded editions are back-dated 10 days; only their open dates differ.
            setLastDownloaded(opened, new Date(now - 10 * DAY));
            setLastDownloaded(unused, new Date(now - 10 * DAY));
            // A null download date marks Edition 3 as never downloaded.
            setLastDownloaded(never, null);
            // the reader's record of when each edition was last opened, as AppDelegate.openDocument keeps it
            Dictionary lastOpened = new Dictionary();
            // Opened 2 days ago, so its last use is max(10, 2 days ago) = 2 days ago, under 7, and
            // it stays.
            lastOpened.setObject(new ArrayList<String>(Arrays.asList(String.valueOf(now - 2 * DAY))), opened.uuid());
            // Opened 20 days ago, before its download 10 days ago, so its last use is 10 days ago,
            // over 7, and it is archived.
            lastOpened.setObject(new ArrayList<String>(Arrays.asList(String.valueOf(now - 20 * DAY))), unused.uuid());
            UserDefaults defaults = new UserDefaults();
            defaults.setObject(lastOpened, "PPDocumentLastOpenedDates");
            defaults.synchronize();
            Field cached = AppDelegate.class.getDeclaredField("documentLastOpenedDates");
            cached.setAccessible(true);
            // Nulls AppDelegate's documentLastOpenedDates field, leaving the dates just
            // synchronized to defaults as the record clearOldEditions sees.
            cached.set(app, null);

            app.setAutoArchiveDuration(0);
            app.clearOldEditions();
            // With 0 days nothing is archived: both downloaded editions stay at 5, the state a
            // finished download leaves (test e asserts it), and Edition 3 stays at 0.
            assertEquals(Arrays.asList(5, 5, 0), Arrays.asList(opened.state(), unused.state(), never.state()));

            app.setAutoArchiveDuration(7);
            app.clearOldEditions();
            assertEquals(5, opened.state());
            // 6 means removal has started for the edition unused for 10 days; the wait below lets
            // it reach 0.
            assertEquals(6, unused.state());
            assertEquals(0, never.state());
            Screens.waitFor(runner, 15000, () -> "state " + unused.state(), () -> unused.state() == 0);
            assertFalse(file(unused, ED + "ed2/p1.html").exists());
            assertTrue(file(opened, ED + "ed1/p1.html").isFile());
        } finally {
            server.stop();
        }
    }

    /**
     * Writes Document's private lastDownloadedDate by reflection, since the tests need past dates
     * the download itself never sets.
     */
    private static void setLastDownloaded(Document doc, Date date) throws Exception {
        Field f = Document.class.getDeclaredField("lastDownloadedDate");
        f.setAccessible(true);
        f.set(doc, date);
    }

    // After a download, the garbage collector deletes what the edition no longer uses (a file left from an
    // earlier copy, with its header plist) and keeps the feed, every page with its header plist, page 1's cache
    // manifest and the assets it lists.
    @Test
    public void e_garbageCollectorRemovesFilesTheEditionNoLongerUses() throws Exception {
        ContentServer server = TestContent.startServer();
        try {
            refreshFeed();
            Document doc = document("Edition 3");
            // Any stored copy is archived first, so the only extra file in the cache is the one
            // planted below.
            if (doc.state() != 0)
                archive(doc);
            // Plants a page the served edition does not list, together with a header plist, as an
            // earlier copy would have left it.
            doc.cache().setData("left over".getBytes("UTF-8"), new URL(ED + "ed3/old.html"));
            doc.cache().setHeaderFields(Dictionary.withObject("text/html", "Content-Type"), new URL(ED + "ed3/old.html"));
            final File stale = file(doc, ED + "ed3/old.html");
            assertTrue(stale.isFile() && new File(stale.getPath() + ".plist").isFile());
            download("Edition 3");
            assertFalse(stale.exists());
            assertFalse(new File(stale.getPath() + ".plist").exists());
            // Every file the feed, its pages and page 1's manifest refer to must survive the
            // collection.
            for (String kept : new String[] { "edition.xml", "p1.html", "p2.html", "p3.html", "p1.manifest", "style.css", "figure.png" })
                assertTrue(kept, file(doc, ED + "ed3/" + kept).isFile());
            assertTrue(new File(file(doc, ED + "ed3/p1.html").getPath() + ".plist").isFile());
            // The collection does not change the downloaded state.
            assertEquals(5, doc.state());
        } finally {
            server.stop();
        }
    }
}
