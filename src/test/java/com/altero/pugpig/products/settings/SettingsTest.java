/*
 * Launches the app to the edition list, opens the General settings page through
 * Screens.settingsPage and changes each of its controls. After each change it checks the value the
 * AppDelegate reports. The automatic-download switches, the auto-archive spinner and the text-size
 * slider are covered in turn, with polling where a change is not seen at once.
 */
package com.altero.pugpig.products.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.TestContent;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.Screens;
import com.altero.pugpig.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The General settings page, with the text size,, reached from the edition list's toolbar.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void generalSettingsChangeWhatTheAppKeeps() throws Exception {
        ContentServer server = TestContent.startServer();
        try {
            AppRunner runner = new AppRunner();
            runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
            DocumentPickerViewController picker = runner.runUntil(DocumentPickerViewController.class, 30000);
            final DetailViewController detail = Screens.settingsPage(runner, picker, "General");
            // The page's rows can appear after the screen does, so the first switch label is
            // waited for before any lookup.
            Screens.waitFor(runner, 10000, () -> "detail: " + Screens.texts(detail), () -> Screens.text(detail.getWindow().getDecorView(), "On Wi-Fi") != null);
            View page = detail.getWindow().getDecorView();
            AppDelegate app = (AppDelegate) Application.delegate();

            // automatic downloads: both allowed until switched off, each switch keeps its own value
            assertTrue(app.allowWifiAutomaticDownloads() && app.allowMobileAutomaticDownloads());
            // Screens.text returns the view whose own text matches, and a Switch's text is its
            // label, so the cast holds.
            Switch wifi = (Switch) Screens.text(page, "On Wi-Fi");
            Switch mobile = (Switch) Screens.text(page, "On mobile data");
            assertTrue(wifi.isChecked() && mobile.isChecked());
            // A click flips the switch, and the delegate reports the new value straight away, with
            // no wait.
            wifi.performClick();
            assertFalse(app.allowWifiAutomaticDownloads());
            assertTrue(app.allowMobileAutomaticDownloads());
            // Mobile off, then Wi-Fi back on: each switch changes only its own setting.
            mobile.performClick();
            wifi.performClick();
            assertTrue(app.allowWifiAutomaticDownloads());
            assertFalse(app.allowMobileAutomaticDownloads());

            // auto-archive: Never by default (config 0), a chosen number of days is kept
            Spinner archive = Screens.find(page, Spinner.class);
            assertEquals("Never", String.valueOf(archive.getSelectedItem()));
            List<String> choices = new ArrayList<String>();
            for (int i = 0; i < archive.getCount(); i++)
                choices.add(String.valueOf(archive.getItemAtPosition(i)));
            // The position is looked up by its label, so the test does not depend on the order of
            // the choices.
            archive.setSelection(choices.indexOf("After 30 days"));
            // The new value is polled for up to 5 s rather than read right after setSelection.
            Screens.waitFor(runner, 5000, () -> "archive days " + ((AppDelegate) Application.delegate()).autoArchiveDuration(), () -> app.autoArchiveDuration() == 30);

            // text size: it starts at 1.0, the size pages show (index 1 of the config's sizes); one step right on the
            // slider keeps the next configured size; night mode is on in the config
            SeekBar size = Screens.find(page, SeekBar.class);
            // A max of 3 gives four slider positions, 0 to 3, and both the progress and
            // contentFontSize are that index.
            assertEquals(3, size.getMax());
            assertEquals(1, app.contentFontSize());
            assertEquals(1, size.getProgress());
            // A DPAD_RIGHT key press moves the progress from 1 to 2, as a user key press on the
            // slider would.
            size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            Screens.waitFor(runner, 5000, () -> "font size " + app.contentFontSize(), () -> app.contentFontSize() == 2);
            assertTrue(Screens.text(page, "Night mode") != null);
        } finally {
            server.stop();
        }
    }
}
