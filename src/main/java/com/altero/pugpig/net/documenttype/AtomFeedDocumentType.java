/*
 * Turns a downloaded Atom feed into downloads for each of its entries. Entries with zip enclosures
 * contribute their enclosure URLs and declared lengths. Other entries get their cache manifest and
 * alternate page downloaded, unless the cached copy is at least as new as the entry's updated
 * date. Each enclosure is then queued with its fractional share of the total declared size, and
 * partial and finished parts are summed into the document's download progress. That sum is also
 * stored in a file under the document's configuration path. Finished zips are queued for
 * unzipping, while other assets use the inherited manifest handling and then record their modified
 * date in the cache.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

import org.w3c.dom.Node;

public class AtomFeedDocumentType extends HTMLManifestDocumentType
{
  /**
   * Runs when the class is loaded. registerClass keeps the first class registered for a MIME type,
   * and PPCAtomFeedDocumentType registers this same type, so whichever of the two loads first is
   * the one the manager returns.
   */
  static private boolean registered = DocumentTypeManager.sharedManager().registerClass(
    AtomFeedDocumentType.class, "application/atom+xml");

  /**
   * Sum of the fractional size shares (each share is between 0 and 1) of the enclosures that have
   * finished. It is set to zero for each new source feed and written to, and read back from, the
   * progress file.
   */
  protected float totalEnclosureSizeDownloaded;

  /**
   * Maps an enclosure URL path to the fraction of the total received so far for enclosures still
   * in progress. It is set to null once document progress reaches 1 and is rebuilt the next time
   * part of an enclosure arrives.
   */
  protected Dictionary enclosureURLs;

  protected AtomFeedDocumentType() {}

	/**
	 * With no date this is a plain download. Otherwise the download is skipped (returns false)
	 * when the cache's last-modified date for the URL is at or after the given date. For example,
	 * equal dates give compareTo 0, so the URL is skipped. The cache check is bypassed after a
	 * failed download. The date travels in user info as "ModifiedDate" so the finished handler can
	 * store it.
	 */
	private boolean downloadURL(URL url, Document document, Date afterModifiedDate)
	{
		if (afterModifiedDate == null)
			return document.downloadURL(url);
		if (url != null  &&  !  document.previousDownloadFailed())
		{
			Date modifiedDate = document.cache().lastModifiedDateForURL(url);
			if (modifiedDate != null  &&  modifiedDate.compareTo(afterModifiedDate) >= 0)
				return false;
		}
		return document.downloadURL(url, Dictionary.withObject(afterModifiedDate, "ModifiedDate"));
	}

  private void persistTotalDownloadedForDocument(Document document)
  {
  	String path = StringUtils.stringByAppendingPathComponent(document.configurationPath(), 
  		"KGDownloadProgress");
  	// The total is written after each change so that retrieveTotalDownloadedForDocument can
  	// restore it when the enclosure map is rebuilt.
  	DataUtils.writeToFile(DataUtils.dataWithFloat(totalEnclosureSizeDownloaded), path);
  }

  private void retrieveTotalDownloadedForDocument(Document document)
  {
  	String path = StringUtils.stringByAppendingPathComponent(document.configurationPath(), 
  		"KGDownloadProgress");
  	byte[] data = DataUtils.dataWithContentsOfFile(path);
  	// Reads back the float written by persistTotalDownloadedForDocument from the same
  	// "KGDownloadProgress" path.
  	totalEnclosureSizeDownloaded = DataUtils.floatFromData(data);
  }

  /**
   * Returns true when the entry has at least one zip enclosure with an href, even if every one is
   * already cached, so the caller then skips that entry's manifest and page. Only uncached
   * enclosures are recorded. The set keeps first-seen order without duplicates, while a repeated
   * URL overwrites its size in the dictionary.
   */
  private static boolean addContentEnclosuresForEntry(AtomEntry entry, Document document, Date afterModifiedDate, Dictionary enclosureSizes, LinkedHashSet<String> enclosureURLStrings)
  {
  	AtomFeed feed = entry.feed();
  	Node[] enclosureNodes = feed.nodesFromQuery(
  		"atom:link[@rel='enclosure' and @type='application/zip']", entry.node());

  	boolean didFind = false;
  	if (enclosureNodes != null  &&  enclosureNodes.length != 0)
  	{
      for (Node subNode : enclosureNodes)
      {
      	URL url = feed.urlFromQuery("@href", subNode);
      	if (url != null)
      	{
      		boolean didCacheURL = ! document.previousDownloadFailed();
      		if (didCacheURL)
      		{
      			Date modifiedDate = document.cache().lastModifiedDateForURL(url);
      			// An enclosure counts as cached only when its cache date is at or after the
      			// entry's updated date. A null entry date or a missing cache date means it is
      			// downloaded again.
      			didCacheURL = (afterModifiedDate != null  &&  modifiedDate != null  &&  
      				modifiedDate.compareTo(afterModifiedDate) >= 0);
      		}
      		if (!didCacheURL)
      		{
      			// The declared byte length comes from the link's length attribute and is used only
      			// to weigh the enclosure against the others.
      			int size = StringUtils.stringIntegerValue(feed.stringFromQuery("@length", subNode));
      			String urlString = url.toString();
	      		enclosureSizes.setObject(size, urlString);
	      		enclosureURLStrings.add(urlString);
      		}
      		didFind = true;
      	}
      	else
      	  Helper.Log("Enclosure URL not found for entry in %s", feed.baseURL().toString());
      } 		
  	}
  	return didFind;
  }

  /**
   * Either signal is enough: a MIME type starting with application/zip, or a "zip" extension in
   * any letter case. With a null response, as passed from documentDidReceivePartOfURL, only the
   * extension is checked.
   */
  private static boolean isEnclosureURL(URL url, URLResponse response)
  {
  	// Check extension first.
  	
  	String urlExtension = URLUtils.URLPathExtension(url);
  	if (urlExtension != null)
  	  urlExtension = urlExtension.toLowerCase();
  	
  	String mimeType = response != null ? response.MIMEType() : null;
  	 	
  	return (mimeType != null  &&  mimeType.startsWith("application/zip"))  || 
  		(urlExtension != null  &&  urlExtension.equals("zip"));
  }
  
  @Override
  public void documentReset(Document document)
  {
    super.documentReset(document);
  }

  @Override
  public boolean documentDidFinishDownloadingSourceURL(final Document document,
    final URL url, final URLResponse response, final Dictionary userInfo)
  {
  	// Progress state starts over for each newly downloaded feed.
  	totalEnclosureSizeDownloaded = 0.0F;
  	enclosureURLs = new Dictionary();
  	
  	byte[] data = document.cache().dataForURL(url);
  	AtomFeed feed = new AtomFeed(data);
  	feed.setBaseURL(url);
  
  	Dictionary enclosureSizes = new Dictionary();
	  LinkedHashSet<String> enclosureURLStrings = new LinkedHashSet<String>();
  	
    for (int i = 0 ; i < feed.numberOfEntries() ; i ++)
    {
      AtomEntry entry = feed.entryAtIndex(i);
      Date modifiedDate = entry.updatedDate();
      
      // The empty branch means an entry with enclosures is handled entirely by those enclosures.
      if (addContentEnclosuresForEntry(entry, document, modifiedDate, enclosureSizes, enclosureURLStrings))
      	;
      else
      {
      	URL manifestURL = entry.relatedLinkOfType("text/cache-manifest");
	      if (manifestURL != null  &&  downloadURL(manifestURL, document, modifiedDate))
	      {
	        setManifestCount(manifestCount() + 1);
	      }
	
	      URL entryURL = entry.alternateLink();
        // A missing alternate link marks the document as failed with cause -4, and only the first
        // such failure is recorded. The call below still runs with a null URL.
        if (entryURL == null)
        {
          Helper.Log("Source URL not found for entry in %s", (url == null ? "(null)" : url.toString()));
          if (! document.downloadFailed())
          {
            document.setDownloadFailed(true);
            document.setDownloadFailureCause(-4);
          }
        }
	      if (downloadURL(entryURL, document, modifiedDate))
        {
          setPageCount(pageCount() + 1);
        }
      }
    }

    // Example: two enclosures with lengths 300 and 100 give a total of 400, so their shares are
    // 0.75 and 0.25. If every length parses to 0, the total stays 0 and no fractionalSize is set.
    if (enclosureSizes.count() != 0)
    {
      float totalSize = 0.0F;
      for (String urlString : enclosureURLStrings)
      {
        Number number = (Number) enclosureSizes.objectForKey(urlString);
        if (number != null)
          totalSize += (float) number.intValue();
      }
      
      for (String urlString : enclosureURLStrings)
      {
        URL enclosureURL = URLUtils.URLWithString(urlString);
        
        Number number = (Number) enclosureSizes.objectForKey(urlString);
        int size = number != null ? number.intValue() : 0;
      	Dictionary enclosureUserInfo = new Dictionary();
        if (totalSize > 0.0F)
      	  enclosureUserInfo.setFloat((float) size / totalSize, "fractionalSize");
        // This bypasses the date-checking helper, so enclosure requests carry no "ModifiedDate".
        document.downloadURL(enclosureURL, enclosureUserInfo);
      }
      
      // Keep track of our progress.
      
      persistTotalDownloadedForDocument(document);
    }
    
    // Regardless of how many enclosures we download, always send this notification.
    
    NotificationCenter.postNotification(Document.DataSourceReadyNotification, document);

    // Always returns true, which PPCAtomFeedDocumentType relies on to post its own notification.
    return true;
  }

  @Override
  public boolean documentDidFinishDownloadingAssetURL(Document document, URL url, URLResponse response, Dictionary userInfo)
  {
  	boolean ret = false;
  	
  	if (isEnclosureURL(url, response))
  	{
  	  if (userInfo != null)
  	  {
  	  	// Reporting full progress first sets this enclosure's in-progress entry to its whole
  	  	// share. The entry is removed after the share is added to the finished total, so later
  	  	// sums don't count it twice.
  	  	documentDidReceivePartOfURL(document, url, userInfo, 1.0F);
  	  	
	      // Look up approximate size based on the userInfo data
	      
	      float fractionalSize = userInfo.floatForKey("fractionalSize");
	      totalEnclosureSizeDownloaded += fractionalSize;
	      
	      // Keep track of our progress.
	      
	      persistTotalDownloadedForDocument(document);
	      
	      enclosureURLs.removeObjectForKey(url.getPath());
	      // Once progress reaches 1, the map is dropped. A later part event then recreates it and
	      // reloads the persisted total.
	      if (document.downloadProgress() >= 1.0F)
	      	enclosureURLs = null;
  	  }
  	  
  	  // Only queue the .zip file for unzipping if it is present in the filestore.
  	  
  	  String filePath = document.cache().filePathForURL(url);
  	  // An empty or missing cached file is not queued for unzipping, but the asset still counts as
  	  // handled.
  	  if (FileManager.fileSize(filePath) > 0)
  	    document.queueUnzipURL(url);
  	  ret = true;
  	}
  	else
  	{
    	// For non-enclosures, the date stored in the cache is what downloadURL compares against
    	// the entry date on the next feed.
    	ret = super.documentDidFinishDownloadingAssetURL(document, url, response, userInfo);
    	if (ret  &&  userInfo != null)
    	{
      	// Save the modified date in the cache, so we know if we need to download this page again.
  	
        Date modifiedDate = (Date) userInfo.objectForKey("ModifiedDate");
        document.cache().setLastModifiedDate(modifiedDate, url);
    	}
  	}
  	return ret;
  }

  @Override
  public void documentDidReceivePartOfURL(Document document, URL url, Dictionary loadInfo, float progress)
	{
  	// Runs only when load info is present and the URL ends in .zip.
  	if (loadInfo != null  &&  isEnclosureURL(url, null))
  	{
  	  // Get some info about the document we've downloaded the first part of, and create the enclosure set
  	  
  	  if (enclosureURLs == null)
  	  {
  	  	enclosureURLs = new Dictionary();
  	  	retrieveTotalDownloadedForDocument(document);
  	  }

  	  float fractionalSize = loadInfo.floatForKey("fractionalSize");

  	  // Add to current total.

  	  enclosureURLs.setFloat(fractionalSize * progress, url.getPath());

  	  // Add to current total downloaded thus far
  	  
  	  float total = totalEnclosureSizeDownloaded;
  	  ArrayList<String> urlPaths = enclosureURLs.allKeys();
  	  for (int i = 0 ; i < urlPaths.size() ; i ++)
  	  {
  	    Number number = (Number) enclosureURLs.objectForKey(urlPaths.get(i));
  	    total += number.floatValue();
  	  }

  	  // Keep them honest

  	  if (total > document.downloadProgress())
  	  	document.setDownloadProgress(total);
  	}
	}
    
  public DocumentDataSource dataSourceForDocument(Document document)
  {
  	// The feed is read from the cached copy of the source URL, not from the network.
  	URL cacheURL = document.cache().cacheURLForURL(document.sourceURL());
  	
  	AtomFeed feed = new AtomFeed(cacheURL);
  	return (DocumentDataSource) new AtomFeedDataSource().initWithFeed(feed);
  }

  /**
   * Calling this empty method loads the class, which runs the static registration above.
   */
  public static void register() {}
}
