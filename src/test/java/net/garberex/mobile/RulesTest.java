/*
 * Unit tests of the app's pure helpers, run with no activity and no service. Most failure cases go
 * through refused(), which compares the exception message exactly.
 */
package net.garberex.mobile;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static void refused(String message, ThrowingRunnable r) {
        // fail() throws AssertionError, which is not an Exception. It therefore escapes the catch,
        // and a call that does not throw still fails the test.
        try { r.run(); fail("expected: " + message); } catch (Exception e) { assertEquals(message, e.getMessage()); }
    }
    interface ThrowingRunnable { void run() throws Exception; }

    @Test public void nativeOrderRoutesStripsAndPrices() throws Exception {
        JSONObject local = new JSONObject().put("recipient", "08031234567").put("amount", 500);
        assertEquals("/api/purchase", NativeOrder.endpoint(local));
        // A plain order routes to /api/purchase, and its value is its amount.
        assertEquals(500, NativeOrder.value(local), 0);
        JSONObject gift = new JSONObject().put("recipientEmail", "f@example.com").put("_native_path", "/api/intl/giftcards/purchase").put("_native_value", 16500.0);
        assertEquals("/api/intl/giftcards/purchase", NativeOrder.endpoint(gift));
        assertEquals("f@example.com", NativeOrder.recipient(gift));
        assertEquals(16500, NativeOrder.value(gift), 0);
        // The two _native_ fields steer routing and value but are stripped from the body, while
        // the original object keeps them.
        assertFalse(NativeOrder.body(gift).has("_native_path") || NativeOrder.body(gift).has("_native_value"));
        assertTrue(gift.has("_native_path"));
        // Not every path is accepted: a wallet route given as _native_path is refused.
        refused("This payment service is not available.", () -> NativeOrder.endpoint(new JSONObject().put("_native_path", "/api/wallet/account")));
        JSONObject rules = new JSONObject().put("min", 100).put("max", 1000).put("discount_percent", 2.5).put("fee", 10);
        // 999.99 × 0.975 + 10 = 984.99025, and 1000 + 99.999 = 1099.999. With the 0.0001
        // tolerance, both expectations require rounding to cents.
        assertEquals(984.99, NativeOrder.price(999.99, rules, 0), 0.0001);
        assertEquals(1100.0, NativeOrder.price(1000, null, 99.999), 0.0001);
        // 1000.5 is just above max, and the message shows both limits as money.
        refused("Enter an amount between ₦100.00 and ₦1,000.00.", () -> NativeOrder.price(1000.5, rules, 0));
    }

    @Test public void receiptFactsAirtimeAndFaceValue() {
        assertTrue(ReceiptFacts.airtime("", "MTN Airtime top-up", ""));
        // Without a category the title decides. A data category overrides a title mentioning
        // airtime, and the third argument overrides the category.
        assertFalse(ReceiptFacts.airtime("data", "Airtime bonus data", ""));
        assertTrue(ReceiptFacts.airtime("data", "x", "airtime"));
        assertEquals(1000, ReceiptFacts.face(1000, 980), 0);
        assertEquals(980, ReceiptFacts.face(0, 980), 0);
        // face() keeps a positive face value and otherwise falls back to the amount. It gives 0
        // when both values are negative.
        assertEquals(0, ReceiptFacts.face(-1, -5), 0);
    }

    @Test public void orderVaultKeepsEachAccountApart() throws Exception {
        OrderVault ada = new OrderVault(RuntimeEnvironment.getApplication(), "Ada@Example.com");
        assertEquals(0, ada.load().length());
        ada.save(new JSONObject().put("idempotency_key", "k"), Arrays.asList(new JSONObject().put("reference", "R1")));
        // The entry is saved under a mixed-case email and loaded under lower case, so the vault
        // key ignores case.
        JSONObject back = new OrderVault(RuntimeEnvironment.getApplication(), "ada@example.com").load();
        assertEquals("k", back.getJSONObject("pending").getString("idempotency_key"));
        assertEquals("R1", back.getJSONArray("orders").getJSONObject(0).getString("reference"));
        // Saving null as pending removes the pending entry.
        ada.save(null, Arrays.asList());
        assertFalse(ada.load().has("pending"));
        assertEquals(0, new OrderVault(RuntimeEnvironment.getApplication(), "bola@example.com").load().length());
    }

    @Test public void historyParserSkipsBadRowsAndNoticesAChangedPage() throws Exception {
        String row = "<tr><td data-category=\"data\"><a class=\"tx-service\">MTN 1GB</a><span class=\"tx-reference\">%s</span></td><td class=\"tx-recipient\">0803</td><td class=\"tx-amount\">₦1,250.50</td><td class=\"tx-status-%s\"></td><td><time datetime=\"2026-12-16T10:00:00+01:00\"></time></td></tr>";
        JSONObject page = HistoryParser.parse("<table class=\"tx-history\"><tbody>" + String.format(row, "GX1", "successful") + String.format(row, "bad ref", "successful") + String.format(row, "GX2", "lost") + "</tbody></table>Page 2 of 3");
        // Of the three rows only GX1 survives. The rows with reference "bad ref" or status "lost"
        // are dropped.
        assertEquals(1, page.getJSONArray("items").length());
        assertEquals(1250.5, page.getJSONArray("items").getJSONObject(0).getDouble("amount"), 0);
        assertEquals(2, page.getInt("page")); assertEquals(3, page.getInt("pages"));
        // An empty table with the tx-empty marker is a valid empty page, not an error.
        assertEquals(0, HistoryParser.parse("<div class=\"tx-history\"></div><p class=\"tx-empty\"></p>").getJSONArray("items").length());
        // Rows that are present but unreadable, with no empty marker, mean the page format has
        // changed.
        refused("The history format has changed. No transaction values were assumed.", () -> HistoryParser.parse("<div class=\"tx-history\"><tbody>" + String.format(row, "bad ref", "successful") + "</tbody></div>"));
        refused("Transaction history could not be loaded. Please sign in again.", () -> HistoryParser.parse("<html>login</html>"));
    }

    @Test public void customerParserReadsOnlyWhatThePageShows() throws Exception {
        String account = "<small class=\"muted\">Wema Bank</small><strong data-acct=\"9100000001\"></strong><small class=\"muted\">Ada &amp; Co</small>";
        // The repeated account collapses to one entry, and the number with no bank or name is
        // dropped.
        assertEquals(1, CustomerParser.accounts(account + account + "<strong data-acct=\"9100000002\"></strong>").length());
        assertEquals("Ada & Co", CustomerParser.accounts(account).getJSONObject(0).getString("account_name"));
        JSONObject p = CustomerParser.profile("<form id=\"detailsForm\"><input name=\"name\" value=\"Ada\"><input type=\"email\" value=\"a@x.io\"></form><span id=\"avatarPreview\" style=\"background:url('/a.png')\"></span>");
        // A missing phone input gives "", and the avatar is read from the style's url().
        assertEquals("", p.getString("phone")); assertEquals("/a.png", p.getString("avatar"));
        refused("Profile format unavailable. No account details were assumed.", () -> CustomerParser.profile("<form id=\"detailsForm\"><input name=\"name\" value=\"Ada\"></form>"));
    }

    @Test public void apiClientRefusesPathsAndFiltersItWasNotMadeFor() {
        ApiClient api = new ApiClient();
        refused("Invalid request path", () -> api.request("GET", "//other.host/x", null));
        refused("Invalid account action.", () -> api.publicSession("/login"));
        refused("Invalid transaction status.", () -> api.history("", "lost", "", "", "", 1));
        refused("Unsupported service", () -> api.catalogue("esim"));
        refused("Choose a JPG, PNG, WEBP or GIF under 5 MB.", () -> api.uploadAvatar(new byte[1], "image/bmp"));
        assertEquals("₦1,234.50", ApiClient.money(1234.5));
    }
}
