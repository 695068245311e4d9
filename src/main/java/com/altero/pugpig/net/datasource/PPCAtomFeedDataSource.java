/*
 * Caches, per page number, the list of asset URLs a page needs: the page URL, its cache manifest
 * URL and every URL listed in that manifest. Lists are built lazily on first request by
 * downloading the manifest. newManifestReceived drops any cached list that contains the reported
 * manifest URL, so the next lookup rebuilds it.
 */
package com.altero.pugpig.net.datasource;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;

public class PPCAtomFeedDataSource extends AtomFeedDataSource
{
	private Dictionary assetCache = null;

	Dictionary assetListsCache() 
	{
		if (assetCache == null)
			assetCache = new Dictionary();
		
		return assetCache;
	}
	
	ArrayList<String> assetsForPageNumber(int pageNumber, DocumentCache cache)
	{
		// The primary key is the page number as a decimal string, e.g. page 3 is stored under "3".
		ArrayList<String> pageAssets = (ArrayList<String>)assetListsCache().objectForKey(Integer.valueOf(pageNumber).toString());
		if (pageAssets != null)
			return pageAssets;
		
		URL manifestUrl = entryForPageNumber(pageNumber).relatedLinkOfType("text/cache-manifest");
		
		pageAssets = (ArrayList<String>) assetListsCache().objectForKey(manifestUrl.toExternalForm());
		if (pageAssets == null)
		{
			pageAssets = new ArrayList<String>();
			pageAssets.add(urlForPageNumber(pageNumber).toExternalForm());
			pageAssets.add(manifestUrl.toExternalForm());
				
			byte[] manifestData = DataUtils.dataWithContentsOfURL(manifestUrl);
			// If the manifest can't be fetched, the list still holds the page and manifest URLs
			// and is cached that way.
			if (manifestData != null)
			{
				HTMLManifest manifest = new HTMLManifest(manifestData);
				manifest.setBaseURL(manifestUrl);
					
				// Manifest entries with an absolute path are mapped to their local cache URL;
				// others are kept as given.
				for (URL cacheUrl: manifest.cacheURLs())
					if (cacheUrl.getPath().startsWith("/"))
						pageAssets.add(cache.cacheURLForURL(cacheUrl).toExternalForm());
					else
						pageAssets.add(cacheUrl.toExternalForm());
			}
				
			assetListsCache().setObject(pageAssets, Integer.valueOf(pageNumber).toString());
		}

		return pageAssets;
	}
	
	public void newManifestReceived(Dictionary userInfo)
	{
		URL manifestURL = (URL) userInfo.objectForKey("url");

		// A null url in userInfo leaves every list in place.
		for(String key: assetListsCache().allKeys())
		{
			// Asset lists hold URLs in their external string form
			if (manifestURL != null && ((ArrayList) assetListsCache().objectForKey(key)).contains(manifestURL.toExternalForm()))
				assetListsCache().removeObjectForKey(key);
		}
	}
}
