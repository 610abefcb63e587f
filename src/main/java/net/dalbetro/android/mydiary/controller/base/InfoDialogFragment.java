/*
 * Shows name–value pairs supplied by a subclass as a list in an alert dialog with an OK button and
 * an optional neutral button. Subclasses give the title and fill the list in loadItems.
 * onCreateDialog builds the view and list, and refreshList reloads the items into the dialog
 * already shown. Hooks let subclasses set the neutral label and action, the value text size, and
 * whether outside touches close the dialog.
 */
package net.dalbetro.android.mydiary.controller.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dalbetro.android.mydiary.R;

public abstract class InfoDialogFragment extends BaseDialogFragment {

    protected abstract void loadItems(ArrayList<InfoItem> items);

    /**
     * Default true: a touch outside the dialog closes it.
     */
    protected boolean isCanceledOnTouchOutside() {
        return true;
    }

    private ListView findInfoList(View contentView) {
        return contentView.findViewById(R.id.lvInfo);
    }

    protected String getNeutralButtonText() {
        return null;
    }

    protected abstract String getTitle();

    /**
     * Zero or less keeps the layout's text size; a positive value is applied in sp.
     */
    protected float getValueTextSize() {
        return -1;
    }

    private ListView findInfoList(Dialog dialog) {
        return dialog.findViewById(R.id.lvInfo);
    }

    protected void onNeutralClick() {}

    /**
     * Builds a fresh list on each call. An empty result leaves the current adapter, and any rows
     * already shown, in place.
     */
    private void populateList(ListView infoList) {
        final ArrayList<InfoItem> infoItems = new ArrayList<>();
        loadItems(infoItems);
        if (infoItems.size() > 0) {
            infoList.setAdapter(new InfoAdapter(getActivity(), infoItems, getValueTextSize()));
        }
    }

    /**
     * Needs the dialog to exist, so call it only after onCreateDialog.
     */
    protected void refreshList() {
        populateList(findInfoList(getDialog()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getTitle());
        builder.setView(contentView);
        builder.setPositiveButton(android.R.string.ok, null);

        // The neutral button is added only when its label is non-empty, and it gets no listener
        // here; its click handling is attached once the dialog is shown.
        if (!TextUtils.isEmpty(getNeutralButtonText())) {
            builder.setNeutralButton(getNeutralButtonText(), null);
        }

        ListView infoList = findInfoList(contentView);
        populateList(infoList);

        final AlertDialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside());

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Replacing the button's click listener after show stops the dialog from
                // dismissing itself on a neutral click, so the dialog stays open while
                // onNeutralClick runs.
                Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (neutralButton != null) {
                    neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Neutral clicks are ignored while the host activity is paused.
                            if (!isHostPaused()) {
                                onNeutralClick();
                            }
                        }
                    });
                }
            }
        });

        // Consume the menu key.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // All other keys, including back, go on to the dialog's own handling.
                return keyCode == KeyEvent.KEYCODE_MENU;
            }
        });

        return dialog;
    }

    public class InfoItem {
        private String name;
        private String value;

        public InfoItem(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    private class InfoAdapter extends ArrayAdapter<InfoItem> {
        private LayoutInflater inflater;
        private float valueTextSize;

        InfoAdapter(Context context, List<InfoItem> infoItems, float valueTextSize) {
            super(context, R.layout.common_info_item, infoItems);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.valueTextSize = valueTextSize;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call rather than reusing convertView.
            View view = inflater.inflate(R.layout.common_info_item, parent, false);

            InfoItem entry = getItem(position);

            TextView tvName = view.findViewById(R.id.tvName);
            TextView tvValue = view.findViewById(R.id.tvValue);

            // A name such as "Entries" is shown as "Entries:".
            tvName.setText(entry.getName() + ":");
            tvValue.setText(entry.getValue());

            if (valueTextSize > 0) {
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueTextSize);
            }

            return view;
        }
    }

}
