package com.altero.pugpig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

// Plays the Android host for the app under Robolectric: starts each activity that the app asks for and runs the
// main loop (with the real threads that download in the background) until a screen of the wanted class shows.
public class AppRunner {

    public final List<Activity> started = new ArrayList<Activity>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();

    // A test is a new process: app/Application, set up once per JVM, takes this test's application as its context.
    public AppRunner() {
        try {
            Field context = com.altero.pugpig.app.Application.class.getDeclaredField("context");
            context.setAccessible(true);
            context.set(null, new WeakReference<Context>(RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Activity launch(Intent intent) {
        return start(intent);
    }

    private Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // as the host does: the screen below pauses, the new one starts, then the one below stops
            ActivityController<? extends Activity> below = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
            if (below != null && !below.get().isFinishing())
                below.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            if (below != null && !below.get().isFinishing())
                below.stop();
            controllers.add(controller);
            started.add(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // Runs the main loop, starting what the app starts, until an activity of the class shows (or the time runs out).
    public <T extends Activity> T runUntil(Class<T> cls, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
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
            for (int i = 0; i < started.size() - 1; i++)
                if (cls.isInstance(started.get(i))) {
                    Activity last = started.get(started.size() - 1);
                    if (!last.isFinishing())
                        return last;
                }
        }
        throw new AssertionError("no screen after " + cls.getSimpleName() + " within " + timeoutMillis + " ms; started: " + started);
    }

    public void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
            step();
    }

    // One turn: the main loop runs 100 ms of its time, the app's requested screens start, real threads get 50 ms.
    public void step() throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next;
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        while ((next = app.getNextStartedActivity()) != null)
            start(next);
        for (Activity a : new ArrayList<Activity>(started))
            while ((next = Shadows.shadowOf(a).getNextStartedActivity()) != null)
                start(next);
        Thread.sleep(50);
    }

    // The first view of the class in the tree, depth first.
    public static <T> T find(View view, Class<T> cls) {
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
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
