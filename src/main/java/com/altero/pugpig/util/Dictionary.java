/*
 * Keeps keyed values in a HashMap, with typed getters that coerce between Boolean, Number and
 * String, and saves or loads the whole object with Java serialization. Factory methods build
 * filled instances. setObject keeps the rule that a null value removes its key instead of being
 * stored. map() hands out the live HashMap, so writes through it skip that rule.
 */
package com.altero.pugpig.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A String to Object map (NSMutableDictionary). Missing keys give null, or 0/false from the typed
 * getters. Files are written with Java serialization, so Long, Date, URL and nested Dictionary
 * values come back as they went in.
 */
public class Dictionary implements Serializable {
    /**
     * Files hold this serialized class, so a changed serialVersionUID or field layout makes
     * earlier files unreadable, and withContentsOfFile then returns null.
     */
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> map = new HashMap<>();

    public Dictionary() {
    }

    public static Dictionary withObject(Object value, String key) {
        Dictionary dictionary = new Dictionary();
        dictionary.setObject(value, key);
        return dictionary;
    }

    /**
     * Takes value, key, value, key...; a pair with a null key or value is skipped.
     */
    public static Dictionary withObjectsAndKeys(Object... valuesAndKeys) {
        Dictionary dictionary = new Dictionary();
        if (valuesAndKeys != null) {
            // The i + 1 < length test drops an odd trailing value that has no key: ("a", "k1",
            // "b") stores only k1 → "a". Keys go through toString, so non-String keys are
            // accepted.
            for (int i = 0; i + 1 < valuesAndKeys.length; i += 2) {
                Object key = valuesAndKeys[i + 1];
                if (key != null)
                    dictionary.setObject(valuesAndKeys[i], key.toString());
            }
        }
        return dictionary;
    }

    /**
     * Null for a missing or unreadable file, or one that holds something else.
     */
    public static Dictionary withContentsOfFile(String path) {
        if (path == null)
            return null;
        File file = new File(path);
        if (!file.isFile())
            return null;
        // Any failure is logged and turned into null, including a corrupt stream or a class that
        // cannot be found.
        try (ObjectInputStream input = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            Object object = input.readObject();
            return object instanceof Dictionary ? (Dictionary) object : null;
        } catch (Exception e) {
            PPLog.Log("Dictionary: cannot read %s: %s", path, e);
            return null;
        }
    }

    public boolean writeToFile(String path) {
        if (path == null)
            return false;
        // Every value, nested ones included, must be Serializable. Otherwise writeObject throws
        // and false is returned.
        try (ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path), 8192))) {
            output.writeObject(this);
            return true;
        } catch (Exception e) {
            PPLog.Log("Dictionary: cannot write %s: %s", path, e);
            return false;
        }
    }

    /**
     * The live backing map: writes through it change the dictionary.
     */
    public HashMap<String, Object> map() {
        return map;
    }

    public int count() {
        return map.size();
    }

    /**
     * A copy, so keys may be removed while looping over it.
     */
    public ArrayList<String> allKeys() {
        return new ArrayList<>(map.keySet());
    }

    public Object objectForKey(String key) {
        return map.get(key);
    }

    public Object objectForCaseInsensitiveStringKey(String key) {
        // Tries an exact match first. A key that differs only in case is then found by a linear
        // scan. When several keys match, HashMap iteration order decides which one wins.
        Object value = map.get(key);
        if (value != null || key == null)
            return value;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (key.equalsIgnoreCase(entry.getKey()))
                return entry.getValue();
        }
        return null;
    }

    /**
     * A null value removes the key.
     */
    public void setObject(Object value, String key) {
        if (value == null)
            map.remove(key);
        else
            map.put(key, value);
    }

    public void removeObjectForKey(String key) {
        map.remove(key);
    }

    public void addEntriesFromDictionary(Dictionary other) {
        // Entries from other overwrite equal keys here. Merging a dictionary into itself is
        // skipped, since it would change nothing.
        if (other != null && other != this)
            map.putAll(other.map);
    }

    public String stringForKey(String key) {
        Object value = map.get(key);
        return value != null ? value.toString() : null;
    }

    /**
     * Examples: "YES" → true, "2" → true, "0.0" → false, "no" → false (through
     * NumberFormatException). A missing key or any other type gives false.
     */
    public boolean boolForKey(String key) {
        Object value = map.get(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
                return true;
            try {
                return Double.parseDouble(s) != 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public int integerForKey(String key) {
        // The cast truncates toward zero ("3.9" → 3, -2.5 → -2). Values outside the int range
        // saturate at Integer.MIN_VALUE or MAX_VALUE.
        return (int) doubleForKey(key);
    }

    public float floatForKey(String key) {
        return (float) doubleForKey(key);
    }

    private double doubleForKey(String key) {
        Object value = map.get(key);
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        if (value instanceof String) {
            try {
                // The string is trimmed before parsing. Text that is not a number, such as "abc",
                // gives 0, the same as a missing key.
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public void setBool(boolean value, String key) {
        map.put(key, value);
    }

    public void setInteger(int value, String key) {
        map.put(key, value);
    }

    public void setFloat(float value, String key) {
        map.put(key, value);
    }

    /**
     * Stores the URL itself (URL is Serializable); objectForKey gives it back as a URL.
     */
    public void setURLString(URL url, String key) {
        setObject(url, key);
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash depend only on the entries, so two dictionaries filled in a different
        // order are equal.
        return other instanceof Dictionary && map.equals(((Dictionary) other).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
