/*
 * Shows an info dialog describing one exported diary file (its name, size and folder), and opens a
 * popup menu from the neutral button to preview, rename, delete or send that file. The file is
 * located from two values: the format name picks the export directory, and the fileName field,
 * saved across recreation, is resolved inside it. The rename, delete and send-warning dialogs are
 * shown with this fragment as their target and report back through the three listener interfaces
 * it implements. Each of those callbacks returns early while isHostPaused() reports true.
 */
package net.dalbetro.android.mydiary.controller.export;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.ConfirmDialogFragment;
import net.dalbetro.android.mydiary.controller.base.InfoDialogFragment;
import net.dalbetro.android.mydiary.export.ExportConstants;
import net.dalbetro.android.mydiary.export.ExportDirectories;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.provider.FileProviderUtils;
import net.dalbetro.android.util.IntentUtils;
import net.dalbetro.android.util.MimeTypes;
import net.dalbetro.android.util.StringUtils;
import net.dalbetro.android.util.ToastUtils;

public class ExportedFileFragment extends InfoDialogFragment implements ConfirmDialogFragment.ConfirmListener,
        RenameFileDialog.Listener, SendWarningDialog.Listener
{
    /**
     * Starts empty and is filled in onCreate from the arguments or from saved state. After a
     * rename it no longer matches the "fileName" argument, which is why it is saved separately in
     * onSaveInstanceState.
     */
    private String fileName = "";
    /**
     * Non-null only while the popup is open, because the dismiss listener set in showActionMenu
     * clears it.
     */
    private PopupMenu actionMenu;

    @Override
    protected boolean isCanceledOnTouchOutside()
    {
        return false;
    }

    @Override
    protected String getTitle()
    {
        return getActivity().getString(R.string.file_saved);
    }

    @Override
    protected String getNeutralButtonText()
    {
        return getString(R.string.exported_file_actions);
    }

    @Override
    protected void onNeutralClick()
    {
        showActionMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The arguments are used only on first creation. After recreation the saved value is used,
        // because a rename may have changed the name since the arguments were set.
        if (savedInstanceState == null) {
            fileName = getArguments().getString("fileName");
        } else {
            fileName = savedInstanceState.getString("fileName");
        }
    }

    @Override
    public void onDetach()
    {
        // The popup is anchored to this dialog's button, so it is closed here when the fragment
        // detaches.
        if (actionMenu != null) {
            actionMenu.dismiss();
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("fileName", fileName);
    }

    @Override
    protected void loadItems(ArrayList<InfoItem> items)
    {
        File file = getExportedFile();
        // If the directory lookup failed or the file is gone, no rows are added and the list stays
        // empty.
        if (file != null && file.exists()) {
            items.add(new InfoItem(getString(R.string.file_name), file.getName()));
            items.add(new InfoItem(getString(R.string.file_size), StringUtils.formatFileSize(file.length(), true)));
            items.add(new InfoItem(getString(R.string.file_location), file.getParent()));
        }
    }

    @Override
    public void onConfirmed(ConfirmDialogFragment fragment)
    {
        if (isHostPaused()) {
            return;
        }

        // The delete result only decides whether the toast appears. The dialog is dismissed
        // whether or not the delete succeeded.
        if (MyDiaryApp.getInstance().getExporter().deleteExportFile(getFileType(), fileName)) {
            if (isAdded()) {
                ToastUtils.showLongToast(getActivity(), R.string.deleted);
            }
        }
        dismiss();
    }

    @Override
    public void onFileRenamed(String newName)
    {
        if (isHostPaused()) {
            return;
        }

        // The new name is adopted first, so the refreshed rows and any later action resolve the
        // renamed file.
        fileName = newName;
        if (isAdded()) {
            refreshList();
        }
    }

    @Override
    public void onSendWarningConfirmed()
    {
        if (isHostPaused()) {
            return;
        }

        if (isAdded()) {
            sendFile();
        }
    }

    private boolean isSendable()
    {
        File file = getExportedFile();
        // Send is offered only when some installed app can handle the send intent built for this
        // file and MIME type. A null file, from a failed directory lookup, hides the item.
        return file != null &&
                IntentUtils.canHandle(getActivity(), FileProviderUtils.createSendFileIntent(getActivity(), file, getMimeType()));
    }

    private void confirmDelete()
    {
        File file = getExportedFile();
        if (file != null && file.exists()) {
            // The confirm dialog targets this fragment, so the actual delete happens in
            // onConfirmed after the user agrees.
            DialogFragment fragment = ConfirmDialogFragment.newInstanceWithMessage(R.string.delete, R.string.delete_file_confirm);
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(), "delete");
        }
    }

    /**
     * Maps the format to its export directory. PDF and HTML have their own directories, and every
     * other format, including the Text fallback, uses the text directory. Returns null if a
     * directory path lookup throws IOException, and callers check for that null.
     */
    private File getExportedFile()
    {
        try {
            switch (getFileType()) {
                case PDF:
                    return new File(ExportDirectories.getPdfDirectoryPath(), fileName);
                case HTML:
                    return new File(ExportDirectories.getHtmlDirectoryPath(), fileName);
                default:
                    return new File(ExportDirectories.getTxtDirectoryPath(), fileName);
            }
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Parses the "fileType" argument back into the enum. A missing value (valueOf on null) or an
     * unknown name throws, and the catch falls back to Text.
     */
    private ExportConstants.ExportFormat getFileType()
    {
        try {
            String fileTypeValue = getArguments().getString("fileType");
            return ExportConstants.ExportFormat.valueOf(fileTypeValue);
        } catch (Exception ignored) {}

        return ExportConstants.ExportFormat.Text;
    }

    private String getMimeType()
    {
        switch (getFileType()) {
            case PDF:
                return MimeTypes.PDF;
            case HTML:
                return MimeTypes.HTML;
            default:
                return MimeTypes.TEXT;
        }
    }

    private void openFile()
    {
        File file = getExportedFile();
        if (file != null && file.exists()) {
            // PDFs open in an external viewer picked through a chooser. Text and HTML files are
            // shown in PreviewExportedFileActivity, which receives a file URI together with the
            // matching MIME type.
            if (getFileType() == ExportConstants.ExportFormat.PDF) {
                Intent intent = IntentUtils.createViewFileIntent(file);
                if (IntentUtils.canHandle(getActivity(), intent)) {
                    try {
                        // canHandle is checked first, and a failure to start the chooser is still
                        // caught and ignored without feedback.
                        startActivity(Intent.createChooser(intent, getString(R.string.open)));
                    } catch (ActivityNotFoundException ignored) {}
                } else {
                    ToastUtils.showLongToast(getActivity(), R.string.no_app_for_action);
                }
            } else {
                Intent intent = new Intent(getActivity(), PreviewExportedFileActivity.class);
                intent.setDataAndType(Uri.fromFile(file), getMimeType());
                startActivity(intent);
            }
        }
    }

    private void showRenameDialog()
    {
        File file = getExportedFile();
        if (file != null && file.exists()) {
            // The rename dialog receives the current name, so after an earlier rename it starts
            // from the latest name and not from the original argument.
            DialogFragment fragment = RenameFileDialog.createInstance(getFileType(), fileName);
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(), "rename");
        }
    }

    /**
     * Reached straight from the menu, or through onSendWarningConfirmed once the warning is
     * accepted. It re-resolves the file and checks that it exists, because it may have been
     * renamed or deleted in the meantime.
     */
    private void sendFile()
    {
        File file = getExportedFile();
        if (file != null && file.exists()) {
            Intent intent = FileProviderUtils.createSendFileIntent(getActivity(), file, getMimeType());
            if (IntentUtils.canHandle(getActivity(), intent)) {
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.send_file)));
                } catch (ActivityNotFoundException ignored) {}
            } else {
                ToastUtils.showLongToast(getActivity(), R.string.no_app_for_action);
            }
        }
    }

    private void showActionMenu()
    {
        // Anchors the popup to the neutral button that opened it, so the menu appears next to that
        // button.
        actionMenu = new PopupMenu(getActivity(), ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        actionMenu.getMenuInflater().inflate(R.menu.export_actions, actionMenu.getMenu());
        // Send visibility is worked out each time the menu opens, so it reflects the current file
        // name and the apps installed at that moment.
        actionMenu.getMenu().findItem(R.id.miSend).setVisible(isSendable());
        actionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Returning true while paused consumes the click without starting any action.
                if (isHostPaused()) {
                    return true;
                }

                switch (item.getItemId()) {
                case R.id.miPreview:
                    openFile();
                    break;
                case R.id.miRename:
                    showRenameDialog();
                    break;
                case R.id.miDelete:
                    confirmDelete();
                    break;
                case R.id.miSend:
                    // While the warning setting is on, sending goes through SendWarningDialog,
                    // whose confirmation calls onSendWarningConfirmed and then sendFile.
                    if (AppSettings.isSendExportedFileWarningVisible()) {
                        showSendWarning();
                    } else {
                        sendFile();
                    }
                    break;
                }
                return true;
            }
        });
        actionMenu.setOnDismissListener(new PopupMenu.OnDismissListener()
        {
            @Override
            public void onDismiss(PopupMenu menu)
            {
                actionMenu = null;
            }
        });
        actionMenu.show();
    }

    private void showSendWarning()
    {
        DialogFragment fragment = SendWarningDialog.newInstance();
        fragment.setTargetFragment(this, 0);
        fragment.show(getFragmentManager(), "sendFileWarning");
    }

    /**
     * Stores the format by its enum name, together with the file name, under the keys that
     * onCreate and getFileType read back.
     */
    public static ExportedFileFragment createInstance(ExportConstants.ExportFormat fileType, String fileName)
    {
        ExportedFileFragment result = new ExportedFileFragment();

        Bundle arguments = new Bundle();
        arguments.putString("fileType", fileType.name());
        arguments.putString("fileName", fileName);
        result.setArguments(arguments);

        return result;
    }
}
