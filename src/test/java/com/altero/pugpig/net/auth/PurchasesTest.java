/*
 * Exercises the purchase path both with a running app and with the store classes on their own. The
 * first test launches AppViewController through AppRunner and adds a paid edition from an inline
 * feed. It then walks the paywall, a subscribe deep link and a purchase, reading each outcome from
 * the alert the app shows, and finally registers a KGMultipleStoreAuthorisation with a test store
 * and records purchases on it. The second test calls requestCredentialsForProductIdentifier on
 * each store class directly and collects every answer's identifier, username, password and error
 * code. Tests run in name order, and the store registered by the first test stays on the shared
 * DocumentManager.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.altero.pugpig.AppRunner;
import com.altero.pugpig.TestContent;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.stubs.ContentServer;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.util.Dictionary;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// Buying with no store answers unpaid; only a test's own purchase unlocks a paid edition.
// The app's static state (Application.context) stays with the first test's application: the test that launches
// the app runs first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchasesTest {

    /**
     * A single entry whose acquisition link uses rel acquisition/buy, which makes the edition
     * require authorisation. The href is absolute because this feed is parsed from bytes and has
     * no address of its own.
     */
    private static final String PAID_FEED =
            "<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>urn:test:feed</id><title>Paid</title>"
            + "<updated>2024-04-01T00:00:00Z</updated><entry><id>urn:test:paid:4</id><title>Edition 4</title>"
            + "<updated>2024-04-01T00:00:00Z</updated>"
            + "<link rel=\"http://opds-spec.org/acquisition/buy\" type=\"application/atom+xml\" "
            + "href=\"http://127.0.0.1:8089/editions/ed1/edition.xml\"/></entry></feed>";

    @Test
    public void buyingWithNoStoreLeavesTheEditionLockedUntilTheTestsOwnPurchase() throws Exception {
        ContentServer server = TestContent.startServer();
        try {
            AppRunner runner = new AppRunner();
            runner.launch(new Intent(RuntimeEnvironment.getApplication(), AppViewController.class));
            // Waits up to 30 seconds for the picker, which is then the context the PaywallView is
            // built on.
            DocumentPickerViewController picker = runner.runUntil(DocumentPickerViewController.class, 30000);

            // The test looks the edition up on the next line with no looper idling, so adding a
            // parsed feed takes effect at once.
            DocumentManager.sharedManager().addDocumentsFromOPDSFeed(new OPDSFeed(PAID_FEED.getBytes(StandardCharsets.UTF_8)), false);
            Document doc = DocumentManager.sharedManager().documentWithUuid("urn:test:paid:4");
            assertNotNull(doc);
            assertTrue(doc.requiresAuthorisation());

            PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
            // the configuration names no store: the paywall offers neither a subscription nor the edition
            PaywallView paywall = new PaywallView(picker);
            paywall.setDocument(doc);
            paywall.refreshButtons();
            // The message argument means a failure prints which labels did show.
            assertEquals("paywall buttons shown", new ArrayList<String>(), visibleButtons(paywall));
            assertFalse(purchases.canBuySubscription());
            assertFalse(purchases.canBuySingleDocument(doc));

            // pugpig://subscribe goes to the picker and asks to buy a subscription: no store, so an alert and no purchase
            assertTrue(((AppDelegate) Application.delegate()).handleDeepLink(Uri.parse("pugpig://subscribe")));
            assertEquals("In-App purchasing has been disabled.", waitForAlert(runner, "disabled"));
            assertFalse(purchases.isSubscriber());
            assertFalse(purchases.hasPurchasedDocument(doc));
            assertFalse(doc.isPurchased());

            // the paywall's buy button: no provider for this edition, so it stays unbought and undownloaded
            PPDocumentUtils.purchase(doc, PPDocumentUtils.RequestedBy.User);
            assertEquals("This item is not yet available for purchase.", waitForAlert(runner, "not yet available"));
            // With no provider, the edition stays in state 0 and has no authorisation.
            assertEquals(0, doc.state());
            assertFalse(doc.hasAuthorisation());
            assertFalse(purchases.isCurrentlyAuthorisedFor(doc));

            // a store whose only purchase is the test's own: registered as PPPurchasesManager.setup does
            KGMultipleStoreAuthorisation store = new KGMultipleStoreAuthorisation();
            // The prefix urn:test:paid covers both ids used below, so only the exact id decides
            // which edition a purchase unlocks.
            store.addTestStore(null, "urn:test:paid");
            DocumentManager.sharedManager().addAuthorisation(store);
            // The store is also set as the purchases manager's single-edition store; the cast
            // reads the TestStoreAuthorisation that addTestStore created.
            purchases.appStoreSingleAuth = store;
            TestStoreAuthorisation testStore = (TestStoreAuthorisation) store.testStoreAuthorisation;
            assertFalse("nothing is bought by registering a store", doc.isPurchased());

            // urn:test:paid:5 falls within the prefix but names a different edition, so it does
            // not match.
            testStore.setPurchase("urn:test:paid:5", "reader", "secret");
            assertFalse("another edition's purchase does not unlock this one", doc.isPurchased());

            // Logs are cleared just before the matching purchase, so the analytics check sees only
            // what that purchase caused.
            ShadowLog.clear();
            // The id is in upper case and the purchase still matches, so matching ignores case;
            // the analytics line carries the lower-case id.
            testStore.setPurchase("URN:TEST:PAID:4", "reader", "secret");
            assertTrue(doc.isPurchased());
            assertTrue(purchases.hasPurchasedDocument(doc));
            assertTrue(purchases.isCurrentlyAuthorisedFor(doc));
            assertFalse("a bought edition is not offered again", purchases.canBuySingleDocument(doc));
            assertTrue("the purchase reaches analytics", logged("KGLogAnalytics: PURCHASE:urn:test:paid:4"));
        } finally {
            server.stop();
        }
    }

    // Rules the stores rest on: the test store and a subscription store with no live store never grant on their
    // own; Google with billing unavailable is not a live store and refuses products outside its prefix.
    @Test
    public void storesGrantNothingBeyondWhatWasBought() {
        // Each answer holds productIdentifier, username, password and the error code, or null when
        // there is no error.
        final List<Object[]> answers = new ArrayList<Object[]>();
        AuthCompletionHandler handler = new AuthCompletionHandler() {
            @Override
            public void run(String productIdentifier, String username, String password, Dictionary headers, AuthError error) {
                answers.add(new Object[] { productIdentifier, username, password, error == null ? null : error.code() });
            }
        };

        // With prefix shop., only identifiers that start with it belong to this store.
        TestStoreAuthorisation testStore = new TestStoreAuthorisation("shop.");
        testStore.setPurchase("other.item", "u", "p");
        assertFalse("outside the store's prefix nothing counts as bought", testStore.hasPurchasedProductIdentifier("other.item"));
        // Answered synchronously and in call order: shop.unbought gives -5 with no username,
        // other.item outside the prefix gives -1, and SHOP.ITEM, asked after shop.item was bought,
        // gives u and p with no error.
        testStore.requestCredentialsForProductIdentifier("shop.unbought", handler);
        testStore.requestCredentialsForProductIdentifier("other.item", handler);
        testStore.setPurchase("shop.item", "u", "p");
        testStore.requestCredentialsForProductIdentifier("SHOP.ITEM", handler);
        assertEquals(3, answers.size());
        assertEquals(-5, answers.get(0)[3]);
        assertNull(answers.get(0)[1]);
        assertEquals(-1, answers.get(1)[3]);
        assertNull(answers.get(1)[1]);
        assertEquals("u", answers.get(2)[1]);
        assertEquals("p", answers.get(2)[2]);
        assertNull(answers.get(2)[3]);

        // outside development mode the test store is never the store to buy from
        KGMultipleStoreAuthorisation single = new KGMultipleStoreAuthorisation();
        single.addTestStore(null, "shop.");
        ((TestStoreAuthorisation) single.testStoreAuthorisation).addProduct("shop.item", "£1", 1.0, "GBP");
        assertEquals(KGMultipleStoreAuthorisation.Store.UNDEFINED, single.findStoreToBuyFrom());
        assertFalse(single.canPurchaseProductIdentifier("shop.item"));
        assertNull(single.price("shop.item"));
        answers.clear();
        single.requestCredentialsForProductIdentifier("shop.item", handler);
        assertEquals(-1, answers.get(0)[3]);

        // subscriptions with no live store: nothing on sale, nobody subscribed, credentials refused as expired
        KGMultipleStoreSubscriptionAuthorisation subs = new KGMultipleStoreSubscriptionAuthorisation();
        assertTrue(subs.availableSubscriptions().isEmpty());
        assertFalse(subs.isSubscribed());
        assertFalse(subs.hasPurchasedProductIdentifier("urn:anything"));
        answers.clear();
        subs.requestCredentialsForProductIdentifier("urn:anything", handler);
        // This store refuses with -4, unlike the -1 and -5 of the test store.
        assertEquals(-4, answers.get(0)[3]);
        assertNull(answers.get(0)[1]);

        // Google with billing unavailable here (set up as addGoogle does): not a live store, nothing bought
        GoogleAuthorisation.setPublicKey("test-key");
        GoogleAuthorisation item = new GoogleAuthorisation("http://127.0.0.1:1/auth", "shop.", null);
        // storeIsAvailable returns a Boolean object, so it is compared with Boolean.FALSE rather
        // than unboxed.
        assertEquals(Boolean.FALSE, item.storeIsAvailable());
        assertFalse(item.hasPurchasedProductIdentifier("shop.item"));
        assertFalse(item.canPurchaseProductIdentifier("shop.item"));
        answers.clear();
        // other.item lies outside the shop. prefix and is refused with -1, the same code the test
        // store gives.
        item.requestCredentialsForProductIdentifier("other.item", handler);
        assertEquals(-1, answers.get(0)[3]);
    }

    // The labels of the paywall's buttons that are set to show (the paywall itself shows only over a locked page).
    private static List<String> visibleButtons(View view) {
        // Walks the view tree depth first and takes a Button's label when its own visibility is
        // VISIBLE; a parent's visibility is not checked.
        List<String> labels = new ArrayList<String>();
        if (view instanceof Button && view.getVisibility() == View.VISIBLE)
            labels.add(((Button) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                labels.addAll(visibleButtons(((ViewGroup) view).getChildAt(i)));
        return labels;
    }

    // Runs the app until an alert whose message contains the text shows, and gives its message.
    private static String waitForAlert(AppRunner runner, String text) throws InterruptedException {
        // Polls for 10 seconds. Each pass checks the latest dialog before stepping, so an alert
        // that is already up is found without a step.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                CharSequence message = Shadows.shadowOf(dialog).getMessage();
                if (message != null && message.toString().contains(text)) {
                    // Dismissed once it matches, so isShowing is false afterwards and a later
                    // waitForAlert passes over this dialog.
                    dialog.dismiss();
                    return message.toString();
                }
            }
            // Between checks, the app advances one step through AppRunner.
            runner.step();
        }
        throw new AssertionError("no alert with \"" + text + "\"");
    }

    private static boolean logged(String text) {
        // Only the app's log tag is searched, and a message matches when it contains the text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Pugpig"))
            if (item.msg.contains(text))
                return true;
        return false;
    }
}
