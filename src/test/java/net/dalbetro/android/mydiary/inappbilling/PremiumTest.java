/*
 * Checks premium state across the purchase screen, the main screen's banner and the entry viewer.
 * IabHelper.setPurchasedForTest sets what the store reports as purchased, and tearDown resets it.
 * PremiumHelper grants, revokes and reports premium, and SyncHelper's auto-sync permission follows
 * its result. After building a screen or changing state, each test idles the main looper so that
 * posted work has run before it asserts.
 */
package net.dalbetro.android.mydiary.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.ShadowSyncContentResolver;
import net.dalbetro.android.mydiary.controller.MainActivity;
import net.dalbetro.android.mydiary.controller.ScreenTestSupport;
import net.dalbetro.android.mydiary.controller.entry.ViewEntryActivity;
import net.dalbetro.android.mydiary.controller.settings.sync.SyncHelper;
import net.dalbetro.android.mydiary.inappbilling.util.IabHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public class PremiumTest {

    @After
    public void tearDown() {
        IabHelper.setPurchasedForTest(false);
    }

    /**
     * Runs every task posted to the main looper; billing callbacks and banner changes are only
     * checked after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the view tree depth-first for the first AdView. It returns null when there is none,
     * and the tests take null to mean the banner was removed.
     */
    private static AdView findBanner(View view) {
        if (view instanceof AdView) {
            return (AdView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdView found = findBanner(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void unpaidByDefault_purchaseEndsUnpaid() {
        assertFalse(PremiumHelper.isPremiumPurchased());
        assertFalse(SyncHelper.isAutoSyncAllowed());

        BuyPremiumActivity activity = Robolectric.buildActivity(BuyPremiumActivity.class).setup().get();
        idle();
        Button buy = activity.findViewById(R.id.btnBuy);
        // While unpaid, the buy button is enabled and labelled upgrade_to_premium.
        assertTrue(buy.isEnabled());
        assertEquals(activity.getString(R.string.upgrade_to_premium), buy.getText().toString());

        // When the store reports no purchase, buying fails: a purchase_failed toast appears, the
        // user stays unpaid, the button is enabled again and the screen stays open.
        activity.onBuyClick(buy);
        idle();
        assertEquals(activity.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(PremiumHelper.isPremiumPurchased());
        assertTrue(buy.isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paidOnlyBehindTheTestsCall() {
        IabHelper.setPurchasedForTest(true);
        // With the store reporting a purchase, the screen picks it up at start: premium and auto
        // sync become allowed, and the activity finishes itself.
        BuyPremiumActivity activity = Robolectric.buildActivity(BuyPremiumActivity.class).setup().get();
        idle();
        assertTrue(PremiumHelper.isPremiumPurchased());
        assertTrue(SyncHelper.isAutoSyncAllowed());
        assertTrue(activity.isFinishing());

        // Developer option: the purchase is consumed and premium revoked.
        PremiumHelper.consumePremiumPurchase(RuntimeEnvironment.getApplication());
        idle();
        assertFalse(PremiumHelper.isPremiumPurchased());
    }

    @Test
    public void bannerShownToUnpaidAndRemovedOnPremium() {
        MainActivity unpaid = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // While unpaid, the banner exists inside main_content but is GONE at this point.
        AdView banner = findBanner(unpaid.findViewById(R.id.main_content));
        assertNotNull(banner);
        assertEquals(View.GONE, banner.getVisibility());

        PremiumHelper.grantPremium(unpaid);
        idle();
        // grantPremium removes the banner from the hierarchy rather than only hiding it;
        // revokePremium then clears premium before the second half of the test.
        assertNull(findBanner(unpaid.findViewById(R.id.main_content)));
        PremiumHelper.revokePremium(unpaid);

        // At start the store's answer is checked once per process, and a paid store turns the
        // banner off.
        IabHelper.setPurchasedForTest(true);
        PremiumHelper.setPremiumActive(true);
        MainActivity paid = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(PremiumHelper.isPremiumPurchased());
        assertNull(findBanner(paid.findViewById(R.id.main_content)));
    }

    @Test
    public void viewerBannerOnlyForUnpaid() {
        // Opens the viewer on a single saved entry; both extras carry the same id.
        long id = ScreenTestSupport.entry("Title", "Words", null).getId();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewEntryActivity.class)
                .putExtra("EntryId", id).putExtra("EntryIds", new long[] {id});
        ViewEntryActivity unpaid = Robolectric.buildActivity(ViewEntryActivity.class, intent).setup().get();
        idle();
        AdView banner = findBanner(unpaid.findViewById(R.id.mainLayout));
        assertNotNull(banner);
        assertEquals(View.GONE, banner.getVisibility());

        // The store value that PremiumHelper writes turns the viewer's banner off too.
        PremiumHelper.grantPremium(unpaid);
        // The try/finally revokes premium even when the assertion fails, so later tests start
        // unpaid.
        try {
            // A new viewer is built after the grant; the already open one is not checked.
            ViewEntryActivity paid = Robolectric.buildActivity(ViewEntryActivity.class, intent).setup().get();
            assertNull(findBanner(paid.findViewById(R.id.mainLayout)));
        } finally {
            PremiumHelper.revokePremium(unpaid);
        }
    }
}
