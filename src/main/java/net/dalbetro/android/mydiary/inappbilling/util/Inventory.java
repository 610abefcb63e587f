package net.dalbetro.android.mydiary.inappbilling.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a block of information about in-app items: SKU details and purchases, both keyed by SKU.
 */
public class Inventory {

    /**
     * Both maps are keyed by SKU, so adding a second entry for the same SKU replaces the first
     * one.
     */
    Map<String, SkuDetails> skuDetailsMap;
    Map<String, Purchase> purchaseMap;

    Inventory() {
        skuDetailsMap = new HashMap<String, SkuDetails>();
        purchaseMap = new HashMap<String, Purchase>();
    }

    /**
     * Returns a list of SKUs of items that you own of the given type. If the inventory has not been populated with
     * purchase information, returns an empty list.
     * 
     * @param itemType item type
     * @return a list of owned SKUs for the given item type
     */
    List<String> getOwnedSkus(String itemType) {
        // Purchase types are compared with equals, so a null itemType matches nothing. The result
        // follows HashMap iteration order, which is not stable.
        List<String> result = new ArrayList<String>();
        for (Purchase purchase : purchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) {
                result.add(purchase.getSku());
            }
        }
        return result;
    }

    /**
     * Returns the purchase information of a given product, or null if there is no purchase.
     * 
     * @param sku the SKU of the item
     * @return the purchase information, or null if there is no such item purchased
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Returns the listing details for an in-app product.
     * 
     * @param sku the SKU of the item
     * @return the details, or null if they are not available
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    /**
     * Returns whether purchase information for the given product is available.
     * 
     * @param sku the SKU of the item
     * @return true if purchase information for the item is available, false otherwise
     */
    public boolean hasPurchase(String sku) {
        // Checks purchases only; SKU details for the same SKU can exist without a purchase.
        return purchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails skuDetails) {
        // Details are keyed by product ID, which is the same key callers pass as the SKU to
        // getSkuDetails.
        skuDetailsMap.put(skuDetails.getProductId(), skuDetails);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
