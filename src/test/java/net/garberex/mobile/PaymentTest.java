/*
 * End-to-end tests of local bill payments run through Harness. Each flow picks a provider and
 * plan, reviews, pays with a PIN, and checks the result screen and the wallet balance. The balance
 * starts at ₦25,000 after every reset.
 */
package net.garberex.mobile;

import static org.junit.Assert.*;

import android.widget.Spinner;

import org.junit.Test;

public class PaymentTest extends Harness {
    /**
     * Fills the DStv form for the given plan with a fixed smartcard number and stops at the review
     * step.
     */
    void reviewCable(String plan) throws Exception {
        tap("Cable TV payment");
        tap("Select DStv");
        tap(plan);
        type("Smartcard / IUC", "7023456789");
        tap("Review payment");
    }

    @Test public void buyDataWithAnAddOn() throws Exception {
        signIn("ada@example.com", "Password123");
        tap("Data payment");
        tap("Select MTN");
        assertTrue(shown().contains("Choose your bundle type"));
        tap("Gifting");
        tap("5GB 30 days");
        type("Phone number", "08031234567");
        // Spinner index 1 adds the add-on. The ₦2,650.00 total includes it, and 25,000 − 2,650 =
        // 22,350.
        nth(Spinner.class, 0).setSelection(1);
        tap("Review payment");
        assertTrue(shown(), shown().contains("₦2,650.00"));
        pay("1234");
        assertTrue(shown(), shown().contains("Payment successful"));
        assertEquals(22350, a.snapshot.getDouble("walletBalance"), 0.001);
        // Done returns to the Activity tab, which lists the new order by provider, bundle type and
        // plan.
        tap("Done");
        assertEquals("Activity", a.tab);
        assertTrue(shown().contains("MTN Gifting · 5GB 30 days"));
    }

    @Test public void buyElectricityPricedByTheRules() throws Exception {
        signIn("ada@example.com", "Password123");
        tap("Electricity payment");
        tap("Select Ikeja Electric");
        type("Meter number", "45012345678"); type("Amount (NGN)", "5000");
        // The amount field regroups digits as text is set, so "5000" reads back as "5,000".
        assertEquals("5,000", field("Amount (NGN)").getText().toString());
        nth(Spinner.class, 0).setSelection(1);
        tap("Review payment");
        String confirm = shown();
        // The confirm sheet must show the name verified for the meter, and ₦5,100.00 is charged:
        // 25,000 − 5,100 = 19,900.
        assertTrue(confirm, confirm.contains("Musa Bello") && confirm.contains("₦5,100.00"));
        pay("1234");
        assertTrue(shown().contains("Payment successful"));
        assertEquals(19900, a.snapshot.getDouble("walletBalance"), 0.001);
        tap("Done");
        assertTrue(shown().contains("Ikeja Electric · Electricity token (postpaid)"));
    }

    @Test public void wrongPinLeavesTheOrderToResumeWithItsKey() throws Exception {
        signIn("ada@example.com", "Password123");
        reviewCable("DStv Padi");
        pay("9999");
        assertTrue(error().contains("Your transaction PIN is incorrect."));
        String key = a.pendingKey;
        // The failed order's key is kept both in memory and in the account's vault under pending.
        assertEquals(key, a.vault.load().getJSONObject("pending").getString("idempotency_key"));
        closeAll();
        reviewCable("DStv Padi");
        pay("1234");
        // A new order is refused while the earlier one still waits, so the only way forward is to
        // resume it.
        assertTrue(error().contains("An earlier order needs confirmation."));
        closeAll();
        tab("Activity");
        tap("Resume original order");
        type("Transaction PIN", "1234");
        tap("Confirm original order");
        assertTrue(shown(), shown().contains("Payment successful"));
        assertNull(a.pendingRequest);
        assertFalse(a.vault.load().has("pending"));
        // Confirming the original order charges DStv Padi once: 25,000 − 21,400 = 3,600.
        assertEquals(21400, a.snapshot.getDouble("walletBalance"), 0.001);
    }

    @Test public void tooLittleMoneyFailsWithAReference() throws Exception {
        signIn("ada@example.com", "Password123");
        reviewCable("DStv Premium");
        pay("1234");
        String result = shown();
        assertTrue(result, result.contains("Payment failed") && result.contains("Your wallet balance is too low"));
        tap("Copy reference");
        // A reference is GX, then eight digits, then eight capitals or digits.
        assertTrue(clipboard().matches("GX[0-9]{8}[A-Z0-9]{8}"));
        // A failed payment leaves the balance untouched and nothing pending.
        assertEquals(25000, a.snapshot.getDouble("walletBalance"), 0.001);
        assertNull(a.pendingRequest);
    }

    @Test public void receiptsFromTheResultActivityAndHome() throws Exception {
        signIn("ada@example.com", "Password123");
        tap("Airtime payment");
        tap("Select Glo");
        type("Phone number", "08051234567"); type("Amount (NGN)", "1000");
        tap("Review payment");
        pay("1234");
        tap("View receipt");
        String receipt = shown();
        // The receipt shows two figures for airtime: the ₦980.00 charged and the ₦1,000.00 face
        // value. The time reads "Today · …".
        assertTrue(receipt, receipt.contains("Receipt") && receipt.contains("Glo Airtime · Airtime top-up") && receipt.contains("₦980.00") && receipt.contains("AIRTIME VALUE\n₦1,000.00") && receipt.contains("Today · "));
        tap("Copy reference");
        String reference = clipboard();
        assertTrue(receipt.contains(reference));
        tap("Refresh status");
        assertTrue(shown().contains(reference));
        closeAll();
        // The Activity list shows a reference only by its last ten characters after an ellipsis.
        assertTrue(shown(), shown().contains("…" + reference.substring(reference.length() - 10)));
        tap("Glo Airtime · Airtime top-up");
        assertTrue(shown().contains(reference));
        a.onBackPressed();
        tab("Home");
        idle();
        // This MTN order was not placed in this test, so it comes from the account's existing
        // history shown on Home.
        tap("MTN Airtime · Airtime top-up");
        assertTrue(shown(), shown().contains("MTN Airtime · Airtime top-up") && shown().contains("RECIPIENT\n08031234567"));
    }

    @Test public void orderFormChecks() throws Exception {
        signIn("ada@example.com", "Password123");
        tap("Data payment");
        tap("Select Airtel");
        tap("1GB 30 days");
        type("Phone number", "0803123");
        tap("Review payment");
        assertTrue(error().contains("Enter an eleven digit Nigerian number."));
        closeAll();
        tap("Airtime payment");
        tap("Select MTN");
        type("Phone number", "08031234567");
        tap("Review payment");
        // With no amount the review fails; the test only checks that an error sheet appears.
        error();
        type("Amount (NGN)", "20");
        tap("Review payment");
        assertTrue(error().contains("Enter an amount between ₦50.00 and ₦50,000.00."));
        closeAll();
        tap("Betting payment");
        tap("Select Bet9ja");
        type("Betting account ID", "BET9999"); type("Amount (NGN)", "500");
        tap("Review payment");
        // An unknown betting ID is refused at review, so the confirm sheet never opens.
        assertTrue(error().contains("We could not find this customer."));
        assertFalse(shown().contains("Confirm payment"));
    }
}
