/*
 * Maps each Activity lifecycle step onto ViewController callbacks and derives app-wide states
 * (launched, active, background, terminating) from static fields shared by every helper instance.
 * A launch starts with getIntent, which packs the init method, its arguments and two optional
 * runnables into a bundle; onCreate unpacks them, invokes the init method reflectively and builds
 * the content view. onPreStart defers viewDidLoad and the appear callbacks to the next global
 * layout, while onPostStart and onPreStop count started activities so that background and
 * resign-active notices fire only when no activity remains. The hooks must be called in Activity
 * order, since view is set only in onCreate.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;

class ViewControllerHelper
{
	/**
	 * Set when a presentation starts and cleared on the next layout pass of a started helper;
	 * while true, dispatchTouchEvent returns true.
	 */
	static boolean isPresenting;
	
	private Activity activity;
	private int layoutResID;
	private ViewGroup view;
	private Runnable sizeRunnable;
	private int currentOrientation;
	private boolean wasCreated = false;
	private ViewController.IntentCompletionHandler intentCompletionHandler = null;
	/**
	 * Incremented before each launch, so the first request uses 9001; onActivityResult only
	 * accepts the latest code.
	 */
	private int intentRequestCode = 9000;
	private boolean isFinished = false;
	
	/**
	 * Shared by all helpers: onPostStart adds one and onPreStop subtracts one, so zero means no
	 * activity of the app is started.
	 */
	private static int activityCount;
	private static boolean isActive;
	private static boolean appDidEnterBackground;
	private static boolean finishedLaunching;
	/**
	 * The resumed activity, cleared on pause; null while isActive is still true means a
	 * resign-active notice is due.
	 */
	private static Activity foregroundActivity;

	ViewControllerHelper(Activity activity)
	{
		this.activity = activity;
	}
	
	ViewControllerHelper(Activity activity, int layoutResID)
	{
		this.activity = activity;
		this.layoutResID = layoutResID;
	}
	
	void presentViewController(ViewLauncher launcher)
	{
		Activity activityCopy = activity;
		presentViewController(activityCopy, getIntent(launcher, activityCopy));		
	}

	static void presentViewController(Context context, Intent intent)
	{
		isPresenting = true;
		
		// The class name pushed here is popped by finish, which isFinished limits to once per
		// helper.
		ParcelableIntentExtra.pushIntent(intent.getStringExtra("launchClass"));
		context.startActivity(intent);
	}
	
	static Intent getIntent(ViewLauncher launcher, Context context)
	{
		Intent intent = new Intent(context, launcher.cls);
		Bundle initBundle = new Bundle();
		
		// The class loader lets the bundle unparcel ParcelableIntentExtra values.
		initBundle.setClassLoader(ParcelableIntentExtra.class.getClassLoader());
		initBundle.putParcelable("initMethod", new ParcelableIntentExtra(launcher.method));
		initBundle.putParcelable("initArguments", new ParcelableIntentExtra(launcher.args));
		initBundle.putParcelable("onInitRunnable", new ParcelableIntentExtra(launcher.onInitRunnable));
		initBundle.putParcelable("onLoadRunnable", new ParcelableIntentExtra(launcher.onLoadRunnable));
		intent.putExtra("initBundle", initBundle);
		intent.putExtra("launchClass", launcher.cls.getCanonicalName());
		
		return intent;
	}
	
	static ParcelableIntentExtra getIntentExtra(Intent intent, String key)
	{
		// Yields null when the intent, its bundle or the key is absent, which callers treat as no
		// extra.
		Bundle initBundle = intent != null ? intent.getBundleExtra("initBundle") : null;
		return initBundle != null ? (ParcelableIntentExtra) initBundle.getParcelable(key) : null;
	}

	void dismissViewController()
	{
		activity.finish();
	}

	void finish()
	{
		if (Application.topViewController == activity)
			Application.topViewController = null;
		
		Intent intent = activity.getIntent();
		// Repeated calls, such as one from onDestroy after an earlier one, pop at most once.
		if (!isFinished && intent.hasExtra("launchClass"))
			ParcelableIntentExtra.popIntent(intent.getStringExtra("launchClass"));
		
		isFinished = true;
	}

	Context getContext()
	{
		return activity;
	}
	
	void onCreate(Bundle savedInstanceState)
	{
		Application.initialiseFromActivity(activity);
		currentOrientation = activity.getResources().getConfiguration().orientation;
		// Only the first created controller claims the top slot here; onResume may claim it later.
		if (Application.topViewController == null)
			Application.topViewController = (ViewController) activity;
		
		Intent intent = activity.getIntent();
		ParcelableIntentExtra initMethodExtra = getIntentExtra(intent, "initMethod");
		ParcelableIntentExtra initArgumentsExtra = getIntentExtra(intent, "initArguments");
		// Both extras are needed; without them plain init() runs. A null method finishes the
		// activity and null arguments invoke the method with none.
		if (initMethodExtra != null && initArgumentsExtra != null)
		{
			Method method = (Method) initMethodExtra.object();
			Object[] args = (Object[]) initArgumentsExtra.object();
			if (method == null)
				activity.finish();
			else if (args == null)
				Dispatch.invokeMethod(method, activity);
			else
				Dispatch.invokeMethod(method, activity, args);
		}
		else
			((ViewController)activity).init();
	
		ParcelableIntentExtra onInitRunnableExtra = getIntentExtra(intent, "onInitRunnable");
		if (onInitRunnableExtra != null)
		{
			RunnableWith onInitRunnable = (RunnableWith) onInitRunnableExtra.object(); 
			if (onInitRunnable != null)
				onInitRunnable.run(activity);
		}
		
		// The flag is static, so the launch notice and delegate call happen once per process,
		// after the first controller's init and onInit runnable.
		if (!finishedLaunching)
		{
			finishedLaunching = true;
			NotificationCenter.postNotification(Application.DidFinishLaunchingNotification, null);
			Application.delegate.didFinishLaunching();
		}
			
		// With a layout resource it becomes the content; otherwise existing content with children
		// is kept, or else an empty full-size FrameLayout is installed.
		if (layoutResID != 0)
 		{
 			activity.setContentView(layoutResID); // TODO: handle styling on main view?
 			view = (ViewGroup)activity.findViewById(android.R.id.content);
 		}
        else
        {
        	view = (ViewGroup)activity.findViewById(android.R.id.content);
        	if (view == null || view.getChildCount() == 0)
        	{
	        	view = new FrameLayout(getContext());
	        	
	        	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        	view.setLayoutParams(layoutParams);
	        	activity.setContentView(view);
        	}
        }
		// Tells the next layout pass that viewDidLoad is due; that pass clears it, so a later
		// restart only runs the appear callbacks.
		wasCreated = true;
	}

    void onRestart() { }

	void onPreStart()
	{
		// Set by onPostStop when the count reached zero, so the return from background is
		// announced once.
		if (appDidEnterBackground)
		{
			appDidEnterBackground = false;
			NotificationCenter.postNotification(Application.WillEnterForegroundNotification, null);
			Application.delegate.willEnterForeground();
		}
		
		final Activity activityCopy = activity;
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { @Override public void onGlobalLayout() {
			// Removing the listener at once makes the callbacks run once per start rather than on
			// every layout.
			DeprecatedUtils.removeOnGlobalLayoutListener(view, this);
			if (!isFinished)
			{
				if (wasCreated)
				{
					((ViewController)activity).viewDidLoad();

					 // this will ensure that the root view also gets a layout call,
					if (view.getChildCount() == 1)  // since in its initial state the view controller's root view 
						view.getChildAt(0).invalidate(); // does not know how to invalidate its the parent layout...
					
					ParcelableIntentExtra onLoadRunnableExtra = getIntentExtra(activity.getIntent(), "onLoadRunnable");
					if (onLoadRunnableExtra != null)
					{
						RunnableWith onLoadRunnable = (RunnableWith) onLoadRunnableExtra.object(); 
						if (onLoadRunnable != null)
							onLoadRunnable.run(activityCopy);
					}
				}
				((ViewController)activity).viewWillAppear();
				((ViewController)activity).viewDidAppear();
			}
			// Cleared even for a finished activity, so touches are not held back after a presented
			// activity ends early.
			isPresenting = false;
			wasCreated = false;
		}});
        // Requesting a layout when none is pending makes sure the listener fires.
        if (!view.isLayoutRequested())
        	view.requestLayout();
	}

	void onPostStart()
	{
		activityCount += 1;
	}
	
	void onResume()
	{
		// Only the first activity resumed after the last pause takes the foreground and top
		// controller slots.
		if (foregroundActivity == null)
			Application.topViewController = (ViewController) (foregroundActivity = activity);
	
		// The static flag makes the become-active notice fire once per change from inactive.
		if (!isActive)
		{
			NotificationCenter.postNotification(Application.DidBecomeActiveNotification, null);
			Application.delegate.didBecomeActive();
			isActive = true;
		}
	}
	
	void onPause()
	{
		if (foregroundActivity == activity)
			foregroundActivity = null;
		
		// check a little later whether another activity has come to the foreground
		Dispatch.mainQueue().postDelayed(new Runnable(){ @Override public void run() { checkForegroundActivityState(); }}, 100);
	}
	
	void onPreStop()
	{
		activityCount -= 1;
		// When the last activity stops, the check runs at once instead of waiting for the delayed
		// one.
		if (activityCount == 0)
			checkForegroundActivityState();
		
		((ViewController)activity).viewWillDisappear();
	}

	void onPostStop()
	{
		((ViewController)activity).viewDidDisappear();
		
		// onPreStop has already lowered the count, so zero here means this was the last started
		// activity.
		if (activityCount == 0)
		{
			appDidEnterBackground = true;
			NotificationCenter.postNotification(Application.DidEnterBackgroundNotification, null);
			Application.delegate.didEnterBackground();
		}
	}
	
	void onDestroy()
	{
		finish();
		((ViewController)activity).viewDidUnload();
		// Termination is announced only when no started activity remains at destroy time.
		if (activityCount == 0)
			NotificationCenter.postNotification(Application.WillTerminateNotification, null);
	}
	
	private void checkForegroundActivityState()
	{
		// The guard makes resign-active fire once per active period, whichever of the delayed
		// check or onPreStop runs first.
		if (isActive && foregroundActivity == null)
		{
			NotificationCenter.postNotification(Application.WillResignActiveNotification, null);
			Application.delegate.willResignActive();
			isActive = false;
		}
	}
	
	void onConfigurationChanged(Configuration newConfig)
	{
		final int newOrientation = newConfig.orientation;
		
		// make sure we don't overlap willRotateToInterfaceOrientation calls
		// such that the previous didRotateFromInterfaceOrientation call never
		// actually happened
		if (sizeRunnable != null)
		{
			// The pending check can only be removed through an attached handler; the field is
			// cleared either way.
			if (view().getHandler() != null)
				view().getHandler().removeCallbacks(sizeRunnable);
			sizeRunnable = null;
		}
		((ViewController)activity).willRotateToInterfaceOrientation(newOrientation);
		
		// poll the view size until it differs from the size before the rotation,
		// then report the rotation as finished
		class SizeChecker implements Runnable {
			Size currentSize;
			
			public SizeChecker(Size currentSize) {
				this.currentSize = currentSize;
				
			}
			
			@Override
			public void run() {
				Size size = new Size(view.getWidth(), view.getHeight());
				// A turn to another orientation has not changed the size yet, so it polls again
				// every 25 ms until it does; a change that keeps the orientation is done at once.
				if (size.equals(currentSize) && newOrientation != currentOrientation)
				{
					// Each repeat keeps the pre-rotation size, e.g. 1080x1920 turning to landscape
					// keeps polling until the view no longer reads 1080x1920.
					sizeRunnable = new SizeChecker(currentSize);
					view().postDelayed(sizeRunnable, 25);
				}
				else
				{
					((ViewController)activity).didRotateFromInterfaceOrientation(currentOrientation);
					// didRotate was given the old orientation, so the field is updated only
					// afterwards.
					currentOrientation = newOrientation;
				}
			};
		}
		
		// The size captured now, before the new layout, is the reference every later poll compares
		// against.
		sizeRunnable = new SizeChecker(new Size(view.getWidth(), view.getHeight()));
		view.post(sizeRunnable);
	}
	
	void onLowMemory()
	{
		((ViewController)activity).didReceiveMemoryWarning();
	}
	
	boolean dispatchTouchEvent(MotionEvent me)
	{
		// The event is not read; the answer depends only on whether a presentation is in progress.
		return isPresenting;
	}
	
	ViewGroup view()
	{
		return view;
	}

	void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with other codes are ignored; clearing the handler after one run lets another
		// launch start.
		if (intentCompletionHandler != null && requestCode == intentRequestCode)
		{
			intentCompletionHandler.run(resultCode, data);
			intentCompletionHandler = null;
		}
	}
	
	boolean launchIntent(IntentSender intent, ViewController.IntentCompletionHandler handler)
	{
		// Only one launch can await a result; a second returns false without starting anything.
		if (intentCompletionHandler != null)
			return false;
		
		try
		{
			intentCompletionHandler = handler;
			intentRequestCode++;
			activity.startIntentSenderForResult(intent, intentRequestCode, new Intent(), 0, 0, 0);
			
		} catch (IntentSender.SendIntentException e)
		{
			// No result comes for a launch that failed, so the handler is let go.
			intentCompletionHandler = null;
			return false;
		}
		return true;
	}
	
}
