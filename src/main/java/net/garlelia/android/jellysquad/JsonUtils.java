/*
 * Wraps org.json accessors so that JSON errors are swallowed instead of thrown. A failed lookup
 * returns null for objects and strings, or fallbackInt for integers, and toJsonPair returns an
 * object without the pair if put fails.
 */
package net.garlelia.android.jellysquad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Lectura de JSON que devuelve valores por defecto en vez de lanzar excepciones. */
public class JsonUtils
{
    /**
     * Sentinel returned by optInt on failure; a stored value equal to it cannot be told apart from
     * a missing key.
     */
    public static int fallbackInt = Integer.MIN_VALUE+1;

    public static JSONObject toJsonPair(String key, String value) {
        JSONObject jsonobj = new JSONObject();
        try { jsonobj.put(key, value); }
        catch (JSONException e) {};
        return jsonobj;
    }
    public static JSONObject getObjectAt(JSONArray jsonarray, int pos) {
        JSONObject jsonobj = null;
        // An out-of-range position or an element that is not an object yields null.
        try { jsonobj = jsonarray.getJSONObject(pos); }
        catch (JSONException e) {};
        return jsonobj;
    }
    public static int optInt(JSONObject jsonobj, String key) {
        int i = fallbackInt;
        try { i = jsonobj.getInt(key); }
        catch (JSONException e) {};
        return i;
    }
    public static String getStringAt(JSONArray jsonarray, int pos, String key) {
        String s = null;
        // A failure at either step, missing element or missing key, yields null.
        try { s = jsonarray.getJSONObject(pos).getString(key); }
        catch (JSONException e) {};
        return s;
    }
    public static String optString(JSONObject jsonobj, String key) {
        String s = null;
        try { s = jsonobj.getString(key); }
        catch (JSONException e) {};
        return s;
    }

}
