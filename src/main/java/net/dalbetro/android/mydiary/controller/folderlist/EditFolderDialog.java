/*
 * Lets the user create a folder or rename an existing one. onCreate reads the "folderId" argument
 * and looks the folder up in the data store. When the store returns no folder for that id, folder
 * stays null and the dialog works as a new-folder dialog; createNewFolderDialog passes -1 for
 * this. onCreateDialog builds an AlertDialog and installs the positive-button handler once the
 * dialog is shown. That handler runs validate, then saveFolder, then dismisses the dialog, so
 * invalid input keeps the dialog open and shows an error on the name field.
 */
package net.dalbetro.android.mydiary.controller.folderlist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.FolderNames;
import net.dalbetro.android.mydiary.task.SaveFolderTask;
import net.dalbetro.android.mydiary.task.UpdateFolderTask;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.util.ViewUtils;

public class EditFolderDialog extends BaseDialogFragment {
    private MyDiaryApp app;
    private Folder folder = null;

    private void showError(int errorId) {
        getNameField().setError(getString(errorId));
        getNameField().requestFocus();
    }

    /**
     * Rejects an empty trimmed name. It also rejects a name that matches, case-sensitively, any
     * folder returned by getFoldersIncludingTrashed(false). Folders whose name equals the edited
     * folder's current name are skipped, so renaming "Work" to "Work" passes. Renaming "Work" to
     * "Home" fails when a folder named "Home" exists.
     */
    private boolean validate() {
        if(TextUtils.isEmpty(getNameText())) {
            showError(R.string.category_name_empty);
            return false;
        }

        for(Folder otherFolder : app.getDataStore().getFoldersIncludingTrashed(false)) {
            if(!FolderNames.nameOfFolder(otherFolder).equals(folder != null ? FolderNames.nameOfFolder(folder) : "")
                    && FolderNames.nameOfFolder(otherFolder).equals(getNameText())) {
                showError(R.string.category_name_exists);
                return false;
            }
        }

        return true;
    }

    /**
     * Trimmed, so "  Trip " is both validated and saved as "Trip".
     */
    private String getNameText() {
        return getNameField().getText().toString().trim();
    }

    /**
     * Goes through getDialog(), so this only works after onCreateDialog has built the dialog.
     */
    private EditText getNameField() {
        return (EditText) getDialog().findViewById(R.id.edFolderName);
    }

    private boolean isNewFolder() {
        return folder == null;
    }

    public static EditFolderDialog createNewFolderDialog() {
        return newInstance(-1L);
    }

    /**
     * An existing folder is updated only when the trimmed name differs from its current name; an
     * unchanged name starts no task.
     */
    private void saveFolder() {
        if(isNewFolder()) {
            new SaveFolderTask((BaseActivity)getActivity(), getNameText()).execute();
        }
        else if(!FolderNames.nameOfFolder(folder).equals(getNameText())) {
            folder.setName(getNameText());
            new UpdateFolderTask((BaseActivity)getActivity(), folder).execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MyDiaryApp) getActivity().getApplication();
        folder = app.getDataStore().getFolder(getArguments().getLong("folderId"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_folder, null);

        // Prefills the name only on first creation; after recreation the EditText's own saved
        // state already holds what the user typed.
        if(savedInstanceState == null && !isNewFolder()) {
            ViewUtils.setTextAndMoveCursorToEnd(findNameField(rootView), FolderNames.nameOfFolder(folder));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if(isNewFolder()) {
            builder.setTitle(R.string.new_category);
        }
        else {
            builder.setTitle(R.string.edit_category);
        }

        builder.setView(rootView);

        // A null listener here and a replacement in onShow are needed because AlertDialog's
        // built-in button handling dismisses the dialog after every click; a listener set on the
        // shown button lets validation keep the dialog open.
        builder.setPositiveButton(android.R.string.yes, null);
        builder.setNegativeButton(android.R.string.no, null);
        final AlertDialog dialog = builder.create();

        DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Wires the button only while the fragment is attached, since validate needs the
                // app field and getString.
                if(isAdded()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(validate()) {
                                saveFolder();
                                // Dismisses even if the host has already saved its state, instead
                                // of throwing.
                                dismissAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        };

        dialog.setOnShowListener(onShowListener);
        return dialog;
    }

    private EditText findNameField(View rootView) {
        return (EditText) rootView.findViewById(R.id.edFolderName);
    }

    /**
     * The id goes into the fragment arguments so it survives recreation; onCreate reads it back
     * under the same "folderId" key.
     */
    public static EditFolderDialog newInstance(long folderId) {
        EditFolderDialog dialog = new EditFolderDialog();

        Bundle args = new Bundle();
        args.putLong("folderId", folderId);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    protected int getFocusViewId() {
        return R.id.edFolderName;
    }
}
