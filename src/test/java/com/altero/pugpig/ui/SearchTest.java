/*
 * Exercises search through the running app. One test launches the app against a served feed and
 * opens Edition 1, searches from the reader's toolbar and taps results. It then turns on online
 * search through a config bundle and repeats, and finally re-serves the feed with a search link so
 * the edition list offers global search. The helpers search, row and tap drive the SearchControl's
 * EditText and ListView; offered reads toolbar menus; and setOnline swaps the active network on
 * the shadow ConnectivityManager. All steps share the runner and picker fields set at the test's
 * start, and the server and the bundle copy are removed in finally.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.Screens;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.OnlineSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;

import static org.junit.Assert.*;

// Search inside an edition (reader toolbar Search -> SearchControl results -> tap goes to the page) and
// global search (edition list's "Search all editions" -> GlobalSearchViewController), through the app as it
// runs. One test method: the app keeps the first test's application as its context (static state), and screens it
// starts from there in a later test of the class never reach the host.
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The exact message expected when offline, matched both in the edition search row and on the
     * global search screen.
     */
    private static final String OFFLINE = "No internet connection available. You must be online to search.";
    /**
     * Its {query} template is filled with the search words; the href points back at the edition's
     * own feed, so an online search answers with the edition's two pages.
     */
    private static final String EDITION_SEARCH_LINK = "<link rel=\"search\" type=\"application/atom+xml\" href=\"editions/ed1/edition.xml?q={query}\"/>";

    private AppRunner runner;
    /**
     * The edition list screen, kept so the global search steps can read its toolbar and tap it
     * later.
     */
    private DocumentPickerViewController picker;

    @Test
    public void searchInsideAnEditionAndAcrossEditions() throws Exception {
        // the feed: Edition 1 has a search link of its own, the feed none
        ContentServer server = Screens.serveContent("opds.xml", "href=\"editions/ed1/edition.xml\"/>",
                "href=\"editions/ed1/edition.xml\"/>\n    " + EDITION_SEARCH_LINK);
        final AppDelegate app = (AppDelegate) Application.delegate();
        // Where the config bundle written by useConfig lands; it is deleted in finally so the
        // online search setting does not outlive the test.
        File bundled = new File(FileManager.cachesDirectoryPath(), "PPAppBundles/Bundles/0/assets/Config.plist");
        try {
            runner = new AppRunner();
            runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
            picker = runner.runUntil(DocumentPickerViewController.class, 30000);
            // Waits until the picker lists Edition 1, meaning the feed has been read; the first
            // lambda only builds the failure message.
            Screens.waitFor(runner, 15000, () -> "picker: " + Screens.texts(picker), () -> Screens.texts(picker).contains("Edition 1"));
            // global search, error path: a feed without a search link offers no global search
            assertFalse(offered(picker, "Search all editions"));

            // search in an edition: both pages of Edition 1 carry "Edition 1" (online search is off: the local search
            // runs); one row per page under the page's title with the words in the snippet; a tap on the second row
            // turns to page 2
            DocumentViewController reader = openEdition1();
            assertEquals(0, pages(reader).pageNumber());
            Screens.tapToolbar(reader, "Search");
            runner.runFor(700);
            // The lower-case words still match "Edition 1" on both pages, as the two rows show.
            SearchControl control = search(reader, "edition 1");
            assertEquals(2, Screens.find(control, ListView.class).getCount());
            // A row's texts in view order: the page title, then the snippet.
            assertEquals("[Edition 1, page 1, Edition 1Page 1.]", AppRunner.texts(row(control, 0)).toString());
            assertEquals("[Edition 1, page 2, Edition 1Page 2.]", AppRunner.texts(row(control, 1)).toString());
            tap(control, 1);
            final PagedDocControl pages = pages(reader);
            // The page turns after the tap only once the loop runs, so it is polled.
            Screens.waitFor(runner, 10000, () -> "page " + pages.pageNumber(), () -> pages.pageNumber() == 1);

            // error path: a word on no page gives the single row "No search results found"; its tap leaves the page
            Screens.tapToolbar(reader, "Search");
            runner.runFor(700);
            control = search(reader, "zebra");
            assertEquals(1, Screens.find(control, ListView.class).getCount());
            assertEquals("[No search results found]", AppRunner.texts(row(control, 0)).toString());
            tap(control, 0);
            runner.runFor(500);
            assertEquals(1, pages.pageNumber());
            // The single row is an empty-result marker; its tap leaves the reader on page 1.
            assertTrue(control.currentResult().isEmptyResult());

            // online: a remote config bundle turns online search on; reopened, the edition searches at its search
            // link (here the server answers with the edition's own feed of two pages): one row per entry, titled
            // and summarised by the feed, a tap turns to that page
            Screens.useConfig("<key>Enable Online Search</key>\n\t<false/>", "<key>Enable Online Search</key>\n\t<true/>");
            // Read straight after the bundle is applied, showing that the shared config has picked
            // up the change.
            assertTrue(PPConfig.sharedConfig().enableOnlineSearch());
            // The reader is closed and a new one opened, so the new reader starts with online
            // search on.
            closeReader(reader);
            app.openDocument(DocumentManager.sharedManager().documentWithUuid("urn:sample:edition:1"));
            reader = (DocumentViewController) runner.runUntilScreenAfter(DocumentViewController.class, 15000);
            final DocumentViewController reopened = reader;
            // Waits for the reopened reader's page control to hold both pages before searching.
            Screens.waitFor(runner, 15000, () -> "reader: " + Screens.texts(reopened), () -> pages(reopened) != null && pages(reopened).numberOfPages() == 2);
            Screens.tapToolbar(reader, "Search");
            runner.runFor(700);
            control = search(reader, "page");
            assertTrue(control.currentSearch() instanceof OnlineSearch);
            assertEquals(2, Screens.find(control, ListView.class).getCount());
            assertEquals("[Edition 1, page 2, Page 2 of Edition 1.]", AppRunner.texts(row(control, 1)).toString());
            tap(control, 1);
            final PagedDocControl online = pages(reader);
            Screens.waitFor(runner, 10000, () -> "page " + online.pageNumber(), () -> online.pageNumber() == 1);

            // error path: offline, the online search says that search needs the internet
            setOnline(false);
            try {
                Screens.tapToolbar(reader, "Search");
                runner.runFor(700);
                control = search(reader, "zebra");
                assertTrue(control.currentSearch() instanceof OnlineSearch);
                assertEquals("[" + OFFLINE + "]", AppRunner.texts(row(control, 0)).toString());
            } finally {
                setOnline(true);
            }
            closeReader(reader);

            // global search: the feed gains a search link; once the list refreshes it offers "Search all editions",
            // which opens the global search screen loading search.html from the feed's host
            server.stop();
            // Restarts the server with a feed-level opensearch link; the list has to refresh
            // before it offers global search.
            server = Screens.serveContent("opds.xml", "<title>Sample editions</title>",
                    "<title>Sample editions</title>\n  <link rel=\"search\" type=\"application/opensearchdescription+xml\" href=\"opensearch.xml\"/>");
            // Lets any refresh already running finish, so refreshDocuments starts a new fetch of
            // the changed feed.
            Screens.waitFor(runner, 40000, () -> "still loading", () -> !app.isLoading());
            app.refreshDocuments();
            Screens.waitFor(runner, 15000, () -> "no global search", () -> offered(picker, "Search all editions"));
            GlobalSearchViewController global = openGlobalSearch();
            android.webkit.WebView web = Screens.find(global.getWindow().getDecorView(), android.webkit.WebView.class);
            assertEquals(View.VISIBLE, web.getVisibility());
            // search.html is resolved against the feed's host.
            assertEquals("http://127.0.0.1:8089/search.html", Shadows.shadowOf(web).getLastLoadedUrl());
            assertFalse(Screens.texts(global).toString(), Screens.texts(global).contains(OFFLINE));
            // Back finishes the screen so the next openGlobalSearch starts a fresh one.
            global.onBackPressed();
            runner.runFor(500);
            assertTrue(global.isFinishing());

            // global search, error path: offline, the screen says so and loads nothing
            setOnline(false);
            try {
                global = openGlobalSearch();
                web = Screens.find(global.getWindow().getDecorView(), android.webkit.WebView.class);
                // Offline, the web view stays GONE, loads no URL and the offline message is shown
                // instead.
                assertEquals(View.GONE, web.getVisibility());
                assertNull(Shadows.shadowOf(web).getLastLoadedUrl());
                assertTrue(Screens.texts(global).toString(), Screens.texts(global).contains(OFFLINE));
            } finally {
                setOnline(true);
            }
        } finally {
            // deleteIfExists tolerates the bundle never having been written.
            Files.deleteIfExists(bundled.toPath());
            server.stop();
        }
    }

    // Opens Edition 1 from its cover, downloads it from the reader and waits for its two pages.
    private DocumentViewController openEdition1() throws Exception {
        return Screens.openAndDownload(runner, picker, 2, 2);
    }

    private static PagedDocControl pages(Activity reader) {
        return Screens.find(reader.getWindow().getDecorView(), PagedDocControl.class);
    }

    // Types the words into the reader's search toolbar and presses the keyboard's search key; waits for the
    // result list to show rows (and the busy spinner to go).
    private SearchControl search(final DocumentViewController reader, final String words) throws Exception {
        // The toolbar's search text field; it must be shown, meaning the Search tap opened it.
        final EditText field = reader.getWindow().getDecorView().findViewById(R.id.search_view);
        assertTrue("search field shown", field.isShown());
        field.setText(words);
        // IME_ACTION_SEARCH submits the words as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final SearchControl control = Screens.find(reader.getWindow().getDecorView(), SearchControl.class);
        final ListView list = Screens.find(control, ListView.class);
        // Waits until the results are for these exact words, the busy view is gone and the list
        // has laid out child rows, so row can find them.
        Screens.waitFor(runner, 15000, () -> "results: " + AppRunner.texts(control), () -> control.isShown() && words.equals(control.searchTerm())
                && !control.busyView.isShown() && list.getCount() > 0 && !list.isLayoutRequested() && list.getChildCount() > 0);
        return control;
    }

    private static View row(SearchControl control, int i) {
        // getChildAt counts laid-out children, which match adapter positions while the list is
        // scrolled to the top, as it is with these short lists.
        return Screens.find(control, ListView.class).getChildAt(i);
    }

    private static void tap(SearchControl control, int i) {
        ListView list = Screens.find(control, ListView.class);
        // performItemClick runs the list's item click listener with the row view, its position and
        // its id, as a tap would.
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    // Back closes the search popover first, then the reader.
    private void closeReader(DocumentViewController reader) throws Exception {
        // Up to three back presses, stopping as soon as the reader is finishing; the first press
        // closes the search popover.
        for (int i = 0; i < 3 && !reader.isFinishing(); i++) {
            reader.onBackPressed();
            runner.runFor(500);
        }
        assertTrue(reader.isFinishing());
    }

    private static boolean offered(Activity activity, String title) {
        // Looks through every toolbar in the window; a matching item counts only if it is visible,
        // so a hidden item reads as not offered.
        for (PPToolbar toolbar : Screens.all(activity.getWindow().getDecorView(), PPToolbar.class, new ArrayList<PPToolbar>()))
            for (int i = 0; i < toolbar.getMenu().size(); i++)
                if (title.equals(String.valueOf(toolbar.getMenu().getItem(i).getTitle())) && toolbar.getMenu().getItem(i).isVisible())
                    return true;
        return false;
    }

    private GlobalSearchViewController openGlobalSearch() throws Exception {
        // The count is taken before the tap so that only a newly started
        // GlobalSearchViewController ends the wait.
        int before = runner.started.size();
        Screens.tapToolbar(picker, "Search all editions");
        Screens.waitFor(runner, 15000, () -> "started " + runner.started, () -> runner.started.size() > before
                && runner.started.get(runner.started.size() - 1) instanceof GlobalSearchViewController);
        runner.runFor(300);
        return (GlobalSearchViewController) runner.started.get(runner.started.size() - 1);
    }

    /**
     * The network info captured on the first call and reused, so turning back online restores that
     * object and not null.
     */
    private static android.net.NetworkInfo online;

    private static void setOnline(boolean on) {
        ShadowConnectivityManager shadow = Shadows.shadowOf((ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Read only on the first call; the network active at that moment is the one every later
        // online switch restores.
        if (online == null)
            online = ((ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        shadow.setActiveNetworkInfo(on ? online : null);
    }
}
