/*
 * Fans every analytics call out to two lists of registered KGAnalytics receivers, and keeps one
 * shared on/off switch that is saved in UserDefaults. One lazily created shared instance is built
 * through init(), which registers it for configuration changes and reads the saved switch.
 * Tracking calls reach the ordinary receivers only while enabled, but the internal receivers
 * always get them. Context setters such as setVersion reach both lists whatever the switch says.
 * Screen and page calls first pass through a last-screen check that drops consecutive repeats, and
 * helper methods build screen path strings before handing off to those same screen calls.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.Callbacks;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.MenuOptions;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Acts as a KGAnalytics itself, so callers talk to one object while every receiver gets the same
 * call in list order: ordinary receivers first, then internal ones. The lists are plain ArrayLists
 * walked with for-each, so a receiver must not add or remove receivers from inside a callback, or
 * the iterator throws ConcurrentModificationException.
 */
public class KGAnalyticsManager
 implements KGAnalytics, ComponentCallbacks
{
	// region Singleton
	protected static KGAnalyticsManager sharedInstance;
	// endregion
	
	// region Data
	private static final String KGAnalyticsManagerDisabledKey = "KGAnalyticsManagerDisabled";
	/**
	 * Ordinary receivers. Tracking and screen calls reach them only while _enabled is true.
	 */
	private ArrayList<KGAnalytics> _delegates = new ArrayList<KGAnalytics>();
	/**
	 * Internal receivers. Every tracking and screen call reaches them even when _enabled is false,
	 * though they are still told the current state through setEnabled.
	 */
	private ArrayList<KGAnalytics> _internalDelegates = new ArrayList<KGAnalytics>();
	/**
	 * Starts true but is replaced in init() from the saved disabled flag, so the saved value wins
	 * from the first use.
	 */
	private boolean _enabled = true;
	// endregion
	
	
	// region Lifecycle & Singleton methods
	@Override
	public Object init() {
		// Registration makes Android call onConfigurationChanged and onLowMemory on this instance.
		Application.context().registerComponentCallbacks(this);
		// The stored key records the disabled state, so the stored boolean is the inverse of
		// _enabled.
		_enabled = !new UserDefaults().boolForKey(KGAnalyticsManagerDisabledKey);
		return this;
	}
	
	
	@Override
	public Object init(Dictionary settings) {
		// The settings dictionary is ignored and setup is the same as the no-argument init().
		return init();
	}
	
	
	public static KGAnalyticsManager sharedInstance() {
		// Lazy creation with no locking, so the first call is expected on one thread. Calling
		// init() here is what registers the callbacks and loads the saved state.
		if (sharedInstance == null)
			sharedInstance = (KGAnalyticsManager)new KGAnalyticsManager().init();
		return sharedInstance;
	}
	// endregion

	// region Delegate management
	public void addAnalytics(KGAnalytics delegate) {
		// There is no duplicate check, so adding the same receiver twice, or adding it to both
		// lists, makes it receive every event more than once.
		_delegates.add(delegate);
		
		// The reflection check only logs methods that are missing. The receiver is still added
		// either way.
		testAnalyticsImplementation(delegate);
		
		// A receiver added after the switch was turned off starts disabled too, so it matches
		// every other receiver.
		delegate.setEnabled(_enabled);
	}
	
	public void addInternalAnalytics(KGAnalytics delegate) {
		// Same as addAnalytics, but the receiver goes on the list that ignores _enabled for
		// tracking calls.
		_internalDelegates.add(delegate);

		testAnalyticsImplementation(delegate);
		
		delegate.setEnabled(_enabled);
	}
	
	public void removeAnalytics(KGAnalytics delegate) {
		// Tries both lists, so the caller need not know which one the receiver was added to.
		// ArrayList.remove drops only the first matching entry.
		_delegates.remove(delegate);
		_internalDelegates.remove(delegate);
	}

	public void resetAnalytics() {
		// Only the receivers are cleared. _enabled and the last-screen state used for repeat
		// checks stay as they are.
		_delegates.clear();
		_internalDelegates.clear();
	}

	// endregion
	
	// region Config change notification
	public void onConfigurationChanged(Configuration newConfig) {
		// Every receiver in both lists is cast to KGAnalyticsContext, so any registered receiver
		// that does not implement that interface throws ClassCastException here on rotation. The
		// null argument leaves each receiver to work out the orientation itself.
		for (KGAnalytics a : _delegates) 
			((KGAnalyticsContext)a).updateDeviceOrientation(null);
		for (KGAnalytics a : _internalDelegates) 
			((KGAnalyticsContext)a).updateDeviceOrientation(null);
	}
	
	/**
	 * Low-memory notices are accepted from ComponentCallbacks but nothing is released.
	 */
	public void onLowMemory() {
		
	}
	// endregion
	
	// region KGAnalyticsContext
	public void setVersion(java.lang.String version) {
		// Context setters skip the _enabled check, so disabled receivers still hold the current
		// version, app name, feed name and user properties when tracking is turned back on.
		for (KGAnalytics a : _delegates)
			a.setVersion(version);
		for (KGAnalytics a : _internalDelegates)
			a.setVersion(version);
	}
	
	public void setAppName(java.lang.String appName) {
		for (KGAnalytics a : _delegates)
			a.setAppName(appName);
		for (KGAnalytics a : _internalDelegates)
			a.setAppName(appName);
	}
	
	public void setFeedName(java.lang.String feedName) {
		for (KGAnalytics a : _delegates)
			a.setFeedName(feedName);
		for (KGAnalytics a : _internalDelegates)
			a.setFeedName(feedName);
	}
	
	public void setCustomUserProperties(Dictionary props) {
		for (KGAnalytics a : _delegates)
			a.setCustomUserProperties(props);
		for (KGAnalytics a : _internalDelegates)
			a.setCustomUserProperties(props);
	}
	
	/**
	 * Also sent to both lists whatever the switch says, for the same reason as the setters above.
	 */
	public void syncSubscriberState() {
		for (KGAnalytics a : _delegates)
			a.syncSubscriberState();
		for (KGAnalytics a : _internalDelegates)
			a.syncSubscriberState();
	}
	// endregion
	
	
	// region Screen Tracking
	private Object lastScreenName = null;
	/**
	 * These three fields hold the last screen that was passed on. screenAlreadyRecorded compares
	 * each new screen with them to drop repeats.
	 */
	private Object lastScreenObject = null;
	private int lastPageNumber = -1;

	/**
	 * Returns true when the call repeats the previous screen, and otherwise records it as the new
	 * last screen. A PagedDocControl counts as a repeat only when it is the same object, on the
	 * same page, with the same location object. A String counts as a repeat when it is equal by
	 * equals() and has the same location object. Any other type is never a repeat. Example:
	 * setScreen("/Storefront") twice in a row sends once, but a different screen in between makes
	 * the third call send again.
	 */
	private boolean screenAlreadyRecorded(Object screenName, Object location)
	{
		
		if (screenName instanceof PagedDocControl)
		{
			// The page number is read before the comparison, so a page turn inside the same
			// control counts as a new screen.
			int newPageNumber = ((PagedDocControl) screenName).pageNumber();
			// See if this screen has been recorded before and ignore
			if (lastScreenName == screenName && lastPageNumber == newPageNumber && lastScreenObject == location)
			{
				// Returns before any field is updated, so the stored state stays on the first
				// recording.
				return true;
			}
			
			// Stored only for controls. The String branch resets it to -1, so a control shown
			// after a named screen can never match a stale page.
			lastPageNumber = newPageNumber;
		}
		else if (screenName instanceof java.lang.String)
		{
			// Named screens have no page number
			lastPageNumber = -1;

			// See if this screen has been recorded before and ignore
			if (screenName.equals(lastScreenName) && lastScreenObject == location)
			{
				// Location is compared by reference, so an equal but different Document object
				// still counts as a new screen.
				return true;
			}
		}
		
		// Otherwise remember this for next time
		lastScreenName = screenName;
		// A control shown after a String screen, or the other way round, never matches, because
		// the stored name is compared by reference for controls and by equals() for strings.
		lastScreenObject = location;
		
		// False means the caller should send the screen, and the state now holds it for the next
		// comparison.
		return false;
		
	}

	public void setScreen(java.lang.String name) {
		
		// The repeat check runs before the _enabled check, so the last-screen state moves on even
		// while disabled. A repeat is also kept from the internal receivers.
		if (screenAlreadyRecorded(name, null))
			return;
		
		// The switch covers only the ordinary list, while the loop below always runs.
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.setScreen(name);
		for (KGAnalytics a : _internalDelegates)
			a.setScreen(name);
	}
	
	public void setScreen(java.lang.String name, Document doc) {
		
		// The document becomes the location for the repeat check, so the same name with a
		// different document object is sent again.
		if (screenAlreadyRecorded(name, doc))
			return;

		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.setScreen(name, doc);
		for (KGAnalytics a : _internalDelegates)
			a.setScreen(name, doc);
	}
	
	public void setScreen(java.lang.String name, Scrapbook sb) {

		// The scrapbook is the location here, compared by reference the same way a document is.
		if (screenAlreadyRecorded(name, sb))
			return;

		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.setScreen(name, sb);
		for (KGAnalytics a : _internalDelegates)
			a.setScreen(name, sb);
	}
	
	public void setPageViewInPageControl(PagedDocControl control) {
		
		// Example: the same control reported twice on page 4 sends once. When it then moves to
		// page 5, the change in page number lets it through.
		if (screenAlreadyRecorded(control, null))
			return;

		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.setPageViewInPageControl(control);
		for (KGAnalytics a : _internalDelegates)
			a.setPageViewInPageControl(control);
	}
	
	public void setPageViewInPageControl(PagedDocControl control, Document doc) {
		
		// Both the page number and the document object must match the last recording for the call
		// to be dropped.
		if (screenAlreadyRecorded(control, doc))
			return;

		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.setPageViewInPageControl(control, doc);
		for (KGAnalytics a : _internalDelegates)
			a.setPageViewInPageControl(control, doc);
	}

	public void setPageViewInPageControl(PagedDocControl control, Scrapbook sb) {

		// As with documents, the page number and the scrapbook object both take part in the repeat
		// check.
		if (screenAlreadyRecorded(control, sb))
			return;

		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.setPageViewInPageControl(control, sb);
		for (KGAnalytics a : _internalDelegates)
			a.setPageViewInPageControl(control, sb);
	}
	// endregion

	// region Push and other background events
	
	public void trackBackgroundPushReceived() {
		// From here on, each tracking method uses the same pattern with no repeat check: ordinary
		// receivers only when enabled, then internal receivers always, with the arguments passed
		// on unchanged.
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackBackgroundPushReceived();
		for (KGAnalytics a : _internalDelegates)
			a.trackBackgroundPushReceived();
	}
	
	
	public void trackBackgroundDownloadDeferred() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackBackgroundDownloadDeferred();
		for (KGAnalytics a : _internalDelegates)
			a.trackBackgroundDownloadDeferred();
	}
	
	
	public void trackBackgroundPushFailed(java.lang.String message) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackBackgroundPushFailed(message);
		for (KGAnalytics a : _internalDelegates)
			a.trackBackgroundPushFailed(message);
	}
	
	
	/**
	 * The Uri is forwarded as it is, with no parsing or null check.
	 */
	public void trackDeepLinkOpened(android.net.Uri url) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackDeepLinkOpened(url);
		for (KGAnalytics a : _internalDelegates)
			a.trackDeepLinkOpened(url);
	}
	
	
	public void trackOPDSFeedChecked(java.lang.String url) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackOPDSFeedChecked(url);
		for (KGAnalytics a : _internalDelegates)
			a.trackOPDSFeedChecked(url);
	}
	
	
	public void trackOPDSFeedError(java.lang.String message) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackOPDSFeedError(message);
		for (KGAnalytics a : _internalDelegates)
			a.trackOPDSFeedError(message);
	}
	// endregion
	
	
	// region Downloads
	public void trackDownloadStart(Document doc) {
		// Documents are forwarded unchanged, so each receiver reads whatever fields it needs from
		// the object itself.
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackDownloadStart(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackDownloadStart(doc);
	}
	
	public void trackDownloadEnd(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackDownloadEnd(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackDownloadEnd(doc);
	}
	
	public void trackDownloadFailed(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackDownloadFailed(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackDownloadFailed(doc);
	}
	
	public void trackDownloadCancelled(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackDownloadCancelled(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackDownloadCancelled(doc);
	}
	
	/**
	 * Automatic downloads have their own start, end and failure events, separate from the
	 * user-started download calls above.
	 */
	public void trackAutoDownloadStart(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackAutoDownloadStart(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackAutoDownloadStart(doc);
	}
	
	public void trackAutoDownloadEnd(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackAutoDownloadEnd(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackAutoDownloadEnd(doc);
	}
	
	public void trackAutoDownloadFailed(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackAutoDownloadFailed(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackAutoDownloadFailed(doc);
	}
	// endregion
	
	
	// region Document Interactions
	public void trackTextResize(java.lang.String action) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackTextResize(action);
		for (KGAnalytics a : _internalDelegates)
			a.trackTextResize(action);
	}
	// endregion
	
	
	// region Filters
	public void trackFilterClicked(String filter) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackFilterClicked(filter);
		for (KGAnalytics a : _internalDelegates)
			a.trackFilterClicked(filter);
	}
	// endregion
	
	
	// region Logins & Auth
	public void trackLogin() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackLogin();
		for (KGAnalytics a : _internalDelegates)
			a.trackLogin();
	}
	
	
	/**
	 * The AuthError object is passed through as it is, so each receiver decides how to report it.
	 */
	public void trackLoginFailedWithError(AuthError error) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackLoginFailedWithError(error);
		for (KGAnalytics a : _internalDelegates)
			a.trackLoginFailedWithError(error);
	}
	
	
	public void trackLogout() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackLogout();
		for (KGAnalytics a : _internalDelegates)
			a.trackLogout();
	}
	// endregion
	
	
	// region Purchases
	public void trackSubscriptionAction() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackSubscriptionAction();
		for (KGAnalytics a : _internalDelegates)
			a.trackSubscriptionAction();
	}
	
	public void trackSubscriptionChosen(java.lang.String subId) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackSubscriptionChosen(subId);
		for (KGAnalytics a : _internalDelegates)
			a.trackSubscriptionChosen(subId);
	}
	
	/**
	 * All five purchase values are forwarded unchanged. The price stays a double, and no currency
	 * conversion or rounding happens here.
	 */
	public void trackSubscriptionPurchase(java.lang.String productId,
										  java.lang.String currencyCode,
										  double price,
										  java.lang.String transactionId,
										  java.lang.String store)
	{
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackSubscriptionPurchase(productId, currencyCode, price, transactionId, store);
		for (KGAnalytics a : _internalDelegates)
			a.trackSubscriptionPurchase(productId, currencyCode, price, transactionId, store);
	}
	
	public void trackSingleIssuePurchase(java.lang.String productId,
										 java.lang.String currencyCode,
										 double price,
										 java.lang.String transactionId,
										 java.lang.String store)
	{
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackSingleIssuePurchase(productId, currencyCode, price, transactionId, store);
		for (KGAnalytics a : _internalDelegates)
			a.trackSingleIssuePurchase(productId, currencyCode, price, transactionId, store);
		
	}
	// endregion


	// region Issue action
	public void trackArchive(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackArchive(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackArchive(doc);
	}
	
	
	public void trackDownloadAction(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackDownloadAction(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackDownloadAction(doc);
	}
	
	
	public void trackUpdateAction(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackUpdateAction(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackUpdateAction(doc);
	}
	// endregion
	
	
	// region Reading
	public void trackDocumentOpen(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackDocumentOpen(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackDocumentOpen(doc);
	}
	
	
	public void trackBuyAction(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackBuyAction(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackBuyAction(doc);
	}
	
	
	public void trackRefreshAction(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackRefreshAction(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackRefreshAction(doc);
	}
	
	
	public void trackPreviewAction(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackPreviewAction(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackPreviewAction(doc);
	}
	
	
	public void trackPreviewOpen(Document doc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackPreviewOpen(doc);
		for (KGAnalytics a : _internalDelegates)
			a.trackPreviewOpen(doc);
	}
	
	
	public void trackExternalLinkOpened(java.lang.String url) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackExternalLinkOpened(url);
		for (KGAnalytics a : _internalDelegates)
			a.trackExternalLinkOpened(url);
	}
	
	public void trackFullScreenImage(String url) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackFullScreenImage(url);
		for (KGAnalytics a : _internalDelegates)
			a.trackFullScreenImage(url);
	}

	/**
	 * The boolean gives the new hidden state, not a toggle, so receivers get the visibility
	 * directly.
	 */
	public void trackTableOfContentsHidden(boolean hidden) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackTableOfContentsHidden(hidden);
		for (KGAnalytics a : _internalDelegates)
			a.trackTableOfContentsHidden(hidden);
	}
	
	public void trackTableOfContentsItemClicked() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackTableOfContentsItemClicked();
		for (KGAnalytics a : _internalDelegates)
			a.trackTableOfContentsItemClicked();
	}
	
	public void trackNavigatorHidden(boolean hidden) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackNavigatorHidden(hidden);
		for (KGAnalytics a : _internalDelegates)
			a.trackNavigatorHidden(hidden);
	}
	
	public void trackNavigatorItemClicked() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackNavigatorItemClicked();
		for (KGAnalytics a : _internalDelegates)
			a.trackNavigatorItemClicked();
	}

	public void trackAddToScrapbook(Scrapbook book)
	{
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackAddToScrapbook(book);
		for (KGAnalytics a : _internalDelegates)
			a.trackAddToScrapbook(book);
	}

	public void trackRemoveFromScrapbook(Scrapbook book)
	{
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackRemoveFromScrapbook(book);
		for (KGAnalytics a : _internalDelegates)
			a.trackRemoveFromScrapbook(book);
	}

	public void trackCustomHTMLInteraction(String target) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackCustomHTMLInteraction(target);
		for (KGAnalytics a : _internalDelegates)
			a.trackCustomHTMLInteraction(target);
	}

	// endregion
	
	
	// region Share actions
	public void trackShareOpened() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackShareOpened();
		for (KGAnalytics a : _internalDelegates)
			a.trackShareOpened();
	}
	
	/**
	 * Forwards the control, the path and the image flag as given, so receivers can tell image
	 * shares from other shares.
	 */
	public void trackShare(PagedDocControl target, java.lang.String path, boolean image) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackShare(target, path, image);
		for (KGAnalytics a : _internalDelegates)
			a.trackShare(target, path, image);
	}
	// endregion
	
	
	// region Search actions
	public void trackSearchOpened() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackSearchOpened();
		for (KGAnalytics a : _internalDelegates)
			a.trackSearchOpened();
	}
	
	/**
	 * The whole SearchControl is forwarded, so receivers pull the query or results from it
	 * themselves.
	 */
	public void trackSearchPerformed(SearchControl search) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackSearchPerformed(search);
		for (KGAnalytics a : _internalDelegates)
			a.trackSearchPerformed(search);
	}
	// endregion
	
	
	// region Sound
	public void trackSoundPlayerOpened() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackSoundPlayerOpened();
		for (KGAnalytics a : _internalDelegates)
			a.trackSoundPlayerOpened();
	}
	
	
	public void trackSoundStarted(java.lang.String name) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackSoundStarted(name);
		for (KGAnalytics a : _internalDelegates)
			a.trackSoundStarted(name);
	}
	
	
	public void trackSoundStopped(java.lang.String name) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackSoundStopped(name);
		for (KGAnalytics a : _internalDelegates)
			a.trackSoundStopped(name);
	}
	// endregion
	
	
	// region Shopping Events
	public void trackPromoClicked(java.lang.String name) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackPromoClicked(name);
		for (KGAnalytics a : _internalDelegates)
			a.trackPromoClicked(name);
	}
	
	
	public void trackProductShared(java.lang.String name) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackProductShared(name);
		for (KGAnalytics a : _internalDelegates)
			a.trackProductShared(name);
	}
	
	
	public void trackProductShopped(java.lang.String name) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackProductShopped(name);
		for (KGAnalytics a : _internalDelegates)
			a.trackProductShopped(name);
	}
	
	
	public void trackProductTapped(java.lang.String name) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackProductTapped(name);
		for (KGAnalytics a : _internalDelegates)
			a.trackProductTapped(name);
	}
	
	
	public void trackWishlistAdd(java.lang.String name) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackWishlistAdd(name);
		for (KGAnalytics a : _internalDelegates)
			a.trackWishlistAdd(name);
	}
	
	
	public void trackWishlistRemove(java.lang.String name) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackWishlistRemove(name);
		for (KGAnalytics a : _internalDelegates)
			a.trackWishlistRemove(name);
	}
	
	
	public void trackWishlistClear(java.lang.String name) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackWishlistClear(name);
		for (KGAnalytics a : _internalDelegates)
			a.trackWishlistClear(name);
	}
	
	
	public void trackWishlistShare(java.lang.String name) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackWishlistShare(name);
		for (KGAnalytics a : _internalDelegates)
			a.trackWishlistShare(name);
	}
	// endregion
	
	
	// region User Data Capture
	public void trackUserDataCapture() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackUserDataCapture();
		for (KGAnalytics a : _internalDelegates)
			a.trackUserDataCapture();
	}
	
	public void trackUserDataCaptureSkipped() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackUserDataCaptureSkipped();
		for (KGAnalytics a : _internalDelegates)
			a.trackUserDataCaptureSkipped();
	}
	
	
	public void trackUserDataCaptureFailedWithError(java.lang.Exception error) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackUserDataCaptureFailedWithError(error);
		for (KGAnalytics a : _internalDelegates)
			a.trackUserDataCaptureFailedWithError(error);
	}
	// endregion
	
	
	// region Generic event methods
	public void trackCurrentScreenEvent(java.lang.String name, java.lang.String value, java.util.ArrayList<String> properties) {
		// This overload takes a value argument as well, and both overloads keep their own
		// signatures when passed on to receivers.
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackCurrentScreenEvent(name, value, properties);
		for (KGAnalytics a : _internalDelegates)
			a.trackCurrentScreenEvent(name, value, properties);
	}
	
	public void trackCurrentScreenEvent(java.lang.String name, java.util.ArrayList properties) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackCurrentScreenEvent(name, properties);
		for (KGAnalytics a : _internalDelegates)
			a.trackCurrentScreenEvent(name, properties);
	}
	
	public void trackBackgroundEvent(java.lang.String name, java.util.ArrayList properties) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackBackgroundEvent(name, properties);
		for (KGAnalytics a : _internalDelegates)
			a.trackBackgroundEvent(name, properties);
	}
	
	/**
	 * This overload adds the document, so receivers can link a background event to an edition.
	 */
	public void trackBackgroundEvent(java.lang.String name, Document doc, java.util.ArrayList properties) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackBackgroundEvent(name, doc, properties);
		for (KGAnalytics a : _internalDelegates)
			a.trackBackgroundEvent(name, doc, properties);
	}
	// endregion
	
	
	// region AppLife events
	public void trackApplicationWillEnterForeground() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackApplicationWillEnterForeground();
		for (KGAnalytics a : _internalDelegates)
			a.trackApplicationWillEnterForeground();
	}
	
	
	public void trackApplicationDidEnterBackground() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackApplicationDidEnterBackground();
		for (KGAnalytics a : _internalDelegates)
			a.trackApplicationDidEnterBackground();
	}
	
	
	/**
	 * Given the ViewController itself, so each receiver can inspect which view is appearing.
	 */
	public void trackViewWillAppear(ViewController vc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackViewWillAppear(vc);
		for (KGAnalytics a : _internalDelegates)
			a.trackViewWillAppear(vc);
	}
	
	public void trackViewWillDisappear(ViewController vc) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackViewWillDisappear(vc);
		for (KGAnalytics a : _internalDelegates)
			a.trackViewWillDisappear(vc);
	}
	// endregion
	
	
	// region First run detection
	public void trackFirstRun() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackFirstRun();
		for (KGAnalytics a : _internalDelegates)
			a.trackFirstRun();
	}
	// endregion
	
	
	// region User Settings
	public void trackDownloadError(Document doc, java.lang.String error, java.net.URL url) {
		// Forwards the document, the error text and the URL unchanged, despite the region label.
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackDownloadError(doc, error, url);
		for (KGAnalytics a : _internalDelegates)
			a.trackDownloadError(doc, error, url);
	}
	
	
	public void trackNotificationsChanged(boolean value) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackNotificationsChanged(value);
		for (KGAnalytics a : _internalDelegates)
			a.trackNotificationsChanged(value);
	}
	
	
	public void trackMobileDownloadsChanged(boolean value) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackMobileDownloadsChanged(value);
		for (KGAnalytics a : _internalDelegates)
			a.trackMobileDownloadsChanged(value);
	}
	
	
	public void trackWifiDownloadsChanged(boolean value) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackWifiDownloadsChanged(value);
		for (KGAnalytics a : _internalDelegates)
			a.trackWifiDownloadsChanged(value);
	}
	
	
	public void trackApplicationReset() {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackApplicationReset();
		for (KGAnalytics a : _internalDelegates)
			a.trackApplicationReset();
	}
	
	
	/**
	 * The duration in days is passed on with no range check.
	 */
	public void trackAutoArchiveDurationChanged(int days) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackAutoArchiveDurationChanged(days);
		for (KGAnalytics a : _internalDelegates)
			a.trackAutoArchiveDurationChanged(days);
	}
	
	
	public void trackNightModeChanged(boolean nightMode) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackNightModeChanged(nightMode);
		for (KGAnalytics a : _internalDelegates)
			a.trackNightModeChanged(nightMode);
	}
	// endregion
	
	
	// region Development testing
	public void trackDeveloperEvent(java.lang.String name) {
		if (_enabled)
			for (KGAnalytics a : _delegates)
				a.trackDeveloperEvent(name);
		for (KGAnalytics a : _internalDelegates)
			a.trackDeveloperEvent(name);
	}
	// endregion
	
	
	// region Enabling Analytics
	public void setEnabled(boolean enable) {
		// A call with the current value does nothing: receivers are not notified again and nothing
		// is written to storage.
		if (enable != _enabled)
		{
			_enabled = enable;
			
			// Pass the new state on to every delegate
			for (KGAnalytics a : _delegates)
				a.setEnabled(enable);
			for (KGAnalytics a : _internalDelegates)
				a.setEnabled(enable);
			
			// Remember globally
			UserDefaults defaults = new UserDefaults();
			// Saves the inverse, keeping the disabled-key meaning that init() reads back.
			defaults.setBool(!enable, KGAnalyticsManagerDisabledKey);
			// Flushes the change so the choice outlasts a restart.
			defaults.synchronize();
		}
	}
	
	
	public boolean isEnabled() {
		return _enabled;
	}
	// endregion
	
	
	// region Helpers
	
	public void setScreenFeedPicker() {
		// The cast picks the Document overload. Without it, a bare null would match several
		// two-argument setScreen overloads and fail to compile.
		setScreen("/Feedpicker", (Document)null);
	}
	
	public void setScreenStorefront() {
		setScreen("/Storefront", (Document)null);
	}
	
	/**
	 * Because the document is the location, opening the synopsis for a different edition is sent
	 * even when the path is the same.
	 */
	public void setScreenDocumentSynopsis(Document doc) {
		setScreen("/Edition/Synopsis", doc);
	}
	
	public void setScreenDocumentNavigator(Document doc) {
		setScreen("/Edition/Navigator", doc);
	}

	public void setScreenDetail(Activity activity, String pageId) {
		String shortName = null;
		String longName = null;
		if (activity instanceof DetailViewController) {
			// Substring checks run in order, so an id containing both "settings" and "account" is
			// treated as settings. A null pageId throws here for a DetailViewController.
			if (pageId.contains("settings")) {
				shortName = PPStringUtils.get(R.string.pugpig_title_settings);
				if (pageId.contains("general")) {
					longName = PPStringUtils.get(R.string.pugpig_title_settings_general);
				} else if (pageId.contains("webcontent") || pageId.contains("custom")){
					// Takes the text after the last underscore. For example,
					// "settings_custom_Feedback" gives the index "feedback". An id with no
					// underscore uses the whole id.
					int splitArrayLength = pageId.split("_").length;
					String index = pageId.split("_")[splitArrayLength - 1].toLowerCase(Locale.getDefault());
					// The lowercase index picks an indexed variant of the settings title string.
					longName = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_settings, index);
				} else if (pageId.contains("privacy")) {
					longName = PPStringUtils.get(R.string.pugpig_title_settings_privacy);
				}
			} else if (pageId.contains("account")) {
				shortName = PPStringUtils.get(R.string.pugpig_title_account);
				if (pageId.contains("existing_subscribers")) {
					longName = PPStringUtils.get(R.string.pugpig_title_account_thirdparty);
				} else if (pageId.contains("inapp_purchases")) {
					longName = PPStringUtils.get(R.string.pugpig_title_account_appstore);
				}
			}
		}
		else if (activity instanceof AccountViewController) {
			// Account and settings screens that are not detail screens get only a category. The
			// fallback below then supplies "Unknown" as the title.
			shortName = PPStringUtils.get(R.string.pugpig_title_account);
		}
		else if (activity instanceof SettingsViewController) {
			shortName = PPStringUtils.get(R.string.pugpig_title_settings);
		}

		// Prefer the title of a matching menu option
		if (activity instanceof Callbacks) {
			// Any exception from the menu lookup is dropped, so the title worked out above is
			// kept.
			try {
				// A menu option found under the same pageId replaces any long name chosen above,
				// even for account or settings screens.
				MenuOptions.Item item = ((Callbacks) activity).menuOptions().get(pageId);
				if (item != null) {
					longName = item.toString();
				}
			}
			catch (Exception ex) {
			}
		}
		
		// With no category, the title is forced to empty, so the path becomes "/Unknown/". A menu
		// title found above is thrown away in this case.
		if (shortName == null) {
			shortName = "Unknown";
			longName = "";
		}
		else if (longName == null) {
			longName = "Unknown";
		}
		
		// Resolves to setScreen(String, String), which builds the path and records it.
		setScreen(shortName, longName);
	}

	public void setScreenScrapbookNavigator(Scrapbook sb)
	{
		setScreen("/Scrapbook/Navigator", sb);
	}

	public void setScreen(String category, String title) {
		// Spaces are removed from both parts but nothing else is changed. For example, "Account",
		// "App Store" gives "/Account/AppStore". A null category or title throws here.
		String path = StringUtils.machineFormat("/%s/%s", category.replace(" ", ""), title.replace(" ", ""));
		// The cast is needed, because a bare null would make this call resolve back to this same
		// two-string method.
		setScreen(path, (Document)null);
	}

	public void setScreenSlideshow(int index) {
		// For example, index 3 gives "/Slideshow/3". It goes through the one-argument setScreen,
		// so moving to the same slide again is dropped as a repeat.
		String path = StringUtils.machineFormat("/Slideshow/%d", index);
		setScreen(path);
	}
	// endregion

	// region Testing analytics implementation for not implemented methods
	private void testAnalyticsImplementation(KGAnalytics delegate) {
		// Reflection only runs when the "Test Analytics" config flag is set, so normal builds pay
		// nothing for this check.
		if (PPConfig.sharedConfig().booleanForKey("Test Analytics")) {
			PPLog.Log("KGAnalyticsManager: Testing implementation of %s", delegate.getClass().getName());
			// Lists every method the interface declares. The loop reports each one the receiver
			// does not declare itself.
			Method[] methods = KGAnalytics.class.getDeclaredMethods();
			// getDeclaredMethods returns only methods written in the receiver's own class. A
			// method that exists only in a superclass is therefore not found and gets logged as
			// not implemented.
			Method[] delegateMethods = delegate.getClass().getDeclaredMethods();
			

			for (Method m : methods) {
				// Skip non-public methods
				if (!java.lang.reflect.Modifier.isPublic(m.getModifiers())) {
					continue;
				}
				// Skip compiler-generated methods
				if (m.getName().contains("$")) {
					continue;
				}
				Method dm = null;
				// Find name and type match
				for (Method dmm : delegateMethods) {
					if (dmm.getName().equals(m.getName())) {
						// A match needs the same name and exactly the same parameter types. An
						// overload with different types does not count as implementing the method.
						if (Arrays.equals(dmm.getParameterTypes(), m.getParameterTypes())) {
							dm = dmm;
							break;
						}
					}
				}

				// Test if method was actually overriden rather than inherited
				if (dm == null || dm.getDeclaringClass().equals(KGAnalytics.class) || dm.getDeclaringClass().equals(KGAnalyticsContext.class)) {
					// Example of the log output: "KGAnalyticsManager: Not implemented :
					// MyAnalytics.trackShare(PagedDocControl, String, boolean)".
					PPLog.Log("KGAnalyticsManager: Not implemented : %s.%s(%s)", delegate.getClass().getSimpleName(), m.getName(), parameterTypes(m));
				}
			}
		}
	}

	/**
	 * Joins the simple parameter type names with ", ". For example, (String, Document) gives
	 * "String, Document", and a method with no parameters gives an empty string.
	 */
	private String parameterTypes(Method m) {
		StringBuilder sb = new StringBuilder();
		for (Class<?> p : m.getParameterTypes()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(p.getSimpleName());
		}
		return sb.toString();
	}

	// endregion

}
