/*
 * Treats the downloaded source file as the entire document. Progress only moves forward, and the
 * finished source sets it to full. Asset downloads are never claimed. The data source is a
 * one-entry manifest that points at the cached copy.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;

/**
 * Delegate for an edition that is one file (e.g. a PDF): the source download is the whole content,
 * shown as a single page.
 */
public class SingleFileDocumentType implements DocumentTypeDelegate
{
  /**
   * Registered for the PDF MIME type when the class loads, which a call to the empty register()
   * triggers.
   */
  static private boolean registered = DocumentTypeManager.sharedManager().registerClass(
    SingleFileDocumentType.class, "application/pdf");

  protected SingleFileDocumentType() {}

  @Override
  public void documentReset(Document document) {}

  @Override
  public void documentDidReceivePartOfURL(Document document, URL url, Dictionary loadInfo, float progress)
  {
    // Progress only rises, so a late or out-of-order report never moves it back.
    if (progress > document.downloadProgress())
      document.setDownloadProgress(progress);
  }

  @Override
  public boolean documentDidFinishDownloadingSourceURL(Document document,
    URL url, URLResponse response, Dictionary userInfo)
  {
    // The whole file has arrived, so progress jumps to 1 whatever the earlier reports said.
    document.setDownloadProgress(1.0F);
    return true;
  }

  @Override
  public boolean documentDidFinishDownloadingAssetURL(Document document, URL url,
    URLResponse response, Dictionary userInfo)
  {
    // Never claims an asset, leaving every asset callback unhandled.
    return false;
  }

  /**
   * One page: the cached file. A one-page manifest source is opened outside the page viewer.
   */
  public DocumentDataSource dataSourceForDocument(Document document)
  {
    URL cacheURL = document.cache().cacheURLForURL(document.sourceURL());
    // The manifest body is the header line followed by one line holding the cached file's URL,
    // encoded as UTF-8.
    HTMLManifest manifest = new HTMLManifest(StringUtils.stringDataUsingEncoding("CACHE MANIFEST\n" + cacheURL, "UTF-8"));
    manifest.setBaseURL(cacheURL);
    return (DocumentDataSource) new HTMLManifestDataSource().initWithManifest(manifest);
  }

  public static void register() {}
}
