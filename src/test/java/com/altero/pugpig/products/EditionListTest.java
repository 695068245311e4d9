/*
 * Drives the edition picker under Robolectric against a content server whose feed is edited:
 * Edition 2 sits in a filter group, Edition 3 in a pinned group, and Edition 1 loses its summary.
 * The helpers read the list as it appears on screen. editions() keeps only texts that are exactly
 * an edition name, and waitForEditions polls until those match. tapTab clicks a tab, and
 * coverButton finds an edition's button. The test walks the search and tabs in one fixed order
 * because state carries across the steps: the download made partway through is what the later
 * Downloaded tab must show.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.PPFilterBar;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The edition list and its filter tabs, through the screens the app shows.
@RunWith(RobolectricTestRunner.class)
public class EditionListTest {

    // The editions that the list shows, in order.
    private static List<String> editions(Activity picker) {
        // Only whole texts of the form Edition plus one digit count, so Edition 1, page 2 and the
        // tab titles are left out; Edition 10 would be too.
        List<String> shown = new ArrayList<String>();
        for (String text : Screens.texts(picker))
            if (text.matches("Edition \\d"))
                shown.add(text);
        return shown;
    }

    /**
     * Polls for up to 15 s. With no expected names it waits for an empty list, and order matters
     * because List.equals compares position by position.
     */
    private static void waitForEditions(AppRunner runner, final Activity picker, final String... expected) throws Exception {
        Screens.waitFor(runner, 15000, () -> "expected " + Arrays.asList(expected) + ", shows " + Screens.texts(picker),
                () -> editions(picker).equals(Arrays.asList(expected)));
    }

    // A user's tap on the filter tab with this title.
    private static void tapTab(Activity picker, String title) {
        // The click goes to the label's parent, the view that holds the tab's title.
        TextView label = Screens.text(picker.getWindow().getDecorView(), title);
        // An absent tab fails with the texts on screen in the message, instead of with a null
        // pointer on the click.
        assertTrue("no tab " + title + " in " + Screens.texts(picker), label != null);
        ((View) label.getParent()).performClick();
    }

    // The button under the cover of the edition with this name.
    private static View coverButton(View view, String edition) {
        // Depth-first search. At each group, a direct TextView child holding the edition's name
        // marks that group as the cover, and the view tagged 10 inside it is returned; otherwise
        // the children are searched in order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                if (group.getChildAt(i) instanceof TextView && edition.equals(((TextView) group.getChildAt(i)).getText().toString()))
                    return group.findViewWithTag(10);
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = coverButton(group.getChildAt(i), edition);
                if (found != null)
                    return found;
            }
        }
        // Null when no group on screen shows this name.
        return null;
    }

    // Edition 2 carries a filter group "Sport"; Edition 3 a pinned group "Special"; Edition 1 has no summary. The
    // list's search finds by name or summary. The default filters are All editions and Downloaded, and a tab per
    // group: All leaves the pinned edition out, Sport shows its one edition, Downloaded shows only the edition
    // downloaded from its reader screen, and the pinned tab opens its edition at once and leaves the list on the tab
    // it was on.
    @Test
    public void filterTabsPickTheirEditions() throws Exception {
        // The last pair replaces Edition 1's summary with an empty string, leaving only its name
        // to be searched by.
        ContentServer server = Screens.serveContent("opds.xml",
                "<title>Edition 2</title>", "<title>Edition 2</title>\n    <category scheme=\"http://schema.pugpig.com/filtergroup#sections\" term=\"Sport\"/>",
                "<title>Edition 3</title>", "<title>Edition 3</title>\n    <category scheme=\"http://schema.pugpig.com/filtergroup#~pinned\" term=\"Special\"/>",
                "<summary>January: two pages.</summary>", "");
        try {
            AppRunner runner = new AppRunner();
            runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
            final DocumentPickerViewController picker = runner.runUntil(DocumentPickerViewController.class, 30000);
            // The group tabs come from the feed's filter-group categories, so the test waits until
            // both default tabs and both group tabs are shown.
            Screens.waitFor(runner, 15000, () -> "tabs: " + Screens.texts(picker),
                    () -> Screens.texts(picker).containsAll(Arrays.asList("All editions", "Downloaded", "Sport", "Special")));
            // All editions lists Edition 2 before Edition 1 and leaves out the pinned Edition 3.
            waitForEditions(runner, picker, "Edition 2", "Edition 1");

            // the list's own search matches names and summaries, past Edition 1, which has no summary
            Screens.tapToolbar(picker, "Search");
            // february is in neither name, so the one edition left is found through its summary,
            // and Edition 1, with no summary, drops out.
            Screens.find(Screens.find(picker.getWindow().getDecorView(), PPSearchToolbar.class), EditText.class).setText("february");
            waitForEditions(runner, picker, "Edition 2");
            // Back closes the search, and the full list returns.
            Screens.tapDescribed(picker, "Back");
            waitForEditions(runner, picker, "Edition 2", "Edition 1");

            tapTab(picker, "Sport");
            waitForEditions(runner, picker, "Edition 2");

            tapTab(picker, "Downloaded");
            // Nothing is downloaded yet, so the Downloaded tab waits for an empty list.
            waitForEditions(runner, picker);

            // download Edition 1 from its reader screen, then come back to the list
            tapTab(picker, "All editions");
            waitForEditions(runner, picker, "Edition 2", "Edition 1");
            coverButton(picker.getWindow().getDecorView(), "Edition 1").performClick();
            final DocumentViewController reader = runner.runUntil(DocumentViewController.class, 30000);
            Screens.waitFor(runner, 15000, () -> "reader: " + Screens.texts(reader), () -> Screens.text(reader.getWindow().getDecorView(), "Download") != null);
            Screens.text(reader.getWindow().getDecorView(), "Download").performClick();
            // The download is taken as over once neither the Download button nor the Loading… text
            // remains on the reader.
            Screens.waitFor(runner, 30000, () -> "reader: " + Screens.texts(reader), () -> Screens.text(reader.getWindow().getDecorView(), "Download") == null
                    && Screens.text(reader.getWindow().getDecorView(), "Loading…") == null);
            reader.onBackPressed();
            // Running for a second lets the reader close and the picker resume before its tabs are
            // tapped.
            runner.runFor(1000);

            tapTab(picker, "Downloaded");
            waitForEditions(runner, picker, "Edition 1");

            tapTab(picker, "Special");
            // The pinned tab starts a new reader for Edition 3; last != reader rules out the
            // Edition 1 reader that is still in the started list.
            Screens.waitFor(runner, 15000, () -> "started: " + runner.started, () -> {
                Activity last = runner.started.get(runner.started.size() - 1);
                return last instanceof DocumentViewController && last != reader && Screens.texts(last).contains("Edition 3");
            });
            final PPFilterBar tabs = Screens.find(picker.getWindow().getDecorView(), PPFilterBar.class);
            // Position 1 is Downloaded, the tab selected before Special was tapped, so the pinned
            // tab never stays selected.
            Screens.waitFor(runner, 5000, () -> "selected tab " + tabs.getSelectedTabPosition(), () -> tabs.getSelectedTabPosition() == 1);
            assertEquals("Downloaded", tabs.currentFilter().displayName());
        } finally {
            server.stop();
        }
    }
}
