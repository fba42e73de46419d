/*
 * The receipt sheet for one transaction: the server's receipt data, filled in from the order
 * saved on this device where the server leaves a field out.
 */
package net.garberex.mobile;

import android.app.Dialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class ReceiptView {
    final MainActivity a;

    public ReceiptView(MainActivity activity) { a = activity; }

    /**
     * Empty server fields fall back to the order saved on this device. A null local becomes an
     * empty object, so each fallback gives an empty string or 0 and never fails.
     */
    public void show(String reference, JSONObject data, JSONObject local) {
        JSONObject saved = local == null ? new JSONObject() : local;
        LinearLayout c = a.column(); a.pad(c, 22);
        String status = a.clean(data, "status");
        // Only "successful", "failed" and "reversed" get their own label, and every other status,
        // empty included, reads "Pending". Successful is green, failed is red, and reversed shares
        // the purple of pending.
        TextView state = a.text(status.equals("successful") ? "Successful" : status.equals("failed") ? "Failed" : status.equals("reversed") ? "Reversed" : "Pending", 13, status.equals("successful") ? 0xff148661 : status.equals("failed") ? 0xffc43b4d : MainActivity.PURPLE, true);
        state.setGravity(Gravity.CENTER); c.addView(state); a.gap(c, 8);
        String paid = ApiClient.money(data.optDouble("amount", 0));
        TextView amount = a.text(paid, 30, MainActivity.INK, true);
        amount.setGravity(Gravity.CENTER); c.addView(amount); a.gap(c, 22);
        String title = a.clean(data, "title"), recipient = a.clean(data, "recipient"), date = a.clean(data, "date");
        a.receiptField(c, "Reference", reference);
        a.receiptField(c, "Service", title.isEmpty() ? a.clean(saved, "_display_label") : title);
        a.receiptField(c, "Recipient", recipient.isEmpty() ? a.clean(saved, "_display_recipient") : recipient);
        a.receiptField(c, "Amount paid", paid);
        // The server's face_value is used when it is above 0, otherwise the saved _display_value.
        // For example, face_value 0 with a saved 500 shows an airtime value of 500. With neither
        // value, face is 0 and the row below is left out.
        double face = ReceiptFacts.face(data.optDouble("face_value", 0), saved.optDouble("_display_value", 0));
        if (ReceiptFacts.airtime(a.clean(data, "category_code"), title, a.clean(saved, "_display_service")) && face > 0) a.receiptField(c, "Airtime value", ApiClient.money(face));
        String time = a.transactionTime(date);
        // When no time can be read from the date, the raw date string is shown as it came.
        a.receiptField(c, "Date", time.isEmpty() ? date : a.dateGroup(date) + " · " + time);
        // The sheet is built before the buttons are added, so d already exists when Refresh status
        // dismisses it before looking the receipt up again.
        Dialog d = a.sheet("Receipt", c);
        c.addView(a.button("Copy reference", true, () -> a.copyReference(reference))); a.gap(c, 10);
        c.addView(a.button("Refresh status", false, () -> { d.dismiss(); a.lookupReceipt(reference); }));
    }
}
