/*
 * Mirrors document downloads as system notifications. notify subscribes this object to a
 * document's downloadProgress and state, but only when config enables both download notifications
 * and the doc picker. Each later change arrives at observeValueForKeyPath, which builds the
 * notification afresh, sets its progress bar, title and auto-cancel from the document state, and
 * posts it under an id derived from the document UUID. cancel drops the subscription and removes
 * the posted notification. The set of observed UUIDs gates updates, so callbacks for documents not
 * registered here are ignored.
 */
package com.altero.pugpig.products;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DocumentNotificationManager {

    /**
     * Created lazily by sharedManager and then returned on every later call.
     */
    private static DocumentNotificationManager sharedInstance;

    /**
     * This set contains the ids of the notifications that are currently active.
     */
    private static final Set<Integer> notificationIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer,Boolean>());

    /**
     * Notification titles, indexed by document state.
     */
    private static final String[] stateTexts = {
            PPStringUtils.get(R.string.pugpig_download_notification_new),
            PPStringUtils.get(R.string.pugpig_download_notification_updated),
            PPStringUtils.get(R.string.pugpig_download_notification_authorising),
            PPStringUtils.get(R.string.pugpig_download_notification_downloading),
            PPStringUtils.get(R.string.pugpig_download_notification_processing),
            PPStringUtils.get(R.string.pugpig_download_notification_downloaded),
            PPStringUtils.get(R.string.pugpig_download_notification_clearing),
            PPStringUtils.get(R.string.pugpig_download_notification_requiresauthorisation)
    };

    public static DocumentNotificationManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new DocumentNotificationManager();
        }
        return sharedInstance;
    }

    /**
     * Cached system NotificationManager; it stays null until notificationManager() finds an
     * application context.
     */
    private NotificationManager notifyManager;
    /**
     * UUIDs of the documents this manager observes; it stops a document from being subscribed
     * twice and tells observeValueForKeyPath which callbacks to act on.
     */
    private final Set<String> documentUUIDs = new HashSet<>();

    /**
     * Registers with the document so we can listen for any further changes (i.e. progress and/or state)
     * in order to use them to update the contents of the notification.
     */
    public void notify(Document document) {
        // With either setting off, the document is never observed, so no notification ever appears
        // for it.
        if (PPConfig.sharedConfig().enableDownloadNotifications() && PPConfig.sharedConfig().enableDocPicker()) {
            addObservedDocument(document);
        }
    }

    /**
     * Cancels notifying for the given document.
     */
    public void cancel(Document document) {
        // Without a context there is no system service, and the document also stays subscribed.
        NotificationManager notifyManager = notificationManager();
        if (notifyManager != null) {
            removeObservedDocument(document);
            // Same UUID-derived id that observeValueForKeyPath posts under, so the cancel hits
            // that document's notification.
            final int notificationId = documentNotificationId(document);
            notifyManager.cancel(notificationId);
            notificationIds.remove(notificationId);
        }
    }

    /**
     * Sets up notifications for any documents that are already downloading.
     */
    public void notifyAllDownloading() {
        for (Document document : DocumentManager.sharedManager().documents()) {
            // Only documents already in the downloading state are subscribed here; documents in
            // other states get no notification from this loop.
            if (document.state() == 3) {    // downloading
                notify(document);
            }
        }
    }

    /**
     * Updates the notification object with the new progress or state.
     */
    public void observeValueForKeyPath(String keyPath, Object object,
                                       com.altero.pugpig.util.Dictionary change, Object context) {
        Document document = (Document)object;
        NotificationManager notifyManager = notificationManager();
        // A fresh builder on each callback means every field is reset from the base settings
        // before the state-specific ones below are applied; it is null when there is no context.
        NotificationCompat.Builder builder = builder(document);

        if (documentUUIDs.contains(document.uuid()) && notifyManager != null && builder != null) {
            boolean inProgress = false;
            if (document.state() == 3) {    // downloading
                inProgress = true;
                // Progress is clamped to 0..1 and then scaled to percent. For example, 0.425 gives
                // 42, 1.3 gives 100 and -0.2 gives 0.
                float progress = Math.min(Math.max(0, document.downloadProgress()),1);
                builder.setProgress(100, (int)(progress * 100.0f), false);
                builder.setAutoCancel(false);
            } else if (document.state() == 2 || document.state() == 4) {    // authorising or processing
                inProgress = true;
                // Authorising and processing report no fraction, so an indeterminate bar is shown
                // instead.
                builder.setProgress(0, 0, true);
                builder.setAutoCancel(false);
            } else {
                // Any other state replaces the downloading icon set by builder() with a static
                // one, hides the bar, and lets a tap dismiss the notification.
                builder.setSmallIcon(R.drawable.download_anim0);
                builder.setProgress(0, 0, false);
                builder.setAutoCancel(true);
            }

            // A document back in state 0 after a failed download gets the failure title instead of
            // the "new" text.
            if (document.state() == 0 && PPDocumentUtils.downloadFailed(document)) {
                builder.setContentTitle(PPStringUtils.get(R.string.pugpig_download_notification_failed));
            } else {
                // The state indexes stateTexts directly, so only states 0 to 7 have a title.
                builder.setContentTitle(PPStringUtils.userFormat("%s", stateTexts[document.state()]));
            }

            try {
                // this notification id has to fit in a 32-bit signed value
                final int id = documentNotificationId(document);
                // Posting under an existing id replaces that document's earlier notification
                // instead of adding another.
                notifyManager.notify(id, builder.build());
                // notificationIds holds only the ids of notifications still in progress; finished
                // ones are taken out.
                if (inProgress) {
                    notificationIds.add(id);
                } else {
                    notificationIds.remove(id);
                }

                // Drop the notification once the document is clearing or its download was cancelled
                if (document.state() == 6 || PPDocumentUtils.downloadCancelled(document)) {
                    // cancel also unsubscribes the document, so no later callback can post the
                    // notification again.
                    cancel(document);
                }

            } catch (Exception e) {
                // Failures while building or posting are logged and swallowed, so the document's
                // observer callback does not throw.
                PPLog.Log("DocumentNotificationManager: Notification error: %s", e.getLocalizedMessage());
            }
        }
    }

    private NotificationManager notificationManager() {
        if (notifyManager == null) {
            Context context = Application.context();
            if (context != null) {
                notifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
        return notifyManager;
    }

    /**
     * Builds the base notification for the document.
     */
    private NotificationCompat.Builder builder(final Document document) {
        Context context = Application.context();
        if (context == null) {
            return null;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PPAppUtils.getNotificationChannelId(context));
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), PPAppUtils.applicationIcon());

        builder
            .setContentTitle(stateTexts[3])
            .setContentText(document.name())
            .setSmallIcon(R.drawable.downloading)
            .setLargeIcon(bm)
            .setColor(PPTheme.currentTheme().colorForKey("PrimaryColor", -1))
            .setGroup("DocumentNotification")
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setDefaults(0)
            .setContentIntent(PPAppUtils.deepLinkPendingIntent(StringUtils.machineFormat("pugpig://content?editionID=%s", document.uuid())));

        return builder;
    }

    /**
     * Keyed by UUID, so a second call for the same document adds no duplicate observers.
     */
    private void addObservedDocument(Document document) {
        if (!documentUUIDs.contains(document.uuid())) {
            document.addObserver(this, "downloadProgress", 0, null);
            document.addObserver(this, "state", 0, null);
            documentUUIDs.add(document.uuid());
        }
    }

    /**
     * Unknown documents are skipped, so cancelling a document that was never observed removes
     * nothing.
     */
    private void removeObservedDocument(Document document) {
        if (documentUUIDs.contains(document.uuid())) {
            document.removeObserver(this, "downloadProgress");
            document.removeObserver(this, "state");
            documentUUIDs.remove(document.uuid());
        }
    }

    /**
     * String.hashCode of the UUID gives the same id for the same UUID every time, which keeps
     * posts and cancels for one document paired.
     */
    private int documentNotificationId(Document document) {
        return document.uuid().hashCode();
    }
}
