/*
 * Sends a list of name/value pairs as a URL-encoded form in an HTTP POST and logs the response
 * code. The constructor fixes a base URL, and each webPost call appends its method string to that
 * URL. Errors are caught and logged, so the caller never sees one.
 */
package com.torsaria.referrer;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Posts form parameters to a web service at a base URL.
 */
public class RestWebServiceClient {

    /**
     * Base address that webPost joins to its method by plain concatenation, so any '/' between the
     * two must be in one of them.
     */
    private final String url;

    public RestWebServiceClient(String url) {
        this.url = url;
    }

    /**
     * Sends the pairs, form-url-encoded, as an HTTP POST to the base URL with method appended.
     * A failure is logged, not thrown.
     */
    public void webPost(String method, List<BasicNameValuePair> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (BasicNameValuePair pair : params) {
                // Puts '&' only between pairs, so pairs (a, 1) and (b, x y) give "a=1&b=x+y", and
                // an empty list sends an empty body.
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url + method).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // getResponseCode waits for the server's reply, so the request is complete once this
            // logs.
            Log.i("RestWebServiceClient", "webPost : " + url + method + " " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception ex) {
            Log.e("RestWebServiceClient", "webPost : " + url + method, ex);
        }
    }
}
