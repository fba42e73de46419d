/*
 * Small rules shared by the transaction rows and the receipt: which orders are airtime, whose
 * value is the airtime received rather than the price paid, and which value to show for it.
 */
package net.garberex.mobile;

import java.util.Locale;

public final class ReceiptFacts {
    /** With no category from the server, a title that names airtime is enough. */
    public static boolean airtime(String category, String title, String service) {
        return category.equals("airtime") || service.equals("airtime") || (category.isEmpty() && title.toLowerCase(Locale.ROOT).contains("airtime"));
    }

    public static double face(double serverFace, double localValue) { return serverFace > 0 ? serverFace : localValue > 0 ? localValue : 0; }
}
