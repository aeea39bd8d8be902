package org.torravan.dimaseaikidsparent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Authed HTTP helper: runs network calls off the UI thread and delivers
 *  (httpCode, body) on the UI thread.
 *  httpCode is -1 if no response code was received (offline / bad URL). */
public final class Api {

    public interface Cb { void onResult(int code, String body); }

    private Api() {}

    /** Authed GET to server+path (e.g. "/kids-api/apps"). */
    public static void get(Context ctx, String path, Cb cb) { call(ctx, "GET", path, null, cb); }

    /** Authed POST of a JSON body to server+path. */
    public static void post(Context ctx, String path, String jsonBody, Cb cb) {
        call(ctx, "POST", path, jsonBody, cb);
    }

    /** Authed DELETE to server+path. */
    public static void delete(Context ctx, String path, Cb cb) { call(ctx, "DELETE", path, null, cb); }

    private static void call(final Context ctx, final String method, final String path, final String jsonBody, final Cb cb) {
        callFull(ctx, method, Prefs.serverBase(ctx) + path, jsonBody, true, cb);
    }

    /** Unauthenticated POST to a FULL URL: no Bearer token is attached even
     *  if one is saved. Same 25s timeout + main-thread callback as the authed call(). */
    public static void postNoAuth(final Context ctx, final String fullUrl, final String jsonBody, final Cb cb) {
        callFull(ctx, "POST", fullUrl, jsonBody, false, cb);
    }

    private static void callFull(final Context ctx, final String method, final String fullUrl, final String jsonBody, final boolean withAuth, final Cb cb) {
        // Read the token on the calling thread, before the worker starts. An empty token, or
        // withAuth false, means no Authorization header is sent.
        final String token = withAuth ? Prefs.sanitizeToken(Prefs.token(ctx)) : "";
        // Results are posted to the main looper, so cb always runs on the UI thread whichever
        // thread called in.
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int code = -1;
            String body = "";
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(fullUrl).openConnection();
                c.setRequestMethod(method);
                c.setConnectTimeout(15000);
                c.setReadTimeout(25000);
                c.setRequestProperty("Accept", "application/json");
                if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
                if ("POST".equals(method)) {
                    // A null jsonBody is sent as an empty POST body.
                    byte[] payload = (jsonBody == null ? "" : jsonBody).getBytes("UTF-8");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream os = c.getOutputStream()) { os.write(payload); }
                }
                code = c.getResponseCode();
                // For 4xx/5xx the body is on the error stream, and getInputStream would throw
                // instead. getErrorStream can return null, so no body is read then.
                InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
                if (is != null) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder(); String line;
                    while ((line = r.readLine()) != null) sb.append(line).append('\n');
                    body = sb.toString();
                }
            } catch (Exception e) {
                // The code stays -1 if the failure came before a response code. If reading failed
                // after it, the real code is kept, paired with the exception text as body.
                body = e.getClass().getSimpleName() + ": " + e.getMessage();
            } finally {
                if (c != null) c.disconnect();
            }
            // Copies must be effectively final to be captured by the lambda.
            final int fc = code; final String fb = body;
            h.post(() -> cb.onResult(fc, fb));
        }).start();
    }
}
