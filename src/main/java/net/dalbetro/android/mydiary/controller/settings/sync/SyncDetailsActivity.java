package net.dalbetro.android.mydiary.controller.settings.sync;

import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;

/**
 * This activity shows information about Google Drive synchronization.
 */
public class SyncDetailsActivity extends BaseActivity {
    /**
     * Set after the first resize so later layout passes leave the logo alone. This includes the
     * pass that the new layout params trigger.
     */
    private boolean sized = false;

    /**
     * Resizes Google Drive logo to be 1/3 of the smaller screen dimension.
     */
    private void sizeLogo() {
        final ImageView logo = (ImageView) findViewById(R.id.ivGoogleDrive);
        // Adding a listener to an observer that is no longer alive throws, so the check guards it.
        if (logo.getViewTreeObserver().isAlive()) {
            logo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!sized) {
                        sized = true;
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        // For example, a 1080x1920 screen gives 1080 / 3 = 360 pixels square.
                        int dimension = Math.min(metrics.widthPixels, metrics.heightPixels) / 3;
                        logo.setLayoutParams(new LinearLayout.LayoutParams(dimension, dimension));
                    }
                }
            });
        }
    }

    /**
     * Loads Google Drive synchronization information from string resources and shows it on the screen.
     */
    private void showSyncInfo() {
        TextView info = (TextView) findViewById(R.id.tvSyncInfo);
        String message1 = getString(R.string.sync_details_info_1, getString(R.string.my_diary));
        String message2 = getString(R.string.sync_details_info_2);
        // The two messages are joined with HTML line breaks because Html.fromHtml collapses plain
        // newlines.
        info.setText(Html.fromHtml(message1 + "<br><br>" + message2));
    }

    /**
     * Initializes the activity.
     *
     * @param savedInstanceState Bundle with saved activity state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_details);
        setupToolbar();
        setTitle(R.string.sync_details);
        setHomeAsUp(true);
        sizeLogo();
        showSyncInfo();
    }

    /**
     * Handles selection of a menu item.
     *
     * @param item The selected menu item.
     *
     * @return {@code true} if menu item was processed, {@code false} otherwise.
     */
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
}
