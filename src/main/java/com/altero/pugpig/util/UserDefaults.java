/*
 * Reads and writes typed settings in the app's shared preferences, fetched from
 * Application.preferences() on every call, so the instance holds nothing. Readers take the raw
 * stored value from getAll() and convert between types: numbers, booleans and numeric strings turn
 * into one another, and JSON text becomes a list or a Dictionary. Writers use apply(), which
 * updates the in-memory preferences at once and writes to disk later. A null preferences object or
 * a null key makes every call do nothing, and readers then return false, 0 or null.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * NSUserDefaults over Application.preferences(); no state lives in the instance. Missing keys
 * give false, 0 or null. Lists and Dictionaries are stored as JSON strings.
 */
public class UserDefaults {

    public UserDefaults() {
    }

    private static SharedPreferences preferences() {
        return Application.preferences();
    }

    private static Object valueForKey(String key) {
        SharedPreferences preferences = preferences();
        if (preferences == null || key == null)
            return null;
        // getAll lets a value be read whatever type it was stored as; the typed SharedPreferences
        // getters would throw ClassCastException on a type mismatch.
        Map<String, ?> all = preferences.getAll();
        return all.get(key);
    }

    private static double numberForKey(String key) {
        Object value = valueForKey(key);
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        // Booleans count as 1 or 0, so a flag can also be read as a number.
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        if (value instanceof String) {
            try {
                // Example: a stored " 2.5 " reads as 2.5, while "abc" reads as 0.
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public boolean keyExists(String key) {
        SharedPreferences preferences = preferences();
        return preferences != null && key != null && preferences.contains(key);
    }

    public boolean boolForKey(String key) {
        Object value = valueForKey(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        // Example: "YES" and "true" read as true, "0" and "no" as false, and "2" as true through
        // its numeric value.
        if (value instanceof String)
            return ((String) value).equalsIgnoreCase("true") || ((String) value).equalsIgnoreCase("yes") || numberForKey(key) != 0;
        // Numbers are true when nonzero; a missing key gives 0 and so false.
        return numberForKey(key) != 0;
    }

    public int integerForKey(String key) {
        Object value = valueForKey(key);
        // Numbers use intValue, which keeps the low 32 bits of a long. Strings go through double
        // and are cut toward zero, so "3.9" gives 3.
        return value instanceof Number ? ((Number) value).intValue() : (int) numberForKey(key);
    }

    public float floatForKey(String key) {
        return (float) numberForKey(key);
    }

    public long longForKey(String key) {
        Object value = valueForKey(key);
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                // Strings are parsed as long first so values beyond double's 53-bit precision come
                // back exactly; "3.9" fails that parse and falls back to 3.
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return (long) numberForKey(key);
            }
        }
        return (long) numberForKey(key);
    }

    public String stringForKey(String key) {
        Object value = valueForKey(key);
        return value != null ? value.toString() : null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> stringsForKey(String key) {
        Object value = valueForKey(key);
        // Lists are normally stored as JSON text. Each element is turned into its string form, and
        // null elements are kept.
        if (value instanceof String) {
            ArrayList list = PPJSONSerialization.deserializeArrayList((String) value);
            if (list == null)
                return null;
            ArrayList<String> strings = new ArrayList<>(list.size());
            for (Object o : list)
                strings.add(o != null ? o.toString() : null);
            return strings;
        }
        // A string set stored directly in the preferences comes back from getAll as a Set; its
        // elements are copied into a new list.
        if (value instanceof Collection)
            return new ArrayList<>((Collection<String>) value);
        return null;
    }

    public Dictionary dictionaryForKey(String key) {
        Object value = valueForKey(key);
        // Only JSON text is read; anything else stored under the key gives null.
        return value instanceof String ? PPJSONSerialization.deserializeDictionary((String) value) : null;
    }

    public void remove(String key) {
        SharedPreferences preferences = preferences();
        if (preferences != null && key != null)
            preferences.edit().remove(key).apply();
    }

    public void setBool(boolean value, String key) {
        SharedPreferences preferences = preferences();
        if (preferences != null && key != null)
            preferences.edit().putBoolean(key, value).apply();
    }

    public void setInteger(int value, String key) {
        SharedPreferences preferences = preferences();
        if (preferences != null && key != null)
            preferences.edit().putInt(key, value).apply();
    }

    public void setFloat(float value, String key) {
        SharedPreferences preferences = preferences();
        if (preferences != null && key != null)
            preferences.edit().putFloat(key, value).apply();
    }

    public void setLong(long value, String key) {
        SharedPreferences preferences = preferences();
        if (preferences != null && key != null)
            preferences.edit().putLong(key, value).apply();
    }

    /**
     * Strings and numbers are stored as themselves, lists and Dictionaries as JSON; null removes
     * the key.
     */
    public void setObject(Object value, String key) {
        SharedPreferences preferences = preferences();
        if (preferences == null || key == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        // Each branch picks the narrowest preferences type: Short and Byte widen to int, and
        // Double is narrowed to float, which loses precision beyond float.
        if (value == null)
            editor.remove(key);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            editor.putInt(key, ((Number) value).intValue());
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Float || value instanceof Double)
            editor.putFloat(key, ((Number) value).floatValue());
        else if (value instanceof Dictionary || value instanceof ArrayList)
            editor.putString(key, PPJSONSerialization.serialize(value));
        else
            editor.putString(key, value.toString());
        // One apply writes the single change chosen above.
        editor.apply();
    }

    /**
     * Writes pending changes to disk.
     */
    public void synchronize() {
        SharedPreferences preferences = preferences();
        // commit() runs synchronously, unlike the apply() used by the setters, so this call can
        // block the calling thread.
        if (preferences != null)
            preferences.edit().commit();
    }
}
