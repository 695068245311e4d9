/*
 * KGLogAnalytics is an analytics back end that writes every tracked call to the application log
 * through PPLog. Most overrides first call the KGAnalyticsContext implementation, so the shared
 * context such as the screen and custom properties is updated, and then log a formatted line.
 * Screen-related logs read context() after that call, so the logged details reflect the update.
 * init must run to detect whether the app is debuggable, because developer events use that flag to
 * decide whether to also show a toast and a system notification on the main thread.
 */
package com.altero.pugpig.net.analytics;

import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;

import java.net.URL;
import java.util.ArrayList;

/*
 * KGLogAnalytics
 * Writes analytics calls to the application log
 */
public class KGLogAnalytics extends KGAnalyticsContext implements KGAnalytics
{
    /**
     * Set only by init from the package's FLAG_DEBUGGABLE bit. It stays false if init never runs
     * or the lookup throws, and it gates the on-screen developer warnings.
     */
    private boolean isAppDebugBuild = false;

    @Override
    public Object init()
    {
        PPLog.Log("KGLogAnalytics: Log analytics running");

        // The base context is initialised before debug detection. A failure in detection below
        // cannot leave the superclass uninitialised.
        super.init();

        try {
            // ANDs the flags with FLAG_DEBUGGABLE, so any non-zero result means the app is
            // debuggable. getPackageInfo with flags 0 can throw NameNotFoundException, which the
            // catch below absorbs.
            isAppDebugBuild = (Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (isAppDebugBuild) {
                PPLog.Log("KGLogAnalytics: debug build detected");
            }
        } catch (Exception e) {
            // When detection fails, isAppDebugBuild keeps its false default, so developer warnings
            // are only logged and never shown.
            PPLog.Log("KGLogAnalytics: Could not determine if build is debug: %s", e.getLocalizedMessage());
        }

        // Returns itself so the caller receives the initialised instance. The declared type is
        // Object, so callers must cast.
        return this;
    }

    @Override
    public void setAppName(String appName)
    {
        super.setAppName(appName);
        PPLog.Log("KGLogAnalytics: APP NAME: %s", appName);
    }

    @Override
    public void setCustomUserProperties(Dictionary newCustomUserProperties)
    {
        // A null argument becomes an empty Dictionary, so the comparison below can run and
        // clearing is stored as an empty set.
        if (newCustomUserProperties == null) newCustomUserProperties = new Dictionary();

        // Compares the underlying maps by value, so setting the same properties again neither
        // reaches the superclass nor logs. For example, setting {a:1} twice logs only once. This
        // relies on customUserProperties() returning a non-null Dictionary.
        if (newCustomUserProperties.map().equals(customUserProperties().map())) {
            return;
        }

        super.setCustomUserProperties(newCustomUserProperties);
        PPLog.Log("KGLogAnalytics: CUSTOM USER PROPERTIES: %s", newCustomUserProperties);
    }

    @Override
    public void setCustomScreenProperties(Dictionary newCustomScreenProperties)
    {
        if (newCustomScreenProperties == null) newCustomScreenProperties = new Dictionary();

        // Same value check as for user properties: identical screen properties are ignored, and a
        // null current value would fail here.
        if (newCustomScreenProperties.map().equals(customScreenProperties().map())) {
            return;
        }

        super.setCustomScreenProperties(newCustomScreenProperties);
        PPLog.Log("KGLogAnalytics: CUSTOM SCREEN PROPERTIES: %s", newCustomScreenProperties);
    }

    @Override
    public void trackSingleIssuePurchase(String productId, String currency, double price, String transactionId, String store)
    {
        super.trackSingleIssuePurchase(productId, currency, price, transactionId, store);
        // The arguments are reordered for the log, with price printed before currency. The double
        // goes through %s, so 4.99 appears as 4.99. Subscription purchases use the identical
        // format.
        PPLog.Log("KGLogAnalytics: PURCHASE:%s | PRICE:%s | CURRENCY:%s | TRANSACTION_ID:%s | STORE:%s",
                productId,
                price,
                currency,
                transactionId,
                store);
    }

    @Override
    public void trackSubscriptionPurchase(String productId, String currency, double price, String transactionId, String store)
    {
        super.trackSubscriptionPurchase(productId, currency, price, transactionId, store);
        PPLog.Log("KGLogAnalytics: PURCHASE:%s | PRICE:%s | CURRENCY:%s | TRANSACTION_ID:%s | STORE:%s",
                productId,
                price,
                currency,
                transactionId,
                store);
    }

    @Override
    public void setFeedName(String name)
    {
        super.setFeedName(name);
        PPLog.Log("KGLogAnalytics: EVENT: OPDS Name: %s", name);
    }

    @Override
    public void setScreen(String screen)
    {
        super.setScreen(screen);
        // context() is read after super.setScreen, so the details show whatever the superclass
        // stored for the new screen.
        PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screen, stringFromDictionary(context()));
    }

    @Override
    public void setScreen(String screen, Document document)
    {
        super.setScreen(screen, document);
        // As with the plain overload, the details are read after the superclass has applied the
        // document.
        PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screen, stringFromDictionary(context()));
    }

    @Override
    public void setScreen(String screen, Scrapbook scrapbook)
    {
        super.setScreen(screen, scrapbook);
        PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screen, stringFromDictionary(context()));
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pgControl)
    {
        // Forwards with a null document. The cast makes the call resolve to the Document overload.
        setPageViewInPageControl(pgControl, (Document) null);
    }

    @Override
    public void setPageViewInPageControl(final PagedDocControl pgControl, Document doc)
    {
        super.setPageViewInPageControl(pgControl, doc);
        // screenNameForPage derives the logged name from the page control and the possibly null
        // document. The context is read after the superclass update.
        PPLog.Log("KGLogAnalytics: SCREEN: %s | SCREEN DETAILS: %s", screenNameForPage(pgControl, doc), stringFromDictionary(context()));
    }

    @Override
    public void trackArchive(Document document) {
        super.trackArchive(document);
        // document.name() is dereferenced without a check, so callers must pass a non-null
        // document here and in the other single-document events below.
        PPLog.Log("KGLogAnalytics: EVENT: Archive: %s", document.name());
    }

    @Override
    public void trackDownloadAction(Document document) {
        super.trackDownloadAction(document);
        PPLog.Log("KGLogAnalytics: EVENT: Download Clicked: %s", document.name());
    }

    @Override
    public void trackUpdateAction(Document document) {
        super.trackUpdateAction(document);
        PPLog.Log("KGLogAnalytics: EVENT: Update Clicked: %s", document.name());
    }

    @Override
    public void trackDocumentOpen(Document document) {
        super.trackDocumentOpen(document);
        PPLog.Log("KGLogAnalytics: EVENT: Edition Opened: %s", document.name());
    }

    @Override
    public void trackPreviewAction(Document document) {
        super.trackPreviewAction(document);
        PPLog.Log("KGLogAnalytics: EVENT: Preview Clicked: %s", document.name());
    }

    @Override
    public void trackPreviewOpen(Document document) {
        super.trackPreviewOpen(document);
        PPLog.Log("KGLogAnalytics: EVENT: Preview Opened: %s", document.name());
    }

    @Override
    public void trackBuyAction(Document document) {
        super.trackBuyAction(document);
        PPLog.Log("KGLogAnalytics: EVENT: SingleIssueClicked: %s", document.name());
    }

    @Override
    public void trackRefreshAction(Document document) {
        super.trackRefreshAction(document);
        PPLog.Log("KGLogAnalytics: EVENT: Refresh Clicked: %s", document.name());
    }

    @Override
    public void trackSubscriptionAction() {
        super.trackSubscriptionAction();
        PPLog.Log("KGLogAnalytics: EVENT: Subscription Clicked");
    }

    @Override
    public void trackSubscriptionChosen(String productId) {
        super.trackSubscriptionChosen(productId);
        PPLog.Log("KGLogAnalytics: EVENT: Subscription Chosen: %s", productId);
    }

    @Override
    public void trackExternalLinkOpened(String link) {
        super.trackExternalLinkOpened(link);
        PPLog.Log("KGLogAnalytics: EVENT: External Link Opened: %s", link);
    }

    @Override
    public void trackFullScreenImage(String location) {
        super.trackFullScreenImage(location);
        PPLog.Log("KGLogAnalytics: EVENT: Full Screen Image: %s", location);
    }

    @Override
    public void trackTableOfContentsHidden(boolean hidden) {
        super.trackTableOfContentsHidden(hidden);
        // The boolean is rendered as HIDDEN or SHOWN rather than true or false.
        PPLog.Log("KGLogAnalytics: EVENT: Table of Contents %s", hidden ? "HIDDEN" : "SHOWN");
    }

    @Override
    public void trackTableOfContentsItemClicked() {
        super.trackTableOfContentsItemClicked();
        PPLog.Log("KGLogAnalytics: EVENT: Table Of Contents Item Clicked");
    }

    @Override
    public void trackNavigatorHidden(boolean hidden) {
        super.trackNavigatorHidden(hidden);
        PPLog.Log("KGLogAnalytics: EVENT: Navigator %s", hidden ? "HIDDEN" : "SHOWN");
    }

    @Override
    public void trackNavigatorItemClicked() {
        super.trackNavigatorItemClicked();
        PPLog.Log("KGLogAnalytics: EVENT: Navigator Item Clicked");
    }

    @Override
    public void trackShareOpened() {
        super.trackShareOpened();
        PPLog.Log("KGLogAnalytics: EVENT: Shared Opened");
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {
        super.trackAddToScrapbook(scrapbook);
        // The scrapbook is passed to the superclass but is not included in the log line.
        PPLog.Log("KGLogAnalytics: EVENT: Add to Scrapbook");
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        super.trackRemoveFromScrapbook(scrapbook);
        PPLog.Log("KGLogAnalytics: EVENT: Remove from Scrapbook");
    }

    @Override
    public void trackCustomHTMLInteraction(String message) {
        super.trackCustomHTMLInteraction(message);
        PPLog.Log("KGLogAnalytics: EVENT: CustomHTMLInteraction - %s", message);
    }

    @Override
    public void trackFilterClicked(String filter) {
        super.trackFilterClicked(filter);
        PPLog.Log("KGLogAnalytics: EVENT: Filter clicked - %s", filter);
    }

    @Override
    public void trackTextResize(String size) {
        super.trackTextResize(size);
        PPLog.Log("KGLogAnalytics: EVENT: Text Resize: %s", size);
    }

    @Override
    public void trackLogin() {
        super.trackLogin();
        PPLog.Log("KGLogAnalytics: EVENT: Login");
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        super.trackLoginFailedWithError(error);
        // Only the fact of failure is logged. The AuthError goes to the superclass alone.
        PPLog.Log("KGLogAnalytics: EVENT: Login Failed");
    }

    @Override
    public void trackLogout() {
        super.trackLogout();
        PPLog.Log("KGLogAnalytics: EVENT: Logout");
    }

    @Override
    public void trackBackgroundPushReceived() {
        super.trackBackgroundPushReceived();
        PPLog.Log("KGLogAnalytics: EVENT: Background Push Received");
    }

    @Override
    public void trackBackgroundDownloadDeferred() {
        super.trackBackgroundDownloadDeferred();
        PPLog.Log("KGLogAnalytics: EVENT: Background Download Deferred");
    }

    @Override
    public void trackBackgroundPushFailed(String reason) {
        super.trackBackgroundPushFailed(reason);
        PPLog.Log("KGLogAnalytics: EVENT: Background Push Failed: %s", reason);
    }

    @Override
    public void trackDeepLinkOpened(Uri deepLink) {
        super.trackDeepLinkOpened(deepLink);
        PPLog.Log("KGLogAnalytics: EVENT: Deep-link opened: %s", deepLink);
    }

    @Override
    public void trackOPDSFeedChecked(String feedURL) {
        super.trackOPDSFeedChecked(feedURL);
        PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Checked: %s", feedURL);
    }

    @Override
    public void trackOPDSFeedError(String feedURL) {
        super.trackOPDSFeedError(feedURL);
        PPLog.Log("KGLogAnalytics: EVENT: OPDS Feed Error: %s", feedURL);
    }

    @Override
    public void trackDownloadStart(Document document) {
        super.trackDownloadStart(document);
        PPLog.Log("KGLogAnalytics: EVENT: Download Start: %s", document.name());
    }

    @Override
    public void trackDownloadEnd(Document document) {
        super.trackDownloadEnd(document);
        PPLog.Log("KGLogAnalytics: EVENT: Download End: %s", document.name());
    }

    @Override
    public void trackDownloadFailed(Document document) {
        super.trackDownloadFailed(document);
        PPLog.Log("KGLogAnalytics: EVENT: Download Failed: %s", document.name());
    }

    @Override
    public void trackDownloadError(Document document, String description, URL failingUrl) {
        super.trackDownloadError(document, description, failingUrl);
        // Unlike the other download events, this one tolerates nulls: a null document prints
        // "(null)" and a null URL prints an empty string.
        PPLog.Log("KGLogAnalytics: EVENT: Download error: %s %s %s",
                document != null ? document.name() : "(null)",
                description,
                failingUrl != null ? failingUrl.toExternalForm() : "");
    }

    @Override
    public void trackDownloadCancelled(Document document) {
        super.trackDownloadCancelled(document);
        PPLog.Log("KGLogAnalytics: EVENT: Download Cancelled: %s", document.name());
    }

    @Override
    public void trackAutoDownloadStart(Document document) {
        super.trackAutoDownloadStart(document);
        PPLog.Log("KGLogAnalytics: EVENT: Background Download Start: %s", document.name());
    }

    @Override
    public void trackAutoDownloadEnd(Document document) {
        super.trackAutoDownloadEnd(document);
        PPLog.Log("KGLogAnalytics: EVENT: Background Download End: %s", document.name());
    }

    @Override
    public void trackAutoDownloadFailed(Document document) {
        super.trackAutoDownloadFailed(document);
        PPLog.Log("KGLogAnalytics: EVENT: Background Download Failed: %s", document.name());
    }

    @Override
    public void trackShare(PagedDocControl pgControl, String service, boolean mediaAttached) {
        super.trackShare(pgControl, service, mediaAttached);
        // The value after "Succeeded:" is mediaAttached rendered as YES or NO.
        PPLog.Log("KGLogAnalytics: EVENT: Share via: %s Succeeded: %s", service, mediaAttached ? "YES" : "NO");
    }

    @Override
    public void trackSearchOpened() {
        super.trackSearchOpened();
        PPLog.Log("KGLogAnalytics: EVENT: Search Opened");
    }

    @Override
    public void trackSearchPerformed(SearchControl searchControl) {
        super.trackSearchPerformed(searchControl);
        // searchControl must be non-null because its searchTerm() is read for the log.
        PPLog.Log("KGLogAnalytics: EVENT: Search Performed: %s", searchControl.searchTerm());
    }

    @Override
    public void trackSoundPlayerOpened() {
        super.trackSoundPlayerOpened();
        PPLog.Log("KGLogAnalytics: EVENT: Sound Player Opened");
    }

    @Override
    public void trackSoundStarted(String text) {
        super.trackSoundStarted(text);
        PPLog.Log("KGLogAnalytics: EVENT: Sound Started - %s", text);
    }

    @Override
    public void trackSoundStopped(String text) {
        super.trackSoundStopped(text);
        PPLog.Log("KGLogAnalytics: EVENT: Sound Stopped - %s", text);
    }

    @Override
    public void trackPromoClicked(String text) {
        super.trackPromoClicked(text);
        PPLog.Log("KGLogAnalytics: EVENT: Promo Clicked - %s", text);
    }

    @Override
    public void trackProductShared(String text) {
        super.trackProductShared(text);
        PPLog.Log("KGLogAnalytics: EVENT: Product Shared - %s", text);
    }

    @Override
    public void trackProductShopped(String text) {
        super.trackProductShopped(text);
        PPLog.Log("KGLogAnalytics: EVENT: Product Shopped - %s", text);
    }

    @Override
    public void trackProductTapped(String text) {
        super.trackProductTapped(text);
        PPLog.Log("KGLogAnalytics: EVENT: Product Tapped - %s", text);
    }

    @Override
    public void trackWishlistAdd(String text) {
        super.trackWishlistAdd(text);
        PPLog.Log("KGLogAnalytics: EVENT: Wishlist Add - %s", text);
    }

    @Override
    public void trackWishlistRemove(String text) {
        super.trackWishlistRemove(text);
        PPLog.Log("KGLogAnalytics: EVENT: Wishlist Remove - %s", text);
    }

    @Override
    public void trackWishlistClear(String text) {
        super.trackWishlistClear(text);
        PPLog.Log("KGLogAnalytics: EVENT: Wishlist Clear - %s", text);
    }

    @Override
    public void trackWishlistShare(String text) {
        super.trackWishlistShare(text);
        PPLog.Log("KGLogAnalytics: EVENT: Wishlist Share - %s", text);
    }

    @Override
    public void trackUserDataCapture() {
        super.trackUserDataCapture();
        PPLog.Log("KGLogAnalytics: EVENT: UserDataCapture");
    }

    @Override
    public void trackUserDataCaptureSkipped() {
        super.trackUserDataCaptureSkipped();
        PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureSkipped");
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception e) {
        super.trackUserDataCaptureFailedWithError(e);
        // e.toString() requires a non-null exception.
        PPLog.Log("KGLogAnalytics: EVENT: UserDataCaptureFailed - %s",e.toString());
    }

    @Override
    public void trackCurrentScreenEvent(String category, String event, ArrayList<String> args)
    {
        super.trackCurrentScreenEvent(category, event, args);
        // Builds the line by hand, without the "KGLogAnalytics: " prefix. For example, category
        // "video", event "play" and args ["a","b"] give "EVENT: video - play - a, b (custom)". A
        // null event drops that part. A non-null but empty list makes parameterString return null,
        // which StringBuilder appends as "null".
        StringBuilder logmess = new StringBuilder();
        logmess.append("EVENT: ");
        logmess.append(category);
        if (event != null) {
            logmess.append(" - ");
            logmess.append(event);
        }
        if (args != null) {
            logmess.append(" - ");
            logmess.append(parameterString(args));
        }
        logmess.append(" (custom)");
        PPLog.Log(logmess.toString());
    }

    @Override
    public void trackCurrentScreenEvent(String event, ArrayList<String> args)
    {
        super.trackCurrentScreenEvent(event, args);
        // Null args give the shorter form without a parameter list.
        if (args != null) {
            PPLog.Log("KGLogAnalytics: EVENT: %s - %s (custom)", event, parameterString(args));
        } else {
            PPLog.Log("KGLogAnalytics: EVENT: %s (custom)", event);
        }
    }

    @Override
    public void trackBackgroundEvent(String category, ArrayList<String> args)
    {
        super.trackBackgroundEvent(category, args);
        // Calls the two-argument trackCurrentScreenEvent on this object, which itself calls the
        // superclass. The superclass therefore receives both the background event and a
        // current-screen event, and the log line is the custom-event format.
        trackCurrentScreenEvent(category, args);
    }

    @Override
    public void trackApplicationWillEnterForeground()
    {
        super.trackApplicationWillEnterForeground();
        PPLog.Log("KGLogAnalytics: EVENT: trackApplicationWillEnterForeground");
    }

    @Override
    public void trackApplicationDidEnterBackground()
    {
        super.trackApplicationDidEnterBackground();
        PPLog.Log("KGLogAnalytics: EVENT: trackApplicationDidEnterBackground");
    }

    /**
     * Joins the items with ", ", so ["x","y","z"] becomes "x, y, z". A null or empty list returns
     * null instead of an empty string.
     */
    private String parameterString(ArrayList<String> args) {
        if (args == null || args.size() <= 0) {
            return null;
        }
        StringBuilder str = new StringBuilder();
        for (String item : args) {
            // The separator is added only once the builder holds text, so empty items contribute
            // nothing. For example, ["", "b"] yields "b" rather than ", b".
            if (!str.toString().equals("")) {
                str.append(", ");
            }
            str.append(item);
        }
        return str.toString();
    }

    /**
     * Formats a dictionary as "key:value | key:value" in the order allKeys returns. An empty
     * dictionary gives "", and a null dictionary fails on allKeys. It is static and protected so
     * subclasses can reuse the same format.
     */
    protected static String stringFromDictionary(Dictionary dict) {
        StringBuilder s = new StringBuilder();
        for (String key : dict.allKeys()) {
            if (s.length() > 0) {
                s.append(" | ");
            }
            s.append(key);
            s.append(":");
            // The value goes through StringBuilder.append(Object), so a key with no object appears
            // as "key:null".
            s.append(dict.objectForKey(key.toString()));
        }
        return s.toString();
    }

    @Override
    public void trackViewWillAppear(ViewController vc)
    {
        super.trackViewWillAppear(vc);
        // A null controller prints "(null)". Otherwise the controller's toString output is logged.
        PPLog.Log("KGLogAnalytics: VIEW: Will appear %s", vc == null ? "(null)" : vc);
    }

    @Override
    public void trackViewWillDisappear(ViewController vc)
    {
        super.trackViewWillDisappear(vc);
        PPLog.Log("KGLogAnalytics: VIEW: Will disappear %s", vc == null ? "(null)" : vc);
    }

    @Override
    public void trackFirstRun()
    {
        super.trackFirstRun();
        PPLog.Log("KGLogAnalytics: EVENT: FirstRun");
    }

    @Override
    public void trackNotificationsChanged(boolean enabled)
    {
        super.trackNotificationsChanged(enabled);
        PPLog.Log("KGLogAnalytics: EVENT: NotificationsChanged: Enabled? %s", enabled ? "YES" : "NO");
    }

    @Override
    public void trackMobileDownloadsChanged(boolean enabled)
    {
        super.trackMobileDownloadsChanged(enabled);
        PPLog.Log("KGLogAnalytics: EVENT: MobileDownloadsChanged: Enabled? %s", enabled ? "YES" : "NO");
    }

    @Override
    public void trackWifiDownloadsChanged(boolean enabled)
    {
        super.trackWifiDownloadsChanged(enabled);
        PPLog.Log("KGLogAnalytics: EVENT: WifiDownloadsChanged: Enabled? %s", enabled ? "YES" : "NO");
    }

    @Override
    public void trackApplicationReset()
    {
        super.trackApplicationReset();
        PPLog.Log("KGLogAnalytics: EVENT: ApplicationReset");
    }

    @Override
    public void trackAutoArchiveDurationChanged(int duration)
    {
        super.trackAutoArchiveDurationChanged(duration);
        // The int duration is formatted through %s, so 30 logs as 30.
        PPLog.Log("KGLogAnalytics: EVENT: AutoArchiveDurationChanged: Duration: %s", duration);
    }

    @Override
    public void trackNightModeChanged(boolean enabled)
    {
        super.trackNightModeChanged(enabled);
        PPLog.Log("KGLogAnalytics: EVENT: NightModeChanged: Enabled? %s", enabled ? "YES":"NO");
    }

    @Override
    public void trackDeveloperEvent(String name)
    {
        super.trackDeveloperEvent(name);

        // The Throwable is created only to capture the current call stack and is never thrown.
        // getStackTraceString renders its message plus the stack, so the log shows where the
        // developer event was raised.
        PPLog.Log("KGLogAnalytics: DEVELOPER EVENT: %s", Log.getStackTraceString(new Throwable(name)));

        // The plain name is logged again there, followed by the debug-only on-screen warning.
        showDevelopmentOnlyWarning(name);
    }

    /**
     * Notification id for the next warning. It is incremented after each one, so successive
     * warnings get distinct ids instead of reusing one.
     */
    private int warningIndex = 13000;
    /**
     * Always logs the message. Only on debuggable builds does it post to the main looper, so
     * callers on any thread can trigger the toast and notification, which need a Looper thread.
     */
    private void showDevelopmentOnlyWarning(final String error)
    {
        PPLog.Log(error);

        if (isAppDebugBuild) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    Toast.makeText(Application.context(), error, Toast.LENGTH_LONG).show();

                    // The title is fixed. The short text is cut to the first 50 characters plus
                    // "...", so a 60-character message shows 53 characters, while the full message
                    // is passed as the following argument.
                    PPAppUtils.showNotification(warningIndex, "Warning!", error.length() > 50 ? error.substring(0,50) + "..." : error, error, null);
                    // Incremented inside the posted runnable, so every read and write of
                    // warningIndex after init happens on the main thread.
                    warningIndex++;
                }
            });
        }
    }
}
