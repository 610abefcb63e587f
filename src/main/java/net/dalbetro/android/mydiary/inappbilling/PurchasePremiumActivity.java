/*
 * Shows the premium upgrade screen and keeps its text and purchase button in step with a
 * BillingState held by a PurchaseViewModel. onCreate builds the view model, observes its LiveData,
 * starts the connection and registers a connectivity receiver. It then sets up spacing for the
 * first layout pass and renders the current state directly. Each later state change redraws the
 * UI, closes the screen when the state asks for it, or else dismisses the purchase progress once
 * product details exist. Connectivity broadcasts and the info dialog's confirm button both trigger
 * reconnect, and tapping buy either purchases or explains why it cannot.
 */
package net.dalbetro.android.mydiary.inappbilling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import net.dalbetro.android.mydiary.R;

import broadcast.LocalBroadcasts;

import common.BaseActivity;
import common.InfoDialog;

import utils.DebugLogger;
import utils.FontProvider;
import utils.NetworkChecker;

public class PurchasePremiumActivity extends BaseActivity implements InfoDialog.InfoDialogListener {
    /**
     * Assigned in observeBillingState, which onCreate runs before the receiver is registered or
     * any method reads it; onResume still checks for null.
     */
    private PurchaseViewModel billingViewModel;
    /**
     * Set on the first useful layout pass so the spacer heights are computed once, even though the
     * layout listener stays registered.
     */
    private boolean spacingApplied = false;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reconnects only when setup has finished but product details are still missing and a
            // network is now available, so a loaded price is not refetched and nothing is tried
            // while offline.
            if ("net.dalbetro.android.mydiary.ACTION_CONNECTIVITY_CHANGED".equals(intent.getAction()) &&
                    billingViewModel.getBillingState().isSetupFinished() &&
                    !billingViewModel.getBillingState().hasProductDetails() &&
                    NetworkChecker.isNetworkAvailable(PurchasePremiumActivity.this))
            {
                billingViewModel.reconnect();
            }
        }
    };

    private void observeBillingState() {
        // Scoping the provider to this activity returns the same view model across configuration
        // changes instead of a new one each time.
        ViewModelProvider.AndroidViewModelFactory viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication());
        billingViewModel = new ViewModelProvider(this, viewModelFactory).get(PurchaseViewModel.class);
        // The observer is bound to this activity's lifecycle, so updates stop after destruction
        // without being removed by hand.
        billingViewModel.getBillingStateData().observe(this, new Observer<BillingState>() {
            @Override
            public void onChanged(BillingState billingState) {
                DebugLogger.log(PurchasePremiumActivity.this, "billingStateChanged: " + billingState);
                updateBillingUi(billingState);

                // A close request takes priority; only otherwise does the arrival of product
                // details dismiss the progress indicator.
                if (billingState.shouldClose()) {
                    finish();
                } else if (billingState.hasProductDetails()) {
                    dismissPurchaseProgress();
                }
            }
        });

        // Starts the billing connection; the states it produces reach the UI through the observer
        // above.
        billingViewModel.connect();
    }

    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("net.dalbetro.android.mydiary.ACTION_CONNECTIVITY_CHANGED");
        // The filter admits only the app's own connectivity action; unregisterConnectivityReceiver
        // removes it again in onDestroy.
        LocalBroadcasts.getInstance(this).register(connectivityReceiver, intentFilter);
    }

    private void setupLayout() {
        final View scrollView = findScrollView();
        // If the layout has no svMain view, neither the spacing nor the typefaces are applied.
        if (scrollView != null) {
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The heights depend on the scroll view's measured height, which is known only
                    // after layout. For a 1000 px scroll view each spacer gets at least 50 px, and
                    // the top and bottom blocks get at least 500 px, so each block fills at least
                    // half the visible area.
                    if (!isClosing() && !spacingApplied) {
                        spacingApplied = true;
                        View scrollView = findScrollView();
                        if (scrollView != null) {
                            View spaceTopA = findViewById(R.id.spaceTopA);
                            spaceTopA.setMinimumHeight((int) (scrollView.getHeight() * 0.05));

                            View spaceTopB = findViewById(R.id.spaceTopB);
                            spaceTopB.setMinimumHeight((int) (scrollView.getHeight() * 0.05));

                            View spaceTopC = findViewById(R.id.spaceTopC);
                            spaceTopC.setMinimumHeight((int) (scrollView.getHeight() * 0.05));

                            View llTop = findViewById(R.id.llTop);
                            llTop.setMinimumHeight((int) (scrollView.getHeight() * 0.5));

                            View llBottom = findViewById(R.id.llBottom);
                            // This value is rounded rather than truncated: for a 1001 px scroll
                            // view llBottom gets 501 while llTop gets 500.
                            llBottom.setMinimumHeight((int) Math.round(scrollView.getHeight() * 0.5));
                        }
                    }
                }
            });

            TextView tvNoAds = (TextView) findViewById(R.id.tvNoAds);
            TextView tvAutoSync = (TextView) findViewById(R.id.tvAutoSync);
            TextView tvBackupPreview = (TextView) findViewById(R.id.tvBackupPreview);
            TextView tvBackupExport = (TextView) findViewById(R.id.tvBackupExport);
            TextView tvManualSyncInfo = (TextView) findViewById(R.id.tvManualSyncInfo);

            // All five feature labels get the same typeface from FontProvider.
            tvNoAds.setTypeface(FontProvider.getTypeface());
            tvAutoSync.setTypeface(FontProvider.getTypeface());
            tvBackupPreview.setTypeface(FontProvider.getTypeface());
            tvBackupExport.setTypeface(FontProvider.getTypeface());
            tvManualSyncInfo.setTypeface(FontProvider.getTypeface());
        }
    }

    private void dismissPurchaseProgress() {
        if (purchaseProgress != null) {
            purchaseProgress.dismiss();
        }
    }

    private void updateBillingUi(BillingState billingState) {
        TextView tvPurchaseInfo = (TextView) findViewById(R.id.tvPurchaseInfo);
        // The congratulations string is parsed as HTML so its markup renders, while the plain info
        // string is set as ordinary text.
        if (billingState.isPremium()) {
            String purchaseInfoWithCongratulations = getString(R.string.buy_premium_congratulations);
            tvPurchaseInfo.setText(Html.fromHtml(purchaseInfoWithCongratulations));
        } else {
            tvPurchaseInfo.setText(getString(R.string.buy_premium_info));
        }

        Button btnPurchase = (Button) findViewById(R.id.btnPurchase);
        // Once premium, the button is hidden entirely rather than disabled.
        if (billingState.isPremium()) {
            btnPurchase.setVisibility(View.GONE);
        } else {
            btnPurchase.setVisibility(View.VISIBLE);

            // Enabled only with a successful connection, finished setup and no purchase running or
            // pending. The button can be enabled before product details arrive; onBuyClick then
            // shows the explanatory dialog instead of purchasing.
            btnPurchase.setEnabled(
                    billingState.getConnectionState().isSuccess() &&
                        billingState.isSetupFinished() &&
                        !billingState.isPurchaseInProgress() &&
                        !billingState.isPurchasePending()
            );

            // The label follows the connection state. Within Success, a pending purchase outranks
            // the price, which outranks the plain upgrade label once setup is done; if setup has
            // not finished, the label says it is still connecting.
            switch (billingState.getConnectionState()) {
                case Disconnected:
                case Failure:
                    btnPurchase.setText(R.string.cannot_connect_to_google_play);
                    break;

                case Unknown:
                    btnPurchase.setText(getString(R.string.google_play_connecting));
                    break;

                case Success:
                    if (billingState.isPurchasePending()) {
                        // Two-line label: the upgrade text, then the pending state wrapped by the
                        // parentheses resource.
                        String upgradeToPremiumPending = String.format(
                                "%s\n%s",
                                getString(R.string.upgrade_to_premium),
                                getString(
                                    R.string.parentheses,
                                    getString(R.string.purchase_state_pending)
                                )
                        );

                        btnPurchase.setText(upgradeToPremiumPending);
                        break;
                    } else if (billingState.hasProductDetails()) {
                        String upgradeToPremiumAndPrice = String.format(
                                "%s\n%s",
                                getString(R.string.upgrade_to_premium),
                                billingState.getPrice()
                        );

                        btnPurchase.setText(upgradeToPremiumAndPrice);
                        break;
                    } else if (billingState.isSetupFinished()) {
                        btnPurchase.setText(R.string.upgrade_to_premium);
                        break;
                    } else {
                        btnPurchase.setText(getString(R.string.google_play_connecting));
                    }
                    break;
            }
        }
    }

    /**
     * Purchases only when product details are loaded; otherwise it builds a cannot-connect message
     * whose second paragraph depends on whether a network is available.
     */
    public void onBuyClick(View view) {
        if (billingViewModel.getBillingState().hasProductDetails()) {
            billingViewModel.purchase(PurchasePremiumActivity.this);
        } else if (canShowDialog()) {
            String message = getString(R.string.cannot_connect_to_google_play_sentence);
            if (NetworkChecker.isNetworkAvailable(this)) {
                message += "\n\n" + getString(R.string.try_again_later);
            } else {
                message += "\n\n" + getString(R.string.check_internet_connection_and_try_again);
            }

            // Confirming this dialog leads to onInfoDialogConfirmed, which retries the connection.
            InfoDialog dialog = InfoDialog.newInstance("", message);
            dialog.show(getFragmentManager(), "info");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase_premium);
        setupToolbar();
        setTitle(R.string.upgrade_to_premium);
        setHomeAsUpEnabled(true);

        // Order matters: observeBillingState creates billingViewModel, which the receiver and the
        // direct render below both read.
        observeBillingState();
        registerConnectivityReceiver();
        setupLayout();

        // Renders at once from the current state rather than waiting for the observer's first
        // callback.
        BillingState billingState = billingViewModel.getBillingState();
        updateBillingUi(billingState);
    }

    @Override
    protected void onDestroy() {
        // Removed before super so no broadcast reaches the activity while it is torn down.
        unregisterConnectivityReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onResume() {
        if (billingViewModel != null) {
            // Coming back while a purchase is in progress dismisses the progress indicator.
            if (billingViewModel.getBillingState().isPurchaseInProgress()) {
                dismissPurchaseProgress();
            }
        }

        super.onResume();
    }

    private View findScrollView() {
        return findViewById(R.id.svMain);
    }

    private void unregisterConnectivityReceiver() {
        LocalBroadcasts.getInstance(this).unregister(connectivityReceiver);
    }

    @Override
    public void onInfoDialogConfirmed(InfoDialog dialog) {
        // Confirming the cannot-connect dialog retries the billing connection.
        billingViewModel.reconnect();
    }
}
