/*
 * Lets the user set the entry list font size with a seek bar and shows a sample entry at that
 * size. Each progress change updates the percentage text and redraws the preview from the current
 * progress. The value is stored only in finish, and only if it differs from the stored one; a
 * broadcast then asks for the entry list to update. Progress runs from 0 to 16, which maps to 80%
 * to 160% in 5% steps.
 */
package net.dalbetro.android.mydiary.controller.settings.options.entrylist;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.controller.entrylist.EntryListViewFactory;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.Broadcasts;

public class EntryListFontSizeActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView percentText;

    private EntryListViewFactory previewAdapter;
    private View previewItem;

    private Calendar calendar;
    /**
     * Only the current month is marked; the flags go to the preview factory together with the
     * percentage.
     */
    private boolean[] monthFlags = new boolean[12];

    private void initViews() {

        seekBar = (SeekBar) findViewById(R.id.sbSize);
        // Max 16 gives (16 - 4) * 5 + 100 = 160% at the top and 80% at progress 0.
        seekBar.setMax(16);
        seekBar.setOnSeekBarChangeListener(this);

        percentText = (TextView) findViewById(R.id.tvPercent);

        previewAdapter = new EntryListViewFactory(this, new HashSet<>());
        previewItem = findViewById(R.id.flItem);

        calendar = Calendar.getInstance();
        Arrays.fill(monthFlags, false);
        monthFlags[calendar.get(Calendar.MONTH)] = true;

        int percent = AppSettings.getEntryListFontSizePerc();
        // This must come after previewAdapter and previewItem are set. setProgress can fire
        // onProgressChanged, which calls updatePreview.
        showPercent(percent);
        // Called explicitly because setProgress fires no callback when the progress doesn't
        // change. For example, a stored 80% maps to progress 0, the bar's starting value.
        updatePreview();
    }

    private void updatePreview() {

        // The preview follows the seek bar, not the stored setting, so it shows unsaved changes.
        int percent = progressToPercent(seekBar.getProgress());
        previewAdapter.setBoldMonths(monthFlags, percent);

        previewAdapter.bindEntryView(previewItem, calendar,
                "Lorem ipsum",
                "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.",
                percent);
    }

    // Each seek bar step is 5%; step 4 stands for 100%.
    private int percentToProgress(int percent) {
        // Integer division drops remainders, so 103% becomes (3 / 5) + 4 = 4, which shows as 100%.
        return (percent - 100) / 5 + 4;
    }

    private int progressToPercent(int progress) {
        return (progress - 4) * 5 + 100;
    }

    private void showPercent(int percent) {
        seekBar.setProgress(percentToProgress(percent));
        // For example, 120 is shown as "120%".
        percentText.setText(String.format("%d%%", percent));
    }

    @Override
    public void finish() {
        // The value is saved when the screen closes rather than on every seek bar move. No result
        // is set; the preference fragment rereads the setting when this screen returns.
        int percent = progressToPercent(seekBar.getProgress());
        if (percent != AppSettings.getEntryListFontSizePerc()) {
            AppSettings.setEntryListFontSizePerc(percent);
            Broadcasts.sendEntryListUpdateRequired(this);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_list_font_size);
        setupToolbar();
        setTitle(R.string.font_size);
        setColoredSubtitle(R.string.entry_list);
        setHomeAsUp(true);
        initViews();
    }

    public void onEntryClick(View view) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        // showPercent calls setProgress with the same progress, which triggers no further
        // callback, so this does not loop.
        showPercent(progressToPercent(progress));
        updatePreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
