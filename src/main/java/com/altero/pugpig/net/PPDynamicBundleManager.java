/*
 * Keeps an optional remote configuration bundle that can override the app's built-in strings,
 * theme and config, using one static shared instance that all the static methods use.
 * loadDynamicBundle must run first: it reads the persisted active version and applies that bundle.
 * updateBundle then fetches Publish_properties.json from the configured domain, chooses a version,
 * downloads that version's config.zip through PPFileURLCache, unzips and validates it, and records
 * it as active. The isUpdatingBundle flag, guarded by lock, allows one update at a time and makes
 * applyActiveBundle a no-op while an update runs. A version of 0 stands for the built-in bundle.
 */
package com.altero.pugpig.net;

import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class PPDynamicBundleManager {

	/**
	 * Only used when the singleton is built; revertToDefaultBundle builds a new instance, so
	 * preview mode returns to false there.
	 */
	private boolean previewMode = false;
	private boolean isUpdatingBundle = false;
	private boolean newContentsAvailable = false;
	/**
	 * Version chosen for use and persisted in the bundleconfig file; loadedBundleVersion is the
	 * one whose contents were last applied in this process.
	 */
	private long activeBundleVersion;
	private long loadedBundleVersion;
	
	private final Object lock = new Object();
	
	private String domain = null;
	private PPFileURLCache cache;
	
	/**
	 * Every static method dereferences this, so calling any of them before loadDynamicBundle
	 * throws NullPointerException.
	 */
	private static PPDynamicBundleManager PPSharedDynamicBundleManager;
	private final static String STRINGS_XML_PATH = "res/values/strings.xml";
	private final static String THEME_PLIST_PATH = "assets/Theme.plist";
	private final static String CONFIG_PLIST_PATH = "assets/Config.plist";

	public static long loadedBundleVersion() {
		return PPSharedDynamicBundleManager.loadedBundleVersion;
	}
	
	public static void loadDynamicBundle() {
		PPSharedDynamicBundleManager = new PPDynamicBundleManager();
		PPSharedDynamicBundleManager.init();
	}
	
	/**
	 * Only a real change triggers updateBundle, because preview mode both bypasses the staleness
	 * check and reads latest_version instead of active_version from the properties.
	 */
	public static void setPreviewMode(boolean previewMode) {
		if (previewMode != PPSharedDynamicBundleManager.previewMode) {
			PPSharedDynamicBundleManager.previewMode = previewMode;
			updateBundle();
		}
	}
	
	public static boolean previewMode() {
		return PPSharedDynamicBundleManager.previewMode;
	}
	
	/**
	 * A null domain (empty remote config domain resource) disables all updates.
	 */
	public static void updateBundle() {
		if (PPSharedDynamicBundleManager.domain == null) return;
		
		// Check-and-set under the lock so two callers cannot both start an update.
		synchronized (PPSharedDynamicBundleManager.lock) {
			if (PPSharedDynamicBundleManager.isUpdatingBundle) return;
			PPSharedDynamicBundleManager.isUpdatingBundle = true;
		}
		
		// A false result means no download was started, so the flag is cleared here; otherwise the
		// download callbacks clear it.
		if (!PPSharedDynamicBundleManager.updateProperties()) {
			synchronized (PPSharedDynamicBundleManager.lock) {
				PPSharedDynamicBundleManager.isUpdatingBundle = false;
			}
		}
	}

	public static boolean applyActiveBundle(boolean force) {
		// Skip this entirely while an update is in progress
		synchronized (PPSharedDynamicBundleManager.lock) {
			if (PPSharedDynamicBundleManager.isUpdatingBundle) {
				return false;
			}
		}
		return PPSharedDynamicBundleManager.applyActiveBundleImpl(force);
	}

	/**
	 * The new instance's loadedBundleVersion is also 0, so clearOldBundles keeps only a Bundles/0
	 * folder and removes every downloaded version, and synchronize deletes the persisted config.
	 */
	public static void revertToDefaultBundle() {
		PPLog.Log("Forced reset to internal bundle");
		PPSharedDynamicBundleManager = new PPDynamicBundleManager();
		PPSharedDynamicBundleManager.activeBundleVersion = 0;
		PPSharedDynamicBundleManager.synchronize();
		PPSharedDynamicBundleManager.clearOldBundles();
	}

	/**
	 * For active version 42 and resource res/values/strings.xml this checks
	 * <caches>/PPAppBundles/Bundles/42/res/values/strings.xml and returns null if that file is
	 * absent.
	 */
	public static String pathForResource(String resource) {
		String active = StringUtils.stringByAppendingPathComponent(
			PPSharedDynamicBundleManager.bundlePathForVersion(
				PPSharedDynamicBundleManager.activeBundleVersion), resource);

		if (TextUtils.isEmpty(active) || !FileManager.fileExistsAtPath(active))
			return null;

		return active;
	}
	
	private boolean applyActiveBundleImpl(boolean force) {
		boolean didApply = false;

		// Applies only a downloaded version, and only when it differs from the loaded one unless
		// forced.
		if (activeBundleVersion > 0 &&
			(force || loadedBundleVersion != activeBundleVersion)) {
			String bundlePath = bundlePathForVersion(activeBundleVersion);
			if (bundlePath != null) {
				if (validateBundle(bundlePath)) {
					// We have a version, it's loadable, and it's not currently loaded (or we're forcing it).
					newContentsAvailable = true;

					// newContentsAvailable was just set, so this call swaps in the bundle's
					// localized strings.
					loadLocalizingBundle();
					
					PPLog.Log("PPDynamicBundleManager: Dynamic bundle %s loaded on startup", activeBundleVersion);
					loadedBundleVersion = activeBundleVersion;
					didApply = true;
				} else {
					// Invalid bundle: fall back to the currently loaded version
					PPLog.Log("PPDynamicBundleManager: WARNING: Dynamic bundle %s failed to load on startup; falling back to defaults", activeBundleVersion);

					// Reverting and persisting means the broken version is not retried on the next
					// start.
					activeBundleVersion = loadedBundleVersion;
					synchronize();
				}
			}
		}

		return didApply;
	}
	
	private boolean updateProperties() {
		URL url = URLUtils.URLWithString(StringUtils.machineFormat("https://%s/Publish_properties.json", domain));
		// Outside preview mode a fresh cached properties file means nothing is fetched and the
		// caller must clear the update flag.
		if (!previewMode && !PPSharedDynamicBundleManager.cache.isURLStale(url)) return false;
		
		PPSharedDynamicBundleManager.cache.downloadURL(url, new RunnableWith<Boolean>() {
			public void run(Boolean success) {
				boolean newUpdateInProgress = false;
				
				if (!success) {
					PPLog.Log("PPDynamicBundleManager: Properties update failed: fetch");
				} else {
					String path = PPSharedDynamicBundleManager.cache.filePathForURL(url);
					if (TextUtils.isEmpty(path) || FileManager.fileSize(path) == 0) {
						PPLog.Log("PPDynamicBundleManager: Properties update failed: empty");
					} else {
						byte[] data = DataUtils.dataWithContentsOfFile(path);
						if (data != null) {
							String json = StringUtils.stringWithData(data, "UTF-8");
							
							try {
								JSONObject props = new JSONObject(json);
								
								// The key is suffixed with the store name, so each store gets its
								// own minimum build; the delegate is asked to show the update
								// prompt whenever this object is present.
								JSONObject min_versions = props.optJSONObject("min_supported_build_versions");
								if (min_versions != null) {
									String min_version = min_versions.optString("min_build_version_" + PPConfig.sharedConfig().storeName(), "");
									UserDefaults defaults = new UserDefaults();
									defaults.setObject(min_version, "PPMinSupportedVersion");
									defaults.synchronize();
									PPLog.Log("Properties update set minimum supported version to %s", min_version);

									AppDelegate delegate = (AppDelegate) Application.delegate();
									delegate.showApplicationUpdateRequest();
								}

								// A missing or zero version is treated as an instruction to fall
								// back to the built-in bundle.
								long version = props.optLong(previewMode ? "latest_version" : "active_version", 0);
								if (version > 0)
									newUpdateInProgress = updateConfigurationWithVersion(version);
								else {
									PPLog.Log("PPDynamicBundleManager: Properties update forcing reset to internal bundle");
									
									PPSharedDynamicBundleManager.activeBundleVersion = 0;
									PPSharedDynamicBundleManager.synchronize();
								}
							} catch (JSONException e) {
								PPLog.Log("PPDynamicBundleManager: Properties update failed: malformed %s", e.getLocalizedMessage());
							}
						}
					}
				}

				// When a bundle download was started, its own callback clears the flag instead,
				// keeping the update exclusive until the zip is handled.
				synchronized(PPSharedDynamicBundleManager.lock) {
					if (!newUpdateInProgress)
						PPSharedDynamicBundleManager.isUpdatingBundle = false;
				}
			}
		});
	
		return true;
	}

	/**
	 * Returns true only when a zip download was started; an already active version or a zip the
	 * cache does not report stale starts nothing.
	 */
	private boolean updateConfigurationWithVersion(final long version) {
		boolean updateStarted = false;
		
		if (activeBundleVersion == version) {
			PPLog.Log("PPDynamicBundleManager: NOT updating bundle %s (it's already active)", version);
			updateStarted = false;
		} else {
			URL url = URLUtils.URLWithString(StringUtils.machineFormat("https://%s/publish/config/%s/%s/config.zip", 
					domain, version, PPConfig.sharedConfig().storeName()));
			if (updateStarted = PPSharedDynamicBundleManager.cache.isURLStale(url)) {
				PPLog.Log("PPDynamicBundleManager: Updating bundle %s from %s", version, url.toExternalForm());

				PPSharedDynamicBundleManager.cache.downloadURL(url, new RunnableWith<Boolean>() {
					public void run(Boolean success) {
						if (success) {
							long fileSize = FileManager.fileSize(PPSharedDynamicBundleManager.cache.filePathForURL(url));
							// A zero-length cached zip is what the empty-data write after an
							// earlier unzip leaves behind, so that case only activates the version
							// without unzipping again.
							if (fileSize > 0) {
								// Unzip into a freshly emptied working folder, then move it into place
								String workingPath = PPSharedDynamicBundleManager.workingPath();
								FileManager.removeItemAtPath(workingPath);
								FileManager.createDirectoryAtPath(workingPath, true);

								if (PPSharedDynamicBundleManager.cache.unzipURL(url, workingPath)) {
									if (PPSharedDynamicBundleManager.validateBundle(workingPath)) {
										FileManager.moveItemAtPath(workingPath, PPSharedDynamicBundleManager.bundlePathForVersion(version));
										PPSharedDynamicBundleManager.activeBundleVersion = version;
										PPSharedDynamicBundleManager.synchronize();
										newContentsAvailable = true;

										PPLog.Log("PPDynamicBundleManager: Bundle update %s installed and will be used on next restart", version);
									} else
										PPLog.Log("PPDynamicBundleManager: Bundle update %s failed with invalid bundle", version);
								} else
									PPLog.Log("PPDynamicBundleManager: Bundle update %s failed: bad zip", version);

								// Replace the cached zip with empty data
								PPSharedDynamicBundleManager.cache.setData(new byte[]{}, url);
							} else {
								PPSharedDynamicBundleManager.activeBundleVersion = version;
								PPSharedDynamicBundleManager.synchronize();
								newContentsAvailable = true;

								PPLog.Log("PPDynamicBundleManager: Bundle update %s already available and will be used on next restart", version);
							}
						}

						// Runs whether or not the download succeeded, then releases the update
						// flag.
						clearOldBundles();

						synchronized (PPSharedDynamicBundleManager.lock) {
							PPSharedDynamicBundleManager.isUpdatingBundle = false;
						}
					}
				});
			}
		}

		return updateStarted;
	}

	/**
	 * The do/while(false) lets each failed check break straight to the return. Each of the three
	 * checks passes when its file is absent, so a bundle with none of these files is valid; a
	 * present file must parse, and any exception (bad cast, empty feed list, missing key) leaves
	 * isValid false. A null path is invalid.
	 */
	private boolean validateBundle(String path) {
		boolean isValid = false;

		do {
			if (path == null) break;

			// A) Does the bundle have a (well formed) feed url in its Config.plist?
			String configPath = StringUtils.stringByAppendingPathComponent(path, CONFIG_PLIST_PATH);
			// Absent Config.plist counts as passing; a present one needs a first OPDS feed whose
			// URL has a host.
			isValid = !FileManager.fileExistsAtPath(configPath);
			if (!isValid) {
				try {
					Dictionary root = (Dictionary) PropertyList.withContentsOfURL(URLUtils.URLWithString("file://" + configPath));
					ArrayList<Dictionary> feedsArray = (ArrayList<Dictionary>) root.objectForKey("OPDS Feeds");
					Dictionary firstFeed = feedsArray.get(0);
					String feedUrlString = (String) firstFeed.objectForKey("URL");
					URL feedUrl = URLUtils.URLWithString(feedUrlString);
					isValid = feedUrl.getHost() != null;
				} catch (Exception e) {
					PPLog.Log("PPDynamicBundleManager: validateBundle: ERROR: %s %s", configPath, e.getLocalizedMessage());
				}
			}
			if (!isValid) break;

			// B) Theme (well formed)
			String themePath = StringUtils.stringByAppendingPathComponent(path, THEME_PLIST_PATH);
			isValid = !FileManager.fileExistsAtPath(themePath);
			if (!isValid) {
				try {
					Dictionary root = (Dictionary) PropertyList.withContentsOfURL(URLUtils.URLWithString("file://" + themePath));
					// A missing PrimaryColor key passes null into colorFromString; whatever that
					// does, any exception is caught below and counts as invalid.
					int primaryColor = PPColorUtils.colorFromString((String) root.objectForKey("PrimaryColor"));
					// colorFromString returns ColorUtils.NO_COLOR_PROVIDED for an unparsable colour, so that value is
					// rejected.
					isValid = primaryColor != ColorUtils.NO_COLOR_PROVIDED; // Invalid color check - PP uses this colour to determine an error state
				} catch (Exception e) {
					PPLog.Log("PPDynamicBundleManager: validateBundle: ERROR: %s %s", themePath, e.getLocalizedMessage());
				}
			}
			if (!isValid) break;

			// C) (at least some localized) strings
			String stringsXMLPath = StringUtils.stringByAppendingPathComponent(path, STRINGS_XML_PATH);
			isValid = !FileManager.fileExistsAtPath(stringsXMLPath);
			if (!isValid) {
				try {
					Map<String, String> strings = loadLocalizedStringsFromFile(stringsXMLPath);
					// The strings file must contain a non-empty table of contents header string.
					isValid = strings != null && !TextUtils.isEmpty(strings.get(PPStringUtils.stringName(R.string.pugpig_label_tableofcontents_header)));
				} catch (Exception e) {
					PPLog.Log("PPDynamicBundleManager: validateBundle: ERROR: %s %s", stringsXMLPath, e.getLocalizedMessage());
				}
			}

		} while (false);

		return isValid;
	}

	/**
	 * Keeps only the active and loaded version folders. With active 7, loaded 5 and folders 3, 5
	 * and 7, folder 3 is deleted along with the cached zip for
	 * publish/config/3/<store>/config.zip, so that zip is seen as stale and downloaded again if
	 * version 3 is chosen later.
	 */
	private void clearOldBundles() {
		String activePath = bundlePathForVersion(activeBundleVersion);
		String loadedPath = bundlePathForVersion(loadedBundleVersion);
		
		for (String path : FileManager.contentsOfDirectoryAtPath(bundlePath())) {
			String fullPath = StringUtils.stringByAppendingPathComponent(bundlePath(), path);
			if (!TextUtils.equals(fullPath, activePath) && !TextUtils.equals(fullPath, loadedPath)) {
				FileManager.removeItemAtPath(fullPath);
				String version = StringUtils.stringLastPathComponent(fullPath);
				URL url = URLUtils.URLWithString(StringUtils.machineFormat("https://%s/publish/config/%s/%s/config.zip", domain, version, PPConfig.sharedConfig().storeName()));
				PPSharedDynamicBundleManager.cache.removeURL(url);
				PPLog.Log("PPDynamicBundleManager: Clearing unused bundle %s", version);
			}
		}
	}

	/**
	 * Runs after the static field is assigned, which the static applyActiveBundle call needs;
	 * forcing applies the persisted version even though nothing is loaded yet.
	 */
	private void init() {
		loadConfig();
		applyActiveBundle(true);
	}
	
	/**
	 * Private so instances only come from loadDynamicBundle and revertToDefaultBundle; the URL
	 * cache shares the PPAppBundles base folder with the bundle folders.
	 */
	private PPDynamicBundleManager() {
		domain = Application.context().getString(R.string.pugpig_remote_config_domain);
		if (TextUtils.isEmpty(domain)) domain = null;
		FileManager.createDirectoryAtPath(bundlePath(), true);
		FileManager.createDirectoryAtPath(basePath(), true);
		cache = new PPFileURLCache(basePath());
	}
	
	/**
	 * Only a positive stored version is adopted; otherwise the field keeps its default of 0.
	 */
	private void loadConfig() {
		Dictionary config = Dictionary.withContentsOfFile(configPath());
		if (config != null) {
			Long version = (Long) config.objectForKey("activeBundleVersion");
			if (version != null && version > 0)
				activeBundleVersion = version;
		}
	}
	
	/**
	 * Persisting 0 deletes the file, so the next start's loadConfig leaves the built-in bundle
	 * active.
	 */
	private void synchronize() {
		if (activeBundleVersion > 0) {
			Dictionary config = new Dictionary();
			config.setObject(activeBundleVersion, "activeBundleVersion");
			config.writeToFile(configPath());
		} else
			FileManager.removeItemAtPath(configPath());
	}
	
	/**
	 * Layout under the caches directory: PPAppBundles/bundleconfig, PPAppBundles/Bundles/<version>
	 * and PPAppBundles/Working for unzipping.
	 */
	private String basePath() {
		return StringUtils.stringByAppendingPathComponent
			(FileManager.cachesDirectoryPath(), "PPAppBundles");
	}
	
	private String configPath() {
		return StringUtils.stringByAppendingPathComponent
			(basePath(), "bundleconfig");
	}
	
	private String bundlePath() {
		return StringUtils.stringByAppendingPathComponent
			(basePath(), "Bundles");
	}
	
	private String bundlePathForVersion(long version) {
		return StringUtils.stringByAppendingPathComponent
			(bundlePath(), StringUtils.machineFormat("%s", version));
	}
	
	private String workingPath() {
		return StringUtils.stringByAppendingPathComponent
			(basePath(), "Working");
	}

	/**
	 * One-shot: clears the flag and returns true even when no strings were loaded; existing
	 * overrides are replaced only by a non-empty map.
	 */
	public static boolean loadLocalizingBundle() {
		if (PPSharedDynamicBundleManager.newContentsAvailable) {
			PPSharedDynamicBundleManager.newContentsAvailable = false;

			// reload localizations
			Map<String, String> strings = PPSharedDynamicBundleManager.loadLocalizedStringsFromFile(pathForResource(STRINGS_XML_PATH));
			if (strings != null && strings.size() > 0)
				StringUtils.localizedOverrides = strings;

			return true;
		}

		return false;
	}

	/**
	 * Maps each resources/string element's name attribute to its text, with later duplicates
	 * winning; returns null when the query yields no node array.
	 */
	private Map<String, String> loadLocalizedStringsFromFile(String filePath) {
		Map<String, String> strings = null;
		XMLDOMParser parser = new XMLDOMParser(DataUtils.dataWithContentsOfFile(filePath));
		Node[] nodes = parser.nodesFromQuery("resources/string");
		if (nodes != null) {
			strings = new HashMap<String, String>();
			for (Node node : nodes)
				strings.put(node.getAttributes().getNamedItem("name").getTextContent(), node.getTextContent());
		}

		return strings;
	}
}
