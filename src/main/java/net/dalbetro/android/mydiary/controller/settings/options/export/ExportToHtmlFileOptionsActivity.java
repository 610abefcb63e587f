/*
 * Hosts ExportToHtmlFileOptionsFragment under the options title with a colored HTML file subtitle.
 * The fragment is added with a tag and only on first creation, because a recreated activity gets
 * its fragment back from the fragment manager.
 */
package net.dalbetro.android.mydiary.controller.settings.options.export;

import android.os.Bundle;
import android.view.MenuItem;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;

/**
 * Activity for "Export to HTML file options" screen.
 */
public class ExportToHtmlFileOptionsActivity extends BaseActivity {
    /**
     * The tag identifies the fragment to later lookups in the fragment manager; only the first add
     * assigns it.
     */
    private static String fragmentTag = "exportToHtmlFileOptions";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        setupToolbar();
        setTitle(R.string.options);
        setColoredSubtitle(R.string.html_file);
        setHomeAsUp(true);

        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentContainer, new ExportToHtmlFileOptionsFragment(), fragmentTag)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles only the up arrow, by finishing the activity; anything else returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return false;
        }
    }
}
