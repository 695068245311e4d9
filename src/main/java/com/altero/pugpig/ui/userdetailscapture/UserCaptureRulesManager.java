/*
 * Decides when to show the user details capture form by counting app sessions and the time views
 * spend on screen, keeping its counters in UserDefaults. A session is counted at init and on each
 * return to the foreground, until details have been captured. Once the count passes the session
 * threshold, a countdown of the configured timeout is armed. The countdown runs only while a view
 * is visible, pausing when it disappears and resuming from the time left. When it finishes, the
 * form is requested by selector name after a delay on a document view, and the outcome callbacks
 * either record the capture time or reset the session count.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.os.CountDownTimer;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.UserDefaults;

public class UserCaptureRulesManager extends KGAnalyticsContext implements KGAnalytics {

	/**
	 * The stored session count must exceed this before the countdown is armed; with 4, the fifth
	 * counted session arms it. The "Sessions" parameter overrides it.
	 */
	private int sessionsBeforeShowingUserCapture = 4;
	/**
	 * Countdown length in seconds, turned into milliseconds in startSession; the "Timeout"
	 * parameter overrides it.
	 */
	private float timeBeforeShowingUserCapture = 60;
	/**
	 * Cap on the stored times-shown count; zero or below means no cap. The "Repeats" parameter
	 * overrides it.
	 */
	private int maximumTimesToPresentUserCapture = 8;
	private boolean capturingDetails;
	private boolean mustCaptureDetails = false;

	private CountDownTimer stopwatch = null;
	/**
	 * Milliseconds left on the countdown. At 0, no countdown is armed, so startSession may arm
	 * one. Above 0, the countdown is pending or paused. At -1, it has finished, which stops both
	 * startSession and startStopwatch from acting again on this instance.
	 */
	private long stopwatchTimeRemaining = 0;

	public UserCaptureRulesManager initWithParameters(Dictionary params)
	{
		if (params != null)
        {
            if (params.objectForKey("Sessions") != null)
            {
                sessionsBeforeShowingUserCapture = params.integerForKey("Sessions");
            }

            if (params.objectForKey("Timeout") != null)
            {
                timeBeforeShowingUserCapture = params.floatForKey("Timeout");
            }

            if (params.objectForKey("Repeats") != null)
            {
                maximumTimesToPresentUserCapture = params.integerForKey("Repeats");
            }
        }

        // Counts this launch as a session before init, so the countdown may already be armed when
        // the first view appears.
        startSession();

		return (UserCaptureRulesManager) super.init();
	}

	@Override
	public void trackFirstRun() {}

	@Override
	public void trackApplicationWillEnterForeground() {
		super.trackApplicationWillEnterForeground();
		startSession();
	}

	@Override
	public void trackUserDataCapture() {
		super.trackUserDataCapture();

        UserDefaults defaults = new UserDefaults();
        // Seconds since the epoch; any nonzero stored value makes startSession stop counting
        // sessions.
        int timeCaptured = (int) (System.currentTimeMillis() / 1000);
        defaults.setInteger(timeCaptured, "PPUserCaptureTimeCaptured");
        defaults.synchronize();

        capturingDetails = false;
	}

	@Override
	public void trackUserDataCaptureFailedWithError(Exception error) {
		super.trackUserDataCaptureFailedWithError(error);

        // Clears the capture time and session count so the session threshold must be passed again;
        // the times-shown count is kept, so the Repeats cap still applies.
        resetSessionTracking();

        capturingDetails = false;
	}

	@Override
	public void trackUserDataCaptureSkipped() {
		super.trackUserDataCaptureSkipped();

        resetSessionTracking();

        capturingDetails = false;
	}

	@Override
	public void trackViewWillAppear(ViewController viewController) {
		super.trackViewWillAppear(viewController);

        // The countdown only advances while some view is on screen.
        startStopwatch();

        if (mustCaptureDetails) {
            showCaptureFormAfterDelay(viewController);
        }
	}

	private void showCaptureFormAfterDelay(ViewController viewController) {
        // Only document views get the form; for other views mustCaptureDetails stays set, and the
        // next document view to appear schedules it.
        if (viewController instanceof DocumentViewController) {
            PPDispatchUtils.performNewSelectorAfterDelay(this, "captureUserDetails", null, 10);
        }
    }

	@Override
	public void trackViewWillDisappear(ViewController viewController) {
		super.trackViewWillDisappear(viewController);

        stopStopwatch();

        if (mustCaptureDetails && viewController instanceof DocumentViewController) {
            // Cancels the pending call so that leaving a document before the delay ends does not
            // show the form; the flag stays set for the next document view.
            Dispatch.cancelPreviousPerformRequestsWithSelector(this, "captureUserDetails", null);
        }
	}

	private void startSession() {
		// Does nothing while a countdown is pending, paused or finished, so a foreground return
		// never recounts or restarts during one.
		if (stopwatchTimeRemaining == 0) {
			PPLog.Log("UserCaptureRulesManager: startSession");

			UserDefaults defaults = new UserDefaults();

			int times = defaults.integerForKey("PPUserCaptureTimesShown");
			if (maximumTimesToPresentUserCapture > 0 && times >= maximumTimesToPresentUserCapture) {
				return;
			}

			int timeCaptured = defaults.integerForKey("PPUserCaptureTimeCaptured");
			PPLog.Log("UserCaptureRulesManager: startSession timeCaptured %s", timeCaptured);

			if (timeCaptured == 0) {
				int sessionCount = defaults.integerForKey("PPUserCaptureSessionCount");
				sessionCount++;
				defaults.setInteger(sessionCount, "PPUserCaptureSessionCount");
				// With the defaults, counts 1 to 4 do nothing and count 5 sets 60000 ms.
				if (sessionCount > sessionsBeforeShowingUserCapture) {
					stopwatchTimeRemaining = (long) (timeBeforeShowingUserCapture * 1000);
				}
				defaults.synchronize();

				PPLog.Log("UserCaptureRulesManager: startSession sessionCount=%s sessionsBeforeShowingUserCapture=%s stopwatchTimeRemaining=%ss", sessionCount, sessionsBeforeShowingUserCapture, timeBeforeShowingUserCapture);
			}
		}
	}

	// Invoked by selector name
	private void captureUserDetails() {
        // mustCaptureDetails is cleared below after times shown is incremented, so each finished
        // countdown requests the form once.
        capturingDetails = true;

        ((AppDelegate) Application.delegate()).captureUserDetails();

        UserDefaults defaults = new UserDefaults();
        int timesShown = defaults.integerForKey("PPUserCaptureTimesShown");
        timesShown++;
        defaults.setInteger(timesShown, "PPUserCaptureTimesShown");
        defaults.synchronize();

        mustCaptureDetails = false;
    }

    private void resetSessionTracking() {
        UserDefaults defaults = new UserDefaults();
        defaults.remove("PPUserCaptureTimeCaptured");
        defaults.remove("PPUserCaptureSessionCount");
        defaults.synchronize();
    }

    private void startStopwatch() {
        // A timer is built only when none exists and time is left. It starts from the last value
        // saved by onTick, so after a pause up to one tick of time may be counted again.
        if (stopwatch == null && stopwatchTimeRemaining > 0) {
            stopwatch = new CountDownTimer(stopwatchTimeRemaining, 1000) {

                /**
                 * Callback fired on regular interval.
                 * @param millisUntilFinished the amount of time until the countdown is done
                 */
                @Override
                public void onTick(long millisUntilFinished) {
                    stopwatchTimeRemaining = millisUntilFinished;
                }

                /**
                 * Callback fired when the countdown is done.
                 */
                @Override
                public void onFinish() {
                    PPLog.Log("UserCaptureRulesManager: countdown finished, user capture next time the user is in a document for 10s");
                    mustCaptureDetails = true;
                    // -1 marks the countdown finished, so neither startStopwatch nor startSession
                    // arms another one on this instance.
                    stopwatchTimeRemaining = -1;
                    // Schedules the form at once if the visible view is a document view; otherwise
                    // trackViewWillAppear schedules it later.
                    showCaptureFormAfterDelay(Application.topViewController());
                }
            };
        }

        if (stopwatch != null) {
            stopwatch.start();
        }
    }

	private void stopStopwatch() {
        if (stopwatch != null) {
            stopwatch.cancel();
        }
        // Nulling the timer lets the next startStopwatch build a fresh one from
        // stopwatchTimeRemaining.
        stopwatch = null;
    }
}
