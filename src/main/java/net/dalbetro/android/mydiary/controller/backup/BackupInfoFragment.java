/*
 * Shows one backup file's details (date created, name, size and location) in an info dialog. The
 * file is looked up by the name that newInstance stores in the arguments bundle, together with a
 * title string resource id that getTitle reads back. The behaviour depends on the host: only when
 * the host's class is exactly MainActivity do outside touches not cancel the dialog and a "manage"
 * neutral button appear, which opens ManageBackupsActivity.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import net.dalbetro.android.mydiary.DiaryConstants.DateStyle;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.backup.BackupFileInfo;
import net.dalbetro.android.mydiary.controller.MainActivity;
import net.dalbetro.android.mydiary.controller.base.InfoDialogFragment;
import net.dalbetro.android.mydiary.prefs.DateFormatter;
import net.dalbetro.android.util.StringUtils;

public class BackupInfoFragment extends InfoDialogFragment {
    private static String BACKUP_FILE_NAME_ARG = "backupFileName";
    private static String TITLE_ID_ARG = "titleId";

    private BackupFileInfo getBackup() {
        final Bundle args = getArguments();
        String backupFileName = args.getString(BACKUP_FILE_NAME_ARG);
        return app.getBackupManager().getBackupInfo(backupFileName);
    }

    @Override
    protected void loadItems(ArrayList<InfoItem> items) {
        // The lookup happens on every load, so a file deleted after the dialog was created yields
        // null and an empty item list.
        BackupFileInfo backup = getBackup();
        if (backup != null) {
            items.add(new InfoItem(getString(R.string.date_created), DateFormatter.formatDate(DateStyle.Long, backup.getCalendar())));
            items.add(new InfoItem(getString(R.string.file_name), backup.getName()));
            items.add(new InfoItem(getString(R.string.file_size), StringUtils.formatFileSize(backup.getSize(), true)));
            items.add(new InfoItem(getString(R.string.file_location), backup.getPath()));
        }
    }

    @Override
    protected boolean isCanceledOnTouchOutside() {
        // This is an exact class comparison, so a subclass of MainActivity counts as another host
        // and allows outside touches to cancel.
        return getActivity().getClass() != MainActivity.class;
    }

    @Override
    protected String getNeutralButtonText() {
        if (getActivity().getClass() == MainActivity.class) {
            return getString(R.string.manage);
        }
        return null;
    }

    @Override
    protected String getTitle() {
        final Bundle args = getArguments();
        // newInstance always stores this key; if it were missing, getInt would return 0, which is
        // not a valid string resource.
        int titleId = args.getInt(TITLE_ID_ARG);
        return getActivity().getString(titleId);
    }

    @Override
    protected float getValueTextSize() {
        float textSize = super.getValueTextSize();
        // Phones get a fixed 15f value size, while tablets keep the base class size.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            textSize = 15f;
        }
        return textSize;
    }

    @Override
    protected void onNeutralClick() {
        startActivity(new Intent(getActivity(), ManageBackupsActivity.class));
    }

    public static BackupInfoFragment newInstance(String backupFileName) {
        // The single-argument form uses the generic backup_instance title.
        return newInstance(backupFileName, R.string.backup_instance);
    }

    public static BackupInfoFragment newInstance(String backupFileName, int titleId) {
        BackupInfoFragment fragment = new BackupInfoFragment();
        Bundle args = new Bundle();
        args.putString(BACKUP_FILE_NAME_ARG, backupFileName);
        args.putInt(TITLE_ID_ARG, titleId);
        fragment.setArguments(args);
        return fragment;
    }
}
