/*
 * Drives the whole app under Robolectric to check push messages and analytics from end to end.
 * Both tests start the sample content server, launch AppViewController through AppRunner and wait
 * for the edition list before they act. The push test feeds RemoteMessages straight to
 * KGFirebaseMessagingService, then follows the notification, the work enqueued through the
 * recording job scheduler and the tap broadcast. The analytics test reads Google Analytics hits
 * from the log under the GAv4 tag and Firebase events from FirebaseAnalytics.loggedEvents. The
 * static work list and ShadowLog are shared by every step, so each step clears them first and
 * asserts only on what followed.
 */
package com.altero.pugpig.net.pushnotification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.TestContent;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppReceiver;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.DownloadService;
import com.altero.pugpig.products.Screens;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.PagedDocControl;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

// A push message shows its notification and hands its download link to AppService; the tap goes through
// AppReceiver to AppDelegate.handleDeepLink and opens the edition. Analytics from the shipped config and the
// opt-out in Settings › Privacy.
// The app's static state (Application.context) stays with the first test's application: the test that launches
// the app runs first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = PushAnalyticsTest.RecordingJobScheduler.class)
public class PushAnalyticsTest {

    // The job scheduler as Robolectric plays it, also keeping the work that JobIntentService enqueues (the host
    // would hand it to the service).
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so that the helpers can read it. Only the tests clear it, so each test empties it
         * before the step whose work it checks.
         */
        static final List<JobWorkItem> work = new ArrayList<JobWorkItem>();

        /**
         * Records the item before delegating, so the work is kept even though the Robolectric
         * scheduler never runs it; the superclass result is returned unchanged.
         */
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item);
            return super.enqueue(job, item);
        }
    }

    /**
     * A download link. The work handed to AppService must start with this string, since extra
     * query parameters such as triggered_by_push may follow it, and the tap carries the same
     * edition ID as a content link.
     */
    private static final String LINK = "pugpig://download?editionID=urn:sample:edition:1";

    /**
     * One run of the app covers three messages in turn: a titled download link, a content link,
     * and an untitled download link. Every notification is read back under id 101.
     */
    @Test
    public void pushMessageNotifiesHandsItsLinkToAppServiceAndItsTapOpensTheEdition() throws Exception {
        // Started before the app launches and stopped in finally, so a failed assertion still
        // stops the server before the next test.
        ContentServer server = TestContent.startServer();
        try {
            Context app = RuntimeEnvironment.getApplication();
            AppRunner runner = new AppRunner();
            runner.launch(new Intent(app, AppViewController.class));
            // Waiting for the edition list lets start-up settle, so the work and log lines cleared
            // next come only from the push message.
            runner.runUntil(DocumentPickerViewController.class, 30000);
            RecordingJobScheduler.work.clear();
            ShadowLog.clear();

            // Built and created through Robolectric so that the service has a context;
            // onMessageReceived is then called directly, as the messaging library would call it.
            KGFirebaseMessagingService service = Robolectric.buildService(KGFirebaseMessagingService.class).create().get();
            service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                    .addData("title", "New edition").addData("body", "Edition 1 is out").addData("deepLink", LINK).build());

            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            Notification notification = Shadows.shadowOf(notifications).getNotification(101);
            assertNotNull("no notification", notification);
            assertEquals("New edition", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Edition 1 is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The content intent must be a broadcast whose component is AppReceiver, and its data
            // is the content form of the link rather than the download form.
            PendingIntent tap = notification.contentIntent;
            assertTrue(Shadows.shadowOf(tap).isBroadcastIntent());
            Intent tapIntent = Shadows.shadowOf(tap).getSavedIntent();
            assertEquals(AppReceiver.class.getName(), tapIntent.getComponent().getClassName());
            assertEquals("the tap opens the edition, not a second download",
                    "pugpig://content?editionID=urn:sample:edition:1", tapIntent.getData().toString());

            // work throws when no item names AppService, so this line also asserts that the link
            // was enqueued; startsWith leaves room for the triggered_by_push parameter checked
            // next.
            Intent appWork = work(AppService.class);
            assertTrue(appWork.getData().toString(), appWork.getData().toString().startsWith(LINK));
            assertTrue(appWork.getData().getBooleanQueryParameter("triggered_by_push", false));

            // the host runs AppService's job: the link reaches AppDelegate.handleDeepLink, which queues the download
            AppService appService = Robolectric.buildService(AppService.class, appWork).create().get();
            // onHandleWork is protected in JobIntentService, so it is reached by reflection and
            // given the same intent that the scheduler recorded.
            Method onHandleWork = AppService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(appService, appWork);
            // The download shows up as a DownloadService item kept by the recording scheduler
            // beside the AppService item, and it carries the edition ID taken from the link.
            assertEquals("urn:sample:edition:1", work(DownloadService.class).getData().getQueryParameter("editionID"));
            assertTrue(logged("KGLogAnalytics: EVENT: Background Push Received"));

            // the reader taps the notification: the host delivers its broadcast to AppReceiver
            new AppReceiver().onReceive(app, tapIntent);
            // The opened link is logged under the Pugpig tag that logged searches.
            assertTrue(logged("KGLogAnalytics: EVENT: Deep-link opened: pugpig://content?editionID=urn:sample:edition:1"));
            // requested polls for up to ten seconds, so a null here means that no start of the
            // reader arrived in that time.
            Intent open = requested(runner, DocumentViewController.class);
            assertNotNull("the tap does not open the edition", open);

            // a content link is shown but not handed to AppService; a message without a title shows nothing, but
            // its download link still reaches AppService
            RecordingJobScheduler.work.clear();
            // Clearing notification 101 makes sure the notification read back next belongs to the
            // next message.
            notifications.cancelAll();
            service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                    .addData("title", "Hello").addData("body", "News").addData("deepLink", "pugpig://content?editionID=x").build());
            assertEquals("pugpig://content?editionID=x",
                    Shadows.shadowOf(Shadows.shadowOf(notifications).getNotification(101).contentIntent).getSavedIntent().getData().toString());
            // The content link posted a notification but enqueued no work of any kind.
            assertTrue(RecordingJobScheduler.work.isEmpty());
            notifications.cancelAll();
            service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                    .addData("body", "News").addData("deepLink", LINK).build());
            // size counts the notifications still posted; zero means the untitled message posted
            // none.
            assertEquals(0, Shadows.shadowOf(notifications).size());
            // work scans the list cleared before the content message, so this match comes from the
            // untitled message's download link.
            assertTrue(work(AppService.class).getData().toString().startsWith(LINK));
        } finally {
            server.stop();
        }
    }

    // The shipped config names Google Analytics and Firebase: an edition open reaches both, until the reader switches
    // analytics off in Settings › Privacy (the opt-out event is tracked, then nothing); switched on, the hits return.
    @Test
    public void editionOpensReachTheConfiguredProvidersUntilTheReaderOptsOutInPrivacy() throws Exception {
        ContentServer server = TestContent.startServer();
        try {
            Context app = RuntimeEnvironment.getApplication();
            AppRunner runner = new AppRunner();
            runner.launch(new Intent(app, AppViewController.class));
            final DocumentPickerViewController picker = runner.runUntil(DocumentPickerViewController.class, 30000);
            // The list is usable only once Edition 1's text appears; the first lambda supplies the
            // failure text and the second the condition.
            Screens.waitFor(runner, 15000, () -> "picker: " + Screens.texts(picker), () -> Screens.texts(picker).contains("Edition 1"));
            // loggedEvents only grows, so each check takes its size first and reads only the later
            // events through firebaseEvents.
            FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(app);
            ShadowLog.clear();
            int events = firebase.loggedEvents().size();
            // Opens and downloads an edition through Screens, then backs out of the screen that
            // comes back; that open is the event checked below.
            Screens.openAndDownload(runner, picker, 2, 2).onBackPressed();
            // Google Analytics hits are logged under GAv4 with the event action in the ea
            // parameter, so counting the lines that hold it finds the hit.
            assertTrue("Google Analytics", count("GAv4", "&ea=EditionOpened") > 0);
            assertTrue("Firebase", firebaseEvents(firebase, events).contains("EditionOpened"));

            ShadowLog.clear();
            events = firebase.loggedEvents().size();
            // true: the switch must read on before this tap turns analytics off.
            tapAnalyticsSwitch(runner, picker, true);
            assertTrue("the opt-out event", count("GAv4", "&el=Opted Out") > 0 && firebaseEvents(firebase, events).contains("AnalyticsTracking"));
            assertFalse(KGAnalyticsManager.sharedInstance().isEnabled());
            // A fresh manager built through init must read the stored setting, which proves the
            // opt-out outlives the shared instance.
            assertFalse("kept for the next start", ((KGAnalyticsManager) new KGAnalyticsManager().init()).isEnabled());

            ShadowLog.clear();
            events = firebase.loggedEvents().size();
            reopen(runner, picker);
            assertEquals("an opted-out reader's open reaches no provider", 0, count("GAv4", "&ea=EditionOpened"));
            // An unchanged size means that Firebase received nothing at all, not just no
            // EditionOpened event.
            assertEquals(events, firebase.loggedEvents().size());
            assertTrue("only the log still records", logged("KGLogAnalytics: EVENT: Edition Opened"));

            // false: the switch now reads off, and this tap turns analytics back on.
            tapAnalyticsSwitch(runner, picker, false);
            assertTrue(KGAnalyticsManager.sharedInstance().isEnabled());
            ShadowLog.clear();
            events = firebase.loggedEvents().size();
            reopen(runner, picker);
            assertTrue(count("GAv4", "&ea=EditionOpened") > 0 && firebaseEvents(firebase, events).contains("EditionOpened"));
        } finally {
            server.stop();
        }
    }

    // Settings › Privacy from the edition list: taps the analytics switch, which shows whether analytics is on, and
    // goes back to the list.
    private static void tapAnalyticsSwitch(AppRunner runner, Activity picker, boolean on) throws Exception {
        // Asks Screens for the settings page titled Privacy, reached from the list.
        final DetailViewController privacy = Screens.settingsPage(runner, picker, "Privacy");
        // The toggle may be built after the page shows, so the wait needs it to be both present
        // and shown.
        Screens.waitFor(runner, 10000, () -> "privacy: " + Screens.texts(privacy), () -> privacy.findViewById(R.id.analytics_toggle) != null
                && privacy.findViewById(R.id.analytics_toggle).isShown());
        Switch analytics = privacy.findViewById(R.id.analytics_toggle);
        // on is the state the switch must show before the tap; the tap then flips it.
        assertEquals(on, analytics.isChecked());
        analytics.performClick();
        // Back twice, first the privacy page and then the settings screen under it; each 300 ms
        // run lets a close settle before the next step.
        privacy.onBackPressed();
        runner.runFor(300);
        runner.runUntil(SettingsViewController.class, 5000).onBackPressed();
        runner.runFor(300);
    }

    // Opens the downloaded Edition 1 again by the button under its cover, and leaves it.
    private static void reopen(AppRunner runner, Activity picker) throws Exception {
        // The same cover index that the first open used, so this edition is already downloaded and
        // opens without a new download.
        Screens.coverButton(picker, 2).performClick();
        // Waits for whatever screen follows the edition list; the cast asserts that it is the
        // reader.
        DocumentViewController reader = (DocumentViewController) runner.runUntilScreenAfter(DocumentPickerViewController.class, 15000);
        // Two pages in the paged control show that the edition has loaded.
        Screens.waitFor(runner, 15000, () -> "reader: " + Screens.texts(reader), () -> Screens.find(reader.getWindow().getDecorView(), PagedDocControl.class) != null
                && Screens.find(reader.getWindow().getDecorView(), PagedDocControl.class).numberOfPages() == 2);
        reader.onBackPressed();
        runner.runFor(300);
    }

    /**
     * Each event is an array whose first element is the name. from is a size taken earlier, so
     * only later events are returned; when from equals the current size, the list is empty.
     */
    private static List<String> firebaseEvents(FirebaseAnalytics firebase, int from) {
        List<String> names = new ArrayList<String>();
        for (Object[] event : firebase.loggedEvents().subList(from, firebase.loggedEvents().size()))
            names.add((String) event[0]);
        return names;
    }

    /**
     * Returns the first recorded intent whose component is the service, and otherwise fails the
     * test, listing every recorded item.
     */
    private static Intent work(Class<?> service) {
        for (JobWorkItem item : RecordingJobScheduler.work)
            if (item.getIntent().getComponent().getClassName().equals(service.getName()))
                return item.getIntent();
        throw new AssertionError("no work for " + service.getSimpleName() + " in " + RecordingJobScheduler.work);
    }

    // Runs the main loop (bounded) until the app asks the host for a screen of the class, and gives the request.
    private static Intent requested(AppRunner runner, Class<?> screen) {
        ShadowApplication host = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // A wall-clock bound of ten seconds, separate from the simulated time that the looper
        // advances.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            List<Intent> starts = new ArrayList<Intent>();
            Intent next;
            // Starts requested through the application and through every activity the runner
            // started are drained together, since the app may start a screen from either.
            while ((next = host.getNextStartedActivity()) != null)
                starts.add(next);
            for (Activity a : runner.started)
                while ((next = Shadows.shadowOf(a).getNextStartedActivity()) != null)
                    starts.add(next);
            // A start matches when its launchClass extra holds the screen's canonical name or when
            // its component is the screen itself.
            for (Intent intent : starts)
                if (screen.getCanonicalName().equals(intent.getStringExtra("launchClass"))
                        || (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())))
                    return intent;
            // Drained starts are consumed, so non-matching ones are dropped; the main looper then
            // advances 100 ms before the next poll.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    /**
     * Pugpig is the tag the app's own log lines carry.
     */
    private static boolean logged(String text) {
        return count("Pugpig", text) > 0;
    }

    // Log lines under the tag that hold the text: the app's own log, or the Google Analytics hits ("GAv4").
    private static int count(String tag, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text))
                n++;
        return n;
    }
}
