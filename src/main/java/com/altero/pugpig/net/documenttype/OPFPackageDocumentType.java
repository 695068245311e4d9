/*
 * Downloads an OPF package by queuing every manifest item of the cached package file. Each
 * finished item raises progress to the items received over the earlier count plus the items still
 * downloading. The data source reads the package from the cached copy of the source.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.OPFItem;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

public class OPFPackageDocumentType implements DocumentTypeDelegate
{
  static private boolean registered = DocumentTypeManager.sharedManager().registerClass(
    OPFPackageDocumentType.class, "application/opf");

  protected int pagesReceived;

  protected OPFPackageDocumentType() {}

  @Override
  public void documentReset(Document document)
  {
    // Clears the received count so progress restarts for a new download.
    pagesReceived = 0;
  }

  @Override
  public boolean documentDidFinishDownloadingSourceURL(Document document,
    URL url, URLResponse response, Dictionary userInfo)
  {
    byte[] opfData = document.cache().dataForURL(url);

    OPFPackage opfPackage = new OPFPackage(opfData);
    opfPackage.setBaseURL(url);
    // Items are queued whether or not downloadURL starts a new download, because its return value
    // is ignored here.
    for (OPFItem manifestItem : opfPackage.manifest())
    {
      URL internalURL = manifestItem.href();
      document.downloadURL(internalURL);
    }
    return true;
  }

  @Override
  public boolean documentDidFinishDownloadingAssetURL(Document document,
    URL url, URLResponse response, Dictionary userInfo)
  {
    // A 304 means the item is unchanged, so no page update is sent.
    if (response == null || response.statusCode() != 304)
      document.sendPageUpdateNotificationForURL(url);
    int remaining = document.numberOfDownloadingAssets();
    int previouslyReceived = pagesReceived;
    pagesReceived ++;
    // Example: 3 items received before and 5 still downloading give 4 / 8 = 0.5. With nothing
    // received before and nothing remaining, float division gives 1 / 0, which is Infinity.
    document.setDownloadProgress((float) pagesReceived/(previouslyReceived + remaining));
    return true;
  }

  @Override
  public void documentDidReceivePartOfURL(Document document, URL url, Dictionary loadInfo, float progress)
  {
  }
    
  public DocumentDataSource dataSourceForDocument(Document document)
  {
  	URL cacheURL = document.cache().cacheURLForURL(document.sourceURL());
  	
    OPFPackage opfPackage = new OPFPackage(cacheURL);
    return (DocumentDataSource) new EPUBDataSource().initWithPackage(opfPackage);
  }

  public static void register() {}
}
