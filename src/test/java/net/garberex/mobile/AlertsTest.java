/*
 * Robolectric tests for account updates: the bell list and its unread dots, phone notifications
 * posted for updates that arrive after sign-in, and the phone alerts sheet's permission request
 * and test notification. Notifications are read through the shadow notification manager.
 * backToFront makes PhoneAlerts run one check and hand its result to the main thread before the
 * test asserts.
 */
package net.garberex.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class AlertsTest extends Harness {
    ShadowNotificationManager phone() { return shadowOf(a.getSystemService(NotificationManager.class)); }

    int unreadDots() {
        List<View> all = new ArrayList<>(); collect(screen(), View.class, all);
        int dots = 0;
        // An unread dot is counted as a plain View, not a subclass, laid out exactly 7 dp wide.
        for (View v : all) if (v.getClass() == View.class && v.getLayoutParams().width == a.dp(7)) dots++;
        return dots;
    }

    /** Brings the app back to the front and waits for PhoneAlerts' own check to come back. */
    void backToFront() throws Exception {
        controller.pause().resume();
        // Waiting on an empty task queued to the single checks thread means the check that resume
        // scheduled with no delay has run. idle then runs the ingest it posted to the main thread.
        a.alerts.checks.submit(() -> {}).get();
        idle();
    }

    @Test public void bellListsUpdatesWithUnreadDots() throws Exception {
        signIn("ada@example.com", "Password123");
        tap("Notifications");
        String list = shown();
        assertTrue(list, list.contains("Your updates") && list.contains("Welcome to Garberex") && list.contains("MTN SME · 1GB 30 days for 08031234567: ₦500.00"));
        // Of ada's listed updates, exactly one is unread.
        assertEquals(1, unreadDots());
        closeAll();
        a.customer.register();
        type("Full name", "New Person"); type("Email address", "new@example.com"); type("Password", "Password123"); type("Confirm password", "Password123");
        tap("Create account");
        tap("Notifications");
        assertTrue(shown().contains("You're all caught up"));
    }

    @Test public void laterUpdateBecomesOnePhoneAlertThatOpensTheList() throws Exception {
        signIn("ada@example.com", "Password123");
        backToFront();
        // Updates present at sign-in are already marked seen, so the first check posts nothing.
        assertEquals(0, phone().size());
        ApiClient elsewhere = new ApiClient();
        elsewhere.login("ada@example.com", "Password123");
        // A profile change from another client adds a new unread update, which the next check
        // turns into one alert titled Profile updated.
        elsewhere.request("POST", "/api/profile", new JSONObject().put("name", "Ada Okafor").put("phone", "08030000000"));
        backToFront();
        assertEquals(1, phone().size());
        Notification alert = phone().getAllNotifications().get(0);
        assertEquals("Profile updated", alert.extras.getString(Notification.EXTRA_TITLE));
        backToFront();
        // A further check posts nothing more, because the update's id is now stored as seen.
        assertEquals(1, phone().size());
        Intent tapped = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        // Delivering the tapped notification's intent to the running activity opens the updates
        // list.
        controller.newIntent(tapped);
        idle();
        assertTrue(shown().contains("Your updates"));
    }

    @Test public void phoneAlertsSheetAsksPermissionAndSendsATest() throws Exception {
        signIn("ada@example.com", "Password123");
        tab("Account");
        tap("Phone alerts");
        // Notifications are off until the permission is granted. Tapping Allow only requests it,
        // and the grant below stands in for the user's answer.
        assertTrue(shown().contains("Phone alerts are off"));
        tap("Allow notifications");
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        closeAll();
        tap("Phone alerts");
        assertTrue(shown().contains("Phone alerts are on"));
        tap("Send test notification");
        // The test notification is posted through the same path as real alerts, so it counts as
        // one notification on the phone.
        assertEquals(1, phone().size());
        assertEquals("Test notification sent", toast());
    }
}
