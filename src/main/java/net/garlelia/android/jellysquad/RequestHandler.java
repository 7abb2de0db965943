/*
 * Performs blocking HTTP requests and returns the response body as a string. httpGet returns every
 * line of a 200 response joined without line breaks, or an empty string for any other status.
 * httpPost form-encodes a JSONObject through buildQuery, sends it as the request body and returns
 * only the first response line, or null for any other status. I/O errors are not caught here and
 * reach the caller.
 */
package net.garlelia.android.jellysquad;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHandler {

    public static String httpGet(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        int responseCode=conn.getResponseCode();
        Log.d("RequestHandler","Response Code :: "+responseCode);
        if (responseCode == HttpURLConnection.HTTP_OK) { // connection ok
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            // readLine strips line terminators, so a multi-line body comes back as one joined
            // string.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            return response.toString();
        }
        return "";
    }


    /**
     * Builds a form-urlencoded body in the JSONObject's key order. Each key and each value's
     * toString are UTF-8 encoded and written as key=value, with "&" between pairs. For
     * {"gamecode":"3","gamemode":"1"} the result is gamecode=3&gamemode=1, and an empty object
     * gives "".
     */
    private static String buildQuery(JSONObject _params) throws UnsupportedEncodingException, JSONException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator<String> iter = _params.keys();

        while (iter.hasNext()) {
            String key = iter.next();
            Object value = _params.get(key);

            // The separator goes before every pair except the first, so there is no leading or
            // trailing "&".
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return result.toString();
    }


    public static String httpPost(String urlString, JSONObject params) throws IOException, JSONException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // Connecting and reading each time out after 20000 ms and then throw an IOException to the
        // caller.
        conn.setReadTimeout(20000);
        conn.setConnectTimeout(20000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        //build PoST parameters
        OutputStream os = conn.getOutputStream();

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(buildQuery(params));
        writer.flush();
        writer.close();
        // The body must be fully written and the stream closed before getResponseCode, which
        // completes the request.
        os.close();

        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer response = new StringBuffer("");
            // only the first line of the response is read
            String buffer = in.readLine();
            if (buffer != null) {
                response.append(buffer);
            }
            in.close();
            return response.toString();
        }

        // A non-200 status gives null here, unlike the empty string from httpGet.
        return null;
    }
}
