/*
 * Drives a cookie-based web session against one fixed origin. Each request is built from ORIGIN
 * plus a checked path and sends the stored cookies and the CSRF token. Cookies from the response
 * are stored back, and the body is returned as text. Sign-in methods load an HTML page first so
 * tokenFrom can scrape the token that later calls carry, then set the authenticated and mfaPending
 * flags. Other calls pass HTML to CustomerParser or HistoryParser, or pull a JSON array from an
 * inline script into a short-lived cache. request, tokenFrom, clear, uploadAvatar and catalogue
 * all lock on the instance.
 */
package net.garberex.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Calls the service's JSON endpoints with strict origin/path validation and HTML CSRF extraction. */
public final class ApiClient {
    public static final String ORIGIN = System.getProperty("garberex.origin", "https://app.example");
    /**
     * Accepts only cookies from the server that set them. The null store gives the manager its
     * default in-memory store, so cookies last only as long as this object.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    /**
     * Empty means no token yet, and then request sends no X-CSRF-Token header; each successful
     * tokenFrom call replaces it.
     */
    private String csrf = "";
    /**
     * Holds each service's catalogue as JSON text, with the elapsed-realtime moment it was fetched
     * kept in catalogueTimes under the same key.
     */
    private final HashMap<String, String> catalogues = new HashMap<>();
    private final HashMap<String, Long> catalogueTimes = new HashMap<>();
    /**
     * Set by the sign-in methods; request clears authenticated on any 401, and catalogue uses its
     * cache only while authenticated is true.
     */
    public boolean authenticated = false, mfaPending = false;

    /**
     * Returns to a signed-out state by dropping cookies, the cached catalogues and the token, so
     * the next sign-in must start by loading a page for a new token.
     */
    public synchronized void clear() { cookies.getCookieStore().removeAll(); catalogues.clear(); catalogueTimes.clear(); csrf = ""; authenticated = false; mfaPending = false; }

    /**
     * Redirects are not followed and are turned into errors, so a session that the server bounces
     * to another page surfaces as an exception, not as that page's HTML.
     */
    public synchronized String request(String method, String path, JSONObject body) throws Exception {
        // The path must be absolute on ORIGIN. A leading "//" would be read as a host, and CR or
        // LF could split header lines. For example, "/api/notifications" passes but
        // "//other.host/x" is rejected.
        if (!path.startsWith("/") || path.startsWith("//") || path.contains("\r") || path.contains("\n")) throw new IOException("Invalid request path");
        URI uri = URI.create(ORIGIN + path);
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(45000); c.setInstanceFollowRedirects(false); c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json, text/html"); c.setRequestProperty("User-Agent", "App-Android/0.1");
        // Copies the cookies stored for this URI into request headers, one header per name
        // returned by the manager.
        for (Map.Entry<String, List<String>> e : cookies.get(uri, Collections.emptyMap()).entrySet()) c.setRequestProperty(e.getKey(), String.join("; ", e.getValue()));
        if (!csrf.isEmpty()) c.setRequestProperty("X-CSRF-Token", csrf);
        try {
            // The body is encoded once as UTF-8 and written before getResponseCode, which is the
            // call that sends the request and waits for the reply.
            if (body != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); byte[] b = body.toString().getBytes(StandardCharsets.UTF_8); try (OutputStream os = c.getOutputStream()) { os.write(b); } }
            // Cookies are stored before any status check, so Set-Cookie headers on 401, redirect
            // and error replies are kept too.
            int code = c.getResponseCode(); cookies.put(uri, c.getHeaderFields());
            if (code == 401) { authenticated = false; throw new IOException("Please sign in again."); }
            if (code >= 300 && code < 400) throw new IOException("Please sign in to continue.");
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) throw new IOException("Connection unavailable. Please try again.");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Caps the body at 4 MB. The check runs before each write, so a chunk that would cross
            // the limit aborts the whole read.
            try (InputStream input = in) { byte[] b = new byte[8192]; int n; while ((n = input.read(b)) != -1) { if (bo.size() + n > 4 * 1024 * 1024) throw new IOException("Response too large"); bo.write(b, 0, n); } }
            String text = bo.toString("UTF-8");
            // A JSON error body with a message field supplies the user-visible text. Anything else
            // keeps the status form, e.g. "Request could not be completed (500).".
            if (code >= 400) { String msg = "Request could not be completed (" + code + ")."; try { msg = new JSONObject(text).optString("message", msg); } catch (Exception ignored) {} throw new IOException(msg); }
            return text;
        } finally { c.disconnect(); }
    }

    /**
     * Takes the first tag whose name attribute is csrf-token or _csrf and that later in the same
     * tag has a content or value attribute. The name must come before the value. When nothing
     * matches it throws and the previous token is kept.
     */
    public synchronized void tokenFrom(String html) throws IOException {
        Matcher m = Pattern.compile("name=[\"'](?:csrf-token|_csrf)[\"'][^>]*?(?:content|value)=[\"']([^\"']+)").matcher(html);
        if (!m.find()) throw new IOException("Could not establish a secure session. Please try signing in again.");
        csrf = m.group(1);
    }

    /**
     * The login page is loaded first so its token goes with the credential POST. If the reply asks
     * for a second factor, the MFA page supplies the next token and mfaPending is set. Otherwise
     * the dashboard token is taken and the session is marked authenticated.
     */
    public void login(String email, String password) throws Exception {
        String html = request("GET", "/login", null); tokenFrom(html);
        JSONObject r = new JSONObject(request("POST", "/login", new JSONObject().put("email", email).put("password", password)));
        if (!r.optBoolean("ok")) throw new IOException(r.optString("message", "Sign-in failed."));
        if (r.optBoolean("mfa_required")) { mfaPending = true; tokenFrom(request("GET", "/login/mfa", null)); }
        else { tokenFrom(request("GET", "/dashboard", null)); authenticated = true; mfaPending = false; }
    }


    public JSONObject snapshot() throws Exception { return new JSONObject(request("GET", "/api/notifications", null)); }
    /**
     * Refreshes the token from the dashboard before setting the flags, so a redirect or 401 there
     * throws with both flags unchanged.
     */
    public void activateSession() throws Exception { tokenFrom(request("GET", "/dashboard", null)); authenticated = true; mfaPending = false; }
    /**
     * Only an ok reply to the posted code leads to the dashboard token refresh and the swap from
     * mfaPending to authenticated.
     */
    public void finishMfa(String code) throws Exception { JSONObject r = new JSONObject(request("POST", "/login/mfa", new JSONObject().put("code", code))); if (!r.optBoolean("ok")) throw new IOException(r.optString("message", "Verification failed.")); tokenFrom(request("GET", "/dashboard", null)); authenticated = true; mfaPending = false; }

    /**
     * Only these two account pages may seed a token for a signed-out form.
     */
    public void publicSession(String path) throws Exception { if (!path.equals("/register") && !path.equals("/forgot-password")) throw new IOException("Invalid account action."); tokenFrom(request("GET", path, null)); }
    public JSONObject profile() throws Exception { return CustomerParser.profile(request("GET", "/profile", null)); }


    public Bitmap avatar(String path) throws Exception {
        if (path.startsWith(ORIGIN + "/")) path = path.substring(ORIGIN.length());
        if (!path.startsWith("/") || path.startsWith("//") || path.contains("\r") || path.contains("\n")) throw new IOException("Invalid photo path.");
        URI uri = URI.create(ORIGIN + path); HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(15000);
        for (Map.Entry<String, List<String>> e : cookies.get(uri, Collections.emptyMap()).entrySet()) c.setRequestProperty(e.getKey(), String.join("; ", e.getValue()));
        try { if (c.getResponseCode() != 200) throw new IOException("Photo unavailable."); ByteArrayOutputStream bo = new ByteArrayOutputStream(); try (InputStream i = c.getInputStream()) { byte[] b = new byte[4096]; int n; while ((n = i.read(b)) != -1) { if (bo.size() + n > 5 * 1024 * 1024) throw new IOException("Photo too large."); bo.write(b, 0, n); } } byte[] data = bo.toByteArray(); BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, o); BitmapFactory.Options s = new BitmapFactory.Options(); s.inSampleSize = Math.max(1, Math.max(o.outWidth, o.outHeight) / 600); return BitmapFactory.decodeByteArray(data, 0, data.length, s); } finally { c.disconnect(); }
    }

    /**
     * The extra status call is made only when the wallet page contains the manual deposit panel;
     * otherwise manual_status is an empty object.
     */
    public JSONObject wallet() throws Exception { String html = request("GET", "/wallet", null); boolean m = html.contains("id=\"manualDepositPanel\""); JSONObject s = m ? new JSONObject(request("GET", "/api/wallet/manual/status", null)) : new JSONObject(); return new JSONObject().put("accounts", CustomerParser.accounts(html)).put("manual", m).put("manual_status", s); }

    /**
     * Rejects data over 5 MB or types outside the four listed, then sends one multipart part named
     * avatar, separated by a random boundary.
     */
    public synchronized JSONObject uploadAvatar(byte[] data, String type) throws Exception {
        if (data.length > 5 * 1024 * 1024 || !type.matches("image/(jpeg|png|webp|gif)")) throw new IOException("Choose a JPG, PNG, WEBP or GIF under 5 MB.");
        String b = "AppBoundary" + UUID.randomUUID().toString().replace("-", ""); URI uri = URI.create(ORIGIN + "/api/profile/avatar");
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection(); c.setRequestMethod("POST"); c.setConnectTimeout(15000); c.setReadTimeout(45000); c.setInstanceFollowRedirects(false); c.setDoOutput(true); c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b); c.setRequestProperty("X-CSRF-Token", csrf); c.setRequestProperty("Accept", "application/json");
        for (Map.Entry<String, List<String>> e : cookies.get(uri, Collections.emptyMap()).entrySet()) c.setRequestProperty(e.getKey(), String.join("; ", e.getValue()));
        // The file extension comes from the type, so image/jpeg gives avatar.jpg and image/png
        // gives avatar.png. The reply is capped at 1 MB and must be JSON with ok true and a status
        // below 400.
        try { try (OutputStream os = c.getOutputStream()) { os.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"avatar." + (type.endsWith("jpeg") ? "jpg" : type.substring(6)) + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8)); os.write(data); os.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8)); } int code = c.getResponseCode(); cookies.put(uri, c.getHeaderFields()); InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream(); if (in == null) throw new IOException("Could not upload photo."); ByteArrayOutputStream bo = new ByteArrayOutputStream(); try (InputStream i = in) { byte[] tmp = new byte[4096]; int n; while ((n = i.read(tmp)) != -1) { if (bo.size() + n > 1024 * 1024) throw new IOException("Unexpected upload response."); bo.write(tmp, 0, n); } } JSONObject body = new JSONObject(bo.toString("UTF-8")); if (code >= 400 || !body.optBoolean("ok")) throw new IOException(body.optString("message", "Could not update photo.")); return body; } finally { c.disconnect(); }
    }

    /**
     * status may be empty or one of the four names. Every filter is URL-encoded, and page is
     * raised to at least 1, so page 0 asks for page=1.
     */
    public JSONObject history(String q, String status, String category, String from, String to, int page) throws Exception {
        if (!status.matches("|successful|pending|failed|reversed")) throw new IOException("Invalid transaction status.");
        return HistoryParser.parse(request("GET", "/transactions?page=" + Math.max(1, page) + "&q=" + URLEncoder.encode(q, "UTF-8") + "&status=" + URLEncoder.encode(status, "UTF-8") + "&category=" + URLEncoder.encode(category, "UTF-8") + "&from=" + URLEncoder.encode(from, "UTF-8") + "&to=" + URLEncoder.encode(to, "UTF-8"), null));
    }

    /**
     * Reads the option list for one service from the array literal assigned to CATS in that
     * service page's script.
     */
    public synchronized JSONArray catalogue(String service) throws Exception {
        if (!service.matches("airtime|data|cable|electricity|education|betting")) throw new IOException("Unsupported service");
        // A cached copy is reused for 60 seconds while signed in. It is parsed again from text, so
        // each caller gets its own array.
        if (authenticated && catalogues.containsKey(service) && SystemClock.elapsedRealtime() - catalogueTimes.getOrDefault(service, 0L) < 60000) return new JSONArray(catalogues.get(service));
        String html = request("GET", "/services/" + service, null);
        Matcher m = Pattern.compile("const\\s+CATS\\s*=\\s*").matcher(html);
        if (!m.find()) throw new IOException("This service could not be loaded. Please try again later.");
        // The tokener reads a single JSON value right after the assignment and ignores the rest of
        // the script.
        JSONTokener t = new JSONTokener(html.substring(m.end())); Object value = t.nextValue();
        if (!(value instanceof JSONArray)) throw new IOException("Catalogue unavailable.");
        catalogues.put(service, value.toString()); catalogueTimes.put(service, SystemClock.elapsedRealtime()); return (JSONArray) value;
    }

    /**
     * Uses US grouping with two decimals, so 1234.5 gives "₦1,234.50".
     */
    public static String money(double value) { return "₦" + String.format(Locale.US, "%,.2f", value); }
}
