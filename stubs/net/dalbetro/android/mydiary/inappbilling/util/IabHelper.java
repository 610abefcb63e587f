/*
 * Billing stand-in (stubs/): no billing library or store is served here, so this helper answers
 * as an unpaid store would. Setup succeeds, the inventory holds no purchase, and a purchase attempt
 * ends unpaid. Only a test's own call to setPurchasedForTest(true) makes the store own premium.
 * Results are posted to the main thread, as the store's replies arrive later.
 */
package net.dalbetro.android.mydiary.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static String ownedSku;

    public boolean setupDone = false;
    private boolean disposed = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface SetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabSetupFinishedListener extends SetupFinishedListener {
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface QueryInventoryFinishedListener extends InventoryListener {
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The key and context are ignored here, while the sample in-app billing helper keeps the key
     * to check purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: the store owns the given SKU (true) or nothing (false).
     */
    public static void setPurchasedForTest(boolean purchased) {
        ownedSku = purchased ? "premium" : null;
    }

    public void enableDebugLogging(boolean enable) {
    }

    private void post(Runnable runnable) {
        handler.post(() -> {
            if (!disposed) {
                runnable.run();
            }
        });
    }

    public void startSetup(final SetupFinishedListener listener) {
        post(() -> {
            setupDone = true;
            listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
        });
    }

    public void queryInventoryAsync(InventoryListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, InventoryListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Unlike the sample helper, this neither checks that setup finished nor that another async
     * call is running, where the sample throws IllegalStateException.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final InventoryListener listener) {
        post(() -> {
            Inventory inventory = new Inventory();
            if (ownedSku != null) {
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, ownedSku, 0));
            }
            listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseFinishedListener listener, String extraData) {
        post(() -> {
            if (sku.equals(ownedSku)) {
                listener.onIabPurchaseFinished(new IabResult(7, "Unable to buy item"), null);
            } else {
                listener.onIabPurchaseFinished(new IabResult(3, "No payment in the billing stand-in"), null);
            }
        });
    }

    /**
     * Always false; the sample helper returns true for its own request code and reports the
     * purchase there.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        post(() -> {
            boolean owned = purchase.getSku().equals(ownedSku);
            if (owned) {
                ownedSku = null;
            }
            listener.onConsumeFinished(purchase, new IabResult(owned ? 0 : 8, owned ? "Successful consume" : "Not owned"));
        });
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
    }
}
