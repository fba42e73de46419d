/*
 * Robolectric tests that drive MainActivity through its account flows as a user would: tapping
 * labelled controls, typing into named fields, and checking the shown text, toasts and error
 * lines. The flows covered are signing in with and without a verification code, creating an
 * account, resetting and changing the password, editing the profile and its photo, setting the
 * transaction PIN, the help and about sheets, and signing out. The tests rely on fixed accounts:
 * ada holds ₦25,000.00, bola must enter a code, and chidi sets a first PIN with the account
 * password.
 */
package net.garberex.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class AccountTest extends Harness {
    @Test public void startsOnHomeSignedOut() {
        assertEquals("Home", a.tab);
        assertEquals("Sign in to view", a.balanceLabel.getText().toString());
        String text = shown();
        // Every tile label the activity keeps in a.labels must be on the signed-out home screen,
        // along with the sign-in prompt and all four tab names.
        for (String tile : a.labels) assertTrue(tile, text.contains(tile));
        for (String t : new String[]{"Your Examplepay account", "Sign in", "Home", "Services", "Activity", "Account"}) assertTrue(t, text.contains(t));
    }

    @Test public void backClosesTheSheetThenReturnsHome() throws Exception {
        tab("Services");
        tap("Explore international services");
        // Exactly one sheet is open. The first back closes it but stays on Services, and only the
        // second back moves to Home.
        assertEquals(1, a.screens.size());
        a.onBackPressed(); idle();
        assertTrue(a.screens.isEmpty());
        assertEquals("Services", a.tab);
        a.onBackPressed(); idle();
        assertEquals("Home", a.tab);
    }

    @Test public void darkAppearanceIsStoredAndApplied() throws Exception {
        signIn("ada@example.com", "Password123");
        tab("Account");
        tap("Appearance");
        tap("Dark");
        assertEquals("dark", a.getSharedPreferences("appearance", 0).getString("mode", ""));
        assertTrue(MainActivity.night);
        assertEquals(0xff15101e, MainActivity.BG);
        // Choosing an appearance closes every sheet, which is why the next tap on Appearance is
        // found again from the Account tab.
        assertTrue(a.screens.isEmpty());
        tap("Appearance");
        tap("Light");
        assertFalse(MainActivity.night);
    }

    @Test public void signInShowsBalanceGreetingAndRecentRows() throws Exception {
        // a.login opens the sign-in sheet directly. Tapping with both fields empty gives a toast
        // rather than an error line, and a wrong password leaves the client signed out.
        a.login();
        tap("Sign in securely");
        assertEquals("Enter your email and password.", toast());
        type("Email address", "ada@example.com"); type("Password", "wrong-password");
        tap("Sign in securely");
        assertTrue(error().contains("The email or password is incorrect."));
        assertFalse(a.api.authenticated);
        type("Email address", "ada@example.com"); type("Password", "Password123");
        tap("Sign in securely");
        assertTrue(a.api.authenticated);
        assertEquals("₦25,000.00", a.balanceLabel.getText().toString());
        assertTrue(shown(), shown().contains("Hi, Ada"));
        assertTrue(shown().contains("MTN Airtime · Airtime top-up"));
    }

    @Test public void verificationCodeCompletesSignIn() throws Exception {
        signIn("bola@example.com", "Password123");
        assertFalse(a.api.authenticated);
        // Types a code that surely differs from the one sent to bola: 111111 when the sent code is
        // 000000, otherwise 000000.
        type("Verification code", "000000".equals(texts.get("bola@example.com")) ? "111111" : "000000");
        tap("Verify");
        assertTrue(error().contains("That verification code is not valid."));
        signIn("bola@example.com", "Password123");
        type("Verification code", texts.get("bola@example.com"));
        tap("Verify");
        assertTrue(a.api.authenticated);
        assertEquals("₦5,000.00", a.balanceLabel.getText().toString());
    }

    @Test public void closedCodeSheetLeavesTheNextSignInWithoutACode() throws Exception {
        signIn("bola@example.com", "Password123");
        // Closing the code sheet with back must drop the pending code step, so ada's next sign-in
        // completes at once with no sheet left open.
        a.onBackPressed(); idle();
        signIn("ada@example.com", "Password123");
        assertTrue(a.api.authenticated);
        assertTrue(a.screens.isEmpty());
        assertEquals("₦25,000.00", a.balanceLabel.getText().toString());
        assertTrue(shown().contains("Hi, Ada"));
    }

    @Test public void createAccountEndsSignedIn() throws Exception {
        tab("Account");
        tap("Create account");
        type("Full name", "Emeka Obi"); type("Email address", "emeka@example.com"); type("Phone number", "08011112222");
        // The confirm field differs by one digit. The retry below retypes only that field, so the
        // other fields keep what was typed.
        type("Password", "Password123"); type("Confirm password", "Password124");
        tap("Create account");
        assertTrue(error().contains("Check your details and matching passwords."));
        type("Confirm password", "Password123");
        tap("Create account");
        assertTrue(a.api.authenticated);
        assertEquals("Account created. Check your email for verification.", toast());
        tab("Home");
        // A newly created account starts with a balance of ₦0.00.
        assertEquals("₦0.00", a.balanceLabel.getText().toString());
        assertTrue(shown(), shown().contains("Hi, Emeka"));
    }

    @Test public void resetPasswordSendsTheLink() throws Exception {
        a.login();
        tap("Forgot password?");
        type("Email address", "not-an-email");
        tap("Send reset link");
        assertTrue(error().contains("Enter a valid email address."));
        type("Email address", "ada@example.com");
        tap("Send reset link");
        assertEquals("If an account matches, a reset link is on its way.", toast());
    }

    @Test public void editProfileSavesNameAndPhone() throws Exception {
        signIn("ada@example.com", "Password123");
        tab("Account");
        tap("Edit profile");
        // A name made only of a space is refused like an empty one.
        type("Full name", " ");
        tap("Save changes");
        assertTrue(error().contains("Enter your full name."));
        type("Full name", "Adaeze Okafor"); type("Phone number", "08030000000");
        tap("Save changes");
        assertEquals("Profile updated", toast());
        // Dropping the cached profile means the name and phone checked below come from a profile
        // filled in again after the Account tab opens, not from the values typed.
        a.customer.profile = null;
        tab("Account");
        idle();
        assertTrue(shown(), shown().contains("Adaeze Okafor"));
        assertEquals("08030000000", a.customer.profile.getString("phone"));
        assertTrue(shown().contains("Hi, Adaeze"));
    }

    /** Serves the picked photo's type; its bytes come through ShadowContentResolver. */
    public static class Photos extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return uri.getQueryParameter("type"); }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Must follow a tap on Change photo. It answers the activity the app started for a result with
     * a content uri whose type query sets the type Photos reports, and whose bytes are served by
     * the shadow resolver.
     */
    void pick(String type, byte[] data) {
        Uri uri = Uri.parse("content://photos/picked?type=" + type);
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        resolver.registerInputStream(uri, new ByteArrayInputStream(data));
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test public void changedPhotoBecomesTheAvatar() throws Exception {
        // Registers Photos under the "photos" authority that pick's uris use.
        Robolectric.setupContentProvider(Photos.class, "photos");
        signIn("ada@example.com", "Password123");
        tab("Account");
        tap("Edit profile");
        tap("Change photo");
        // A text/plain pick is refused by its type before any bytes are used as a photo.
        pick("text/plain", "hello".getBytes());
        assertTrue(error().contains("Choose a JPG, PNG, WEBP or GIF photo."));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 PNG, whose width is checked again once the avatar is loaded afresh.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        tap("Change photo");
        pick("image/png", png.toByteArray());
        assertTrue(shown().contains("Save photo"));
        tap("Save photo");
        assertEquals("Profile photo updated", toast());
        assertTrue(a.headerAvatar.getChildAt(0) instanceof android.widget.ImageView);
        // Clearing both cached values makes requireProfile fetch them again. The stored avatar
        // path under /media/avatars/ and a 40-pixel-wide bitmap show that the uploaded photo was
        // kept and decoded.
        a.customer.profile = null; a.customer.avatar = null;
        a.customer.requireProfile(() -> {});
        idle();
        assertTrue(a.customer.profile.getString("avatar").startsWith("/media/avatars/"));
        assertEquals(40, a.customer.avatar.getWidth());
    }

    @Test public void changePassword() throws Exception {
        signIn("ada@example.com", "Password123");
        a.customer.security();
        tap("Change password");
        type("Current password", "nope"); type("New password", "Password456"); type("Confirm new password", "Password456");
        tap("Update password");
        // A wrong current password is refused even though the new passwords match.
        assertTrue(error().contains("Your current password is incorrect."));
        type("Current password", "Password123"); type("New password", "Password456"); type("Confirm new password", "Password456");
        tap("Update password");
        assertEquals("Password updated", toast());
    }

    @Test public void firstPinWithPasswordThenChangedWithPin() throws Exception {
        signIn("chidi@example.com", "Password123");
        a.customer.security();
        tap("Transaction PIN");
        // A two-digit PIN is refused before any password check.
        type("New four-digit PIN", "12"); type("Confirm PIN", "12");
        tap("Save PIN");
        assertTrue(error().contains("Enter matching four-digit PINs."));
        type("Account password", "Password123"); type("New four-digit PIN", "4321"); type("Confirm PIN", "4321");
        tap("Save PIN");
        assertEquals("PIN updated", toast());
        a.customer.security();
        tap("Transaction PIN");
        // Once a PIN exists, a change asks for the current PIN instead of the password, and 0000
        // is refused because the PIN just set is 4321.
        type("Current PIN", "0000"); type("New four-digit PIN", "5678"); type("Confirm PIN", "5678");
        tap("Save PIN");
        assertTrue(error().contains("Your current PIN is incorrect."));
        type("Current PIN", "4321"); type("New four-digit PIN", "5678"); type("Confirm PIN", "5678");
        tap("Save PIN");
        assertEquals("PIN updated", toast());
    }

    @Test public void helpAndAboutSheets() throws Exception {
        signIn("ada@example.com", "Password123");
        tab("Account");
        tap("Help & support");
        assertTrue(shown().contains("How can we help?"));
        // The help sheet's shortcut switches to the Activity tab.
        tap("View my transactions");
        assertEquals("Activity", a.tab);
        tab("Account");
        tap("About Garberex");
        assertTrue(shown().contains("0.19"));
    }

    @Test public void signOutReturnsHomeSignedOut() throws Exception {
        signIn("ada@example.com", "Password123");
        tab("Account");
        tap("Sign out");
        // Sign out asks for confirmation in an alert, and only its positive button signs out.
        // Signing in again shows the same balance as before.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Home", a.tab);
        assertFalse(a.api.authenticated);
        assertEquals("Sign in to view", a.balanceLabel.getText().toString());
        signIn("ada@example.com", "Password123");
        assertEquals("₦25,000.00", a.balanceLabel.getText().toString());
    }
}
