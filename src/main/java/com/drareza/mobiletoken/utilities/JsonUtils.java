/*
 * Null-safe readers for org.json values: each getter checks the key, catches JSONException, logs
 * at info level and returns a fixed fallback instead of throwing. The fallback is an empty string,
 * -1, false or null depending on the type, so callers cannot tell a stored -1 or false from a
 * missing field.
 */
package com.drareza.mobiletoken.utilities;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    // Use this class to read JSON objects

    private static final String TAG = JsonUtils.class.getSimpleName();

    public JsonUtils() {}

    public static JSONArray array(String json) {
        try {
            // Returns null when the text does not parse as an array, so callers must check the
            // result.
            return new JSONArray(json);
        } catch (JSONException e) {
            Log.i(TAG, json + " is not a JSON Array");
            return null;
        }
    }

    public static String getString(JSONObject object, String field) {
        if (object.has(field)) {
            try {
                // Non-string values such as numbers come back in their text form, so 42 becomes
                // "42".
                return object.getString(field);
            } catch (JSONException e) {
                Log.i(TAG, "Field " + field + " is not present in " + object.toString());
            }
        }
        return "";
    }

    public static Integer getInt(JSONObject object, String field) {
        if (object.has(field)) {
            try {
                // Strings that hold a number are converted. A value that cannot be read as an int
                // falls back to -1.
                return object.getInt(field);
            } catch (JSONException e) {
                Log.i(TAG, "Field " + field + " is not present in " + object.toString());
            }
        }
        return -1;
    }

    public static long getLong(JSONObject object, String field) {
        if (object.has(field)) {
            try {
                return object.getLong(field);
            } catch (JSONException e) {
                Log.i(TAG, "Field " + field + " is not present in " + object.toString());
            }
        }
        return -1;
    }


    public static Boolean getBoolean(JSONObject object, String field) {
        if (object.has(field)) {
            try {
                return object.getBoolean(field);
            } catch (JSONException e) {
                Log.i(TAG, "Field " + field + " is not present in " + object.toString());
            }
        }
        return false;
    }

    public static JSONObject getObject(JSONObject object, String field) {
        if (object.has(field)) {
            try {
                return object.getJSONObject(field);
            } catch (JSONException e) {
                Log.i(TAG, "Field " + field + " is not present in " + object.toString());
            }
        }
        return null;
    }

    public static JSONArray getArray(JSONObject object, String key) {
        if (object.has(key)) {
            try {
                return object.getJSONArray(key);
            } catch (JSONException e) {
                Log.i(TAG, "Field " + key + " is not present in " + object.toString());
            }
        }
        return null;
    }

    /**
     * An index outside the array and an element that is not an object both give null.
     */
    public static JSONObject getObject(JSONArray array, int index) {
        try {
            return array.getJSONObject(index);
        } catch (JSONException e) {
            Log.i(TAG, "There's no object in " + array.toString() + " at index " + index);
        }
        return null;
    }

}
