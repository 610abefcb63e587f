/*
 * Shows a static page of usage tips, filling tvTip1 on every device and tvTip2 only on some
 * manufacturers. Each tip is an HTML string prefixed with a bullet entity and rendered by
 * Html.fromHtml, and the Up button finishes the activity.
 */
package net.dalbetro.android.mydiary.controller.settings.info;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;

public class UsefulTipsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_useful_tips);
        setupToolbar();
        setTitle(R.string.settings_useful_tips);
        setHomeAsUp(true);

        TextView tvTip1 = (TextView)findViewById(R.id.tvTip1);
        if (tvTip1 != null) {
            // useful_tips_1 is a format string whose two arguments are the localized sync and
            // backup-operation strings.
            tvTip1.setText(Html.fromHtml("&#8226; "
                    + getResources().getString(R.string.useful_tips_1,
                    getResources().getString(R.string.sync),
                    getResources().getString(R.string.backup_operation))));
        }

        // Build.MANUFACTURER is compared case-insensitively with three names, and each match picks
        // its own tip string, 2, 3 or 4; on any other device tvTip2 is left as the layout sets it.
        if ("xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            TextView tvTip2 = (TextView)findViewById(R.id.tvTip2);
            if (tvTip2 != null) {
                tvTip2.setText(Html.fromHtml("&#8226; " + getResources().getString(R.string.useful_tips_2)));
            }
        } else if ("asus".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            TextView tvTip2 = (TextView)findViewById(R.id.tvTip2);
            if (tvTip2 != null) {
                tvTip2.setText(Html.fromHtml("&#8226; " + getResources().getString(R.string.useful_tips_3)));
            }
        } else if ("tcl".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            TextView tvTip2 = (TextView)findViewById(R.id.tvTip2);
            if (tvTip2 != null) {
                tvTip2.setText(Html.fromHtml("&#8226; " + getResources().getString(R.string.useful_tips_4)));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }
}
