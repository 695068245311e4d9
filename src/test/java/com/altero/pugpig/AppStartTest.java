package com.altero.pugpig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.Screens;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    // On the launcher's start: the first start shows the help slideshow (assets/Help: a blue square, then an
    // orange disc), paged through; its close button goes on past the splash to the edition list. The second start
    // shows no slideshow.
    @Test
    public void launcherPassesTheSplashAndShowsTheEditions() throws Exception {
        // The server is stopped in finally, so a failed assertion still frees the port for the
        // next run.
        ContentServer server = TestContent.startServer();
        try {
            AppRunner runner = new AppRunner();
            runner.showHelp = true;
            runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
            SlideshowActivity help = runner.runUntil(SlideshowActivity.class, 30000);
            ViewPager pager = help.findViewById(R.id.pager);
            assertEquals(2, pager.getAdapter().getCount());
            int[] colours = {0xFF1E6FB8, 0xFFE67814};
            for (int page = 0; page < 2; page++) {
                // Without smooth scrolling the pager jumps straight to the page; one step lets it
                // lay out before the pixel is read.
                pager.setCurrentItem(page, false);
                runner.step();
                View shown = null;
                // The pager also keeps neighbouring pages as children, so the page on screen is
                // the child whose left edge equals the scroll offset.
                for (int i = 0; i < pager.getChildCount(); i++)
                    if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                        shown = pager.getChildAt(i);
                // The casts fail the test unless the page is an ImageView showing a
                // BitmapDrawable; one pixel of its bitmap is compared with the page's colour.
                assertEquals(colours[page], ((BitmapDrawable) ((ImageView) shown).getDrawable()).getBitmap().getPixel(120, 200));
            }
            help.findViewById(R.id.slideshow_close).performClick();
            DocumentPickerViewController picker = runner.runUntil(DocumentPickerViewController.class, 30000);
            List<String> texts = AppRunner.texts(picker.getWindow().getDecorView());
            // Editions can arrive after the picker shows, so steps repeat for up to 10 s of wall
            // time until the first title appears; the assertions then report every text seen.
            for (long end = System.currentTimeMillis() + 10000; !texts.contains("Edition 1") && System.currentTimeMillis() < end; ) {
                runner.step();
                texts = AppRunner.texts(picker.getWindow().getDecorView());
            }
            assertTrue(texts.toString(), texts.contains("Edition 1"));
            assertTrue(texts.toString(), texts.contains("Edition 2"));
            assertTrue(texts.toString(), texts.contains("Edition 3"));

            // started is never shortened, so before marks where the second launch's screens begin.
            int before = runner.started.size();
            runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
            // The condition needs at least two new screens with an edition picker as the newest;
            // the first lambda gives the failure message.
            Screens.waitFor(runner, 30000, () -> "started: " + runner.started, () -> runner.started.size() > before + 1
                    && runner.started.get(runner.started.size() - 1) instanceof DocumentPickerViewController);
            // Every screen of the second launch is checked, not just the last.
            for (Activity a : runner.started.subList(before, runner.started.size()))
                assertFalse("help again: " + runner.started, a instanceof SlideshowActivity);
        } finally {
            server.stop();
        }
    }
}
