/*
 * Drives the app end to end under Robolectric against a local content server whose edition files
 * are edited for each test, and checks the reader screen's Contents drawer and Share action. Each
 * test starts the server with replaced feed text and launches the app's first screen. It then
 * waits for the picker to list editions, downloads and opens an edition, and taps through
 * Contents. The server is stopped in finally, so a failed assertion does not leave it running.
 * Page numbers are zero-based throughout: 0 is the first page and 1 the second.
 */
package com.altero.pugpig.products;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.ui.tableofcontents.stacked.StackedTableOfContents;
import com.altero.pugpig.ui.tableofcontents.tiles.TiledTableOfContents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The contents of a downloaded edition and sharing its page, through the reader screen.
@RunWith(RobolectricTestRunner.class)
public class ContentsSharingTest {

    // Edition 1's pages carry the sections News and Sport and a bookmark link each. Once downloaded from its reader
    // screen, the Contents drawer lists each section above its page; a tap on a page's row turns to that page; Share
    // then builds the chooser whose share intent carries that page's title and link.
    @Test
    public void contentsListSectionsAndPagesAndShareNamesThePage() throws Exception {
        // After the file path the arguments come in pairs, each text followed by what replaces it
        // in that file; here each page's title gains a section category and a bookmark link after
        // it.
        ContentServer server = Screens.serveContent("editions/ed1/edition.xml",
                "<title>Edition 1, page 1</title>", "<title>Edition 1, page 1</title>\n    <category scheme=\"http://schema.pugpig.com/section\" term=\"News\"/>"
                        + "\n    <link rel=\"bookmark\" type=\"text/html\" href=\"https://news.example/p1\"/>",
                "<title>Edition 1, page 2</title>", "<title>Edition 1, page 2</title>\n    <category scheme=\"http://schema.pugpig.com/section\" term=\"Sport\"/>"
                        + "\n    <link rel=\"bookmark\" type=\"text/html\" href=\"https://news.example/p2\"/>");
        try {
            // one app that shares plain text
            ResolveInfo sharer = new ResolveInfo();
            sharer.activityInfo = new ActivityInfo();
            sharer.activityInfo.name = "example.share.ShareActivity";
            sharer.activityInfo.packageName = "example.share";
            sharer.activityInfo.applicationInfo = new ApplicationInfo();
            sharer.activityInfo.applicationInfo.packageName = "example.share";
            // Registered with the shadow package manager so that a query for a plain-text
            // ACTION_SEND finds this entry; its class and package names are set because the share
            // intent is later checked to name this activity.
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);

            AppRunner runner = new AppRunner();
            runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
            // Waits up to 30 s for the picker screen to start and returns it.
            final DocumentPickerViewController picker = runner.runUntil(DocumentPickerViewController.class, 30000);
            // The text Edition 1 appearing shows the feed has been read and listed; the first
            // supplier only builds the failure message.
            Screens.waitFor(runner, 15000, () -> "picker: " + Screens.texts(picker), () -> Screens.texts(picker).contains("Edition 1"));
            final DocumentViewController reader = Screens.openAndDownload(runner, picker, 2, 2);
            final View decor = reader.getWindow().getDecorView();
            final PagedDocControl pages = Screens.find(decor, PagedDocControl.class);
            // A freshly opened edition starts on its first page.
            assertEquals(0, pages.pageNumber());

            Screens.tapDescribed(reader, "Contents");
            // The test polls until the reader reports the contents open, rather than asserting
            // straight after the tap.
            Screens.waitDrawn(runner, reader, 10000, () -> "contents not open", () -> reader.tableOfContentsIsOpen());
            final TableOfContentsControl contents = Screens.find(decor, TableOfContentsControl.class);
            // Each section heading comes just before the page that carries it, News above page 1
            // and Sport above page 2, so headings and pages interleave in feed order.
            assertEquals("[News, Edition 1, page 1, Sport, Edition 1, page 2]", AppRunner.texts(contents).toString());

            // a tap on the second page's row goes to that page
            View row = (View) Screens.text(contents, "Edition 1, page 2").getParent();
            // The tap goes through the list with the row's position and id, the way a user's tap
            // reaches the list's item listener.
            int position = contents.getPositionForView(row);
            contents.performItemClick(row, position, contents.getItemIdAtPosition(position));
            // pageNumber 1 is the second page, the one whose row was tapped.
            Screens.waitFor(runner, 10000, () -> "page " + pages.pageNumber(), () -> pages.pageNumber() == 1);

            // sharing offers the chooser with the page's title and link
            Screens.tapToolbar(reader, "Share");
            // Robolectric records started intents instead of launching them, so the chooser the
            // Share tap asked for can be read back here.
            Intent chooser = Shadows.shadowOf(reader).getNextStartedActivity();
            // The intent itself is the message, so a failure shows what was started instead.
            assertTrue(String.valueOf(chooser), chooser != null && Intent.ACTION_CHOOSER.equals(chooser.getAction()));
            assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
            // The chooser carries the actual share intent as its EXTRA_INTENT.
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            // The inner intent names the activity registered above, so the share was resolved
            // against the package manager.
            assertEquals("example.share.ShareActivity", share.getComponent().getClassName());
            assertEquals("Edition 1, page 2", share.getStringExtra(Intent.EXTRA_SUBJECT));
            // The text is the page title, a newline, then page 2's bookmark href from the edited
            // feed.
            assertEquals("Edition 1, page 2\nhttps://news.example/p2", share.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            server.stop();
        }
    }

    // Edition 2's feed entry asks for tiled contents (its pages carry the sections World and Arts), Edition 3's for
    // stacked. Each, once downloaded, opens its Contents, which list the pages; a tap on page 2 turns to that page.
    @Test
    public void tiledAndStackedContentsOpenAndGoToTheTappedPage() throws Exception {
        // The %s slot takes the style name; the formatted category is appended after each
        // edition's title in the feed.
        String style = "<category scheme=\"http://schema.pugpig.com/toc_style\" term=\"type=%s\"/>";
        ContentServer server = Screens.serveContent("opds.xml", "<title>Edition 2</title>", "<title>Edition 2</title>" + String.format(style, "tiled"),
                "<title>Edition 3</title>", "<title>Edition 3</title>" + String.format(style, "stacked"));
        try {
            AppRunner runner = new AppRunner();
            runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
            final DocumentPickerViewController picker = runner.runUntil(DocumentPickerViewController.class, 30000);
            // Edition 1 is waited for although this test opens Editions 2 and 3; its appearance
            // marks the list as loaded.
            Screens.waitFor(runner, 15000, () -> "picker: " + Screens.texts(picker), () -> Screens.texts(picker).contains("Edition 1"));
            for (final int edition : new int[] {2, 3}) {
                // 3 - edition gives 1 for Edition 2 and 0 for Edition 3; that value is passed
                // together with the edition's number.
                final DocumentViewController reader = Screens.openAndDownload(runner, picker, 3 - edition, edition);
                final PagedDocControl pages = Screens.find(reader.getWindow().getDecorView(), PagedDocControl.class);
                Screens.tapDescribed(reader, "Contents");
                Screens.waitDrawn(runner, reader, 10000, () -> "contents not open", () -> reader.tableOfContentsIsOpen());
                // The provider is chosen by the edition's toc_style category; its view is what
                // gets searched for the page entry.
                View contents = reader.tableOfContentsProvider().tableOfContentsView();
                // Both must hold: the provider's class matches the requested style, and its view
                // is on screen.
                assertTrue(String.valueOf(contents), (edition == 2 ? TiledTableOfContents.class : StackedTableOfContents.class)
                        .isInstance(reader.tableOfContentsProvider()) && contents.isShown());
                final String page2 = "Edition " + edition + ", page 2";
                // The entries may be filled in after the view appears, so the test waits for page
                // 2's text before tapping it.
                Screens.waitDrawn(runner, reader, 10000, () -> "contents: " + AppRunner.texts(contents), () -> Screens.text(contents, page2) != null);
                View entry = Screens.text(contents, page2);
                // The text view itself need not take clicks; climbing to the nearest clickable
                // ancestor taps the tile or row that holds it.
                while (!entry.isClickable())
                    entry = (View) entry.getParent();
                entry.performClick();
                Screens.waitFor(runner, 10000, () -> "page " + pages.pageNumber(), () -> pages.pageNumber() == 1);
                // Closing the reader and stepping once returns to the picker before the next
                // edition is opened from it.
                reader.finish();
                runner.step();
            }
        } finally {
            server.stop();
        }
    }
}
