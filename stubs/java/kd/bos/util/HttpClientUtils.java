/*
 * Stand-in for the host's kd.bos.util.HttpClientUtils: real HTTP calls over java.net (GET with query
 * parameters, form POST, JSON POST) with headers and timeouts; returns the response body.
 */
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

public class HttpClientUtils {

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;
    private static final String JSON_TYPE = "application/json;charset=UTF-8";
    private static final String FORM_TYPE = "application/x-www-form-urlencoded;charset=UTF-8";

    private HttpClientUtils() {
    }

    public static String get(String url, Map<String, String> headers, Map<String, Object> params) {
        String query = encode(params);
        String target = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        try {
            return send("GET", target, headers, null, null, CONNECT_TIMEOUT, READ_TIMEOUT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String post(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        return send("POST", url, headers, FORM_TYPE, encode(params), CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> params) throws IOException {
        return postjson(url, headers, params == null ? "{}" : JSON.toJSONString(params));
    }

    public static String postjson(String url, Map<String, String> headers, String json) throws IOException {
        return postjson(url, headers, json, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    public static String postjson(String url, Map<String, String> headers, String json,
                                  int connectTimeout, int readTimeout) throws IOException {
        return send("POST", url, headers, JSON_TYPE, json, connectTimeout, readTimeout);
    }

    private static String send(String method, String url, Map<String, String> headers, String contentType,
                               String body, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod(method);
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);
            if (contentType != null) {
                con.setRequestProperty("Content-Type", contentType);
            }
            if (headers != null) {
                headers.forEach(con::setRequestProperty);
            }
            if (body != null) {
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = con.getResponseCode();
            String text = read(status >= 400 ? con.getErrorStream() : con.getInputStream());
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url + ": " + text);
            }
            return text;
        } finally {
            con.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static String encode(Map<String, Object> params) {
        StringJoiner joiner = new StringJoiner("&");
        if (params != null) {
            params.forEach((key, value) -> joiner.add(URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(value == null ? "" : String.valueOf(value), StandardCharsets.UTF_8)));
        }
        return joiner.toString();
    }
}
