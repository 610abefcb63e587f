/*
 * Shows a multiple-choice list of the three link kinds and saves their visibility when OK is
 * pressed. checkedItems holds the working selection: it is seeded from AppSettings on first
 * creation, updated on each tap, carried across recreation in the saved state, and compared with
 * AppSettings on OK so the listener hears only about real changes.
 */
package net.dalbetro.android.mydiary.controller.settings.options.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;

public class LinkTypesDialog extends BaseDialogFragment implements DialogInterface.OnMultiChoiceClickListener {

    public interface LinkTypesListener {
        public void onLinkTypesChanged();
    }

    /**
     * Index 0 is email, 1 web address, 2 phone number, matching getLinkTypeLabels and the OK
     * handler.
     */
    private boolean[] checkedItems = new boolean[3];
    private LinkTypesListener listener;

    private String[] getLinkTypeLabels() {
        String[] options = new String[3];
        options[0] = getString(R.string.email_address);
        options[1] = getString(R.string.web_address);
        options[2] = getString(R.string.phone_number);

        return options;
    }

    public static LinkTypesDialog newInstance() {
        return new LinkTypesDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (getTargetFragment() instanceof LinkTypesListener) {
            listener = (LinkTypesListener) getTargetFragment();
        } else if (activity instanceof LinkTypesListener) {
            listener = (LinkTypesListener) activity;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the tapped row's index, so it lines up with the label order.
        checkedItems[which] = isChecked;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must come before setMultiChoiceItems, which takes this array as the initial checked
        // state; after a restore the field refers to the saved array.
        restoreCheckedItems(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.links_types));
        builder.setMultiChoiceItems(getLinkTypeLabels(), checkedItems, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If all three match the stored values nothing is written and no callback fires,
                // e.g. unchecking and rechecking one item and then pressing OK.
                if (AppSettings.isLinkTypeEmailAddressVisible() != checkedItems[0] || AppSettings.isLinkTypeWebAddressVisible() != checkedItems[1] || AppSettings.isLinkTypePhoneNumberVisible() != checkedItems[2]) {
                    AppSettings.setLinkTypeVisibility(checkedItems[0], checkedItems[1], checkedItems[2]);

                    if (listener != null) {
                        listener.onLinkTypesChanged();
                    }
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBooleanArray("checkedItems", checkedItems);
    }

    private void restoreCheckedItems(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            checkedItems[0] = AppSettings.isLinkTypeEmailAddressVisible();
            checkedItems[1] = AppSettings.isLinkTypeWebAddressVisible();
            checkedItems[2] = AppSettings.isLinkTypePhoneNumberVisible();
        } else {
            // Replaces the field with the saved array instead of copying into the existing one.
            checkedItems = savedInstanceState.getBooleanArray("checkedItems");
        }
    }
}
