/*
 * Gives each screen an Activity whose lifecycle is forwarded, call by call, to a
 * ViewControllerHelper that owns the view and the presentation logic. Every screen registers with
 * the app delegate when it is constructed and unregisters in onDestroy. Intents are checked with
 * PPAppUtils.hasInvalidIntent when the activity is created and again when it starts another one,
 * and a failed check shows the splash screen instead. The analytics manager is told when the view
 * appears and disappears, and the back key can be intercepted by an OnBackPressedHandler.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import android.app.Activity;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;

//----------------------------------------------------------------------------------------------------------------------------------------------------
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class StandardViewController extends Activity implements ViewController
{

    // One handler at a time; returning true consumes the press and skips the platform back action.
    public interface OnBackPressedHandler
    {
        boolean hasHandledBackPress();
    }

    // Built in the constructor, so every lifecycle override forwards to it without a null check.
    private ViewControllerHelper helper = null;
    // Null means the back key always gets the default behaviour.
    private OnBackPressedHandler onBackPressedHandler = null;

    // Registers with the app delegate during construction, before onCreate, so the delegate tracks
    // this activity for its whole life; unregisterActivity in onDestroy balances it.
    protected StandardViewController()
    {
        if ( helper == null )
        {
            helper = new ViewControllerHelper(this);
        }
        ( (AppDelegate) Application.delegate() ).registerActivity(this);
    }

    // Same as the default constructor, but the helper is built with the layout resource id the
    // subclass passes in.
    protected StandardViewController(int layoutId)
    {
        if ( helper == null )
        {
            helper = new ViewControllerHelper(this,layoutId);
        }
        ( (AppDelegate) Application.delegate() ).registerActivity(this);
    }

    // Presentation and dismissal are left entirely to the helper.
    @Override public void presentViewController(ViewLauncher launcher)
    {
        helper.presentViewController(launcher);
    }

    @Override public void dismissViewController()
    {
        helper.dismissViewController();
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // An intent that fails the app check never reaches the helper; the splash screen is shown
        // instead and the helper's onCreate is skipped.
        if ( PPAppUtils.hasInvalidIntent(this,intent) )
        {
            ( (AppDelegate) Application.delegate() ).showSplashScreen();
        }
        else
        {
            ParcelableIntentExtra initMethod = ViewControllerHelper.getIntentExtra(intent,"initMethod");
            // An initMethod extra whose object is gone leaves its initBundle unusable, so the
            // bundle is dropped before the helper reads the intent.
            if ( initMethod != null && initMethod.object() == null )
            {
                intent.removeExtra("initBundle");
            }
            // Runs after the platform onCreate, so the helper works with an activity that has
            // already been created.
            helper.onCreate(savedInstanceState);
        }
    }

    @Override public void startActivity(Intent intent)
    {
        // Clearing isPresenting keeps a presentation in progress from staying stuck when the
        // launch is abandoned.
        if ( PPAppUtils.hasInvalidIntent(this,intent) )
        {
            // Reset the presenting state and fall back to the splash screen.
            ViewControllerHelper.isPresenting = false;
            ( (AppDelegate) Application.delegate() ).showSplashScreen();
        }
        else
        {
            // Only intents that pass the check reach the platform.
            super.startActivity(intent);
        }
    }

    @Override public void finish()
    {
        super.finish();
        // Runs after the platform finish, so the helper sees the activity already finishing.
        helper.finish();
    }

    @Override protected void onStart()
    {
        // The helper gets hooks on both sides of onStart and onStop; keep super between them so
        // pre and post work stays in that order.
        helper.onPreStart();
        super.onStart();
        helper.onPostStart();
    }

    @Override protected void onRestart()
    {
        super.onRestart();
        // As with most callbacks here, the platform call runs first and the helper follows.
        helper.onRestart();
    }

    @Override protected void onResume()
    {
        super.onResume();
        helper.onResume();
        // View-appear tracking follows the helper's resume work, and disappear tracking in onPause
        // follows the helper's pause work.
        KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
    }

    @Override protected void onPause()
    {
        super.onPause();
        helper.onPause();
        KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
    }

    @Override protected void onStop()
    {
        // Mirrors onStart: the pre-stop work runs before the platform onStop and the post-stop
        // work after it.
        helper.onPreStop();
        super.onStop();
        helper.onPostStop();
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();
        // Helper teardown comes before unregistering, so the delegate still holds the activity
        // while the helper finishes.
        helper.onDestroy();
        ( (AppDelegate) Application.delegate() ).unregisterActivity(this);
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        helper.onConfigurationChanged(newConfig);
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        helper.onLowMemory();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        // Every activity result is passed to the helper after the platform has seen it.
        helper.onActivityResult(requestCode,resultCode,data);
    }

    @Override public boolean launchIntent(IntentSender intent, IntentCompletionHandler completion)
    {
        // Delegated in full; the returned flag is the helper's.
        return helper.launchIntent(intent,completion);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // A touch the helper consumes is never passed to the normal view dispatch.
        return helper.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override public void onBackPressed()
    {
        // The default back action runs only when no handler is set or the handler reports it did
        // not consume the press.
        if ( onBackPressedHandler == null || !onBackPressedHandler.hasHandledBackPress() )
        {
            super.onBackPressed();
        }
    }

    public void setOnBackPressedHandler(OnBackPressedHandler handler)
    {
        // Replaces any earlier handler; null restores the default back action.
        onBackPressedHandler = handler;
    }

    public OnBackPressedHandler getOnBackPressedHandler()
    {
        return onBackPressedHandler;
    }

    @Override public ViewGroup view()
    {
        // The content view group belongs to the helper.
        return helper.view();
    }

    // No-op implementations for derived classes to override

    @Override public void viewDidLoad()
    {
    }

    @Override public void viewDidUnload()
    {
    }

    @Override public void viewWillAppear()
    {
    }

    @Override public void viewDidAppear()
    {
    }

    @Override public void viewWillDisappear()
    {
    }

    @Override public void viewDidDisappear()
    {
    }

    @Override public Context getContext()
    {
        // The activity itself serves as the context.
        return this;
    }

    @Override public void init()
    {
    }

    @Override public void didReceiveMemoryWarning()
    {
    }

    @Override public void willRotateToInterfaceOrientation(int orientation)
    {
    }

    @Override public void didRotateFromInterfaceOrientation(int orientation)
    {
    }
}
//----------------------------------------------------------------------------------------------------------------------------------------------------
