/*
 * Lets the user pick the entry font size as a percentage with a seek bar, previewing it live and
 * saving only when OK is pressed. Integer progress maps to a percentage through progressToSize and
 * back through sizeToProgress, and the maximum progress depends on the device class, so larger
 * tablets reach larger sizes. After saving, the listener chosen in onAttach, the target fragment
 * or else the activity, is told the new size.
 */
package net.dalbetro.android.mydiary.controller.settings.options.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;

public class FontSizeDialog extends BaseDialogFragment implements SeekBar.OnSeekBarChangeListener {

    private FontSizeListener listener;
    private SeekBar seekBar;
    private TextView percentView;
    private TextView previewView;

    public interface FontSizeListener {
        void onFontSizeChanged(int newFontSize);
    }

    /**
     * Progress up to 28 moves in 5% steps with 100% at progress 8: progress 0 gives 60%, 12 gives
     * 120%, 28 gives 200%. Above that each step adds 50%, from 250% at 29 to 400% at 32.
     */
    private int progressToSize(int progress) {
        switch (progress) {
            case 29:
                return 250;

            case 30:
                return 300;

            case 31:
                return 350;

            case 32:
                return 400;

            default:
                return ((progress - 8) * 5) + 100;
        }
    }

    /**
     * Reverses progressToSize for every value it produces, e.g. 120 gives 20 / 5 + 8 = 12; a size
     * that is not a multiple of 5 is truncated toward zero by the integer division.
     */
    private int sizeToProgress(int size) {
        switch (size) {
            case 250:
                return 29;

            case 300:
                return 30;

            case 350:
                return 31;

            case 400:
                return 32;

            default:
                return ((size - 100) / 5) + 8;
        }
    }

    private int getMaxProgress() {
        int limit;

        if (getResources().getBoolean(R.bool.isTablet10)) {
            limit = 32;         // 400%
        } else if (getResources().getBoolean(R.bool.isTablet7)) {
            limit = 30;         // 300%
        } else {
            limit = 28;         // 200%
        }

        return limit;
    }

    private void updatePreview(int fontSize) {
        // Scales the base entry text size in pixels by the percentage with integer math, e.g. 40
        // px at 150% gives 60 px.
        int textSize = getActivity().getResources().getDimensionPixelSize(R.dimen.view_entry_content_size);
        textSize = textSize * fontSize / 100;
        previewView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // When reached from onProgressChanged this sets the same progress it came from, since
        // sizeToProgress exactly reverses progressToSize.
        seekBar.setProgress(sizeToProgress(fontSize));
        percentView.setText(String.format("%d%%", fontSize));
    }

    public static FontSizeDialog newInstance() {
        return new FontSizeDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (getTargetFragment() instanceof FontSizeListener) {
            listener = (FontSizeListener) getTargetFragment();
        } else if (activity instanceof FontSizeListener) {
            listener = (FontSizeListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_font_size, null);
        seekBar = (SeekBar) contentView.findViewById(R.id.sbSize);
        seekBar.setMax(getMaxProgress());
        seekBar.setOnSeekBarChangeListener(this);
        percentView = (TextView)contentView.findViewById(R.id.tvPercent);
        previewView = (TextView)contentView.findViewById(R.id.tvPreview);

        updatePreview(AppSettings.getViewEntryFontSizePerc());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.font_size);
        builder.setView(contentView);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel discards the slider position because only this handler writes the
                // setting.
                int fontSize = progressToSize(seekBar.getProgress());
                AppSettings.setViewEntryFontSizePerc(fontSize);
                if (listener != null) {
                    listener.onFontSizeChanged(fontSize);
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updatePreview(progressToSize(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
