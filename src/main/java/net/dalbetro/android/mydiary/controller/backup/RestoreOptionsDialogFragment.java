/*
 * Asks how to restore a chosen backup by showing its date and name and a replace-existing-data
 * checkbox, and on OK it opens a confirmation dialog with itself as target. When onConfirmed is
 * called, this dialog closes and passes the file name and checkbox state to a
 * RestoreOptionsListener. That listener is taken from the target fragment or, failing that, the
 * hosting activity. The file name travels in the arguments bundle, so it survives recreation.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.backup.BackupFileInfo;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.controller.base.ConfirmDialogFragment;
import net.dalbetro.android.mydiary.prefs.DateFormatter;
import net.dalbetro.android.util.CustomTypefaceSpan;
import net.dalbetro.android.util.Fonts;

public class RestoreOptionsDialogFragment extends BaseDialogFragment implements ConfirmDialogFragment.ConfirmListener {
    /**
     * Stays null when neither the target fragment nor the activity implements
     * RestoreOptionsListener, and a confirmation is then dropped.
     */
    private RestoreOptionsListener listener;

    /**
     * Inflated in onCreateDialog, and isReplaceExistingDataChecked reads the checkbox through it,
     * so that method must not run before the dialog is created.
     */
    private View optionsView;

    public interface RestoreOptionsListener {
        void onRestoreConfirmed(String fileName, boolean replaceExistingData);
    }

    public static RestoreOptionsDialogFragment newInstance(String fileName) {
        RestoreOptionsDialogFragment fragment = new RestoreOptionsDialogFragment();

        Bundle args = new Bundle();
        args.putString("backupFileName", fileName);
        fragment.setArguments(args);

        return fragment;
    }

    private String getBackupFileName() {
        return getArguments().getString("backupFileName");
    }

    private boolean isReplaceExistingDataChecked() {
        return ((CheckBox)optionsView.findViewById(R.id.cbReplaceExistingData)).isChecked();
    }

    private void bindOptionViews() {
        TextView tvBackupName = (TextView)optionsView.findViewById(R.id.tvBackupName);

        BackupFileInfo fileInfo = app.getBackupManager().getBackupInfo(getBackupFileName());
        // With no info for the file, the name view keeps whatever the layout gives it.
        if (fileInfo != null) {
            String date = DateFormatter.formatDate(DiaryConstants.DateStyle.Long, fileInfo.getCalendar());
            SpannableString s = new SpannableString(String.format("%s\n%s", date, fileInfo.getName()));
            // Splits the text into two typefaces. For a date text of 10 characters, indices 0 to 9
            // use the title font, and everything from index 10 on, meaning the newline and the
            // name, uses the body font.
            s.setSpan(new CustomTypefaceSpan(Fonts.getTitleTypeface()), 0, date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new CustomTypefaceSpan(Fonts.getBodyTypeface()), date.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvBackupName.setText(s);
        }

        CheckBox checkBox = (CheckBox) optionsView.findViewById(R.id.cbReplaceExistingData);
        SpannableString s = new SpannableString(String.format(
                "%s\n%s",
                getString(R.string.replace_existing_data),
                getString(R.string.parentheses, getString(R.string.device_and_google_drive))));
        // The span starts at the label's length, so the newline and the parenthesised second line
        // are drawn at three quarters of the normal size.
        s.setSpan(
                new RelativeSizeSpan(0.75f),
                getString(R.string.replace_existing_data).length(), s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        checkBox.setText(s);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The target fragment wins over the activity when both implement the listener.
        if (getTargetFragment() instanceof RestoreOptionsListener) {
            listener = (RestoreOptionsListener) getTargetFragment();
        }
        else if (activity instanceof RestoreOptionsListener) {
            listener = (RestoreOptionsListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        optionsView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_restore_backup_options, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.restore_backup);
        builder.setView(optionsView);
        //noinspection ConstantConditions
        builder.setNegativeButton(android.R.string.cancel, null);
        //noinspection ConstantConditions
        builder.setPositiveButton(android.R.string.ok, null);
        bindOptionViews();

        final AlertDialog dialog = builder.create();
        // The OK listener is set on the Button after the dialog shows, replacing the builder's, so
        // a tap opens the confirmation and leaves this dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                //noinspection ConstantConditions
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When isHostPaused() is true, the tap does nothing.
                        if (!isHostPaused()) {
                            DialogFragment dialog = ConfirmDialogFragment.newInstanceWithMessage(R.string.restore_backup, R.string.execute_action_confirm);
                            // The confirmation is given this fragment as its target, and this
                            // fragment implements ConfirmListener.
                            dialog.setTargetFragment(RestoreOptionsDialogFragment.this, 0);
                            dialog.show(getFragmentManager(), "confirm");
                        }
                    }
                });
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the Menu key is consumed, and Back and every other key keep their default
                // handling.
                return keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        return dialog;
    }

    @Override
    public void onConfirmed(ConfirmDialogFragment fragment) {
        if (!isHostPaused()) {
            // dismiss does not clear optionsView, so the checkbox can still be read after it.
            dismiss();

            if (listener != null) {
                listener.onRestoreConfirmed(getBackupFileName(), isReplaceExistingDataChecked());
            }
        }
    }
}
