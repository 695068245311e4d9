/*
 * Drives the app's activities under Robolectric in turns. launch builds the first screen; each
 * step then idles the main looper, starts every intent the app queued, handles screens that
 * finished, and sleeps so real background threads can run. The controllers list is the back stack
 * with the top last, and every lifecycle change goes through it. started keeps every screen ever
 * shown, and the runUntil methods scan it after each step. resultTo ties a screen opened for a
 * result to the screen that asked, so finishScreens can deliver the result.
 */
package com.altero.pugpig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

// Plays the Android host for the app under Robolectric: starts each activity that the app asks for and runs the
// main loop (with the real threads that download in the background) until a screen of the wanted class shows.
// Screens that finish go as on Android, and the screen below comes back.
public class AppRunner {

    /**
     * Every activity ever started, oldest first, finished ones included; nothing removes entries,
     * so tests use its size as a marker and scan it for the newest live screen.
     */
    public final List<Activity> started = new ArrayList<Activity>();
    /**
     * The back stack of screens not yet destroyed, top last; start and finishScreens drop entries
     * as they destroy them.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
    // a screen started for a result: the screen that asked and its request code
    private final Map<Activity, Object[]> resultTo = new HashMap<Activity, Object[]>();
    // The first-run help slideshow is closed by its close button as soon as it shows, unless a test is to see it.
    public boolean showHelp;

    // A test is a new process: app/Application, set up once per JVM, takes this test's application as its context.
    public AppRunner() {
        try {
            // The static field is replaced by reflection; a missing field or refused access fails
            // the test at once as an AssertionError rather than a checked exception.
            Field context = com.altero.pugpig.app.Application.class.getDeclaredField("context");
            context.setAccessible(true);
            context.set(null, new WeakReference<Context>(RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Activity launch(Intent intent) {
        // -1 marks a plain start, so no result link is kept.
        return start(intent, -1);
    }

    /**
     * setup() takes the new activity through create, start and resume; the intent's component must
     * name a class on the test classpath or the test fails.
     */
    private Activity start(Intent intent, int requestCode) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // as the host does: the screen below pauses, the new one starts, then the one below stops (and goes if
            // it has finished)
            ActivityController<? extends Activity> below = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
            if (below != null)
                below.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (below != null)
                below.stop();
            // A screen that finished while the next one started is destroyed and dropped here
            // (destroy returns the controller itself), so it is never restarted.
            if (below != null && below.get().isFinishing())
                controllers.remove(below.destroy());
            // With no screen below there is nobody to deliver a result to, so the request code is
            // ignored.
            if (requestCode >= 0 && below != null)
                resultTo.put(controller.get(), new Object[] {below.get(), requestCode});
            controllers.add(controller);
            started.add(controller.get());
            // The click runs the slideshow's own close handler, as a user tap would; the slideshow
            // stays in started like any other screen.
            if (!showHelp && controller.get() instanceof SlideshowActivity)
                controller.get().findViewById(R.id.slideshow_close).performClick();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // As the host does when screens finish: finished screens below the top go; a finished top screen pauses, the
    // screen below comes back (restart, the result it asked for, resume), then the finished one stops and goes.
    private void finishScreens() {
        // The top is taken before the sweep so that only screens beneath it are destroyed
        // outright; the loop walks a copy because it removes from controllers.
        ActivityController<? extends Activity> top = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
        for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(controllers))
            if (c != top && c.get().isFinishing())
                controllers.remove(c.destroy());
        // Nothing more to do when the stack is empty or the top is still live.
        if (top == null || !top.get().isFinishing())
            return;
        top.pause();
        controllers.remove(top);
        if (!controllers.isEmpty()) {
            // The stopped screen below goes through restart (onRestart, onStart) before it gets
            // its result, and it resumes only after that.
            ActivityController<? extends Activity> below = controllers.get(controllers.size() - 1).restart();
            Object[] result = resultTo.get(top.get());
            // A result goes only to the screen that asked, and only if it is now on top. Example:
            // A starts B with request 5, B sets its result and finishes; B pauses, A restarts, A
            // gets onActivityResult(5, code, data), A resumes.
            if (result != null && result[0] == below.get())
                Shadows.shadowOf(below.get()).callOnActivityResult((Integer) result[1], Shadows.shadowOf(top.get()).getResultCode(),
                        Shadows.shadowOf(top.get()).getResultIntent());
            below.resume();
        }
        // The finished screen stops and is destroyed only after the one below has resumed, keeping
        // Android's order.
        top.stop().destroy();
    }

    // The request code of a started intent (startActivityForResult), or -1.
    private int requestCode(Intent intent) {
        // Polls the for-result queue on the shadow of the first started activity, dropping entries
        // until one holds this very Intent object (compared by reference); an empty queue or no
        // started activity gives -1.
        ShadowActivity.IntentForResult sent;
        do
            sent = started.isEmpty() ? null : Shadows.shadowOf(started.get(0)).getNextStartedActivityForResult();
        while (sent != null && sent.intent != intent);
        return sent == null ? -1 : sent.requestCode;
    }

    // Runs the main loop, starting what the app starts, until an activity of the class shows (or the time runs out).
    public <T extends Activity> T runUntil(Class<T> cls, long timeoutMillis) throws InterruptedException {
        // The limit is wall-clock time. Each step sleeps 50 ms of real time, so 30000 ms allows at
        // most about 600 steps.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            // The scan runs newest first, so the most recently started live instance wins; screens
            // that are finishing are skipped.
            for (int i = started.size() - 1; i >= 0; i--)
                if (cls.isInstance(started.get(i)) && !started.get(i).isFinishing())
                    return cls.cast(started.get(i));
        }
        throw new AssertionError("no " + cls.getSimpleName() + " within " + timeoutMillis + " ms; started: " + started);
    }

    // Runs the main loop until a screen starts after one of the class and shows, and returns the newest such screen.
    public Activity runUntilScreenAfter(Class<? extends Activity> cls, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            // i stops before the last entry, so a match needs some screen started after an
            // instance of cls. Example: started = [Start, Slideshow] with cls Start returns the
            // Slideshow once it is not finishing.
            for (int i = 0; i < started.size() - 1; i++)
                if (cls.isInstance(started.get(i))) {
                    Activity last = started.get(started.size() - 1);
                    if (!last.isFinishing())
                        return last;
                }
        }
        throw new AssertionError("no screen after " + cls.getSimpleName() + " within " + timeoutMillis + " ms; started: " + started);
    }

    /**
     * Steps for the whole span whatever shows, so posted work, background results and layout can
     * settle.
     */
    public void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
            step();
    }

    // One turn: the main loop runs 100 ms of its time, the app's requested screens start, real threads get 50 ms.
    public void step() throws InterruptedException {
        // idleFor advances the looper's own clock and runs every task due within 100 ms, so posted
        // delays fire without waiting real time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next;
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // Drains every intent queued this turn; a screen that queues another during its setup is
        // picked up by the same loop.
        while ((next = app.getNextStartedActivity()) != null)
            start(next, requestCode(next));
        // This runs after the starts, so a screen that finished during its own setup is handled in
        // the same turn.
        finishScreens();
        // Real sleep gives background threads time to run and post their results back to the main
        // loop.
        Thread.sleep(50);
    }

    // The first view of the class in the tree, depth first.
    public static <T> T find(View view, Class<T> cls) {
        // The view itself is tested before its children, so a matching root returns the root; null
        // when nothing in the tree matches.
        if (cls.isInstance(view))
            return cls.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null)
                    return found;
            }
        return null;
    }

    // The texts that a screen shows, in view order.
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so none of its texts are collected.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Button extends TextView, so button labels are collected too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
