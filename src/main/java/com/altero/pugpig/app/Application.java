/*
 * Static application-wide state and services shared by the app's activities: context, preferences,
 * files, assets, device size, the top controller and URL opening. Most accessors are only useful
 * after initialise has run once. initialise installs the process-wide URL stream handler factory
 * and registers custom protocol handlers. It loads the application delegate class named in the
 * manifest meta-data and stores resources taken from the context. It then registers document types
 * and scales cover-image limits and the bitmap config to the device memory class. Device
 * dimensions are computed lazily on first request and cached in portrait order.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.EPUBDocumentType;
import com.altero.pugpig.net.documenttype.HTMLManifestDocumentType;
import com.altero.pugpig.net.documenttype.OPFPackageDocumentType;
import com.altero.pugpig.net.documenttype.PugpigPackageDocumentType;
import com.altero.pugpig.sharing.FileProvider;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;

//----------------------------------------------------------------------------------------------------------------------------------------------------
public class Application
{
    /**
     * When false, openURL does not hand non-file URLs to other apps; URLs that FileProvider maps
     * are still opened.
     */
    public static boolean canOpenExternalApplications =	true;

    public static ApplicationDelegate delegate() { return delegate; }

    public static ViewController topViewController() { return topViewController; }
    /**
     * With no explicit activity, the top view controller is cast to Activity, which fails if that
     * controller is not an Activity.
     */
    public static Activity topActivity() { return topActivity == null ? (Activity) topViewController : topActivity; }

    /**
     * Throws NullPointerException before initialise has set the weak reference, and returns null
     * once the referenced context has been collected.
     */
    public static Context context() { return context.get(); }
    public static SharedPreferences preferences() { return preferences; }

    public static int orientation()
    {
        Configuration config = Application.configuration();
         return config != null ? config.orientation : Configuration.ORIENTATION_UNDEFINED;
    }

    public static int screenSize()
    {
        Configuration config = Application.configuration();
        // Keeps only the size bits of screenLayout, for example SCREENLAYOUT_SIZE_LARGE, and
        // reports normal when no context is available.
        return config != null ? ( config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) : Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }
    
    public static File filesDir() { return filesDir; }

    public static AssetManager assets() { return assets; }
    
    /**
     * Both accessors share one cache, so the first call to either one computes both values.
     */
    public static int deviceWidth() { if ( !deviceSizeCached ) cacheDeviceSize(); return deviceWidth; }
    public static int deviceHeight() { if ( !deviceSizeCached ) cacheDeviceSize(); return deviceHeight; }

    /**
     * Tries up to three sources; each one that succeeds replaces the previous values. First the
     * reflective getRawWidth/getRawHeight, or the deprecated getWidth/getHeight if that fails,
     * then getRealSize. Using reflection means a missing method only raises an exception, and that
     * exception is ignored.
     */
    @SuppressWarnings({"deprecation", "JavaReflectionMemberAccess"}) private static void cacheDeviceSize()
    {
        Display display = ((WindowManager) context().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width, height;
        try
        {
            Method getRawWidth = Display.class.getMethod("getRawWidth");
            Method getRawHeight = Display.class.getMethod("getRawHeight");
            width = (Integer) getRawWidth.invoke(display);
            height = (Integer) getRawHeight.invoke(display);
        }
        catch ( Exception ignore )
        {
            width = display.getWidth();
            height = display.getHeight();
        }

        // Use the real display size where getRealSize is available
        try
        {
            Point size = new Point();
            Method getRealSize = Display.class.getMethod("getRealSize",Point.class);
            getRealSize.invoke(display,size);
            width = size.x;
            height = size.y;
        }
        catch ( Exception ignore )
        {
        }

        // Make sure our orientation is portrait
        if ( width > height )
        {
            // Example: a landscape reading of 1920 by 1080 is stored as width 1080 and height
            // 1920, so callers get the same values in either orientation.
            int tmp = width;
            width = height;
            height = tmp;
        }
        deviceWidth = width;
        deviceHeight = height;
        deviceSizeCached = true;
    }

    public static void setNetworkActivityIndicatorVisible(boolean isVisible)
    {
    }

	/**
	 * Returns true only when an activity was actually started; every other path ends in false.
	 */
	public static boolean openURL(URL url)
	{
		try
		{
			// URI_INTENT_SCHEME accepts intent: URIs. Clearing the component and selector means
			// the system resolves the intent by action and data, not by an explicit target.
			Intent intent = Intent.parseUri(url.toString(),Intent.URI_INTENT_SCHEME);
			intent.setComponent(null);
			intent.setSelector(null);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
			// A URL that FileProvider can expose is sent as a content URI with read permission
			// granted, its MIME type guessed from the name.
			Uri externalUri = FileProvider.externalUriForURL(url);
			if ( externalUri != null )
			{
				intent.setDataAndType(externalUri, URLConnection.guessContentTypeFromName(externalUri.toString()));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context().startActivity(intent);
				return true;
			}
			else if ( canOpenExternalApplications && url.getProtocol() != null && !url.getProtocol().equals("file") )
			{
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				List<ResolveInfo> list = context().getPackageManager().queryIntentActivities(intent,0);
				if ( list != null && list.size() != 0 )
				{
					context().startActivity(intent);
					return true;
				}
			}
		}
		catch ( URISyntaxException ignore )
		{
		}
        catch ( ActivityNotFoundException ignore )
        {
        }
		// Reached after a parse failure, a missing handler, a refused file URL, or when external
		// opening is disabled.
		return false;
	}

	public static void registerProtocolHandler(String protocol, Class<? extends URLStreamHandler> handler)
	{
		PugpigStreamHandlerFactory.registerProtocolHandler(protocol,handler);
	}

	public static void unregisterProtocolHandler(String protocol)
	{
		PugpigStreamHandlerFactory.unregisterProtocolHandler(protocol);
	}

    /**
     * Guarded by initialised, so only the first successful call's context and preferences name
     * take effect.
     */
    static void initialise(Context context,String preferencesName)
    {
        if ( !initialised )
        {
            // URL accepts a stream handler factory only once per JVM, so this must happen inside
            // the guard.
            URL.setURLStreamHandlerFactory(PugpigStreamHandlerFactory.getInstance());

            registerProtocolHandler("kgdoccache", PugpigURLCacheProtocol.Handler.class);
            registerProtocolHandler("pugpig",PugpigStreamHandler.class);
            registerProtocolHandler("mailto",PugpigStreamHandler.class);

            try
            {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),0);
                versionName  = packageInfo.versionName;

                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                // The delegate class is named by the manifest meta-data key ApplicationDelegate;
                // without that key start-up stops with an Error.
                String appDelegate = aBundle.getString("ApplicationDelegate");
                if ( appDelegate == null )
                    throw new Error("ApplicationDelegate not specified in Android manifest");

                // The class needs an accessible no-argument constructor; an instance that is not
                // an ApplicationDelegate is dropped, leaving delegate null.
                Object object = Class.forName(appDelegate).newInstance();
                if ( object instanceof ApplicationDelegate )
                    delegate = (ApplicationDelegate) object;

            }
            catch ( PackageManager.NameNotFoundException e )
            {
                // Lookup and reflection failures are rethrown as Error, so start-up halts instead
                // of continuing without a delegate.
                throw new Error(e);
            }
            catch ( ClassNotFoundException e )
            {
                throw new Error(e);
            }
            catch ( InstantiationException e )
            {
                throw new Error(e);
            }
            catch ( IllegalAccessException e )
            {
                throw new Error(e);
            }

            // Held weakly, so context() can later return null if this object is collected.
            Application.context = new WeakReference<Context>(context);
            preferences = context.getSharedPreferences(preferencesName,0);
            filesDir = context.getFilesDir();
            assets = context.getAssets();

            PugpigPackageDocumentType.register();
            AtomFeedDocumentType.register();
            HTMLManifestDocumentType.register();
            OPFPackageDocumentType.register();
            EPUBDocumentType.register();

            // Thresholds are checked in rising order, each one overriding the last. With memClass
            // 128, covers are limited to 1024 by 1024 and bitmaps use ARGB_8888. With 192,
            // ARGB_8888 is kept and the limit becomes -1 by -1. At 48 or less the existing
            // defaults stay.
            ActivityManager activityManager = (ActivityManager) context().getSystemService( Context.ACTIVITY_SERVICE );
            int memClass = activityManager.getMemoryClass();
            if ( memClass > 48 )
            {
                Document.coverImageSizeLimit = new Size(512, 512);
            }
            if ( memClass > 96 )
            {
                Document.coverImageSizeLimit = new Size(1024, 1024);
                BitmapUtils.preferredConfig = Bitmap.Config.ARGB_8888;
            }
            if ( memClass > 128 )
            {
                Document.coverImageSizeLimit = new Size(-1, -1);
            }
	    	// Set only after every step has succeeded, so a call that throws leaves the flag
	    	// false.
	    	initialised = true;
        }
    }

    public static void initialise(Context context)
    {
        initialise(context,"Pugpig.Application");
    }

    /**
     * Uses the activity's local class name as the preferences file name, unlike
     * initialise(Context), which uses a fixed name.
     */
    static void initialiseFromActivity(Activity activity)
    {
        if ( !initialised )
            initialise(activity.getApplicationContext(), activity.getLocalClassName());
    }

    public static String versionName()
    {
        return versionName != null ? versionName : "unknown";
    }

    /**
     * Only marks initialisation done and stores the view's context. Delegate, preferences, files
     * and assets stay null, and a later full initialise becomes a no-op.
     */
    public static void initialiseInEditModeForView(View view)
    {
        if ( !initialised )
        {
            initialised = true;
            context = new WeakReference<Context>(view.getContext());
        }
    }

    /**
     * Returns null when context() does, so orientation and screenSize can fall back to defaults.
     */
    private static Configuration configuration() { return Application.context() != null ? Application.context().getResources().getConfiguration() : null; }

    static ApplicationDelegate delegate;
    static ViewController topViewController;
    public static Activity topActivity;
	private static WeakReference<Context> context;
    private static SharedPreferences preferences;
    private static String versionName;
    
    private static boolean initialised;
    private static int deviceWidth;
    private static int deviceHeight;
    private static boolean deviceSizeCached;
    private static File filesDir;
    private static AssetManager assets;

    public static String DidBecomeActiveNotification = "UIApplicationDidBecomeActiveNotification";
    public static String WillResignActiveNotification = "UIApplicationWillResignActiveNotification";
    public static String DidEnterBackgroundNotification = "UIApplicationDidEnterBackgroundNotification";
    public static String WillEnterForegroundNotification = "UIApplicationWillEnterForegroundNotification";
    public static String DidFinishLaunchingNotification = "UIApplicationDidFinishLaunchingNotification";
    public static String WillTerminateNotification = "UIApplicationWillTerminateNotification";
}
//----------------------------------------------------------------------------------------------------------------------------------------------------
