/*
 * Builds the buy flows for eSIM plans, digital gift cards and international airtime as a chain of
 * sheets on the owning activity. start asks for a destination and fetches its options through a
 * task. A non-empty result goes to list, which shows one card per option. Tapping a card opens
 * esim, gift or airtime for that item, and each of these checks input, builds a details object and
 * passes it with a naira amount to specialCheckout. The service string ("esim", "giftcards", or
 * anything else for airtime) is passed through every step and picks the titles, endpoints and JSON
 * keys.
 */
package net.garberex.mobile;

import android.app.Dialog;
import android.text.InputType;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdvancedScreens {
    final MainActivity a;

    public AdvancedScreens(MainActivity activity) {
        a = activity;
    }

    /**
     * Signed-out users are sent to login and nothing else happens, so the flow has to be started
     * again afterwards.
     */
    public void start(String service) {
        if (!a.api.authenticated) {
            a.login();
            return;
        }
        LinearLayout l = a.column();
        a.pad(l, 20);
        l.addView(a.text(service.equals("esim") ? "Choose your destination" : service.equals("giftcards") ? "Digital gift cards" : "International top-up", 21, MainActivity.INK, true));
        a.gap(l, 18);
        Spinner country = new Spinner(a);
        // names and codes are parallel arrays read by spinner position, so a new country needs an
        // entry at the same index in both. The empty code for "Other country" means the manual
        // field supplies the code.
        String[] names = {"United States", "United Kingdom", "Nigeria", "Canada", "Ghana", "South Africa", "France", "Germany", "United Arab Emirates", "Kenya", "Other country"};
        String[] codes = {"US", "GB", "NG", "CA", "GH", "ZA", "FR", "DE", "AE", "KE", ""};
        country.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, names));
        l.addView(country, new LinearLayout.LayoutParams(-1, a.dp(50)));
        a.gap(l, 14);
        EditText manual = a.field(l, "Other destination code (optional)", "Two-letter code, e.g. US", InputType.TYPE_CLASS_TEXT);
        // The sheet is created before the button so the success callback below can close it.
        Dialog sheet = a.sheet(service.equals("esim") ? "eSIM" : service.equals("giftcards") ? "Gift cards" : "International airtime", l);
        l.addView(a.button("View available options", true, () -> {
            String code = codes[country.getSelectedItemPosition()];
            // The manual field is read only when the selected code is empty, so an entry of " ke "
            // becomes "KE".
            if (code.isEmpty()) code = manual.getText().toString().trim().toUpperCase(Locale.ROOT);
            // Only exactly two letters pass, so "USA", "U1" and an empty field are rejected before
            // any request is sent.
            if (!code.matches("[A-Z]{2}")) { a.error("Choose a country or enter its two-letter code."); return; }
            // code is reassigned above, so this copy is what the inner lambdas capture.
            String destination = code;
            // The first lambda's return value arrives as value in the second, which reads the ok
            // flag, message and option array from it.
            a.task(() -> {
                String path = service.equals("esim") ? "/api/esim/packages?region="+destination : service.equals("giftcards") ?
                    "/api/intl/giftcards/products?country="+destination : "/api/intl/airtime/operators?country="+destination+"&mode=airtime";
                return new JSONObject(a.api.request("GET", path, null));
            }, value -> {
                JSONObject response = (JSONObject) value;
                // On failure the destination sheet stays open, so the user can pick another
                // country.
                if (!response.optBoolean("ok")) { a.error(response.optString("message", "Could not load this service.")); return; }
                // The array key must match the endpoint chosen above: packages for eSIM, products
                // for gift cards, operators for airtime.
                JSONArray options = response.optJSONArray(service.equals("esim") ? "packages" : service.equals("giftcards") ? "products" : "operators");
                if (options == null || options.length() == 0) { a.error("No options are available for this destination."); return; }
                sheet.dismiss();
                list(service, destination, options);
            });
        }));
    }

    /**
     * Each row captures its own item and the shared destination for its click handler.
     */
    void list(String service, String destination, JSONArray options) {
        LinearLayout l = a.column();
        a.pad(l, 18);
        Dialog sheet = a.sheet("Select " + (service.equals("esim") ? "eSIM plan" : service.equals("giftcards") ? "gift card" : "operator"), l);
        for (int count = 0; count < options.length(); count++) {
            JSONObject item = options.optJSONObject(count);
            // Entries that are not JSON objects are skipped, so the card count can be smaller than
            // options.length().
            if (item == null) continue;
            LinearLayout row = a.card(l);
            row.addView(a.text(item.optString("name", "Available option"), 15, MainActivity.INK, true));
            if (service.equals("esim")) {
                a.gap(row, 8);
                // Only eSIM rows show data, days and naira price; missing days show as 0 because
                // optInt falls back to zero.
                row.addView(a.text(item.optString("data") + " · " + item.optInt("days") + " days", 12, MainActivity.MUTED, false));
                a.gap(row, 8);
                row.addView(a.text(ApiClient.money(item.optDouble("ngn")), 17, MainActivity.PURPLE, true));
            }
            row.setOnClickListener(v -> {
                sheet.dismiss();
                if (service.equals("esim")) esim(item);
                else if (service.equals("giftcards")) gift(item);
                else airtime(destination, item);
            });
        }
    }

    void esim(JSONObject item) {
        // The eSIM sheet is built only inside requireProfile's callback, and the email field is
        // prefilled from the profile.
        a.customer.requireProfile(() -> {
            LinearLayout l = a.column();
            a.pad(l, 20);
            l.addView(a.text(item.optString("name"), 20, MainActivity.INK, true));
            a.gap(l, 12);
            l.addView(a.text(ApiClient.money(item.optDouble("ngn")), 26, MainActivity.PURPLE, true));
            a.gap(l, 20);
            EditText email = a.field(l, "Delivery email", "", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            email.setText(a.customer.profile.optString("email"));
            Dialog sheet = a.sheet("eSIM details", l);
            l.addView(a.button("Review purchase", true, () -> {
                String recipient = email.getText().toString().trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(recipient).matches()) { a.error("Enter a valid email."); return; }
                try {
                    // A missing code makes getString throw before the sheet is dismissed; the
                    // catch below shows the message.
                    JSONObject details = new JSONObject().put("packageCode", item.getString("code")).put("email", recipient);
                    sheet.dismiss();
                    a.specialCheckout("/api/esim/purchase", details, item.getDouble("ngn"), item.optString("name"), recipient);
                } catch (Exception exception) { a.error(exception.getMessage()); }
            }));
        });
    }

    /**
     * A card either lists fixed denominations in options or accepts any value within range;
     * options takes priority when it is non-empty.
     */
    void gift(JSONObject item) {
        LinearLayout l = a.column();
        a.pad(l, 20);
        l.addView(a.text(item.optString("name"), 20, MainActivity.INK, true));
        a.gap(l, 20);
        JSONArray options = item.optJSONArray("options");
        JSONObject range = item.optJSONObject("range");
        Spinner value = new Spinner(a);
        // manual stays null in fixed mode and is copied to amount at the button because the lambda
        // needs an effectively final value.
        EditText manual = null;
        if (options != null && options.length() > 0) {
            ArrayList<String> labels = new ArrayList<>();
            for (int count = 0; count < options.length(); count++) {
                JSONObject option = options.optJSONObject(count);
                // Labels are added in the same order as options, so the spinner position later
                // indexes options directly.
                labels.add(item.optString("currency") + " " + option.optDouble("sender") + " · " + ApiClient.money(option.optDouble("ngn")));
            }
            value.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, labels));
            l.addView(value, new LinearLayout.LayoutParams(-1, a.dp(55)));
            a.gap(l, 16);
        } else {
            // With neither options nor range, only the error is shown and no sheet opens.
            if (range == null) { a.error("This card has no available values."); return; }
            manual = a.field(l, "Value (" + item.optString("currency") + ")", range.optDouble("min") + " to " + range.optDouble("max"), InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        EditText email = a.field(l, "Recipient email", "", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Dialog sheet = a.sheet("Gift card details", l);
        EditText amount = manual;
        l.addView(a.button("Review purchase", true, () -> {
            try {
                double senderAmount;
                double ngnAmount;
                if (options != null && options.length() > 0) {
                    JSONObject selected = options.getJSONObject(value.getSelectedItemPosition());
                    senderAmount = selected.getDouble("sender");
                    ngnAmount = selected.getDouble("ngn");
                } else {
                    // Non-numeric text makes parseDouble throw, and the catch reports it. Worked
                    // example: min 10, max 100, ngnMax 50000 and input 25 pass the inclusive limit
                    // check and price at 50000 / 100 × 25 = 12500.00 naira.
                    senderAmount = Double.parseDouble(amount.getText().toString());
                    if (!Double.isFinite(senderAmount) || senderAmount < range.getDouble("min") || senderAmount > range.getDouble("max")) throw new Exception("Enter a value within the card’s limits.");
                    // Scale the price linearly from the range's top NGN price, rounded to two decimals
                    ngnAmount = Math.round(range.getDouble("ngnMax") / range.getDouble("max") * senderAmount * 100) / 100.0;
                }
                String recipient = email.getText().toString().trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(recipient).matches()) throw new Exception("Enter a valid recipient email.");
                // unitPrice carries the value in the card's currency; the naira amount goes to
                // specialCheckout as its own argument.
                JSONObject details = new JSONObject().put("productId", item.getString("id")).put("unitPrice", senderAmount)
                    .put("recipientEmail", recipient).put("productName", item.optString("name"));
                sheet.dismiss();
                a.specialCheckout("/api/intl/giftcards/purchase", details, ngnAmount, item.optString("name") + " · " + item.optString("currency") + " " + senderAmount, recipient);
            } catch (Exception exception) { a.error(exception.getMessage()); }
        }));
    }

    /**
     * A fixed option that matches the entered value sets the naira price; otherwise the operator's
     * range scales it, and the server must verify the number before checkout.
     */
    void airtime(String country, JSONObject operator) {
        LinearLayout l = a.column();
        a.pad(l, 20);
        l.addView(a.text(operator.optString("name"), 20, MainActivity.INK, true));
        a.gap(l, 15);
        EditText phone = a.field(l, "International phone number", "Include country code", InputType.TYPE_CLASS_PHONE);
        EditText value = a.field(l, "Top-up value (" + operator.optString("currency") + ")", "", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        JSONObject range = operator.optJSONObject("range");
        JSONArray fixed = operator.optJSONArray("options");
        if (range != null) {
            l.addView(a.text("Available range: " + range.optDouble("min") + " – " + range.optDouble("max"), 12, MainActivity.MUTED, false));
            a.gap(l, 12);
        }
        Dialog sheet = a.sheet("International airtime", l);
        l.addView(a.button("Review top-up", true, () -> {
            try {
                double amount = Double.parseDouble(value.getText().toString());
                // Zero, negative and non-finite values are rejected here; empty or non-numeric
                // text already fails in parseDouble.
                if (!Double.isFinite(amount) || amount <= 0) throw new Exception("Enter a valid value.");
                double ngn = 0;
                // Values within 0.0001 of an option's sender amount count as a match, and if
                // several match, the last one wins.
                if (fixed != null) for (int count = 0; count < fixed.length(); count++) {
                    JSONObject option = fixed.getJSONObject(count);
                    if (Math.abs(option.optDouble("sender") - amount) < .0001) ngn = option.optDouble("ngn");
                }
                // The range is used only when no fixed option gave a positive price. Worked
                // example: range 1–50 with ngnMax 40000 and input 7 gives 40000 / 50 × 7 = 5600.00
                // naira.
                if (ngn <= 0 && range != null && amount >= range.getDouble("min") && amount <= range.getDouble("max")) {
                    ngn = Math.round(range.getDouble("ngnMax") / range.getDouble("max") * amount * 100) / 100.0;
                }
                // ngn is still 0 when the value matched no option and fell outside the range, or
                // when the operator has neither.
                if (ngn <= 0) throw new Exception("Choose a supported top-up value.");
                String number = phone.getText().toString().trim();
                // An optional leading + then 7 to 15 digits; spaces, dashes and brackets are
                // rejected.
                if (!number.matches("\\+?[0-9]{7,15}")) throw new Exception("Enter a valid international number.");
                JSONObject details = new JSONObject().put("operatorId", operator.getString("id")).put("senderAmount", amount)
                    .put("phone", number).put("country", country).put("operatorName", operator.optString("name")).put("service", "international-airtime");
                // ngn is reassigned above, so the checkout callback captures this copy.
                double payable = ngn;
                // The server must report verified for this phone, country and operator; only then
                // is the sheet closed and checkout started, otherwise the form stays open with the
                // message.
                a.task(() -> new JSONObject(a.api.request("POST", "/api/intl/airtime/validate", new JSONObject().put("phone", number)
                    .put("country", country).put("operatorId", operator.getString("id")))), result -> {
                    JSONObject checked = (JSONObject) result;
                    if (!checked.optBoolean("verified")) { a.error(checked.optString("message", "Could not verify the operator.")); return; }
                    sheet.dismiss();
                    a.specialCheckout("/api/intl/airtime/purchase", details, payable, operator.optString("name"), number);
                });
            } catch (Exception exception) { a.error(exception.getMessage()); }
        }));
    }
}
