/*
 * Opens an email composer on the top activity with recipients, subject, body and optional
 * attachments. It first asks the package manager which activities handle a mailto SENDTO intent.
 * It then builds a SEND or SEND_MULTIPLE intent aimed at the first match, so the message goes
 * straight to that app instead of a chooser. With attachments, amazonExtraRequirements grants that
 * app read access and adds the URIs as clip data before the intent starts. Nothing happens without
 * a top activity, and a toast is shown when no mail app is found.
 */
package com.altero.pugpig.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;
import java.util.List;

public class PPSharingUtils {

    public static void composeEmail(String[] addresses, String subject, String message) {
        // Delegates with null attachments, which gives a plain-text message sent with ACTION_SEND.
        PPSharingUtils.composeEmail(addresses, subject, message, null);
    }

    public static void composeEmail(String[] addresses, String subject, String text, ArrayList<Uri> attachments) {
        Activity activity = Application.topActivity();
        if (activity == null)
            return;

        // Find an app that handles mailto: links and send the message through it
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The address in this URI only serves the lookup; the real recipients travel in
        // EXTRA_EMAIL below.
        intent.setType(null);
        intent.setData(Uri.parse("mailto:test@test.com"));

        PackageManager pm = Application.context().getPackageManager();
        List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);
        if (appList == null || appList.size() <= 0) {
            Toast.makeText(Application.context(), "Could not share the message.", Toast.LENGTH_SHORT).show();
            return;
        }

        // When several mail apps match, the first entry in the query result is used.
        ResolveInfo info = appList.get(0);

        // Two or more attachments need SEND_MULTIPLE; zero or one use SEND, and a single
        // attachment goes as one EXTRA_STREAM Uri.
        intent = new Intent((attachments != null && attachments.size() > 1)
                ? Intent.ACTION_SEND_MULTIPLE
                : Intent.ACTION_SEND);
        intent.setType(null);
        // Both package and class are set so the intent resolves to exactly the activity found
        // above.
        intent.setPackage(info.activityInfo.applicationInfo.packageName);
        intent.setClassName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (attachments != null && attachments.size() > 0) {
            // Runs after setPackage because it reads intent.getPackage() to pick the app that
            // receives the read grants.
            amazonExtraRequirements(attachments, intent);

            if (attachments.size() == 1 ) {
                intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            }
        }

        activity.startActivity(intent);
    }

    /**
     * Grants read access on every attachment to the intent's target package, and also adds each URI as
     * clip data so the grant travels with the intent.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void amazonExtraRequirements(ArrayList<Uri> attachments, Intent intent) {

        // Grant read access on each attachment to the target app and add it as clip data

        Activity activity = Application.topActivity();
        List<ApplicationInfo> packageList = activity.getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA);

        // The inner loop skips every installed application except the one matching the intent's
        // target package, which gets read access to each URI.
        for (Uri uri : attachments) {
            for (ApplicationInfo packageInfo : packageList) {
                if (!packageInfo.packageName.equals(intent.getPackage()))
                    continue;
                activity.grantUriPermission(packageInfo.packageName,
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // The first URI starts a new clip, and each later URI is added as one more item.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (intent.getClipData() == null)
                    intent.setClipData(ClipData.newRawUri(null, uri));
                else
                    intent.getClipData().addItem(new ClipData.Item(uri));
            }
        }
    }
}
