/*
 * End-to-end tests of the international purchases (eSIM, gift cards and foreign airtime), driven
 * through Harness against the reset service. Each successful payment is checked by the wallet
 * balance left afterwards.
 */
package net.garberex.mobile;

import static org.junit.Assert.*;

import android.widget.Spinner;

import org.junit.Test;

public class InternationalTest extends Harness {
    /**
     * Opens a destination form, picks a country by its spinner index and loads that destination's
     * options.
     */
    void destination(String tile, int country) throws Exception {
        tap(tile);
        nth(Spinner.class, 0).setSelection(country);
        tap("View available options");
    }

    @Test public void buyAnEsimWithTheProfileEmail() throws Exception {
        signIn("ada@example.com", "Password123");
        destination("eSIM payment", 0);
        assertTrue(shown().contains("5 GB · 30 days"));
        tap("United States 5GB");
        // The delivery email is expected to be prefilled from the signed-in account.
        assertEquals("ada@example.com", field("Delivery email").getText().toString());
        tap("Review purchase");
        assertTrue(shown().contains("₦12,500.00"));
        pay("1234");
        assertTrue(shown(), shown().contains("Payment successful") && shown().contains("ada@example.com"));
        // 12,500 is left after a ₦12,500 purchase, so the wallet starts each test at 25,000.
        assertEquals(12500, a.snapshot.getDouble("walletBalance"), 0.001);
    }

    @Test public void giftCardsWithFixedValuesAndARange() throws Exception {
        signIn("ada@example.com", "Password123");
        destination("Gift cards payment", 1);
        tap("Apple UK");
        type("Recipient email", "friend@example.com");
        tap("Review purchase");
        assertTrue(shown().contains("₦20,500.00") && shown().contains("Apple UK · GBP 10.0"));
        // The first review is closed unpaid, so only the second card is charged: 25,000 − 16,500
        // leaves 8,500.
        closeAll();
        destination("Gift cards payment", 0);
        tap("Steam US");
        type("Value (USD)", "200"); type("Recipient email", "friend@example.com");
        tap("Review purchase");
        // 200 USD is outside this card's limits, while 10 lies inside them.
        assertTrue(error().contains("Enter a value within the card’s limits."));
        type("Value (USD)", "10");
        tap("Review purchase");
        assertTrue(shown().contains("₦16,500.00"));
        pay("1234");
        assertTrue(shown().contains("Payment successful"));
        assertEquals(8500, a.snapshot.getDouble("walletBalance"), 0.001);
    }

    @Test public void internationalAirtimeVerifiedByTheService() throws Exception {
        signIn("ada@example.com", "Password123");
        tab("Services");
        tap("Explore international services");
        nth(Spinner.class, 0).setSelection(4);
        tap("View available options");
        tap("MTN Ghana");
        // Three refusals are checked in turn: a malformed number, then a number from another
        // country, then an unsupported top-up value.
        type("International phone number", "12-34"); type("Top-up value (GHS)", "10");
        tap("Review top-up");
        assertTrue(error().contains("Enter a valid international number."));
        type("International phone number", "+447700900123");
        tap("Review top-up");
        assertTrue(error().contains("This is not a MTN Ghana number."));
        type("International phone number", "+233241234567"); type("Top-up value (GHS)", "60");
        tap("Review top-up");
        assertTrue(error().contains("Choose a supported top-up value."));
        type("Top-up value (GHS)", "10");
        tap("Review top-up");
        assertTrue(shown().contains("₦8,500.00"));
        pay("1234");
        assertTrue(shown().contains("Payment successful"));
        // 25,000 − 8,500 = 16,500.
        assertEquals(16500, a.snapshot.getDouble("walletBalance"), 0.001);
    }

    @Test public void otherCountryCodeAndItsChecks() throws Exception {
        signIn("ada@example.com", "Password123");
        tap("eSIM payment");
        nth(Spinner.class, 0).setSelection(10);
        // A three-letter code is refused. At index 9 the "USA" still typed is not reported, so
        // only index 10 reads this field.
        type("Other destination code (optional)", "USA");
        tap("View available options");
        assertTrue(error().contains("Choose a country or enter its two-letter code."));
        nth(Spinner.class, 0).setSelection(9);
        tap("View available options");
        assertTrue(error().contains("No options are available for this destination."));
        nth(Spinner.class, 0).setSelection(10);
        // A lower-case code with surrounding spaces is still accepted.
        type("Other destination code (optional)", " jp ");
        tap("View available options");
        assertTrue(shown().contains("Japan 5GB"));
    }
}
