/*
 * Helpers that drive the app's screens in tests by walking the view tree under an activity's decor
 * view. all and find collect views by class, text finds a visible TextView by its exact text, and
 * the tap helpers act on toolbar entries, described controls, settings rows and cover buttons. The
 * wait helpers step the AppRunner until a Check holds or a deadline passes, so a tap is usually
 * followed by a wait before the next lookup. serveContent and useConfig change what the app reads
 * from disk, and both go through the private edit, which insists that every old text is present
 * before it replaces it.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.TestContent;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.FileManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

// What a person does on the app's screens in these tests: find a text, tap, pick a toolbar entry, wait.
public final class Screens {

    /**
     * No instances: every member is static.
     */
    private Screens() {
    }

    /**
     * A condition polled by waitFor and waitDrawn; nothing catches what it throws, so an exception
     * ends the wait at once.
     */
    public interface Check {
        boolean ok() throws Exception;
    }

    // Runs the app's main loop until the check holds (or fails with the message after the timeout).
    public static void waitFor(AppRunner runner, long timeoutMillis, Callable<String> message, Check check) throws Exception {
        // The deadline is wall-clock time, not the app's clock. The check runs before any step, so
        // a condition that already holds returns without stepping.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!check.ok()) {
            // The test fails only once the deadline has passed and the check is still false. The
            // message is built at that moment, so it shows the screen as it was when the wait gave
            // up.
            if (System.currentTimeMillis() > end)
                throw new AssertionError(message.call());
            // One turn of the runner between polls, so the app can move on before the check is
            // tested again.
            runner.step();
        }
    }

    // Like waitFor, and draws the screen after each turn as a display would, so that animations that move on
    // drawing (a drawer sliding open) go on.
    public static void waitDrawn(AppRunner runner, Activity activity, long timeoutMillis, Callable<String> message, Check check) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized once, from the decor's current size. Math.max(1, …) keeps
        // createBitmap from being asked for a zero width or height, which it refuses, while the
        // window is not yet laid out.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                android.graphics.Bitmap.Config.ARGB_8888);
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(message.call());
            runner.step();
            // The pixels are never read; the draw into a fresh Canvas over the same bitmap only
            // runs the drawing pass each turn.
            decor.draw(new android.graphics.Canvas(bitmap));
        }
    }

    /**
     * All texts under the activity's window; the waits use it in their failure messages.
     */
    public static List<String> texts(Activity activity) {
        return AppRunner.texts(activity.getWindow().getDecorView());
    }

    // The shown view (TextView) with exactly this text, or null.
    public static TextView text(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so a visible child of a hidden
        // parent is never found.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // The match is on the text as a string, so a Button or a Switch (both TextViews) is found
        // by its label.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        // Depth-first in child order, so of two views with the same text the earlier one in the
        // tree is returned.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Pre-order (a view before its children) with no visibility check, so hidden views are
     * included. Matches are added to the caller's list, which is returned for chaining.
     */
    public static <T> List<T> all(View view, Class<T> cls, List<T> into) {
        if (cls.isInstance(view))
            into.add(cls.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all(((ViewGroup) view).getChildAt(i), cls, into);
        return into;
    }

    public static <T> T find(View view, Class<T> cls) {
        // The whole tree is walked even though only the first match in pre-order is used; an empty
        // result gives null.
        List<T> found = all(view, cls, new ArrayList<T>());
        return found.isEmpty() ? null : found.get(0);
    }

    // Taps the toolbar entry with this title (as the icon or its overflow entry would), on any shown toolbar.
    public static void tapToolbar(Activity activity, String title) {
        // Titles of every entry met, kept only for the failure message.
        List<String> seen = new ArrayList<String>();
        // Every PPToolbar under the window is searched in tree order, whether shown or not. The
        // first entry with the title that is also visible and enabled is run, so a hidden or
        // disabled entry is passed over and a later toolbar may serve.
        for (PPToolbar toolbar : all(activity.getWindow().getDecorView(), PPToolbar.class, new ArrayList<PPToolbar>())) {
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                seen.add(String.valueOf(item.getTitle()));
                if (title.equals(String.valueOf(item.getTitle())) && item.isVisible() && item.isEnabled()) {
                    // A flags value of 0 asks for no extra menu behaviour.
                    menu.performIdentifierAction(item.getItemId(), 0);
                    return;
                }
            }
        }
        throw new AssertionError("no toolbar entry " + title + " in " + seen);
    }

    // Taps the shown control whose description is this (an icon button, such as a toolbar's navigation icon).
    public static void tapDescribed(Activity activity, String description) {
        // isShown requires the view and all its ancestors to be visible, which is stricter than
        // the check in text. The first shown match in tree order is clicked.
        for (View view : all(activity.getWindow().getDecorView(), View.class, new ArrayList<View>()))
            if (view.isShown() && description.equals(String.valueOf(view.getContentDescription()))) {
                view.performClick();
                return;
            }
        throw new AssertionError("no control " + description);
    }

    // Opens Settings from the edition list's toolbar and taps the row with this title: its detail screen.
    public static DetailViewController settingsPage(AppRunner runner, Activity picker, String title) throws Exception {
        // The picker's toolbars must hold a visible, enabled Settings entry, or tapToolbar fails.
        tapToolbar(picker, "Settings");
        final SettingsViewController settings = runner.runUntil(SettingsViewController.class, 15000);
        // The rows can fill in after the screen opens, so the title is waited for before the row
        // is looked up.
        waitFor(runner, 10000, () -> "settings: " + texts(settings), () -> text(settings.getWindow().getDecorView(), title) != null);
        View row = text(settings.getWindow().getDecorView(), title);
        ListView list = find(settings.getWindow().getDecorView(), ListView.class);
        // The matched TextView sits somewhere inside its row. Climbing the parents up to the
        // ListView's direct child gives the row view that getPositionForView expects.
        while (row.getParent() != list)
            row = (View) row.getParent();
        int position = list.getPositionForView(row);
        // The row, its position and its adapter id are passed, as a real tap on the row would
        // reach the list's item click handling.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return runner.runUntil(DetailViewController.class, 15000);
    }

    // The button under a cover on the edition list (covers in order: Edition 3, 2, 1).
    public static View coverButton(Activity picker, int cover) {
        List<View> buttons = new ArrayList<View>();
        // Only Buttons tagged with the Integer 10 count, in tree order, so cover 0 is the first
        // such button. An index past the last one throws from get.
        for (android.widget.Button b : all(picker.getWindow().getDecorView(), android.widget.Button.class, new ArrayList<android.widget.Button>()))
            if (Integer.valueOf(10).equals(b.getTag()))
                buttons.add(b);
        return buttons.get(cover);
    }

    // Opens an edition by the button under its cover on the list, downloads it from its reader screen and waits for
    // its pages.
    public static DocumentViewController openAndDownload(AppRunner runner, Activity picker, int cover, int pageCount) throws Exception {
        coverButton(picker, cover).performClick();
        final DocumentViewController reader = runner.runUntil(DocumentViewController.class, 30000);
        final View decor = reader.getWindow().getDecorView();
        // The reader's Download button is waited for before it is clicked.
        waitFor(runner, 15000, () -> "reader: " + texts(reader), () -> text(decor, "Download") != null);
        text(decor, "Download").performClick();
        // The control is looked up afresh on each poll, so one that appears later is still seen.
        // The wait is done only when the control is shown and has exactly pageCount pages.
        waitFor(runner, 30000, () -> "reader: " + texts(reader), () -> find(decor, PagedDocControl.class) != null
                && find(decor, PagedDocControl.class).isShown() && find(decor, PagedDocControl.class).numberOfPages() == pageCount);
        return reader;
    }

    // Serves a copy of stubs/content on the app's port, with the feed's text changed by the edits (pairs of
    // old, new) in the file named first.
    public static ContentServer serveContent(String file, String... edits) throws Exception {
        // A relative path, resolved against the test's working directory.
        final Path from = new File("stubs/content").toPath();
        final Path to = Files.createTempDirectory("content");
        // Files.walk yields the root first and each directory before its contents, so directories
        // exist before files are copied into them. The try-with-resources closes the stream.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // relativize gives the path inside stubs/content, such as
                // editions/ed3/edition.xml, which lands at the same place under the temp
                // directory.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // file is relative to the copy's root; edit fails the test if any old text is missing.
        Path edited = to.resolve(file);
        Files.write(edited, edit(edited, edits));
        TestContent.touch(edited.toFile());
        // The server reads the temp copy, so stubs/content itself is never changed. The returned
        // server is the caller's to stop.
        return TestContent.startServer(to.toFile(), ContentServer.DefaultPort);
    }

    // Gives the running app a config bundle: the shipped Config.plist with the edits (pairs of old, new), read at once.
    // With no edits the bundle goes, and the shipped Config.plist is read again.
    public static void useConfig(String... edits) throws Exception {
        File bundle = new File(FileManager.cachesDirectoryPath(), "PPAppBundles/Bundles/0");
        File config = new File(bundle, "assets/Config.plist");
        // With no edits, the file, its assets folder and the bundle folder are deleted deepest
        // first, because Files.delete refuses a non-empty directory. This expects an earlier call
        // with edits to have made them with nothing else inside, or Files.delete throws.
        if (edits.length == 0) {
            Files.delete(config.toPath());
            Files.delete(config.getParentFile().toPath());
            Files.delete(bundle.toPath());
        } else {
            // createDirectories does nothing when the folders exist, so repeated calls only
            // overwrite the file.
            Files.createDirectories(config.getParentFile().toPath());
            // The edits apply to the shipped src/main/assets copy every time, not to the bundle's
            // current file, so edits from an earlier call do not carry over.
            Files.write(config.toPath(), edit(new File("src/main/assets/Config.plist").toPath(), edits));
        }
        // The reload comes after the file change, so the app reads the new state.
        PPConfig.reloadConfig();
    }

    /**
     * Pairs are applied in order to the whole text. Each old text must be present as the text
     * stands after the earlier pairs, and String.replace changes every occurrence. For example,
     * edits ("a","b","b","c") on "ab" give "bb" and then "cc". An odd number of edits throws
     * ArrayIndexOutOfBoundsException at edits[i + 1].
     */
    private static byte[] edit(Path file, String... edits) throws Exception {
        String s = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        for (int i = 0; i < edits.length; i += 2) {
            if (!s.contains(edits[i]))
                throw new AssertionError("not in " + file + ": " + edits[i]);
            s = s.replace(edits[i], edits[i + 1]);
        }
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
