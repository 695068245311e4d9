/*
 * Drives the user details form end to end under Robolectric. A content server is started, the app
 * is launched to the edition list, and the main looper's clock is moved past the timing rule.
 * Edition 1 is then downloaded and opened, and the clock is moved again until the form appears.
 * The form is submitted twice, first without an email and then with one, and the saved
 * PPUserDetails entry is checked after each submit.
 */
package com.altero.pugpig.products;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.TestContent;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.userdetailscapture.UserDetailsViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.util.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// With Config.plist's push provider and User Details rules, the form shows while reading; it refuses an empty
// email (its error shown) and hands the details to the push provider, after which the form closes.
@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest {

    @Test
    public void formShownWhileReadingRefusesAnEmptyEmailAndSubmitsThroughTheProvider() throws Exception {
        ContentServer server = TestContent.startServer();
        try {
            AppRunner runner = new AppRunner();
            runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
            runner.runUntil(DocumentPickerViewController.class, 30000);
            // the rules: 30 s of use (here in the edition list), then 10 s in the reader
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            Document doc = null;
            // The documents appear after the feed loads, so the list is scanned once per turn for
            // up to 15 s. The inner loop keeps scanning, so if a name repeats the last match wins.
            for (long end = System.currentTimeMillis() + 15000; doc == null && System.currentTimeMillis() < end; runner.step())
                for (Document d : DocumentManager.sharedManager().documents())
                    if ("Edition 1".equals(d.name()))
                        doc = d;
            // The download is requested directly, as a user request, without going through the
            // picker's button.
            PPDocumentUtils.download(doc, PPDocumentUtils.RequestedBy.User);
            // The reader time only counts once the edition is open, so the download must finish
            // first.
            for (long end = System.currentTimeMillis() + 30000; !PPDocumentUtils.isDownloaded(doc) && System.currentTimeMillis() < end; )
                runner.step();
            ((AppDelegate) Application.delegate()).openDocument(doc);
            runner.runUntil(DocumentViewController.class, 30000);
            // 11 s: one past the 10 s in the reader.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            UserDetailsViewController form = runner.runUntil(UserDetailsViewController.class, 15000);
            View page = form.getWindow().getDecorView();
            List<EditText> fields = Screens.all(page, EditText.class, new ArrayList<EditText>());
            // Name field first, email second, in tree order; the indexes below and the saved
            // values rely on that.
            assertEquals(2, fields.size());

            fields.get(0).setText("Ann Reader");
            Screens.text(page, "Submit").performClick();
            TextView error = Screens.text(page, "Please enter a valid email address.");
            // The error must be found as a visible text, and its alpha of 255 also requires a
            // fully opaque colour, so an error that is laid out but faded out fails.
            assertTrue("the empty email's error shows", error != null && Color.alpha(error.getCurrentTextColor()) == 255);
            assertFalse(form.isFinishing());
            // Nothing is saved while the form refuses.
            assertNull(new UserDefaults().dictionaryForKey("PPUserDetails"));

            fields.get(1).setText("ann@example.com");
            Screens.text(page, "Submit").performClick();
            // After a valid submit the form finishes itself, and the details are read back from
            // UserDefaults.
            assertTrue(form.isFinishing());
            Dictionary kept = new UserDefaults().dictionaryForKey("PPUserDetails");
            assertEquals("Ann Reader", kept.stringForKey("name"));
            assertEquals("ann@example.com", kept.stringForKey("email"));
        } finally {
            server.stop();
        }
    }
}
