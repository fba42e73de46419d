/*
 * Reads a saved payment body for the wire. Local payments go to /api/purchase; eSIM, gift card and
 * international airtime bodies carry their own path and naira value under "_native_path" and
 * "_native_value", which stay on the device. price works out what a variable-price plan costs.
 */
package net.garberex.mobile;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class NativeOrder {
    static final List<String> PATHS = Arrays.asList("/api/esim/purchase", "/api/intl/giftcards/purchase", "/api/intl/airtime/purchase");

    /** Any "_native_path" other than the three purchase routes is refused. */
    public static String endpoint(JSONObject body) throws IOException {
        if (!body.has("_native_path")) return "/api/purchase";
        String path = body.optString("_native_path");
        if (!PATHS.contains(path)) throw new IOException("This payment service is not available.");
        return path;
    }

    public static JSONObject body(JSONObject body) throws Exception {
        JSONObject wire = new JSONObject(body.toString());
        wire.remove("_native_path"); wire.remove("_native_value");
        return wire;
    }

    /** The local recipient, else the eSIM email, the gift card's recipientEmail or the airtime phone. */
    public static String recipient(JSONObject body) {
        for (String key : new String[]{"recipient", "email", "recipientEmail", "phone"}) if (!body.optString(key).isEmpty()) return body.optString(key);
        return "";
    }

    public static double value(JSONObject body) { return body.has("_native_value") ? body.optDouble("_native_value", 0) : body.optDouble("amount", 0); }

    /**
     * The amount less the rules' discount_percent per cent, plus their fee and add, rounded to
     * kobo: 1000 with 2 per cent off and a 50 fee gives 1030.0. Without rules it is amount plus add.
     */
    public static double price(double amount, JSONObject rules, double add) throws IOException {
        if (rules == null) return Math.round((amount + add) * 100.0) / 100.0;
        double min = rules.optDouble("min", 0), max = rules.optDouble("max", Double.MAX_VALUE);
        if (amount < min || amount > max) throw new IOException("Enter an amount between " + ApiClient.money(min) + " and " + ApiClient.money(max) + ".");
        return Math.round((amount * (1 - rules.optDouble("discount_percent", 0) / 100) + rules.optDouble("fee", 0) + add) * 100.0) / 100.0;
    }
}
