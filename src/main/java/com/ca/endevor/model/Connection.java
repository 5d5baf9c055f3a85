/*
 * Sends each repository action as one HTTP request to the base URL plus the action name, with the
 * user and the non-null parameters in the query string, and returns the reply text. Server error
 * replies and transport failures both become an EndevorException whose message is meant for the
 * user. The rows helper splits a reply into its non-empty lines for the jobs and the project to
 * parse.
 */
package com.ca.endevor.model;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/** A repository connection: each action is one HTTP call to the repository server */
public class Connection {
    private final String name;
    private final String url;
    private final String user;

    public Connection(String name, String url, String user) {
        this.name = name;
        // The trailing slash lets call append the action name directly: a base ending in api
        // becomes api/, and LIST is then requested at api/LIST.
        this.url = url.endsWith("/") ? url : url + "/";
        this.user = user == null ? "" : user;
    }

    public String getConnectionName() { return name; }
    public String getUser() { return user; }

    /** GET when body is null, else POST of the body; returns the reply */
    public String call(String action, Map<String, String> params, String body) throws EndevorException {
        StringBuilder q = new StringBuilder(url + action + "?user=" + URLEncoder.encode(user, UTF_8));
        if (params != null) {
            params.forEach((k, v) -> {
                // The user always comes from the connection; a "user" entry in params is dropped,
                // as are null values.
                if (v != null && !k.equals("user")) {
                    q.append('&').append(k).append('=').append(URLEncoder.encode(v, UTF_8));
                }
            });
        }
        try {
            HttpURLConnection con = (HttpURLConnection) URI.create(q.toString()).toURL().openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(120000);
            if (body != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(UTF_8));
                }
            }
            int code = con.getResponseCode();
            String reply = "";
            try (InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream()) {
                reply = in == null ? "" : new String(in.readAllBytes(), UTF_8);
            }
            if (code >= 400) {
                // the server's one-line reason
                reply = reply.strip().split("\r?\n")[0];
                throw new EndevorException(reply.isEmpty() ? action + " failed: HTTP " + code : reply, null);
            }
            return reply;
        } catch (IOException | IllegalArgumentException e) {
            throw new EndevorException("Repository " + name + " cannot be reached: " + e.getMessage(), e);
        }
    }

    /** The non-empty lines of a reply */
    public static List<String> rows(String reply) {
        return reply.lines().filter(l -> !l.isEmpty()).toList();
    }
}
