/*
 * Parses an XML property list fetched from a URL into plain Java values. A dict becomes a
 * Dictionary, an array an ArrayList, string and date a String, integer an Integer, real a Float,
 * true and false a Boolean, and data a decoded byte array. Parsing walks the DOM recursively from
 * the plist root, with plistObject dispatching on the element name and the dict and array helpers
 * calling back into it. The keys stack tracks the dict keys being read, so reportParsingError can
 * send the key path of an error to analytics with the exception.
 */
package com.altero.pugpig.util;

import android.util.Base64;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import org.w3c.dom.Node;

public final class PropertyList {
    /**
     * Holds the keys of dict entries whose values are still being parsed, innermost last; a key is
     * pushed when read and popped once its value is stored.
     */
    private Stack<String> keys = new Stack<>();

    /**
     * Only withContentsOfURL creates instances, so each parse gets a fresh keys stack.
     */
    private PropertyList() {
    }

    public static Object withContentsOfURL(URL url) {
        byte[] bdata = DataUtils.dataWithContentsOfURL(url);
        // A failed download is logged and returns null; a file that parses to nothing returns null
        // after an analytics report.
        if (bdata != null)
            return new PropertyList().parse(bdata);

        PPLog.Log("The property file %s is empty? Please check that your file is a valid plist.", url.getPath());
        return null;
    }

    private Object parse(byte[] bdata) {
        XMLDOMParser parser = new XMLDOMParser(bdata);
        Object result = plistRoot(parser.nodeFromQuery("/plist"));
        if (result == null)
            reportParsingError(new RuntimeException("The property file could not be parsed."));
        return result;
    }

    private Object plistRoot(Node plist) {
        // Returns the first child that yields a value; text nodes such as whitespace between tags
        // give null from plistObject and are skipped.
        if (plist != null && plist.getNodeType() == Node.ELEMENT_NODE && plist.getNodeName().equals("plist")) {
            Node child = plist.getFirstChild();
            while (child != null) {
                Object result = plistObject(child);
                if (result != null)
                    return result;
                child = child.getNextSibling();
            }
        }
        return null;
    }

    private Object plistObject(Node child) {
        Object result = null;

        if (child != null && child.getNodeType() == Node.ELEMENT_NODE) {
            String objectType = child.getNodeName();
            // The text is read for every element, including dict and array, though only the scalar
            // cases use it.
            String plainText = child.getTextContent();
            switch (objectType) {
                case "dict":
                    result = plistDict(child);
                    break;
                case "array":
                    result = plistArray(child);
                    break;
                case "string":
                    // fallthrough.
                case "date":
                    result = plainText;
                    break;
                case "integer":
                    try {
                        result = Integer.parseInt(plainText);
                    } catch (Exception e) {
                        reportParsingError(e);
                        // A malformed number is reported and replaced by 0, so the rest of the
                        // file still parses.
                        result = 0;
                    }
                    break;
                case "real": {
                    try {
                        result = Float.parseFloat(plainText);
                    } catch (Exception e) {
                        reportParsingError(e);
                        result = 0.0f;
                    }
                    break;
                }
                case "true":
                    result = true;
                    break;
                case "false":
                    result = false;
                    break;
                case "data":
                    // Whitespace, including the line breaks of formatted files, is stripped before
                    // Base64 decoding.
                    result = Base64.decode(plainText.replaceAll("\\s+",""),Base64.DEFAULT);
                    break;
                // Unknown element names keep their text as a String instead of failing the parse.
                default:
                    result = plainText;
                    PPLog.Log("plistObject type '%s' was not recognised! Returning the text as is: %s", objectType, result);
                    break;
            }
        }

        return result;
    }

    private ArrayList plistArray(Node array) {
        ArrayList result = new ArrayList();
        Node child = array.getFirstChild();
        while (child != null) {
            Object obj = plistObject(child);
            // Nulls from non-element children are dropped, so the list holds only parsed values.
            if (obj != null) {
                result.add(obj);
            }
            child = child.getNextSibling();
        }
        return result;
    }

    private Dictionary plistDict(Node dict) {
        ArrayList entries = new ArrayList();
        String lastKey = null;
        Node child = dict != null ? dict.getFirstChild() : null;
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Object object = null;
                // A key element is taken as a key only when none is pending; any element read
                // while a key is pending is parsed as that key's value.
                if (lastKey == null && child.getNodeName().equals("key")) {
                    lastKey = child.getTextContent();
                    keys.push(lastKey);
                    object = null;
                } else {
                    object = plistObject(child);
                }

                // A value with no pending key is parsed and discarded. Entries go in value first,
                // then key, so <key>a</key><integer>1</integer> appends 1 and then "a".
                if (lastKey != null && object != null) {
                    entries.add(object);
                    entries.add(lastKey);
                    // Popping here leaves only keys of unfinished entries on the stack, so an
                    // error inside a nested dict reports the chain, for example [outer, inner].
                    keys.pop();
                    lastKey = null;
                }
            }

            child = child.getNextSibling();
        }
        return Dictionary.withObjectsAndKeys(entries.toArray());
    }

    private void reportParsingError(Exception e) {
        // The key path is appended in Stack's toString form after a space, for example "...
        // [settings, colour]".
        String eMessage = (e != null ? e.toString() : "") + " " + keys.toString();
        KGAnalyticsManager.sharedInstance().trackDeveloperEvent(eMessage);
    }
}
