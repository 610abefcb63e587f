package net.dalbetro.android.mydiary.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details, read from its JSON.
 */
public class SkuDetails {

    String productId;
    String price;
    String json;

    /**
     * Throws JSONException if the text is not a JSON object. Missing fields become empty strings
     * through optString. The item type is not stored.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        o.optString("type");
        price = o.optString("price");
        o.optString("title");
        o.optString("description");
    }

    public String getPrice() {
        return price;
    }

    /**
     * @return the product ID for this product
     */
    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
