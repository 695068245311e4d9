/*
 * Handles a document whose source is a single EPUB zip. Download progress follows that one
 * download, the finished file is queued for unzipping, and the data source is read from the
 * unzipped container under the cached copy of the source URL's parent directory.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.EPUBContainer;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class EPUBDocumentType implements DocumentTypeDelegate
{
  static private boolean registered = DocumentTypeManager.sharedManager().registerClass(
    EPUBDocumentType.class, "application/epub+zip");

  protected EPUBDocumentType() {}

  @Override
  public void documentReset(Document document) {}

  @Override
  public void documentDidReceivePartOfURL(Document document, URL url, Dictionary loadInfo, float progress)
  {
    // The source download's own fraction becomes the document's progress directly.
    document.setDownloadProgress(progress);
  }

  @Override
  public boolean documentDidFinishDownloadingSourceURL(Document document,
    URL url, URLResponse response, Dictionary userInfo)
  {
    document.setDownloadProgress(1.0F);
    // Skips unzipping only when the response is a 304 and the cached file has no bytes. A null
    // response, any other status, or a non-empty file queues it.
    if (response == null  ||  response.statusCode() != 304
    || 	FileManager.fileSize(document.cache().filePathForURL(url)) > 0)
    	document.queueUnzipURL(url);
    return true;
  }

  @Override
  public boolean documentDidFinishDownloadingAssetURL(Document document, URL url,
    URLResponse response, Dictionary userInfo)
  {
    // Assets are never handled by this type, since the whole document arrives as one source file.
    return false;
  }
    
  public DocumentDataSource dataSourceForDocument(Document document)
  {
  	// The parent directory is used because the zip is unpacked beside the source file.
  	URL cacheURL = document.cache().cacheURLForURL(URLUtils.URLByDeletingLastPathComponent(document.sourceURL()));
    EPUBContainer containerPackage = new EPUBContainer(cacheURL);
    
    // Returns null when the container has no root package URL.
    if (containerPackage.rootURL() != null)
    {
      OPFPackage opfp = new OPFPackage(containerPackage.rootURL());
      return (DocumentDataSource) new EPUBDataSource().initWithPackage(opfp);
    }
    else
      return null;
  }

  public static void register() {}
}
