/*
 * Removes the element at an index from a JSONArray; an out-of-range index leaves the array
 * untouched.
 */
package com.altero.pugpig.util;

import android.os.Build;

import org.json.JSONArray;

public class PPJSONUtils {

    public static JSONArray removeArrayItem(JSONArray jsonArray, int i) {
        if (i >= 0 && i < jsonArray.length()) {
            // JSONArray.remove only exists from KitKat, so older devices get a filtered copy and
            // the input stays unchanged; callers must use the return value.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                JSONArray array = new JSONArray();

                for (int j = 0; j < jsonArray.length(); j++) {
                    if (j != i) {
                        try {
                            array.put(jsonArray.get(j));
                        } catch (Exception e) {
                            PPLog.Log("Failed to retrieve item from array (%d)", j);
                        }
                    }
                }

                return array;
            }
            else {
                jsonArray.remove(i);
            }
        }

        return jsonArray;
    }
}
