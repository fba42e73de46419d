/*
 * Robolectric tests for the balance card and transaction history: hiding the balance, day grouping
 * and paging of 14 rows, search, status, date and service filters, a custom date range, and pull
 * to refresh. Dates are worked out in Africa/Lagos time, so the Today and Yesterday headings match
 * the rows. filter opens the filter sheet, taps one of its buttons and picks an entry from the
 * alert list by position.
 */
package net.garberex.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ActivityTest extends Harness {
    static final LocalDate TODAY = LocalDate.now(ZoneId.of("Africa/Lagos"));

    /**
     * Counts the rows by counting "View receipt" or "…" in the shown text. The -1 limit keeps
     * trailing pieces, so n matches always give n + 1 pieces.
     */
    int rows() { return shown().split("View receipt|…", -1).length - 1; }

    void filter(String button, int item) throws Exception {
        tap("Transaction filters");
        tap(button);
        shadowOf(alert()).clickOnItem(item);
        idle();
    }

    @Test public void homeBalanceHidesAndListsFiveRecent() throws Exception {
        signIn("ada@example.com", "Password123");
        tap("Hide balance");
        assertEquals("••••••", a.balanceLabel.getText().toString());
        tap("Show balance");
        assertEquals("₦25,000.00", a.balanceLabel.getText().toString());
        String home = shown();
        assertTrue(home.contains("Ikeja Electric · Electricity token"));
        assertFalse(home.contains("WAEC · WAEC Result Checker"));
        tap("View all");
        assertEquals("Activity", a.tab);
    }

    @Test public void activityGroupsByDayAndPages() throws Exception {
        signIn("ada@example.com", "Password123");
        tab("Activity");
        idle();
        String list = shown();
        assertTrue(list, list.indexOf("Today") < list.indexOf("Yesterday"));
        assertTrue(list.contains(TODAY.minusDays(3).format(java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy", java.util.Locale.ENGLISH))));
        // Fourteen rows in all: ten on page 1 and four on page 2.
        assertEquals(10, rows());
        tap("Next");
        assertEquals("2 / 2", a.historyPage + " / " + a.historyPages);
        assertEquals(4, rows());
        tap("Previous");
        assertEquals(1, a.historyPage);
        tap("1 / 2");
        type("Page number", "3");
        tap("Go");
        // Page 3 is outside the two pages, so the page stays put and a toast names the range.
        assertEquals("Enter a page between 1 and 2", toast());
        type("Page number", "2");
        tap("Go");
        assertEquals(2, a.historyPage);
        assertTrue(shown().contains("MTN Airtime · Airtime top-up"));
    }

    @Test public void searchAndFiltersNarrowThenReset() throws Exception {
        signIn("ada@example.com", "Password123");
        tab("Activity");
        idle();
        EditText search = nth(EditText.class, 0);
        search.setText("airtime");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // The search term matches three rows. Status entry 1 keeps all three, while entry 3 after
        // a reset leaves a single electricity row.
        assertEquals(3, rows());
        assertFalse(shown().contains("DStv"));
        filter("Status: All transactions", 1);
        assertEquals(3, rows());
        assertTrue(shown().contains("All time · successful"));
        tap("Transaction filters");
        tap("Reset filters");
        filter("Status: All transactions", 3);
        assertEquals(1, rows());
        assertTrue(shown().contains("Ikeja Electric · Electricity token"));
        tap("Transaction filters");
        tap("Reset filters");
        filter("Date: All time", 2);
        // Date entry 2 alone leaves two rows under Yesterday. Adding service entry 4 leaves none,
        // though service entry 4 alone leaves two cable rows.
        assertEquals(2, rows());
        assertTrue(shown().contains("Yesterday"));
        filter("Service: All services", 4);
        assertEquals(0, rows());
        assertTrue(shown().contains("No matching transactions"));
        tap("Transaction filters");
        tap("Reset filters");
        filter("Service: All services", 4);
        assertEquals(2, rows());
        assertTrue(shown().contains("All time · cable"));
        tap("Transaction filters");
        tap("Reset filters");
        assertEquals(10, rows());
        assertEquals(2, a.historyPages);
    }

    void pickDate(LocalDate day) throws Exception {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate counts months from 0, so the LocalDate month is lowered by one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test public void customDateRange() throws Exception {
        signIn("ada@example.com", "Password123");
        tab("Activity");
        // Date entry 7 opens two pickers in turn, start then end. An end three days back after a
        // start one day back is refused. Picking them the other way round leaves three rows.
        filter("Date: All time", 7);
        pickDate(TODAY.minusDays(1));
        pickDate(TODAY.minusDays(3));
        assertTrue(error().contains("End date must be after the start date."));
        filter("Date: All time", 7);
        pickDate(TODAY.minusDays(3));
        pickDate(TODAY.minusDays(1));
        assertEquals(3, rows());
        assertTrue(shown().contains("Custom range"));
    }

    void pull() throws Exception {
        MainActivity.PullScroll scroll = nth(MainActivity.PullScroll.class, 0);
        long t = SystemClock.uptimeMillis();
        // A downward drag of 200 pixels, from y 20 to y 220 within 90 ms, made of down, move and
        // up events sent straight to the scroll view.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 220, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 100, 220, 0));
        idle();
    }

    @Test public void pullToRefreshOnHomeActivityAndAccount() throws Exception {
        pull();
        assertEquals("Sign in to refresh your account.", toast());
        signIn("ada@example.com", "Password123");
        tab("Activity");
        tab("Account");
        idle();
        ApiClient elsewhere = new ApiClient();
        elsewhere.login("ada@example.com", "Password123");
        // A second client changes the account behind the app's back: a purchase of 3600 and a new
        // name.
        elsewhere.request("POST", "/api/purchase", new JSONObject().put("plan_id", 401).put("recipient", "7023456789").put("amount", 3600).put("pin", "1234").put("idempotency_key", "k1"));
        elsewhere.request("POST", "/api/profile", new JSONObject().put("name", "Ada Eze").put("phone", ""));
        pull();
        assertTrue(shown().contains("Ada Eze"));
        tab("Activity");
        // Before its own pull, the Activity list doesn't yet show the new purchase.
        assertFalse(shown().contains("7023456789 · "));
        pull();
        // Splitting on the text gives two more pieces than one, so after the pull it appears
        // twice.
        assertEquals(1, shown().split("DStv · DStv Padi", -1).length - 2);
        tab("Home");
        pull();
        // ₦25,000.00 less the 3600 purchase gives ₦21,400.00.
        assertEquals("₦21,400.00", a.balanceLabel.getText().toString());
    }
}
