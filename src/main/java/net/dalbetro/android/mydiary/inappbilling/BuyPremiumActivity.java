/*
 * Hosts the premium-purchase fragment on a toolbar screen and passes activity results and the
 * buy-button click through to it. The fragment is added once under a fixed tag and found again by
 * that tag, so both pass-through methods rely on onCreate having added it.
 */
package net.dalbetro.android.mydiary.inappbilling;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;

/**
 * The "Upgrade to Premium" activity.
 */
public class BuyPremiumActivity extends BaseActivity {

    /**
     * The same tag is used to add and to find the fragment, so changing one use without the other
     * makes getPremiumFragment return null.
     */
    private static String fragmentTag = "buyPremium";

    private BuyPremiumFragment getPremiumFragment() {
        return (BuyPremiumFragment)getFragmentManager().findFragmentByTag(fragmentTag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The purchase flow is launched on this activity, so its result arrives here and must
        // reach the fragment's billing helper.
        getPremiumFragment().onActivityResult(requestCode, resultCode, data);
    }

    public void onBuyClick(View view) {
        getPremiumFragment().onBuyClick(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        setupToolbar();
        setTitle(R.string.upgrade_to_premium);
        setHomeAsUp(true);

        // On recreation the fragment manager restores the retained fragment, so adding it only on
        // a fresh start avoids two fragments under one tag.
        if (savedInstanceState == null) {
            getFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentContainer, new BuyPremiumFragment(), fragmentTag)
                .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen rather than navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }
}
