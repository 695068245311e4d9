/*
 * Robolectric tests of the shopping and promo features. Each test runs against a temporary copy of
 * stubs/content that it edits before serving. The first two tests drive the products screen and
 * WishlistManager: a page command opens the screen, web callbacks change the shared wishlist, and
 * fake share and mail apps are registered so that started intents can be read back instead of run.
 * The last two post feeds with a promos link and check what PromoSlotsManager keeps and what the
 * edition list shows. Helpers at the end find the current page's web view, build web requests and
 * pick up the next started intent.
 */
package com.altero.pugpig.shopping;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.TestContent;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.Screens;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotTypes;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.ShoppingViewController;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.NotificationCenter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.Assert.*;

// Products pages and the wishlist, from an edition's page, and promo slots from the feed.
@RunWith(RobolectricTestRunner.class)
public class ShoppingPromoTest {

    // A product with one variant, its image (the edition's figure), a refresh link and the wishlist email settings.
    static final String PRODUCTS = "{\"mug\": {\"title\": \"Blue mug\", \"subtitle\": \"Stoneware\", \"description\": \"A mug.\","
            + " \"link\": \"https://shop.example/mug\", \"price\": \"10\", \"stock\": \"3\", \"images\": [\"figure.png\"],"
            + " \"variants\": {\"big\": {\"description\": \"Large\", \"price\": \"12\", \"stock\": \"0\"}}},"
            + " \"RefreshURL\": {\"refreshlink\": \"http://127.0.0.1:8089/editions/ed3/products.json\"},"
            + " \"ProductEmail\": {\"subject\": \"My picks\", \"address\": \"shop@example.com\"}}";

    /**
     * Builds one promo's JSON. placement is left out when it is null, every promo gets the same
     * cover image with 300x150 dimensions and the given link, and extra is pasted in unchanged.
     * extra must therefore be empty or begin with a comma and hold complete key/value pairs.
     */
    static String promo(String placement, String type, String link, String extra) {
        return "{" + (placement != null ? "\"placement\": \"" + placement + "\", " : "") + "\"promo_type\": \"" + type + "\","
                + " \"images.url\": [\"http://127.0.0.1:8089/editions/ed3/cover.png\"], \"images.dimensions\": [\"300x150\"],"
                + " \"link\": \"" + link + "\"" + extra + "}";
    }

    // hero (http link), banner (app command), inline marketing; a private one and one for iOS only are not shown
    static final String PROMOS = "{\"hero1\": " + promo("hero", "generic", "https://promo.example/hero", ", \"rank\": 2")
            + ", \"banner1\": " + promo("banner", "generic", "pugpig://settings", ", \"rank\": 1")
            + ", \"inline1\": " + promo(null, "marketing", "https://promo.example/inline", ", \"rank\": 3, \"platforms\": [\"android\"]")
            + ", \"private1\": " + promo(null, "private", "https://promo.example/private", "")
            + ", \"ios1\": " + promo(null, "generic", "https://promo.example/ios", ", \"platforms\": [\"ios-phone\", \"ios-tablet\"]") + "}";

    // ---------------------------------------------------------------- products and wishlist

    // Edition 3's first page links its products; the page command browseproductlist opens the products screen
    // with shopping/index.html filled in; the page's callbacks add the product (with its variant) to the
    // wishlist, share it, buy it (its link opens) and close the screen; the reader's Wishlist entry then lists
    // the product, the list is mailed with the feed's address, and the row's delete empties the list.
    @Test
    public void productsPageFillsTheWishlistWhichTheReaderShows() throws Exception {
        // Edits go to a copy, and each edit asserts that its old text is present.
        Path root = copyContent();
        // A products link is added after the edition's page manifest link, pointing at
        // products.json beside edition.xml.
        edit(root, "editions/ed3/edition.xml", "<link rel=\"related\" type=\"text/cache-manifest\" href=\"p1.manifest\"/>",
                "<link rel=\"related\" type=\"text/cache-manifest\" href=\"p1.manifest\"/>\n"
                        + "    <link rel=\"http://type.pugpig.com/things/products\" type=\"application/json\" href=\"products.json\"/>");
        // products.json is added to p1.manifest, on the line after figure.png.
        edit(root, "editions/ed3/p1.manifest", "figure.png", "figure.png\nproducts.json");
        write(root, "editions/ed3/products.json", PRODUCTS);
        ContentServer server = TestContent.startServer(root.toFile(), ContentServer.DefaultPort);
        try {
            // One app for plain-text shares and one for mailto links are registered, so these
            // intents have something to resolve to when the app starts them.
            addApp(Intent.ACTION_SEND, null, "text/plain", "example.share", "ShareActivity");
            addApp(Intent.ACTION_SENDTO, Uri.parse("mailto:test@test.com"), null, "example.mail", "MailActivity");
            // The manager is shared, so it is cleared first to keep items from an earlier run out
            // of the list.
            WishlistManager.sharedManager().clearAll();

            AppRunner runner = new AppRunner();
            DocumentViewController reader = openEdition(runner, "Edition 3");
            PagedDocControl control = Screens.find(reader.getWindow().getDecorView(), PagedDocControl.class);
            // the page asks for its products as a page link would
            pageWebViewClient(control).shouldOverrideUrlLoading(pageWebView(control), "pugpig://browseproductlist?productID=mug");
            ShoppingViewController shop = runner.runUntil(ShoppingViewController.class, 15000);

            android.webkit.WebView web = Screens.find(shop.getWindow().getDecorView(), android.webkit.WebView.class);
            // The shadow records the data and base URL handed to loadDataWithBaseURL, so the
            // filled-in template can be checked without rendering it.
            String html = Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
            assertEquals("file:///android_asset/shopping/index.html", Shadows.shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
            // The products URL must point at the downloaded products.json on disk. (?s) lets .*
            // run across the HTML's line breaks.
            assertTrue(html, html.matches("(?s).*var productsURL = 'file:/[^']*/ed3/products\\.json';.*"));
            assertTrue(html, html.contains("var launchURL = 'pugpig://browseproductlist?productID=mug';"));
            assertTrue(html, html.contains("var wishlist = [];"));
            assertFalse(html, html.contains("$"));

            WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
            // The web view stays GONE until the page sends its ready command. The override returns
            // true for the app's own commands and false for other links, which the web view then
            // loads itself.
            assertEquals(View.GONE, web.getVisibility());
            assertTrue(client.shouldOverrideUrlLoading(web, request("pugpig://shopping/ready")));
            assertEquals(View.VISIBLE, web.getVisibility());
            assertFalse(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/")));

            // the products are read in the background: the page's add goes through once they are
            for (long end = System.currentTimeMillis() + 10000; WishlistManager.sharedManager().wishlist().isEmpty()
                    && System.currentTimeMillis() < end; runner.step())
                client.shouldOverrideUrlLoading(web, request("pugpig://shopping/addToWishlist?productID=mug&variant=big"));
            // An entry prints as product id with its variant in brackets.
            assertEquals("[mug (big)]", WishlistManager.sharedManager().wishlist().toString());
            ProductVariant added = WishlistManager.sharedManager().wishlist().get(0);
            assertEquals("Blue mug", added.title);
            assertEquals("Large", added.variantDescription);
            assertEquals("12", added.price);
            // image is a path to a file on disk; it is checked again after the delete.
            assertTrue(added.image, new File(added.image).isFile());

            client.shouldOverrideUrlLoading(web, request("pugpig://shopping/share?productID=mug&variant=big"));
            // The share goes through a chooser, and the real share intent is carried in the
            // chooser's EXTRA_INTENT.
            Intent chooser = nextStarted(runner);
            assertNotNull("share chooser", chooser);
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Blue mug", share.getStringExtra(Intent.EXTRA_SUBJECT));
            // The text holds the title with the variant description, then the price, then the
            // product link, one per line.
            assertEquals("Blue mug Large\n12\nhttps://shop.example/mug", share.getStringExtra(Intent.EXTRA_TEXT));

            client.shouldOverrideUrlLoading(web, request("pugpig://shopping/buy?productID=mug"));
            BrowserViewController browser = runner.runUntil(BrowserViewController.class, 10000);
            assertEquals("https://shop.example/mug", Shadows.shadowOf(Screens.find(browser.getWindow().getDecorView(),
                    android.webkit.WebView.class)).getLastLoadedUrl());
            browser.finish();

            client.shouldOverrideUrlLoading(web, request("pugpig://shopping/close"));
            assertTrue(shop.isFinishing());

            // the reader's Wishlist entry shows the list
            Screens.tapToolbar(reader, "Wishlist");
            final DocumentViewController r = reader;
            Screens.waitFor(runner, 10000, () -> "reader: " + Screens.texts(r), () -> Screens.texts(r).contains("Blue mug"));
            // The row also shows the variant description, the price and the product's description.
            assertTrue(Screens.texts(r).toString(), Screens.texts(r).containsAll(java.util.Arrays.asList("Large", "12", "A mug.")));

            // the list mailed, with the subject and address from the products' ProductEmail
            PPToolbar listBar = reader.findViewById(R.id.wishlistToolbar);
            tapMenu(listBar, "Share");
            Intent mail = nextStarted(runner);
            assertNotNull("mail", mail);
            assertEquals("My picks", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertArrayEquals(new String[] {"shop@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            // The body lists each item under a dashed rule: the product with its variant
            // description, the product id as SKU, the price and a quantity of 1.
            assertEquals("My wishlist\n\n-----------------------------\nProduct: Blue mug (Large)\nSKU: mug\nPrice: 12\nQuantity:1\n",
                    mail.getStringExtra(Intent.EXTRA_TEXT));

            // the row's delete empties the list and the popover says so
            reader.findViewById(R.id.wishlistView).findViewById(R.id.delete).performClick();
            Screens.waitFor(runner, 10000, () -> "reader: " + Screens.texts(r), () -> Screens.texts(r).contains("Your wishlist is empty."));
            assertTrue(WishlistManager.sharedManager().wishlist().isEmpty());
            // Removing the last variant of the product also deletes its copied image.
            assertFalse(new File(added.image).exists());
        } finally {
            server.stop();
        }
    }

    // ---------------------------------------------------------------- wishlist rules

    // Variants of one product share one cache entry and image folder; a duplicate is not added twice; the list
    // comes back from disk in order (entries whose product left the cache dropped, an unreadable index as empty);
    // the cache and images go only with the last variant; product ids and image names that climb out of the
    // wishlist folder write nothing there; a refresh updates the cached product and keeps only the three
    // metadata keys; clearing empties list and files.
    @Test
    public void wishlistKeepsVariantsFilesAndRefreshesProducts() throws Exception {
        // A separate WishlistManager on a temp folder, apart from the shared one, so the app's own
        // list is not touched.
        File base = Files.createTempDirectory("shop").toFile();
        File doc = new File(base, "doc");
        doc.mkdirs();
        // The image that the product's images array names, in the document folder the manager
        // copies from.
        Files.write(new File(doc, "figure.png").toPath(), new byte[] {1, 2, 3});
        URL docURL = doc.toURI().toURL();
        File folder = new File(base, "list");
        JSONObject mug = new JSONObject(PRODUCTS).getJSONObject("mug");

        WishlistManager list = new WishlistManager(folder.getPath());
        // big, then the product with no variant (an empty string), then big again. The third add
        // is a duplicate and is dropped, so two entries remain in the order first added.
        list.addToWishlist("mug", "big", mug, docURL);
        list.addToWishlist("mug", "", mug, docURL);
        list.addToWishlist("mug", "big", mug, docURL);
        assertEquals("[mug (big), mug ()]", list.wishlist().toString());
        // Each entry takes its variant's price and stock: big gives 12 and stock 0, and no variant
        // gives the product's 10.
        assertEquals("12", list.wishlist().get(0).price);
        assertEquals("10", list.wishlist().get(1).price);
        assertEquals("0", list.wishlist().get(0).stock);
        // Images are copied into a folder named after the product id.
        assertTrue(new File(folder, "mug/figure.png").isFile());

        // back from disk, in order; an index entry with no cached product is dropped
        String index = new String(Files.readAllBytes(new File(folder, "index.json").toPath()), StandardCharsets.UTF_8);
        // An entry for a product with no cached data is spliced into the saved index at its
        // closing bracket, and a new manager loading the folder must drop it.
        write(folder.toPath(), "index.json", index.replace("]", ",{\"product\":\"gone\",\"variant\":\"\"}]"));
        WishlistManager again = new WishlistManager(folder.getPath());
        assertEquals("[mug (big), mug ()]", again.wishlist().toString());
        assertEquals("Blue mug", again.wishlist().get(1).title);

        // While the no-variant entry is still listed, the cached product and its image stay.
        again.removeFromWishlist("mug", "big");
        assertEquals("Blue mug", again.productJSON("mug").getString("title"));
        assertTrue(new File(folder, "mug/figure.png").isFile());
        again.removeFromWishlist("mug", "");
        assertTrue(again.wishlist().isEmpty());
        // Once no variant of mug is listed, productJSON gives null and the mug folder is gone.
        assertNull(again.productJSON("mug"));
        assertFalse(new File(folder, "mug").exists());

        // out of the folder: nothing written outside it
        JSONObject climbing = new JSONObject(mug.toString()).put("images", new org.json.JSONArray("[\"../../../out.png\", \"figure.png\"]"));
        // A product id with .. would resolve above folder, and nothing appears under base for it.
        // For cup, the climbing image name is skipped while figure.png is still copied.
        again.addToWishlist("../escape", "", mug, docURL);
        again.addToWishlist("cup", "", climbing, docURL);
        assertFalse(new File(base, "escape").exists());
        assertFalse(new File(base, "out.png").exists());
        assertTrue(new File(folder, "cup/figure.png").isFile());

        // a refresh of the products: the cached product follows, metadata keeps three keys
        JSONObject bundle = new JSONObject(PRODUCTS.replace("Blue mug", "Red mug")).put("Other", new JSONObject());
        bundle.put("cup", bundle.getJSONObject("mug"));
        again.updateWishlist(bundle, docURL);
        assertEquals("Red mug", again.productJSON("cup").getString("title"));
        JSONObject meta = again.metaData();
        // RefreshURL and ProductEmail are kept in the metadata, while the unrelated key and the
        // product key are not.
        assertTrue(meta.has("RefreshURL") && meta.has("ProductEmail") && !meta.has("Other") && !meta.has("mug"));

        again.clearAll();
        assertTrue(again.wishlist().isEmpty());
        // A fresh manager on the folder also finds nothing, so clearing reached the files as well.
        assertTrue(new WishlistManager(folder.getPath()).wishlist().isEmpty());

        // an unreadable index starts an empty list
        write(folder.toPath(), "index.json", "not json");
        // A fresh manager reading a malformed index.json starts with an empty list instead of
        // throwing.
        assertTrue(new WishlistManager(folder.getPath()).wishlist().isEmpty());
    }

    // ---------------------------------------------------------------- promo slots

    // The feed links its promos: the edition list shows the hero, the banner and the inline marketing promo (not
    // the subscribers-only one, nor the iOS one); a tap on the hero opens its web link in the app's browser, a tap
    // on the banner runs its app command (pugpig://settings opens the settings).
    @Test
    public void feedPromosShowOnTheEditionListAndOpenTheirLinks() throws Exception {
        Path root = copyContent();
        // A promos link with a modified stamp is added under the feed's title in opds.xml, and
        // promos.json is written at the root of the copy for it to point at.
        edit(root, "opds.xml", "<title>Sample editions</title>", "<title>Sample editions</title>\n"
                + "  <link rel=\"http://type.pugpig.com/things/promos\" type=\"application/json\" href=\"promos.json\" dcterms:modified=\"2024-03-01T00:00:00Z\"/>");
        write(root, "promos.json", PROMOS);
        ContentServer server = TestContent.startServer(root.toFile(), ContentServer.DefaultPort);
        try {
            AppRunner runner = new AppRunner();
            runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
            final DocumentPickerViewController picker = runner.runUntil(DocumentPickerViewController.class, 30000);
            final View decor = picker.getWindow().getDecorView();
            // Promos only show after the feed and its JSON have loaded, so all three are waited
            // for; the failure message lists what was shown.
            Screens.waitFor(runner, 20000, () -> "promos: " + shown(decor), () -> shown(decor).keySet().containsAll(
                    java.util.Arrays.asList("hero1", "banner1", "inline1")));
            // The private promo is hidden for this user, and the iOS-only one is dropped by
            // platform.
            assertFalse(shown(decor).toString(), shown(decor).containsKey("private1") || shown(decor).containsKey("ios1"));

            shown(decor).get("hero1").performClick();
            // The intent is read back without being run, so the browser's class name is compared
            // instead of waiting for its screen.
            Intent opened = nextStarted(runner);
            assertNotNull("hero link opened", opened);
            assertEquals(BrowserViewController.class.getName(), opened.getComponent().getClassName());

            shown(decor).get("banner1").performClick();
            // The banner's app command opens the settings screen, which is waited for.
            runner.runUntil(com.altero.pugpig.products.settings.SettingsViewController.class, 10000);
        } finally {
            server.stop();
        }
    }

    // ---------------------------------------------------------------- promo rules

    // From the feed's promos JSON: other platforms are dropped, the rest sorted by rank (none = last); types
    // decide visibility for a non-subscriber; filter keys, spacing and layout are read; the JSON is fetched
    // again only when the link's modified date is newer (a bad JSON keeps the promos); a feed without the link
    // removes them.
    @Test
    public void promoFeedRulesPlatformsRankTypesAndRefresh() throws Exception {
        Path root = Files.createTempDirectory("promos");
        // a: subscription type, rank 5, phone and tablet platform patterns, two filter keys,
        // spacing 3 and a 2x1 layout. b: Private hero, rank 1, a bad filter key and spacing 3c. c:
        // type other, a numeric spacing and no rank. d: iOS only.
        write(root, "p.json", "{\"a\": " + promo(null, "subscription", "pugpig://subscribe", ", \"rank\": 5, \"platforms\": [\"*-phone\", \"-tablet\"],"
                + " \"filterkeys\": [\"PPAllDocumentFilter\", \"Section/News\"], \"spacing\": \"3\", \"layout\": \"2x1\"")
                + ", \"b\": " + promo("hero", "Private", "https://x.example/b", ", \"rank\": 1, \"filterkeys\": [\"bad\"], \"spacing\": \"3c\"")
                + ", \"c\": " + promo("hero", "other", "https://x.example/c", ", \"spacing\": 7")
                + ", \"d\": " + promo("hero", "marketing", "https://x.example/d", ", \"platforms\": [\"ios\"]") + "}");
        ContentServer server = TestContent.startServer(root.toFile(), 0);
        try {
            PromoSlotsManager manager = PromoSlotsManager.sharedInstance();
            AppRunner runner = new AppRunner();
            // p.json is fetched through the link, relative to the posted feed's base URL.
            postFeed(server, "2024-01-01T00:00:00Z");
            Screens.waitFor(runner, 10000, () -> "no promos", () -> manager.promosWithBlock(p -> true) != null);
            List<PromoSlot> all = manager.promosWithBlock(p -> true);
            // d is dropped for its platform; b (rank 1) comes before a (rank 5), and c, with no
            // rank, comes last.
            assertEquals("[b, a, c]", ids(all));
            PromoSlot a = all.get(1), b = all.get(0), c = all.get(2);
            // subscription reads as Marketing, Private as Private, and the unknown type other
            // falls back to Generic.
            assertEquals(PromoSlotTypes.Marketing, a.type());
            assertEquals(PromoSlotTypes.Private, b.type());
            assertEquals(PromoSlotTypes.Generic, c.type());
            // A non-subscriber is not shown the private b but is shown c.
            assertFalse(manager.shouldShowPromo(b));
            assertTrue(manager.shouldShowPromo(c));
            // A slash in a filter key reads as ~#~, so Section/News becomes Section~#~News.
            assertEquals(java.util.Arrays.asList("PPAllDocumentFilter", "Section~#~News"), a.filterKeys());
            // One bad key makes b's whole filter list null.
            assertNull(b.filterKeys());
            assertEquals(3, a.spacing());
            // 3c is not a whole number, so b's spacing is 0; c's numeric 7 is kept as it is.
            assertEquals(0, b.spacing());
            assertEquals(7, c.spacing());
            assertEquals(2, a.layoutWidth());
            assertEquals(1, a.layoutHeight());
            // With layout 2x1, height = width × 1 / 2, so a width of 200 gives 100.
            assertEquals(100f, a.promoHeightForWidth(200f), 0.01f);
            assertEquals("[b, c]", ids(manager.promosWithPlacement("hero")));
            // A null placement selects the promos without one: only a, since d was dropped.
            assertEquals("[a]", ids(manager.promosWithPlacement(null)));

            // same date: not fetched again; newer date: fetched; a bad JSON then keeps what is there
            write(root, "p.json", "{\"e\": " + promo(null, "generic", "https://x.example/e", "") + "}");
            postFeed(server, "2024-01-01T00:00:00Z");
            runner.runFor(1000);
            assertEquals("[b, a, c]", ids(manager.promosWithBlock(p -> true)));
            // A newer stamp makes the manager fetch again and replace everything with e.
            postFeed(server, "2025-01-01T00:00:00Z");
            Screens.waitFor(runner, 10000, () -> "promos " + ids(manager.promosWithBlock(p -> true)), () -> "[e]".equals(ids(manager.promosWithBlock(p -> true))));
            // Broken JSON with a still newer stamp: the fetch fails and e stays.
            write(root, "p.json", "{not json");
            postFeed(server, "2026-01-01T00:00:00Z");
            runner.runFor(1000);
            assertEquals("[e]", ids(manager.promosWithBlock(p -> true)));

            // no link: the promos go
            OPDSFeed bare = new OPDSFeed("<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>x</id></feed>".getBytes(StandardCharsets.UTF_8));
            bare.setBaseURL(new URL(server.feedURL()));
            NotificationCenter.postNotification(DocumentManager.OPDSChangedNotification, bare);
            assertNull(manager.promosWithPlacement("hero"));
        } finally {
            server.stop();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static void postFeed(ContentServer server, String modified) throws Exception {
        // A minimal Atom feed holding only the promos link to p.json; the modified attribute is
        // left out when modified is null.
        OPDSFeed feed = new OPDSFeed(("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dcterms=\"http://purl.org/dc/terms/\"><id>x</id>"
                + "<link rel=\"http://type.pugpig.com/things/promos\" href=\"p.json\""
                + (modified != null ? " dcterms:modified=\"" + modified + "\"" : "") + "/></feed>").getBytes(StandardCharsets.UTF_8));
        // The base URL lets the relative href resolve against the test server.
        feed.setBaseURL(new URL(server.feedURL()));
        NotificationCenter.postNotification(DocumentManager.OPDSChangedNotification, feed);
    }

    private static String ids(List<PromoSlot> slots) {
        // A null list prints as "null", so a comparison shows it instead of throwing.
        if (slots == null)
            return "null";
        List<String> ids = new ArrayList<String>();
        for (PromoSlot s : slots)
            ids.add(s.identifier());
        return ids.toString();
    }

    // the promo views shown on the screen, by identifier
    private static Map<String, PromoSlot> shown(View decor) {
        // Only promo views that are shown count. A later view with the same identifier replaces an
        // earlier one in the map.
        Map<String, PromoSlot> found = new HashMap<String, PromoSlot>();
        for (PromoSlot s : Screens.all(decor, PromoSlot.class, new ArrayList<PromoSlot>()))
            if (s.isShown())
                found.put(s.identifier(), s);
        return found;
    }

    // Launches the app, downloads the edition as the picker's Download does and opens it as the app does.
    private static DocumentViewController openEdition(AppRunner runner, String name) throws Exception {
        runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
        runner.runUntil(DocumentPickerViewController.class, 30000);
        Document doc = null;
        // Each turn steps first and then scans the document list, for up to 15 s; if a name
        // repeats, the last match wins.
        for (long end = System.currentTimeMillis() + 15000; doc == null && System.currentTimeMillis() < end; ) {
            runner.step();
            for (Document d : DocumentManager.sharedManager().documents())
                if (name.equals(d.name()))
                    doc = d;
        }
        assertNotNull(name + " listed", doc);
        PPDocumentUtils.download(doc, PPDocumentUtils.RequestedBy.User);
        for (long end = System.currentTimeMillis() + 30000; !PPDocumentUtils.isDownloaded(doc) && System.currentTimeMillis() < end; )
            runner.step();
        // The failure message gives the document's state if the 30 s download wait ran out.
        assertTrue("downloaded, state " + doc.state(), PPDocumentUtils.isDownloaded(doc));
        ((AppDelegate) Application.delegate()).openDocument(doc);
        DocumentViewController reader = runner.runUntil(DocumentViewController.class, 30000);
        // The reader is ready once its paged control has a data source, a width from layout and a
        // web view for the current page, which pageWebViewClient needs.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; runner.step()) {
            PagedDocControl control = Screens.find(reader.getWindow().getDecorView(), PagedDocControl.class);
            if (control != null && control.dataSource() != null && control.getWidth() > 0 && pageWebView(control) != null)
                return reader;
        }
        throw new AssertionError("edition not shown");
    }

    // the web view showing the current page
    private static android.webkit.WebView pageWebView(PagedDocControl control) {
        // Page web views are tagged with their page number, and the one tagged with the control's
        // current page is returned; the Integer is compared with equals.
        for (com.altero.pugpig.ui.WebView w : Screens.all(control, com.altero.pugpig.ui.WebView.class, new ArrayList<com.altero.pugpig.ui.WebView>()))
            if (Integer.valueOf(control.pageNumber()).equals(w.getTag()))
                return w;
        return null;
    }

    private static WebViewClient pageWebViewClient(PagedDocControl control) {
        return Shadows.shadowOf(pageWebView(control)).getWebViewClient();
    }

    // the next screen the app asked for, without starting it
    private static Intent nextStarted(AppRunner runner) {
        // The application's queue is checked first, then each activity in runner.started from the
        // latest back, stopping at the first intent found. Reading an intent removes it from its
        // queue, so successive calls return different intents.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        for (int i = runner.started.size() - 1; next == null && i >= 0; i--)
            next = Shadows.shadowOf(runner.started.get(i)).getNextStartedActivity();
        return next;
    }

    private static void tapMenu(PPToolbar toolbar, String title) {
        // Unlike Screens.tapToolbar, only this toolbar is searched, and visibility and enabled
        // state are not checked.
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        throw new AssertionError("no " + title);
    }

    private static WebResourceRequest request(final String url) {
        // A minimal request for the WebResourceRequest overload of shouldOverrideUrlLoading: a
        // main-frame GET with a user gesture, no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }

    // one app that takes the intent
    private static void addApp(String action, Uri data, String type, String pkg, String cls) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = pkg + "." + cls;
        info.activityInfo.packageName = pkg;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        // The intent carries only the parts given: data and type together, only data (as for
        // mailto), or only type.
        Intent intent = new Intent(action);
        if (data != null && type != null)
            intent.setDataAndType(data, type);
        else if (data != null)
            intent.setData(data);
        else
            intent.setType(type);
        // The package manager shadow then resolves a matching intent to this one app.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static Path copyContent() throws Exception {
        final Path from = new File("stubs/content").toPath();
        // The tests serve this copy, so their edits never reach stubs/content.
        final Path to = Files.createTempDirectory("content");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to;
    }

    private static void edit(Path root, String file, String old, String replacement) throws Exception {
        String s = new String(Files.readAllBytes(root.resolve(file)), StandardCharsets.UTF_8);
        // The test fails if old is absent. Otherwise every occurrence is replaced, and the result
        // goes through write.
        assertTrue("not in " + file + ": " + old, s.contains(old));
        write(root, file, s.replace(old, replacement));
    }

    private static void write(Path root, String file, String text) throws Exception {
        Files.write(root.resolve(file), text.getBytes(StandardCharsets.UTF_8));
        // Every write is followed by TestContent.touch on the written file, as in
        // Screens.serveContent.
        TestContent.touch(root.resolve(file).toFile());
    }
}
