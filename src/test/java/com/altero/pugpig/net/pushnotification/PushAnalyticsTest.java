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

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.TestContent;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppReceiver;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.DownloadService;
import com.altero.pugpig.products.settings.fragments.SettingsPrivacyFragment;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.util.Dictionary;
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

// J22/J23: a push message shows its notification and hands its download link to AppService; the tap goes through
// AppReceiver to AppDelegate.handleDeepLink and opens the edition. J28: analytics fan-out and the opt-out.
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
        static final List<JobWorkItem> work = new ArrayList<JobWorkItem>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item);
            return super.enqueue(job, item);
        }
    }

    private static final String LINK = "pugpig://download?editionID=urn:sample:edition:1";

    @Test
    public void pushMessageNotifiesHandsItsLinkToAppServiceAndItsTapOpensTheEdition() throws Exception {
        ContentServer server = TestContent.startServer();
        try {
            Context app = RuntimeEnvironment.getApplication();
            AppRunner runner = new AppRunner();
            runner.launch(new Intent(app, AppViewController.class));
            runner.runUntil(DocumentPickerViewController.class, 30000);
            RecordingJobScheduler.work.clear();
            ShadowLog.clear();

            KGFirebaseMessagingService service = Robolectric.buildService(KGFirebaseMessagingService.class).create().get();
            service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                    .addData("title", "New edition").addData("body", "Edition 1 is out").addData("deepLink", LINK).build());

            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            Notification notification = Shadows.shadowOf(notifications).getNotification(101);
            assertNotNull("no notification", notification);
            assertEquals("New edition", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Edition 1 is out", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            PendingIntent tap = notification.contentIntent;
            assertTrue(Shadows.shadowOf(tap).isBroadcastIntent());
            Intent tapIntent = Shadows.shadowOf(tap).getSavedIntent();
            assertEquals(AppReceiver.class.getName(), tapIntent.getComponent().getClassName());
            assertEquals("the tap opens the edition, not a second download",
                    "pugpig://content?editionID=urn:sample:edition:1", tapIntent.getData().toString());

            Intent appWork = work(AppService.class);
            assertTrue(appWork.getData().toString(), appWork.getData().toString().startsWith(LINK));
            assertTrue(appWork.getData().getBooleanQueryParameter("triggered_by_push", false));

            // the host runs AppService's job: the link reaches AppDelegate.handleDeepLink, which queues the download
            AppService appService = Robolectric.buildService(AppService.class, appWork).create().get();
            Method onHandleWork = AppService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(appService, appWork);
            assertEquals("urn:sample:edition:1", work(DownloadService.class).getData().getQueryParameter("editionID"));
            assertTrue(logged("KGLogAnalytics: EVENT: Background Push Received"));

            // the reader taps the notification: the host delivers its broadcast to AppReceiver
            new AppReceiver().onReceive(app, tapIntent);
            assertTrue(logged("KGLogAnalytics: EVENT: Deep-link opened: pugpig://content?editionID=urn:sample:edition:1"));
            Intent open = requested(runner, DocumentViewController.class);
            assertNotNull("the tap does not open the edition", open);

            // a content link is shown but not handed to AppService; a message without a title shows nothing, but
            // its download link still reaches AppService
            RecordingJobScheduler.work.clear();
            notifications.cancelAll();
            service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                    .addData("title", "Hello").addData("body", "News").addData("deepLink", "pugpig://content?editionID=x").build());
            assertEquals("pugpig://content?editionID=x",
                    Shadows.shadowOf(Shadows.shadowOf(notifications).getNotification(101).contentIntent).getSavedIntent().getData().toString());
            assertTrue(RecordingJobScheduler.work.isEmpty());
            notifications.cancelAll();
            service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                    .addData("body", "News").addData("deepLink", LINK).build());
            assertEquals(0, Shadows.shadowOf(notifications).size());
            assertTrue(work(AppService.class).getData().toString().startsWith(LINK));
        } finally {
            server.stop();
        }
    }

    @Test
    public void trackedEventsReachTheProvidersUntilTheReaderOptsOut() throws Exception {
        KGAnalyticsManager manager = KGAnalyticsManager.sharedInstance();
        assertTrue(manager.isEnabled());
        // providers from the configuration, joined as AppDelegate.configureAnalyticsProviders joins them (the
        // mandatory KGLogAnalytics is joined at the start already)
        KGAnalytics firebase = KGAnalyticsHelper.customAnalyticsClass("KGFirebaseAnalytics", new Dictionary());
        KGAnalytics log = KGAnalyticsHelper.customAnalyticsClass("KGLogAnalytics", new Dictionary());
        assertNotNull(firebase);
        assertNotNull(log);
        manager.addAnalytics(firebase);
        manager.addAnalytics(log);
        FirebaseAnalytics sdk = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        int before = sdk.loggedEvents().size();
        ShadowLog.clear();

        manager.trackBackgroundPushReceived();
        assertEquals(before + 1, sdk.loggedEvents().size());
        assertEquals("BackgroundPushReceived", sdk.loggedEvents().get(before)[0]);
        assertEquals("the configured and the mandatory log", 2, count("KGLogAnalytics: EVENT: Background Push Received"));

        // the reader opts out (Settings › Privacy): the opt-out event is tracked, then nothing more
        Method optOut = SettingsPrivacyFragment.class.getDeclaredMethod("analyticsSwitched", boolean.class);
        optOut.setAccessible(true);
        optOut.invoke(new SettingsPrivacyFragment(), false);
        try {
            assertEquals(before + 2, sdk.loggedEvents().size());
            assertFalse(sdk.isAnalyticsCollectionEnabled());
            ShadowLog.clear();
            manager.trackBackgroundPushReceived();
            manager.setScreen("Opted out screen");
            assertEquals("an opted-out reader's events reach no provider", before + 2, sdk.loggedEvents().size());
            assertEquals("only the mandatory log still records", 1, count("KGLogAnalytics: EVENT: Background Push Received"));
            // the choice is kept for the next start
            assertFalse(((KGAnalyticsManager) new KGAnalyticsManager().init()).isEnabled());
        } finally {
            manager.setEnabled(true);
        }
        assertTrue(((KGAnalyticsManager) new KGAnalyticsManager().init()).isEnabled());
        manager.trackBackgroundPushReceived();
        assertEquals(before + 3, sdk.loggedEvents().size());
    }

    private static Intent work(Class<?> service) {
        for (JobWorkItem item : RecordingJobScheduler.work)
            if (item.getIntent().getComponent().getClassName().equals(service.getName()))
                return item.getIntent();
        throw new AssertionError("no work for " + service.getSimpleName() + " in " + RecordingJobScheduler.work);
    }

    // Runs the main loop (bounded) until the app asks the host for a screen of the class, and gives the request.
    private static Intent requested(AppRunner runner, Class<?> screen) {
        ShadowApplication host = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            List<Intent> starts = new ArrayList<Intent>();
            Intent next;
            while ((next = host.getNextStartedActivity()) != null)
                starts.add(next);
            for (Activity a : runner.started)
                while ((next = Shadows.shadowOf(a).getNextStartedActivity()) != null)
                    starts.add(next);
            for (Intent intent : starts)
                if (screen.getCanonicalName().equals(intent.getStringExtra("launchClass"))
                        || (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())))
                    return intent;
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    private static boolean logged(String text) {
        return count(text) > 0;
    }

    private static int count(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Pugpig"))
            if (item.msg.contains(text))
                n++;
        return n;
    }
}
