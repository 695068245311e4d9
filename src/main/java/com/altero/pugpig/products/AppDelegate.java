/*
 * Coordinates app-wide behaviour for a publication reader. It sets up crash handling, URL scheme
 * handlers, push, analytics and purchases, then keeps the OPDS feed of documents refreshed and
 * decides which screens are shown. State shared between methods lives in fields such as the cached
 * active endpoint, the loading flag, the auth credentials, the scrapbook and the activity stack.
 * State that must survive between launches lives in UserDefaults keys. applyConfiguration rebuilds
 * the configured providers at startup and when a new dynamic bundle is applied. Navigation and
 * deep links go through resetActivityStack, which finishes every registered activity whose class
 * is not allowed before a screen is reused or started.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.core.CrashlyticsListener;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.PPFileURLCache;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.analytics.KGLogAnalytics;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.net.newsstand.PPDownloadDelegate;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.userdetailscapture.UserCaptureRulesManager;
import com.altero.pugpig.ui.userdetailscapture.UserDetailsViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPDummyStreamHandler;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AppDelegate implements ApplicationDelegate
{
    /**
     * Set only at the end of init. A second init call therefore returns at once, while a run that
     * throws partway leaves it false and a later call repeats every step.
     */
    private boolean initialised = false;

    /**
     * Default uncaught-exception handler that was installed before this class's own handler.
     * ppCustomExceptionHandler forwards to it after recording the crash. It stays null on the
     * Crashlytics path.
     */
    private Thread.UncaughtExceptionHandler ppOldExceptionHandler;

    /**
     * Both flags are loaded from config at the end of init. hasDocumentPicker decides whether
     * navigation returns to the picker or straight to the first document.
     * shouldAutomaticallyOpenDocument is cleared after the first automatic open in a run and
     * restored from config by finishReset.
     */
    public boolean hasDocumentPicker;
    public boolean shouldAutomaticallyOpenDocument;

    /**
     * Becomes true only in the Crashlytics branch of initCrashHandler; the fallback handler path
     * leaves it false.
     */
    private boolean isCrashlyticsEnabled = false;

    public WeakReference<Document> documentBeingCancelled = new WeakReference<>(null);


    @Override
    public void didFinishLaunching()
    {
        PPAppUtils.handleRestartingFromCrash();

        // Handlers are given as method names of this class, so renaming authChangeNotification,
        // feedChangedNotification, onResume or onPause means changing these strings too.
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "feedChangedNotification", DocumentManager.OPDSChangedNotification, null);

        // Foreground state comes only from these two notifications; the empty didBecomeActive and
        // willResignActive callbacks do not touch it.
        NotificationCenter.addObserver(this, "onResume", Application.DidBecomeActiveNotification, null);
        NotificationCenter.addObserver(this, "onPause", Application.WillResignActiveNotification, null);
    }

    @Override
    public void didBecomeActive() {}

    @Override
    public void willResignActive() {}


    // Identifies whether the app is in the foreground, tracked through the resume and pause notifications
    private boolean isAppInForeground = false;

    /**
     * Starts false, so the delayed auto-open in refreshDocumentsAndDownload skips opening until
     * the first resume notification has arrived.
     */
    public boolean appIsInForeground() { return isAppInForeground; }

    protected void onResume() { isAppInForeground = true; }
    protected void onPause()  { isAppInForeground = false; }


    /**
     * Runs on the launch after a crash, from either crash path in initCrashHandler. PPLaunchNumber
     * was already incremented for this launch, so the crashed launch is currentLaunchNumber - 1,
     * which is the value stored as PPLastCrashLaunchNumber.
     */
    private void didCrashOnLastRun()
    {
        final int NUM_CONTIGUOUS_CRASHES_TO_REVERT = 3;

        UserDefaults defaults = new UserDefaults();

        int currentLaunchNumber       = defaults.integerForKey("PPLaunchNumber");
        int previousCrashLaunchNumber = defaults.integerForKey("PPLastCrashLaunchNumber");
        int contiguousCrashesCount    = defaults.integerForKey("PPContiguousCrashesCount");
        String stackTrace             = defaults.stringForKey("PPLastCrashStackTrace");

        // Only ppCustomExceptionHandler writes this key, and it is removed below once read, so on
        // the Crashlytics path the generic message is logged.
        if (!TextUtils.isEmpty(stackTrace)) {
            PPLog.Log("LAST CRASH: %s", stackTrace);
        } else {
            PPLog.Log("CRASH happened on last run");
        }

        // Test whether we are experiencing X crashes on subsequent launches
        if (currentLaunchNumber == previousCrashLaunchNumber + 2)
            ++contiguousCrashesCount;     // The crash was last time, too
        else
            contiguousCrashesCount = 0;   // Not a contiguous crash

        // The bundle is reverted when the count reaches the limit (the fourth crash in a row, as the
        // first crash counts 0); the counter then restarts from zero.
        if (contiguousCrashesCount >= NUM_CONTIGUOUS_CRASHES_TO_REVERT) {
            PPLog.Log("WARNING: %s contiguous crashes detected.", NUM_CONTIGUOUS_CRASHES_TO_REVERT);

            // After the revert the counter restarts. Another three contiguous crashes after this
            // launch are then needed before the next revert.
            PPDynamicBundleManager.revertToDefaultBundle();

            contiguousCrashesCount = 0;
        }

        // Example: this is launch 7, so launch 6 crashed and 6 is stored. If launch 5 had also
        // crashed, the stored value was 5, the test 7 == 5 + 2 held above and the count went up.
        // Had the previous crash been in launch 4, the count would have reset to 0.
        defaults.setInteger(currentLaunchNumber-1, "PPLastCrashLaunchNumber");
        defaults.setInteger(contiguousCrashesCount, "PPContiguousCrashesCount");
        // Removing the trace means a later crash that records no trace does not log this one
        // again.
        defaults.remove("PPLastCrashStackTrace");
        defaults.synchronize();
    }

    /**
     * Persists the crash for the next launch: the flag and trace are flushed with synchronize.
     * initCrashHandler reads the flag on the next start.
     */
    private void ppCustomExceptionHandler(Thread thread, Throwable ex)
    {
        UserDefaults defaults = new UserDefaults();

        defaults.setBool(true, "PPDidCrashOnLastRun");
        defaults.setObject(Log.getStackTraceString(ex), "PPLastCrashStackTrace");
        defaults.synchronize();

        // Forwarding means whatever handler was installed before still runs once the crash is
        // recorded.
        if (ppOldExceptionHandler != null)
            ppOldExceptionHandler.uncaughtException(thread, ex);
    }

    /**
     * Counts launches, then picks one of two crash-detection paths. The counter must be
     * incremented first, because didCrashOnLastRun, reached from either path, treats the stored
     * number as this launch's number.
     */
    private void initCrashHandler()
    {
        UserDefaults defaults = new UserDefaults();

        defaults.setInteger(defaults.integerForKey("PPLaunchNumber") + 1, "PPLaunchNumber");
        defaults.synchronize();

        String apiKey = PPAppUtils.getApplicationMetaData("io.fabric.ApiKey");

        // When the metadata key is missing or equals the fixed value compared here, Crashlytics is
        // skipped. In that case this class installs its own handler in front of the existing one
        // and records crashes in UserDefaults.
        if (apiKey == null || apiKey.equals("0000000000000000000000000000000000000000")) {
            PPLog.Log("Will not initialise Crashlytics, chaining internal exception handler");

            ppOldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex)  {
                    ppCustomExceptionHandler(thread, ex);
                }
            });

            // The flag was written by ppCustomExceptionHandler during the previous run. It is
            // cleared before the handling so that each recorded crash is processed on one launch
            // only.
            if (defaults.boolForKey("PPDidCrashOnLastRun")) {
                defaults.remove("PPDidCrashOnLastRun");
                defaults.synchronize();

                didCrashOnLastRun();
            }

        } else {
            // On this path Crashlytics detects the crash in the previous execution itself, and the
            // listener feeds it into the same contiguous-crash logic used by the fallback path.
            CrashlyticsListener crashListener = new CrashlyticsListener() {
                @Override public void crashlyticsDidDetectCrashDuringPreviousExecution() {
                    didCrashOnLastRun();
                }
            };

            CrashlyticsCore crashCore = new CrashlyticsCore.Builder()
                    .listener(crashListener)
                    .build();

            Fabric.with(Application.context(),
                    new Crashlytics.Builder()
                    .core(crashCore)
                    .build());

            // Attaches the library version to crash reports so they can be told apart by build.
            Crashlytics.setString("PPVersion", PPConfig.versionName());

            PPLog.Log("Initialised Crashlytics %s", Crashlytics.getInstance().getVersion());
            isCrashlyticsEnabled = true;
        }
    }

    /**
     * Order matters here. The crash handler goes first so that failures in later steps are
     * recorded. The dynamic bundle is loaded before applyConfiguration reloads theme and config.
     * Configuration, with push, analytics and purchases, is in place before downloads resume,
     * first-run tracking happens and the feed is refreshed.
     */
    public void init()
    {
        if (initialised)
            return;

        initCrashHandler();

        // Scheme handlers are registered before anything later builds URLs with these schemes,
        // because java.net.URL rejects a protocol it has no handler for.
        Application.registerProtocolHandler("internal-http",  PPDummyStreamHandler.class);
        Application.registerProtocolHandler("internal-https", PPDummyStreamHandler.class);
        Application.registerProtocolHandler("external-http",  PPDummyStreamHandler.class);
        Application.registerProtocolHandler("external-https", PPDummyStreamHandler.class);
        PPAppUtils.registerProtocolHandler("tel");

        // The cache class and the single-file document type are registered before resumeDownloads
        // and refreshDocuments start working with documents.
        DocumentManager.setCacheClass(PPFileURLCache.class);
        SingleFileDocumentType.register();

        PPDynamicBundleManager.loadDynamicBundle();
        PPLog.Log("Init: Pugpig: %s", PPConfig.versionName());
        PPLog.Log("Init: App: %s", PPConfig.appVersionExpanded(true));
        PPLog.Log("Init: App Meta: %s", PPConfig.appMetaData());
        PPLog.Log("Init: Android: %s", PPConfig.androidVersion());
        PPLog.Log("Init: Device: %s", PPConfig.deviceInfo());
        PPLog.Log("Init: WebView: %s", PPConfig.webViewVersion());
        PPLog.Log("Init: %s build", PPAppUtils.isPreviewApplication() ? "preview" : "standard");

        // Called so that the shared collector exists from startup; the returned instance is not
        // needed here.
        GarbageCollector.sharedGarbageCollector();

        resetUserPreferencesToGlobalName();
        applyConfiguration();

        DocumentManager.setUseCacheAge(true);
        Library.sharedLibrary().setActiveConnectionCountLimit(8);
        DocumentManager.sharedManager().setDownloadDelegate(new PPDownloadDelegate());
        // Appends the form factor to the agent string the manager already has, giving for example
        // "<base agent> on tablet". A repeated call would append again, which the initialised
        // guard prevents.
        DocumentManager.sharedManager().setUserAgent(
                String.format(
                        "%s on %s",
                        DocumentManager.sharedManager().userAgent(),
                        PPTheme.isPhone() ? "phone" : "tablet")
        );
        DocumentManager.sharedManager().resumeDownloads();
        // auto-archive: editions unused for the set number of days are cleared at each start
        clearOldEditions();

        UserDefaults defaults = new UserDefaults();

        // PPHasRunOnce is stored before tracking, so the first-run event fires on a single launch
        // even if that launch dies before init finishes.
        boolean isFirstRun = !defaults.boolForKey("PPHasRunOnce");
        defaults.setBool(true, "PPHasRunOnce");
        defaults.synchronize();

        if (isFirstRun)
            KGAnalyticsManager.sharedInstance().trackFirstRun();

        boolean notificationsEnabled = NotificationManagerCompat.from(Application.context()).areNotificationsEnabled();
        PPLog.Log("Notifications are %s", notificationsEnabled ? "Enabled" : "Disabled");

        // A missing key counts as enabled. On a first launch with notifications off, the change is
        // stored and tracked; with them on, nothing is written until they are turned off.
        boolean lastNotificationsEnabled = defaults.keyExists("PPNotificationsEnabled")
                ? defaults.boolForKey("PPNotificationsEnabled")
                : true;

        if (notificationsEnabled != lastNotificationsEnabled) {
            defaults.setBool(notificationsEnabled, "PPNotificationsEnabled");
            defaults.synchronize();

            KGAnalyticsManager.sharedInstance().trackNotificationsChanged(notificationsEnabled);
        }

        // Creates the shared promo-slot manager at startup; the returned instance is not used
        // here.
        PromoSlotsManager.sharedInstance();

        // Runs after applyConfiguration, so analytics and purchase auths are ready when the
        // response handler calls setOPDSUpdated.
        refreshDocuments();

        // Enable WebView debugging for KitKat and above in development mode
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) && PPConfig.isDevelopmentMode())
            WebView.setWebContentsDebuggingEnabled(true);

        // Asks the bundle manager to check for a newer bundle once the current one is in use;
        // willEnterForeground calls this again on each return.
        PPDynamicBundleManager.updateBundle();

        // Read after configuration has been applied. finishReset later restores only the auto-open
        // flag from config.
        hasDocumentPicker             = PPConfig.sharedConfig().enableDocPicker();
        shouldAutomaticallyOpenDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();

        initialised = true;
    }

    // Keep track of push provider so we can push anlytics there
    public  KGPushProvider pushProvider;

    /**
     * Builds the provider whose class the config's "Class" entry names, passing the
     * push-notification package along for the lookup, and registers it with the provider manager.
     * The Class key is removed before init so the provider receives only its own settings. Nothing
     * is built when the dictionary is null or empty, the name is missing or empty, or no instance
     * can be made.
     */
    private void configurePushProvider()
    {
        PPConfig config = PPConfig.sharedConfig();
        KGPushProviderManager providerManager = KGPushProviderManager.sharedInstance();

        Dictionary pushParams = config.pushProviderDictionary();

        if ((pushParams != null) && !pushParams.map().isEmpty()) {
            String className = (String) pushParams.objectForKey("Class");

            if ((className != null) && !className.equals("")) {
                String trimmedClassName = StringUtils.stringByTrimmingWhitespaceCharacters(className);

                pushParams.removeObjectForKey("Class");

                pushProvider = (KGPushProvider) PPCustomClassHelper.instanceFromName(trimmedClassName, "com.altero.pugpig.net.pushnotification", KGPushProvider.class);

                if (pushProvider != null) {
                    pushProvider.init(pushParams);
                    providerManager.addPushProvider(pushProvider);
                }
            }
        }
    }

    /**
     * Enables analytics unless the config allows opting out; in the opt-out case the manager's
     * enabled state is left untouched. One tracker is built per key of the analytics dictionary,
     * resolving the class from the trimmed key. Trackers whose parameters set Mandatory go through
     * addInternalAnalytics and the rest through addAnalytics, and a logging tracker is always
     * added internally.
     */
    private void configureAnalyticsProviders()
    {
        PPConfig config = PPConfig.sharedConfig();
        KGAnalyticsManager analyticsManager = KGAnalyticsManager.sharedInstance();

        if (!config.enableAnalyticsOptOut())
            analyticsManager.setEnabled(true);

        KGAnalyticsHelper.createSharedInstanceWithAnalytics(analyticsManager);

        Dictionary analyticsProviders = config.analyticsDictionary();

        if (!analyticsProviders.map().isEmpty()) {
            for (String name : analyticsProviders.allKeys()) {
                String trimmedName = StringUtils.stringByTrimmingWhitespaceCharacters(name);
                // The lookup uses the original key, so a config key with surrounding whitespace
                // still finds its parameters; the trimmed name resolves the class.
                Dictionary parameters = (Dictionary) analyticsProviders.objectForKey(name);
                KGAnalytics tracker = KGAnalyticsHelper.customAnalyticsClass(trimmedName, parameters);

                if (tracker != null) {
                    if (parameters.boolForKey("Mandatory"))
                        analyticsManager.addInternalAnalytics(tracker);
                    else
                        analyticsManager.addAnalytics(tracker);
                }
            }
        }

        // Log all analytics.  Add user capture rules as required
        analyticsManager.addInternalAnalytics((KGAnalytics) new KGLogAnalytics().init());

        // User-capture rules are installed only when config has user details and the push provider
        // also implements PPUserData. That is why applyConfiguration configures push before
        // analytics.
        if ((config.userDetails().count() > 0) && (pushProvider instanceof PPUserData)) {
            analyticsManager.addInternalAnalytics(new UserCaptureRulesManager()
                    .initWithParameters((Dictionary) config.userDetails().objectForKey("Rules")));
        }

        // Version example: app version 3.1, library version 2.5 and build 100 give "3.1 (Android
        // PP 2.5 rev 100)".
        KGAnalyticsManager.sharedInstance().setAppName(Application.context().getString(R.string.app_name));
        KGAnalyticsManager.sharedInstance().setVersion(
                StringUtils.machineFormat("%s (Android PP %s rev %s)",
                        PPAppUtils.versionName(), PPConfig.versionString(), PPConfig.versionBuild()));
    }

    /**
     * Rebuilt by every applyConfiguration. It is null until the first one, which
     * routeInternalAppUri checks before using it.
     */
    private ArrayList<PPCommandUrl> customCommandUrlProviders = null;

    /**
     * Each key of the command-URL config names a PPCommandUrl class, resolved with this package
     * passed along, and maps to its parameter dictionary. Classes that cannot be instantiated are
     * skipped. The list follows the dictionary's key order, which is the order in which
     * routeInternalAppUri asks the providers.
     */
    private void configureUrlCommandProviders()
    {
        customCommandUrlProviders = new ArrayList<PPCommandUrl>();

        Dictionary commandUrls = PPConfig.sharedConfig().commandUrlProviders();

        if (commandUrls != null) {
            for (String name : commandUrls.allKeys()) {
                PPCommandUrl cmdUrlProvider = (PPCommandUrl) PPCustomClassHelper.instanceFromName(name.trim(), "com.altero.pugpig.products", PPCommandUrl.class);

                if (cmdUrlProvider != null) {
                    cmdUrlProvider.initWithParameters((Dictionary) commandUrls.objectForKey(name));
                    customCommandUrlProviders.add(cmdUrlProvider);
                }
            }
        }
    }

    /**
     * Replaces the static preferences field of Application, by reflection, with the private
     * SharedPreferences file named here. If the field is missing or cannot be set, the exception
     * is swallowed and the previous preferences stay in use.
     */
    private void resetUserPreferencesToGlobalName()
    {
        try {
            Field prefs = Application.class.getDeclaredField("preferences");
            prefs.setAccessible(true);
            prefs.set(null, Application.context().getSharedPreferences("Pugpig.Application", android.content.Context.MODE_PRIVATE));
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    @Override
    public void didEnterBackground()
    {
        KGAnalyticsManager.sharedInstance().trackApplicationDidEnterBackground();
    }

    @Override
    public void willEnterForeground()
    {
        KGAnalyticsManager.sharedInstance().trackApplicationWillEnterForeground();

        // Configuration is reapplied only when canReapplyConfiguration passes and
        // applyActiveBundle(false) returns true; the splash screen then follows. Otherwise the
        // bundle is left for a later foreground.
        if (canReapplyConfiguration() && PPDynamicBundleManager.applyActiveBundle(false)) {
            applyConfiguration();
            showSplashScreen();
        }

        PPDynamicBundleManager.updateBundle();

        // Skipped before init has finished and while an earlier refresh is still within its
        // loading window.
        if (initialised && !isLoading()) {
            // Dynamic bundle may have changed the endpoint so ensure previously downloaded
            // documents pick up the new url. We will also get a feedChangedNotification with
            // the new feed.
            PPLog.Log("AppDelegate: Foreground: OPDS refresh");
            refreshDocuments();
        }
    }

    /**
     * Returns false as soon as any document is in a state other than 0 or 5. A single such
     * document therefore postpones reapplying configuration.
     */
    private boolean canReapplyConfiguration()
    {
        // Return false to delay for existing downloads complete
        for (Document document : DocumentManager.sharedManager().documents()) {
            if (document.state() != 0
                    && document.state() != 5)
                return false;
        }

        return true;
    }

    /**
     * Theme and config are reloaded first because the later steps read PPTheme and
     * PPConfig.sharedConfig(). Push comes before analytics, as configureAnalyticsProviders checks
     * the push provider. The scrapbook survives a reapply while scrapbooking stays enabled and is
     * dropped when it is disabled.
     */
    private void applyConfiguration()
    {
        PPTheme.reloadTheme();
        PPConfig.reloadConfig();

        configurePushProvider();
        configureAnalyticsProviders();
        configureUrlCommandProviders();

        PPPurchasesManager.sharedManager().setup();
        // Cached so that authChangeNotification can tell when the credentials really change.
        activeGlobalAuthCredentials = PPPurchasesManager.sharedManager().globalAuthCredentials();

        if (PPConfig.sharedConfig().enableScrapbooking()) {
            if (_scrapbook == null)   _scrapbook = (Scrapbook) new Scrapbook().initWithPath("scrapbook");
        } else {
            _scrapbook = null;
        }

        PPTheme.currentTheme().registerContentFonts();
        PPBrowserHelper.linksOpenInExternalBrowser = PPConfig.sharedConfig().openLinksInExternalBrowser();
    }


    // Editions

    private static final String newDocumentKey = "PPNewDocumentUUID";

    /**
     * Returns the document whose uuid setOPDSUpdated stored after the last feed response. It
     * returns null when none was stored, when openDocument cleared it, or when the manager no
     * longer has that document.
     */
    public Document newDocument()
    {
        Document newDocument = null;
        String newDocumentUuid = new UserDefaults().stringForKey(newDocumentKey);

        if (newDocumentUuid != null)
            newDocument = DocumentManager.sharedManager().documentWithUuid(newDocumentUuid);

        return newDocument;
    }

    // OPDS

    public void refreshDocuments()
    {
        refreshDocumentsAndDownload(false);
    }

    /**
     * Starts one OPDS request for the active endpoint unless one is already loading. First it
     * snapshots the uuid and updated date of every downloaded document. The response handler then
     * records the update, may auto-open the new document once, may start downloading the first
     * document when download is true, and re-derives the state of the documents in the snapshot.
     */
    public void refreshDocumentsAndDownload(final boolean download)
    {
        URL url = URLUtils.URLWithString(activeEndpoint());

        // The alert appears only when config lists no endpoints at all and the active endpoint
        // gives no host. With endpoints configured, a null url just falls through and nothing is
        // requested.
        if ((PPConfig.sharedConfig().endpoints() == null || PPConfig.sharedConfig().endpoints().size() == 0)
                && (url == null || url.getHost().length() == 0)) {
            new AlertView("No OPDS Feed", "The config seems to be missing an OPDS endpoint.", null, PPStringUtils.get(R.string.pugpig_button_ok), (String) null).show();
            return;
        }

        if ((url != null) && !loading) {
            // loading becomes true only when the network is reachable, so an offline attempt does
            // not block the next call.
            loading = NetworkReachability.isNetworkReachable();
            opdsUpdated = false;

            PPLog.Log("AppDelegate: Requesting OPDS");

            final ArrayList<HashMap> downloadedDocumentProperties = new ArrayList<HashMap>();

            for (Document document : DocumentManager.sharedManager().documents()) {
                if (PPDocumentUtils.isDownloaded(document)) {
                    HashMap props = new HashMap<String, Object>();

                    props.put("uuid", document.uuid());

                    if (document.updatedDate() != null)
                        props.put("updatedDate", document.updatedDate());

                    downloadedDocumentProperties.add(props);
                }
            }

            DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
                @Override
                public void apply(int statusCode, Exception ex)
                {
                    PPLog.Log("AppDelegate: OPDS response: %s %s", statusCode, ex != null ? ex.getLocalizedMessage() : "");

                    setOPDSUpdated(url, ex);

                    // loading stays true until this runs 15 seconds after the response, so refresh
                    // triggers within that window start no new request.
                    PPDispatchUtils.performNewSelectorAfterDelay(AppDelegate.this, "finishedLoadingOPDS", null, 15);

                    final Document doc = newDocument();
                    // All three must hold: the flag is still set for this run, the network is
                    // reachable, and a new document was stored.
                    boolean openDocumentImmediately = shouldAutomaticallyOpenDocument && NetworkReachability.isNetworkReachable() && doc != null;

                    if (openDocumentImmediately) {
                        // do this once per app run
                        shouldAutomaticallyOpenDocument = false;

                        PPLog.Log("AppDelegate: openDocumentImmediately %s", doc.uniqueName());

                        // open after a 100ms delay
                        Dispatch.mainQueue().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked when the delayed task runs, not when it is posted, so
                                // nothing opens if the app went to the background during the 100
                                // ms.
                                if (appIsInForeground()) {
                                    PPDocumentUtils.preview(doc, PPDocumentUtils.RequestedBy.System);
                                    openDocument(doc);
                                }
                            }
                        }, 100);
                    }

                    // Only the first document in the manager's list is considered, and only when
                    // its state is 0 and it either needs no authorisation or is already purchased.
                    if (download && !DocumentManager.sharedManager().documents().isEmpty()) {
                        Document document = DocumentManager.sharedManager().documents().get(0);

                        if (document != null
                                && document.state() == 0
                                && (!document.requiresAuthorisation() || document.isPurchased()))
                            document.authoriseAndDownload();
                    }

                    // We may need to update the download state of the downloaded docs
                    for (final HashMap docProperties : downloadedDocumentProperties) {
                        final Document downloadedDoc = DocumentManager.sharedManager().documentWithUuid((String) docProperties.get("uuid"));

                        // Documents that were downloaded before the request and are now in state 0
                        // are re-evaluated on the main queue. The state is checked again there
                        // because it may have changed in between.
                        if (downloadedDoc != null && downloadedDoc.state() == 0) {
                            Dispatch.mainQueue().post(new Runnable() {
                                @Override
                                public void run() {
                                    if ((downloadedDoc.state() == 0)
                                            && (PPDocumentUtils.dataSource(downloadedDoc) != null)) {
                                        // existingUpdateDate is the document's date after the feed
                                        // was applied; incomingUpdateDate is the date recorded
                                        // before the request. If a date was recorded and the
                                        // current one is not later (recorded T, now T), the state
                                        // becomes 5. If the feed moved the date later, or nothing
                                        // was recorded, it becomes 1.
                                        Date existingUpdateDate = downloadedDoc.updatedDate();
                                        Date incomingUpdateDate = (Date) docProperties.get("updatedDate");

                                        if ((incomingUpdateDate != null) && (existingUpdateDate.compareTo(incomingUpdateDate) <= 0))
                                            PPDocumentUtils.setState(downloadedDoc, 5);
                                        else
                                            PPDocumentUtils.setState(downloadedDoc, 1);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * A null code clears both the cache and the stored key. The getter then reloads, finds nothing
     * and caches an empty string.
     */
    public void setActiveForcedNetworkCountryCode(String cc)
    {
        cachedActiveForcedNetworkCountryCode = cc;

        UserDefaults defaults = new UserDefaults();

        if (cachedActiveForcedNetworkCountryCode != null)
            defaults.setObject(cachedActiveForcedNetworkCountryCode, "KGPPForcedNetworkCountryCode");
        else
            defaults.remove("KGPPForcedNetworkCountryCode");

        defaults.synchronize();
    }

    /**
     * An empty cached string marks "looked up, none set", so defaults are not read on every call.
     * Callers see null for that case, and a stored empty string also reads back as null.
     */
    public String activeForcedNetworkCountryCode()
    {
        if (cachedActiveForcedNetworkCountryCode == null) {
            String fcc = new UserDefaults().stringForKey("KGPPForcedNetworkCountryCode");

            cachedActiveForcedNetworkCountryCode = fcc != null ? fcc : "";
        }

        return cachedActiveForcedNetworkCountryCode.length() > 0 ? cachedActiveForcedNetworkCountryCode : null;
    }

    private String cachedActiveForcedNetworkCountryCode = null;


    /**
     * Scheduled by name from the OPDS response handler. Once a request has started, this is what
     * sets loading back to false.
     */
    private void finishedLoadingOPDS()
    {
        loading = false;
    }


    /**
     * Cleared when a request starts and set when its response arrives, so hasUpdatedOPDS is false
     * while a request is outstanding.
     */
    private boolean opdsUpdated = false;

    /**
     * Runs for every response, including failures with a non-null ex. It stores the primary
     * document's uuid as the new document and tracks the check and any error. It then notifies
     * downloads and the doc picker, updates the endpoint name, and asks each pugpig auth to
     * re-check its subscription.
     */
    public void setOPDSUpdated(final URL url, Exception ex)
    {
        opdsUpdated = true;

        Document document = primaryDocument();

        if (document != null) {
            UserDefaults defaults = new UserDefaults();

            defaults.setObject(document.uuid(), newDocumentKey);
            defaults.synchronize();
        }

        KGAnalyticsManager.sharedInstance().trackOPDSFeedChecked(url.toString());

        if (ex != null)
            KGAnalyticsManager.sharedInstance().trackOPDSFeedError(ex.getLocalizedMessage());

        DocumentNotificationManager.sharedManager().notifyAllDownloading();
        NotificationCenter.postNotification("PPDocumentSetChanged", (Object)null); // notify doc picker

        setActiveEndpointName(url.toString());

        // Update pugpig auths in case subscription status has changed
        for (PPPugpigAuthorisation auth : PPPurchasesManager.sharedManager().pugpigAuths)
            auth.updateSubscriptionStateIfPossible();
    }

    /**
     * A document counts as flagged when its attributes category, parsed into properties, has a
     * primary key with any value; the first flagged document in list order wins. With a picker
     * enabled and no document flagged, or with a null or empty list, the result is null.
     */
    private Document primaryDocument()
    {
        ArrayList<Document> documents = DocumentManager.sharedManager().documents();
        Document primaryDocument = null;

        if ((documents != null) && documents.size() > 0) {
            final String SCHEME = "http://schema.pugpig.com/attributes";

            // Prefer a document flagged as primary; without a picker fall back to the first document
            for (Document document : documents) {
                String attributes = document.categoryWithScheme(SCHEME);

                if ((attributes != null) && !attributes.isEmpty()) {
                    Dictionary dictionary = PPStringUtils.dictionaryFromPugpigPropertyString(attributes);

                    if (dictionary.objectForKey("primary") != null) {
                        primaryDocument = document;
                        break;
                    }
                }
            }

            if (!PPConfig.sharedConfig().enableDocPicker() && (primaryDocument == null))
                primaryDocument = documents.get(0);
        }

        return primaryDocument;
    }

    public void openDocument(final Document document)
    {
        openDocument(document, null);
    }

    /**
     * Reopening the document already being read keeps its DocumentViewController in the stack; any
     * other document finishes it so a fresh one is started. The open is recorded for
     * auto-archiving. When this is the stored new document, the marker is cleared until the next
     * feed response stores one again.
     */
    public void openDocument(final Document document, final URL pageURL)
    {
        if ((document != null) && document.equals(DocumentManager.sharedManager().currentlyReadingDocument())) {
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class);
        } else {
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class);
        }

        updateLastOpenedDateForDocument(document);

        UserDefaults defaults = new UserDefaults();

        String newDocumentUuid = defaults.stringForKey(newDocumentKey);

        if (document.uuid().equals(newDocumentUuid)) {
            defaults.remove(newDocumentKey);
            defaults.synchronize();
        }

        // Documents with a custom data source are not shown in the reader. The picker is brought
        // back and the URL of page 0 is handed to the browser helper instead.
        if (PPDocumentUtils.hasCustomDataSource(document)) {
            final DocumentDataSource ds = document.dataSource();

            returnToDocumentPicker(new RunnableWith<ViewController>() {
                @Override
                public void run(ViewController controller) {
                    PPBrowserHelper.openURL(ds.urlForPageNumber(0));
                }
            });

        } else {
            PPAppUtils.startViewController(DocumentViewController.class, new RunnableWith<DocumentViewController>() {
                @Override
                public void run(DocumentViewController controller) {
                    controller.openDocument(document, pageURL);

                    // Without a picker, opening a document while online counts as a refresh for
                    // the refreshed-ago label.
                    if (!hasDocumentPicker && NetworkReachability.isNetworkReachable()) {
                        setLastUpdated();
                        updateRefreshedAgoLabel();
                    }
                }
            });
        }
    }

    // Update autorefresh UI
    public TextView refreshedAgoLabel;

    // OPDS refresh
    private boolean loading;

    public boolean isLoading()
    {
        return loading;
    }

    public boolean hasUpdatedOPDS()
    {
        return opdsUpdated;
    }

    public boolean hasDocuments()
    {
        return DocumentManager.sharedManager().documents().size() > 0;
    }

    // Document Picker

    public void addFiltersToManager(PPDocumentPickerFilterManager manager)
    {
        // The index is read before reset and passed back at the end, so the picker keeps its
        // selected position across rebuilds.
        int currentFilterIndex = manager.currentFilterIndex();

        manager.reset();

        ArrayList<Dictionary> filters = PPConfig.sharedConfig().filterProviders();

        boolean hasFilter = false;

        // With no filter config, the picker gets All, then Downloaded, then any dynamic group
        // filters.
        if (filters == null) {
            manager.addFilter(new PPAllDocumentFilter());
            manager.addFilter(new PPDownloadedDocumentFilter());

            PPGroupedDocumentFilter.addDynamicFiltersToManager(manager);
            hasFilter = true;
        } else {
            for (Dictionary filterDict : filters) {
                String filterName = (String) filterDict.objectForKey("Class");

                if (filterName != null)
                    filterName = filterName.trim();

                PPDocumentFilter filter = (PPDocumentFilter) PPCustomClassHelper.instanceFromName(filterName, PPDocumentFilter.class);

                if (filter != null) {
                    // A grouped-filter entry holding only its Class key expands into the dynamic
                    // groups and counts only if at least one group was added. Any other entry is
                    // initialised with its whole dictionary, Class key included.
                    if ((filter instanceof PPGroupedDocumentFilter) && (filterDict.count() == 1)) {
                        boolean hasGroups = PPGroupedDocumentFilter.addDynamicFiltersToManager(manager);

                        if (hasGroups)
                            hasFilter = true;

                    } else {
                        filter.initWithParameters(filterDict);
                        manager.addFilter(filter);

                        hasFilter = true;
                    }
                }
            }
        }

        // Guarantees at least one filter when every configured class failed to load or no groups
        // existed.
        if (!hasFilter)
            manager.addFilter(new PPAllDocumentFilter());

        manager.setCurrentFilterIndex(currentFilterIndex);
    }

    // Auth

    public String activeGlobalAuthCredentials() { return activeGlobalAuthCredentials; }

    private String activeGlobalAuthCredentials;

    // Adds the global auth credentials to URLs on the active endpoint's host
    public URL authorisedURLfromURL(URL url)
    {
        if (activeGlobalAuthCredentials != null) {
            URL endpoint = URLUtils.URLWithString(activeEndpoint());

            if ((endpoint != null) && (endpoint.getUserInfo() == null)) {
                if (url.getHost().equals(endpoint.getHost())) {
                    String[] parts = activeGlobalAuthCredentials.split(":");

                    if (parts.length == 2) {
                        String urlString = url.getProtocol() + "://" + activeGlobalAuthCredentials + "@" + url.getHost();

                        if (url.getPort() != -1)
                            urlString += ":" + url.getPort();
                        urlString += url.getFile();
                        if (url.getRef() != null)
                            urlString += "#" + url.getRef();

                        url = URLUtils.URLWithString(urlString);
                    }
                }
            }
        }

        return url;
    }

    // These methods allow for the menu option index to be set.
    // Either explicitly through the index
    // Or by just opening the given activity and setting the intent extra to be the menu option title.

    // Settings

    public boolean showSettings()
    {
        return showSettings(-1);
    }

    /**
     * -1 is what showSettings() passes when no particular menu option is requested.
     */
    public boolean showSettings(int menuOptionIndex)
    {
        ViewLauncher launcher = ViewLauncher.launcherForClass(SettingsViewController.class);
        Intent intent = PPAppUtils.getViewControllerIntent(launcher);
        intent.putExtra("MENU_OPTION_INDEX", menuOptionIndex);

        return showSettings(intent);
    }

    private boolean showSettingsTitle(String title)
    {
        ViewLauncher launcher = ViewLauncher.launcherForClass(SettingsViewController.class);
        Intent intent = PPAppUtils.getViewControllerIntent(launcher);
        intent.putExtra("MENU_OPTION_TITLE", title);

        return showSettings(intent);
    }

    private boolean showSettings(final Intent intent)
    {
        showSettingsActivity(SettingsViewController.class, intent);
        return true;
    }

    /**
     * Any detail screen is finished first. A running activity of exactly this class only has its
     * intent replaced with setIntent, which does not restart it. Otherwise every activity outside
     * the four listed classes is finished, including any open settings or account screen, and the
     * new one is added.
     */
    private void showSettingsActivity(Class<? extends SettingsViewController> stackClass, final Intent intent)
    {
        Activity detailActivity = runningActivityOfType(DetailViewController.class);
        if (detailActivity != null) detailActivity.finish();

        Activity activity = runningActivityOfType(stackClass);

        if (activity != null) {
            activity.setIntent(intent);
        } else {
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class, ScrapbookingViewController.class);
            PPAppUtils.addViewController(intent);
        }
    }

    // Account

    public boolean showAccount()
    {
        return showAccount(-1);
    }

    private boolean showAccount(Intent intent)
    {
        showSettingsActivity(AccountViewController.class, intent);
        return true;
    }

    private boolean showAccount(int menuOptionIndex)
    {
        ViewLauncher launcher = ViewLauncher.launcherForClass(AccountViewController.class);
        Intent intent = PPAppUtils.getViewControllerIntent(launcher);
        intent.putExtra("MENU_OPTION_INDEX", menuOptionIndex);

        return showAccount(intent);
    }

    private boolean showAccountForTitle(String title)
    {
        ViewLauncher launcher = ViewLauncher.launcherForClass(AccountViewController.class);
        Intent intent = PPAppUtils.getViewControllerIntent(launcher);
        intent.putExtra("MENU_OPTION_TITLE", title);

        return showAccount(intent);
    }

    /**
     * Uses the provider's position in pugpigAuths, matched by name without regard to case, as the
     * account menu index. An unknown or null name opens the account screen with no index.
     */
    public void showAccountForProvider(String name)
    {
        int authIndex = 0;

        if (name != null) {
            for (PPPugpigAuthorisation auth : PPPurchasesManager.sharedManager().pugpigAuths) {
                if (name.equalsIgnoreCase(auth.name())) {
                    showAccount(authIndex);
                    return;
                }

                authIndex++;
            }
        }

        // Fallback to generic
        showAccount();
    }

    // Scrapbook

    public boolean openScrapbook()
    {
        // Scrapbook screens are kept by the reset, yet a controller is still started and given the
        // current scrapbook. That scrapbook is null when scrapbooking is disabled.
        resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class, ScrapbookingViewController.class);

        PPAppUtils.startViewController(ScrapbookingViewController.class, new RunnableWith<ScrapbookingViewController>() {
            @Override
            public void run(ScrapbookingViewController controller) {
                controller.openScrapbook(_scrapbook);
            }
        });

        return true;
    }

    public Scrapbook scrapbook() { return _scrapbook; }

    private Scrapbook _scrapbook;


    // Document picker navigation

    public boolean returnToDocumentPicker()
    {
        return returnToDocumentPicker(null);
    }

    public boolean returnToDocumentPicker(final RunnableWith<ViewController> completion)
    {
        // With a picker, everything except the start and picker screens is finished. A running
        // picker receives the pending filter name, set by storefront deep links, and the
        // completion runs on its UI thread. With no running picker, a new one is started with the
        // completion.
        if (hasDocumentPicker) {
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class);

            final DocumentPickerViewController existingController = (DocumentPickerViewController) runningActivityOfType(DocumentPickerViewController.class) ;

            if (existingController == null) {
                PPAppUtils.startViewController(DocumentPickerViewController.class, completion);
            } else {
                existingController.applyPendingFilter(_docPickerFilterName);
                if (completion != null) {
                    existingController.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completion.run(existingController);
                        }
                    });
                }
            }
        } else {
            // Without a picker, the first document takes its place: it opens when in state 5 or 1,
            // and otherwise updateCurrentDocument refreshes and shows the splash screen. The
            // completion is not run on this path.
            resetActivityStack(StartViewController.class, DocumentViewController.class);

            Document currentDocument = null;
            if (DocumentManager.sharedManager().documents() != null && DocumentManager.sharedManager().documents().size() > 0) {
                currentDocument = DocumentManager.sharedManager().documents().get(0);
            }

            // Open the first document if it is available,
            // otherwise refresh and show the loading screen
            if ((currentDocument != null) && (currentDocument.state() == 5 || currentDocument.state() == 1)) {
                openDocument(currentDocument);
            } else {
                updateCurrentDocument();
            }
        }

        return true;
    }


    // Document Picker Filter
    // Store index so we get reverted back to it when the user returns to picker

    public void setDocPickerFilterIndex(int index)
    {
        _docPickerFilterIndex = index;
    }

    public int docPickerFilterIndex()
    {
        return _docPickerFilterIndex;
    }

    private int _docPickerFilterIndex = 0;

    public void setDocPickerFilterName(String name)
    {
        _docPickerFilterName = name;
    }

    public String docPickerFilterName()
    {
        return _docPickerFilterName;
    }

    private String _docPickerFilterName = null;

    public void setDocPickerPosition(Dictionary position)
    {
        _docPickerPosition = position;
    }

    public Dictionary docPickerPosition()
    {
        return _docPickerPosition;
    }

    private Dictionary _docPickerPosition;


    // Window Activity
    public void updateRefreshedAgoLabel()
    {
        // Schedules another run 10 seconds later on every call, whether or not a label is
        // attached. The text is the relative time since the timestamp that setLastUpdated writes.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updateRefreshedAgoLabel", null, 10);

        if (refreshedAgoLabel != null) {
            String dateString;
            UserDefaults defaults = new UserDefaults();

            dateString = PPStringUtils.getRelativeStringSince(defaults.longForKey(kLastUpdatedAtKey));
            refreshedAgoLabel.setText(dateString);
        }
    }

    /**
     * Always returns true. Without a usable endpoint URL it only runs pickEndpoint. Otherwise it
     * tracks a refresh of the current document, forgets that document and the label, starts a feed
     * refresh and shows the splash screen.
     */
    public boolean updateCurrentDocument()
    {
        // Check if an endpoint failed to load
        URL feedUrl = URLUtils.URLWithString(activeEndpoint());

        if (feedUrl == null) {
            pickEndpoint();
            return true;
        }

        Document currentDoc = DocumentManager.sharedManager().currentlyReadingDocument();
        if (currentDoc != null)
            KGAnalyticsManager.sharedInstance().trackRefreshAction(currentDoc);

        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        refreshedAgoLabel = null;

        refreshDocuments();

        showSplashScreen();
        return true;
    }

    /**
     * Written by setLastUpdated and read by updateRefreshedAgoLabel.
     */
    private static final String kLastUpdatedAtKey = "lastUpdatedAt";

    /**
     * Called only on the no-picker paths: by feedChangedNotification and when openDocument opens a
     * document online.
     */
    private void setLastUpdated()
    {
        UserDefaults defaults = new UserDefaults();

        defaults.setLong(new Date().getTime(), kLastUpdatedAtKey);
        defaults.synchronize();
    }

    // Notification Handlers

    protected void feedChangedNotification(Notification notification)
    {
        // The notification object is cast to OPDSFeed, so it must be the refreshed feed.
        OPDSFeed feed = (OPDSFeed) notification.object();

        // Set up search datasource once the feed has refreshed for this endpoint
        GlobalSearchViewController.configureWithFeed(feed);

        // With a picker, the refreshed-ago timestamp is not maintained here.
        if (!hasDocumentPicker) {
            setLastUpdated();
            updateRefreshedAgoLabel();
        }
    }

    protected void authChangeNotification()
    {
        boolean sameCredentials = true;
        String newGlobalAuthCredentials = PPPurchasesManager.sharedManager().globalAuthCredentials();

        // Only two nulls or two equal strings count as unchanged, so a login, a logout or a
        // changed credential each trigger the refresh 2 seconds later.
        if (newGlobalAuthCredentials == null && activeGlobalAuthCredentials == null) {
            // No change
        } else if (newGlobalAuthCredentials == null
                || activeGlobalAuthCredentials == null
                || !newGlobalAuthCredentials.equals(activeGlobalAuthCredentials))
            sameCredentials = false;

        if (!sameCredentials) {
            activeGlobalAuthCredentials = newGlobalAuthCredentials;

            // Refresh docs as the credentials have changed
            PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocuments", null, 2);
        }

        // User properties are sent to analytics on every auth change, whether or not the
        // credentials changed.
        KGAnalyticsManager.sharedInstance().setCustomUserProperties(PPPurchasesManager.sharedManager().userInfo());
    }


    // Feed picker

    protected String deviceCountryCode()
    {
        TelephonyManager manager = (TelephonyManager) Application.context().getSystemService(Context.TELEPHONY_SERVICE);
        String simCountryCode = null;

        if (manager != null) // if device has telephony subsystem
            simCountryCode = manager.getSimCountryIso(); // Get two-letter code (ISO 3166)

        if ((simCountryCode == null) || simCountryCode.isEmpty()) {
            // Did not resolve device's SIM operator's network code. This normally happen because when
            // - Not having a Subscriber Identity Module (SIM) in device
            // - Being out of operator coverage area
            simCountryCode = currentLocale().getCountry();
        }

        // Upper-casing lets the result be matched against the country codes in the Autoselect
        // Conditions used by pickEndpoint.
        return simCountryCode.toUpperCase(Locale.getDefault());
    }

    @SuppressWarnings("deprecation")
    private java.util.Locale currentLocale()
    {
        Locale locale = null;

        // From API 24 the first entry of the configuration's locale list is used; older versions
        // read the single deprecated locale field.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locale = Application.context().getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = Application.context().getResources().getConfiguration().locale;
        }

        return locale;
    }

    // Returns true if an endpoint is already set or the endpoint picker is shown
    // or an auto config is done
    public boolean pickEndpoint()
    {
        // Also returns true when config has endpoints but that only led to showing the feed
        // picker, and false when config lists none. A single configured endpoint is chosen
        // outright; with several, their Autoselect Conditions decide.
        boolean configured = (activeEndpoint() != null);

        if (!configured) {
            ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();

            if ((endpoints != null) && endpoints.size() > 0) {
                if (endpoints.size() == 1) {
                    String endpointUrl = (String) endpoints.get(0).objectForKey("URL");
                    setActiveEndpoint(endpointUrl);
                } else {
                    // Cycle through the endpoints and check autoselect conditions
                    Dictionary autoSelectEndpoint = null;
                    String deviceCC = deviceCountryCode();
                    // Every setActiveEndpoint call writes PPEndpointWasSelected, even for null, so
                    // conditions containing firstrun: apply only until some endpoint has been set.
                    boolean isFirstRun = !new UserDefaults().boolForKey("PPEndpointWasSelected");

                    for (Dictionary endpoint : endpoints) {
                        String autoSelectCondition = (String)endpoint.objectForKey("Autoselect Conditions");

                        if (autoSelectCondition == null)
                            continue;

                        boolean withinDefaultTimeframe = true;

                        if ((autoSelectCondition.contains("firstrun:") && !isFirstRun))
                            withinDefaultTimeframe = false;

                        // Matching is by substring. Example: with a first endpoint conditioned *
                        // and a second conditioned GB,US, a device in GB picks the second and
                        // stops, while a device in FR keeps the first. Among several * endpoints
                        // the last one wins, because each overwrites the previous.
                        if (autoSelectCondition.contains(deviceCC) && withinDefaultTimeframe) {
                            autoSelectEndpoint = endpoint;
                            break;                               // Exact match wins
                        }
                        else if (autoSelectCondition.contains("*") && withinDefaultTimeframe) {
                            autoSelectEndpoint = endpoint;       // Keep going for an exact match
                        }
                    }

                    if (autoSelectEndpoint != null) {
                        setActiveEndpoint((String) autoSelectEndpoint.objectForKey("URL"));
                    } else {
                        showFeedPicker();
                    }
                }

                configured = true;
            }
        }

        // Runs whenever an endpoint is active, even one set before this call, so the splash screen
        // is shown each time; after showFeedPicker no endpoint is active, so no splash follows.
        if (activeEndpoint() != null) {
            setActiveEndpointName(activeEndpoint());
            showSplashScreen();
        }

        return configured;
    }

    public void resetActiveEndpoint(String endpoint)
    {
        setActiveEndpoint(endpoint);
        showSplashScreen();
    }

    // Caching active endpoint
    public void setActiveEndpoint(String endpoint)
    {
        // Persists the endpoint, marks an endpoint as selected, updates the cache, announces the
        // change and starts a refresh, in that order. The cache must be set before the refresh
        // because refreshDocuments reads activeEndpoint().
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(endpoint, "KGActiveEndpoint");
        defaults.setBool(true, "PPEndpointWasSelected");
        defaults.synchronize();

        cachedActiveEndpoint = endpoint;

        NotificationCenter.postNotification(activeEndpointChangedNotification, cachedActiveEndpoint);

        // Start a new Doc sync request (or reset the loading if it failed)
        refreshDocuments();
    }

    /**
     * With one configured endpoint, its name is used whatever URL is passed; otherwise the name
     * comes from the endpoint whose URL matches exactly. No match or no name gives "Default".
     * Analytics are told only when the name differs from the last one, and the field starts empty
     * so the first call reports.
     */
    private void setActiveEndpointName(String endpointUrl)
    {
        ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();
        String activeEndpointName = null;
        if (endpoints.size() == 1) {
            Dictionary endpoint = endpoints.get(0);
            activeEndpointName = (String)endpoint.objectForKey("Name");
        } else {
            for (Dictionary endpoint : endpoints) {
                String defaultEndpoint = (String)endpoint.objectForKey("URL");
                if (defaultEndpoint.equals(endpointUrl)) {
                    activeEndpointName = (String)endpoint.objectForKey("Name");
                    break;
                }
            }
        }

        if (activeEndpointName == null) {
            activeEndpointName = "Default";
        }

        // avoid updating analytics unless the name is different
        if (!this.activeEndpointName.equals(activeEndpointName)) {
            KGAnalyticsManager.sharedInstance().setFeedName(activeEndpointName);
            this.activeEndpointName = activeEndpointName;
        }
    }

    /**
     * Reads the stored endpoint once and announces it. It then drops the endpoint if it is neither
     * a configured endpoint URL nor a preview-feed path like the one setPreviewEndpointWithCode
     * builds. Dropping goes through setActiveEndpoint(null), which also persists and announces the
     * null.
     */
    public String activeEndpoint()
    {
        // If the cached endpoint hasn't been read - read it from the UserDefaults.
        if (cachedActiveEndpoint == null) {
            cachedActiveEndpoint = new UserDefaults().stringForKey("KGActiveEndpoint");
            NotificationCenter.postNotification(activeEndpointChangedNotification, cachedActiveEndpoint);

            // Cached endpoint may have been removed from the config - clear it if so
            if (cachedActiveEndpoint != null) {
                boolean isEndpointInConfig = false;

                ArrayList<Dictionary> endpoints = PPConfig.sharedConfig().endpoints();

                if (endpoints != null) {
                    for (Dictionary endpoint : endpoints) {
                        String endpointUrl = (String) endpoint.objectForKey("URL");

                        if (endpointUrl != null && cachedActiveEndpoint.equals(endpointUrl)) {
                            isEndpointInConfig = true;
                            break;
                        }
                    }
                }

                URL endpointUrl = URLUtils.URLWithString(cachedActiveEndpoint);
                if (endpointUrl != null && endpointUrl.getPath().startsWith("/pugpig_previews/codes/")) {
                    isEndpointInConfig = true;
                }

                if (!isEndpointInConfig)
                    setActiveEndpoint(null);
            }
        }

        return cachedActiveEndpoint;
    }

    private String cachedActiveEndpoint = null;

    // Store the active endpoint name to detect changes
    private String activeEndpointName = "";

    /**
     * The code is URL-encoded and resolved as an absolute path against the current endpoint, so it
     * keeps that endpoint's scheme and host. For example, code "ab c" gives
     * /pugpig_previews/codes/ab+c/endpoint.xml. Nothing happens without a current endpoint.
     */
    public void setPreviewEndpointWithCode(String code)
    {
        URL activeEndpoint = URLUtils.URLWithString(activeEndpoint());

        if (activeEndpoint != null) {
            try {
                String previewEndpoint = String.format("/pugpig_previews/codes/%s/endpoint.xml", URLEncoder.encode(code, "UTF-8"));
                URL endpointUrl = URLUtils.URLWithString(previewEndpoint, activeEndpoint);

                if (endpointUrl != null) {
                    // The new endpoint needs to be set and persisted
                    resetActiveEndpoint(endpointUrl.toString());
                    returnToDocumentPicker();
                }
            } catch (UnsupportedEncodingException e) {}
        }
    }

    // Application reset

    public boolean isResetting() { return resetting; }

    private boolean resetting = false;

    /**
     * Posted with the endpoint string, possibly null, by setActiveEndpoint and by the first
     * activeEndpoint read.
     */
    public static final String activeEndpointChangedNotification = "activeEndpointChangedNotification";

    /**
     * Reset runs in stages. The endpoint is cleared, auth providers are reset and set up again,
     * the filter index goes to 0 and the splash is shown at once. 2 seconds later
     * clearAllDocuments archives everything, and finishReset polls until archiving is done;
     * isResetting stays true across all stages.
     */
    public void reset()
    {
        resetting = true;

        setActiveEndpoint(null);

        KGAnalyticsManager.sharedInstance().trackApplicationReset();
        PPPurchasesManager.sharedManager().resetAuthorisationProviders();
        PPPurchasesManager.sharedManager().setup();
        setDocPickerFilterIndex(0);
        showSplashScreen();

        PPDispatchUtils.performNewSelectorAfterDelay(this, "clearAllDocuments", null, 2);
    }

    private void clearAllDocuments()
    {
        // Iterates over a copy because archiving may change the manager's document list.
        for (Document document : new ArrayList<Document>(DocumentManager.sharedManager().documents()))
            PPDocumentUtils.archive(document);

        finishReset();
    }

    /**
     * Polls every 2 seconds while any document is in state 6, then removes all documents and
     * promos. pickEndpoint is scheduled only when a view controller is on top, and auto-open is
     * restored from config so the next feed can open a document again.
     */
    private void finishReset()
    {
        // Preserve documents until they are archived
        if (clearingDocuments()) {
            PPDispatchUtils.performNewSelectorAfterDelay(this, "finishReset", null, 2);
        } else {
            DocumentManager.sharedManager().removeAllDocuments();
            PromoSlotsManager.sharedInstance().removeAllPromos();

            if (Application.topViewController() != null)
                PPDispatchUtils.performNewSelectorAfterDelay(this, "pickEndpoint", null, 2);

            // during reset we destroy docs- user prefs could be set
            shouldAutomaticallyOpenDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();

            resetting = false;
        }
    }

    /**
     * True while at least one document is still in state 6; it scans a copy like clearAllDocuments
     * does.
     */
    private boolean clearingDocuments()
    {
        for (Document document : new ArrayList<Document>(DocumentManager.sharedManager().documents())) {
            if (document.state() == 6)
                return true;
        }

        return false;
    }

    /**
     * Started directly from the application context, not through resetActivityStack, so the
     * current stack is left as it is.
     */
    public void captureUserDetails()
    {
        ViewLauncher launcher = ViewLauncher.launcherForClass(UserDetailsViewController.class);
        Application.context().startActivity(PPAppUtils.getViewControllerIntent(launcher));
    }

    /**
     * Finishes everything but the start screen and clears the parcelable intent extra. A running
     * start screen is then refreshed in place; otherwise one is started and refreshed once
     * created.
     */
    public void showSplashScreen()
    {
        resetActivityStack(StartViewController.class);
        PPAppUtils.resetParcelableIntentExtra();

        Activity activity = runningActivityOfType(StartViewController.class);

        if (activity != null) {
            ((StartViewController) activity).updateSplashScreen();
        } else {
            PPAppUtils.startViewController(StartViewController.class, null, new RunnableWith<StartViewController>() {
                @Override
                public void run(StartViewController controller) {
                    controller.updateSplashScreen();
                }
            });
        }
    }

    public void showSubscribe()
    {
        // Asks the purchases manager to buy a subscription half a second after returning to the
        // picker. With no picker this never happens, because that path does not run the
        // completion.
        returnToDocumentPicker(new RunnableWith<ViewController>() {
            @Override
            public void run(ViewController controller) {
                PPDispatchUtils.performNewSelectorAfterDelay(PPPurchasesManager.sharedManager(), "buySubscription", null, 0.5);
            }
        });
    }

    public void showFeedPicker()
    {
        // Only the start screen and an existing feed picker are kept, and a new feed picker is
        // started on top regardless.
        resetActivityStack(StartViewController.class, FeedPickerViewController.class);
        PPAppUtils.startViewController(FeedPickerViewController.class);
    }


    // Content Font
    // base class app stores value as float, works out the fontIndex in the global settings array.

    public int contentFontSize()
    {
        // Maps the stored float size to the index of the first configured size at least as large.
        // Example with sizes 0.8, 1.0, 1.2: stored 1.1 gives 2 and stored 1.0 gives 1, while
        // stored 1.5 matches none and gives the last index, 2. An empty size list yields -1.
        float fontSize = new UserDefaults().floatForKey("fontSize");
        if (fontSize == 0)
            fontSize = 1.0f;  // none stored yet: pages show at 100%
        ArrayList<Float> contentSizes = PPConfig.sharedConfig().fontSizes();

        for (int i = 0; i < contentSizes.size(); ++i)
            if (fontSize <= contentSizes.get(i))
                return i;

        return contentSizes.size() - 1;
    }


    // App Update

    private static final String PPMinSupportedVersion = "PPMinSupportedVersion";
    private static final String PPLastApplicationUpdateRequestTime = "PPLastApplicationUpdateRequestTime";

    /**
     * Prompts only when an endpoint is active, a minimum version is stored and the running version
     * compares lower, e.g. running 2.3 against minimum 2.4. It prompts at most once per 24 hours,
     * that is 86,400,000 ms since the stored request time.
     */
    public void showApplicationUpdateRequest()
    {
        if (activeEndpoint() == null)
            return;

        UserDefaults defaults = new UserDefaults();
        String minVersion = defaults.stringForKey(PPMinSupportedVersion);
        String currentVersion = PPConfig.appVersionName(true);

        if ((TextUtils.isEmpty(minVersion)) || (PPStringUtils.versionCompare(currentVersion, minVersion) >= 0))
            return;

        // A stored time of 0, written when the store could not be opened, lets the next check pass
        // at once.
        final long millisSinceLastRequest = new Date().getTime() - defaults.longForKey(PPLastApplicationUpdateRequestTime);

        if (millisSinceLastRequest > 60 * 60 * 1000 * 24) {
            // The dialog is scheduled one second after the picker has been reached through the
            // completion.
            returnToDocumentPicker(new RunnableWith<ViewController>() {
                @Override
                public void run(ViewController controller) {
                    PPDispatchUtils.performNewSelectorAfterDelay(AppDelegate.this, "showApplicationUpdateRequestImpl", null, 1.0);
                }
            });
        }
    }

    private void showApplicationUpdateRequestImpl()
    {
        try {
            // Any exception while building or showing the dialog, such as having no top activity,
            // is caught and logged.
            AlertDialog.Builder builder = new AlertDialog.Builder(Application.topActivity());

            builder.setTitle(PPStringUtils.get(R.string.pugpig_application_update_alert_title));
            builder.setMessage(PPStringUtils.get(R.string.pugpig_application_update_alert_message));
            builder.setCancelable(true);

            builder.setNegativeButton(PPStringUtils.get(R.string.pugpig_button_application_ignore), null);

            builder.setPositiveButton(PPStringUtils.get(R.string.pugpig_button_application_update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn)
                {
                    boolean linkedToStore = false;
                    Activity activity = Application.topActivity();
                    Uri appStoreUri = null;

                    if (activity != null) {
                        // The web store URI is the default, and the configured store name selects
                        // the alternative scheme-based URI checked below. The intent is started
                        // only when some activity can resolve it.
                        String prefix = "http://play.google.com/store/apps/details?id=", packageName = activity.getPackageName();
                        appStoreUri = Uri.parse(prefix + packageName);

                        if (PPConfig.sharedConfig().storeName().equals("amazon"))
                            appStoreUri = Uri.parse("amzn://apps/android?p=" + packageName);

                        Intent intent = new Intent(Intent.ACTION_VIEW, appStoreUri);

                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                            linkedToStore = true;
                        }
                    }

                    if (!linkedToStore) {
                        PPLog.Log("showApplicationUpdateRequest: Could not link to store: %s", appStoreUri);

                        UserDefaults defaults = new UserDefaults();

                        // Clearing the time lets the prompt appear again on the next check instead
                        // of after 24 hours.
                        defaults.setLong(0, PPLastApplicationUpdateRequestTime);
                        defaults.synchronize();
                    }
                }
            });

            builder.show();

            // Record the time so we don't show too much
            UserDefaults defaults = new UserDefaults();

            // Written right after show(), while the click handler runs later, so a failed store
            // link still replaces this time with 0.
            defaults.setLong(new Date().getTime(), PPLastApplicationUpdateRequestTime);
            defaults.synchronize();

            PPLog.Log("showApplicationUpdateRequest: Upgrade dialog shown");
        } catch (Throwable ex) {
            PPLog.Log("showApplicationUpdateRequest: Unable to show upgrade dialog: %s", ex.getLocalizedMessage());
        }
    }


    // Content Font & Night Mode
    // Changes are queued per type and applied 0.5 seconds apart.

    private static final String kContentFontChangedNotification = "PPTextSizeChangeNotification";
    private static final String kNightModeChangedNotification = "PPNightModeChangeNotification";

    // Ensure these tasks are not run simultaneously
    private ConcurrentHashMap<String, PagedDocTask> pagedDocTaskQueue = new ConcurrentHashMap<String, PagedDocTask>();
    /**
     * True from the first processed task until a pass finds the map empty; while it is true, new
     * tasks just wait in the map.
     */
    private boolean pagedDocTaskQueueRunning = false;

    /**
     * A pending change, keyed by name so the map holds at most one task per kind. integer carries
     * the font size index and toggle the night-mode flag.
     */
    private class PagedDocTask
    {
        PagedDocTask(String name_, int integer_)  { name = name_; integer = integer_; }
        PagedDocTask(String name_, boolean toggle_) { name = name_; toggle = toggle_; }

        String  name;
        int     integer;
        boolean toggle;
    }

    private boolean addPagedDocTaskToQueue(PagedDocTask task)
    {
        // A newer task of the same kind replaces a pending one. Example: font size 2 is applied at
        // once; if sizes 3 and then 4 are requested within the next half second, only 4 remains
        // and is applied on the next pass.
        pagedDocTaskQueue.put(task.name, task);

        if (!pagedDocTaskQueueRunning)
            processPagedDocTaskQueue();

        return true; // don't abort calling method.
    }

    private void processPagedDocTaskQueue()
    {
        if (!pagedDocTaskQueue.isEmpty()) {
            pagedDocTaskQueueRunning = true;

            // Get top object from queue. Call setter.
            Object key = pagedDocTaskQueue.keys().nextElement();
            // One task per pass. The map's key order is not insertion order, so with both kinds
            // pending either may go first.
            if (key != null) {
                PagedDocTask task = pagedDocTaskQueue.remove((String) key);

                if (task != null) {
                    switch (task.name) {
                        case kContentFontChangedNotification:
                            setContentFontSizeImpl(task.integer);
                            break;
                        case kNightModeChangedNotification:
                            setNightModeImpl(task.toggle);
                            break;
                    }
                }
            }

            // Reschedules itself every half second while tasks were found. The pass that finds the
            // map empty clears the running flag, so the next new task is applied immediately.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "processPagedDocTaskQueue", null, 0.5);
        } else {
            pagedDocTaskQueueRunning = false;
        }
    }

    public boolean setContentFontSize(int fontSize)
    {
        return addPagedDocTaskToQueue(new PagedDocTask(kContentFontChangedNotification, fontSize));
    }

    public boolean setNightMode(boolean isNightMode)
    {
        return addPagedDocTaskToQueue(new PagedDocTask(kNightModeChangedNotification, isNightMode));
    }

    /**
     * fontSizeIndex must be a valid index into the configured sizes, or get throws. Render state
     * is cleared and the change announced only when the size differs from the stored one.
     */
    private void setContentFontSizeImpl(int fontSizeIndex)
    {
        UserDefaults defaults = new UserDefaults();

        float fontSize        = defaults.floatForKey("fontSize");
        ArrayList<Float> fontSizes = PPConfig.sharedConfig().fontSizes();
        float newFontSize  = fontSizes.get(fontSizeIndex);

        if (fontSize != newFontSize) {
            DocumentManager.sharedManager().clearRenderState();

            if (_scrapbook != null)
                _scrapbook.clearRenderState();

            defaults.setFloat(newFontSize, "fontSize");
            defaults.synchronize();

            KGAnalyticsManager.sharedInstance().trackTextResize(StringUtils.machineFormat("%.2f", newFontSize));

            NotificationCenter.postNotification(kContentFontChangedNotification, (Object)null);
        }
    }

    /**
     * Cached render state of documents and scrapbook is cleared, and the change announced, only
     * when the stored flag actually changes.
     */
    private void setNightModeImpl(boolean isNightMode)
    {
        UserDefaults defaults = new UserDefaults();

        if (defaults.boolForKey("KGNightMode") != isNightMode) {
            DocumentManager.sharedManager().clearRenderState();

            if (_scrapbook != null)
                _scrapbook.clearRenderState();

            defaults.setBool(isNightMode, "KGNightMode");
            defaults.synchronize();

            KGAnalyticsManager.sharedInstance().trackNightModeChanged(isNightMode);

            NotificationCenter.postNotification(kNightModeChangedNotification, (Object)null);
        }
    }

    // Auto-archiving

    public int autoArchiveDuration()
    {
        // A stored user value overrides the config default, even 0; only a missing key falls back.
        UserDefaults defaults = new UserDefaults();
        int value = 0;

        if (defaults.keyExists("PPAutoArchiveDuration"))
            value = defaults.integerForKey("PPAutoArchiveDuration");
        else
            value = PPConfig.sharedConfig().defaultAutoArchiveDuration();

        return value;
    }

    public void setAutoArchiveDuration(int numberOfDays)
    {
        UserDefaults defaults = new UserDefaults();

        defaults.setInteger(numberOfDays, "PPAutoArchiveDuration");
        defaults.synchronize();

        KGAnalyticsManager.sharedInstance().trackAutoArchiveDurationChanged(numberOfDays);
    }

    /**
     * Example: 30 days gives a cutoff 2,592,000,000 ms ago, and the long literal matters because
     * that product overflows int, whose maximum is 2,147,483,647. A document is cleared when the
     * later of its last download and last open is before the cutoff. Never-downloaded documents
     * are skipped, and a duration of 0 or less disables archiving.
     */
    public void clearOldEditions()
    {
        int numberOfDays = autoArchiveDuration();

        if (numberOfDays > 0) {
            Date expiryTime = new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000 * numberOfDays);

            for (Document d : DocumentManager.sharedManager().documents()) {
                if (d.lastDownloadedDate() != null) {
                    Date date = d.lastDownloadedDate();
                    Date lastOpenedDate = lastOpenedDateForDocument(d);

                    if (lastOpenedDate != null && lastOpenedDate.after(date))
                        date = lastOpenedDate;

                    if (date.before(expiryTime)) {
                        PPLog.Log("Auto-archiving expired document %s, last accessed on %s", d.uuid(), date.toString());
                        d.clearContent();
                    }
                }
            }
        }
    }

    private Dictionary documentLastOpenedDates;

    /**
     * Loads the stored map on first use and keeps it cached. Each uuid maps to a list whose first
     * entry is the open time in milliseconds, as a string. A missing, empty, unparsable or zero
     * entry gives null.
     */
    private Date lastOpenedDateForDocument(Document doc)
    {
        if (documentLastOpenedDates == null) {
            UserDefaults defaults = new UserDefaults();
            documentLastOpenedDates = defaults.dictionaryForKey("PPDocumentLastOpenedDates");
        }

        if (documentLastOpenedDates == null)
            documentLastOpenedDates = new Dictionary();

        Date rtn = null;
        ArrayList<String> dates = (ArrayList<String>) documentLastOpenedDates.objectForKey(doc.uuid());

        if (dates != null && dates.size() > 0) {
            long timeInterval = PPStringUtils.longFromString(dates.get(0), 0);

            if (timeInterval != 0)
                rtn = new Date(timeInterval);
        }

        return rtn;
    }

    /**
     * Replaces the document's entry with a one-element list holding the current time, drops
     * entries whose uuid is not among the manager's documents, and persists the whole map.
     */
    private void updateLastOpenedDateForDocument(Document doc)
    {
        // seed the data structure
        lastOpenedDateForDocument(doc);

        ArrayList<String> dates = new ArrayList<String>();
        dates.add(String.valueOf(new Date().getTime()));
        documentLastOpenedDates.setObject(dates, doc.uuid());

        // remove useless keys
        HashSet<String> keys = new HashSet<String>();
        for (Document d : DocumentManager.sharedManager().documents())
            keys.add(d.uuid());

        for (String key : documentLastOpenedDates.allKeys()) {
            if (!keys.contains(key))
                documentLastOpenedDates.removeObjectForKey(key);
        }

        UserDefaults defaults = new UserDefaults();
        defaults.setObject(documentLastOpenedDates, "PPDocumentLastOpenedDates");
        defaults.synchronize();
    }


    // Automatic downloads

    public boolean allowMobileAutomaticDownloads()
    {
        UserDefaults defaults = new UserDefaults();

        // A missing key reads as true, so mobile automatic downloads stay allowed until the user
        // turns them off; the Wi-Fi setting below follows the same rule.
        return defaults.keyExists("PPMobileAutomaticDownloads")
                ? defaults.boolForKey("PPMobileAutomaticDownloads")
                : true;
    }

    public void setAllowMobileAutomaticDownloads(boolean allowDownloads)
    {
        UserDefaults defaults = new UserDefaults();

        defaults.setBool(allowDownloads, "PPMobileAutomaticDownloads");
        defaults.synchronize();

        KGAnalyticsManager.sharedInstance().trackMobileDownloadsChanged(allowDownloads);
    }

    public boolean allowWifiAutomaticDownloads()
    {
        UserDefaults defaults = new UserDefaults();

        return defaults.keyExists("PPWifiAutomaticDownloads")
                ? defaults.boolForKey("PPWifiAutomaticDownloads")
                : true;
    }

    public void setAllowWifiAutomaticDownloads(boolean allowDownloads)
    {
        UserDefaults defaults = new UserDefaults();

        defaults.setBool(allowDownloads, "PPWifiAutomaticDownloads");
        defaults.synchronize();

        KGAnalyticsManager.sharedInstance().trackWifiDownloadsChanged(allowDownloads);
    }


    // Promo slots

    public boolean promoSlotClick(PromoSlot promo) // return true if slot should open it's link
    {
        // Returning true leaves opening the link to the slot itself, whereas promoSlotExecute
        // routes the link inside the app. Both track the same click event.
        KGAnalyticsManager.sharedInstance().trackPromoClicked(promo.identifier());
        return true;
    }

    public void promoSlotExecute(PromoSlot promo)
    {
        KGAnalyticsManager.sharedInstance().trackPromoClicked(promo.identifier());
        routeInternalAppURL(promo.link());
    }


    // Deep Links

    public boolean handleDeepLink(URL url)
    {
        // A null URL returns false without tracking anything.
        return (url != null) ? handleDeepLink(Uri.parse(url.toExternalForm())) : false;
    }

    public boolean handleDeepLink(Uri uri)
    {
        // Every URI is tracked as an opened deep link before routing, whatever the routing result.
        KGAnalyticsManager.sharedInstance().trackDeepLinkOpened(uri);
        return routeInternalAppUri(uri);
    }

    public boolean routeInternalAppURL(URL url)
    {
        return (url != null) ? routeInternalAppUri(Uri.parse(url.toExternalForm())) : false;
    }

    public boolean routeInternalAppUri(Uri uri)
    {
        // A link outside the app's domain, or an app-domain link with a real path, goes to a fresh
        // start screen as contentDeepLink and returns true. An app-domain link whose path is empty
        // or / is rewritten to the storefront command. All other URIs are dispatched on their
        // host.
        if (uri != null) {
            PPLog.Log("AppDelegate: routeInternalAppUri: %s", uri.toString());

            if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
                String path = uri.getPath();

                if (!PPAppUtils.isAppDomainHttpDeeplink(uri) || (((path != null) && (path.length() != 0)) && !path.equals("/"))) {
                    resetActivityStack(StartViewController.class);

                    final Uri contentDeepLink = uri;

                    PPAppUtils.startViewController(StartViewController.class, new RunnableWith<StartViewController>() {
                        @Override
                        public void run(StartViewController controller) {
                            controller.contentDeepLink = contentDeepLink;
                        }
                    });

                    return true;
                }
                else
                    uri = Uri.parse("pugpig://storefront");
            }

            String host = uri.getHost();

            if (host == null)
                host = "";

            switch (host) {
                case "login":
                case "account":
                    if (appAlreadyRunning(uri)) {
                        // Example: host account with query index=2 opens account entry 2. With no
                        // index, title or provider parameter, the raw query is taken as the
                        // provider name, so a query of just myprovider looks up that provider.
                        int menuOptionIndex = PPStringUtils.intFromString(uri.getQueryParameter("index"), -1);
                        String menuOptionTitle = uri.getQueryParameter("title");
                        String providerName = uri.getQueryParameter("provider");

                        if ((menuOptionIndex < 0) && (menuOptionTitle == null) && (providerName == null))
                            providerName = uri.getQuery();

                        if (menuOptionIndex >= 0)
                            showAccount(menuOptionIndex);
                        else if (providerName != null)
                            showAccountForProvider(providerName);
                        else if (menuOptionTitle != null)
                            showAccountForTitle(menuOptionTitle);
                        else {
                            // login with exactly one auth provider goes straight to its entry;
                            // otherwise the generic account screen opens.
                            if (uri.getHost().equals("login") && (PPPurchasesManager.sharedManager().pugpigAuths.size() == 1))
                                showAccount(0);
                            else
                                showAccount();
                        }
                    }
                    // Returns true even when the app was not running and the link was deferred to
                    // the splash screen.
                    return true;

                case "settings":
                    if (appAlreadyRunning(uri)) {
                        int menuOptionIndex = PPStringUtils.intFromString(uri.getQueryParameter("index"), -1);
                        String menuOptionTitle = uri.getQueryParameter("title");

                        if (menuOptionIndex >= 0)
                            showSettings(menuOptionIndex);
                        else if (menuOptionTitle != null)
                            showSettingsTitle(menuOptionTitle);
                        else
                            showSettings();
                    }
                    return true;

                case "subscribe":
                    if (appAlreadyRunning(uri))
                        showSubscribe();
                    return true;

                case "storefront":
                    if (appAlreadyRunning(uri)) {
                        // The path, minus a leading slash and passed through URLUtils.decode,
                        // becomes the pending filter name that returnToDocumentPicker applies to a
                        // running picker.
                        String identifier = uri.getPath();

                        if (!TextUtils.isEmpty(identifier)) {
                            if (identifier.startsWith("/"))
                                identifier = identifier.substring(1);
                            _docPickerFilterName = URLUtils.decode(identifier);
                        }

                        returnToDocumentPicker();
                    }
                    return true;

                case "scrapbook":
                    if (appAlreadyRunning(uri))
                        openScrapbook();
                    return true;

                case "content":
                    if (appAlreadyRunning(uri)) {
                        String editionId = uri.getQueryParameter("editionID");
                        String pageUrl = uri.getQueryParameter("pageURL");

                        // The content command reports false when it did not act: either the app
                        // was not yet running or no document has that editionID.
                        Document document = DocumentManager.sharedManager().documentWithUuid(editionId);

                        if (document != null) {
                            PPDocumentUtils.open(document, URLUtils.URLWithString(pageUrl));
                            return true;
                        }
                    }
                    return false;

                case "previewfeed":
                    if (appAlreadyRunning(uri)) {
                        String code = uri.getQueryParameter("code");

                        if ((code != null) && (code.length() > 0))
                            setPreviewEndpointWithCode(code);
                    }
                    return true;

                case "download":
                    // Queued without the appAlreadyRunning check, so download commands do not wait
                    // for the splash screen.
                    DownloadService.enqueueWork(Application.context(), uri);
                    return true;

                default:
                    // Custom command providers are asked in list order, and the first that handles
                    // the URI ends routing. After them the purchases manager gets a chance; false
                    // means nothing handled it.
                    if (customCommandUrlProviders != null) {
                        for (PPCommandUrl cmdUrlProvider : customCommandUrlProviders) {
                            if (cmdUrlProvider.executeCommand(uri)) {
                                return true;
                            }
                        }
                    }

                    if (PPPurchasesManager.sharedManager().forwardExternalUri(uri))
                        return true;
                    break;
            }
        }

        return false;
    }

    // If the app isn't running, show the splash screen, then do the deep link
    private boolean appAlreadyRunning(Uri deepLink)
    {
        // Without a top activity, the link is parked in the deepLink field and the start screen is
        // started. Its start callback moves the link into delayedDeepLink and clears the field.
        // Returning false tells the caller to do nothing more for now.
        Activity activity = Application.topActivity();

        if (activity == null) {
            this.deepLink = deepLink;

            resetActivityStack(StartViewController.class);
            PPAppUtils.startViewController(StartViewController.class, new RunnableWith<StartViewController>() {
                @Override
                public void run(StartViewController controller) {
                    controller.delayedDeepLink = AppDelegate.this.deepLink;
                    AppDelegate.this.deepLink = null;
                }
            });

            return false;
        }

        return true;
    }

    // Deep link held until the splash screen has started
    private Uri deepLink = null;


    public static boolean isAutomatedTesting = false;


    // Exit application

    public void closeApp()
    {
        // isClosingApp is set before the stack is cleared. resetActivityStack with no allowed
        // classes finishes every registered activity.
        isClosingApp = true;

        resetActivityStack();
    }


    // Activity Stack
    // Keep track of registered activities

    public final ConcurrentLinkedQueue<WeakReference<Activity>> activityStack = new ConcurrentLinkedQueue<>();

    /**
     * Activities are held through weak references, so the stack does not keep them from being
     * collected. Entries whose referent was collected are pruned by unregisterActivity and
     * resetActivityStack.
     */
    public void registerActivity(Activity activity) { activityStack.add(new WeakReference<Activity>(activity)); }

    public void unregisterActivity(Activity activity)
    {
        // ConcurrentLinkedQueue tolerates removal during iteration, so matching and cleared
        // entries are removed in the same pass.
        for (WeakReference<Activity> activityRef : activityStack) {
            if ((activityRef != null) && (activityRef.get() != null)) {
                if (activity == activityRef.get()) {
                    activityStack.remove(activityRef);
                }
            } else {
                activityStack.remove(activityRef);
            }
        }
    }

    /**
     * Matches the exact runtime class, not subclasses, and returns the earliest registered live
     * match, or null.
     */
    Activity runningActivityOfType(Class<? extends Activity> activityType)
    {
        Activity activity = null;

        for (WeakReference<Activity> activityRef : activityStack) {
            if ((activityRef != null) && (activityRef.get() != null)) {
                if (activityRef.get().getClass().equals(activityType)) {
                    activity = activityRef.get();
                    break;
                }
            }
        }

        return activity;
    }

    private boolean isClosingApp = false;

    // Clears the activity stack except for activities of the given classes.
    private void resetActivityStack(Class<? extends Activity>... allowed)
    {
        ArrayList<Activity> disallowedActivities = new ArrayList<Activity>();

        // Entries of classes not allowed are removed, including collected ones. Live activities
        // are inserted at the front, so after the scan they are finished newest first.
        for (WeakReference<Activity> activityRef : activityStack) {
            if (activityRef != null) {
                Activity activity = activityRef.get();

                if (!activityClassIsAllowed(allowed, activity)) {
                    activityStack.remove(activityRef);

                    if (activity != null)
                        disallowedActivities.add(0, activity);
                }
            }
        }

        for (Activity activity : disallowedActivities) {
            activity.finish();
        }
    }

    /**
     * A null activity is never allowed, which is how resetActivityStack prunes collected
     * references.
     */
    private boolean activityClassIsAllowed(Class<? extends Activity>[] allowed, Activity activity)
    {
        boolean isAllowed = false;

        if (activity != null) {
            for (Class<? extends Activity> allowedClass : allowed) {
                if (allowedClass.equals(activity.getClass())) {
                    isAllowed = true;
                    break;
                }
            }
        }

        return isAllowed;
    }
}
