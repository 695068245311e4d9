/*
 * Runs the start splash screen. Whenever it appears or control returns to it (help slideshow
 * result, permission result, retry tap, network change, document-set notifications),
 * updateSplashScreen resets the splash and checks a chain of gates: reset, first-run help,
 * permissions, feed picking, network and OPDS check. It stops at the first gate still pending.
 * Once every gate passes, finishSplash routes a pending push deep link, waits for a content deep
 * link, returns to the document picker, or opens the first document from the shared
 * DocumentManager. In that last path the controller observes the document's downloadProgress and
 * state to drive the progress bar and message until it opens it. Registrations with
 * NotificationCenter, NetworkReachability and the document are added and removed in pairs, with
 * boolean flags guarding the latter two.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.pushnotification.KGPushNotificationProcess;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Registers itself as its own back-press handler in init, so back from the splash closes the app
 * instead of going back.
 */
public class StartViewController extends AppCompatViewController implements AppCompatViewController.OnBackPressedHandler {
    /**
     * Cached lazily by appDelegate(); read it through that method, not directly.
     */
    private AppDelegate appDelegate;

    private ProgressBar progress;
    private TextView label;
    private Button refreshButton;
    private ProgressBar deepLinkProgress;
    private ImageView settingsIcon;

    /**
     * First entry of the DocumentManager document list while its downloadProgress and state are
     * observed; cleared once the document is opened or a content deep link finishes.
     */
    private Document latestDocument;
    /**
     * True only between registering observers in setLatestDocument and
     * removeLatestDocumentObservers; openLatestDocument reads it only to log an unexpected state.
     */
    private boolean observingLatestDocument = false;
    /**
     * Keeps startObservingNetwork from registering twice and stopObservingNetwork from removing a
     * registration that was never made.
     */
    private boolean observingNetworkAvailability = false;
    /**
     * While true, setLocalizedText keeps the label hidden and handlingContentDeepLink keeps
     * reporting that it is waiting; finishedContentDeepLink clears it.
     */
    private boolean waitingForContentDeepLink = false;

    /**
     * Taken from push notification extras in viewDidLoad and consumed at most once by
     * handlingDelayedDeepLink.
     */
    Uri delayedDeepLink;
    /**
     * Consumed and set to null on every finishSplash pass that reaches handlingContentDeepLink,
     * whether or not loading starts.
     */
    Uri contentDeepLink;

    public StartViewController() {
        super(R.layout.startview);
    }

    //MUST ONLY be called on UI thread
    void updateSplashScreen() {
        startSplash();
        // Gates run left to right and short-circuit, so a later gate runs only when every earlier
        // one returned false. A gate that returns true has already started its own action (help
        // activity, feed picker, offline message), and a later callback reruns this method.
        // appIsResetting comes first, so nothing else starts during a reset.
        if (!appIsResetting() && !showingHelp() && !checkingPermissions() && !pickingFeed() && !requiresNetwork() && !checkingOPDS()) {
            finishSplash();
        }
    }

    @Override
    public void init() {
        super.init();
        PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");
        setOnBackPressedHandler(this);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        PPLog.Log("SVC: viewDidLoad");

        if (getIntent() != null && getIntent().getExtras() != null) {
            KGPushProvider pushProvider = ((AppDelegate)Application.delegate()).pushProvider;
            // Only providers that also implement KGPushNotificationProcess can turn the launch
            // extras into a deep link; it is acted on only after every gate passes.
            if (pushProvider instanceof KGPushNotificationProcess)
                delayedDeepLink = ((KGPushNotificationProcess) pushProvider).processNotification(getIntent().getExtras());
        }

        PPTheme theme = PPTheme.currentTheme();

        //Theming
        int splashBackgroundColor = theme.colorForKey("Splash.BackgroundColor");
        // A theme color of ColorUtils.NO_COLOR_PROVIDED is treated as "no value set", so the splash falls back to the
        // picker background and then to white.
        if (splashBackgroundColor == ColorUtils.NO_COLOR_PROVIDED)
            splashBackgroundColor = theme.colorForKey("Picker.BackgroundColor");
        int splashColor = theme.colorForKey("Splash.ProgressBarColor");
        RelativeLayout layout = findViewById(R.id.splashScreenLayout);
        layout.setBackgroundColor(splashBackgroundColor != ColorUtils.NO_COLOR_PROVIDED ? splashBackgroundColor : Color.WHITE);

        //Replace the layout's label with one styled by the theme, keeping its place and layout parameters
        label = findViewById(R.id.loadingMessage);
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams)label.getLayoutParams();
        ViewGroup parent = (ViewGroup)label.getParent();
        int labelIndex = parent.indexOfChild(label);
        parent.removeView(label);
        label = theme.labelWithName("Splash.ProgressMessage", 14.0f, splashBackgroundColor);
        label.setMaxLines(5);
        label.setGravity(Gravity.CENTER);
        this.setLocalizedText(R.string.pugpig_label_loading_checking_feed);
        // Reusing the original id keeps R.id.loadingMessage lookups, and any RelativeLayout rules
        // that refer to that id, pointing at the new themed label.
        label.setId(R.id.loadingMessage);
        label.setLayoutParams(labelParams);
        parent.addView(label, labelIndex);
        
        progress = findViewById(R.id.loadingProgress);
        progress.setBackgroundColor(splashBackgroundColor);
        Drawable progressDrawable = progress.getProgressDrawable();
        // SRC_ATOP keeps the drawable's shape and replaces its color with the theme's progress
        // color.
        progressDrawable.setColorFilter(splashColor, PorterDuff.Mode.SRC_ATOP);

        deepLinkProgress = findViewById(R.id.deepLinkProgress);
        deepLinkProgress.setBackgroundColor(Color.TRANSPARENT);
        Drawable deepLinkDrawable = deepLinkProgress.getIndeterminateDrawable();
        deepLinkDrawable.setColorFilter(splashColor, PorterDuff.Mode.SRC_ATOP);

        refreshButton = findViewById(R.id.loadingRetry);
        PPStringUtils.setTextView(R.string.pugpig_start_button_retry, refreshButton);
        // Retry hides the button and reruns the whole gate chain from the start.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRefreshButton(false);
                updateSplashScreen();
            }
        });

        settingsIcon = findViewById(R.id.settingsIcon);
        settingsIcon.getDrawable().setColorFilter(splashColor, PorterDuff.Mode.SRC_ATOP);
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appDelegate().routeInternalAppUri(Uri.parse("pugpig://settings"));
            }
        });
    }

    @Override
    public void viewDidUnload() {
        PPLog.Log("SVC: viewDidUnload");
        // Cancels delayed selectors aimed at this controller, such as the showSettingsIcon call
        // scheduled by pickingFeed, so none fire after unload.
        Dispatch.cancelPreviousPerformRequest(this);
        stopObservingNetwork();
        removeLatestDocumentObservers();
        Dispatch.cancelPreviousPerformRequest(deepLinkProgress);
        super.viewDidUnload();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        // Both observers are removed in viewWillDisappear; while the splash is visible, either
        // notification reruns the gates.
        NotificationCenter.addObserver(this, "opdsUpdated", "PPDocumentSetChanged", null);
        NotificationCenter.addObserver(this, "dataSourceIsAvailable", "KGIssueDataSourceReadyNotification", null);
        updateSplashScreen();
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
        // Only network observation stops here; document observers stay until viewDidUnload,
        // finishedContentDeepLink or openDocument remove them.
        stopObservingNetwork();
        NotificationCenter.removeObserver(this, "PPDocumentSetChanged", null);
        NotificationCenter.removeObserver(this, "KGIssueDataSourceReadyNotification", null);
    }

    //MUST ONLY be called on UI thread
    private void setLocalizedText(int msgID) {
        if (label != null) {
            // A message id of 0 hides the label, as does a pending content deep link, so no text
            // shows over the deep-link spinner.
            if (msgID == 0 || waitingForContentDeepLink)
            {
                label.setVisibility(View.INVISIBLE);
            }
            else {
                label.setVisibility(View.VISIBLE);
                PPStringUtils.setHTML(msgID, label);
            }
        }
    }

    //MUST ONLY be called on UI thread
    private void showProgress(boolean visible, int progressValue) {
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            // A negative value changes only visibility, as in showProgress(false, -1), and leaves
            // the current bar value as it was.
            if (progressValue >= 0) {
                progress.setProgress(progressValue);
            }
        }
    }

    //MUST ONLY be called on UI thread
    private void showRefreshButton(boolean visible) {
        if (refreshButton != null)
            refreshButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    //MUST ONLY be called on UI thread
    private void showSettingsIcon() {
        if (settingsIcon != null)
            settingsIcon.setVisibility(View.VISIBLE);
    }

    private AppDelegate appDelegate() {
        if (appDelegate == null)
            appDelegate = (AppDelegate)Application.delegate();
        return appDelegate;
    }

    //MUST ONLY be called on UI thread
    public void finishedContentDeepLink() {
        PPLog.Log("SVC: Finished content deep link");
        waitingForContentDeepLink = false;
        removeLatestDocumentObservers();
        latestDocument = null;
        dismissViewController();
    }

    //MUST ONLY be called on UI thread
    private void opdsUpdated() {
        ArrayList<Document> sources = DocumentManager.sharedManager().documents();
        // An empty document list counts as a failed load only while online; offline, the gate
        // chain runs again and requiresNetwork can show the offline message instead.
        if (NetworkReachability.isNetworkReachable() && (sources == null || sources.size() == 0)) {
            PPLog.Log("SVC: Failed to download any content");
            setLocalizedText(R.string.pugpig_label_loading_error);
        }
        else {
            updateSplashScreen();
        }

    }

    //MUST ONLY be called on UI thread
    void dataSourceIsAvailable(Notification notification) {
        updateSplashScreen();
    }

    private void startObservingNetwork() {
        if (!observingNetworkAvailability && Application.context() != null) {
            NetworkReachability.addObserver(this, "networkChange");
            observingNetworkAvailability = true;
        }
    }

    private void stopObservingNetwork() {
        if (observingNetworkAvailability) {
            NetworkReachability.removeObserver(this);
            observingNetworkAvailability = false;
        }
    }

    //MUST ONLY be called on UI thread
    private void networkChange() {
        AppDelegate appDelegate = appDelegate();
        // A reachability change starts a document refresh and reruns the gates; observation
        // continues until stopObservingNetwork.
        appDelegate.refreshDocuments();
        updateSplashScreen();
    }

    //MUST ONLY be called on UI thread
    private void setLatestDocument() {
        // Only the first document is tracked. If the list is null or empty, latestDocument keeps
        // its previous value.
        if (DocumentManager.sharedManager().documents() != null && DocumentManager.sharedManager().documents().size() > 0) {
            Document newLatest = DocumentManager.sharedManager().documents().get(0);
            // Compared by reference: switching to a different document moves both observers to it,
            // while the same document is not registered twice.
            if (latestDocument != newLatest) {
                removeLatestDocumentObservers();
                latestDocument = newLatest;
                if (latestDocument != null) {
                    observingLatestDocument = true;
                    latestDocument.addObserver(this, "downloadProgress", 0, null);
                    latestDocument.addObserver(this, "state", 0, null);
                }
            }
        }
    }

    //MUST ONLY be called on UI thread
    private void downloadLatestDocument() {
        setLocalizedText(R.string.pugpig_label_loading_downloading);
        progress.setVisibility(View.VISIBLE);
        // Download progress and state changes then come back through observeValueForKeyPath.
        PPDocumentUtils.preview(latestDocument, PPDocumentUtils.RequestedBy.System);
    }

    //MUST ONLY be called on UI thread
    private void openLatestDocument() {
        setLatestDocument();
        if (latestDocument != null) {
            // Online with state 0 or 1 downloads. State 5, or offline with state 1, opens. State 6
            // clears the content. Any other state waits for the state observer. For example,
            // offline with state 0 matches no branch, so nothing happens except a log line when no
            // observer is registered.
            if (NetworkReachability.isNetworkReachable() && (latestDocument.state() == 0 || (latestDocument.state() == 1))) {
                downloadLatestDocument();
            } else {
                if (latestDocument.state() == 5 || (!NetworkReachability.isNetworkReachable() && latestDocument.state() == 1))
                    openDocument(latestDocument);
                else {
                    if (latestDocument.state() == 6) {
                        latestDocument.clearContent();
                    } else {
                        if (!observingLatestDocument)
                            PPLog.Log("SVC: UNEXPECTED STATE: latestDocument not being observed: uuid:%s state:%s", latestDocument.uuid(), latestDocument.state());
                    }
                }
            }
        } else {
            PPLog.Log("SVC: Failed to download any content");
            setLocalizedText(R.string.pugpig_label_loading_error);
        }
    }

    //MUST ONLY be called on UI thread
    private void openDocument(Document document) {
        PPLog.Log("SVC: openDocument %s", document != null ? document.uuid(): "(null)");
        // Observers are removed and the field cleared before handing off, so later state changes
        // of this document can't rerun openLatestDocument.
        removeLatestDocumentObservers();
        latestDocument = null;
        appDelegate().openDocument(document);
        dismissViewController();
    }

    //MUST ONLY be called on UI thread
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (object instanceof Document && latestDocument != null) {
            if (keyPath.equals("downloadProgress")) {
                // Clamps the fraction to 0..1 and scales it to a percentage: 0.374 gives 37, 1.2
                // gives 100, and -0.1 gives 0.
                int progressValue = (int)(100 * Math.min(Math.max(0, latestDocument.downloadProgress()), 1.0f));
                showProgress(true, progressValue);
            }
            else if (keyPath.equals("state")) {
                // State 4 fills the bar and switches the message to unpacking.
                if (latestDocument.state() == 4) {
                    showProgress(true, 100);
                    setLocalizedText(R.string.pugpig_label_loading_unpacking);
                }
                else if (latestDocument.state() == 5 || latestDocument.state() == 0) {
                    showProgress(false, -1);
                    // openLatestDocument reads the first document again, so it may open a
                    // different document if the list has changed.
                    if (latestDocument.state() == 5)
                        openLatestDocument();
                    else {
                        // State 0 hides the message and the bar. Offline, the gates run again.
                        // Online, the user gets the retry button.
                        setLocalizedText(0);
                        showProgress(false, -1);
                        if (!NetworkReachability.isNetworkReachable())
                            updateSplashScreen();
                        else
                            showRefreshButton(true);
                    }
                }
            }
        }
        else {
            PPLog.Log("SVC: observeValueForKeyPath %s", keyPath);
        }
    }

    //MUST ONLY be called on UI thread
    private void removeLatestDocumentObservers() {
        if (latestDocument != null) {
            // Clears the flag before removing both registrations; it does nothing when no document
            // is set.
            observingLatestDocument = false;
            latestDocument.removeObserver(this, "downloadProgress");
            latestDocument.removeObserver(this, "state");
        }
    }

    private boolean showingHelp()  {
        boolean showHelp = false;
        SharedPreferences sharedPref = getSharedPreferences("config", Context.MODE_PRIVATE);
        // The first-run flag defaults to true and is written false before the images are checked.
        // If the first launch finds zero slideshow images, help is therefore never shown later.
        if (sharedPref.getBoolean("is_first_time", true)) {
            sharedPref.edit().putBoolean("is_first_time", false).apply();

            if (SlideshowActivity.assetImages().length > 0)
                showHelp = true;
        }

        if (showHelp) {
            PPLog.Log("SVC: showingHelp");
            // Request code 45329 is matched in onActivityResult to rerun the gates when the
            // slideshow closes.
            startActivityForResult(new Intent(getContext(), SlideshowActivity.class), 45329);
            return true;
        }
        else
            return false;
    }

    private boolean checkingPermissions() {
        boolean checking = PPPermissionUtils.checkingPermissions(this);
        if (checking)
            PPLog.Log("SVC: checkingPermissions");
        return checking;
    }

    //MUST ONLY be called on UI thread
    private boolean pickingFeed() {
        // Without a document picker, the settings icon is scheduled to appear after a delay of 10.
        // This happens on every gate pass that reaches this point, and viewDidUnload and
        // hasHandledBackPress cancel it.
        if (!appDelegate().hasDocumentPicker)
            PPDispatchUtils.performNewSelectorAfterDelay(this, "showSettingsIcon", null, 10);

        boolean pickingFeed = false;
        // Picking happens only with no active endpoint and when pickEndpoint reports that it
        // started.
        if (appDelegate().activeEndpoint() == null) {
            if (appDelegate().pickEndpoint())
                pickingFeed = true;
        }
        if (pickingFeed) {
            PPLog.Log("SVC: pickingFeed");
        }
        return pickingFeed;
    }

    //MUST ONLY be called on UI thread
    private boolean checkingOPDS() {
        AppDelegate appDelegate = appDelegate();
        // A refresh starts only if OPDS hasn't updated and nothing is loading yet; the gate keeps
        // waiting until hasUpdatedOPDS turns true and a notification reruns the chain.
        if (!appDelegate.hasUpdatedOPDS() && !appDelegate.isLoading())
            appDelegate.refreshDocuments();
        boolean checkingOPDS = !appDelegate.hasUpdatedOPDS();

        //Without auto-open, a document picker that already has documents doesn't wait for the OPDS update
        if (checkingOPDS && !appDelegate.shouldAutomaticallyOpenDocument && appDelegate.hasDocumentPicker && appDelegate.hasDocuments()) {
            checkingOPDS = false;
            PPLog.Log("SVC: checkingOPDS not waiting (no auto-open)");
        }

        if (checkingOPDS) {
            PPLog.Log("SVC: checkingOPDS waiting for OPDS");
        }
        return checkingOPDS;
    }

    //MUST ONLY be called on UI thread
    private boolean handlingDelayedDeepLink() {
        boolean handledDeepLink = false;
        if (delayedDeepLink != null) {
            // Cleared before routing, so each link is tried once even when routing reports it was
            // not handled.
            Uri uri = delayedDeepLink;
            delayedDeepLink = null;
            if ((handledDeepLink = appDelegate().routeInternalAppUri(uri))) {
                PPLog.Log("SVC: handlingDelayedDeepLink: %s", uri);
            }
        }

        return handledDeepLink;
    }

    //MUST ONLY be called on UI thread
    private boolean handlingContentDeepLink() {
        if (contentDeepLink != null) {
            // A WeakReference lets the loader call back without keeping the controller alive.
            if (PPDeepLinkUtils.loadDeepLink(contentDeepLink, new WeakReference<>(this))) {
                deepLinkProgress.setVisibility(View.VISIBLE);
                waitingForContentDeepLink = true;
                setLocalizedText(0);
            }
        }

        if (waitingForContentDeepLink) {
            PPLog.Log("SVC: handlingContentDeepLink: %s", contentDeepLink);
        }
        // Cleared whatever the outcome; waitingForContentDeepLink may still be true from an
        // earlier pass, in which case this keeps returning true.
        contentDeepLink = null;

        return waitingForContentDeepLink;
    }

    //MUST ONLY be called on UI thread
    private boolean appIsResetting() {
        if (appDelegate().isResetting()) {
            PPLog.Log("SVC: appIsResetting");
            setLocalizedText(R.string.pugpig_label_loading_clearing);
            return true;
        }
        return false;
    }

    //MUST ONLY be called on UI thread
    private boolean requiresNetwork() {
        // Example: offline with an empty document list leaves latestDocument null, so the offline
        // message shows and network observation starts.
        if (latestDocument == null)
            setLatestDocument();

        //The network is only needed when offline with no document to show
        if (!NetworkReachability.isNetworkReachable() && latestDocument == null) {
            PPLog.Log("SVC: requiresNetwork");
            setLocalizedText(R.string.pugpig_label_loading_offline);
            startObservingNetwork();
            return true;
        }
        return false;
    }

    //MUST ONLY be called on UI thread
    private void startSplash() {
        // Resets the visible state on every pass; a gate that stops the chain then replaces the
        // message.
        showProgress(false, -1);
        setLocalizedText(R.string.pugpig_label_loading_checking_feed);
        showRefreshButton(false);
    }

    //MUST ONLY be called on UI thread
    private void finishSplash() {
        // Priority order: a push deep link dismisses at once, a content deep link keeps the splash
        // up with its spinner, picker mode returns to the picker, and otherwise the first document
        // is opened.
        if (handlingDelayedDeepLink())
            dismissViewController();
        else if (handlingContentDeepLink())
            PPLog.Log("SVC: Waiting for content deep link");
        else if (appDelegate().hasDocumentPicker) {
            PPLog.Log("SVC: FM mode");
            appDelegate().returnToDocumentPicker();
            dismissViewController();
        } else {
            PPLog.Log("SVC: CP mode");
            openLatestDocument();
        }
    }

    @Override
    public boolean hasHandledBackPress() {
        // Cancels pending delayed selectors before closing the app; returning true consumes the
        // back press.
        Dispatch.cancelPreviousPerformRequest(this);
        appDelegate().closeApp();
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 45329)
            updateSplashScreen();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reruns the gates so checkingPermissions is evaluated again after the user answers.
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
        updateSplashScreen();
    }

}
