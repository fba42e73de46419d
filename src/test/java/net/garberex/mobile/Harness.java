/*
 * Base for the Robolectric UI tests. open() points a fresh MainActivity at one PaymentService that
 * is kept for the whole JVM and reset before each test. Every action helper ends in idle(), so the
 * next lookup sees the finished screen. All lookups search screen(), which is the topmost dialog
 * in a.screens, or else the activity window.
 */
package net.garberex.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.garberex.stub.PaymentService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs MainActivity against the stand-in service and works its screens as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static PaymentService service;
    static final Map<String, String> texts = new HashMap<>();
    ActivityController<MainActivity> controller;
    MainActivity a;

    @Before public void open() throws Exception {
        // The origin property is set only once, before any activity is built, because later tests
        // reuse the same server and port.
        if (service == null) { service = new PaymentService(texts::put); System.setProperty("garberex.origin", service.origin()); }
        // Resetting here makes each test start from the seed balances and history, whatever
        // earlier tests bought.
        service.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    /** Lets queued UI work and the app's requests finish. */
    void idle() throws Exception {
        // Runs up to 3000 passes with a 5 ms sleep each, roughly 15 s. It stops early after three
        // passes in a row find the app neither busy nor loading its header, so one quiet moment
        // between two steps is not taken as the end.
        for (int i = 0, quiet = 0; i < 3000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = a.busy || a.customer.headerLoading ? 0 : quiet + 1;
            Thread.sleep(5);
        }
        assertFalse("still busy", a.busy);
    }

    /** The open sheet on top, else the main screen. */
    View screen() { return a.screens.isEmpty() ? a.getWindow().getDecorView() : a.screens.get(a.screens.size() - 1).getWindow().getDecorView(); }

    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) || text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        // Children are searched last to first, so when two views carry the same text the later one
        // wins.
        if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) { View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }

    static String words(View v) {
        // An EditText is a TextView too, so typed values appear. Each text ends with a newline,
        // which lets tests match "LABEL\nvalue".
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(words(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    String shown() { return words(screen()); }

    /** Taps the view with this text or description, or the nearest tappable view holding it. */
    void tap(String text) throws Exception {
        View v = find(screen(), text);
        assertNotNull("no " + text + " in\n" + shown(), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // The click goes to the nearest ancestor with a listener, or to the window's root view
        // when none has one.
        v.performClick();
        idle();
    }

    /** The input that field() placed under this label. */
    EditText field(String label) {
        View l = find(screen(), label);
        ViewGroup parent = (ViewGroup) l.getParent();
        // Assumes the input sits two children after its label in the same parent. A missing label
        // throws NullPointerException.
        return (EditText) parent.getChildAt(parent.indexOfChild(l) + 2);
    }

    void type(String label, String value) { field(label).setText(value); }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The message of the "Unable to complete" sheet, which is then closed. */
    String error() throws Exception {
        String text = shown();
        assertTrue(text, text.contains("Unable to complete"));
        tap("Got it");
        return text;
    }

    AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }

    void signIn(String email, String password) throws Exception {
        a.login();
        type("Email address", email); type("Password", password);
        tap("Sign in securely");
    }

    void tab(String name) throws Exception { tap(name); assertEquals(name, a.tab); }

    /** The n-th view of this type on the screen, counting from 0. */
    <T extends View> T nth(Class<T> type, int n) { java.util.List<View> all = new java.util.ArrayList<>(); collect(screen(), type, all); return type.cast(all.get(n)); }
    static void collect(View v, Class<?> type, java.util.List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** Pays on the confirm sheet with this PIN. */
    void pay(String pin) throws Exception {
        type("Transaction PIN", pin);
        View pay = null;
        // The last line starting "Pay ₦" is taken as the button, since its amount varies by order.
        // If no line matches, pay stays null and the click throws.
        for (String line : shown().split("\n")) if (line.startsWith("Pay ₦")) pay = find(screen(), line);
        pay.performClick();
        idle();
    }

    /**
     * Dismisses from a copy, so changes to a.screens during dismissal do not disturb the loop.
     */
    void closeAll() throws Exception { for (android.app.Dialog d : new java.util.ArrayList<>(a.screens)) d.dismiss(); idle(); }

    String clipboard() { return ((android.content.ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString(); }
}
