/*
 * Turns the account's new updates into phone notifications. begin ties the alerts to the signed-in
 * account and counts every update it already has as seen; ingest posts one notification for each
 * unread update not seen before. While the app is in front, resume checks the snapshot at once and
 * then every minute on this object's own thread, never through the activity's task(), so a check
 * neither blocks the user's requests nor shows the spinner. Seen ids are kept per account in
 * private preferences.
 */
package net.garberex.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PhoneAlerts {
    static final String CHANNEL = "account-updates";
    final MainActivity a;
    final ScheduledExecutorService checks = Executors.newSingleThreadScheduledExecutor();
    ScheduledFuture<?> check;
    /** The account the alerts belong to; empty until begin. */
    String email = "";

    /** Runs before onCreate, so it only keeps the activity. */
    public PhoneAlerts(MainActivity activity) { a = activity; }

    NotificationManager manager() { return a.getSystemService(NotificationManager.class); }
    SharedPreferences seen() { return a.getSharedPreferences("alerts", MainActivity.MODE_PRIVATE); }
    Set<String> seenIds() { return new HashSet<>(seen().getStringSet(email, new HashSet<>())); }

    public void setup() { manager().createNotificationChannel(new NotificationChannel(CHANNEL, "Account updates", NotificationManager.IMPORTANCE_DEFAULT)); }

    public void begin(String email, JSONObject snapshot) {
        this.email = email.toLowerCase(Locale.ROOT);
        Set<String> ids = seenIds();
        JSONArray items = snapshot.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) { JSONObject n = items.optJSONObject(i); if (n != null) ids.add(n.optString("id")); }
        seen().edit().putStringSet(this.email, ids).apply();
    }

    /** Unread follows showNotifications: "read" false, or "read_at" null. */
    public void ingest(JSONObject snapshot) {
        if (email.isEmpty()) return;
        Set<String> ids = seenIds();
        JSONArray items = snapshot.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject n = items.optJSONObject(i);
            if (n == null || ids.contains(n.optString("id")) || !((n.has("read") && !n.optBoolean("read")) || (n.has("read_at") && n.isNull("read_at")))) continue;
            ids.add(n.optString("id"));
            post(n.optString("id"), n.optString("title", "Account update"), a.clean(n, "message"));
        }
        seen().edit().putStringSet(email, ids).apply();
    }

    /** A tap brings the running app to the front with the "notifications" extra. */
    void post(String id, String title, String message) {
        Intent open = new Intent(a, MainActivity.class).putExtra("notifications", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent tap = PendingIntent.getActivity(a, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager().notify(id.hashCode(), new Notification.Builder(a, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title).setContentText(message).setAutoCancel(true).setContentIntent(tap).build());
    }

    public void resume() {
        if (check != null || checks.isShutdown()) return;
        check = checks.scheduleWithFixedDelay(() -> {
            if (!a.api.authenticated) return;
            try { JSONObject snapshot = a.api.snapshot(); a.runOnUiThread(() -> { if (!a.isDestroyed() && a.api.authenticated) ingest(snapshot); }); } catch (Exception ignored) {}
        }, 0, 1, TimeUnit.MINUTES);
    }

    public void pause() { if (check != null) { check.cancel(false); check = null; } }

    public void close() { pause(); checks.shutdownNow(); }

    boolean allowed() { return (Build.VERSION.SDK_INT < 33 || a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) && manager().areNotificationsEnabled(); }

    public void settings() {
        LinearLayout c = a.column(); a.pad(c, 20);
        c.addView(a.text(allowed() ? "Phone alerts are on" : "Phone alerts are off", 20, MainActivity.INK, true)); a.gap(c, 8);
        c.addView(a.text("Get an alert on this phone for payments, deposits and account changes.", 13, MainActivity.MUTED, false)); a.gap(c, 20);
        c.addView(a.button("Allow notifications", true, () -> a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 602))); a.gap(c, 10);
        c.addView(a.button("Send test notification", false, () -> { post("test", "Garberex alerts", "Alerts from your account will look like this."); a.toast("Test notification sent"); }));
        a.sheet("Phone alerts", c);
    }
}
