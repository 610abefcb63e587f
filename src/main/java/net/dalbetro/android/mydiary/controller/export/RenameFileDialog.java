/*
 * Lets the user rename one exported file in an edit box pre-filled with the "originalFileName"
 * argument. The OK and Cancel handlers are attached in the show listener, not through the builder,
 * so a failed check can put an error on the field and keep the dialog open. On success the
 * exporter renames the file, and the listener receives the new trimmed name. That listener is the
 * target fragment if it implements Listener, otherwise the activity. The soft keyboard is shown
 * shortly after the dialog appears and hidden before it closes.
 */
package net.dalbetro.android.mydiary.controller.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.export.DiaryExporter;
import net.dalbetro.android.mydiary.export.ExportConstants;
import net.dalbetro.android.util.ToastUtils;
import net.dalbetro.android.util.ViewUtils;

public class RenameFileDialog extends BaseDialogFragment
{
    /**
     * Stays null when neither the target fragment nor the activity implements Listener, so the OK
     * handler checks it before calling it.
     */
    private Listener listener;

    @Override
    protected int getFocusViewId()
    {
        return R.id.edFileName;
    }

    /**
     * Rejects a name that is blank after trimming, and a name already used by another export file
     * of the same format. Keeping the original name passes, for example "notes.txt" left
     * unchanged, and renameFile later skips it.
     */
    private boolean validateInput()
    {
        if (TextUtils.isEmpty(getNewName())) {
            showNameError(R.string.file_name_empty);
            return false;
        }

        // Comparing with the original name first stops the file's own name from being reported as
        // a clash.
        if (!getOriginalName().equals(getNewName()) && getExporter().exportFileExists(getFileType(), getNewName())) {
            showNameError(R.string.file_name_exists);
            return false;
        }

        return true;
    }

    private DiaryExporter getExporter()
    {
        return MyDiaryApp.getInstance().getExporter();
    }

    private EditText getFileNameEditText()
    {
        return (EditText) getDialog().findViewById(R.id.edFileName);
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
        View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rename_exported_file, null);
        // The text is pre-filled and selected only on first creation, so a recreated dialog does
        // not reset the field to the original name.
        if (savedInstanceState == null) {
            preselectBaseName(customView);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.exported_file_action_rename);
        builder.setView(customView);
        // Null listeners still create both buttons. The real handlers are attached in onShow,
        // because builder click listeners close the dialog on every click, even when validation
        // fails.
        builder.setPositiveButton(android.R.string.yes, null);
        builder.setNegativeButton(android.R.string.no, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // The dialog can be shown after the fragment has detached, and in that case no
                // handlers are attached.
                if (!isAdded()) {
                    return;
                }

                Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                buttonPositive.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (isHostPaused()) {
                            return;
                        }

                        // An invalid name leaves the dialog open with the error shown. A valid one
                        // always closes it, even when renameFile returns false because the name is
                        // unchanged or the exporter failed; in that case there is no callback and
                        // no toast.
                        if (validateInput()) {
                            ViewUtils.hideSoftInput(getActivity(), getFileNameEditText());
                            if (renameFile()) {
                                if (listener != null) {
                                    listener.onFileRenamed(getNewName());
                                }
                                ToastUtils.showLongToast(getActivity(), R.string.operation_completed_successfully);
                            }
                            dismissAllowingStateLoss();
                        }
                    }
                });
                buttonNegative.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (isHostPaused()) {
                            return;
                        }

                        ViewUtils.hideSoftInput(getActivity(), getFileNameEditText());
                        dismissAllowingStateLoss();
                    }
                });

                // Show the keyboard shortly after the dialog appears
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The delayed task can run after the fragment has gone, so it checks
                        // isAdded before touching the activity.
                        if (isAdded()) {
                            ViewUtils.showSoftInput(getActivity(), getFileNameEditText());
                        }
                    }
                }, 25);
            }
        });

        return dialog;
    }

    private EditText findEditText(View customView)
    {
        return (EditText) customView.findViewById(R.id.edFileName);
    }

    /**
     * Selects only the base name, so typing replaces it and keeps the extension. For "diary.pdf",
     * lastIndexOf gives 5 and the extension ".pdf" has length 4, so the selection runs from 0 to 5
     * and covers "diary". With no dot the whole name is selected, and ".txt" gives an empty
     * selection from 0 to 0.
     */
    private void preselectBaseName(View customView)
    {
        String originalName = getOriginalName();
        EditText etFileName = findEditText(customView);
        etFileName.setText(originalName);

        int extensionStartIndex = originalName.lastIndexOf(".");
        if (extensionStartIndex != -1) {
            String extension = originalName.substring(extensionStartIndex);
            etFileName.setSelection(0, originalName.length() - extension.length());
        } else {
            etFileName.setSelection(0, originalName.length());
        }
    }

    private void showNameError(int resId)
    {
        getFileNameEditText().setError(getString(resId));
        getFileNameEditText().requestFocus();
    }

    private boolean renameFile()
    {
        // Returns false without calling the exporter when the name is unchanged. Otherwise it
        // returns the exporter's rename result.
        return !getNewName().equals(getOriginalName()) && getExporter()
                .renameExportFile(getFileType(), getOriginalName(), getNewName());
    }

    private String getOriginalName()
    {
        return getArguments().getString("originalFileName", "");
    }

    private String getNewName()
    {
        // Trimmed, so surrounding spaces never reach validation or the rename: " a.txt " becomes
        // "a.txt".
        return getFileNameEditText().getText().toString().trim();
    }

    private ExportConstants.ExportFormat getFileType()
    {
        // A missing argument defaults to Text. A stored value must be a valid constant name, which
        // createInstance ensures by writing name().
        return ExportConstants.ExportFormat.valueOf(
                getArguments().getString("fileType", ExportConstants.ExportFormat.Text.name()));
    }

    public static RenameFileDialog createInstance(ExportConstants.ExportFormat fileType, String fileName)
    {
        RenameFileDialog result = new RenameFileDialog();

        Bundle arguments = new Bundle();
        arguments.putString("fileType", fileType.name());
        arguments.putString("originalFileName", fileName);
        result.setArguments(arguments);

        return result;
    }

    public interface Listener
    {
        void onFileRenamed(String newName);
    }
}
