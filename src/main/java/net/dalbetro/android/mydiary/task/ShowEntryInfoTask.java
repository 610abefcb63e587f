/*
 * Opens the entry info dialog for one entry id on the activity's fragment manager, under the tag
 * "entryInfo".
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.controller.entry.EntryInfoDialogFragment;

public class ShowEntryInfoTask extends BaseAction {

    private long entryId;

    public ShowEntryInfoTask(BaseActivity activity, long entryId) {
        super(activity);
        this.entryId = entryId;
    }

    @Override
    public boolean execute() {
        // The constructor only accepts a BaseActivity, so getActivity() is non-null here.
        EntryInfoDialogFragment.newInstance(entryId).show(getActivity().getFragmentManager(), "entryInfo");
        return true;
    }
}
