/*
 * Downloads a document described by an HTML cache manifest. The source manifest's URLs count as
 * pages, and an HTML page naming a manifest in its html tag causes that manifest to be fetched.
 * Each fetched manifest then queues its own listed URLs. A set of URL strings already expanded
 * stops any manifest or page being processed twice. Counters of pages, manifests, manifest assets
 * and received items feed a progress estimate that never goes down. documentReset clears all of
 * this, and both download handlers create the set themselves if it is missing.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

public class HTMLManifestDocumentType implements DocumentTypeDelegate
{
  static private boolean registered = DocumentTypeManager.sharedManager().registerClass(
    HTMLManifestDocumentType.class, "text/cache-manifest");

  /**
   * Holds the string forms of manifest URLs already expanded and HTML pages already received.
   * Nothing listed here is downloaded again from a manifest.
   */
  protected HashSet<Serializable> downloadGeneratingUrls;

  /**
   * Set from the source manifest's download count, and incremented by the Atom subclass for entry
   * pages.
   */
  protected int pageCount;

  protected int manifestCount;

  /**
   * Running total of assets counted from received manifests, used with manifestsReceived to
   * average assets per manifest.
   */
  protected int assetCount;

  protected int manifestsReceived;

  protected int totalReceived;

  /**
   * The highest progress reported so far, which keeps the estimate from moving backwards.
   */
  protected float lastProgress;

  protected HTMLManifestDocumentType() {}

  public void setPageCount(int pageCount)
  {
    this.pageCount = pageCount;
  }

  public int pageCount()
  {
    return pageCount;
  }

  public void setManifestCount(int manifestCount)
  {
    this.manifestCount = manifestCount;
  }

  public int manifestCount()
  {
    return manifestCount;
  }

  /**
   * Only the first 1023 bytes are scanned, as UTF-8. Matching uses a lower-cased copy, while the
   * URL is cut from the original text so its case is kept. After "<html", it looks for "manifest"
   * preceded by whitespace, then "=", with optional spaces around it. Example: <html
   * manifest="app.appcache"> yields app.appcache, resolved against the page URL.
   */
  private URL manifestURLFromHTML(byte[] htmlData, URL baseURL)
  {
    if (htmlData == null)
      return null;
    else
    {
      final int maxLength = 1023;
      String htmlString = StringUtils.stringWithData(htmlData, 0, Math
        .min(htmlData.length, maxLength), "UTF-8");
      String originalString = htmlString;
      htmlString = htmlString.toLowerCase(Locale.US);

      int index = htmlString.indexOf("<html", 0);
      while (index != -1)
      {
        index = htmlString.indexOf("manifest", index);
        if (index != -1)
        {
          index += "manifest".length();
          // A "manifest" not preceded by whitespace, or not followed by "=", is skipped and the
          // search continues after it.
          if (" \t\r\n".indexOf(htmlString.charAt(index - "manifest".length() - 1)) != -1)
          {
            while (index < htmlString.length()
              && " \t\r\n".indexOf(htmlString.charAt(index)) != -1)
              index ++;
            if (index < htmlString.length() && htmlString.charAt(index) == '=')
            {
              do
              {
                index ++;
              } while (index < htmlString.length()
                && " \t\r\n".indexOf(htmlString.charAt(index)) != -1);

              int start, end;
              if (index < htmlString.length()
                && "'`\"".indexOf(htmlString.charAt(index)) != -1)
              {
                start = index + 1;
                end = htmlString.indexOf(htmlString.charAt(index), start);
                // An unclosed quote takes the rest of the scanned text as the URL.
                if (end == -1)
                  end = htmlString.length();
              }
              else
              {
                start = index;
                end = index;
                // An unquoted value ends at whitespace or an angle bracket.
                while (end < htmlString.length()
                  && ">< \t\r\n".indexOf(htmlString.charAt(end)) == -1)
                  end ++;
              }
              String manifestURLString = originalString.substring(start, end);
              return URLUtils.URLWithString(manifestURLString, baseURL);
            }
          }
        }
      }
      return null;
    }
  }

  /**
   * Each manifest URL is expanded only once. Returns how many listed URLs actually started
   * downloading (downloadURL returned true), skipping URLs already in the set. A malformed
   * manifest is logged and counts 0.
   */
  private int downloadAssetsForManifestURL(URL manifestURL, Document document)
  {
    int count = 0;

    if (! downloadGeneratingUrls.contains(manifestURL.toString()))
    {
      downloadGeneratingUrls.add(manifestURL.toString());
      byte[] manifestData = document.cache().dataForURL(manifestURL);

      HTMLManifest manifestPackage = new HTMLManifest(manifestData);
      manifestPackage.setBaseURL(manifestURL);

      if (manifestPackage.cacheURLs() == null)
        Helper.Log("Manifest malformed: %s", manifestURL);
      else
      {
        for (URL url : manifestPackage.cacheURLs())
        {
          if (! downloadGeneratingUrls.contains(url.toString()))
          {
            if (document.downloadURL(url))
              count ++;
          }
        }
      }
    }
    return count;
  }

  /**
   * With no pages, progress is received / (received + still downloading). Otherwise, each expected
   * manifest adds its average asset count plus one unit, and that average is 10 until some
   * manifest arrives. Example: 20 pages and 2 manifests, none received, give 20 + 2 × 11 = 42
   * units, so 21 received gives 0.5. A 0/0 gives NaN, which fails the comparison below, so the
   * earlier value is returned.
   */
  private float calculateProgressWithAssetsRemaining(int numberOfDownloadingAssets)
  {
    float progress;
    if (pageCount == 0)
    {
      progress = (float) totalReceived/(totalReceived + numberOfDownloadingAssets);
    } else {
      float pageUnits = (float)pageCount;
      if (manifestCount != 0)
      {
        float avgAssets;
        if (manifestsReceived != 0)
          avgAssets = (float)assetCount/manifestsReceived;
        else
          avgAssets = 10.0F;

        pageUnits += manifestCount * (avgAssets + 1);
      }
      progress = (float) totalReceived/pageUnits;
      if (progress > 1.0F)
        progress = 1.0F;
    }
    
    if (progress > lastProgress)
    	lastProgress = progress;
    return lastProgress;
  }

  @Override
  public void documentReset(Document document)
  {
    pageCount = 0;
    manifestCount = 0;
    assetCount = 0;
    manifestsReceived = 0;
    totalReceived = 0;
    lastProgress = 0.0F;
    downloadGeneratingUrls = new HashSet<Serializable>();
  }

  @Override
  public boolean documentDidFinishDownloadingSourceURL(Document document,
    URL url, URLResponse response, Dictionary userInfo)
  {
    if (downloadGeneratingUrls == null)
      downloadGeneratingUrls = new HashSet<Serializable>();
    
    // The source manifest's entries count as pages. This assigns the count rather than adding to
    // it.
    pageCount = downloadAssetsForManifestURL(url, document);
    return true;
  }

  @Override
  public boolean documentDidFinishDownloadingAssetURL(Document document, URL url,
    URLResponse response, Dictionary userInfo)
  {
    if (downloadGeneratingUrls == null)
      downloadGeneratingUrls = new HashSet<Serializable>();

    String extension = URLUtils.URLPathExtension(url);
    String mimeType = response != null ? response.MIMEType() : null;
    boolean isManifest = mimeType != null && mimeType.startsWith("text/cache-manifest");
    boolean isHTML = mimeType != null &&
      (mimeType.startsWith("text/html") || mimeType.startsWith("application/xhtml+xml"));
    // The file extension is used only when the MIME type is neither a manifest nor HTML.
    if ((! isManifest) && (! isHTML))
    {
        isManifest = extension.equals("manifest");
        isHTML = extension.equals("html") || extension.equals("htm") || extension.equals("xhtml");
    }
    if (isManifest)
    {
      int startingAssets = totalReceived;
      assetCount += downloadAssetsForManifestURL(url, document);
      assetCount += totalReceived - startingAssets;
      manifestsReceived ++;
    }
    else if (isHTML)
    {
      byte[] htmlData = document.cache().dataForURL(url);
      URL manifestURL = manifestURLFromHTML(htmlData, url);
      if (manifestURL != null && ! downloadGeneratingUrls.contains(manifestURL.toString()))
      {
        if (document.downloadURL(manifestURL))
          manifestCount ++;
      }
      // The page is marked after its manifest check, so a manifest that lists it won't queue it
      // again.
      downloadGeneratingUrls.add(url.toString());
    }
    // A 304 response means the page is unchanged, so no update notification is sent.
    if (response == null || response.statusCode() != 304)
      document.sendPageUpdateNotificationForURL(url);
    // The item is counted before progress is computed, using the number still downloading.
    totalReceived ++;
    int remaining = document.numberOfDownloadingAssets();
    document.setDownloadProgress(calculateProgressWithAssetsRemaining(remaining));
    return true;
  }

  @Override
  public void documentDidReceivePartOfURL(Document document, URL url, Dictionary loadInfo, float progress)
  {
  }
  
  public DocumentDataSource dataSourceForDocument(Document document)
  {
  	// The manifest is parsed from the cached copy of the source URL.
  	URL cacheURL = document.cache().cacheURLForURL(document.sourceURL());
  	
    HTMLManifest manifestPackage = new HTMLManifest(cacheURL);
    return (DocumentDataSource) new HTMLManifestDataSource().initWithManifest(manifestPackage);
  }

  public static void register() {}
}
