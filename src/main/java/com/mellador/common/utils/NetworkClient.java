/*
 * One shared client reads a URL's whole response body into memory and decodes it as UTF-8 text;
 * any failure gives an empty string instead of an exception.
 */
package com.mellador.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetworkClient {
    private static final NetworkClient INSTANCE = new NetworkClient();

    public static NetworkClient getInstance() {
        return INSTANCE;
    }

    /**
     * HTTP GET of url; returns the body text, or "" when the request fails.
     */
    public String get(String url) {
        try (InputStream in = new URL(url).openConnection().getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 only at the end of the stream, and each pass appends just the n
            // bytes that were actually read.
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any exception is printed and swallowed, including an HTTP error status that
            // getInputStream reports as an IOException.
            e.printStackTrace();
        }
        return "";
    }
}
