package com.altero.pugpig.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.RunnableWith;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// How screens start one another: ViewLauncher picks the screen's init method, ViewControllerHelper carries it
// (with its arguments and onInit / onLoad runnables) in the intent, the started screen calls it, then
// viewDidLoad → onLoad → viewWillAppear on the first layout pass. This test plays the Android host: it starts
// each intent the app asks for, pausing the screen below first and stopping it after (Android's order).
@RunWith(RobolectricTestRunner.class)
public class ViewLauncherTest {

    private static final int DESTROYED = 0, CREATED = 1, STARTED = 2, RESUMED = 3;

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, Integer> states = new HashMap<>();

    // Application.initialise runs once per JVM, so from the second test on it still holds the first test's
    // application as its context; a new test is a new process: the app context is this test's application.
    @Before
    public void newProcess() throws Exception {
        Field context = Application.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, new WeakReference<Context>(RuntimeEnvironment.getApplication()));
        while (nextStarted() != null) { }
    }

    @After
    public void closeScreens() {
        for (int i = controllers.size() - 1; i >= 0; i--)
            moveTo(controllers.get(i), DESTROYED);
        idle();
    }

    // AppDelegate.showFeedPicker asks for the feed picker (an AppCompatViewController) from the app
    // context; started, it runs init (the config's feeds), viewDidLoad (themed title) and viewWillAppear
    // (layout), and becomes the top screen. Asked again while on top, it is reused, not started twice.
    @Test
    public void feedPickerStartsFromTheAppThemedWithTheConfigFeeds() {
        ((AppDelegate) Application.delegate()).showFeedPicker();
        Intent intent = nextStarted();
        assertNotNull(intent);
        assertEquals(FeedPickerViewController.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        FeedPickerViewController picker = (FeedPickerViewController) start(intent);
        Label title = picker.findViewById(R.id.feedPickerTitleLabel);
        assertEquals(0xFF1E6FB8, title.getCurrentTextColor());
        assertTrue(title.getHeight() > 0);
        assertTrue(AppRunner.texts(picker.getWindow().getDecorView()).toString(),
                AppRunner.texts(picker.getWindow().getDecorView()).contains("Local"));
        assertSame(picker, Application.topViewController());
        assertFalse(ViewControllerHelper.isPresenting);

        final List<ViewController> reused = new ArrayList<>();
        PPAppUtils.startViewController(FeedPickerViewController.class, null, new RunnableWith<ViewController>() {
            @Override public void run(ViewController controller) { reused.add(controller); }
        });
        assertNull(nextStarted());
        assertEquals(Arrays.<ViewController>asList(picker), reused);
    }

    // In-app browser: a link opened on a screen presents a BrowserViewController (StandardViewController)
    // whose onInit runnable gives it the URL before its view exists; viewDidLoad loads it. While the new
    // screen is being presented, touches on the old one are swallowed and a further start request waits; the
    // request runs once the new screen has laid out. Finishing the screen pops its intent.
    @Test
    public void linkPresentsABrowserScreenThatLoadsItOnTop() throws Exception {
        PPAppUtils.startViewController(BrowserViewController.class);
        BrowserViewController first = (BrowserViewController) start(nextStarted());
        assertEquals(1, first.view().getChildCount());

        URL url = new URL("http://127.0.0.1:8089/page.html");
        assertTrue(PPBrowserHelper.openURL(url));
        assertTrue(ViewControllerHelper.isPresenting);
        long now = SystemClock.uptimeMillis();
        assertTrue(first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        final List<ViewController> reused = new ArrayList<>();
        PPAppUtils.startViewController(BrowserViewController.class, null, new RunnableWith<ViewController>() {
            @Override public void run(ViewController controller) { reused.add(controller); }
        });

        Intent intent = nextStarted();
        assertNotNull(intent);
        assertEquals(BrowserViewController.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(BrowserViewController.class.getName(), ParcelableIntentExtra.intentStack.get(ParcelableIntentExtra.intentStack.size() - 1));
        int depth = ParcelableIntentExtra.intentStack.size();
        assertTrue(reused.isEmpty());

        BrowserViewController browser = (BrowserViewController) start(intent);
        WebView webView = AppRunner.find(browser.view(), WebView.class);
        assertEquals(url.toString(), shadowOf(webView).getLastLoadedUrl());
        assertFalse(ViewControllerHelper.isPresenting);
        assertSame(browser, Application.topViewController());
        idleFor(100);
        assertEquals(Arrays.<ViewController>asList(browser), reused);
        assertNull(nextStarted());

        // back: the screen below comes back with viewWillAppear but not a second viewDidLoad
        browser.finish();
        assertEquals(depth - 1, ParcelableIntentExtra.intentStack.size());
        assertNull(Application.topViewController());
        moveTo(controllers.get(1), STARTED);
        moveTo(controllers.get(0), RESUMED);
        moveTo(controllers.get(1), DESTROYED);
        idle();
        assertSame(first, Application.topViewController());
        assertEquals(1, first.view().getChildCount());
    }

    // Full-screen image (ContentViewController's onImageClick): the launcher picks
    // initWithPagedDocControl(PagedDocControl, String) for the arguments (a null fits any type); it runs
    // before the onInit runnable, both before the view exists; viewDidLoad then builds the view and the onLoad
    // runnable sees it. Arguments that fit no init method fail when the launcher is made.
    @Test
    public void imageScreenRunsItsInitWithArgumentsBeforeItsViewLoads() {
        PPAppUtils.startViewController(BrowserViewController.class);
        BrowserViewController first = (BrowserViewController) start(nextStarted());

        final List<String> events = new ArrayList<>();
        ViewLauncher launcher = ViewLauncher.launcherForClass(ImageViewController.class, null, "fig-1")
                .onInit(new RunnableWith<ImageViewController>() {
                    @Override public void run(ImageViewController c) {
                        events.add("init " + (c.captionLabel() != null) + " " + (c.view() == null));
                        PPTheme.currentTheme().styleFullscreenImageView(c);
                    }
                })
                .onLoad(new RunnableWith<ImageViewController>() {
                    @Override public void run(ImageViewController c) { events.add("load " + c.view().getChildCount()); }
                });
        first.presentViewController(launcher);
        ImageViewController image = (ImageViewController) start(nextStarted());
        assertEquals(Arrays.asList("init true true", "load 1"), events);
        assertTrue(image.showsPositionIndicator());
        assertSame(image, Application.topViewController());

        // a number for an init method's primitive parameter fits it, and the started screen's init gets it
        PageScreen page = track(Robolectric.buildActivity(PageScreen.class,
                PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(PageScreen.class, 3))).create(), CREATED).get();
        assertEquals(3, page.page);

        for (Object[] args : new Object[][]{{"fig-1", "fig-2"}, {null}, {null, "fig-1", "extra"}}) {
            try {
                ViewLauncher.launcherForClass(ImageViewController.class, args);
                fail("launcher for " + Arrays.toString(args));
            } catch (NoSuchMethodError expected) {
            }
        }
    }

    // Error paths of a started intent: after process death the init objects are gone (only their keys were
    // parcelled): the screen drops the init bundle and runs its plain init instead of finishing or crashing;
    // an intent whose init method belongs to another screen class is refused and the splash screen is asked
    // for.
    @Test
    public void intentsWithLostOrForeignInitMethodsAreNotRun() {
        Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(ImageViewController.class, null, "fig-1"));
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        PPAppUtils.resetParcelableIntentExtra();
        parcel.setDataPosition(0);
        Intent restored = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        restored.setExtrasClassLoader(ParcelableIntentExtra.class.getClassLoader());

        ActivityController<ImageViewController> lost = track(Robolectric.buildActivity(ImageViewController.class, restored).create(), CREATED);
        assertNull(lost.get().captionLabel());
        assertFalse(lost.get().isFinishing());
        assertFalse(lost.get().getIntent().hasExtra("initBundle"));
        assertNotNull(lost.get().view());

        Intent foreign = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(ImageViewController.class, null, "fig-1"))
                .setClassName(RuntimeEnvironment.getApplication(), BrowserViewController.class.getName());
        assertTrue(PPAppUtils.hasInvalidIntent(RuntimeEnvironment.getApplication(), foreign));
        ActivityController<BrowserViewController> refused = track(Robolectric.buildActivity(BrowserViewController.class, foreign).create(), CREATED);
        assertNull(refused.get().view());
        assertTrue(refused.get().isFinishing());
        Intent splash = nextStarted();
        assertNotNull(splash);
        assertEquals(StartViewController.class.getName(), splash.getComponent().getClassName());
    }

    // Host events on a screen: an intent sender that fails to start gives false and leaves the next launch free; a
    // keyboard change (same orientation, same size) ends at once with didRotate, not polling every 25 ms.
    @Test
    public void failedIntentLaunchesAndKeyboardChangesEndAtOnce() {
        PageScreen screen = track(Robolectric.buildActivity(PageScreen.class,
                PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(PageScreen.class, 3))).setup(), RESUMED).get();
        IntentSender sender = PendingIntent.getActivity(screen, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE).getIntentSender();
        ViewController.IntentCompletionHandler handler = new ViewController.IntentCompletionHandler() {
            @Override public void run(int resultCode, Intent data) { }
        };
        shadowOf(screen).setThrowIntentSenderException(true);
        assertFalse(screen.launchIntent(sender, handler));
        shadowOf(screen).setThrowIntentSenderException(false);
        assertTrue(screen.launchIntent(sender, handler));

        Configuration keyboard = new Configuration(screen.getResources().getConfiguration());
        keyboard.keyboard = Configuration.KEYBOARD_QWERTY;
        keyboard.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        screen.onConfigurationChanged(keyboard);
        idleFor(100);
        assertEquals(Arrays.asList(keyboard.orientation), screen.rotatedFrom);
    }

    // --- the host

    private <T extends Activity> ActivityController<T> track(ActivityController<T> controller, int state) {
        controllers.add(controller);
        states.put(controller, state);
        return controller;
    }

    // Drives a screen through Android's lifecycle steps to the state (a stopped screen restarts).
    private void moveTo(ActivityController<? extends Activity> controller, int state) {
        int now = states.get(controller);
        if (state > now) {
            if (now == CREATED)
                controller.restart();
            if (state == RESUMED)
                controller.resume();
        } else {
            if (now == RESUMED && state < RESUMED)
                controller.pause();
            if (now >= STARTED && state < STARTED)
                controller.stop();
            if (now > DESTROYED && state == DESTROYED)
                controller.destroy();
        }
        states.put(controller, state);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) {
        assertNotNull(intent);
        ActivityController<? extends Activity> below = null;
        for (int i = controllers.size() - 1; i >= 0 && below == null; i--)
            if (states.get(controllers.get(i)) == RESUMED)
                below = controllers.get(i);
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (below != null)
                moveTo(below, STARTED);
            ActivityController<? extends Activity> controller = track(Robolectric.buildActivity(cls, intent).setup(), RESUMED);
            if (below != null)
                moveTo(below, CREATED);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // The next intent that the app asked Android to start, from its context or from one of its screens.
    private Intent nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        for (int i = controllers.size() - 1; intent == null && i >= 0; i--)
            intent = shadowOf(controllers.get(i).get()).getNextStartedActivity();
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

}

// A screen whose init method takes a primitive; it records the orientations it rotates from.
class PageScreen extends StandardViewController {
    int page;
    final List<Integer> rotatedFrom = new ArrayList<>();

    void initWithPage(int page) {
        this.page = page;
    }

    @Override public void didRotateFromInterfaceOrientation(int orientation) {
        rotatedFrom.add(orientation);
    }
}
