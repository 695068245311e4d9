/*
 * Adds an issue-level notification on top of the Atom feed handling and builds a PPC-specific data
 * source from the cached feed. It registers the same MIME type as its superclass, so
 * DocumentTypeManager keeps whichever of the two classes is loaded first.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.datasource.PPCAtomFeedDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;

import java.net.URL;

public class PPCAtomFeedDocumentType extends AtomFeedDocumentType
{
  /**
   * Posted with the document as its object once the source feed has been processed.
   */
  public static final String IssueDataSourceReadyNotification = "KGIssueDataSourceReadyNotification";

  static private boolean registered = DocumentTypeManager.sharedManager().registerClass(
    PPCAtomFeedDocumentType.class, "application/atom+xml");

  @Override
  public boolean documentDidFinishDownloadingSourceURL(Document document,
    URL url, URLResponse response, Dictionary userInfo)
  {
    // The superclass always returns true, so this notification follows its
    // DataSourceReadyNotification on every source download.
    final boolean fileCached = super.documentDidFinishDownloadingSourceURL(document, url, response, userInfo);

    if (fileCached)
      NotificationCenter.postNotification(IssueDataSourceReadyNotification, document);

    return fileCached;
  }
  
  public DocumentDataSource dataSourceForDocument(Document document)
  {
  	URL cacheURL = document.cache().cacheURLForURL(document.sourceURL());
  	
  	// A missing cache file is only logged, and the feed is still built from that path.
  	if (! FileManager.fileExistsAtPath(cacheURL.getPath()))
  	  PPLog.Log("cacheUrl %s does not exist", cacheURL.getPath());

  	AtomFeed feed = new AtomFeed(cacheURL);
  	return (DocumentDataSource) new PPCAtomFeedDataSource().initWithFeed(feed);
  }

  /**
   * Calling this empty method loads the class, which runs its static registration.
   */
  public static void register() {}
}
