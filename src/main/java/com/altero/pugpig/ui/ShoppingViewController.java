/*
 * Shows product details in a web page built from a bundled HTML template, and the page calls back
 * into native code by navigating to custom-scheme URLs. initWithURL stores the document and URLs
 * and starts a background load of the products JSON into a shared field. viewDidLoad builds the
 * layout, fills the template's placeholders with theme, URL, colour and wishlist data, and loads
 * it. The web client intercepts the scheme URLs and dispatches close, share, buy, wishlist and
 * analytics actions; product actions do nothing until the background load has filled the products
 * field. Static helpers find a document's products URL and run at most one background refresh at a
 * time, which downloads an updated feed and updates the wishlist.
 */
package com.altero.pugpig.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.shopping.ShoppingUtils;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

///
/// Displays a shopping view of a number of products
///
public class ShoppingViewController extends AppCompatViewController {

  /**
   * Captured once at construction. It supplies the page background colour and every entry of the
   * theme JSON.
   */
  private final PPTheme theme;

  private Document      sourceDocument;   // the document underlying the view
  private URL           productsURL;      // the URL for the product data
  private URL           launchURL;        // the URL for the initial product

  /**
   * Written by the background load task and read by the action handlers. It stays null until a
   * load succeeds, and every product action is ignored while it is null.
   */
  private JSONObject    products;         // JSON description of current products
  private android.webkit.WebView webView; // container for index.html (displays product details)
  private PPProgressBar loadingView;      // activity indicator while index.html is loaded


  public ShoppingViewController() {
    super();
    theme = PPTheme.currentTheme();
  }

  /**
   * Must run before viewDidLoad, because the template substitution calls toString on both
   * productsURL and launchURL.
   */
  public void initWithURL(Document document, URL productURL, URL productLinkURL) {
    sourceDocument = document;
    productsURL = normalizeFileURL(productURL);
    launchURL = productLinkURL;
    // The thread-pool executor lets this load run alongside other AsyncTasks instead of queuing
    // behind them on the default serial executor.
    new loadProductsJSONTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void viewDidLoad() {
    super.viewDidLoad();

    // The spinner and the web view are stacked in one FrameLayout. The spinner stays visible until
    // the page reports it is ready.
    FrameLayout container = new FrameLayout(getContext());
    container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                             ViewGroup.LayoutParams.MATCH_PARENT));
    view().addView(container);

    loadingView = new PPProgressBar(getContext());
    // The spinner is a square the height of a wishlist icon, centred in the container.
    int loadingSize = PPTheme.dimenResourceValueInPixels(R.dimen.shopping_wishlist_icon_height);
    FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(loadingSize, loadingSize);
    loadingLayoutParams.gravity = Gravity.CENTER;
    loadingView.setLayoutParams(loadingLayoutParams);
    loadingView.setBackgroundColor(Color.TRANSPARENT);
    container.addView(loadingView);

    webView = new WebView(getContext());
    FrameLayout.LayoutParams webLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                             FrameLayout.LayoutParams.MATCH_PARENT);
    // Offsets the page by the status bar height so its top edge sits below the status bar.
    webLayoutParams.topMargin = PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height);
    webView.setLayoutParams(webLayoutParams);
    // Hidden until the page navigates to the ready URL, which handleUrl handles by swapping
    // visibility with the spinner.
    webView.setVisibility(View.GONE);
    container.addView(webView);

    // Runs before loading so that the client is installed to intercept scheme URLs the page raises
    // while it starts.
    configureWebView();

    // Add assets to the WebView and load
    final String htmlBaseURL = "file:///android_asset/shopping/index.html";
    // If the template cannot be read, nothing is loaded and the spinner stays up.
    String html = StringUtils.stringWithContentsOfURL(URLUtils.URLWithString(htmlBaseURL));
    if (html != null) {
      Object backgroundEntry = theme.entryForKey("Document.Products.BackgroundColor");
      String backgroundColor = "#4a6eb4";
      // Only a String theme entry replaces the default colour string. A missing or non-string
      // entry keeps the default.
      if (backgroundEntry != null && String.class.isAssignableFrom(backgroundEntry.getClass())) {
        backgroundColor = (String)backgroundEntry;
      }
      int color = PPColorUtils.colorFromString(backgroundColor);
      // Colours are applied only when the string parses. The raw string is still substituted into
      // the template either way.
      if (color != ColorUtils.NO_COLOR_PROVIDED) {

        // Tints the spinner with the text colour chosen for this background so it stays visible.
        // SRC_ATOP recolours only the drawable's opaque pixels.
        int indicatorColor = PPColorUtils.textColorForBackgroundColor(color);
        Drawable d = loadingView.getIndeterminateDrawable();
        d.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
        container.setBackgroundColor(color);

        webView.setBackgroundColor(color);
      }

      // Each $NAME$ token in the template is replaced with text. The wishlist token receives the
      // toString form of the stored products index.
      String replacedHTML = html.replace("$THEME$", shoppingThemeJSON())
                                .replace("$PRODUCTSURL$", productsURL.toString())
                                .replace("$LAUNCHURL$", launchURL.toString())
                                .replace("$DOCUMENT_PRODUCTS_BACKGROUND_COLOR$", backgroundColor)
                                .replace("$PRODUCTSINWISHLIST$", WishlistManager.sharedManager().loadProductsIndex().toString());
      // Using the asset path as base URL makes relative references in the page resolve inside the
      // assets shopping folder. Null MIME type, encoding and history URL fall back to WebView
      // defaults.
      webView.loadDataWithBaseURL(htmlBaseURL, replacedHTML, null, null, null);
    }


  }

  @Override
  public void viewWillAppear() {
    super.viewWillAppear();
  }

  @Override
  public void viewWillDisappear() {
    super.viewWillDisappear();
  }

  // Configure debugging, file access and the client of the WebView
  private void configureWebView() {
    // enable debugging (API 19)
    if (Build.VERSION.SDK_INT >= 19) {
      Context ctx = getContext();
      if (ctx != null) {
        Context appCtx = ctx.getApplicationContext();
        if (appCtx != null &&
            (appCtx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
          WebView.setWebContentsDebuggingEnabled(true);
        }
      }
    }

    // allow cross-domain access from file URLs
    if (Build.VERSION.SDK_INT >= 16) {
      webView.getSettings().setAllowFileAccessFromFileURLs(true);
      webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
    }

    webView.setWebViewClient(new ShoppingWebViewClient());
  }

  // Create a JSON string of the product theme
  private static String cachedThemeJSON;
  /**
   * Produces a bare list of quoted key/value pairs with no braces, each ending in a comma. For
   * example, a theme entry Document.Products.Title.TextColor of "#fff" adds
   * 'Document_Products_Title_TextColor' : '#fff', and absent entries add nothing.
   */
  private String shoppingThemeJSON() {

    // Cache the result
    if (cachedThemeJSON == null) {
      StringBuilder jsonBuilder = new StringBuilder();

      addColorToThemeJSON(jsonBuilder, "Document.Products.Title.TextColor");
      addFontToThemeJSON(jsonBuilder, "Document.Products.Title");
      addColorToThemeJSON(jsonBuilder, "Document.Products.Subtitle.TextColor");
      addFontToThemeJSON(jsonBuilder, "Document.Products.Subtitle");
      addColorToThemeJSON(jsonBuilder, "Document.Products.Price.TextColor");
      addFontToThemeJSON(jsonBuilder, "Document.Products.Price");
      addColorToThemeJSON(jsonBuilder, "Document.Products.Description.TextColor");
      addFontToThemeJSON(jsonBuilder, "Document.Products.Description");

      addColorToThemeJSON(jsonBuilder, "Document.Products.BackgroundColor");
      addColorToThemeJSON(jsonBuilder, "Document.Products.InformationBackgroundColor");
      addColorToThemeJSON(jsonBuilder, "Document.Products.Toolbar.BackgroundColor");
      addColorToThemeJSON(jsonBuilder, "Document.Products.Toolbar.TintColor");

      addColorToThemeJSON(jsonBuilder, "Document.Products.NavigationTintColor");
      addColorToThemeJSON(jsonBuilder, "Document.Products.NavigationBackgroundColor");

      addColorToThemeJSON(jsonBuilder, "Document.Products.IconColor");
      addColorToThemeJSON(jsonBuilder, "Document.Products.IconBackgroundColor");

      addColorToThemeJSON(jsonBuilder, "Document.Products.Gallery.BackgroundColor");
      addColorToThemeJSON(jsonBuilder, "Document.Products.Gallery.SelectedColor");

      addColorToThemeJSON(jsonBuilder, "Document.Products.BorderColor");
      addColorToThemeJSON(jsonBuilder, "Document.Products.BorderWidth");

      addColorToThemeJSON(jsonBuilder, "Document.Products.Overlay.TextColor");
      addFontToThemeJSON(jsonBuilder, "Document.Products.Overlay");

      addAssetToThemeJSON(jsonBuilder, "Document.Products.Icon.Close");
      addAssetToThemeJSON(jsonBuilder, "Document.Products.Icon.Forward");
      addAssetToThemeJSON(jsonBuilder, "Document.Products.Icon.Back");
      addAssetToThemeJSON(jsonBuilder, "Document.Products.Icon.Share");
      addAssetToThemeJSON(jsonBuilder, "Document.Products.Icon.Wishlist");
      addAssetToThemeJSON(jsonBuilder, "Document.Products.Icon.Buy");
      addAssetToThemeJSON(jsonBuilder, "Document.Products.Icon.Gallery");
      addAssetToThemeJSON(jsonBuilder, "Document.Products.Icon.Delete");

      // Appended unconditionally and last, so the fragment always holds at least this pair.
      jsonBuilder.append("'Document_Products_IconDisplay_Wishlist': 'block',");
      cachedThemeJSON = jsonBuilder.toString();
    }

    return cachedThemeJSON;
  }

  /**
   * Writes the pair only when the theme value is a String. Dots in the key become underscores.
   */
  private void addColorToThemeJSON(StringBuilder jsonBuilder, String key) {
    Object value = theme.entryForKey(key);
    if (value != null && String.class.isAssignableFrom(value.getClass())) {
      jsonBuilder.append('\'');
      jsonBuilder.append(key.replace('.', '_'));
      jsonBuilder.append("\' : \'");
      jsonBuilder.append((String)value);
      jsonBuilder.append("\', ");
    }
  }

  /**
   * Reads the font from key + ".Font". The size from key + ".FontSize" is looked up and appended
   * only when a font entry exists.
   */
  private void addFontToThemeJSON(StringBuilder jsonBuilder, String key) {
    Object value = theme.entryForKey(key + ".Font");
    if (value != null && String.class.isAssignableFrom(value.getClass())) {
      jsonBuilder.append('\'');
      jsonBuilder.append(key.replace('.', '_'));
      jsonBuilder.append("\' : \'");
      jsonBuilder.append((String)value);
      jsonBuilder.append("\' ,");

      Object sizeValue = theme.entryForKey(key + ".FontSize");
      if (sizeValue != null && String.class.isAssignableFrom(sizeValue.getClass())) {
        jsonBuilder.append('\'');
        jsonBuilder.append(key.replace('.', '_'));
        jsonBuilder.append("\' : \'");
        jsonBuilder.append((String)sizeValue);
        jsonBuilder.append("\', ");
      }
    }
  }

  private void addAssetToThemeJSON(StringBuilder jsonBuilder, String key) {
    String asset = key.replace('.', '_');

    // Convert to lower-case and append to the JSON if it has a resource identifier
    String fileName = asset.toLowerCase(Locale.getDefault());
    // getIdentifier returns 0 when no drawable has that name, so icons without a resource are left
    // out.
    if (getResources().getIdentifier(fileName, "drawable", getPackageName()) != 0) {
      jsonBuilder.append('\'');
      jsonBuilder.append(asset.replace("_Icon_", "_IconFile_"));
      jsonBuilder.append("\' : \'");
      jsonBuilder.append("file:///android_res/drawable/");
      jsonBuilder.append(fileName);
      jsonBuilder.append(".png");
      jsonBuilder.append("\', ");
    }
  }


  private class ShoppingWebViewClient extends WebViewClient {

    ShoppingWebViewClient() {
      super();
    }

    /**
     * WebView calls this request-based overload on newer platform versions.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
      return handleUrl(request.getUrl().toString());
    }

    // Handle for Android versions before API 24
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
      // Limited to versions below 24 so each scheme URL is handled by only one overload. Returning
      // false lets the WebView load the URL itself.
      return (android.os.Build.VERSION.SDK_INT < 24) && handleUrl(url);
    }

    /**
     * Returns true for every URL with the shopping-scheme prefix, even unparsable or unrecognised
     * ones, so the WebView never navigates to them. Any other URL returns false and loads
     * normally.
     */
    private boolean handleUrl(String urlString) {
      if (urlString != null && urlString.startsWith("pugpig://shopping/")) {
        URL url = URLUtils.URLWithString(urlString);

        if (url != null) {

          Dictionary parameters = URLUtils.URLQueryParameters(url);

          // getFile includes the query string, so a share link ending in /share?productID=12 gives
          // "/share?productID=12". That is why the other actions match by prefix, while ready must
          // match exactly.
          if (url.getFile().equals("/ready")) {

            // Show the WebView and hide loading indicator
            webView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);

          } else if (url.getFile().startsWith("/close")) {
            dismissViewController();

          } else if (url.getFile().startsWith("/share")) {
            // A missing parameter yields null here. The product helpers ignore a null productID.
            String productID = (String)parameters.objectForKey("productID");
            String variant   = (String)parameters.objectForKey("variant");
            shareProduct(productID, variant);

          } else if (url.getFile().startsWith("/buy")) {
            String productID = (String)parameters.objectForKey("productID");
            buyProduct(productID);
          } else if (url.getFile().startsWith("/analytics/screenview")) {
            String screenName = (String) parameters.objectForKey("screenName");
            if (screenName != null) {
              // A screen view is recorded against the source document only when a screen name is
              // given.
              KGAnalyticsManager.sharedInstance().setScreen(screenName, sourceDocument);
            }
          } else if (url.getFile().startsWith("/analytics/event")) {
            String eventAction = (String) parameters.objectForKey("eventAction");
            String eventCategory = (String) parameters.objectForKey("eventCategory");
            // An event needs both action and category. The optional label becomes a list of zero
            // or one entries.
            if (eventAction != null && eventCategory != null) {
              String eventLabel = (String) parameters.objectForKey("eventLabel");
              ArrayList<String> labels = new ArrayList<>();
              if(eventLabel != null) {
                labels.add(eventLabel);
              }
              KGAnalyticsManager.sharedInstance().trackCurrentScreenEvent(eventAction, eventCategory, labels);
            }
          } else if (url.getFile().startsWith("/addToWishlist")) {
            String productID = (String)parameters.objectForKey("productID");
            String variant   = (String)parameters.objectForKey("variant");
            addToWishlist(productID, variant);

          } else if (url.getFile().startsWith("/removeFromWishlist")) {
            String productID = (String)parameters.objectForKey("productID");
            String variant   = (String)parameters.objectForKey("variant");
            removeFromWishlist(productID, variant);
          }
        }
        return true;
      }
      return false;
    }
  }


  /**
   * Reads productsURL on a worker thread and parses it into the products field. A failed read
   * leaves the field unchanged, and invalid JSON is only logged.
   */
  private class loadProductsJSONTask extends AsyncTask<Object, Void, Void> {
    @Override
    protected Void doInBackground(Object... params) {
      try {
        String productString = StringUtils.stringWithContentsOfURL(productsURL);
        if (productString != null) {
          products = new JSONObject(productString);
        }
      } catch (JSONException e) {
        PPLog.Log("Products JSON invalid for document %s", sourceDocument.uuid());
      }
      return null;
    }
  }


  /**
   * Products are keyed by product ID. Returns null when nothing is loaded, the ID is null, or the
   * key holds no JSON object.
   */
  private JSONObject productJSON(String productID) {
    JSONObject productJSON = null;
    if (products != null && productID != null) {
      try {
        productJSON = products.getJSONObject(productID);
      } catch (JSONException e) {
        // no JSON object for this product
      }
    }

    return productJSON;
  }

  private void shareProduct(String productID, String variant) {
    if (products != null && productID != null) {
      JSONObject productJSON = productJSON(productID);
      // productJSON may still be null here when the ID is not in the feed.
      ShoppingUtils.shareProduct(productID, variant, productJSON, documentBaseURL());
    }
  }


  private URL documentBaseURL() {
    // Looks up the cached file path for the document's source URL, turns it into a file URL and
    // drops the last path component. The result is the base URL passed to sharing and wishlist
    // calls.
    return URLUtils.URLByDeletingLastPathComponent(URLUtils.fileURLWithPath(sourceDocument.cache().filePathForURL(sourceDocument.sourceURL())));
  }

  private URL normalizeFileURL(URL url) {
    if (url != null && url.getProtocol().equals("file")) {
      return URLUtils.URLWithString("file://" + url.getFile());
    }

    return url;
  }

  /**
   * Opens the product's "link" item in a browser. Nothing happens if products are not loaded, the
   * product is absent, or the link does not parse.
   */
  private void buyProduct(String productID) {
    if (products != null && productID != null) {
      JSONObject productJSON = productJSON(productID);
      if (productJSON != null) {
        URL url = URLUtils.URLWithString(ShoppingUtils.getProductItem(productJSON, "link"));
        if (url != null) {
          PPBrowserHelper.openURL(url);
        }
      }
    }
  }

  private void addToWishlist(String productID, String variant) {
    if (products != null && productID != null) {
      JSONObject productJSON = productJSON(productID);
      WishlistManager.sharedManager().addToWishlist(productID, variant, productJSON, documentBaseURL());
    }
  }

  private void removeFromWishlist(String productID, String variant) {
    if (products != null && productID != null) {
      // No product JSON is needed to remove an item, but loaded products are still required.
      WishlistManager.sharedManager().removeFromWishlist(productID, variant);
    }
  }

  /**
   * Shared by all documents. It is set before a refresh task starts and cleared on every path the
   * task reports, including the download callback.
   */
  private static boolean isRefreshingProducts = false;

  /**
   * Queries the feed entry for page 0 for the products link href. Returns null when that page has
   * no entry.
   */
  public static URL productURLFromDocument(Document document) {
    AtomEntry entry = PPDataSourceUtils.entryForPageNumber(document.dataSource(), 0);
    return entry != null ? entry.urlFromQuery("//atom:link[@rel='http://type.pugpig.com/things/products']/@href") : null;
  }

  /**
   * Returns at once while another refresh is in flight. Only file-protocol products URLs, which
   * are already stored locally, start a refresh.
   */
  public static void refreshProductsForDocument(Document document) {
    if (isRefreshingProducts) {
      return;
    }

    URL productURL = ShoppingViewController.productURLFromDocument(document);

    if (productURL != null && productURL.getProtocol() != null && productURL.getProtocol().equals("file")) {
      isRefreshingProducts = true;
      new RefreshProductTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, document, productURL);
    }
  }

  /**
   * Expects the document then the products URL, in that order, as its parameters.
   */
  private static class RefreshProductTask extends AsyncTask<Object, Void, Void> {
    @Override
    protected Void doInBackground(Object... params) {
      Document document = (Document)params[0];
      URL productURL = (URL)params[1];

      try {
        String productString = StringUtils.stringWithContentsOfURL(productURL);

        if (productString != null) {
          JSONObject json = new JSONObject(productString);

          // Check if this has an updated products link
          URL productRefreshURL = URLUtils.URLWithString(json.getJSONObject("RefreshURL").getString("refreshlink"));

          // Download the refresh link if it looks valid
          if (productRefreshURL != null && (!DocumentManager.useCacheAge() || document.cache().isURLStale(productRefreshURL))) {
            document.cache().downloadURL(productRefreshURL, new RunnableWith<Boolean>() {
              @Override
              public void run(Boolean downloadSucceeded) {
                PPLog.Log("Products %srefreshed", downloadSucceeded ? "" : "failed to ");
                // The flag is cleared only in this callback, so no new refresh can start while the
                // download is running.
                isRefreshingProducts = false;
              }
            });
          } else {
            isRefreshingProducts = false;
          }

          // Check if any items have changed and should be updated in the user's wishlist

          WishlistManager.sharedManager().updateWishlist(json, URLUtils.URLByDeletingLastPathComponent(productURL));

        } else {
          isRefreshingProducts = false;
        }
      } catch (JSONException e) {
        PPLog.Log("Products JSON invalid for document %s", document.uuid());
        isRefreshingProducts = false;
      }

      return null;
    }
  }

}
