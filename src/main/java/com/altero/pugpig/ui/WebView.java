/*
 * Extends the platform web view to load HTML strings against a base URL, route link taps to a
 * WebViewDelegate, and serve matching requests from PugpigURLCacheProtocol. The delegate hears
 * that a load finished only once the content has drawn: a visual-state callback on API 23+, a
 * picture listener below that, or a 500 ms timeout. Those three paths share delegateRunnable, and
 * whichever runs first clears it. JavaScript can be evaluated synchronously: the caller's thread
 * pumps its own message queue until a shared ConditionVariable opens, and a stack of result slots
 * supports nested calls. Calls to bringToFront are held back until rendering looks finished, using
 * invalidate timing on API 19+ and an idle handler below. The same class also limits scrolling and
 * touches, hosts full-screen custom views and animates zoom.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;

/**
 * Implements MessageQueue.IdleHandler so that queueIdle runs whenever the UI thread's queue goes
 * idle, between onAttachedToWindow and onDetachedFromWindow.
 */
public class WebView extends android.webkit.WebView implements MessageQueue.IdleHandler {

    /**
     * All three constructors are package-private and end in initControl, so every instance gets
     * the same settings, clients and reflective hooks.
     */
    WebView(Context context) {
        super(context);

        initControl();
    }

    WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initControl();
    }

    WebView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);

        initControl();
    }

    private WebViewDelegate delegate;
    /**
     * Deferred "did finish load" notification. It is non-null only between onPageFinished and the
     * first of its three triggers, and isLoading() also reports true during that window.
     */
    private Runnable delegateRunnable;
    /**
     * Set by loadHTMLString and cleared by onPageFinished or stopLoading. While it is true,
     * touches are swallowed and only pugpig: links reach the delegate.
     */
    private boolean isLoading;
    /**
     * Opened when a JavaScript result arrives. It is shared by nested evaluations, and the
     * outermost one sets it back to null when it returns.
     */
    private ConditionVariable jsEventWait;
    /**
     * Stack of result slots, one per evaluation in progress. A result is always written into the
     * top slot, which belongs to the innermost waiting call.
     */
    private ArrayList<String> pendingJsResults = new ArrayList<String>(4);

    protected boolean scrollEnabled;
    protected boolean pagingEnabled;
    protected boolean userInteractionEnabled = true;

    /**
     * True from bringToFront until the deferred super.bringToFront runs or the view is detached.
     * Touch events are consumed while it is set.
     */
    private boolean pendingBringToFront = false;
    private Runnable pendingBringToFrontFallback = null;
    private Runnable pendingBringToFrontAction = null;
    /**
     * Lets the first pre-19 bring-to-front run its one-off body style toggle.
     */
    private boolean firstBringToFront = true;
    private boolean pictureListenerActive = false;
    /**
     * Raised only while delegateRunnable is run by a draw signal, so the runnable can tell a real
     * draw from the 500 ms timeout.
     */
    private boolean snapshotSettled = false;

    protected String activeBaseURLString = null; // used to prevent receiving old onPageFinished
    private WebViewCustomViewDelegate webViewCallback = null;

    /**
     * Longest recent gap between invalidate calls, in ms, while a bring-to-front is pending.
     * invalidate() uses it to predict when drawing has stopped.
     */
    private long pendingBringToFrontInvalidateGap = 0;
    private long pendingBringToFrontFirstInvalidate = 0;
    private long pendingBringToFrontLastInvalidate = 0;

    /**
     * Colour last set through setBackgroundColor. avoidBlankScreen restores it after its temporary
     * swap.
     */
    private int backgroundColor = Color.WHITE;

    /**
     * Marks scroll changes that come from scrollTo, which onScrollChanged always accepts.
     */
    private boolean inScrollTo = false;
    private boolean inOverScroll = false;

    /**
     * Scale recorded the first time zoom is queried; zero means not yet recorded. zoomScale and
     * isZoomActive measure against it.
     */
    private float initialZoomScale = 0;
    private ScrollView2D scrollViewParent = null;
    private int startZoomX = 0;
    private boolean activeZoomState = false;
    /**
     * Last accepted scroll position. onScrollChanged snaps back to it when a scroll is not
     * accepted.
     */
    private int lastScrollX = 0;
    private int lastScrollY = 0;

    /**
     * True once the current gesture has been claimed as a vertical drag, after which horizontal
     * movement is pinned.
     */
    private boolean trackingTouches = false;
    private Point startTouch = new Point();
    private int touchSlop;

    // Tracks for onPageFinished
    protected static int loadKey = 0;

    // Field for tracking selection
    private Field rSelectingText;
    /**
     * Holds the reflected provider fields used by isSelectionInProgress. Each stays null when the
     * field is absent.
     */
    private Field rSelectionStarted;
    /**
     * Result of the hidden getWebViewProvider call, or null when it is unavailable. Later
     * reflective lookups fall back to the WebView itself when this is null.
     */
    private Object rWebViewProvider;

    /**
     * Runs once per instance from the constructors. It wires up reflection, settings, clients and
     * colours before any content loads.
     */
    private void initControl() {

        // Enable webcontents debugging for debuggable apps
        if (Build.VERSION.SDK_INT >= 19) {
            Context context = getContext();
            if (context != null) {
                Context applicationContext = context.getApplicationContext();
                if (applicationContext != null) {
                    // WebContents debugging is switched on only when the application's own flags
                    // mark it debuggable.
                    int appFlags = applicationContext.getApplicationInfo().flags;
                    if ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    {
                        // Enable debugger for WebView
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                }
            }
        }

        // Requests no dedicated layer, so the view draws directly into its parent.
        setLayerType(View.LAYER_TYPE_NONE, null);

        // Buried WebView state
        //
        // The provider holds private selection state (mSelectingText and mSelectionStarted) that
        // isn't exposed anywhere. We look it up by reflection so touch handling can tell whether
        // a text selection is underway.

        try {
            // Hidden method on the platform WebView. Any of the three reflective failures leaves
            // the provider null.
            Method method = android.webkit.WebView.class.getDeclaredMethod("getWebViewProvider");
            rWebViewProvider = method.invoke(this);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            rWebViewProvider = null;
        }

        // Wrap the private handler so that message 113 is dropped
        try {

            // The private handler is looked up on the provider when there is one, otherwise on the
            // WebView class itself.
            Class clazz = (rWebViewProvider != null) ? rWebViewProvider.getClass() : android.webkit.WebView.class;
            Object stbObject = (rWebViewProvider != null) ? rWebViewProvider : this;

            Field f = clazz.getDeclaredField("mPrivateHandler");
            f.setAccessible(true);

            // Swaps in a wrapper that forwards every message to the original handler except one
            // message code. Nothing is replaced when the field is null, and any exception leaves
            // the original in place.
            final Handler originalHandler = (Handler)f.get(stbObject);
            if (originalHandler != null) {
                final Handler stbHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Messages with what == 113 are dropped. Everything else is handled by the
                        // original handler, on the thread the new handler was created on.
                        if (msg.what == 113) {
                            return;
                        }
                        originalHandler.handleMessage(msg);
                    }
                };
                f.set(stbObject, stbHandler);
            }

        } catch (Exception e) {
            // Do nothing
        }

        // Selection finding
        scrollEnabled = true;
        // pagingEnabled is only stored here and read back by isPagingEnabled.
        pagingEnabled = false;
        initSelectionTracking();

        // Device-scaled distance that a vertical drag must exceed before onTouchEvent claims the
        // gesture.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // Never bounce
        setOverScrollMode(OVER_SCROLL_NEVER);

        // Frontend
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Installs the inner WebViewClient, which handles link routing, cache interception and the
        // deferred finish notification.
        setWebViewClient(new WebViewClient());
        if (Build.VERSION.SDK_INT < 19) {
            // Before API 19, the initial scale is fixed at 100 percent.
            setInitialScale(100);
        }

        // Overview mode, wide viewport and zoom are all off by default. setZoomEnabled can turn
        // zoom back on later.
        getSettings().setLoadWithOverviewMode(false);
        getSettings().setUseWideViewPort(false);
        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);
        getSettings().setDisplayZoomControls(false);
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        if (Build.VERSION.SDK_INT >= 23) {
            // API 23+ lets the view pre-raster while it is offscreen, so content is ready when it
            // is shown.
            getSettings().setOffscreenPreRaster(true);
        }

        getSettings().setPluginState(WebSettings.PluginState.ON);
        // Chrome client that logs console messages and forwards custom (full-screen) views.
        // Returning false from onConsoleMessage keeps the default console handling.
        setWebChromeClient(new WebChromeClient()
        {
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Helper.Log("Web console %s - %s (line %d) - %s", cmsg.messageLevel().name(), cmsg.sourceId(), cmsg.lineNumber(), cmsg.message());
                return false;
            }

            // Both onShowCustomView overloads tell webViewCallback first and then show the view.
            // Hiding runs the other way round: the view is removed before the callback hears about
            // it.
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                if (webViewCallback != null) {
                    webViewCallback.onShowCustomView(view, callback);
                }
                showCustomView(view, callback);
            }

            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (webViewCallback != null) {
                    webViewCallback.onShowCustomView(view, callback);
                }
                showCustomView(view, callback);
            }

            public void onHideCustomView() {
                hideCustomView();
                if (webViewCallback != null) {
                    webViewCallback.onHideCustomView();
                }
            }

        });


        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setScrollbarFadingEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(true);

        // Javascript evaluation
        if (Build.VERSION.SDK_INT < 19) {
            // Define local class used to forward callback javascript requests back to our main interface
            addJavascriptInterface(new JavaScriptForwarder(this),
                    "PugpigAndroid");
        }

        // Goes through the override below, so backgroundColor is recorded as white too.
        setBackgroundColor(Color.WHITE);
        setDrawingCacheBackgroundColor(Color.WHITE);
    }

    /**
     * The lookup is skipped when a previous call already succeeded or there is no provider. If
     * only mSelectingText is found, rSelectionStarted stays null and isSelectionInProgress reports
     * false.
     */
    private void initSelectionTracking() {
        if (rSelectingText == null && rWebViewProvider!= null) {
            try {
                rSelectingText = rWebViewProvider.getClass().getDeclaredField("mSelectingText");
                rSelectingText.setAccessible(true);
                rSelectionStarted = rWebViewProvider.getClass().getDeclaredField("mSelectionStarted");
                rSelectionStarted.setAccessible(true);
            } catch (NoSuchFieldException e) {
                // Selection tracking stays unavailable
            }
        }
    }

    @Override
    public void destroy() {

        // Any custom view is torn down first, which restores the window's UI flags and orientation
        // before the web view is destroyed.
        hideCustomView();
        // Make sure we remove the view from the parent
        ViewParent p = this.getParent();

        // removeViewInLayout detaches the view without requesting a new layout pass from the
        // parent.
        if (p != null && ViewGroup.class.isAssignableFrom(p.getClass())) {
            ViewGroup vg = (ViewGroup)p;
            vg.removeViewInLayout(this);
        }

        super.destroy();
    }

    /**
     * Besides stopping the load, this resets loading state, drops webViewCallback and cancels any
     * queued finish notification. As a result, a later onPageFinished for this content returns at
     * its first check.
     */
    public void stopLoading() {
        super.stopLoading();
        isLoading = false;
        webViewCallback = null;
        if (delegateRunnable != null && getHandler() != null) {
            getHandler().removeCallbacks(delegateRunnable);
            delegateRunnable = null;
        }
        if (activeBaseURLString != null) {
            // Stop any final rendering at once
            activeBaseURLString = null;
            // Clearing activeBaseURLString before loading about:blank matters. With isLoading
            // already false, the blank page's onPageFinished is ignored and never reaches the
            // delegate.
            loadUrl("about:blank");
        }
        scrollTo(0, 0);
        invalidate();
        clearAnimation();
        destroyDrawingCache();
        clearDisappearingChildren();
        // Clears internal rendering state so the view can be reused for another load.
        resetWebViewRendering();
    }

    /**
     * Best-effort and reflective. It posts an empty message with code 7 to the WebView's private
     * handler, then clears m_skipDrawFlag on the provider's mWebViewCore. Any missing field or
     * null value is swallowed.
     */
    private void resetWebViewRendering() {

        try {
            Field f = android.webkit.WebView.class.getDeclaredField("mPrivateHandler");
            f.setAccessible(true);
            Handler h = (Handler) f.get(this);
            h.sendEmptyMessage(7);

        } catch (Exception e) {
            // Try to reset it - nothing to do about it here anyhow
        }

        // Clear the provider core's skipDraw flag where it exists
        if (rWebViewProvider != null) {
            try {
                Field f = rWebViewProvider.getClass().getDeclaredField("mWebViewCore");
                f.setAccessible(true);
                Object oCore = f.get(rWebViewProvider);
                if (oCore != null) {
                    Field fDrawSkip = oCore.getClass().getDeclaredField("m_skipDrawFlag");
                    fDrawSkip.setAccessible(true);
                    fDrawSkip.setBoolean(oCore, false);
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // The state will be weird but that's all
            }
        }
    }

    /**
     * Records the colour before applying it, so avoidBlankScreen can put it back.
     */
    public void setBackgroundColor(int color) {

        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    /**
     * Briefly switches to a different background value through super, which leaves backgroundColor
     * untouched. The recorded colour is restored on the next turn of the UI thread.
     */
    private void avoidBlankScreen() {
        // Briefly swap the background colour to force a redraw
        super.setBackgroundColor(1);

        post(new Runnable() {
            @Override
            public void run() {
                // reset background color back to its true representation
                WebView.super.setBackgroundColor(WebView.this.backgroundColor);
            }
        });
    }

    /**
     * Performs the held-back super.bringToFront once and cancels any queued action. The fallback
     * may still fire later, but it finds pendingBringToFront false and does nothing.
     */
    private void rendered() {

        if (pendingBringToFront) {

            super.bringToFront();
            pendingBringToFront = false;
            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }
            pendingBringToFrontAction = null;
        }
    }

    // This block of code deals with the fact that in API >= 19 we have no idea when the WebView has
    // actually rendered. As an answer to that we have the pendingBringToFrontAction which
    // requires knowledge about when invalidate runs. For this we need to override a load of methods.
    //
    // A brief explanation in major changes is given below:
    //
    // invalidate - calls super().invalidate() and reschedules pendingBringToFrontAction - which moves the view
    //              forwards.
    // bringToFront - (API >= 19 portion) starts tracking invalidate intervals;
    //                schedules a fallback timeout of 1s to bring the view forward.
    // queueIdle - (API < 19 portion) if the bringToFront is active and no pendingBringToFrontAction
    //             then schedule it for 50ms

    @Override
    public void invalidate() {

        // On API 19+, each invalidate during a pending bring-to-front re-arms the action. The view
        // therefore comes forward only once invalidates pause for longer than the predicted gap.
        super.invalidate();

        if (Build.VERSION.SDK_INT >= 19 && pendingBringToFront) {

            long now = System.currentTimeMillis();
            // latest is the time since the previous invalidate, and total is the time since
            // bringToFront started tracking.
            long latest = now - pendingBringToFrontLastInvalidate;
            long total = now - pendingBringToFrontFirstInvalidate;

            pendingBringToFrontLastInvalidate = now;

            // We want to get an idea for invalidate calls so we can predict when the
            // next one might run on (if any).

            if (total > 100 && latest > pendingBringToFrontInvalidateGap && latest < 200) {
                pendingBringToFrontInvalidateGap = latest;
            }

            long wait = pendingBringToFrontInvalidateGap;
            // The compound assignment truncates back to long. For example, a 70 ms gap gives a 105
            // ms wait.
            wait *= 1.5f; // 50% more than the heuristic

            // A gap of 0 (nothing learned yet) gives the 200 ms ceiling.
            if (wait <= 0 || wait > 200) {
                // Ceiling
                wait = 200;
            }

            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }

            pendingBringToFrontAction = new Runnable() {
                @Override
                public void run() {
                    pendingBringToFrontAction = null;
                    if (pendingBringToFront) {
                        rendered();
                    }
                }
            };

            // The newest action replaces the previous one, so only the last scheduled wait can
            // bring the view forward.
            postDelayed(pendingBringToFrontAction, wait);
        }
    }

    /**
     * Holds the real bringToFront back until the content looks rendered. Both branches cancel
     * earlier actions and fallbacks, set pendingBringToFront, and schedule a 1 s fallback.
     */
    @Override
    public void bringToFront() {

        if (Build.VERSION.SDK_INT >= 19) {

            pendingBringToFrontLastInvalidate = pendingBringToFrontFirstInvalidate = System.currentTimeMillis();
            // Resets the invalidate statistics for this bring-to-front, so gaps from an earlier
            // one are not reused.
            pendingBringToFrontInvalidateGap = 0;

            if (pendingBringToFrontFallback != null) {
                removeCallbacks(pendingBringToFrontFallback);
            }

            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }
            pendingBringToFrontAction = null;

            pendingBringToFront = true;

            pendingBringToFrontFallback = new Runnable() {

                @Override
                public void run() {

                    // Fallback
                    pendingBringToFrontFallback = null;
                    if (pendingBringToFront) {
                        Helper.Log("BringToFront: FALLBACK");
                        rendered();
                    }
                }
            };

            // On API 19+, the fallback brings the view forward after 1 s even if invalidates keep
            // arriving.
            postDelayed(pendingBringToFrontFallback, 1000);

            // Try and stop a potential white flash
            avoidBlankScreen();

        } else {

            if (pendingBringToFrontFallback != null) {
                removeCallbacks(pendingBringToFrontFallback);
            }

            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }
            pendingBringToFrontAction = null;

            pendingBringToFront = true;

            pendingBringToFrontFallback = new Runnable() {

                @Override
                public void run() {
                    // Fallback
                    pendingBringToFrontFallback = null;
                    if (pendingBringToFront) {
                        queueIdle();
                    }
                }
            };

            // Below API 19, the fallback does not bring the view forward itself. It calls
            // queueIdle, which schedules the 50 ms action.
            postDelayed(pendingBringToFrontFallback, 1000);

            // Ensure we pass through the UI thread
            post(new Runnable() {
                @Override
                public void run() {
                    //We don't render on an old Android, so we don't need to do anything here
                }
            });

            // Only the first pre-19 bring-to-front per instance runs the toggle. Below API 19 each
            // script evaluation blocks while pumping messages.
            if (firstBringToFront) {
                firstBringToFront = false;
                if (Build.VERSION.SDK_INT < 19) {
                    // Clumsy hack to work around clear:both page headers messing up with layering when
                    // running in stale webviews.
                    evaluateJavaScriptFromString("document.body.style.clear = 'both'", null);
                    evaluateJavaScriptFromString("document.body.style.clear = ''", null);
                }
            }
        }
    }

    // END block

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {

        this.userInteractionEnabled = userInteractionEnabled;
    }

    public boolean isUserInteractionEnabled() {

        return userInteractionEnabled;
    }

    public boolean isBringingToFront() {

        return pendingBringToFront;
    }

    /**
     * Also true while the finish notification is still waiting for a draw signal or its timeout.
     */
    public boolean isLoading() {

        return isLoading || delegateRunnable != null;
    }

    public void onPause() {

        super.onPause();
    }

    public void onResume() {

        super.onResume();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registers on the queue of the attaching thread. The matching removal is in
        // onDetachedFromWindow.
        Looper.myQueue().addIdleHandler(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Detaching abandons any pending bring-to-front: the flag is cleared and both runnables
        // are cancelled. The picture listener is left as it is.
        Looper.myQueue().removeIdleHandler(this);

        pendingBringToFront = false;
        if (pendingBringToFrontFallback != null) {
            removeCallbacks(pendingBringToFrontFallback);
            pendingBringToFrontFallback = null;
        }
        if (pendingBringToFrontAction != null) {
            removeCallbacks(pendingBringToFrontAction);
            pendingBringToFrontAction = null;
        }
    }

    /**
     * Always returns true, so the idle handler stays registered. It only acts below API 19, and
     * only when a bring-to-front is pending, no action is queued yet, and the view has a parent.
     */
    @Override
    public boolean queueIdle()
    {
        if (Build.VERSION.SDK_INT < 19) {
            if (pendingBringToFront && pendingBringToFrontAction == null && getParent() != null) {

                pendingBringToFrontAction = new Runnable() {
                    public void run() {

                        if (pendingBringToFront) {
                            // At run time, the bring-to-front happens only if it is still pending
                            // and the view is still attached. Either way the state is then cleared
                            // and the picture listener removed.
                            if (pendingBringToFrontAction != null && getParent() != null) {
                                WebView.super.bringToFront();

                                invalidate();
                                getParent().requestLayout();
                            }
                        }

                        pendingBringToFront = false;
                        pendingBringToFrontAction = null;
                        stopPictureListener();
                    }
                };

                postDelayed(pendingBringToFrontAction, 50);
            }
        }
        return true;
    }

    /// Snapshot

    WebView initWithFrame(Rect frame)
    {
        // Sets the frame through ViewUtils and returns this so the call can be chained after
        // construction.
        ViewUtils.setViewFrame(this, frame);
        return this;
    }

    /**
     * Returns null when the view has no size, the bitmap cannot be created or, below API 19, no
     * picture is captured. The bitmap starts white so transparent areas don't come out empty.
     */
    public Bitmap getImageFromView() {

        if (getWidth() > 0 && getHeight() > 0) {

            Bitmap bitmap = BitmapUtils.createBitmap(getWidth(), getHeight(), BitmapUtils.preferredConfig);
            if (bitmap != null) {

                Canvas canvas = new Canvas(bitmap);
                if (Build.VERSION.SDK_INT >= 19) {
                    canvas.clipRect(0, 0, getWidth(), getHeight());
                    canvas.drawColor(Color.WHITE);
                    draw(canvas);
                    return bitmap;
                } else {
                    // Below API 19, the captured picture is in unscaled content units, so the
                    // canvas is scaled by getScale before drawing.
                    Picture p = capturePicture();
                    if (p != null) {
                        float s = getScale();
                        canvas.scale(s, s);
                        canvas.clipRect(0, 0, getWidth(), getHeight());
                        canvas.drawColor(Color.WHITE);
                        canvas.drawPicture(p);
                        return bitmap;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Captures a region the size of rect, starting at rect.origin.x. It has the same null cases as
     * getImageFromView.
     */
    public Bitmap getImageFromViewInRect(Rect rect) {

        if (getWidth() > 0 && getHeight() > 0) {

            Bitmap bitmap = BitmapUtils.createBitmap(rect.size.width, rect.size.height, BitmapUtils.preferredConfig);
            if (bitmap != null) {

                Canvas canvas = new Canvas(bitmap);
                if (Build.VERSION.SDK_INT >= 19) {

                    canvas.clipRect(0.0f, 0.0f, rect.size.width, rect.size.height);
                    canvas.drawColor(Color.WHITE);
                    // Shifting left by origin.x places that view column at bitmap x = 0. For
                    // example, origin.x 300 with width 200 captures view columns 300 to 500.
                    canvas.translate(-rect.origin.x, 0);
                    draw(canvas);
                    return bitmap;

                } else {

                    Picture p = capturePicture();
                    if (p != null) {
                        float s = getScale();
                        canvas.scale(s, s);
                        canvas.clipRect(0.0f, 0.0f, rect.size.width, rect.size.height);
                        canvas.drawColor(Color.WHITE);
                        // The translate comes after the scale, so the offset is divided by s. With
                        // s = 2 and origin.x 300, the picture shifts 150 units, which is 300
                        // pixels.
                        canvas.translate(-rect.origin.x / s, 0);
                        canvas.drawPicture(p);
                        return bitmap;
                    }
                }
            }
        }
        return null;
    }


    /// Evaluate Javascript

    private String escapeJavaScriptStringForEval(String script) {

        // escape backslashes, quotes (") and newlines
        script = script.replaceAll("\\\\","\\\\\\\\");
        // Quotes are escaped after backslashes so the backslashes added here aren't doubled again.
        // For example, a"b\c becomes a\"b\\c.
        script = script.replaceAll("\"","\\\\\"");
        // Newlines become a literal \n so the whole script fits inside the one-line eval("...")
        // string in the javascript: URL.
        script = script.replaceAll("\\n", "\\\\n");

        return script;
    }

    /**
     * Synchronous evaluation. It pushes a result slot, starts the script, pumps this thread's
     * messages until jsEventWait opens, then pops and returns the slot. It can be re-entered from
     * a message dispatched during the wait.
     */
    public String stringByEvaluatingJavaScriptFromString(final String script) {

        long startTime = System.currentTimeMillis();

        // If another evaluation is already waiting, let it finish first while pumping messages
        if (jsEventWait != null) {
            // A nested call first waits for the outer evaluation's result, so the outer slot is
            // filled before a new one is pushed on top.
            blockWithMessagePump();
        }

        // We set with empty first, so that reentrant blocks understand not to bother
        // much
        pendingJsResults.add("");

        if (jsEventWait == null) {
            // A fresh closed condition is created for the outermost call. A nested call re-closes
            // the shared one so it waits for its own result.
            jsEventWait =  new ConditionVariable(false);
        } else {
            jsEventWait.close();
        }

        if (Build.VERSION.SDK_INT >= 19) {

            evaluateJavascript(script, new android.webkit.ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                    // A JavaScript null or undefined result, reported as the text "null", is
                    // returned as an empty string.
                    if (s == null ||s.contentEquals("null")) {
                        s = "";
                    }

                    // evaluateJavascript reports a JSON encoding, and the lenient reader decodes
                    // scalar values. For example, "\"hi\"" gives hi and 42 gives "42". Objects and
                    // arrays are left as their raw JSON text.
                    JsonReader r = new JsonReader(new StringReader(s));
                    r.setLenient(true);

                    try {
                        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
                            s = s.substring(1, s.length() - 1);
                        }
                        if (r.peek() == JsonToken.NULL) {
                            // Fallthrough
                        }
                        else if (r.peek() == JsonToken.STRING || r.peek() == JsonToken.NUMBER) {
                            s = r.nextString();
                            if (s == null) {
                                s = "";
                            }
                        }
                    } catch (IOException e) {
                        Helper.Log("Webview evaluateJavascript onReceiveValue: %s -> %s (error: %s)", script, s, e.getMessage());
                    } finally {
                        // Close the reader
                        try {
                            r.close();
                        } catch (IOException e) {
                            // Nothing much to do about it
                        }
                    }
                    // The top slot belongs to this call, because a nested call has already popped
                    // its own slot by then.
                    pendingJsResults.set(pendingJsResults.size() - 1, s);
                    jsEventWait.open();
                }
            });

        } else {

            // Below API 19 the script runs through a javascript: URL. The JavaScriptForwarder
            // bridge writes the result or error text into the top slot and opens the condition.
            String evalUrl = String.format(
                    "javascript:try { PugpigAndroid.forwardJSResult(eval(\"%s\")); } catch(e) { PugpigAndroid.forwardJSError(e.toString()); }",
                    escapeJavaScriptStringForEval(script));

            // The result comes back through the JavaScriptForwarder, which opens the condition variable
            loadUrl(evalUrl);
        }

        // Switching back into emulated UI block
        blockWithMessagePump();

        // If we're called reentrantly, fetch the correct result off the array
        String ret = pendingJsResults.remove(pendingJsResults.size() - 1);
        // When the outermost evaluation returns, the condition is discarded, so the next call
        // starts with a new one.
        if (pendingJsResults.isEmpty()) {
            jsEventWait = null;
        }

        long timeTaken = System.currentTimeMillis() - startTime;
        // Any evaluation that blocked for more than a second is logged together with its script
        // and result.
        if (timeTaken > 1000) {
            Log.log("WARNING: Slow webview blocking script - ran in %d ms:\n%s\n==>%s", timeTaken, script, ret);
        }
        return ret;
    }

    /**
     * On API 19+ this returns at once, and the callback gets evaluateJavascript's raw JSON-encoded
     * value. Below that it blocks and passes the decoded string from
     * stringByEvaluatingJavaScriptFromString.
     */
    public void evaluateJavaScriptFromString(String jsString, ValueCallback<String> callback) {
        if (Build.VERSION.SDK_INT >= 19) {
            evaluateJavascript(jsString, callback);
        } else {
            // No better support available <sniff>
            String result = stringByEvaluatingJavaScriptFromString(jsString);
            if (callback != null) {
                callback.onReceiveValue(result);
            }
        }
    }

    ///// Embedded event loop
    // Waits for the javascript result while dispatching due messages from this thread's
    // message queue, so work the result depends on can still run.

    void blockWithMessagePump() {

        try {
            // Uses the queue's hidden next(), the head message field and each message's due time.
            // Any reflective failure drops to the plain block at the end.
            MessageQueue q = Looper.myQueue();
            Method mNext = MessageQueue.class.getDeclaredMethod("next");
            mNext.setAccessible(true);
            Field msg = MessageQueue.class.getDeclaredField("mMessages");
            msg.setAccessible(true);
            Field fWhen = Message.class.getDeclaredField("when");
            fWhen.setAccessible(true);

            // Here's the loop
            // Wait briefly, then dispatch the head message if it is due. After a dispatch
            // the next check only waits 1ms; otherwise it waits an extra 10ms.
            boolean waitLonger = true;

            while (true) {

                // A short wait each turn, so a result arriving on another thread ends the loop
                // quickly.
                if (jsEventWait.block(1))
                    return;

                if (waitLonger && jsEventWait.block(10))
                    return;

                // Peeks at the head under the queue's own lock, so next() is called only when a
                // message is already due and won't block.
                synchronized (q) {

                    long now = SystemClock.uptimeMillis();
                    Message nextMsg = (Message) msg.get(q);
                    if (nextMsg == null) {
                        waitLonger = true;
                        continue;
                    }

                    if (now < fWhen.getLong(nextMsg)) {
                        waitLonger = true;
                        continue;
                    }
                }

                // next() removes the due message from the queue. This loop now owns it and must
                // dispatch and recycle it.
                Message nextMsg = (Message) mNext.invoke(q);
                if (nextMsg == null) {
                    waitLonger = true;
                    continue;
                }
                waitLonger = false;

                Handler target = nextMsg.getTarget();
                if (target == null) {
                    // No target is a magic identifier for it being time to stop
                    return;
                }

                // Dispatches on this thread. The handler code may itself call
                // stringByEvaluatingJavaScriptFromString, which is why results use a stack of
                // slots.
                target.dispatchMessage(nextMsg);

                // Recycle
                try {
                    nextMsg.recycle();
                } catch (IllegalStateException e) {
                    // The message may already have been recycled
                }
            }
        } catch (Exception e) {
            // reflection failed; fall back to a plain block
            jsEventWait.block(); // at least don't fall over
        }
    }

    /// Properties
    void setScrollEnabled(boolean scrollEnabled)
    {
        // When false, onScrollChanged pins the vertical offset to 0 and still allows horizontal
        // scrolling.
        this.scrollEnabled = scrollEnabled;
    }


    void setPagingEnabled(boolean pagingEnabled) {

        this.pagingEnabled = pagingEnabled;
    }

    boolean isPagingEnabled() {

        return pagingEnabled;
    }

    /**
     * API 17+ has a public setter. Below that, the runtime settings class is searched for a public
     * method with the same name, and any failure is ignored.
     */
    void setMediaPlaybackRequiresUserAction(boolean requiresAction) {

        WebSettings webSettings = getSettings();
        if (Build.VERSION.SDK_INT >= 17) {

            webSettings.setMediaPlaybackRequiresUserGesture(requiresAction);

        } else {

            // Look for private setter
            try {
                Class webSettingsClass = webSettings.getClass();
                Method setMediaPlaybackRequiresUserGestureMethod = webSettingsClass.getMethod(
                        "setMediaPlaybackRequiresUserGesture", boolean.class);
                setMediaPlaybackRequiresUserGestureMethod.invoke(webSettings, requiresAction);
            } catch (Exception e) {
            }
        }
    }

    void setLocalStorageEnabled(boolean localStorageEnabled) {

        getSettings().setDomStorageEnabled(localStorageEnabled);
    }

    void setDatabaseStorageEnabled(boolean databaseStorageEnabled, String databasePath) {

        // The database path is applied even when database storage is being disabled.
        getSettings().setDatabaseEnabled(databaseStorageEnabled);

        getSettings().setDatabasePath(databasePath);
    }

    /**
     * Cancels a finish notification queued for the previous delegate. Otherwise, because the
     * runnable reads the field when it runs, that notification would reach the new delegate.
     */
    void setDelegate(WebViewDelegate delegate) {

        this.delegate = delegate;

        // Do our logic
        if (delegateRunnable != null && getHandler() != null) {

            getHandler().removeCallbacks(delegateRunnable);
            delegateRunnable = null;
        }
    }

    /**
     * Starts a load and marks it as the active one. onPageFinished accepts only a finish whose URL
     * equals the string stored here.
     */
    void loadHTMLString(String html, URL baseURL) {

        if (html == null) {
            html = "";
        }

        String baseURLString = null;
        if (baseURL != null) {
            if (baseURL.getProtocol().equals("file")) {

                baseURLString = "file://"+baseURL.getFile();

            } else {

                baseURLString = baseURL.toString();

            }
        }

        isLoading = true;
        activeBaseURLString = baseURLString;

        // The static counter is shared by all instances. Each load bumps it, so visual-state
        // callbacks tagged with an older value are ignored.
        loadKey++;
        loadDataWithBaseURL(baseURLString, html, null, null, null);
    }

    // Before API 23 a picture listener tells us when new content has been drawn
    private void startPictureListener() {

        // Below API 23 the listener is installed once. On each new picture, a pending finish
        // notification has its timeout cancelled and runs at once, with snapshotSettled raised.
        if (Build.VERSION.SDK_INT < 23) {

            if (!pictureListenerActive) {

                setPictureListener(new PictureListener() {
                    @Override
                    public void onNewPicture(android.webkit.WebView view, Picture picture) {

                        if (delegateRunnable != null) {

                            if (getHandler() != null) {
                                getHandler().removeCallbacks(delegateRunnable);
                            }
                            snapshotSettled = true;
                            delegateRunnable.run();
                            snapshotSettled = false;
                        }
                    }
                });

                pictureListenerActive = true;
            }
        }
    }

    /**
     * Removes the listener installed by startPictureListener. Its only caller is the pre-19
     * bring-to-front action in queueIdle.
     */
    private void stopPictureListener() {

        if (Build.VERSION.SDK_INT < 23) {

            if (pictureListenerActive) {
                setPictureListener(null);
                pictureListenerActive = false;
            }
        }
    }

    /**
     * Client that sends link taps to the delegate, serves cached resources, and turns
     * page-finished events into the delayed delegate notification.
     */
    private class WebViewClient extends android.webkit.WebViewClient {

        public WebViewClient() {
        }


        /**
         * URLs that fail to parse, or arrive with no delegate set, are loaded by the WebView
         * itself. Handled URLs return true and are passed to the delegate on the main queue.
         */
        public boolean shouldOverrideUrlLoading(final android.webkit.WebView view, String urlString) {

            URL url = URLUtils.URLWithString(urlString);
            boolean pugpigEvent = url != null && url.getProtocol().equals("pugpig");

            if (isLoading && !pugpigEvent) {
                // While loading, only pugpig: URLs are handed to the delegate
                return false;
            }

            if (delegate != null && url != null) {

                final WebView webView = (WebView)view;
                final URL finalURL = url;

                Dispatch.mainQueue().post(new Runnable() {
                    public void run() {
                        // The delegate is checked again when the posted runnable runs, because it
                        // may have been cleared in between.
                        if (delegate != null) {
                            URLRequest request = new URLRequest(finalURL);
                            delegate.webViewShouldStartLoadWithRequest(webView, request, 0);
                        }
                    }
                });

                return true;
            } else {
                return false;
            }
        }

        /**
         * Any URL that PugpigURLCacheProtocol accepts and can answer is served from it. Otherwise,
         * including when it returns null, the default handling applies.
         */
        public WebResourceResponse shouldInterceptRequest (android.webkit.WebView view, String urlString) {

            URL url = URLUtils.URLWithString(urlString);
            if (url != null && PugpigURLCacheProtocol.canInitWithURL(url)) {
                WebResourceResponse wrr = PugpigURLCacheProtocol.responseForURL(url);
                if (wrr != null) {
                    return wrr;
                }
            }

            // Fall-through to default behaviour
            return super.shouldInterceptRequest(view, urlString);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, final String url) {
            // A finish after stopLoading, or a second finish for the same load, returns here
            // because isLoading is already false.
            if (!isLoading) {
                // We've navigated away from the article
                return;
            }

            // Check again that the view is still relevant; when a base URL is set, ignore
            // finishes for any URL other than the active base URL.
            else if (activeBaseURLString != null && !url.equals(activeBaseURLString)) {
                return;
            }

            isLoading = false;

            if (delegate != null) {

                // The picture listener only matters below API 23. On newer levels,
                // startPictureListener does nothing.
                startPictureListener();

                final WebView webView = (WebView)view;

                // Delay notifying the delegate until the content has been drawn
                delegateRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // Reaching this runnable without snapshotSettled means the 500 ms timeout
                        // fired first.
                        if (!snapshotSettled) {
                            Helper.Log("Webview snapshot timed out on %s", url);
                        }

                        delegateRunnable = null;
                        if (delegate != null) {
                            delegate.webViewDidFinishLoad(webView);
                        }
                    }
                };

                if (Build.VERSION.SDK_INT >= 23) {
                    // Tags the callback with the loadKey current at finish time. For example, if
                    // this load used 5 and a new load has bumped the counter to 6, a callback
                    // reporting 5 is dropped.
                    postVisualStateCallback(loadKey, new android.webkit.WebView.VisualStateCallback() {
                        @Override
                        public void onComplete(long l) {

                            if (l == loadKey && delegateRunnable != null) {
                                if (getHandler() != null) {
                                    getHandler().removeCallbacks(delegateRunnable);
                                }
                                snapshotSettled = true;
                                // Running the runnable clears delegateRunnable. After that, the
                                // timeout and any other draw signal find it null and do nothing.
                                delegateRunnable.run();
                                snapshotSettled = false;
                            }
                        }
                    });
                }

                // Notify anyway after 500ms if no draw signal arrives
                postDelayed(delegateRunnable, 500);
            }
        }

        /**
         * Reports the error to the delegate as an Exception built from the description and error
         * code. isLoading is unchanged, so it stays true until onPageFinished or stopLoading.
         */
        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {

            if (delegate != null) {

                String message = StringUtils.machineFormat("%s (ErrorCode=%d)", description, errorCode);
                delegate.webViewDidFailLoadWithError((WebView)view, new Exception(message));

            }
        }
    }

    /**
     * Reports the view as opaque in every case.
     */
    public boolean isOpaque() {

        return true;
    }

    public Point contentOffset()
    {
        return new Point(getScrollX(), getScrollY());
    }

    /**
     * Float coordinates are truncated toward zero before scrolling.
     */
    public void setContentOffset(Point contentOffset) {
        scrollTo((int)contentOffset.x, (int)contentOffset.y);
    }

    void setContentOffset(Point contentOffset, Boolean animated) {
        // Animation not implemented yet. We may not need it so instead just produce a non-animated implementation and refactor later

        scrollTo((int)contentOffset.x, (int)contentOffset.y);
    }

    Size contentSize() {

        return new Size(contentWidth(), contentHeight());
    }

    /**
     * Calls getContentWidth reflectively. On any failure it returns the view's own width.
     */
    private int contentWidth() {
        try {
            Method m = android.webkit.WebView.class.getMethod("getContentWidth");
            return (Integer)m.invoke(this);
        } catch (Exception e) {

            return getWidth();
        }
    }

    private int contentHeight() {
        // Converts the content height to pixels at the current scale and rounds down. For example,
        // 1000 at scale 1.5 gives 1500.
        return (int)Math.floor(getContentHeight() * getScale());
    }

    public void scrollTo(int x, int y) {

        // The flag covers the whole super.scrollTo call, so every scroll change it causes is
        // accepted by onScrollChanged.
        inScrollTo = true;

        super.scrollTo(x,y);

        inScrollTo = false;

    }

    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

        // Scrolls raised during this call are accepted only when they leave the horizontal
        // position unchanged.
        inOverScroll = true;

        super.onOverScrolled(scrollX,scrollY, clampedX, clampedY);

        inOverScroll = false;
    }

    /**
     * Stops the provider's scroll animation through its hidden abortAnimation method, so it
     * doesn't keep fighting a forced scrollTo. This is skipped when there is no provider.
     */
    private void abortPendingScrollAnimation()
    {
        if (rWebViewProvider != null) {
            try {
                Method m = rWebViewProvider.getClass().getDeclaredMethod("abortAnimation");
                m.setAccessible(true);
                m.invoke(rWebViewProvider);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // This is best effort
            }
        }

    }

    // This fires whenever we scroll the web view. We need some way to figure out whether the scroll is
    // down to the user or (internals of webkit). We mark the following scrolls are internals:
    //  1. Anything in the scrollTo call
    //  2. Anything in onOverScrolled that keeps the horizontal position

    // Zoom changing is an additional state that needs to both set and clear.

    private boolean isZoomActive() {

        // Only does anything when zoom support is enabled. It has side effects: it records the
        // initial scale, finds a ScrollView2D grandparent, and saves or restores the horizontal
        // offset when zoom turns on or off.
        if (getSettings().supportZoom()) {

            // Bootstrap zoom scale
            if (initialZoomScale == 0) {

                initialZoomScale = getScale();
                ViewParent vp = getParent() != null ? getParent().getParent() : null;
                if (vp instanceof ScrollView2D) {
                    scrollViewParent = (ScrollView2D)vp;
                }
            }

            boolean activeZoom = initialZoomScale != getScale();
            if (scrollViewParent != null) {
                // Disable touch scrolling whilst in a non-1x state
                scrollViewParent.interceptTouches = !activeZoom;
            }

            // Update state
            if (activeZoomState != activeZoom) {
                activeZoomState = activeZoom;
                if (activeZoomState) {
                    // Entering zoom saves the current x offset. Leaving zoom restores it, so the
                    // view returns to the column it was on before zooming.
                    startZoomX = lastScrollX;
                } else {
                    lastScrollX = startZoomX;
                }
            }

            return activeZoom;
        }

        return false;
    }

    /**
     * Decides which scroll changes to keep. The order of the checks matters: the scroll-disabled
     * pin comes first, then accepted internal or zoom scrolls, and everything else is snapped
     * back.
     */
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        if (scrollEnabled == false && t != 0) {

            abortPendingScrollAnimation();
            // For example, with scrolling disabled, a drag to t = 40 aborts the animation and
            // scrolls to (l, 0).
            scrollTo(l, 0);

        } else if (isZoomActive() || inScrollTo || (inOverScroll && l == oldl)) {
            // Continue processing webkit queued scroll requests, but update our internal state
            lastScrollX = l;
            // Accepted scrolls become the new snap-back position.
            lastScrollY = t;

            super.onScrollChanged(l, t, oldl, oldt);

        } else {
            // Brutal hack
            scrollTo(lastScrollX, lastScrollY);
        }
    }

    /**
     * Reports true only when both reflected provider flags exist and are set. Access errors count
     * as no selection.
     */
    private boolean isSelectionInProgress() {
       // If the reflected fields are null then the functionality is not available
       // on this api level
        try {
            if (rSelectingText != null && rSelectionStarted != null &&
                    rSelectingText.getBoolean(rWebViewProvider != null ? rWebViewProvider : this) &&
                    rSelectionStarted.getBoolean(rWebViewProvider != null ? rWebViewProvider : this)) {

                return true;
            }
        } catch (IllegalAccessException e) {
            return false;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

         // Every event is consumed without reaching the WebView while a load or bring-to-front is
         // in progress.
         if (isLoading || pendingBringToFront) {
            // Currently working
            return true;
         }

        int action = e.getAction() & MotionEvent.ACTION_MASK;

        if (userInteractionEnabled == false) {

            // With interaction disabled, only ACTION_CANCEL gets through, so the WebView can still
            // end a gesture it started.
            if (action != MotionEvent.ACTION_CANCEL) {
                // Suppress the event
                return true;
            }
        }

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                startTouch.x = e.getX();
                startTouch.y = e.getY();
                trackingTouches = false;
                break;

            case MotionEvent.ACTION_MOVE:

                // The gesture is not reshaped during a text selection, so selection handles can
                // move freely.
                if (!isSelectionInProgress()) {
                    if (!trackingTouches) {

                        int yAxisDiff = (int) Math.abs(e.getY() - startTouch.y);

                        // Detect starting gesture
                        if (isZoomActive() || yAxisDiff > touchSlop) {

                            ViewGroup p = (ViewGroup) getParent();
                            if (p != null) {
                                p.requestDisallowInterceptTouchEvent(true);
                            }
                            trackingTouches = true;
                        }

                    } else if (!isZoomActive()) {

                        // Once claimed, x is pinned to the down position, so the WebView only sees
                        // vertical movement. This is skipped while zoomed.
                        e.setLocation(startTouch.x, e.getY());
                    }
                }
                break;

            case MotionEvent.ACTION_UP:

                trackingTouches = false;
                break;

            case MotionEvent.ACTION_CANCEL:

                trackingTouches = false;
                break;
        }

        return super.onTouchEvent(e);
    }

    private View customView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;


    /**
     * Shows a full-screen view on the activity's decor view. The context must be an Activity. If a
     * custom view is already shown, the new one is declined at once through its callback.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {

        if (customView != null) {

            callback.onCustomViewHidden();
            return;
        }

        Activity owner = (Activity)getContext();
        Window w = owner.getWindow();

        FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        customViewContainer = new CustomViewContainer(getContext());
        customViewContainer.addView(view, layoutParameters);
        customViewCallback = callback;

        customView = view;

        ViewGroup decorView = (ViewGroup)w.getDecorView();

        decorView.addView(customViewContainer, layoutParameters);

        if (Build.VERSION.SDK_INT >= 19) {
            // On API 19+, the decor view's current UI flags are saved before immersive full screen
            // is applied.
            defaultSystemVisibility = decorView.getSystemUiVisibility();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            if ((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                // Below API 19, -1 records that this call added FLAG_FULLSCREEN, so hideCustomView
                // removes it only in that case.
                defaultSystemVisibility = -1;
                w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        Activity a = (Activity) getContext();

        // The activity's orientation is saved and then freed to the full sensor while the custom
        // view is shown.
        defaultOrientation = a.getRequestedOrientation();
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // Hide the docked webview while the custom view is shown
        setVisibility(INVISIBLE);
    }

    /**
     * Does nothing when no custom view is shown, so destroy can call it every time. Otherwise it
     * undoes showCustomView's window changes and notifies the held callback.
     */
    private void hideCustomView() {

        if (customView == null) {
            return;
        }

        Activity owner = (Activity)getContext();
        Window w = owner.getWindow();

        setVisibility(VISIBLE);
        customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        ViewGroup decorView = (ViewGroup)w.getDecorView();
        decorView.removeView(customViewContainer);

        if (Build.VERSION.SDK_INT >= 19) {
            decorView.setSystemUiVisibility(defaultSystemVisibility);
        } else {
            if (defaultSystemVisibility == -1) {
                w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        ((Activity)getContext()).setRequestedOrientation(defaultOrientation);

        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        customViewContainer = null;
        customView = null;
    }

    /**
     * Black full-size container that consumes touches, so events don't reach views underneath the
     * custom view.
     */
    private final class CustomViewContainer extends FrameLayout {

        private CustomViewContainer(Context context) {
            super(context);

            setBackgroundColor(Color.BLACK);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // Eat up touch events
            return true;
        }
    }

    /**
     * Saved state that hideCustomView restores. -1 is used only below API 19, as a marker that the
     * fullscreen flag was added.
     */
    private int defaultSystemVisibility = View.SYSTEM_UI_FLAG_VISIBLE;
    private int defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Registered as the PugpigAndroid bridge below API 19. Bridge calls arrive off the UI thread,
     * and opening jsEventWait wakes the thread waiting in blockWithMessagePump.
     */
    final private static class JavaScriptForwarder {

        private WebView webView;

        private JavaScriptForwarder(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void forwardJSResult(String result) {

            if (result == null) {
                result = "";
            }

            // A null result becomes an empty string and fills the innermost waiting slot.
            webView.pendingJsResults.set(webView.pendingJsResults.size() - 1, result);
            webView.jsEventWait.open();
        }

        @JavascriptInterface
        public void forwardJSError(String result) {

            if (result == null) {
                result = "";
            }

            Helper.Log("Exception in javascript: %s", result);
            // Error text is stored exactly like a result. The caller gets the exception string as
            // its return value, and the error shows only in the log.
            webView.pendingJsResults.set(webView.pendingJsResults.size() - 1, result);
            webView.jsEventWait.open();
        }
    }

    /**
     * Receives custom-view show and hide notifications. stopLoading clears it.
     */
    public void setWebViewCallback(WebViewCustomViewDelegate callback) {
        webViewCallback = callback;
    }

    ///////// Zoom support

    public void setZoomEnabled(boolean enabled) {
        // Turning zoom on also activates isZoomActive, which checks supportZoom.
        getSettings().setSupportZoom(enabled);
        getSettings().setBuiltInZoomControls(enabled);
    }

    /**
     * Current scale relative to the first one recorded. For example, an initial scale of 2.0 and a
     * current scale of 3.0 give 1.5.
     */
    public float zoomScale() {
        if (this.initialZoomScale == 0) {
            // cache the initial scale
            initialZoomScale = getScale();
        }
        return getScale() / this.initialZoomScale;
    }

    /**
     * scale is relative to the initial scale, as with zoomScale. The animation lasts 250 ms on API
     * 21+ and 10 ms below.
     */
    public void zoomToScale(float scale, float x, float y) {
        // make sure the initial scale is cached
        zoomScale();
        WebZoomAnimation anim = null;

        if (Build.VERSION.SDK_INT >= 21) {
            anim = new WebZoomAnimation(scale, x, y, 250);
        } else {
            anim = new WebZoomAnimation(scale, x, y, 10);
        }
        this.startAnimation(anim);
    }

    class WebZoomAnimation extends Animation {

        // Zooms the web view around a point over the animation's duration.
        // Before API 21 we zoom in or out one step at a time until the scale is reached.

        // zoom scales
        private final float targetScale;
        /**
         * Scales are relative to the initial scale, and the start value is taken when the
         * animation is built.
         */
        private final float startScale;


        // coordinates that a central to the animation
        private final float centerPointX;
        /**
         * Zoom centre in unscaled content coordinates.
         */
        private final float centerPointY;

        // size of the web view
        private final float w;
        /**
         * View size when the animation was created, used to clamp the scroll target.
         */
        private final float h;

        WebZoomAnimation(float scale, float x, float y, long duration) {

            super();
            targetScale = scale;
            startScale = zoomScale();

            // Converts the touch point to unscaled content. For example, scrollX 400, x 100 and
            // startScale 2 give 250.
            centerPointX = (getScrollX() + x) / startScale;
            centerPointY = (getScrollY() + y) / startScale;

            w = getWidth();
            h = getHeight();

            setDuration(duration);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        private boolean isZoomingIn() {
            return targetScale > startScale;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            float currentScale  = zoomScale();
            // Linear in the interpolated time. For example, start 1, target 3 at time 0.5 gives 2.
            float scaleFactor = startScale + (targetScale - startScale) * interpolatedTime;

            // calculate x and y location scaled
            float zoomLocationX = centerPointX * currentScale;
            float zoomLocationY = centerPointY * currentScale;

            // translated to screen coordinates
            float x = zoomLocationX - w/2;
            // Centres the zoom point, clamped to the content. For example, centre 250 at scale 2
            // is 500, so with w = 400 the x target is 300, and 300 + 400 does not exceed 800.
            if (x < 0) {
                x = 0;
            } else if (x + w > w * currentScale) {
                x = w*currentScale - w;
            }

            float y = zoomLocationY - h/2;
            if (y < 0) {
                y = 0;
            } else if (y + h > h * currentScale) {
                y = h*currentScale - h;
            }

            // check for min scale, scroll to the top left, else it zooms from the centre
            if (interpolatedTime == 1 && targetScale == 1) {
                x = 0;
                y = 0;
            }

            if (Build.VERSION.SDK_INT >= 21) {
                scrollTo((int)x, (int)y);
                // zoomBy takes a relative factor, so dividing by the current scale moves from
                // current to target. For example, 2 / 1.5 scales by about 1.33.
                zoomBy(scaleFactor / currentScale);
            } else {
                if (isZoomingIn()) {
                    if (currentScale < scaleFactor) {
                        scrollTo((int)x, (int)y);
                        // Steps until the target is reached, stopping as soon as a step fails or
                        // leaves the scale unchanged, so the loop cannot spin.
                        while (zoomScale() < scaleFactor) {
                            float previousScale = zoomScale();
                            if (!zoomIn() || zoomScale() == previousScale) {
                                break;
                            }
                        }
                    }
                } else {
                    if (currentScale > scaleFactor) {
                        scrollTo((int)x, (int)y);
                        while (zoomScale() > scaleFactor) {
                            float previousScale = zoomScale();
                            if (!zoomOut() || zoomScale() == previousScale) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
