/*
 * Shows the premium upgrade screen and drives in-app billing through IabHelper. onActivityCreated
 * sizes the views, draws the button and starts the helper. Successful setup queries the inventory
 * asynchronously; that listener either grants premium and closes the activity when the item is
 * owned, or records its price. A buy click launches the purchase flow, whose listener grants
 * premium or re-queries the inventory when the item is already owned. Each callback updates the
 * shared flags and then redraws through updateBuyButton, which derives the button's text and
 * enabled state from them.
 */
package net.dalbetro.android.mydiary.inappbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseFragment;
import net.dalbetro.android.mydiary.inappbilling.util.Inventory;
import net.dalbetro.android.mydiary.inappbilling.util.IabHelper;
import net.dalbetro.android.mydiary.inappbilling.util.IabResult;
import net.dalbetro.android.mydiary.inappbilling.util.Purchase;
import net.dalbetro.android.mydiary.inappbilling.util.SkuDetails;
import net.dalbetro.android.util.Fonts;
import net.dalbetro.android.util.ThemeUtils;

/**
 * The "Upgrade to Premium" fragment.
 */
public class BuyPremiumFragment extends BaseFragment {

    /**
     * Formatted price from the SKU details; it stays null if the query failed or returned no
     * details, and the button then shows only its label.
     */
    private String price;
    /**
     * Null while setup is still running, then TRUE or FALSE; updateBuyButton shows "connecting"
     * for null and an error label for FALSE.
     */
    private Boolean billingAvailable = null;
    /**
     * Makes the global layout listener size the views once per view, although the listener fires
     * on every layout pass.
     */
    private boolean layoutDone;
    private boolean inventoryLoaded = false;
    private boolean premiumPurchased = false;
    private boolean purchaseInProgress = false;

    /**
     * Null before initBillingHelper and after releaseBillingHelper; every listener checks it
     * first, so callbacks arriving after onDestroy do nothing.
     */
    private IabHelper billingHelper = null;
    private IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (billingHelper != null) {
                if (result.isSuccess() && inventory != null) {
                    // Already owned: grant premium and close the screen, returning without
                    // touching the flags or the button.
                    if (inventory.hasPurchase(PremiumHelper.getPremiumSku())) {
                        PremiumHelper.grantPremium(getActivity());
                        getActivity().finish();
                        return;
                    }
                    SkuDetails details = inventory.getSkuDetails(PremiumHelper.getPremiumSku());
                    if (details != null) {
                        price = details.getPrice();
                    }
                }
                // Set even when the query failed, so the button leaves the "connecting" text; it
                // stays disabled unless billing is also available.
                inventoryLoaded = true;
                updateBuyButton();
            }
        }
    };

    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (billingHelper != null) {
                if (result.isFailure()) {
                    // Response 7: the item is already owned
                    if (result.getResponse() == 7) {
                        try {
                            billingHelper.queryInventoryAsync(true, PremiumHelper.getPremiumSkuList(), inventoryListener);
                        }
                        catch (Exception e) {
                            Toast.makeText(getActivity(), getString(R.string.purchase_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(getActivity(), getString(R.string.purchase_failed), Toast.LENGTH_LONG).show();
                    }
                }
                else if (info.getSku().equals(PremiumHelper.getPremiumSku())) {
                    PremiumHelper.grantPremium(getActivity());
                    premiumPurchased = true;
                }
                // Reached on every outcome, so the button is re-enabled after a failure, or hidden
                // once premium is bought.
                purchaseInProgress = false;
                updateBuyButton();
            }
        }
    };

    /**
     * Disposal errors are ignored, and the field is nulled regardless so that pending listeners
     * stop.
     */
    private void releaseBillingHelper() {
        try {
            if (billingHelper != null)
                billingHelper.dispose();
        } catch (Exception e) {
            // Do nothing
        }
        billingHelper = null;
    }

    private void initBillingHelper() {
        // The guard keeps one helper: the retained fragment runs onActivityCreated again after
        // rotation while the existing helper survives.
        if (billingHelper == null) {
            billingHelper = new IabHelper(getActivity(), PremiumHelper.getLicenseKey());
            billingHelper.enableDebugLogging(false);
            billingHelper.startSetup(new IabHelper.SetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (billingHelper != null) {
                        // Recorded before querying, so a failed setup shows the error label at
                        // once.
                        billingAvailable = result.isSuccess();
                        // The query needs both a successful result and the helper's setupDone
                        // field; otherwise inventoryLoaded stays false and the button stays
                        // disabled.
                        if (result.isSuccess() && billingHelper.setupDone) {
                            billingHelper.queryInventoryAsync(true, PremiumHelper.getPremiumSkuList(), inventoryListener);
                        }
                        updateBuyButton();
                    }
                }
            });
        }
    }

    private void setupViews() {
        // Reset so that a recreated view is sized again once.
        layoutDone = false;
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (!layoutDone) {
                    layoutDone = true;
                    // Spacers take 5% of the fragment height and each half takes 50%. With height
                    // 1001 the top gets (int)500.5 = 500 and the bottom gets Math.round(500.5) =
                    // 501, so together they fill 1001.
                    getView().findViewById(R.id.spaceTopA).setMinimumHeight((int)(0.05 * getView().getHeight()));
                    getView().findViewById(R.id.spaceTopB).setMinimumHeight((int)(0.05 * getView().getHeight()));
                    getView().findViewById(R.id.spaceTopC).setMinimumHeight((int)(0.05 * getView().getHeight()));
                    getView().findViewById(R.id.llTop).setMinimumHeight((int)(0.5 * getView().getHeight()));
                    getView().findViewById(R.id.llBottom).setMinimumHeight((int)Math.round(0.5 * getView().getHeight()));
                }
            }
        });
        TextView tvNoAds = (TextView) getView().findViewById(R.id.tvNoAds);
        TextView tvAutoSync = (TextView) getView().findViewById(R.id.tvAutoSync);
        TextView tvBackupPreview = (TextView) getView().findViewById(R.id.tvBackupPreview);
        TextView tvBackupExport = (TextView) getView().findViewById(R.id.tvBackupExport);
        TextView tvManualSyncInfo = (TextView) getView().findViewById(R.id.tvManualSyncInfo);

        tvNoAds.setTypeface(Fonts.getTypeface());
        tvAutoSync.setTypeface(Fonts.getTypeface());
        tvBackupPreview.setTypeface(Fonts.getTypeface());
        tvBackupExport.setTypeface(Fonts.getTypeface());
        tvManualSyncInfo.setTypeface(Fonts.getTypeface());
    }

    /**
     * Redraws from state. During setup (null, not loaded) the button is disabled and reads
     * "connecting". After a failed setup it is disabled and shows the error label in the theme
     * color. Once loaded with a price it is enabled and shows the label, a newline and the price.
     */
    private void updateBuyButton() {
        TextView tvBuyInfo = (TextView) getView().findViewById(R.id.tvBuyInfo);
        Button btnBuy = (Button)getView().findViewById(R.id.btnBuy);

        if (premiumPurchased) {
            tvBuyInfo.setText(Html.fromHtml(getString(R.string.buy_premium_congratulations)));
            btnBuy.setVisibility(View.GONE);
        }
        else {
            tvBuyInfo.setText(getString(R.string.buy_premium_info));
            btnBuy.setVisibility(View.VISIBLE);
        }
        // Enabled only when billing is confirmed available, the inventory has loaded and no
        // purchase is running.
        btnBuy.setEnabled(Boolean.TRUE.equals(billingAvailable) && inventoryLoaded && !purchaseInProgress);
        if (Boolean.FALSE.equals(billingAvailable)) {
            btnBuy.setText(R.string.cannot_connect_to_google_play);
            btnBuy.setTextColor(ThemeUtils.getThemeColorOrZero(getActivity(), R.attr.buyPremiumErrorButtonText));
        }
        else {
            if (TextUtils.isEmpty(price)) {
                // Before the inventory loads the button reads "connecting"; after a load that gave
                // no price it shows the plain label.
                if (!inventoryLoaded && !Boolean.FALSE.equals(billingAvailable)) {
                    btnBuy.setText(getString(R.string.google_play_connecting));
                }
                else {
                    btnBuy.setText(R.string.upgrade_to_premium);
                }
            }
            else {
                btnBuy.setText(getString(R.string.upgrade_to_premium) + "\n" + price);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
        updateBuyButton();
        initBillingHelper();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the helper is released are ignored.
        if (billingHelper == null)
            return;

        switch (requestCode) {
            // 1 matches the request code passed to launchPurchaseFlow in onBuyClick; other request
            // codes are left alone.
            case 1:
                billingHelper.handleActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The static flag starts true, so the first attach in a process clears it and calls
        // finishActivity(1), closing any activity the host started with the purchase request code.
        if (PremiumHelper.isPurchaseFlowPending()) {
            PremiumHelper.setPurchaseFlowPending(false);
            activity.finishActivity(1);
        }
    }

    public void onBuyClick(View v) {
        // Buy premium
        purchaseInProgress = true;
        updateBuyButton();
        try {
            billingHelper.launchPurchaseFlow(getActivity(), PremiumHelper.getPremiumSku(), 1, purchaseListener, "");
        }
        catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.purchase_failed), Toast.LENGTH_LONG).show();
            purchaseInProgress = false;
            updateBuyButton();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps the helper and flags across rotation; onDestroy, and with it the
        // helper's release, then runs only when the fragment is finally destroyed.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buy_premium, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseBillingHelper();
    }
}
