/*
 * Billing stand-in (stubs/): text for the response codes that IabResult reports.
 */
package net.dalbetro.android.mydiary.inappbilling.util;

public class BillingResponses {
    public static String getDescription(int response) {
        switch (response) {
            case 0: return "OK";
            case 1: return "User cancelled";
            case 3: return "Billing unavailable";
            case 7: return "Item already owned";
            case 8: return "Item not owned";
            default: return "Response " + response;
        }
    }
}
