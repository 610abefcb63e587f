/*
 * Shows a single-choice list of folder sort orders, name or entry count, with the current
 * AppSettings choice preselected. Tapping an item reports the matching sort field to the host
 * activity through SortListener and closes the dialog. There is no confirm button.
 */
package net.dalbetro.android.mydiary.controller.folderlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.StringUtils;

public class SortDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {
    private SortListener listener;

    /**
     * Index 1 means entry count and 0 means name, or any other setting. This must match the item
     * order in getSortItems and the cases in onClick.
     */
    private int getCheckedIndex() {
        int result;

        switch(AppSettings.getFolderSortBy()) {
            case EntryCount:
                result = 1;
                break;

            case Name:
            default:
                result = 0;
                break;
        }

        return result;
    }

    private CharSequence[] getSortItems() {
        // The item order here, name first and entry count second, sets the indexes used by
        // getCheckedIndex and onClick.
        return StringUtils.getStrings(getActivity(), R.string.category_name, R.string.entry_count);
    }

    public static SortDialog newInstance() {
        return new SortDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        // The listener is kept only when the host implements SortListener; otherwise a tap just
        // dismisses the dialog.
        super.onAttach(activity);
        if(activity instanceof SortListener) {
            listener = (SortListener) activity;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // While isHostPaused() is true, a click does nothing and the dialog stays open.
        if(!isHostPaused()) {
            if(listener != null) {
                // which is the tapped item's index in getSortItems.
                switch (which) {
                    case 0:
                        listener.onSortOrderSelected(DiaryConstants.FolderSortField.Name);
                        break;

                    case 1:
                        listener.onSortOrderSelected(DiaryConstants.FolderSortField.EntryCount);
                        break;
                }
            }
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getActivity().getString(R.string.sort_by));

        // Passing this as the item listener means a tap calls onClick right away, with no separate
        // OK step.
        builder.setSingleChoiceItems(getSortItems(), getCheckedIndex(), this);
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    public interface SortListener {
        void onSortOrderSelected(DiaryConstants.FolderSortField sortField);
    }
}
