/*
 * Converts between JSON text and the app's Dictionary and ArrayList containers by walking the
 * structure recursively in both directions. serialize picks a branch by the top-level type. The
 * private helpers call each other, so nested lists and dictionaries at any depth become JSONArray
 * and JSONObject and back; other values pass to or from org.json unchanged. The deserialize
 * methods catch any parse failure, log it and return null, so callers get null both for null input
 * and for malformed text. No state is kept between calls.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPJSONSerialization {
    /**
     * Only a Dictionary or an ArrayList at top level is accepted; anything else, including null,
     * is logged and yields null instead of JSON text.
     */
    public static String serialize(Object object) {
        if (object instanceof Dictionary)
            return jsonObjectFromDictionary((Dictionary)object).toString();
        if (object instanceof ArrayList)
            return jsonArrayFromArrayList((ArrayList)object).toString();
        PPLog.Log("JSON serialize does not support this object type: %s",
            object == null ? "NULL" : object.getClass());
        return null;
    }

    public static ArrayList deserializeArrayList(String string) {
        ArrayList result = null;

        // A null string skips parsing and returns null without logging; object text such as "{}"
        // makes the JSONArray constructor throw, and that is logged below.
        try {
            if (string != null)
                result = arrayListFromJsonArray(new JSONArray(string));
        }
        catch (Exception e) {
            PPLog.Log("JSON deserialise arraylist error: %s", e.getMessage());
        }

        return result;
    }

    public static Dictionary deserializeDictionary(String string) {
        Dictionary result = null;

        try {
            if (string != null)
                result = dictionaryFromJsonObject(new JSONObject(string));
        }
        catch (Exception e) {
            PPLog.Log("JSON deserialise dictionary error: %s", e.getMessage());
        }

        return result;
    }

    /**
     * Each value is converted by type: a JSONArray becomes an ArrayList and a JSONObject becomes a
     * Dictionary. Any other value, such as a string, number, boolean or JSONObject.NULL, is stored
     * as org.json returned it.
     */
    private static Dictionary dictionaryFromJsonObject(JSONObject jsonObject)
            throws JSONException {
        Dictionary result = new Dictionary();
        Iterator keys = jsonObject.keys();

        while (keys.hasNext()) {
            Object key = keys.next();
            Object value = jsonObject.get((String)key);

            if (value instanceof JSONArray) {
                result.setObject(arrayListFromJsonArray((JSONArray)value), (String)key);
            }
            else if (value instanceof JSONObject) {
                result.setObject(dictionaryFromJsonObject((JSONObject)value), (String)key);
            }
            else {
                result.setObject(value, (String)key);
            }
        }

        return result;
    }

    /**
     * A put failure for one key is logged and only that key is left out, so the returned object
     * can be partial instead of the whole call failing.
     */
    private static JSONObject jsonObjectFromDictionary(Dictionary dictionary) {
        JSONObject jsonObject = new JSONObject();

        for (String key : dictionary.allKeys()) {
            Object value = dictionary.objectForKey(key);

            try {
                if (value instanceof ArrayList)
                    jsonObject.put(key, jsonArrayFromArrayList((ArrayList)value));
                else if (value instanceof Dictionary)
                    jsonObject.put(key, jsonObjectFromDictionary((Dictionary)value));
                else
                    jsonObject.put(key, value);
            }
            catch (JSONException e) {
                PPLog.Log("JSON object mapping error: %s", e.getMessage());
            }
        }

        return jsonObject;
    }

    /**
     * Elements keep their index order, and a JSONException from get aborts the whole conversion up
     * to the public deserialize method that catches it.
     */
    private static ArrayList arrayListFromJsonArray(JSONArray jsonArray)
            throws JSONException {
        ArrayList result = new ArrayList();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);

            if (value instanceof JSONArray) {
                result.add(arrayListFromJsonArray((JSONArray) value));
            }
            else if (value instanceof JSONObject) {
                result.add(dictionaryFromJsonObject((JSONObject) value));
            }
            else {
                result.add(value);
            }
        }

        return result;
    }

    /**
     * Elements that are neither ArrayList nor Dictionary go to JSONArray.put unchanged; unlike
     * jsonObjectFromDictionary, no exception is caught here.
     */
    private static JSONArray jsonArrayFromArrayList(ArrayList arrayList) {
        JSONArray jsonArray = new JSONArray();
        Iterator i = arrayList.iterator();

        while (i.hasNext()) {
            Object value = i.next();

            if (value instanceof ArrayList) {
                jsonArray.put(jsonArrayFromArrayList((ArrayList)value));
            }
            else if (value instanceof Dictionary) {
                jsonArray.put(jsonObjectFromDictionary((Dictionary) value));
            }
            else {
                jsonArray.put(value);
            }
        }

        return jsonArray;
    }
}
