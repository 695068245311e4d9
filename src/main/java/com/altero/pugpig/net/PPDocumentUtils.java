/*
 * Static entry points the app uses to act on a Document: preview, download, purchase, open,
 * archive and cancel, plus yes/no questions about its state, links and attributes. Actions that
 * change a document first move to the main thread, either running at once or posting themselves to
 * the main queue, so their state checks and the Document calls after them always run there.
 * preview and download hand work to each other depending on whether the edition is authorised,
 * bought or has a sample link. The dialogs take the top activity and build their choices from the
 * same state checks.
 */
package com.altero.pugpig.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentNotificationManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

/**
 * The document actions and questions used outside package net.
 */
public class PPDocumentUtils {

    /**
     * Who asked for an action; preview and download pass it on to each other, but neither branches
     * on it.
     */
    public enum RequestedBy { User, System, Push }

    /**
     * Category scheme whose value hasAttribute parses into a dictionary of attributes.
     */
    private static final String AttributesScheme = "http://schema.pugpig.com/attributes";
    /**
     * Link rel value that hasPreview and sampleURL look for among the document's links.
     */
    private static final String SampleRel = "http://opds-spec.org/acquisition/sample";

    private PPDocumentUtils() {
    }

    // document changes happen on the main thread (DownloadService calls from a worker)
    private static void onMainThread(Runnable runnable) {
        // Runs synchronously when already on the main looper, so the caller sees the change on
        // return; from any other thread it is only queued, and the caller returns before it runs.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            Dispatch.mainQueue().post(runnable);
    }

    private static AppDelegate appDelegate() {
        // The application delegate must be an AppDelegate; any other type fails here with a
        // ClassCastException.
        return (AppDelegate) Application.delegate();
    }

    // Downloads what can be read without buying: the whole edition if it is free or bought, else its sample.
    public static void preview(final Document d, final RequestedBy requestedBy) {
        if (d == null)
            return;
        // Re-enters itself on the main thread so the state and authorisation checks below run on
        // the thread where the change is made.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            onMainThread(new Runnable() { public void run() { preview(d, requestedBy); } });
            return;
        }
        // A sample is fetched only for an edition with a sample link that is neither bought nor
        // authorised, and only in states 0 or 1; otherwise the full download path decides. The two
        // methods cannot bounce back and forth, because download calls preview only when this
        // first branch will be taken.
        if (hasPreview(d) && !d.isPurchased() && !d.hasAuthorisation()) {
            if (d.state() == 0 || d.state() == 1)
                d.downloadWithoutAuthorisation(sampleURL(d));
        } else {
            download(d, requestedBy);
        }
    }

    // Starts a download of what can be had without buying (the Preview button, DownloadService); purchase buys.
    public static void download(final Document d, final RequestedBy requestedBy) {
        if (d == null)
            return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            onMainThread(new Runnable() { public void run() { download(d, requestedBy); } });
            return;
        }
        // Any state other than 0 or 1 makes this a no-op, so a second call while a download is
        // under way starts nothing.
        if (d.state() != 0 && d.state() != 1)
            return;
        // No authorisation needed, authorisation already held, or bought: notify, then authorise
        // and fetch the full edition. Otherwise fall back to the sample when there is one, and do
        // nothing when there is not.
        if (!d.requiresAuthorisation() || d.hasAuthorisation() || d.isPurchased()) {
            DocumentNotificationManager.sharedManager().notify(d);
            d.authoriseAndDownload();
        } else if (hasPreview(d)) {
            preview(d, requestedBy);
        }
    }

    /**
     * Unlike download, runs no state or authorisation check: it always notifies and calls
     * authoriseAndDownload, on the main thread.
     */
    public static void purchase(final Document d, RequestedBy requestedBy) {
        if (d != null)
            onMainThread(new Runnable() { public void run() { DocumentNotificationManager.sharedManager().notify(d); d.authoriseAndDownload(); } });
    }

    public static void open(Document d) {
        appDelegate().openDocument(d);
    }

    // a page named by its web address (a content link's pageURL), read from the edition's cache
    public static void open(Document d, URL pageURL) {
        // The page address is mapped to its location in the edition's cache; a null address opens
        // the document at its default place.
        appDelegate().openDocument(d, pageURL != null ? d.cache().cacheURLForURL(pageURL) : null);
    }

    public static void archive(Document d) {
        if (d == null)
            return;
        // The document's notification is cancelled before its content is cleared.
        DocumentNotificationManager.sharedManager().cancel(d);
        d.clearContent();
    }

    // Asks before archiving; null when no dialog could be shown.
    public static AlertDialog confirmArchive(final Document d, final Runnable onConfirm) {
        // The edition is not archived here; that is left to onConfirm, which runs only on the
        // positive button and may be null so that the button just closes the dialog.
        Activity activity = Application.topActivity();
        if (d == null || activity == null)
            return null;
        String title = StringUtils.getLocalizedString("pugpig_button_docview_archive", "Archive");
        String message = StringUtils.getLocalizedString("pugpig_message_archive_confirm",
                "Remove the downloaded content of this edition from the device?");
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(StringUtils.getLocalizedString("pugpig_button_cancel", "Cancel"), null)
                .setPositiveButton(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onConfirm != null)
                            onConfirm.run();
                    }
                })
                .show();
    }

    // The actions the document's state allows; onDone runs after the chosen one.
    public static void actionsDialog(final Document d, final RunnableWith<Document> onDone) {
        Activity activity = Application.topActivity();
        if (d == null || activity == null)
            return;

        // titles and actions are parallel lists: the item index the dialog reports picks the
        // Runnable at the same index, so every add to one must be paired with an add to the other.
        final ArrayList<String> titles = new ArrayList<String>();
        final ArrayList<Runnable> actions = new ArrayList<Runnable>();
        // State 1 passes both the downloaded and the downloadable checks, so it offers Open,
        // Download and Archive together. State 5 offers Open and Archive, state 3 only Cancel, and
        // any other state gives a dialog with a title and no items.
        if (isDownloaded(d)) {
            titles.add(StringUtils.getLocalizedString("pugpig_button_docpicker_downloaded", "Open"));
            actions.add(new Runnable() { public void run() { open(d); } });
        }
        if (d.state() == 0 || d.state() == 1) {
            titles.add(StringUtils.getLocalizedString("pugpig_button_docview_download", "Download"));
            actions.add(new Runnable() { public void run() { download(d, RequestedBy.User); } });
        }
        if (d.state() == 3) {
            titles.add(StringUtils.getLocalizedString("pugpig_button_cancel", "Cancel"));
            actions.add(new Runnable() { public void run() { cancelDownloading(d); } });
        }
        if (isDownloaded(d)) {
            titles.add(StringUtils.getLocalizedString("pugpig_button_docview_archive", "Archive"));
            actions.add(new Runnable() { public void run() { archive(d); } });
        }

        new AlertDialog.Builder(activity)
                .setTitle(d.name())
                .setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen action runs first, and onDone runs as soon as that action
                        // returns.
                        actions.get(which).run();
                        if (onDone != null)
                            onDone.run(d);
                    }
                })
                .show();
    }

    public static void cancelDownloading(final Document d) {
        if (d != null)
            onMainThread(new Runnable() { public void run() { d.cancelDownload(); } });
    }

    public static boolean canDownloadAutomatically(Document d) {
        // Refuses outside states 0 and 1, and for editions that need authorisation they lack,
        // before the network is looked at at all.
        if (d == null || (d.state() != 0 && d.state() != 1))
            return false;
        if (d.requiresAuthorisation() && !d.isPurchased() && !d.hasAuthorisation())
            return false;
        // Each network type answers with its own user setting; e.g. on Mobile with Wi-Fi downloads
        // allowed but mobile ones not, the result is false. Any state not listed allows it when
        // either setting is on.
        switch (NetworkReachability.networkReachabilityState()) {
            case Wifi:
                return appDelegate().allowWifiAutomaticDownloads();
            case Mobile:
                return appDelegate().allowMobileAutomaticDownloads();
            case Unreachable:
                return false;
            default:
                return appDelegate().allowWifiAutomaticDownloads() || appDelegate().allowMobileAutomaticDownloads();
        }
    }

    public static boolean isDownloaded(Document d) {
        // States 5 and 1 both count as having content on the device.
        return d != null && (d.state() == 5 || d.state() == 1);
    }

    // a sample acquisition link in the feed entry marks an edition readable in part before buying
    public static boolean hasPreview(Document d) {
        // A null document or a null link list counts as having no preview.
        if (d == null || d.links() == null)
            return false;
        for (Dictionary link : d.links()) {
            if (SampleRel.equals(link.stringForKey("rel")))
                return true;
        }
        return false;
    }

    // the sample link, resolved against the feed as the reader resolves the feed's search link
    private static URL sampleURL(Document d) {
        // Uses the first sample link and resolves its href against the active endpoint, so a
        // relative href becomes absolute; null when there is no sample link.
        for (Dictionary link : d.links()) {
            if (SampleRel.equals(link.stringForKey("rel")))
                return URLUtils.URLWithString(link.stringForKey("href"), URLUtils.URLWithString(appDelegate().activeEndpoint()));
        }
        return null;
    }

    public static boolean downloadFailed(Document d) {
        return d != null && d.downloadFailed();
    }

    public static boolean downloadCancelled(Document d) {
        // A cancelled download is reported as a failure whose cause is -5, so this is a narrower
        // case of downloadFailed.
        return downloadFailed(d) && d.downloadFailureCause() == -5;
    }

    public static boolean hasAttribute(Document d, String key) {
        // The category value is a property string; only the key's presence is tested, not its
        // value. A null document or a missing or empty category gives false.
        String attributes = d != null ? d.categoryWithScheme(AttributesScheme) : null;
        if (attributes == null || attributes.isEmpty())
            return false;
        Dictionary dictionary = PPStringUtils.dictionaryFromPugpigPropertyString(attributes);
        return dictionary != null && dictionary.objectForKey(key) != null;
    }

    public static boolean hasCustomDataSource(Document d) {
        return d != null && PPDataSourceUtils.isCustomDataSource(d.dataSource());
    }

    public static boolean isZoomable(Document d) {
        return PPConfig.sharedConfig().enableCanZoomPages();
    }

    // built from cached content even when the state says nothing is downloaded
    public static DocumentDataSource dataSource(Document d) {
        return d != null ? d.dataSourceFromCache() : null;
    }

    public static void setState(Document d, int state) {
        d.setState(state);
    }
}
