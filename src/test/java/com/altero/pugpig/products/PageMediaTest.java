/*
 * Drives a downloaded edition's reader under Robolectric to check what a page can start.
 * serveContent edits the served feed and pages and writes audio files straight into the server's
 * directory. launch and openEdition bring up the app and a reader, and pageCommand hands the page
 * control a pugpig link as the page would. A single test method runs the jobs in a fixed order on
 * one app run, and they share state through the fields: runner, reader, the pages control and the
 * players the app has made. The audio jobs build on each other, and Edition 3 is opened last,
 * replacing reader and pages for the figure jobs.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.ActivityIndicatorView;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.ScrollView2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// What a page of an edition can start: the audio attached to its entries, the full-screen viewer of its figures
// and the JavaScript bridge commands it sends, through the reader screen of a downloaded edition.
@RunWith(RobolectricTestRunner.class)
public class PageMediaTest {

    /**
     * Base of the audio enclosure links; files written under the server's audio directory are
     * reached through it, and stream() builds a player's data source from it.
     */
    private static final String TRACKS = "http://127.0.0.1:8089/audio/";

    /**
     * Set by launch and read by every job; reader and pages are set by openEdition and replaced
     * when another edition is opened.
     */
    private AppRunner runner;
    private DocumentViewController reader;
    private PagedDocControl pages;
    /**
     * Filled by the MediaPlayer create listener with the shadow of every player the app makes.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    // Edition 1 with audio enclosures: page 1 has a served track, a video (not audio) and a track whose stream is
    // missing; page 2, for paying readers only, has one track. Edition 3's page 1 shows two figures of one image
    // group (figure.png comes with the page's manifest).
    private static ContentServer serveContent() throws Exception {
        // The feed's root element is replaced first to declare the dcterms prefix; the enclosures'
        // creator attribute uses it, and the feed must stay well-formed XML.
        ContentServer server = Screens.serveContent("editions/ed1/edition.xml",
                "<feed xmlns=\"http://www.w3.org/2005/Atom\">",
                "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dcterms=\"http://purl.org/dc/terms/\">",
                "<title>Edition 1, page 1</title>", "<title>Edition 1, page 1</title>"
                        + "\n    <link rel=\"enclosure\" type=\"audio/mpeg\" title=\"Morning briefing\" dcterms:creator=\"News Desk\" href=\"" + TRACKS + "briefing.mp3\"/>"
                        + "\n    <link rel=\"enclosure\" type=\"video/mp4\" title=\"Studio video\" href=\"" + TRACKS + "studio.mp4\"/>"
                        + "\n    <link rel=\"enclosure\" type=\"audio/mpeg\" title=\"Missing report\" dcterms:creator=\"News Desk\" href=\"" + TRACKS + "missing.mp3\"/>",
                "<title>Edition 1, page 2</title>", "<title>Edition 1, page 2</title>"
                        + "\n    <category scheme=\"http://schema.pugpig.com/access\" term=\"protected\"/>"
                        + "\n    <link rel=\"enclosure\" type=\"audio/mpeg\" title=\"Evening edition\" dcterms:creator=\"Late Desk\" href=\"" + TRACKS + "evening.mp3\"/>");
        // Only briefing.mp3 and evening.mp3 get files; missing.mp3 has none, which is what makes
        // its stream absent, and studio.mp4 has none either but never becomes a track.
        File audio = new File(root(server), "audio");
        audio.mkdirs();
        Files.write(new File(audio, "briefing.mp3").toPath(), new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        Files.write(new File(audio, "evening.mp3").toPath(), new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        // what the streams hold, for the player shadow
        for (String name : new String[]{"briefing.mp3", "evening.mp3"})
            ShadowMediaPlayer.addMediaInfo(stream(name), new ShadowMediaPlayer.MediaInfo(600000, 0));
        File page = new File(root(server), "editions/ed3/p1.html");
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        Files.write(page.toPath(), html.replace("<img src=\"figure.png\" alt=\"figure\">",
                "<figure id=\"fig-1\" data-image-group=\"harbour\"><img src=\"figure.png\" alt=\"figure\">"
                        + "<figcaption>Harbour at dawn</figcaption><span class=\"copyright\">Photo Desk</span></figure>"
                        + "<figure id=\"fig-2\" data-image-group=\"harbour\"><img src=\"figure.png\" alt=\"figure\">"
                        + "<figcaption>Harbour at dusk</figcaption></figure>").getBytes(StandardCharsets.UTF_8));
        return server;
    }

    /**
     * Reads the server's private root field, the directory it serves from, so that files added
     * there become part of what it serves.
     */
    private static File root(ContentServer server) throws Exception {
        Field root = ContentServer.class.getDeclaredField("root");
        root.setAccessible(true);
        return (File) root.get(server);
    }

    /**
     * Built from the same URL as the enclosure link, so the key the shadow stores media info under
     * equals the data source the player reports.
     */
    private static DataSource stream(String name) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(TRACKS + name));
    }

    /**
     * Only waits for the picker; which edition opens is left to openEdition.
     */
    private void launch() throws Exception {
        runner = new AppRunner();
        runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
        runner.runUntil(DocumentPickerViewController.class, 30000);
    }

    // Downloads the edition as the picker's Download does and opens it in the reader.
    private void openEdition(String name, int numberOfPages) throws Exception {
        Document doc = null;
        // Steps the app until the manager lists a document with this name or 15 s pass; if several
        // share the name, the last one listed wins.
        for (long end = System.currentTimeMillis() + 15000; doc == null && System.currentTimeMillis() < end; ) {
            runner.step();
            for (Document d : DocumentManager.sharedManager().documents())
                if (name.equals(d.name()))
                    doc = d;
        }
        assertNotNull(name + " listed", doc);
        // The download is started as a user request, then the app is stepped until it is done or
        // 30 s pass.
        PPDocumentUtils.download(doc, PPDocumentUtils.RequestedBy.User);
        for (long end = System.currentTimeMillis() + 30000; !PPDocumentUtils.isDownloaded(doc) && System.currentTimeMillis() < end; )
            runner.step();
        assertTrue("downloaded, state " + doc.state(), PPDocumentUtils.isDownloaded(doc));
        ((AppDelegate) Application.delegate()).openDocument(doc);
        // Kept so that the wait below does not take the previous edition's reader, still in the
        // started list, for the new one.
        final DocumentViewController previous = reader;
        Screens.waitFor(runner, 30000, () -> "no reader: " + runner.started, () -> {
            Activity last = runner.started.get(runner.started.size() - 1);
            return last instanceof DocumentViewController && last != previous && !last.isFinishing();
        });
        reader = (DocumentViewController) runner.started.get(runner.started.size() - 1);
        final View decor = reader.getWindow().getDecorView();
        // The reader counts as ready once its page control is shown with the expected page count
        // and its web view has been given page data; the jobs send page commands and read that
        // data only after this.
        Screens.waitFor(runner, 15000, () -> "reader: " + Screens.texts(reader), () -> Screens.find(decor, PagedDocControl.class) != null
                && Screens.find(decor, PagedDocControl.class).isShown() && Screens.find(decor, PagedDocControl.class).numberOfPages() == numberOfPages
                && web(Screens.find(decor, PagedDocControl.class)) != null
                && Shadows.shadowOf(web(Screens.find(decor, PagedDocControl.class))).getLastLoadDataWithBaseURL() != null);
        pages = Screens.find(decor, PagedDocControl.class);
    }

    // The page on show: the control's live web view (its field; null before the control has one).
    private static com.altero.pugpig.ui.WebView web(PagedDocControl control) throws Exception {
        Field web = PagedDocControl.class.getDeclaredField("mainWebView");
        web.setAccessible(true);
        return (com.altero.pugpig.ui.WebView) web.get(control);
    }

    // The page sends a command as a link to pugpig://...
    private void pageCommand(String command) throws Exception {
        // False means the control kept the link for itself instead of letting the web view load
        // it; a pugpig link the control let through fails the test.
        assertFalse(pages.webViewShouldStartLoadWithRequest(web(pages), new URLRequest(new URL(command)), 0));
    }

    private SoundPlayerControl openAudioPlayer() throws Exception {
        // tapToolbar throws AssertionError while the toolbar has no Audio item, so the wait
        // repeats the tap on each poll until one succeeds or 10 s pass.
        Screens.waitFor(runner, 10000, () -> "no audio entry", () -> {
            try {
                Screens.tapToolbar(reader, "Audio");
                return true;
            } catch (AssertionError e) {
                return false;
            }
        });
        final SoundPlayerControl audio = Screens.find(reader.getWindow().getDecorView(), SoundPlayerControl.class);
        // The player counts as ready once it is shown and its first track's title is listed.
        Screens.waitFor(runner, 10000, () -> "audio player: " + Screens.texts(reader), () -> audio.isShown()
                && Screens.text(audio, "Morning briefing") != null);
        return audio;
    }

    // The one player the sound control made.
    private ShadowMediaPlayer player() {
        // Fails unless exactly one player was made, so the control must reuse one player for every
        // track.
        assertEquals(1, players.size());
        return players.get(0);
    }

    // The icon a track's row shows on its right (error / locked / playing animation).
    private static ImageView rowIcon(SoundPlayerControl audio, String title) {
        // The icon is found by its tag inside the row that holds the track's title.
        View row = (View) Screens.text(audio, title).getParent();
        return (ImageView) row.findViewWithTag(SoundPlayerControl.playbackImageTag);
    }

    private static int resource(ImageView view) {
        // 0 when the view has no drawable; otherwise the resource id the shadow records the
        // drawable was made from, for comparison with R.drawable ids.
        return view.getDrawable() == null ? 0 : Shadows.shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    // One test method: app/Application keeps the first test's application for the process, so screens started in a
    // later test of the class never reach the host. The jobs and then their rules run in turn on one app run.
    @Test
    public void pageAudioFiguresAndBridgeCommands() throws Exception {
        // MediaPlayer is a shadow here: the test sees which players the app makes and what it asks of them
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The create listener is set before anything runs, so every player the app makes is
        // recorded in players.
        ContentServer server = serveContent();
        try {
            launch();
            openEdition("Edition 1", 2);
            // The audio control is passed on; the next job starts from the paused first track this
            // one leaves.
            SoundPlayerControl audio = j14PlaysTheAudioAttachedToAPage();
            tracksKeepToAudioLocksAndMissingStreams(audio);
            j32PageAddsAnEventToTheCalendar();
            bridgeCommandsThatLeadNowhere();

            // Edition 3 has three pages; opening it replaces reader and pages for the figure jobs.
            openEdition("Edition 3", 3);
            j15FigureTapOpensTheImageViewer();
            figureThePageDoesNotHave();
        } finally {
            server.stop();
        }
    }

    // The reader offers Audio for an edition whose pages carry audio enclosures; the player lists the tracks
    // with their artists; Play streams the first track (the player is given its URL, prepared and started) and
    // shows it playing; Play again pauses it.
    private SoundPlayerControl j14PlaysTheAudioAttachedToAPage() throws Exception {
        final SoundPlayerControl audio = openAudioPlayer();
        // The artist shown comes from the enclosure's dcterms:creator.
        assertTrue(AppRunner.texts(audio).toString(), AppRunner.texts(audio).containsAll(Arrays.asList("Morning briefing", "News Desk")));

        Screens.tapToolbar(reader, "Play");
        // The tap must already have made the player, and no second one may appear later.
        final ShadowMediaPlayer player = player();
        Screens.waitFor(runner, 10000, () -> "player " + player.getState(), () -> audio.playing());
        // The player was given the first track's stream, built from the same URL as its enclosure.
        assertEquals(stream("briefing.mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(0, audio.trackNumber());
        assertEquals("Morning briefing", audio.currentTrackTitle());
        // The row's icon is visible while the track plays and turns invisible once it is paused.
        assertEquals(View.VISIBLE, rowIcon(audio, "Morning briefing").getVisibility());

        Screens.tapToolbar(reader, "Play");
        // One step lets the pause reach the player before its state is read.
        runner.step();
        assertFalse(audio.playing());
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(View.INVISIBLE, rowIcon(audio, "Morning briefing").getVisibility());
        return audio;
    }

    // The rules the audio rests on: only audio/* enclosures become tracks, numbered across pages; a track on a page
    // for paying readers only shows the lock; a track whose stream is not there (HEAD 404) shows the error icon, is
    // never given to the player, and the player moves on to the next track, which, locked, is selected but never
    // loaded, also not by Play.
    private void tracksKeepToAudioLocksAndMissingStreams(final SoundPlayerControl audio) throws Exception {
        // Three tracks across both pages, 0 Morning briefing, 1 Missing report and 2 Evening
        // edition; the video enclosure is skipped.
        assertEquals(3, audio.numberOfTracks());
        assertNull(Screens.text(audio, "Studio video"));
        // Page 2 is marked protected, so its track shows the locked icon before anything is
        // played.
        assertEquals(R.drawable.locked, resource(rowIcon(audio, "Evening edition")));

        final ListView list = Screens.find(audio, ListView.class);
        View row = (View) Screens.text(audio, "Missing report").getParent();
        int position = list.getPositionForView(row);
        // Position 1 confirms that tracks are numbered in page order, with the missing one between
        // the two served ones.
        assertEquals(1, position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        final ShadowMediaPlayer player = player();
        // After the tap the control moves off the missing track by itself and settles on track 2.
        Screens.waitFor(runner, 15000, () -> "track " + audio.trackNumber(), () -> audio.trackNumber() == 2);
        // A short run lets the row icons update before they are read.
        runner.runFor(300);
        assertEquals(R.drawable.error, resource(rowIcon(audio, "Missing report")));
        assertEquals(R.drawable.locked, resource(rowIcon(audio, "Evening edition")));
        assertEquals("Evening edition", audio.currentTrackTitle());
        assertFalse(audio.playing());
        // IDLE rather than the PAUSED state the previous job left: the player was reset and never
        // given the locked track's stream.
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());

        Screens.tapToolbar(reader, "Play");
        // Play on the locked track starts nothing, even after half a second.
        runner.runFor(500);
        assertFalse(audio.playing());
        assertEquals(ShadowMediaPlayer.State.IDLE, player.getState());
    }

    // A page's pugpig://addToCalendar?... goes through the JavaScript bridge to the calendar app: an insert
    // screen with the event's title, place, notes and times (parameter names in any case; seconds to milliseconds;
    // no end = one hour later).
    private void j32PageAddsAnEventToTheCalendar() throws Exception {
        // An app taking the insert screen for the events URI is registered so that the calendar
        // intent resolves.
        installApp(new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI), "example.calendar.Insert");
        // StartDate in mixed case is still matched, and the %20 escapes arrive as spaces in the
        // extras.
        pageCommand("pugpig://addToCalendar?title=Launch%20party&StartDate=1700000000&location=Main%20hall&notes=Bring%20a%20friend");
        Intent calendar = nextStarted();
        assertNotNull("calendar opened", calendar);
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Launch party", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Main hall", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("Bring a friend", calendar.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // 1700000000 seconds times 1000 gives 1700000000000 ms.
        assertEquals(1700000000000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // With no end date the end is the start plus 3600 s: 1700000000 + 3600 = 1700003600, which
        // is 1700003600000 ms.
        assertEquals(1700003600000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // No allday parameter was sent, so the all-day extra is absent altogether.
        assertFalse(calendar.hasExtra(CalendarContract.EXTRA_EVENT_ALL_DAY));
    }

    // Bridge commands that start nothing: an unknown command, hosts naming bridge classes that cannot be made,
    // addToCalendar without a start date; with no app for the insert screen the older edit screen is used (all
    // day, given end); with no calendar app at all nothing starts. The page stays.
    private void bridgeCommandsThatLeadNowhere() throws Exception {
        // Each of these must start nothing; nextStarted takes queued intents off, so a leftover
        // cannot carry into the next check.
        for (String command : new String[]{"pugpig://noSuchCommand?x=1", "pugpig://JavascriptBridgeInterface",
                "pugpig://addToCalendar?title=No%20date"}) {
            pageCommand(command);
            assertNull(command, nextStarted());
        }
        // Removing the insert handler by package leaves no calendar app at all, since the edit
        // screen is not registered yet.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI), "example.calendar");
        pageCommand("pugpig://addToCalendar?title=Launch&startdate=1700000000");
        assertNull(nextStarted());

        // With only the older edit screen registered, the command must fall back to it.
        installApp(new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event"), "example.calendar.Edit");
        pageCommand("pugpig://addToCalendar?title=Fair&startdate=1700000000&enddate=1700086400&allday=yes");
        Intent calendar = nextStarted();
        assertNotNull("calendar opened", calendar);
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals("Fair", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // enddate 1700086400 is 86400 s after the start and comes through as 1700086400000 ms;
        // allday=yes sets the all-day extra to true.
        assertEquals(1700086400000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(calendar.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        // None of these commands turned the page or closed the reader.
        assertEquals(0, pages.pageNumber());
        assertFalse(reader.isFinishing());
    }

    // A tap on a figure sends pugpig://onImageClick/<figure id>; the viewer opens, asks the page for the
    // figures of the tapped one's image group and shows the tapped one, with its caption and "2 of 2".
    private void j15FigureTapOpensTheImageViewer() throws Exception {
        // The figure jobs talk to the page through the web view's shadow: what was loaded, the
        // last script run and that script's callback.
        ShadowWebView page = Shadows.shadowOf(web(pages));
        // The page's base URL, against which figure.png is resolved below.
        String base = page.getLastLoadDataWithBaseURL().baseUrl;
        // The edited page survived download and was loaded with both figures.
        assertTrue(page.getLastLoadDataWithBaseURL().data, page.getLastLoadDataWithBaseURL().data.contains("<figure id=\"fig-2\""));

        pageCommand("pugpig://onImageClick/fig-2");
        final ImageViewController viewer = runner.runUntil(ImageViewController.class, 10000);
        // The viewer asks the page for the tapped figure by id through evaluateJavascript.
        String script = page.getLastEvaluatedJavascript();
        assertTrue(script, script.contains("getElementById('fig-2')"));
        // the page answers as a WebView does, once the viewer shows: the script's string, JSON-quoted
        runner.runFor(300);
        // figure.png resolved against the page's base URL, as the page would report its image
        // source.
        String image = new URL(new URL(base), "figure.png").toString();
        Z reply = new Z().add("fig-1", image, "Harbour at dawn", "Photo Desk").add("fig-2", image, "Harbour at dusk", "");
        // The reply goes to the callback the viewer supplied, as the web view would deliver it.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(reply.toString());

        Screens.waitFor(runner, 10000, () -> "viewer: " + Screens.texts(viewer), () -> Screens.texts(viewer).contains("2 of 2"));
        // both images are laid side by side, each with its caption, copyright and position; the tapped one is in view
        assertTrue(Screens.texts(viewer).toString(), Screens.texts(viewer).containsAll(
                Arrays.asList("Harbour at dawn", "Photo Desk", "1 of 2", "Harbour at dusk")));
        ScrollView2D images = Screens.find(viewer.getWindow().getDecorView(), ScrollView2D.class);
        assertTrue(images.getWidth() > 0);
        // The tapped figure is the second of two images, each one view wide, so the scroll offset
        // is one width; 0.5 allows for rounding.
        assertEquals(images.getWidth(), images.contentOffset().x, 0.5f);
        assertEquals(2, viewer.numberOfPages());
        // Pages are zero-based: 1 is fig-2, the tapped figure, and page 0 holds fig-1's caption.
        assertEquals(1, viewer.pageNumber());
        assertEquals(new URL(image), viewer.urlForPageNumber(1));
        assertEquals("Harbour at dawn", viewer.captionForPageNumber(0));
        // Home closes the viewer, and one step lets it finish.
        Shadows.shadowOf(viewer).clickMenuItem(android.R.id.home);
        runner.step();
        assertTrue(viewer.isFinishing());
    }

    // A figure id the page does not have (the script answers null): the viewer shows no image, only its loading
    // indicator, and Home closes it.
    private void figureThePageDoesNotHave() throws Exception {
        ShadowWebView page = Shadows.shadowOf(web(pages));
        pageCommand("pugpig://onImageClick/no-such-figure");
        final ImageViewController viewer = runner.runUntil(ImageViewController.class, 10000);
        assertTrue(page.getLastEvaluatedJavascript().contains("getElementById('no-such-figure')"));
        // The string null is how a script's null result comes back from a web view.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        runner.runFor(500);
        assertEquals(0, viewer.numberOfPages());
        assertNull(Screens.find(viewer.getWindow().getDecorView(), ScrollView2D.class));
        // With no figure to show, the viewer stays open with only its loading indicator.
        assertTrue(Screens.find(viewer.getWindow().getDecorView(), ActivityIndicatorView.class).isShown());
        assertFalse(viewer.isFinishing());
        Shadows.shadowOf(viewer).clickMenuItem(android.R.id.home);
        runner.step();
        assertTrue(viewer.isFinishing());
    }

    // The screen the app asked for last (taken before the test host would start it), or null.
    private Intent nextStarted() {
        // getNextStartedActivity takes the intent off its queue, so each call yields a newer
        // intent or null; the reader's queue is checked first, then the application's, which
        // catches screens started from the application context.
        Intent intent = Shadows.shadowOf(reader).getNextStartedActivity();
        return intent != null ? intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Every handler uses the package example.calendar, so removeResolveInfosForIntent with that
     * package takes one back out.
     */
    private static void installApp(Intent handles, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = activity;
        info.activityInfo.packageName = "example.calendar";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "example.calendar";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(handles, info);
    }

    // The string the viewer's script returns, as a WebView hands it back: fields joined by U+200B, wrapped in
    // U+200B, JSON-quoted.
    private static final class Z {
        /**
         * Starts with the separator, so the text opens with it before any field.
         */
        private final StringBuilder s = new StringBuilder("\u200b");

        /**
         * Each field is followed by the separator, so add("a", "b") on a new Z leaves separator,
         * a, separator, b, separator.
         */
        Z add(String... fields) {
            for (String f : fields)
                s.append(f).append('\u200b');
            return this;
        }

        @Override
        public String toString() {
            // The text is wrapped in double quotes as it is; the fields used here hold no quote or
            // backslash, so no escaping is needed.
            return "\"" + s + "\"";
        }
    }
}
