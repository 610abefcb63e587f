/*
 * Warns the user before an exported file is sent and offers a don't-show-again check box. Its only
 * button records that choice in AppSettings, closes the dialog and notifies the listener. onAttach
 * picks the target fragment as the listener if it implements Listener, otherwise the activity.
 */
package net.dalbetro.android.mydiary.controller.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;

public class SendWarningDialog extends BaseDialogFragment implements DialogInterface.OnClickListener
{
    private Listener listener;

    private boolean isDontShowAgainChecked()
    {
        CheckBox cbDontShowAgain = getDontShowAgainCheckBox();
        // A check box missing from the dialog counts as unchecked.
        return cbDontShowAgain != null && cbDontShowAgain.isChecked();
    }

    private CheckBox getDontShowAgainCheckBox()
    {
        return (CheckBox) getDialog().findViewById(R.id.cbDontShowAgain);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (getTargetFragment() instanceof Listener) {
            listener = (Listener) getTargetFragment();
        } else if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_send_exported_file_warning, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.send_file);
        builder.setView(customView);
        builder.setPositiveButton(R.string.select_app, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        if (isHostPaused()) {
            return;
        }

        // Only a ticked box writes the setting. An unticked box never turns the warning back on.
        if (isDontShowAgainChecked()) {
            AppSettings.setSendExportedFileWarningVisible(false);
        }

        // The dialog is dismissed before the callback, so the warning is already closing when the
        // listener starts the send chooser.
        dismiss();

        if (listener != null) {
            listener.onSendWarningConfirmed();
        }
    }

    public static SendWarningDialog newInstance()
    {
        return new SendWarningDialog();
    }

    public interface Listener
    {
        void onSendWarningConfirmed();
    }
}
