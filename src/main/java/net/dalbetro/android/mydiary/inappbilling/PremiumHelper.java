/*
 * Holds premium state in static fields and maps billing results onto the stored premium flag. The
 * flag lives in the DiaryRepository passed to setSettings, which must be called before
 * grantPremium or revokePremium; each of those writes the flag and sends the matching broadcast.
 * syncPremiumStatus reconciles the flag with a queried Inventory. consumePremiumPurchase chains
 * setup, inventory query and consume on its own IabHelper and revokes premium once the consume
 * succeeds. The SKU, SKU list and license key used by the billing code in this package come from
 * here.
 */
package net.dalbetro.android.mydiary.inappbilling;

import android.content.Context;

import java.util.ArrayList;

import net.dalbetro.android.mydiary.database.DiaryRepository;
import net.dalbetro.android.mydiary.inappbilling.util.IabHelper;
import net.dalbetro.android.mydiary.inappbilling.util.IabResult;
import net.dalbetro.android.mydiary.inappbilling.util.Inventory;
import net.dalbetro.android.mydiary.inappbilling.util.Purchase;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.util.StringUtils;
import net.dalbetro.android.util.ToastUtils;

/**
 * Provides functionality associated with managing purchase of the Premium version.
 */
public class PremiumHelper {
    /**
     * Null until setSettings is called; isPremiumPurchased treats null as not purchased, but
     * grantPremium and revokePremium dereference it.
     */
    private static DiaryRepository settings;
    /**
     * Starts true and is read and written only through its accessors.
     */
    private static boolean premiumActive = true;
    /**
     * Starts true and is cleared by BuyPremiumFragment.onAttach the first time it sees the flag
     * set.
     */
    private static boolean purchaseFlowPending = true;

    /**
     * Initializes DiaryRepository to access the 'premium' flag.
     *
     * @param settingsRepository A {@link DiaryRepository repository} instance to use for accessing the 'premium' flag.
     */
    public static void setSettings(DiaryRepository settingsRepository) {
        settings = settingsRepository;
    }

    public static void revokePremium(Context context) {
        settings.setEnabled(false);
        Broadcasts.sendPremiumTurnedOff(context);
    }

    public static void grantPremium(Context context) {
        settings.setEnabled(true);
        Broadcasts.sendPremiumTurnedOn(context);
    }

    /**
     * Builds a new one-element list on each call, so a caller that modifies it does not affect
     * others.
     */
    public static ArrayList<String> getPremiumSkuList() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(getPremiumSku());
        return skuList;
    }

    /**
     * Returns true if the premium version of the application has been purchased; otherwise, false.
     *
     * @return True if the premium version of the application has been purchased; otherwise, false.
     */
    public static boolean isPremiumPurchased() {
        return settings != null && settings.isEnabled();
    }

    /**
     * Returns the key used to set up the billing helper.
     *
     * @return The key used to set up the billing helper.
     */
    public static String getLicenseKey() {
        // Built on each call by passing the embedded constant to StringUtils.reverse2; the result
        // goes to the IabHelper constructors.
        return StringUtils.reverse2("BAQADIQoxJaqlRCv+VK1hIJUoluGgnfVYZ2542EPp30eXghsO7PU9XjGx41nEvzahjfNyDzxdBxeAmYk6RX6hXHyJAk0pnG1E9rwEbO3zPcdEGEVddi+Q9C93hkG+AFfbayhTSTxlhGhPnJ+wTI0AjmUockWUEpMqvEKAKcLb7o4cXoHKypIYRCDlYONDpt3ZyZwqcqaZRkjuSjMoI/aen/09q4T7+E1e2Pg5QufCeBDKSvGaKvlsoA4YFhSSL4ZtnnfKhLFAGwxnm/rCqr9KrlR2D3ICPe8/HedekI11gWEvNs7nXpsXh7bfEplCqvuvl+Rts0bwZD3ms45IFHHGFMnmN8lAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM");
    }

    public static void syncPremiumStatus(Context context, Inventory inventory) {
        Purchase purchase = inventory.getPurchase(getPremiumSku());
        if (purchase != null) {
            // The flag is written, and a broadcast sent, only when it differs from the purchase
            // state. For example, state 0 with the flag false grants premium, state 2 with the
            // flag true revokes it, and any other state leaves the flag as it is.
            if (purchase.getPurchaseState() == 0) { // Premium purchased.
                if (!isPremiumPurchased()) { // Grant premium.
                    grantPremium(context);
                }
            }
            else if (purchase.getPurchaseState() == 1 || purchase.getPurchaseState() == 2) { // Premium revoked.
                if (isPremiumPurchased()) { // Revoke premium.
                    revokePremium(context);
                }
            }
        }
        else { // premium = false
            // No purchase record for the SKU means it is not owned.
            if (isPremiumPurchased()) { // Revoke premium.
                revokePremium(context);
            }
        }
    }

    public static void setPurchaseFlowPending(boolean value) {
        purchaseFlowPending = value;
    }

    public static boolean isPremiumActive() {
        return premiumActive;
    }

    public static boolean isPurchaseFlowPending() {
        return purchaseFlowPending;
    }

    public static void setPremiumActive(boolean value) {
        premiumActive = value;
    }

    public static void consumePremiumPurchase(final Context context) {
        // A separate helper from the fragment's; every step runs in callbacks, so this method
        // returns before anything is consumed.
        final IabHelper helper = new IabHelper(context, getLicenseKey());
        helper.enableDebugLogging(false);
        helper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult setupResult) {
                // A failed setup ends the chain without any toast.
                if (setupResult.isSuccess()) {
                    helper.queryInventoryAsync(new IabHelper.InventoryListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (result.isSuccess() && inventory != null) {
                                Purchase purchase = inventory.getPurchase(getPremiumSku());
                                if (purchase != null) {
                                    helper.consumeAsync(purchase, new IabHelper.ConsumeFinishedListener() {
                                        @Override
                                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                                            // The toast reports the consume outcome in fixed
                                            // English text.
                                            ToastUtils.showLongToast(context, "Consume finished: " + result.isSuccess());
                                            if (result.isSuccess()) {
                                                // The flag is cleared only after a successful
                                                // consume.
                                                revokePremium(context);
                                            }
                                        }
                                    });
                                }
                                else {
                                    ToastUtils.showLongToast(context, "No purchase");
                                }
                            }
                            else {
                                ToastUtils.showLongToast(context, "No inventory: " + result.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The fixed product ID that purchases and SKU details are looked up by.
     */
    public static String getPremiumSku() {
        return "premium";
    }
}
