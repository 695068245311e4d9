/*
 * Runs the whole app from its launcher intent against two local feed servers and checks the path
 * from the feed picker into a chosen feed's editions. The shipped config is rewritten first so the
 * picker lists two feeds, and a second OPDS file is built from the stub feed. The test then drives
 * the screens in order: it waits for the feed picker, taps the second row, and waits for the
 * document picker to fill. Both servers are stopped however the test ends.
 */
package com.altero.pugpig.ui;

import android.content.Intent;
import android.widget.ListView;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.TestContent;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.Screens;
import com.altero.pugpig.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// From the launcher: a config bundle adds a second feed to OPDS Feeds (its own feed of other editions, served on
// port 8090). The first start shows the feed picker with both; a tap on the second shows that feed's editions.
@RunWith(RobolectricTestRunner.class)
public class FeedPickerTest {

    @Test
    public void launcherPicksTheSecondFeedAndListsItsEditions() throws Exception {
        AppRunner runner = new AppRunner();
        Path feed = Files.createTempDirectory("feed2");
        // Builds the second feed from the stub one. Ids and titles are renamed so its entries can
        // be told apart ("Edition 1" becomes "Second 1"), and relative edition links are made
        // absolute to port 8089, because the 8090 server only serves this temp folder and holds no
        // editions.
        Files.write(feed.resolve("opds.xml"), read("stubs/content/opds.xml").replace("urn:sample:", "urn:second:")
                .replace("<title>Edition ", "<title>Second ").replace("href=\"editions/", "href=\"http://127.0.0.1:8089/editions/")
                .getBytes(StandardCharsets.UTF_8));
        // The replacement keeps the Local entry's URL and closing tag and adds the Other dict
        // straight after it, so the picker lists Local first and Other second.
        String local = "<string>http://127.0.0.1:8089/opds.xml</string>\n\t\t</dict>";
        Screens.useConfig(local, local
                + "<dict><key>Name</key><string>Other</string><key>URL</key><string>http://127.0.0.1:8090/opds.xml</string></dict>");
        ContentServer server = TestContent.startServer();
        // Both servers are started before launch; the picker reads every feed as soon as the app
        // starts.
        ContentServer second = TestContent.startServer(feed.toFile(), 8090);
        try {
            runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
            FeedPickerViewController feeds = runner.runUntil(FeedPickerViewController.class, 30000);
            // Polls until the Other row has text; the first lambda supplies the message shown if
            // the wait times out.
            Screens.waitFor(runner, 10000, () -> "feeds: " + Screens.texts(feeds), () -> Screens.texts(feeds).contains("Other"));
            ListView list = Screens.find(feeds.getWindow().getDecorView(), ListView.class);
            assertEquals("[Local, Other]", AppRunner.texts(list).toString());
            // Position 1 is the second row, Other.
            list.performItemClick(list.getChildAt(1), 1, 1);
            DocumentPickerViewController picker = runner.runUntil(DocumentPickerViewController.class, 30000);
            Screens.waitFor(runner, 15000, () -> "editions: " + Screens.texts(picker), () -> Screens.texts(picker).contains("Second 1"));
            assertTrue(Screens.texts(picker).containsAll(Arrays.asList("Second 2", "Second 3")));
            // No Local editions may appear, so the picker lists only the chosen feed.
            assertFalse(Screens.texts(picker).contains("Edition 1"));
            // Picking a feed finishes the feed picker instead of leaving it on the back stack.
            assertTrue(feeds.isFinishing());
        } finally {
            second.stop();
            server.stop();
        }
    }

    /**
     * The path is relative to the working directory, so the test needs the project root as its
     * current folder.
     */
    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }
}
