/*
 * Routes bridge command URLs to handler classes by name and parses their query parameters. The URL
 * host names a class in this package, which is loaded by reflection and instantiated afresh for
 * each command.
 */
package com.altero.pugpig.jsbridge;

import android.net.Uri;

import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.PPLog;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class JavascriptBridge implements JavascriptBridgeInterface
{

    public static JavascriptBridge sharedBridge = null;

    /**
     * Creates the shared instance on the first call.
     */
    public static JavascriptBridge sharedBridge() {
        if(sharedBridge == null)
            sharedBridge = new JavascriptBridge();
        return sharedBridge;
    }

    protected JavascriptBridge() { }

    @Override
    public void didExecuteCommand(PagedDocControl ctrl, URL url) {
        String className = url.getHost();
        try {
            // For example, the host "addToCalendar" loads
            // com.altero.pugpig.jsbridge.addToCalendar; the class needs an accessible no-argument
            // constructor.
            JavascriptBridgeInterface bridge = (JavascriptBridgeInterface)Class.forName("com.altero.pugpig.jsbridge."+className).newInstance();
            bridge.didExecuteCommand(ctrl, url);
        }
        catch (ClassNotFoundException e) {
            PPLog.Log("Attempted to run unsupported bridge function: %s", url.toString());
        }
        catch (InstantiationException e) {
            PPLog.Log("Attempted to run unsupported bridge function: %s", url.toString());
        }
        catch (IllegalAccessException e) {
            PPLog.Log("Attempted to run unsupported bridge function: %s", url.toString());
        }

    }

    static Map<String, String>parametersFromURL(URL url) {

        Map<String, String> retVal = new HashMap<String, String>();
        try {
            // If toURI throws, the loop never runs and an empty map is returned.
            Uri uri = Uri.parse(url.toURI().toString());
            for (String name : uri.getQueryParameterNames()) {
                // Names are lowercased with the default locale, so "StartDate" and "startdate"
                // share one entry.
                retVal.put(name.toLowerCase(Locale.getDefault()), uri.getQueryParameter(name));
            }
        } catch (URISyntaxException e) {

        }

        return retVal;
    }
}
