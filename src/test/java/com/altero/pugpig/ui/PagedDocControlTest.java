package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.TestContent;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DictionaryDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.Screens;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

// The reader: an edition downloaded from the content server stand-in as the app does it, opened
// through AppDelegate.openDocument into DocumentViewController, read through its paged document control.
@RunWith(RobolectricTestRunner.class)
public class PagedDocControlTest {

    private AppRunner runner;

    // Launches the app with zoomable pages (Enable Can Zoom Pages in a config bundle), downloads "Edition 1" as the
    // picker's Download action does and opens it as the app does.
    private PPPagedDocControlWithSynopsis openEdition() throws Exception {
        runner = new AppRunner();
        Screens.useConfig("<key>Enable Can Zoom Pages</key>\n\t<false/>", "<key>Enable Can Zoom Pages</key>\n\t<true/>");
        runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
        runner.runUntil(DocumentPickerViewController.class, 30000);
        Document doc = null;
        for (long end = System.currentTimeMillis() + 15000; doc == null && System.currentTimeMillis() < end; ) {
            runner.step();
            for (Document d : DocumentManager.sharedManager().documents())
                if ("Edition 1".equals(d.name()))
                    doc = d;
        }
        assertNotNull("Edition 1 listed", doc);
        PPDocumentUtils.download(doc, PPDocumentUtils.RequestedBy.User);
        for (long end = System.currentTimeMillis() + 30000; !PPDocumentUtils.isDownloaded(doc) && System.currentTimeMillis() < end; )
            runner.step();
        assertTrue("downloaded, state " + doc.state(), PPDocumentUtils.isDownloaded(doc));

        ((AppDelegate) Application.delegate()).openDocument(doc);
        DocumentViewController screen = runner.runUntil(DocumentViewController.class, 30000);
        PPPagedDocControlWithSynopsis control = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; runner.step()) {
            control = AppRunner.find(screen.getWindow().getDecorView(), PPPagedDocControlWithSynopsis.class);
            if (control != null && control.dataSource() != null && control.getWidth() > 0)
                break;
        }
        assertNotNull("picker-mode page control", control);
        assertNotNull("data source opened", control.dataSource());
        return control;
    }

    private static ShadowWebView.LoadDataWithBaseURL lastLoad(PagedDocControl control) {
        return Shadows.shadowOf(control.mainWebView).getLastLoadDataWithBaseURL();
    }

    // Runs the main loop for a while, drawing the window after each turn as a display would.
    private void runDrawn(View view, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Screens.waitDrawn(runner, (Activity) view.getContext(), millis + 5000, () -> "", () -> System.currentTimeMillis() > end);
    }

    // Taps the thumb this many thumbs from the strip's middle.
    private static void tap(PPPagedDocThumbnailControl strip, int thumbs) {
        float x = strip.getWidth() / 2f + thumbs * strip.fullWidth();
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, strip.getHeight() / 2f, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, strip.getHeight() / 2f, 0));
    }

    // Drags the strip by this many thumbs (to later thumbs for a positive count) and lets go without a fling.
    private void drag(PPPagedDocThumbnailControl strip, float thumbs) throws Exception {
        float x = strip.getWidth() / 2f, y = strip.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, x - i * thumbs * strip.fullWidth() / 10, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, x - thumbs * strip.fullWidth(), y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 1010, MotionEvent.ACTION_UP, x - thumbs * strip.fullWidth(), y, 0));
    }

    // Zoomed out, the page's title and summary read once below the strip, no shown text over another there (the
    // actions view's buttons, placed by it, aside).
    private static void assertNamedOnceBelow(View strip, String title, String summary) {
        android.graphics.Rect band = new android.graphics.Rect();
        strip.getGlobalVisibleRect(band);
        List<android.graphics.Rect> texts = new ArrayList<android.graphics.Rect>();
        int titles = 0, summaries = 0;
        for (TextView text : Screens.all(strip.getRootView(), TextView.class, new ArrayList<TextView>())) {
            android.graphics.Rect at = new android.graphics.Rect();
            if (!text.isShown() || text.getText().length() == 0 || !text.getGlobalVisibleRect(at))
                continue;
            titles += text.getText().toString().contains(title) ? 1 : 0;
            summaries += text.getText().toString().contains(summary) ? 1 : 0;
            if (at.top < band.bottom || text instanceof Button)
                continue;
            for (android.graphics.Rect other : texts)
                assertFalse(text.getText() + " over another text", android.graphics.Rect.intersects(at, other));
            texts.add(at);
        }
        assertEquals(title, 1, titles);
        assertEquals(summary, 1, summaries);
    }

    @Test
    public void readsAnEditionPageByPage() throws Exception {
        ContentServer server = TestContent.startServer();
        try {
            PPPagedDocControlWithSynopsis control = openEdition();

            // first page shown live, read from the downloaded copy
            assertEquals(2, control.numberOfPages());
            assertEquals(0, control.pageNumber());
            assertEquals(View.VISIBLE, control.getVisibility());
            assertEquals(0, ((Number) control.mainWebView.getTag()).intValue());
            assertTrue(lastLoad(control).baseUrl, lastLoad(control).baseUrl.startsWith("file:") && lastLoad(control).baseUrl.endsWith("/ed1/p1.html"));
            assertTrue(lastLoad(control).data, lastLoad(control).data.contains("Page 1."));
            // the app's body classes are put into the page before it loads
            assertTrue(lastLoad(control).data, lastLoad(control).data.contains("pp-is-android"));
            // its script may not read other local files, nor any other origin
            assertFalse(control.mainWebView.getSettings().getAllowFileAccessFromFileURLs());
            assertFalse(control.mainWebView.getSettings().getAllowUniversalAccessFromFileURLs());

            // a tap on a link to the next page goes to the delegate (DocumentViewController), which moves there
            URL next = control.dataSource().urlForPageNumber(1);
            assertFalse(control.webViewShouldStartLoadWithRequest(control.mainWebView, new URLRequest(next), 0));
            runner.runFor(300);
            assertEquals(1, control.pageNumber());
            assertTrue(lastLoad(control).data, lastLoad(control).data.contains("Page 2."));

            // a link out of the edition is the delegate's: the app opens it in its browser screen, the page stays
            URL outside = new URL("https://example.invalid/story.html");
            assertFalse(control.webViewShouldStartLoadWithRequest(control.mainWebView, new URLRequest(outside), 0));
            Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (opened == null)
                opened = Shadows.shadowOf((Activity) control.getContext()).getNextStartedActivity();
            assertNotNull("link opened", opened);
            assertEquals(BrowserViewController.class.getName(), opened.getComponent().getClassName());
            assertEquals(1, control.pageNumber());

            // back to the first page by its unique token
            PPUniquePageToken first = PPUniquePageToken.uniquePageTokenForPageNumber(0, control.dataSource());
            assertTrue(control.goToPageForUniqueToken(first, false));
            runner.runFor(300);
            assertEquals(0, control.pageNumber());
            assertEquals(first, control.uniqueTokenForCurrentPage());
            assertTrue(lastLoad(control).data, lastLoad(control).data.contains("Page 1."));

            // next page directly
            control.setPageNumber(control.pageNumber() + 1, false);
            runner.runFor(300);
            assertEquals(1, control.pageNumber());

            // zoomed out (the first time), the thumbnail strip lists the edition's pages, its thumbs sized and centred on
            // the page being read, whose title and summary read once below it
            control.setFullPageMode(false, false);
            runDrawn(control, 500);
            assertFalse(control.isFullPageMode());
            PPPagedDocThumbnailControl strip = AppRunner.find((View) control.getParent(), PPPagedDocThumbnailControl.class);
            assertNotNull(strip);
            assertNamedOnceBelow(strip, "Edition 1, page 2", "Page 2 of Edition 1.");
            assertEquals(View.VISIBLE, strip.getVisibility());
            assertEquals(2, strip.numberOfThumbs());
            assertEquals(1f, control.thumbPageNumber(), 0f);
            assertTrue(strip.pageSize().width > 0 && strip.pageSize().height > 0);
            assertEquals(1f, strip.fractionalThumbNumber(), 0.01f);
            control.setFullPageMode(true, false);
            runner.runFor(500);
            assertTrue(control.isFullPageMode());
            assertEquals(View.GONE, strip.getVisibility());

            // the second zoom-out: a thumb tapped (the first page's) turns the reader to it and zooms in; back on the
            // second page and zoomed out again, the strip is centred on it, not carried on by the tap's scroll
            control.setFullPageMode(false, false);
            runner.runFor(500);
            tap(strip, -1);
            runner.runFor(1000);
            assertTrue(control.isFullPageMode());
            assertEquals(0, control.pageNumber());
            control.setPageNumber(1, false);
            runner.runFor(300);
            control.setFullPageMode(false, false);
            runner.runFor(500);
            View decor = control.getRootView();
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            assertEquals(1f, control.thumbPageNumber(), 0f);
            assertEquals(1f, strip.fractionalThumbNumber(), 0.01f);

            // zoomed out, a contents pick (animated) of the first page: the strip and the actions view follow it; then
            // the second page's thumb tapped: the reader reads the second page, not carried back by the pick's move
            PPDocumentActionsView actions = AppRunner.find(decor, PPDocumentActionsView.class);
            assertTrue(control.goToPageForUniqueToken(first, true));
            runDrawn(control, 500);
            assertEquals(0f, control.thumbPageNumber(), 0f);
            assertEquals(0f, strip.fractionalThumbNumber(), 0.01f);
            assertEquals("Edition 1, page 1", actions._titleLabel.getText().toString());
            tap(strip, 1);
            runDrawn(control, 1000);
            assertTrue(control.isFullPageMode());
            assertEquals(1, control.pageNumber());
            assertEquals(control.getWidth(), control.contentOffset().x, 0f);
            assertTrue(lastLoad(control).data, lastLoad(control).data.contains("Page 2."));

            // zoomed out on the first page, the strip dragged by 1.4 thumbs and let go: it rests on the second thumb,
            // a whole thumbPageNumber, and the actions view names that page
            control.setPageNumber(0, false);
            control.setFullPageMode(false, false);
            runDrawn(control, 500);
            drag(strip, 1.4f);
            runDrawn(control, 1500);
            assertEquals(1f, control.thumbPageNumber(), 0f);
            assertEquals("Edition 1, page 2", actions._titleLabel.getText().toString());
            control.setFullPageMode(true, false);
            runner.runFor(500);

            // swiped back to the first page and back pressed in the swipe's last frames (the page in place, its move
            // not yet ended, drawn every 16 ms): the strip and the actions view name the page in view; the second
            // page's thumb tapped then turns the reader to it
            long now = SystemClock.uptimeMillis();
            float y = control.getHeight() / 2f;
            control.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, control.getWidth() * 0.2f, y, 0));
            for (int i = 1; i <= 5; i++)
                control.dispatchTouchEvent(MotionEvent.obtain(now, now + 16 * i, MotionEvent.ACTION_MOVE, control.getWidth() * (0.2f + 0.08f * i), y, 0));
            control.dispatchTouchEvent(MotionEvent.obtain(now, now + 96, MotionEvent.ACTION_UP, control.getWidth() * 0.6f, y, 0));
            Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
            for (int i = 0; i < 100 && !(control.pageNumber() == 1 && control.fractionalPaneNumber() == 0f); i++) {
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
                decor.draw(frame);
            }
            assertEquals("move running", 1, control.pageNumber());
            ((Activity) control.getContext()).onBackPressed();
            runDrawn(control, 500);
            assertFalse(control.isFullPageMode());
            assertEquals(0f, strip.fractionalThumbNumber(), 0.01f);
            assertEquals("Edition 1, page 1", actions._titleLabel.getText().toString());
            tap(strip, 1);
            runDrawn(control, 1000);
            assertEquals(1, control.pageNumber());

            // in single-edition mode a thumbnail control is the navigator: it lists the pages, follows the page
            // and a page picked on it is shown
            PagedDocThumbnailControl navigator = new PagedDocThumbnailControl(control.getContext());
            navigator.setVisibility(View.GONE);
            ViewGroup container = (ViewGroup) control.getParent();
            PPViewUtils.addSubview(container, navigator, new Rect(0, 0, container.getWidth(), 150), 10);
            navigator.setPageSeparation(10);
            navigator.setPortraitSize(new Size(90, 120));
            navigator.setLandscapeSize(new Size(120, 90));
            control.setNavigator(navigator);
            assertEquals(2, navigator.numberOfPages());
            assertEquals(1, navigator.pageNumber());
            assertSame(control.imageStore(), navigator.dataSource());
            navigator.setPageNumber(0);
            navigator.sendActionsForControlEvents(2);
            assertEquals(0, control.pageNumber());
            control.setNavigator(null);
            container.removeView(navigator);

            // a page past the end, by number, by move or by a token of no page, leaves the page as it is
            control.setPageNumber(5, false);
            assertFalse(control.moveToPageNumber(2, null, false));
            assertFalse(control.moveToPageNumber(-1, null, false));
            Dictionary missing = new Dictionary();
            missing.setObject(new URL("http://127.0.0.1:8089/editions/ed1/nowhere.html"), DictionaryDataSource.URL);
            ArrayList<Dictionary> pages = new ArrayList<Dictionary>();
            pages.add(missing);
            PPUniquePageToken foreign = PPUniquePageToken.uniqueURLPageTokenForPageNumber(0, new DictionaryDataSource().initWithDictionaries(pages));
            assertFalse(control.goToPageForUniqueToken(foreign, false));
            runner.runFor(300);
            assertEquals(0, control.pageNumber());

            // zoomed out, the pages gone (no data source), full page mode asked for: the control is back at full size,
            // the strip gone and touch on
            control.setFullPageMode(false, false);
            runner.runFor(500);
            control.setDataSource(null);
            control.setFullPageMode(true, false);
            assertTrue(control.isFullPageMode());
            assertEquals(1f, control.getScaleX(), 0f);
            assertEquals(0f, control.getTranslationY(), 0f);
            assertEquals(View.GONE, strip.getVisibility());
            assertTrue(control.mainWebView.isUserInteractionEnabled());

            // an edition with no pages, opened as DocumentViewController does (clear, then open): no page, the
            // control hidden and the cover shown; it is not held in full page mode, and stays hidden zoomed out
            control.setDataSource(null);
            control.setImageStore(null);
            control.setDataSource(new DictionaryDataSource().initWithDictionaries(new ArrayList<Dictionary>()));
            runner.runFor(300);
            assertEquals(0, control.numberOfPages());
            assertEquals(-1, control.pageNumber());
            assertEquals(View.GONE, control.getVisibility());
            assertEquals(View.VISIBLE, control.coverView().getVisibility());
            assertEquals("", lastLoad(control).data);
            control.setFullPageMode(false, false);
            assertFalse(control.isFullPageMode());
            assertEquals(View.GONE, control.getVisibility());
            assertEquals(View.VISIBLE, control.coverView().getVisibility());
            assertFalse(control.moveToPageNumber(0, null, false));
        } finally {
            server.stop();
        }
    }
}
