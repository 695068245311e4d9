/*
 * Extends FileURLCache with two features used by PPDynamicBundleManager and any other caller.
 * Registered regex rules rewrite the bytes of stored responses whose URL matches. From API 23,
 * URLs whose path contains "/pp-shared-" have their data file and .plist header moved into one
 * shared KGSharedFileCache folder and symlinked back into this cache's own location, so several
 * caches reuse one download. isURLStale refreshes the shared files' modification dates on each
 * use, and gcSharedCache removes the ones older than maxCacheAge.
 */
package com.altero.pugpig.net;

import android.os.Build;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.StringUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPFileURLCache extends FileURLCache {
	
	/**
	 * Shared caching is turned on only from API 23 (M); below that every call falls through to
	 * FileURLCache.
	 */
	private final boolean canUseSharedCache = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	protected String sharedBasePath;
	
	public PPFileURLCache(String path) {
		super(path);
		sharedBasePath = StringUtils.stringByAppendingPathComponent
			(FileManager.cachesDirectoryPath(), "KGSharedFileCache");
	}
	
	protected String sharedFilePathForURL(URL url) {
		String path;
		try {
			path = url.toURI().getPath();
		} catch (URISyntaxException e) {
			path = url.getPath();
		}
		return StringUtils.stringByAppendingPathComponent
			(sharedBasePath, path);
	}
	
	protected boolean isURLSharedCachable(URL url) {
		return canUseSharedCache && url != null && url.getPath().contains("/pp-shared-");
	}
	
	/**
	 * Parallel lists where index i forms one rule (URL pattern, content pattern, replacement);
	 * urlMatches also serves as the lock for all three.
	 */
	private static final ArrayList<Pattern> urlMatches = new ArrayList<Pattern>();
	private static final ArrayList<Pattern> matches = new ArrayList<Pattern>();
	private static final ArrayList<String> replacements = new ArrayList<String>();
	
	// Adding element to all of these must be synchronized, and kept in sync over array lengths
	public static void addRewrite(String urlRegex, String matchRegex, String replacement) {
		synchronized (urlMatches) {
			urlMatches.add(Pattern.compile(urlRegex));
			matches.add(Pattern.compile(matchRegex));
			replacements.add(replacement);
		}
	}
	
	/**
	 * Uses find, so a pattern may match any part of the URL; callers hold the urlMatches lock.
	 */
	private static boolean shouldRewrite(URL url) {
		boolean result = false;
		
		for (Pattern p : urlMatches) {
			Matcher m = p.matcher(url.toString());
			if (m.find()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Every rule whose URL pattern matches is applied in registration order, each to the previous
	 * result, and the data is decoded only once; with no match the original array is returned
	 * unchanged.
	 */
	private static byte[] rewrite(byte[] data, URL url) {
		String receiver = null;
		
		for (int i = 0; i < urlMatches.size(); ++i) {
			Matcher m = urlMatches.get(i).matcher(url.toString());
			if (m.find()) {
				if (receiver == null)
					receiver = StringUtils.stringWithData(data, "UTF-8");
				receiver = matches.get(i).matcher(receiver).replaceAll(replacements.get(i));
			}
		}
		
		return receiver != null ? receiver.getBytes() : data;	
	}
	
	/**
	 * For shared URLs, an existing local file or link is fresh and its shared file and header get
	 * new dates to survive garbage collection; otherwise an existing shared file is linked in
	 * locally, and the URL counts as stale only if either link fails. With neither present the
	 * base cache decides.
	 */
	public boolean isURLStale(URL url) {
		boolean stale = false;
		
		if (isURLSharedCachable(url)) {
			Date modDate = new Date();
			String filePath = filePathForURL(url);
			String sharedFilePath = sharedFilePathForURL(url);
			
			if (FileManager.isFileAtPath(filePath)) {
				FileManager.setModificationDateOfItemAtPath(sharedFilePath, modDate);
				FileManager.setModificationDateOfItemAtPath(
					StringUtils.stringByAppendingPathExtension(sharedFilePath, "plist"), modDate);
				Log.log("PPFileURLCache: %s using existing document-local softlink copy", url.toExternalForm());
			} else if (FileManager.isFileAtPath(sharedFilePath)) {
				FileManager.setModificationDateOfItemAtPath(sharedFilePath, modDate);
				if (link(sharedFilePath, filePath)) {
					String sharedHeader = StringUtils.stringByAppendingPathExtension(sharedFilePath, "plist");
					FileManager.setModificationDateOfItemAtPath(sharedHeader, modDate);
					String header = StringUtils.stringByAppendingPathExtension(filePath, "plist");
					
					if (link(sharedHeader, header))
						Log.log("PPFileURLCache: Serving %s from shared local cache", url.toExternalForm());
					else {
						stale = true;
						Log.log("PPFileURLCache: making document-local softlink copy FAILED HEADERS");
					}
				} else {
					stale = true;
					Log.log("PPFileURLCache: making document-local softlink copy FAILED CONTENT");
				}
			} else {
				stale = super.isURLStale(url);
			}
		} else {
			stale = super.isURLStale(url);
		}
		
		return stale;
	}
	
	/**
	 * Rewriting happens before storage so cached data already holds the replacements.
	 */
	public boolean setData(byte[] data, URL url) {
		boolean result = false;

		synchronized(urlMatches) {
			if (shouldRewrite(url)) {
				data = rewrite(data, url);
			}
		}
		
		
		if (isURLSharedCachable(url)) {
			result = true;

			// Removing the local file deletes only the link, so the shared copy stays for other
			// caches while this URL reads as empty.
			if (data != null && data.length == 0) {
				// A zero-length file is the way we "zero out" an existing URL's content
				String filePath = filePathForURL(url);
				if (!FileManager.removeItemAtPath(filePath))
					result = false;
				else if (!DataUtils.writeToFile(new byte[]{}, filePath))
					result = false;
			}
		} else {
			result = super.setData(data, url);
		}
		
		return result;
	}
	
	/**
	 * The base class stores the file first; the stored copy is then rewritten in place, and only
	 * then moved to the shared area.
	 */
	public boolean setDataFromFile(String filePath, URL url) {
		boolean result = super.setDataFromFile(filePath, url);

		if (result) {
			synchronized(urlMatches) {
				if (shouldRewrite(url)) {
					URL cacheUrl = cacheURLForURL(url);
					DataUtils.writeToURL(rewrite(DataUtils.dataWithContentsOfURL(cacheUrl), url), cacheUrl);
				}
			}
		}
		
		
		
		if (result && isURLSharedCachable(url)) {
			String newSharedFilePath = sharedFilePathForURL(url);
			
			// An existing shared file is left as is, and the freshly stored local copy stays
			// unlinked.
			if (FileManager.fileExistsAtPath(newSharedFilePath)) {
				Log.log("PPFileURLCache: EPIC BADNESS attempted to set data for an existing shared URL.");
			} else {
				FileManager.createDirectoryAtPath(
					StringUtils.stringByDeletingLastPathComponent(newSharedFilePath), true);
				
				String filePath2Link = filePathForURL(url);
				if (FileManager.moveItemAtPath(filePath2Link, newSharedFilePath)) {
					if (link(newSharedFilePath, filePath2Link)) {
						Log.log("PPFileURLCache: Copying %s to shared local cache", url.toExternalForm());
					} else {
						Log.log("PPFileURLCache: making shared softlink copy FAILED CONTENT");
					}
				} else {
					Log.log("PPFileURLCache: moving file to shared cache FAILED CONTENT");
				}
			}
		}
		
		return result;
	}
	
	/**
	 * After the base class writes the local header, a shared URL's header moves to the shared area
	 * and a symlink takes its place, unless a shared header already exists.
	 */
	public void setHeaderFields(Dictionary headers, URL url) {
		super.setHeaderFields(headers, url);
		
		if (isURLSharedCachable(url))
		{
			String newSharedPath = sharedFilePathForURL(url);
			if (FileManager.isFileAtPath(StringUtils.stringByAppendingPathExtension(newSharedPath, "plist"))) {
				// Don't do anything, the shared header is already present, and the data file link
				// will have been taken care of in setDataFromFile.
			} else {
				String localPath = filePathForURL(url);
				String localHeader = StringUtils.stringByAppendingPathExtension(localPath, "plist");
				String sharedHeader = StringUtils.stringByAppendingPathExtension(newSharedPath, "plist");
				// The local header moves to the shared area and a symlink takes its place locally.
				if (FileManager.moveItemAtPath(localHeader, sharedHeader))
					link(sharedHeader, localHeader);
			}
		}
	}
	
	private static Method symlink = null;
	
	/**
	 * The symlink method is looked up by reflection once and kept in the static field; any
	 * failure, including a missing class, is logged and returns false.
	 */
	protected boolean link(String from, String to)
	{
		try {
			if (symlink == null) {
				symlink = Class
					.forName("android.system.Os")
					.getDeclaredMethod("symlink", String.class, String.class);
			}
			
			symlink.invoke(null, from, to);
			return true;
		} catch (Exception e) {
			Log.log("PPFileURLCache: link failed: %s", e.getLocalizedMessage());
		}
		
		return false;
	}
	
	/**
	 * 30 days in milliseconds; the trailing L makes the last multiplication long, since
	 * 2,592,000,000 exceeds the int range.
	 */
	public static long maxCacheAge = 30 * 24 * 60 * 60 * 1000L;
	
	/**
	 * Deletes each shared file whose last modification is more than maxCacheAge before now;
	 * isURLStale's date updates keep files in use from expiring.
	 */
	void gcSharedCache() {
		final long now = System.currentTimeMillis();
		for (String r : GarbageCollector.buildCachedFileList(sharedBasePath,
			new Predicate<File>() { public boolean test(File f) {
				return now - f.lastModified() > maxCacheAge;
			} }
		)) {
			Log.log("PPFileURLCache: Removing %s from shared local cache", r);
			FileManager.removeItemAtPath(r);
		}
	}
}
