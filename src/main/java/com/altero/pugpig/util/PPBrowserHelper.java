/*
 * Routes a URL by scheme. Prefixed internal- and external- schemes are rewritten to plain http(s)
 * and sent to the in-app browser or Application.openURL. pugpig links, and http links on the app's
 * domain, go first to PugpigProducts.handleURI. Other http(s) links follow
 * linksOpenInExternalBrowser. Any other scheme is handed to Application.openURL. The static flag
 * is read both when choosing a route and when setting up the browser screen.
 */
package com.altero.pugpig.util;

import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.ui.BrowserViewController;

import java.net.URL;

/**
 * Decides where a link opens: app routing (pugpig: and the app's own web domain), the in-app
 * browser or an outside app. internal-http(s) forces the in-app browser and external-http(s)
 * forces the outside browser.
 */
public class PPBrowserHelper {
    /**
     * Set from the configuration: plain http(s) links leave the app when true.
     */
    public static boolean linksOpenInExternalBrowser = false;

    public static boolean openURL(URL url) {
        return openURL(url, true);
    }

    /**
     * allowAppRouting false keeps the link out of the app's own routing (used when that routing
     * already failed). True when the link was handled.
     */
    public static boolean openURL(URL url, boolean allowAppRouting) {
        if (url == null)
            return false;
        // Lower-casing lets "Internal-HTTPS" match the cases below.
        String scheme = url.getProtocol() != null ? url.getProtocol().toLowerCase() : "";

        switch (scheme) {
            case "internal-http":
            case "internal-https":
                // Stripping the prefix turns "internal-https" into "https", and likewise for
                // "external-" below.
                return openInternally(withScheme(url, scheme.substring("internal-".length())));
            case "external-http":
            case "external-https":
                return Application.openURL(withScheme(url, scheme.substring("external-".length())));
            case "pugpig":
                if (allowAppRouting && PugpigProducts.handleURI(Uri.parse(url.toExternalForm())))
                    return true;
                // If routing is not allowed or handleURI declines, the pugpig link is passed
                // outside the app instead.
                return Application.openURL(url);
            case "http":
            case "https":
                if (allowAppRouting) {
                    Uri uri = Uri.parse(url.toExternalForm());
                    // Only links on the app's own domain are tried as deep links. Any other
                    // http(s) link goes straight to the browser choice.
                    if (PPAppUtils.isAppDomainHttpDeeplink(uri) && PugpigProducts.handleURI(uri))
                        return true;
                }
                if (linksOpenInExternalBrowser)
                    return Application.openURL(url);
                return openInternally(url);
            default:
                return Application.openURL(url);
        }
    }

    private static URL withScheme(URL url, String scheme) {
        String external = url.toExternalForm();
        int colon = external.indexOf(':');
        return URLUtils.URLWithString(scheme + external.substring(colon));
    }

    /**
     * In the in-app browser on top of the current screen; outside the app when there is none.
     */
    private static boolean openInternally(final URL url) {
        if (url == null)
            return false;
        ViewController top = Application.topViewController();
        // With no screen to present from, the link is opened outside the app instead.
        if (top == null)
            return Application.openURL(url);
        ViewLauncher launcher = ViewLauncher.launcherForClass(BrowserViewController.class)
                .onInit(new RunnableWith<BrowserViewController>() {
                    @Override
                    public void run(BrowserViewController controller) {
                        controller.setLinksOpenInExternalBrowser(linksOpenInExternalBrowser);
                        controller.loadURL(url);
                    }
                });
        top.presentViewController(launcher);
        // True means the browser screen was requested, not that the page loaded.
        return true;
    }
}
