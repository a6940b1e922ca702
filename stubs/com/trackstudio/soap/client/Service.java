package com.trackstudio.soap.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the tracker's SOAP client: each call posts its arguments, one URL-encoded line
 * each, to url/operation on the tracker stand-in (gran.trackstudio.TrackerServer) and reads its
 * answer lines back. A refused call or a failed connection throws.
 */
abstract class Service {
    private final String url;

    Service(String url) {
        this.url = url;
    }

    String[] call(String operation, String... args) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + operation).openConnection();
        connection.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        for (String arg : args) {
            body.append(arg == null ? "" : URLEncoder.encode(arg, StandardCharsets.UTF_8)).append('\n');
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!ok) {
                throw new IOException(operation + " refused: " + connection.getResponseCode() + " " + text);
            }
            String[] lines = text.isEmpty() ? new String[0] : text.split("\n");
            for (int i = 0; i < lines.length; i++) {
                lines[i] = URLDecoder.decode(lines[i], StandardCharsets.UTF_8);
            }
            return lines;
        }
    }

    /** Each answer line of a bean list holds the id, a tab and the name. */
    static String[] bean(String line) {
        return line.split("\t", 2);
    }
}
