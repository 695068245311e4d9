/*
 * Runs the app under Robolectric through AppRunner against the sample content server to check deep
 * links, back navigation, download notifications, failed login and crash handling. The tests share
 * process-wide state: the AppDelegate, DocumentManager, UserDefaults and the posted notifications.
 * Each test therefore sets up what it checks: feeds are refreshed through refreshFeed, slow or
 * failing downloads come from HoldingProxy, and a restart replays only the crash handler through
 * reflection. The package-level helpers link, app, logged and plantBundle are also used by
 * AppServicesBundleTest.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// Deep links from the launcher, back, download notifications, account login with no login server, crash
// reporting. (The first start: AppStartTest; the remote configuration bundle: AppServicesBundleTest.)
// The app's static state (Application.context) stays with the first test's application: the test that launches
// the app runs first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppServicesTest {

    /**
     * Null gives the plain launcher intent; any other URI gives an ACTION_VIEW intent carrying it,
     * as when a link is opened from outside.
     */
    static Intent link(String uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppViewController.class);
        return uri == null ? intent : intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
    }

    /**
     * The delegate is process-wide static state, so the helpers reach the app's services through
     * it.
     */
    static AppDelegate app() {
        return (AppDelegate) Application.delegate();
    }

    // Deep links and back on one run of the app. A cold start from pugpig://storefront passes the splash (the host
    // closes the first-run help slideshow, and the first-run flag is spent) to the edition list; with the app running,
    // pugpig://settings, pugpig://scrapbook and a bare app-domain link each reach their screen (pugpig://account,
    // empty with the shipped configuration, falls back to the edition list), back closes a settings screen, an http
    // link with a path opens the edition its page names, back in the reader returns to the edition list (in zoom mode
    // too, before a download), a content link opens the page it names, and back there closes the app.
    @Test
    public void a_deepLinksReachTheirScreensAndBackLeaves() throws Exception {
        // The served p2.html gets a meta tag naming Edition 1, which lets the page link later
        // resolve to that edition.
        ContentServer server = Screens.serveContent("editions/ed1/p2.html", "<head>",
                "<head><meta name=\"DCTERMS.isPartOf\" content=\"urn:sample:edition:1\" />");
        try {
            AppRunner runner = new AppRunner();
            runner.launch(link("pugpig://storefront"));
            runner.runUntil(DocumentPickerViewController.class, 30000);
            // Reaching the list spends the first-run flag; the default of true would mean that the
            // flag was never written.
            assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("is_first_time", true));

            runner.launch(link("pugpig://settings"));
            SettingsViewController settings = runner.runUntil(SettingsViewController.class, 15000);
            // This must be the plain settings screen, not the account subclass.
            assertFalse(settings instanceof AccountViewController);
            Screens.waitFor(runner, 10000, () -> "settings: " + Screens.texts(settings), () -> Screens.texts(settings).contains("General"));
            settings.onBackPressed();
            runner.runFor(300);
            assertTrue("back closes settings", settings.isFinishing());

            // the shipped configuration has no login, store or account page: the empty account screen gives way to
            // the splash, which returns to the edition list
            int before = runner.started.size();
            // Only the starts after before belong to this link.
            runner.launch(link("pugpig://account"));
            Activity afterAccount = runner.runUntilScreenAfter(AccountViewController.class, 15000);
            assertTrue("after account: " + afterAccount, afterAccount instanceof DocumentPickerViewController);
            // Any account screen started by this link must already be finishing.
            for (int i = before; i < runner.started.size(); i++)
                if (runner.started.get(i) instanceof AccountViewController)
                    assertTrue(runner.started.get(i).isFinishing());

            runner.launch(link("pugpig://scrapbook"));
            ScrapbookingViewController scrapbook = runner.runUntil(ScrapbookingViewController.class, 15000);
            // A second of run time shows that the scrapbook stays open rather than closing itself.
            runner.runFor(1000);
            assertFalse(scrapbook.isFinishing());

            // the app's own web domain: the host resolves it to the launcher; with no path it is the storefront
            ResolveInfo appDomain = new ResolveInfo();
            appDomain.activityInfo = new ActivityInfo();
            appDomain.activityInfo.name = AppViewController.class.getName();
            appDomain.activityInfo.packageName = RuntimeEnvironment.getApplication().getPackageName();
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://news.example")), appDomain);
            // Only starts after this mark are searched for a StartViewController.
            int beforeDomain = runner.started.size();
            runner.launch(link("https://news.example"));
            DocumentPickerViewController picker = runner.runUntil(DocumentPickerViewController.class, 15000);
            assertTrue("the storefront closes the scrapbook", scrapbook.isFinishing());
            runner.runFor(1000);
            for (int i = beforeDomain; i < runner.started.size(); i++)
                assertFalse("taken as a content link", runner.started.get(i) instanceof StartViewController);

            // a page link: the splash reads the page's edition, downloads it and opens it
            runner.launch(link("http://127.0.0.1:8089/editions/ed1/p2.html"));
            // Sixty seconds, because the edition is downloaded before the reader opens.
            DocumentViewController reader = runner.runUntil(DocumentViewController.class, 60000);
            Document doc = DocumentManager.sharedManager().documentWithUuid("urn:sample:edition:1");
            assertEquals(doc, reader.currentDocument());
            Screens.waitFor(runner, 30000, () -> "state " + doc.state(), () -> doc.state() == 5);

            // back: the reader returns to the edition list, where back closes the app
            reader.onBackPressed();
            // The screen that follows the reader must be the edition list.
            picker = (DocumentPickerViewController) runner.runUntilScreenAfter(DocumentViewController.class, 10000);
            assertTrue(reader.isFinishing());

            // a content link opens the page that it names by its web address
            runner.launch(link("pugpig://content?editionID=urn:sample:edition:1&pageURL=http://127.0.0.1:8089/editions/ed1/p2.html"));
            DocumentViewController named = runner.runUntil(DocumentViewController.class, 15000);
            // The reader must settle on the page named in the link, after both pages have loaded,
            // before back is pressed.
            Screens.waitFor(runner, 10000, () -> "reader: " + Screens.texts(named), () -> pages(named) != null && pages(named).numberOfPages() == 2);
            runner.runFor(500);
            assertEquals(1, pages(named).pageNumber());
            named.onBackPressed();
            runner.runFor(300);
            picker = runner.runUntil(DocumentPickerViewController.class, 10000);

            // with zoomable pages, back on an edition not yet downloaded (Edition 2) returns to the edition list too
            Screens.useConfig("<key>Enable Can Zoom Pages</key>\n\t<false/>", "<key>Enable Can Zoom Pages</key>\n\t<true/>");
            Screens.coverButton(picker, 1).performClick();
            DocumentViewController notDownloaded = runner.runUntil(DocumentViewController.class, 15000);
            // The reader shows a Download control for an edition that has no content yet.
            Screens.waitFor(runner, 15000, () -> "reader: " + Screens.texts(notDownloaded), () -> Screens.texts(notDownloaded).contains("Download"));
            notDownloaded.onBackPressed();
            runner.runFor(300);
            assertTrue("back leaves the edition not downloaded", notDownloaded.isFinishing());
            picker = runner.runUntil(DocumentPickerViewController.class, 10000);
            Screens.useConfig();
            // Back on the list is the last step; afterwards every screen the runner started must
            // be finishing, which is the app closing.
            picker.onBackPressed();
            runner.runFor(300);
            for (Activity a : runner.started)
                assertTrue("still open: " + a, a.isFinishing());
        } finally {
            server.stop();
        }
    }

    // An edition that is downloading when the feed is refreshed gets a notification: a progress bar while
    // its pages come, then "Download complete", whose tap is the edition's content link.
    @Test
    public void b_downloadNotificationFollowsTheDownload() throws Exception {
        // Holds edition.xml until release(0) and p2.html until release(1), so the download stays
        // in progress while the notification is checked.
        HoldingProxy proxy = new HoldingProxy("edition.xml", "p2.html");
        // Only Edition 2's edition link is rewritten to the proxy port, so only that edition's
        // requests pass through the proxy.
        ContentServer server = Screens.serveContent("opds.xml", "href=\"editions/ed2/edition.xml\"",
                "href=\"http://127.0.0.1:" + proxy.port() + "/editions/ed2/edition.xml\"");
        try {
            AppRunner runner = new AppRunner();
            refreshFeed(runner);
            Document doc = DocumentManager.sharedManager().documentWithUuid("urn:sample:edition:2");
            // The held edition.xml request keeps the document at state 3 until it is released.
            assertEquals(0, doc.state());
            PPDocumentUtils.download(doc, PPDocumentUtils.RequestedBy.User);
            Screens.waitFor(runner, 15000, () -> "state " + doc.state(), () -> doc.state() == 3);
            // The release comes only after this refresh, so the edition is still downloading when
            // the feed is applied.
            refreshFeed(runner);
            proxy.release(0);
            NotificationManager nm = notifications();
            // The notification id is String.hashCode of the edition ID, which the app must post
            // under.
            int id = "urn:sample:edition:2".hashCode();
            Screens.waitFor(runner, 15000, () -> "notifications: " + Shadows.shadowOf(nm).getAllNotifications(),
                    () -> Shadows.shadowOf(nm).getNotification(id) != null);
            Notification progress = Shadows.shadowOf(nm).getNotification(id);
            assertEquals("Downloading…", String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TITLE)));
            assertEquals("Edition 2", String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
            // While downloading, the notification has a bar of 100 and no auto-cancel; the
            // finished notification below changes both.
            assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals(0, progress.flags & Notification.FLAG_AUTO_CANCEL);

            // Releasing p2.html lets the last page through, and the download ends.
            proxy.release(1);
            Screens.waitFor(runner, 20000, () -> "state " + doc.state(), () -> doc.state() == 5);
            // The final notification update may follow the state change, so the loop runs briefly
            // before the read.
            runner.runFor(300);
            Notification done = Shadows.shadowOf(nm).getNotification(id);
            assertEquals("Download complete", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TITLE)));
            assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            Intent tap = Shadows.shadowOf(done.contentIntent).getSavedIntent();
            // Unlike the push notification, this tap goes straight to the launcher activity with
            // the content link.
            assertEquals(AppViewController.class.getName(), tap.getComponent().getClassName());
            assertEquals("pugpig://content?editionID=urn:sample:edition:2", tap.getData().toString());
        } finally {
            proxy.close();
            server.stop();
        }
    }

    // The account page of the one publisher login (as pugpig://login opens it); with no login server the
    // request fails, the page says so and nothing is granted.
    @Test
    public void c_loginWithNoLoginServerGrantsNothing() throws Exception {
        // Binding port 0 and then closing the socket gives a port with nothing listening, so every
        // login URL fails to connect.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // setObject takes the value first and the key second.
        Dictionary settings = new Dictionary();
        settings.setObject("Publisher", "Name");
        settings.setObject("http://127.0.0.1:" + closedPort + "/signin", "Sign In URL");
        settings.setObject("http://127.0.0.1:" + closedPort + "/verify", "Verify URL");
        settings.setObject("http://127.0.0.1:" + closedPort + "/credentials", "Credentials URL");
        PPPugpigAuthorisation auth = new PPPugpigAuthorisation(settings);
        // Added for this test only; finally removes it so that other tests see the shipped logins
        // again.
        PPPurchasesManager.sharedManager().pugpigAuths.add(auth);
        try {
            AppRunner runner = new AppRunner();
            // Menu option 0 opens the first account page, the login just added.
            runner.launch(new Intent(RuntimeEnvironment.getApplication(), AccountViewController.class).putExtra(SettingsViewController.MENU_OPTION_INDEX, 0));
            DetailViewController page = runner.runUntil(DetailViewController.class, 15000);
            View root = page.getWindow().getDecorView();
            Screens.waitFor(runner, 10000, () -> "login page: " + Screens.texts(page), () -> root.findViewById(R.id.loginButton) != null);
            Button login = root.findViewById(R.id.loginButton);
            assertEquals("Log in", login.getText().toString());
            assertFalse("no login without a name", login.isEnabled());
            ((EditText) root.findViewById(R.id.userID)).setText("reader");
            ((EditText) root.findViewById(R.id.password)).setText("secret");
            assertTrue(login.isEnabled());
            login.performClick();
            TextView error = root.findViewById(R.id.errorMessage);
            Screens.waitFor(runner, 15000, () -> "login page: " + Screens.texts(page), () -> error.getVisibility() == View.VISIBLE);
            assertEquals("The server could not be reached. Please try again.", error.getText().toString());
            // After the failure there is no login, no token and no subscription.
            assertFalse(auth.hasLoggedIn());
            assertNull(auth.token());
            assertFalse(auth.hasPurchasedSubscription());
            assertEquals("Log in", login.getText().toString());
        } finally {
            PPPurchasesManager.sharedManager().pugpigAuths.remove(auth);
        }
    }

    // An uncaught exception marks PPDidCrashOnLastRun (with its trace); the next start reports it and clears
    // the mark.
    @Test
    public void d_crashIsReportedOnTheNextStart() throws Exception {
        UserDefaults defaults = new UserDefaults();
        // crash joins the thread, so the handler has run before these checks.
        crash("boom in a worker");
        assertTrue(defaults.boolForKey("PPDidCrashOnLastRun"));
        assertTrue(defaults.stringForKey("PPLastCrashStackTrace").contains("boom in a worker"));
        ShadowLog.clear();
        // restart reports and clears the mark as a new process start would; the log must carry the
        // exception class and its message.
        restart();
        assertFalse(defaults.boolForKey("PPDidCrashOnLastRun"));
        assertNull(defaults.stringForKey("PPLastCrashStackTrace"));
        assertTrue(logged("LAST CRASH: java.lang.IllegalStateException: boom in a worker"));
    }

    // ---- rules and error paths ----

    // Crashes in a row (counted from a clean start) revert a downloaded bundle to the built-in one at a later
    // start: three do not, the fourth does.
    @Test
    public void e_contiguousCrashesRevertTheBundle() throws Exception {
        UserDefaults defaults = new UserDefaults();
        // Version 9 is planted and loaded, and one clean restart follows, so the count starts from
        // a clean start.
        File bundle = plantBundle(9);
        restart();
        for (int i = 1; i <= 3; i++) {
            crash("crash " + i);
            restart();
            // For example, after crash 1 the restart reads 0, after crash 2 it reads 1 and after
            // crash 3 it reads 2; the restart after crash 4 reverts the bundle.
            assertEquals("after " + i + " crashes", i - 1, defaults.integerForKey("PPContiguousCrashesCount"));
        }
        assertTrue("kept after three crashes in a row", bundle.isDirectory());
        crash("crash 4");
        restart();
        assertFalse("bundle reverted at the fourth", bundle.isDirectory());
        // A null root path means the built-in bundle is back in use.
        assertNull(PPDynamicBundleManager.pathForResource(""));
        // a clean start between crashes restarts the count
        crash("crash 5");
        restart();
        // The second restart in a row is a clean start, so crash 6 counts from zero again and its
        // restart reads 0.
        restart();
        crash("crash 6");
        restart();
        assertEquals(0, defaults.integerForKey("PPContiguousCrashesCount"));
    }

    // Download notification rules: a failed download shows "Download failed" with no bar; an edition that is not
    // downloading when the feed is refreshed gets no notification.
    @Test
    public void f_failedDownloadIsNotifiedAndIdleEditionsAreNot() throws Exception {
        // Only edition.xml is held, and fail() later drops it instead of releasing it.
        HoldingProxy proxy = new HoldingProxy("edition.xml");
        ContentServer server = Screens.serveContent("opds.xml", "href=\"editions/ed2/edition.xml\"",
                "href=\"http://127.0.0.1:" + proxy.port() + "/editions/ed2/edition.xml\"");
        try {
            AppRunner runner = new AppRunner();
            Document doc = DocumentManager.sharedManager().documentWithUuid("urn:sample:edition:2");
            // Archived first so that Edition 2 starts at state 0 whatever earlier tests did to it.
            PPDocumentUtils.archive(doc);
            Screens.waitFor(runner, 15000, () -> "state " + doc.state(), () -> doc.state() == 0);
            refreshFeed(runner);
            NotificationManager nm = notifications();
            // Clears the notifications of earlier tests so that the count below is this test's
            // own.
            nm.cancelAll();
            PPDocumentUtils.download(doc, PPDocumentUtils.RequestedBy.User);
            Screens.waitFor(runner, 15000, () -> "state " + doc.state(), () -> doc.state() == 3);
            refreshFeed(runner);
            // Drops the held request, so the download fails and the state returns to 0.
            proxy.fail();
            int id = "urn:sample:edition:2".hashCode();
            Screens.waitFor(runner, 15000, () -> "state " + doc.state(), () -> doc.state() == 0);
            runner.runFor(300);
            Notification failed = Shadows.shadowOf(nm).getNotification(id);
            assertNotNull(failed);
            assertEquals("Download failed", String.valueOf(failed.extras.getCharSequence(Notification.EXTRA_TITLE)));
            assertEquals(0, failed.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals("only the downloading edition", 1, Shadows.shadowOf(nm).getAllNotifications().size());
        } finally {
            proxy.close();
            server.stop();
        }
    }

    // ---- helpers ----

    // A feed refresh as the app's refreshes end (AppDelegate.refreshDocuments and PPDeepLinkUtils): the feed
    // read, then AppDelegate.setOPDSUpdated. (refreshDocuments itself holds off for 15 s after a refresh, a delay
    // that the main loop of the first test took with it.)
    private static void refreshFeed(AppRunner runner) throws Exception {
        // The feed is the app's active endpoint, and setOPDSUpdated gets the same URL and any
        // error, as in the app's own refreshes.
        final URL feed = new URL(app().activeEndpoint());
        // An array so that the callback can set it; waitFor polls it while the main loop runs.
        final boolean[] done = {false};
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(feed, true, new DocumentManager.OPDSResponseHandler() {
            @Override
            public void apply(int status, Exception e) {
                app().setOPDSUpdated(feed, e);
                done[0] = true;
            }
        });
        Screens.waitFor(runner, 15000, () -> "no feed response", () -> done[0]);
        // A short run lets work queued by setOPDSUpdated finish before the caller continues.
        runner.runFor(300);
    }

    private static PagedDocControl pages(Activity reader) {
        return Screens.find(reader.getWindow().getDecorView(), PagedDocControl.class);
    }

    private static NotificationManager notifications() {
        // Read through Application.context, the first test's application, which the app's static
        // state keeps.
        return (NotificationManager) Application.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Searches every tag, skipping log items that have no message.
     */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg != null && item.msg.contains(text))
                return true;
        return false;
    }

    // an uncaught exception on a thread of the app, caught by the handler the app installed
    private static void crash(String message) throws InterruptedException {
        // Thrown on a new thread so that it reaches the default uncaught handler instead of
        // failing the test thread.
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        t.start();
        t.join();
    }

    // the crash-handling part of the next process start (AppDelegate.init runs once per process)
    private static void restart() throws Exception {
        // a new process starts with the platform's handler, which the first start kept
        Field platform = AppDelegate.class.getDeclaredField("ppOldExceptionHandler");
        platform.setAccessible(true);
        Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) platform.get(app()));
        // initCrashHandler is reached by reflection; because the platform handler is restored
        // first, it runs over the same default handler as a new process would.
        Method m = AppDelegate.class.getDeclaredMethod("initCrashHandler");
        m.setAccessible(true);
        m.invoke(app());
    }

    // a bundle as an earlier update left it, loaded as the next start does
    static File plantBundle(long version) throws Exception {
        // The PPAppBundles directory under caches; the bundle directory is Bundles/ followed by
        // the version, and bundleconfig names the active version.
        String base = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "PPAppBundles");
        File bundle = new File(base, "Bundles/" + version);
        // Only an empty assets directory is created.
        new File(bundle, "assets").mkdirs();
        Dictionary config = new Dictionary();
        config.setObject(version, "activeBundleVersion");
        config.writeToFile(StringUtils.stringByAppendingPathComponent(base, "bundleconfig"));
        // Loads the bundle as a start would, from bundleconfig; the assert checks that the planted
        // version took.
        PPDynamicBundleManager.loadDynamicBundle();
        assertEquals(version, PPDynamicBundleManager.loadedBundleVersion());
        return bundle;
    }

    // Plays a slow network in front of the content server: requests whose path ends with one of the names wait
    // until released (in order); fail() answers the held ones with a dropped connection.
    static final class HoldingProxy {
        private final ServerSocket socket;
        /**
         * Path suffixes to hold; held[i] is gated by latches[i].
         */
        private final String[] held;
        private final CountDownLatch[] latches;
        /**
         * volatile because fail() runs on the test thread while serve reads the flag on connection
         * threads.
         */
        private volatile boolean failing;

        /**
         * Binds a free port and accepts on a daemon thread, serving each connection on a thread of
         * its own so that a held request blocks no other.
         */
        HoldingProxy(String... held) throws Exception {
            this.held = held;
            latches = new CountDownLatch[held.length];
            for (int i = 0; i < held.length; i++)
                latches[i] = new CountDownLatch(1);
            socket = new ServerSocket(0);
            Thread accept = new Thread(() -> {
                // accept throws once close() closes the socket, which ends this loop.
                while (!socket.isClosed()) {
                    try {
                        Socket s = socket.accept();
                        new Thread(() -> serve(s)).start();
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        int port() {
            return socket.getLocalPort();
        }

        /**
         * i indexes the names in the order given to the constructor.
         */
        void release(int i) {
            latches[i].countDown();
        }

        /**
         * Opens every latch, so held requests wake and see the failing flag.
         */
        void fail() {
            failing = true;
            for (CountDownLatch l : latches)
                l.countDown();
        }

        /**
         * Fails first so that waiting threads end before the socket closes.
         */
        void close() throws Exception {
            fail();
            socket.close();
        }

        private void serve(Socket s) {
            try (Socket c = s) {
                // ISO-8859-1 maps each byte to one char, which suits HTTP header lines.
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
                String request = in.readLine();
                String line;
                // Reads up to the blank line that ends the headers; no body is read, so each
                // request is forwarded without one.
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                }
                // The request line is method, path and version, so index 1 is the path together
                // with any query.
                String path = request.split(" ")[1];
                // A path that matches several names waits on each latch in turn.
                for (int i = 0; i < held.length; i++)
                    if (path.endsWith(held[i]))
                        latches[i].await();
                // Closing without any response gives the app a dropped connection.
                if (failing)
                    return;
                // Forwards the same path to the content server's default port with a fresh
                // connection.
                HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + ContentServer.DefaultPort + path).openConnection();
                int code = conn.getResponseCode();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Error responses take their body from the error stream, which may be null.
                try (InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                    if (is != null)
                        is.transferTo(body);
                }
                OutputStream out = c.getOutputStream();
                // Content-Length is the size of the buffered body, and Connection: close because
                // each socket carries one request.
                out.write(("HTTP/1.1 " + code + " X\r\nContent-Type: " + conn.getContentType() + "\r\nContent-Length: " + body.size()
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                body.writeTo(out);
                out.flush();
            } catch (Exception e) {
                // dropped
            }
        }
    }
}
