/*
 * Puts the notices text from a raw resource into a text view below the toolbar. It hosts no
 * fragment and saves no state, because the text is read again from the resource on every creation.
 */
package net.dalbetro.android.mydiary.controller.settings.info;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.util.StringUtils;

/**
 * Activity for the "Third-party notices" screen: shows the notices text from res/raw.
 */
public class ThirdPartyNoticesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_party_notices);
        setupToolbar();
        setTitle(R.string.third_party_notices);
        setHomeAsUp(true);

        ((TextView) findViewById(R.id.tvNotices)).setText(StringUtils.readRawText(this, R.raw.third_party_notices));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity; returning false leaves other items unhandled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }
}
