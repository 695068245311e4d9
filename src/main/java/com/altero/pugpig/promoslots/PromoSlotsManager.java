/*
 * Singleton that keeps the promo slots described by a JSON document whose location comes from the
 * OPDS feed. At startup it restores the last source URL from a small archived file and rebuilds
 * promos from the cached JSON. Each OPDS-changed notification re-reads the link, downloads newer
 * JSON and replaces the list. Replacing promos drops cached images no longer referenced and tells
 * the top delegate. Slot views fetch image bytes through the same file cache, and clicks are
 * routed through a stack of delegates whose last entry decides.
 */
package com.altero.pugpig.promoslots;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.PPKeyedUnarchiver;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class PromoSlotsManager {

	// singleton
	public static PromoSlotsManager sharedInstance() {
		// Created lazily on first access; init() both reloads saved promos and subscribes to feed
		// changes.
		if (sharedInstance==null) {
			sharedInstance = (PromoSlotsManager) new PromoSlotsManager().init();
		}
		return sharedInstance;
	}
	private static PromoSlotsManager sharedInstance;
	
	private FileURLCache cache;
	private URL sourceURL;
	private ArrayList<PromoSlot> promos;
	/**
	 * Stack of delegates: the last one is active and receives every callback.
	 */
	private ArrayList<PromoSlotsManagerDelegate> delegates = new ArrayList<PromoSlotsManagerDelegate>();
	
	private Object init() {
		cache = new FileURLCache(basePath());
		// Reads the source URL saved by synchronize(); without it no promos exist until a feed
		// refresh supplies one.
		Dictionary info = (Dictionary)PPKeyedUnarchiver.unarchiveObjectWithFile(infoPath());
		if (info != null) {
			sourceURL = (URL) info.objectForKey("KGPromoSlotsManagerSourceURL");
		}
		if (sourceURL!=null) {
			loadPromosFromJSONData(cache.dataForURL(sourceURL));
		}
		// refreshOPDSFeed is looked up by name and runs on each OPDS change.
		NotificationCenter.addObserver(this, "refreshOPDSFeed", DocumentManager.OPDSChangedNotification, null);
		return this;
	}
	
	/**
	 * A null placement matches only slots that have no placement.
	 */
	public ArrayList<PromoSlot> promosWithPlacement(final String placement) {
		return promosWithBlock(new Predicate<PromoSlot>() {
			public boolean test(PromoSlot object) {
				if (placement != null) {
					return placement.equals(object.placement());
				}
				return object.placement()==null;
			}
		});
	}

	public ArrayList<PromoSlot> promosWithBlock(Predicate<PromoSlot> block) {
		// Returns null, not an empty list, while no promos are loaded.
		if (promos == null) {
			return null;
		}
		ArrayList<PromoSlot> result = new ArrayList<PromoSlot>();
		for (PromoSlot slot: promos) {
			if (block.test(slot)) {
				result.add(slot);
			}
		}
		return result;
	}
	
	public void fetchDataForURL(final URL url, final RunnableWith<byte[]> completion) {
		// A cache hit runs the completion synchronously; otherwise it runs after the download with
		// the cached bytes, or with null if the download failed.
		byte[] data = cache.dataForURL(url);
		if (data == null) {
			cache.downloadURL(url, new RunnableWith<Boolean>() {
				public void run(Boolean success) {
					byte[] result = null;
					if (success) {
						result = cache.dataForURL(url);
					}
					completion.run(result);
				}
			});
		} else {
			completion.run(data);
		}
	}
	

	private void loadPromosFromJSONData(byte[] data) {
		if (data == null) {
			return;
		}
		String jsonString = StringUtils.stringWithData(data, "UTF-8");
		Dictionary dict = PPJSONSerialization.deserializeDictionary(jsonString);
		if (dict != null) {
			ArrayList<PromoSlot> newPromos = new ArrayList<PromoSlot>();
			// Top-level keys are promo identifiers, each mapping to that promo's detail
			// dictionary.
			for (String promoIdentifier: dict.allKeys()) {
				Dictionary promoDetailDictionary = (Dictionary) dict.objectForKey(promoIdentifier);
				if (isSupportedPlatform((ArrayList<String>) promoDetailDictionary.objectForKey("platforms"))) {
					newPromos.add(promoWithDictionary(promoIdentifier, promoDetailDictionary));
				}
			}

			// Ascending rank; promos without a rank get 999999 and sort after those with smaller
			// ranks.
			Collections.sort(newPromos, new Comparator<PromoSlot>() {
				@Override
				public int compare(PromoSlot lhs, PromoSlot rhs) {

					return lhs.rank - rhs.rank;
				}
			});


			updatePromoDataToPromos(newPromos);
		}
	}
	
	/**
	 * Entries read platform-device, and either part may be empty or '*' as a wildcard; an empty or
	 * missing list allows every device. On a phone, 'android', '*-phone' and 'android-' match,
	 * while 'ios-phone' and 'android-tablet' do not.
	 */
	private boolean isSupportedPlatform(ArrayList<String> platforms) {
		if (platforms == null || platforms.size() == 0) {
			return true;
		}
		String deviceType = PPTheme.isPhone() ? "phone" : "tablet";

		for (String platform: platforms) {
			String[] components = platform.split("-");
			String p = components[0].toLowerCase();
			if (p.length() == 0 || p.equals("*") || p.equals("android")) {
				if (components.length == 1)
					return true;
				String d = components[1].toLowerCase();
				if (d.length() == 0 || d.equals("*") || d.equals(deviceType))
					return true;
			}
		}
		
		return false;
	}
	
	private void updatePromoDataToPromos(ArrayList promos) {
		// Snapshot taken before the list is replaced, so it holds the outgoing image URLs.
		HashSet<Serializable> oldAssetURLs = currentPromoAssetURLs();
		if (promos!=null) {
			this.promos = promos;

			if (oldAssetURLs!=null) {
				HashSet<Serializable> newAssets = currentPromoAssetURLs();
				// What remains are images no longer used by any new promo; clearing the list
				// leaves every old image to be removed.
				if (newAssets!=null)
					oldAssetURLs.removeAll(newAssets);
			}
		} else {
			this.promos = null;
		}
	
		if (oldAssetURLs!=null) {
			for (Serializable url : oldAssetURLs) {
 				cache.removeURL((URL)url);
			}
		}

		// Delegates are told only when one exists, since activeDelegate() would throw on an empty
		// stack.
		if (!delegates.isEmpty()) {
			activeDelegate().promoSlotsChanged();
		}
	}
	
	private HashSet<Serializable> currentPromoAssetURLs() {
		if (promos==null) {
			return null;
		}
		
		HashSet<Serializable> urls = new HashSet<Serializable>();
		ArrayList<PromoSlot> promos = this.promos;
		for (int i = 0; i < promos.size(); i++) {
			PromoSlot slot = promos.get(i);
			ArrayList<URL> slotImageUrls = slot.imageUrls();
			for (int j = 0; j < slotImageUrls.size(); j++) {
				urls.add(slotImageUrls.get(j));
			}
		}
		return urls;
	}
	
	
	/**
	 * images.url and images.dimensions become parallel lists that PromoSlot matches by index.
	 */
	private PromoSlot promoWithDictionary(final String identifier, Dictionary dict) {
		final PromoSlot promo = new PromoSlot(Application.context());
		promo.setIdentifier(identifier);
		promo.setPlacement((String)dict.objectForKey("placement"));
		promo.filterKeys = filterKeysForArray((ArrayList<String>) dict.objectForKey("filterkeys"));
		promo.setType(typeForString((String)dict.objectForKey("promo_type")));
		promo.setSpacing(spacingForObject(dict.objectForKey("spacing")));
		promo.setImageUrls(processedURLsArray((ArrayList) dict.objectForKey("images.url")));
		promo.setImageDimensions(processedDimensionsArray((ArrayList) dict.objectForKey("images.dimensions")));
		String layout = (String)dict.objectForKey("layout");
		promo.setLayoutWidth(widthForLayoutString(layout));
		promo.setLayoutHeight(heightForLayoutString(layout));
		String link = (String)dict.objectForKey("link");
		if (link!=null) {
			promo.setLink(URLUtils.URLWithString(link));
		}
		
		Integer rank = (Integer) dict.objectForKey("rank");
		promo.rank = rank != null ? rank : 999999;


		// The handler captures this slot itself, so copies made with copy() report the original
		// slot to promoPressed.
		promo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				promoPressed(promo);
			}
		});
		
		return promo;
	}
	
	private void promoPressed(PromoSlot promo) {
		if (promo.link()==null)
			return;
		
		// Links with the pugpig scheme are commands for the delegate and never open a browser;
		// other links open unless the delegate returns false, and open by default when no delegate
		// is set.
		if (promo.link().getProtocol().equals("pugpig")) {
			// special links..
			if (!delegates.isEmpty()) {
				activeDelegate().promoSlotDidExecuteCommand(promo, promo.link());
			}
		} else {
			boolean allow = true;
			if (!delegates.isEmpty()) {
				allow = activeDelegate().promoSlotDidClickLink(promo, promo.link());
			}
			if (allow) {
				PPBrowserHelper.openURL(promo.link());
			}
		}
	}

	private float widthForDimensionString(String string) {
		if (string==null)
			return 0;

		// Dimension strings read as WxH with x in either case, e.g. '640X480' gives 640 and 480.
		int xPos = string.toLowerCase(Locale.getDefault()).indexOf('x');
		return StringUtils.stringFloatValue(string.substring(0, xPos));
	}
	
	private float heightForDimensionString(String string) {
		if (string==null)
			return 0;

		int xPos = string.toLowerCase(Locale.getDefault()).indexOf('x');
		return StringUtils.stringFloatValue(string.substring(xPos+1));
	}
	
	private int widthForLayoutString(String string) {
		if (string==null)
			return 0;
		
		int xPos = string.toLowerCase(Locale.getDefault()).indexOf('x');
		// Without an x the width is 0, while heightForLayoutString parses the whole string as the
		// height.
		if (xPos == -1)
			return 0;
		return StringUtils.stringIntegerValue(string.substring(0, xPos));
	}

	private int heightForLayoutString(String string) {
		if (string==null)
			return 0;
		
		int xPos = string.toLowerCase(Locale.getDefault()).indexOf('x');
		return StringUtils.stringIntegerValue(string.substring(xPos+1));
	}
	
	private ArrayList processedURLsArray(ArrayList<String> arr) {
		if (arr == null)
			return new ArrayList<URL>();
		ArrayList<URL> urls = new ArrayList<URL>(arr.size());		
		for (int i = 0; i < arr.size(); i++) {
			urls.add(URLUtils.URLWithString(arr.get(i)));
		}
		return (ArrayList<URL>) urls.clone();
	}
	
	private ArrayList processedDimensionsArray(ArrayList<String> arr) {
		ArrayList<Size> dimensions = new ArrayList<Size>(arr.size());		
		for (int i = 0; i < arr.size(); i++) {
			String string = arr.get(i);
			float width = widthForDimensionString(string);
			float height = heightForDimensionString(string);
			Size size = new Size(width, height);
			dimensions.add(size);
		}
		return (ArrayList<Size>) dimensions.clone();
	}
	
	private PromoSlotTypes typeForString(String string) {
		if (string == null)
			return PromoSlotTypes.Generic;
		String str = string.toLowerCase(Locale.getDefault());
		// Subscription and marketing both map to Marketing; null or any other value gives Generic.
		if (str.equals("subscription") || str.equals("marketing"))
			return PromoSlotTypes.Marketing;
		else if (str.equals("private"))
			return PromoSlotTypes.Private;
		else
			return PromoSlotTypes.Generic;
	}
	
	private ArrayList<String> filterKeysForArray(ArrayList<String> arr) {
		if (arr!=null) {
			ArrayList<String> filterKeys = new ArrayList<String>(arr.size());
			for (String key: arr) {
				if (key == null) {
					key = "";
				}
				// The two whole-library filter names pass unchanged, and keys containing '/' have
				// each '/' replaced with '~#~'. Any other key, including a null one, discards the
				// whole list, and an empty result is also returned as null.
				if (key.equalsIgnoreCase("PPAllDocumentFilter") || key.equalsIgnoreCase("PPDownloadedDocumentFilter")) {
					filterKeys.add(key);
				} else if (key.contains("/")) {
					filterKeys.add(key.replace("/", "~#~"));
				} else {
					PPLog.Log("PromoSlotsManager: filterKeysForArray: ERROR: invalid key: %s", key);
					return null;
				}
			}
			if (filterKeys.size() > 0) {
				return filterKeys;
			}
		}
		return null;
	}
	
	/**
	 * Accepts an Integer or a numeric string; a string containing 'c' gives 0, so '12' gives 12
	 * and '2c' gives 0.
	 */
	private int spacingForObject(Object obj) {
		if (obj==null) {
			return 0;
		}
		
		if (obj instanceof Integer) {
			return (Integer)obj;
		} else {
			String string = (String)obj;
			if (string.indexOf('c') == -1) {
				return StringUtils.stringIntegerValue(string);
			} else {
				return 0;
			}
		}
	}
	
	private void refreshOPDSFeed(Notification notification) {
		OPDSFeed feed = (OPDSFeed) notification.object();
		final URL newSourceURL = feed.urlFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@href");
		final Date finalDate = feed.dateFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@dcterms:modified");
		// A missing or changed link drops the old cached JSON and saves the new source before any
		// download.
		if (newSourceURL==null || !newSourceURL.equals(sourceURL)) {
			if (sourceURL!=null) {
				cache.removeURL(sourceURL);
			}
			sourceURL = newSourceURL;
			synchronize();
		}

		if (sourceURL!=null) {
			final Date lastModified = cache.lastModifiedDateForURL(sourceURL);
			// Downloads when no date is cached for the source or the feed's modified date is
			// later; with no feed date an existing cache is kept.
			if (lastModified==null || (finalDate != null && lastModified.compareTo(finalDate) < 0)) {
				final URL dlSourceURL = sourceURL;
				cache.downloadURL(dlSourceURL, new RunnableWith<Boolean>() {
					public void run(Boolean success) {
						// only apply the download if the source has not changed meanwhile
						if (success && sourceURL != null && dlSourceURL.toExternalForm().equals(sourceURL.toExternalForm())) {
							// Records the feed's date so later refreshes skip unchanged JSON.
							cache.setLastModifiedDate(finalDate, dlSourceURL);
							byte[] data = cache.dataForURL(dlSourceURL);
							loadPromosFromJSONData(data);
						}
					}
				});
			}
		} else {
			// With no promos link the list is cleared and every cached image removed.
			updatePromoDataToPromos(null);
		}
	}
	
	private String basePath() {
		String cacheDirectoryPath = FileManager.cachesDirectoryPath();
		return StringUtils.stringByAppendingPathComponent(cacheDirectoryPath, "KGPromoSlots");
	}
	
	private String infoPath() {
		// The name is appended directly, without a path separator.
		return basePath() + "info";
	}
	
	private void synchronize() {
		// Keeps the info file in step with sourceURL: written when set, deleted when cleared.
		if (sourceURL!=null) {
			Dictionary info = new Dictionary();
			info.setObject(sourceURL, "KGPromoSlotsManagerSourceURL");
			PPKeyedUnarchiver.archiveRootObject(info, infoPath());
		} else if (FileManager.fileExistsAtPath(infoPath())) {
			FileManager.removeItemAtPath(infoPath());
		}
	}

	public void pushDelegate(PromoSlotsManagerDelegate delegate) {
		// Pushing a delegate already present moves it to the top instead of adding a duplicate.
		int idx = delegates.indexOf(delegate);
		if (idx != -1) {
			delegates.remove(idx);
		}
		delegates.add(delegate);
	}
	
	public void popDelegate(PromoSlotsManagerDelegate delegate) {
		int idx = delegates.indexOf(delegate);
		// Removes every occurrence; popping an absent delegate does nothing.
		while (idx != -1) {
			delegates.remove(idx);
			idx = delegates.indexOf(delegate);
		}
	}
	
	protected PromoSlotsManagerDelegate activeDelegate() {
		return delegates.get(delegates.size() - 1);
	}
	
	public void removeAllPromos() {
		// Clears the cached JSON, images and saved source; a later feed refresh can set a source
		// again.
		if (sourceURL!=null) {
			cache.removeURL(sourceURL);
		}
		sourceURL = null;
		updatePromoDataToPromos(null);
		synchronize();
	}
	
	public boolean shouldShowPromo(PromoSlot promo) {
		// Marketing links with host 'subscribe' show only while a subscription can be bought;
		// other marketing promos show to non-subscribers, private ones only to subscribers and the
		// rest always.
		if (promo.type() == PromoSlotTypes.Marketing) {
			if (promo.link() != null && "subscribe".equals(promo.link().getHost())) {
				return PPPurchasesManager.sharedManager().canBuySubscription();
			} else {
				return !PPPurchasesManager.sharedManager().isSubscriber();
			}
		} else if (promo.type() == PromoSlotTypes.Private) {
			return PPPurchasesManager.sharedManager().isSubscriber();
		} else {
			return true;
		}
	}

	public boolean shouldShowFilteredPromoForDocument(PromoSlot promo, Document document) {
		// A promo without filter keys never matches a document.
		return promo != null && promo.filterKeys!=null && PPGroupedDocumentFilter.documentMatchesFilterNames(document, promo.filterKeys);
	}

}
