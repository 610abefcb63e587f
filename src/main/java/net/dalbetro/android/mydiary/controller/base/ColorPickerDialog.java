/*
 * Shows a palette of colour swatches in a dialog and reports the first one tapped to a
 * ColorPickerListener. The colours, current selection, title and an app background name travel in
 * the fragment arguments, so they survive recreation. Swatches fill a four-column table, and the
 * selected colour gets a checkmark chosen for contrast. In onStart the listener may reject the
 * background name, which closes the dialog at once.
 */
package net.dalbetro.android.mydiary.controller.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.util.ColorUtils;

public class ColorPickerDialog extends BaseDialogFragment implements View.OnClickListener {

    private ColorPickerListener listener;
    private View contentView;
    /**
     * Cleared on the first tap, so further taps made before the posted dismiss runs are ignored.
     */
    private boolean selectionPending = true;

    public static ColorPickerDialog newInstance(String title, int[] colors, int selectedColor, String appBackgroundName) {
        ColorPickerDialog instance = new ColorPickerDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putIntArray("colors", colors);
        args.putInt("selectedColor", selectedColor);
        args.putString("appBackgroundName", appBackgroundName);
        instance.setArguments(args);

        return instance;
    }

    private TableRow getRow(int index) {
        TableLayout table = getPaletteTable();
        // Four swatches per row, so colour index 9 lands in row 2, column 1. Returns null when the
        // table has fewer rows, and such colours are not shown.
        int rowIndex = index / 4;
        return table.getChildCount() > rowIndex ? (TableRow) table.getChildAt(rowIndex) : null;
    }

    /**
     * Shows one swatch per colour, tags it with its colour, sets its click listener and tint, and
     * shows a checkmark only on selectedColor. Each drawable is mutated before tinting, so
     * swatches that share a background do not all change colour.
     */
    private void updateSwatches(int selectedColor) {
        int[] colors = getArguments().getIntArray("colors");
        if (colors != null) {
            for (int i = 0; i < colors.length; i++) {
                TableRow row = getRow(i);
                if (row != null) {
                    View view = row.getChildAt(i % 4);
                    ImageView ivSwatch = view.findViewById(R.id.ivSwatch);
                    ImageView ivCheckmarkDark = view.findViewById(R.id.ivCheckmarkDark);
                    ImageView ivCheckmarkLight = view.findViewById(R.id.ivCheckmarkLight);

                    row.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(this);
                    // The tag carries the colour to onClick.
                    view.setTag(colors[i]);

                    // Dark colours (darkness above 0.2) get the light checkmark and lighter ones
                    // the dark checkmark, so the mark stays visible.
                    if (selectedColor == colors[i]) {
                        if (ColorUtils.getColorDarkness(colors[i]) > 0.2) {
                            ivCheckmarkDark.setVisibility(View.GONE);
                            ivCheckmarkLight.setVisibility(View.VISIBLE);
                        } else {
                            ivCheckmarkDark.setVisibility(View.VISIBLE);
                            ivCheckmarkLight.setVisibility(View.GONE);
                        }
                    } else {
                        ivCheckmarkDark.setVisibility(View.GONE);
                        ivCheckmarkLight.setVisibility(View.GONE);
                    }

                    ((GradientDrawable) ivSwatch.getBackground().mutate()).setColor(colors[i]);
                }
            }
        }
    }

    private TableLayout getPaletteTable() {
        return contentView.findViewById(R.id.tlPalette);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() instanceof ColorPickerListener) {
            listener = (ColorPickerListener) getTargetFragment();
        } else if (activity instanceof ColorPickerListener) {
            listener = (ColorPickerListener) activity;
        }
    }

    @Override
    public void onClick(View v) {
        final int color = (int) v.getTag();
        if (selectionPending) {
            selectionPending = false;
            updateSwatches(color);
            // Dismissal and the callback are posted, so the click handler returns first with the
            // checkmark already moved. The callback runs after dismissal has been requested.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dismissAllowingStateLoss();
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");

        contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_color_picker, null);
        // contentView must be inflated first, since getPaletteTable reads from it.
        updateSwatches(getArguments().getInt("selectedColor"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setView(contentView);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // An empty string is used when the argument is missing, and the check is skipped when
        // there is no listener.
        String appBackgroundName = getArguments().getString("appBackgroundName", "");
        if (listener != null && !listener.isBackgroundValid(appBackgroundName)) {
            dismissAllowingStateLoss();
        }
    }

    public interface ColorPickerListener {
        void onColorSelected(int color);
        boolean isBackgroundValid(String appBackgroundName);
    }
}
