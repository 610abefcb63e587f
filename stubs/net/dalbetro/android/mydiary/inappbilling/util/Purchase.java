/*
 * Billing stand-in (stubs/): a purchase record of the in-app billing helper, with the members the
 * app calls. No billing library is served; see IabHelper.
 */
package net.dalbetro.android.mydiary.inappbilling.util;

public class Purchase {
    String itemType;
    String sku;
    int purchaseState;

    /**
     * The SKU and state are given directly, whereas the sample Purchase parses them from the
     * store's signed JSON.
     */
    Purchase(String itemType, String sku, int purchaseState) {
        this.itemType = itemType;
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    /**
     * 0 purchased, 1 cancelled, 2 refunded.
     */
    public int getPurchaseState() {
        return purchaseState;
    }
}
