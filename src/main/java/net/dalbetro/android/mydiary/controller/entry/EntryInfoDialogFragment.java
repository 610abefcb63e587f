/*
 * Builds the rows of an information dialog for one diary entry: its created and updated dates in
 * the long date style and its folder name. The values come from the stored entry when the
 * arguments hold an entryId, and otherwise from dateCreated, dateUpdated and folderId arguments.
 * On dismissal, the DismissListener found in onAttach is notified.
 */
package net.dalbetro.android.mydiary.controller.entry;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.InfoDialogFragment;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.FolderNames;
import net.dalbetro.android.mydiary.prefs.DateFormatter;

public class EntryInfoDialogFragment extends InfoDialogFragment {

    private DismissListener dismissListener;

    @Override
    protected void loadItems(ArrayList<InfoItem> items) {
        // -1 means no stored entry, so the values are read from the other arguments.
        long entryId = getArguments().getLong("entryId", -1L);
        Entry entry = null;
        Folder folder = null;
        if (entryId != -1L) {
            entry = repository.getEntry(entryId);
            // An id that no longer resolves to an entry adds no rows at all.
            if (entry == null) {
                return;
            }
        }

        Calendar dateCreated, dateUpdated;
        if (entry != null) {
            dateCreated = entry.getDateCreated();
            dateUpdated = entry.getDateUpdated();
            folder = entry.getFolder();
        } else {
            dateCreated = (Calendar)getArguments().getSerializable("dateCreated");
            dateUpdated = (Calendar)getArguments().getSerializable("dateUpdated");
            long folderId = getArguments().getLong("folderId", -1L);
            if (folderId != -1L) {
                folder = repository.getFolder(folderId);
            }
        }
        
        String created = "";
        if (dateCreated != null) {
            created = DateFormatter.formatDate(DiaryConstants.DateStyle.Long, dateCreated);
        }

        String updated = "";
        if (dateUpdated != null) {
            updated = DateFormatter.formatDate(DiaryConstants.DateStyle.Long, dateUpdated);
        }
        
        // A missing folder is shown as the without-category string.
        String folderName = folder != null ? FolderNames.nameOfFolder(folder) : getString(R.string.without_category);

        // Date rows are added only when the date is known, while the category row is always added.
        if (!created.isEmpty()) {
            items.add(new InfoItem(getString(R.string.date_created), created));
        }
        if (!updated.isEmpty()) {
            items.add(new InfoItem(getString(R.string.date_updated), updated));
        }
        items.add(new InfoItem(getString(R.string.category), folderName));
    }

    @Override
    protected String getTitle() {
        return getString(R.string.info);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A target fragment that implements DismissListener takes precedence over the activity.
        if (getTargetFragment() instanceof DismissListener) {
            dismissListener = (DismissListener)getTargetFragment();
        } else if (activity instanceof DismissListener) {
            dismissListener = (DismissListener)activity;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }
    
    /**
     * Only the entryId argument is set here, so dialogs made this way always read from the stored
     * entry.
     */
    public static EntryInfoDialogFragment newInstance(long entryId) {
        EntryInfoDialogFragment fragment = new EntryInfoDialogFragment();
        Bundle args = new Bundle();
        args.putLong("entryId", entryId);
        fragment.setArguments(args);
        return fragment;
    }
    
    public interface DismissListener {
        void onDismissed();
    }

}
