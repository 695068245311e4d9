/*
 * Drives one launch through AppRunner with showHelp set, so the slideshow branch can report its
 * page count before closing it. The native graphics mode and the fixed 360 by 740 dp qualifiers
 * make the drawn screenshot real pixels at a known size.
 */
package com.altero.pugpig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The start command (see README): starts the content server stand-in and the app from its launcher, with the
// deep link given by -DdeepLink if any, runs it until the first screen after the splash shows (on a first start the
// help slideshow, which it closes by its close button as a user would, then the screen after it), prints that
// screen's texts and saves a screenshot to target/start-screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentServer server = TestContent.startServer();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppViewController.class);
            // An empty default means no deep link; any other value becomes the data of an
            // ACTION_VIEW intent, as a link opened from outside the app would arrive.
            String deepLink = System.getProperty("deepLink", "");
            if (!deepLink.isEmpty())
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(deepLink));
            AppRunner runner = new AppRunner();
            runner.showHelp = true;
            runner.launch(intent);
            // The screen returned is whatever started after StartViewController, which may be the
            // slideshow.
            Activity screen = runner.runUntilScreenAfter(StartViewController.class, 60000);
            if (screen instanceof SlideshowActivity) {
                ViewPager pager = screen.findViewById(R.id.pager);
                System.out.println("Help slideshow shown: " + pager.getAdapter().getCount() + " pages; closed by its close button");
                screen.findViewById(R.id.slideshow_close).performClick();
                // The wait now anchors on the slideshow, so the screen started after it is
                // returned.
                screen = runner.runUntilScreenAfter(SlideshowActivity.class, 60000);
            }
            // let the screen settle (covers, layout)
            runner.runFor(2000);
            View view = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getName());
            for (String text : AppRunner.texts(view))
                System.out.println("  " + text);
            // The decor view is laid out by now, so its width and height size the bitmap; a zero
            // size would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // The path is relative to the working directory and made absolute for the printout;
            // FileOutputStream fails if the target directory does not exist.
            File file = new File("target/start-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        } finally {
            server.stop();
        }
    }
}
