/*
 * Tests of adding money to the wallet: the bank-transfer deposit flow and its saved request key
 * for chidi, and a funding account created from BVN and NIN for ada.
 */
package net.garberex.mobile;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.junit.Test;

public class WalletTest extends Harness {
    @Test public void bankTransferFromReservationToReview() throws Exception {
        signIn("chidi@example.com", "Password123");
        tap("+ Add money");
        assertTrue(shown().contains("Add money by bank transfer"));
        tap("Continue");
        // Continue with no amount must raise the error sheet.
        error();
        type("Amount (NGN)", "5000");
        tap("Continue");
        assertTrue(shown().contains("awaiting sender"));
        type("Sending account name", "Chidi Nwosu"); type("Sending bank", "Access Bank");
        tap("Confirm sender details");
        String transfer = shown();
        // Confirming the sender reveals the account to pay into.
        assertTrue(transfer, transfer.contains("awaiting transfer") && transfer.contains("1234567890") && transfer.contains("Providus Bank"));
        tap("I have transferred");
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown().contains("under review"));
        tap("Refresh status");
        // Refresh status brings the Wallet screen to the top. It lists the deposit at its exact
        // amount, ₦5,000.01 for the ₦5,000 asked.
        assertEquals("Wallet", words(a.screens.get(a.screens.size() - 1).getWindow().getDecorView()).split("\n")[0]);
        assertTrue(shown(), shown().contains("₦5,000.01\nunder review"));
    }

    @Test public void lostReservationKeepsItsKeyUntilTheServerAnswers() throws Exception {
        signIn("chidi@example.com", "Password123");
        tap("+ Add money");
        SharedPreferences drafts = a.getSharedPreferences("funding", 0);
        // Plants a draft as if an earlier reservation got no answer: its key and a ₦500 amount,
        // stored under the account's email.
        drafts.edit().putString("funding-draft-chidi@example.com", "lost-key").putString("funding-draft-chidi@example.com-amount", "500").commit();
        type("Amount (NGN)", "2000");
        tap("Continue");
        // The amount cannot change while a draft is open.
        assertTrue(error().contains("Refresh and review your earlier funding request before changing the amount."));
        type("Amount (NGN)", "500");
        tap("Continue");
        assertTrue(error().contains("The smallest deposit is ₦1,000.00."));
        // Once the service answers, even with a refusal, the draft key is cleared.
        assertEquals("", drafts.getString("funding-draft-chidi@example.com", ""));
        type("Amount (NGN)", "2000");
        tap("Continue");
        // The next request starts fresh and gets its own exact amount.
        assertTrue(shown(), shown().contains("₦2,000.01\nawaiting sender"));
    }

    @Test public void fundingAccountCreatedListedAndCopied() throws Exception {
        signIn("ada@example.com", "Password123");
        tap("+ Add money");
        tap("Create funding account");
        type("BVN", "1234"); type("NIN", "12345678901");
        tap("Create account");
        assertTrue(error().contains("Enter an 11-digit BVN and NIN."));
        type("BVN", "12345678901"); type("NIN", "12345678901");
        tap("Create account");
        String wallet = shown();
        assertTrue(wallet, wallet.contains("Wema Bank") && wallet.contains("Ada Okafor"));
        String number = a.customer.wallet.getJSONArray("accounts").getJSONObject(0).getString("account_number");
        assertTrue(wallet.contains(number));
        tap("Copy account number");
        assertEquals(number, clipboard());
        // Copying confirms with a toast as well as filling the clipboard.
        assertEquals("Account number copied", toast());
    }
}
