/*
 * Static helpers for the Android app: they read package info and manifest metadata, present view
 * controllers, post notifications and hand URIs to a background service. Presenting a screen
 * starts at startViewController(Class...). It checks Application.topViewController and
 * ViewControllerHelper.isPresenting, builds an Intent through ViewLauncher and
 * getViewControllerIntent, and passes it to ViewControllerHelper.presentViewController.
 * isPreviewApplication and applicationIcon are cached in static fields the first time they are
 * read. The "initMethod" intent extra is a ParcelableIntentExtra whose object lives in that
 * class's static map. hasInvalidIntent and handleRestartingFromCrash inspect it, and
 * resetParcelableIntentExtra empties that shared state.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppReceiver;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

public class PPAppUtils
{
  /**
   * Returns the installed package's version name. The broad catch also covers a null
   * Application.context(), so any failure gives the placeholder.
   */
  public static String versionName()
  {
    String name = "Unspecified Version";
    try {
      PackageInfo info = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
      name = info.versionName;
    } catch (Exception e) {
      // Fall back to the placeholder name
    }
    return name;
  }

  public static String packageName()
  {
    String name = "Unspecified Package";
    try {
      PackageInfo info = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
      name = info.packageName;
    } catch (Exception e) {
      // Fall back to the placeholder name
    }
    return name;
  }

  public static void registerProtocolHandler(String scheme)
  {
    Application.registerProtocolHandler(scheme, PugpigStreamHandler.class);
  }

  /**
   * Null means the metadata has not been read yet. Once set, the value is kept for the life of the
   * process.
   */
  private static Boolean isPreviewApplication;

  public static boolean isPreviewApplication()
  {
    if (isPreviewApplication == null) {
      // Set before the lookup, so a missing package still caches false and the lookup is not
      // repeated.
      isPreviewApplication = false;
      try {
        Bundle bundle = Application.context().getPackageManager()
            .getApplicationInfo(Application.context().getPackageName(), PackageManager.GET_META_DATA).metaData;
        Object bundleValue = bundle.get("com.altero.ispreviewapplication");
        // Only a real Boolean meta-data value counts; other types leave the cached false.
        if ((bundleValue != null) && (bundleValue instanceof Boolean)) {
            isPreviewApplication = (Boolean)bundleValue;
        }
      }
      catch (PackageManager.NameNotFoundException e) {
        // Ignore, because we can't access metadata if it doesn't exist
      }
    }
    return isPreviewApplication;
  }

  public static void startViewController(final Class<? extends ViewController> viewControllerClass)
  {
    startViewController(viewControllerClass, null, null);
  }

  /**
   * The single callback serves both cases: a fresh launch and the screen already being on top.
   */
  public static void startViewController(final Class<? extends ViewController> viewControllerClass, final RunnableWith<? extends ViewController> onLoadCompletion)
  {
    startViewController(viewControllerClass, onLoadCompletion, onLoadCompletion);
  }

  public static void startViewController(final Class<? extends ViewController> viewControllerClass, final RunnableWith<? extends ViewController> onLoadCompletion, final RunnableWith<? extends ViewController> onAlreadyLoaded)
  {
    ViewController topViewController = Application.topViewController();
    // Nothing is on screen, so launch. Without any context the screen cannot be presented, and the
    // process exits.
    if (topViewController == null) {
      if (Application.context() != null) {
        ViewLauncher viewLauncher = ViewLauncher.launcherForClass(viewControllerClass);
        if (onLoadCompletion != null) {
          viewLauncher.onLoad(onLoadCompletion);
        }
        startViewController(viewLauncher);
      }
      else {
        PPLog.Log("Could not present activity %s as no context was available. Terminating.", viewControllerClass.toString());
        System.exit(0);
      }
    }
    else if (!ViewControllerHelper.isPresenting) {
      // Compares exact classes, so a subclass of viewControllerClass on top still causes a new
      // launch.
      if (topViewController.getClass() != viewControllerClass) {
        ViewLauncher viewLauncher = ViewLauncher.launcherForClass(viewControllerClass);
        if (onLoadCompletion != null) {
          viewLauncher.onLoad(onLoadCompletion);
        }
        startViewController(viewLauncher);
      }
      else {
        // The requested class is already on top, so it is not relaunched; it is told it will
        // appear again and handed to onAlreadyLoaded.
        topViewController.viewWillAppear();
        if (onAlreadyLoaded != null) {
          ((RunnableWith) onAlreadyLoaded).run(topViewController);
        }
      }
    }
    else {
      // A presentation is in progress; retry shortly
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
          // Re-runs the whole decision on the main looper every 10 ms until
          // ViewControllerHelper.isPresenting is false.
          startViewController(viewControllerClass, onLoadCompletion, onAlreadyLoaded);
        }
      }, 10);
    }
  }

  public static void startViewController(ViewLauncher viewLauncher)
  {
    startViewController(getViewControllerIntent(viewLauncher));
  }

  private static void startViewController(Intent intent)
  {
    // The top activity is preferred so the new screen joins its task. The application-context
    // fallback depends on getViewControllerIntent having added FLAG_ACTIVITY_NEW_TASK when
    // Application.context() is not an Activity.
    Context context = Application.topActivity();
    if (context == null) {// No activity available; fall back to the application context
      context = Application.context();
      PPLog.Log("PPAppUtils: startViewController: context %s %s", context, intent != null ? intent.getExtras() : null);
    }
    ViewControllerHelper.presentViewController(context, intent);
  }

  /**
   * The "initMethod" extra carries a Method. If its declaring class's canonical name differs from
   * the intent's target component class, the mismatch is sent as an analytics developer event,
   * with both static stacks and the activity stack, and true is returned. A missing extra or null
   * object gives false.
   */
  static boolean hasInvalidIntent(Context context, Intent intent)
  {
    ComponentName componentName = intent.getComponent();
    ParcelableIntentExtra extra = ViewControllerHelper.getIntentExtra(intent, "initMethod");
    Method intentReceiverMethod = extra == null || extra.object() == null ? null : (Method)extra.object();

    boolean result = false;
    if ((intentReceiverMethod != null) && !intentReceiverMethod.getDeclaringClass().getCanonicalName().equals(componentName.getClassName())) {
      KGAnalyticsManager.sharedInstance().trackDeveloperEvent(StringUtils.machineFormat("INVALID INTENT: context: %s\nintentStack: %s\nintentMap: %s\nactivityStack: %s\nExpected receiver of type %s, but got %s", context, ParcelableIntentExtra.intentStack, ParcelableIntentExtra.hashMap, getActivityStackString(), intentReceiverMethod, componentName.getClassName()));
      result = true;
    }
    return result;
  }

  private static String getActivityStackString()
  {
    String string = "";
    AppDelegate delegate = (AppDelegate)Application.delegate();
    for (WeakReference<Activity> activityItem : delegate.activityStack) {
      // Builds a comma-separated list: two live activities A and B give "[A, B]". A reference
      // whose activity was collected prints as "null"; a null reference prints "(null)".
      string = (string.equals("") ? "" : string + ", ") + (activityItem != null ? activityItem.get() : "(null)");
    }
    return "[" + string + "]";
  }

  public static void addViewController(final Intent intent)
  {
    // With a screen already showing, the intent starts at once. Otherwise the delegate first
    // returns to the document picker and starts it from that callback.
    if (Application.topViewController() != null) {
      startViewController(intent);
    }
    else {
      // Try to go to home screen before starting.
      AppDelegate delegate = (AppDelegate)Application.delegate();
      delegate.returnToDocumentPicker(new RunnableWith<ViewController>() {
        @Override public void run(ViewController viewController) {
          startViewController(intent);
        }
      });
    }
  }

  public static Intent getViewControllerIntent(ViewLauncher viewLauncher)
  {
    final Context context = Application.context();
    Intent intent = ViewControllerHelper.getIntent(viewLauncher, context);
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    return intent;
  }

  public static PendingIntent deepLinkPendingIntent(String action) {
    Intent intent = new Intent(Application.context(), AppViewController.class);
    intent.setData(Uri.parse(action));
    // Request code 0 with FLAG_ONE_SHOT: the PendingIntent can fire once. The URI is part of
    // intent equality, so different actions get separate PendingIntents.
    return PendingIntent.getActivity(Application.context(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
  }

  private  static Integer applicationIcon;

  public static int applicationIcon() {
    // A null context returns the library launcher icon without caching it, so a later call tries
    // the package lookup again.
    if (applicationIcon == null) {
      Context context = Application.context();
      if (context == null) {
        return R.mipmap.ic_launcher;
      }
      try {
        applicationIcon = context.getPackageManager()
            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).icon;
      } catch (PackageManager.NameNotFoundException e) {
        applicationIcon = R.mipmap.ic_launcher;
      }
    }
    return applicationIcon;
  }

  /**
   * Returns the fixed channel id. On Android O and later it also creates the channel, or updates
   * its name and description if it exists, each time it is called. An empty localized name falls
   * back to "Status updates".
   */
  public static String getNotificationChannelId(Context context)
  {
    String id = "status_updates";

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        String name = PPStringUtils.get(R.string.pugpig_notification_channel_name_status_updates);
        if (TextUtils.isEmpty(name)) {
          name = "Status updates";
        }

        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(PPStringUtils.get(R.string.pugpig_notification_channel_description_status_updates));
        notificationManager.createNotificationChannel(channel);
      }
    }

    return id;
  }

  /**
   * notificationId is the notification id. Reusing an id replaces the earlier notification
   * rather than adding another.
   */
  public static void showNotification(int notificationId, String title, String message, String longMessage, Uri action)
  {
    PPLog.Log("PPAppUtils: showNotification: %s | %s | %s | %s | %s", notificationId, title, message, longMessage, action);
    Context ctx = Application.context();
    if (ctx != null) {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, getNotificationChannelId(ctx));
      Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), applicationIcon());
      // Tapping the notification sends a broadcast to AppReceiver carrying the action URI as its
      // data.
      Intent receiverIntent = new Intent(ctx, AppReceiver.class);
      receiverIntent.setData(action);
      PendingIntent pendingIntent = PendingIntent.getBroadcast(Application.context(), 0, receiverIntent, 0);
      builder.setContentTitle(title)
          .setContentText(message)
          .setSmallIcon(R.drawable.notificationicon)
          .setLargeIcon(icon)
          .setColor(PPTheme.currentTheme().colorForKey("PrimaryColor", Color.WHITE))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setDefaults(0) // Remove sound, vibration etc.
          .setAutoCancel(true)
          .setContentIntent(pendingIntent);
      // The expanded big-text view is added only for a non-empty longMessage; otherwise only
      // message is shown.
      if (longMessage != null && !longMessage.isEmpty()) {
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(longMessage));
      }
      NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        notificationManager.notify(notificationId, builder.build());
      }
    }
  }

  /**
   * Starts the AppService to handle the URI asynchronously.
   */
  public static void startAppService(Uri action) {
    PPLog.Log("PPAppUtils: startAppService: %s", action);
    Intent serviceIntent = new Intent(Application.context(), AppService.class);
    serviceIntent.setData(action);
    // The URI travels as the intent data so the service can read it back.
    AppService.enqueueWork(Application.context(), serviceIntent);
  }

  public static void handleRestartingFromCrash()
  {
    // An activity is still running but its init method parcel is gone,
    // so show the splash screen again.
    Activity activity = Application.topActivity();
    if (activity != null) {
      ParcelableIntentExtra parcelableIntentExtra = ViewControllerHelper.getIntentExtra(activity.getIntent(), "initMethod");
      // A present extra with a null object means ParcelableIntentExtra's static map no longer
      // holds its key. This happens, for example, when the process was recreated with an empty map
      // while the intent survived.
      if (parcelableIntentExtra != null && parcelableIntentExtra.object() == null) {
      	((AppDelegate) Application.delegate()).showSplashScreen();
      }
    }
  }

  public static void resetParcelableIntentExtra() 
  {
    // After this, any ParcelableIntentExtra read from a parcel resolves to a null object, and key
    // depths start again from an empty stack.
    ParcelableIntentExtra.hashMap.clear();
    ParcelableIntentExtra.intentStack.clear();
  }

  /**
   * Returns the manifest meta-data value for key only when it is a String; other types, a missing
   * key or a failed package lookup give null.
   */
  public static String getApplicationMetaData(String key) {
    try {
      ApplicationInfo applicationInfo = Application.context().getPackageManager()
          .getApplicationInfo(Application.context().getPackageName(), PackageManager.GET_META_DATA);
      Object value = applicationInfo.metaData.get(key);
      if((value instanceof String)) {
          return applicationInfo.metaData.getString(key);
      }
    }
    catch (PackageManager.NameNotFoundException e) {
      // Ignore, because we can't access metadata if it doesn't exist
    }
    return null;
  }

  public static boolean isAppDomainHttpDeeplink(Uri uri) {
    // Only schemes beginning with "http" are checked. The package manager is asked which
    // activities handle ACTION_VIEW for the URI, and true means AppViewController, matched by its
    // class name, is one of them.
    if (uri != null && uri.getScheme() != null && uri.getScheme().startsWith("http")) {
      //Check if intent resolver returns our app receiver as a target for this http url
      Intent intent = new Intent();
      intent.setComponent(null);
      intent.setDataAndType(uri, null);
      intent.setAction(Intent.ACTION_VIEW);
      PackageManager packageManager = Application.context().getPackageManager();
      List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, 0);
      if (resolveInfo != null) {
        for (ResolveInfo one : resolveInfo) {
          if (one.activityInfo.name.equals("com.altero.pugpig.products.AppViewController")) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
