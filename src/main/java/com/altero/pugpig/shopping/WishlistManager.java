/*
 * Keeps a persistent wishlist of product variants under one root folder. index.json holds the
 * ordered {product, variant} pairs, cache.json maps each product ID to its product JSON, and
 * metadata.json keeps selected keys of the last update bundle. Each product also gets a subfolder
 * with copies of its images. wishlistItems mirrors the index in memory and is rebuilt from disk by
 * the constructor. Each add, remove, update or clear writes the affected files and then runs the
 * change listeners; a product's cache entry and folder are shared by its variants.
 */
package com.altero.pugpig.shopping;

import android.text.TextUtils;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPJSONUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WishlistManager {

	/**
	 * Lazily created by sharedManager; other instances can still be built directly with their own
	 * folder.
	 */
	private static WishlistManager sharedInstance;

	private String saveRootFolder;//File path - base path where wish list is stored
	private URL indexFile; //index.json
	private URL cacheFile; //cache.json
	private URL metaDataFile; //metadata.json

	/**
	 * In-memory view of index.json; each entry's display fields are filled from its product JSON.
	 */
	private final ArrayList<ProductVariant> wishlistItems = new ArrayList();
	/**
	 * Listeners run synchronously, in registration order, after each change.
	 */
	private final ArrayList<Runnable> onChangeDelegates = new ArrayList();

	public WishlistManager(String saveRootFolder) {
		this.saveRootFolder = saveRootFolder;
		// Creates the root folder if absent, so later file writes have a parent directory.
		if (!FileManager.isDirectoryAtPath(this.saveRootFolder)) {
			FileManager.createDirectoryAtPath(this.saveRootFolder, true);
		}

		indexFile = URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(this.saveRootFolder, "index.json"));
		cacheFile = URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(this.saveRootFolder, "cache.json"));
		metaDataFile = URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(this.saveRootFolder, "metadata.json"));

		// Loading notifies listeners, but none can be registered yet at this point.
		loadWishlist();
	}

	public static WishlistManager sharedManager() {
		if (sharedInstance == null) {
			// The root is the KGWishlist folder inside the caches directory.
			sharedInstance = new WishlistManager(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGWishlist"));
		}
		return sharedInstance;
	}

	private void loadWishlist() {
		wishlistItems.clear();

		JSONArray indexArray = loadProductsIndex();
		JSONObject cacheObj = loadProductsCache();

		ProductVariant prodVar;
		JSONObject productObj;
		for (int i = 0; i < indexArray.length(); ++i) {
			try {
				JSONObject item = indexArray.getJSONObject(i);
				// optString gives "" for a missing key, so an entry stored without a variant
				// reloads with variant "".
				prodVar = new ProductVariant(item.optString("product"), item.optString("variant"));
				if (prodVar.productID != null && !prodVar.productID.isEmpty()) {
					// getJSONObject throws when the product has no cache entry; the catch logs it
					// and skips only that entry, so the rest still load.
					productObj = cacheObj.getJSONObject(prodVar.productID);
					if (productObj != null) {
						populateProductVariant(prodVar, productObj);
						wishlistItems.add(prodVar);
					}
				}
			}
			catch (Exception e) {
				PPLog.Log("Wishlist items deserialise item (%s) error: %s", i, e.getMessage());
			}
		}

		notifyOnChangeDelegates();

	}

	public JSONArray loadProductsIndex()
	{
		try
		{
			// A missing or unparsable file yields an empty array rather than an error.
			String str = StringUtils.stringWithContentsOfURL(indexFile);
			return new JSONArray(str);
		}
		catch (Exception e)
		{
			PPLog.Log("Wishlist failed to load products index");
		}

		return new JSONArray();
	}

	private void saveProductsIndex(JSONArray json) {
		DataUtils.writeToURL(StringUtils.stringDataUsingEncoding(json.toString(), "UTF-8"), indexFile);

	}

	private JSONObject loadProductsCache() {
		try
		{
			String str = StringUtils.stringWithContentsOfURL(cacheFile);
			return new JSONObject(str);
		}
		catch (Exception e)
		{
			PPLog.Log("Wishlist failed to loadProductsCache");
		}

		return new JSONObject();
	}

	private void saveProductsCache(JSONObject jsonObj) {
		DataUtils.writeToURL(StringUtils.stringDataUsingEncoding(jsonObj.toString(), "UTF-8"), cacheFile);
	}

	public JSONObject metaData() {
		try
		{
			String str = StringUtils.stringWithContentsOfURL(metaDataFile);
			return new JSONObject(str);
		}
		catch (Exception e)
		{
			PPLog.Log("Wishlist failed to metaData");
		}
		return new JSONObject();
	}

	private void saveMetaData(JSONObject data) {
		// Keys other than the three below are dropped; optJSONObject gives null for non-object
		// values, and putOpt then omits that key.
		JSONObject saveData = new JSONObject();

		try
		{
			// preserve RefreshURL, Comments, ProductEmail
			saveData.putOpt("RefreshURL", data.optJSONObject("RefreshURL"));
			saveData.putOpt("Comments", data.optJSONObject("Comments"));
			saveData.putOpt("ProductEmail", data.optJSONObject("ProductEmail"));
		}
		catch (Exception e)
		{
			PPLog.Log("Wishlist failed to saveMetaData");
		}

		DataUtils.writeToURL(StringUtils.stringDataUsingEncoding(saveData.toString(), "UTF-8"), metaDataFile);
	}


	public void addToWishlist(String productID, String variant, JSONObject productJSON, URL documentBaseURL) {
		// A null productID is ignored without writing or notifying.
		if (productID == null) {
			return;
		}

		ProductVariant prodVar = new ProductVariant();
		prodVar.productID = productID;
		prodVar.variant = variant;
		// The duplicate check below compares only productID and variant, not these filled fields.
		populateProductVariant(prodVar, productJSON);

		// Set when another variant of the same product is listed, meaning its cache entry and
		// images are already on disk.
		boolean alreadyInPool = false;
		for (ProductVariant inList : wishlistItems) {
			if (inList.equals(prodVar)) {
				// An exact duplicate returns without writing, notifying or tracking.
				return;
			}
			if (prodVar.productID.equals(inList.productID)) {
				alreadyInPool = true;
			}
		}

		try {
			// Add to index array
			JSONObject jsonItem = new JSONObject();
			jsonItem.put("product", prodVar.productID);
			// org.json put with a null value stores no key, so a null variant is written as an
			// entry without "variant".
			jsonItem.put("variant", prodVar.variant);

			// The index is reread from disk and appended to, rather than rebuilt from
			// wishlistItems.
			JSONArray indexArray = loadProductsIndex();
			indexArray.put(jsonItem);
			saveProductsIndex(indexArray);

			if (!alreadyInPool) {
				JSONObject cacheJSON = loadProductsCache();

				updateProductCacheContents(cacheJSON, prodVar.productID, productJSON, documentBaseURL);

				// Save cache
				saveProductsCache(cacheJSON);
			}
			// The in-memory list is updated only if the file writes above did not throw.
			wishlistItems.add(prodVar);
		}
		catch (Exception e) {
			PPLog.Log("Wishlist items deserialise error: %s", e.getMessage());
		}

		// Listeners and analytics still run when the writes failed and were logged.
		notifyOnChangeDelegates();
		KGAnalyticsManager.sharedInstance().trackWishlistAdd(prodVar.toString());
	}

	public void removeFromWishlist(String productID, String variant) {
		// Removing an entry that is not listed does nothing.
		if (!inWishlist(productID, variant)) {
			return;
		}

		ProductVariant prodVar = new ProductVariant(productID, variant);
		// ArrayList.remove drops only the first equal entry from memory, while the loop below
		// removes every matching entry from the file.
		wishlistItems.remove(prodVar);

		try {
			JSONArray indexArray = new JSONArray(StringUtils.stringWithContentsOfURL(indexFile));
			int count = indexArray.length();

			// Matches are removed walking down from the end, so removals do not shift unvisited items.
			for (int i = count - 1; i >= 0; i--) {
				JSONObject itemJSON = indexArray.getJSONObject(i);
				ProductVariant check = new ProductVariant(itemJSON.optString("product"), itemJSON.optString("variant"));
				if (check.equals(prodVar)) {
					PPJSONUtils.removeArrayItem(indexArray, i);
				}
			}

			DataUtils.writeToURL(StringUtils.stringDataUsingEncoding(indexArray.toString(), "UTF-8"), indexFile);
		}
		catch (Exception e) {
			PPLog.Log("Wishlist items deserialise error: %s", e.getMessage());
			// If the index file cannot be read or written, the method stops here, before cache
			// cleanup, listeners and analytics.
			return;
		}

		// The product's cache entry and folder are deleted only when no other variant of it is
		// still listed.
		boolean productRemoved = true;
		for (ProductVariant item : wishlistItems) {
			if (prodVar.productID.equals(item.productID)) {
				productRemoved = false;
				break;
			}
		}

		if (productRemoved) {
			try {

				// remove from Cache Contents JSON
				JSONObject cacheJSON = loadProductsCache();
				cacheJSON.remove(prodVar.productID);
				// Save cache
				saveProductsCache(cacheJSON);
			}
			catch (Exception e) {
				PPLog.Log("Wishlist items deserialise error: %s", e.getMessage());
				return;
			}

			// remove resources (icon)
			String productBasePath = wishlistBasePath(prodVar.productID);
			// The containment check keeps a productID such as "../x" from deleting anything
			// outside the wishlist folder.
			if (isPathInsideFolder(productBasePath, saveRootFolder)) {
				FileManager.removeItemAtPath(productBasePath);
			}
		}

		notifyOnChangeDelegates();
		KGAnalyticsManager.sharedInstance().trackWishlistRemove(prodVar.toString());
	}

	private boolean inWishlist(String productID, String variant) {
		return wishlistItemIndex(new ProductVariant(productID, variant)) >= 0;
	}

	/**
	 * Refreshes every listed item from a bundle keyed by product ID: its cache entry, image copies
	 * and display fields. When an item's product is absent from the bundle, getJSONObject throws,
	 * the error is logged, and the item keeps its old data. A product with several listed variants
	 * is refreshed once per variant.
	 */
	public void updateWishlist(JSONObject newProductJSONBundle, URL documentBaseURL) {
		// update JSON, icon based on new bundle
		JSONObject updatedCacheJSONBundle = loadProductsCache();

		JSONObject productJSON;
		for (ProductVariant prodVar : wishlistItems)
		{
			try {
				productJSON = newProductJSONBundle.getJSONObject(prodVar.productID);
				if (productJSON != null) {
					updateProductCacheContents(updatedCacheJSONBundle, prodVar.productID, productJSON, documentBaseURL);
					populateProductVariant(prodVar, productJSON);
				}
			}
			catch (Exception e) {
				PPLog.Log("Wishlist failed to loadProductsCache");
			}
		}

		// Save metadata
		saveMetaData(newProductJSONBundle);

		// Save cache
		saveProductsCache(updatedCacheJSONBundle);

		notifyOnChangeDelegates();
	}

	public ArrayList<ProductVariant> wishlist()
	{
		// Returns the internal list itself, so callers see later changes, and any edits they make
		// alter the manager's state.
		return wishlistItems;
	}

	public JSONObject productJSON(String productID) {
		try {
			JSONObject cacheJSON = loadProductsCache();
			// Reads the cache from disk on every call; returns null when the product has no entry
			// or the file cannot be read.
			return cacheJSON.getJSONObject(productID);
		}
		catch (Exception e) {
			PPLog.Log("Wishlist could not load product JSON %s (%s)", productID, e.getMessage());
			return null;
		}
	}

	public URL documentBaseURL(String productID)
	{
		// Images are copied into this folder with their relative paths kept, so this URL works as
		// the base for resolving them.
		return URLUtils.fileURLWithPath(wishlistBasePath(productID));
	}

	public void clearAll()
	{
		// capture the items before they are cleared, for analytics
		String clearedItems = TextUtils.join(", ", WishlistManager.sharedManager().wishlist());

		if (FileManager.isDirectoryAtPath(saveRootFolder)) {
			// The whole root folder is deleted, including product image folders and metadata.json;
			// the index and cache are then written empty and the folder is recreated.
			FileManager.removeItemAtPath(saveRootFolder);
		}

		wishlistItems.clear();

		saveProductsIndex(new JSONArray());
		saveProductsCache(new JSONObject());

		FileManager.createDirectoryAtPath(saveRootFolder, true);

		notifyOnChangeDelegates();
		KGAnalyticsManager.sharedInstance().trackWishlistClear(clearedItems);
	}

	public Runnable addOnChangeListener(Runnable runnable)
	{
		// The same runnable is returned so callers can keep it for removeOnChangeListener; adding
		// it twice makes it run twice.
		onChangeDelegates.add(runnable);
		return runnable;
	}

	public void removeOnChangeListener(Runnable runnable)
	{
		onChangeDelegates.remove(runnable);
	}

	private void notifyOnChangeDelegates()
	{
		for (Runnable runnable : onChangeDelegates) {
			runnable.run();
		}
	}

	private void populateProductVariant(ProductVariant prodVar, JSONObject productJSON) {
		prodVar.title = ShoppingUtils.getProductItem(productJSON, "title");
		prodVar.subtitle = ShoppingUtils.getProductItem(productJSON, "subtitle");
		prodVar.description = ShoppingUtils.getProductItem(productJSON, "description");
		prodVar.link =  ShoppingUtils.getProductItem(productJSON, "link");
		// The variant description comes only from the variant, while price and stock fall back to
		// product values when the variant gives "".
		prodVar.variantDescription = ShoppingUtils.getProductVariantItem(productJSON, prodVar.variant, "description");

		prodVar.price = ShoppingUtils.getProductVariantItem(productJSON, prodVar.variant, "price");
		if (prodVar.price == null || prodVar.price.isEmpty())
			prodVar.price = ShoppingUtils.getProductItem(productJSON, "price");

		prodVar.stock = ShoppingUtils.getProductVariantItem(productJSON, prodVar.variant, "stock");
		if (prodVar.stock == null || prodVar.stock.isEmpty())
			prodVar.stock = ShoppingUtils.getProductItem(productJSON, "stock");

		prodVar.image = ShoppingUtils.getProductArrayItem(productJSON, "images", 0);
		if (prodVar.image != null) {
			// The first image's relative path is made absolute under the product folder, where
			// updateProductCacheContents copies it.
			prodVar.image = StringUtils.stringByAppendingPathComponent(wishlistBasePath(prodVar.productID), prodVar.image);
		}
	}

	private ProductVariant wishlistItem(int index) {
		// Out-of-range indexes give null instead of throwing.
		if (index < 0 || index >= wishlistItems.size())
			return null;

		return wishlistItems.get(index);
	}

	private int wishlistItemIndex(ProductVariant prodVar)
	{
		// Linear search by productID and variant; the result is -1 when the entry is absent.
		for (int i=0;i<wishlistItems.size();i++)
		{
			ProductVariant item = wishlistItem(i);
			if (item != null && item.equals(prodVar))
				return i;
		}

		return -1;
	}

	private void updateProductCacheContents(JSONObject updatedCacheJSONBundle, String productID, JSONObject productJSON, URL documentBaseURL) {
		// update JSON, icon based on new bundle
		try {

			// The product JSON is cached before the path check, so it is stored even when its
			// images are not copied.
			updatedCacheJSONBundle.put(productID, productJSON);

			String productBasePath = wishlistBasePath(productID);
			// A productID whose folder would resolve outside the wishlist root gets no image
			// copies.
			if (!isPathInsideFolder(productBasePath, saveRootFolder)) {
				PPLog.Log("Wishlist product path not within wishlist folder: %s", productID);
				return;
			}

			URL iconBox = URLUtils.fileURLWithPath(productBasePath);
			URL fromURL;
			URL toURL;

			// Save icons
			JSONArray images = productJSON.getJSONArray("images");
			if (images != null) {
				int imageCount = images.length();
				for (int j=0; j<imageCount; ++j) {
					String iconPath = images.getString(j);
					fromURL = URLUtils.URLByAppendingPathComponent(documentBaseURL, iconPath);
					// Each image keeps its relative path: for example, "img/a.png" is copied from
					// the document base to the product folder's img/a.png, with parent folders
					// created first.
					toURL = URLUtils.URLByAppendingPathComponent(iconBox, iconPath);
					// Entries that resolve outside the product folder, such as ones climbing with
					// "..", are skipped.
					if (!isPathInsideFolder(toURL.getPath(), iconBox.getPath())) {
						PPLog.Log("Wishlist image path not within product folder: %s", iconPath);
						continue;
					}
					FileManager.createDirectoryAtPath(StringUtils.stringByDeletingLastPathComponent(toURL.getPath()), true);
					FileManager.copyItemAtURL(fromURL, toURL);
				}
			}
		}
		catch (Exception e) {
			PPLog.Log("Wishlist items deserialise error: %s", e.getMessage());
		}
	}

	private String wishlistBasePath(String productID)
	{
		return StringUtils.stringByAppendingPathComponent(saveRootFolder, productID);
	}

	private static boolean isPathInsideFolder(String path, String folder)
	{
		try {
			// Canonical paths resolve "..", "." and symbolic links before the comparison.
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator requires a real child, so the folder itself is not inside,
			// and /c/KGWishlist2/x is not inside /c/KGWishlist.
			return target.startsWith(base + File.separator);
		}
		catch (IOException e) {
			// Paths that cannot be resolved count as outside.
			return false;
		}
	}

}
