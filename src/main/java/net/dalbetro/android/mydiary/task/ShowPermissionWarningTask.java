/*
 * Shows a permission warning dialog with a given title and a message taken from a string resource.
 */
package net.dalbetro.android.mydiary.task;

import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.controller.base.PermissionWarningDialogFragment;

public class ShowPermissionWarningTask extends BaseAction {

    private String title;
    private String message;

    public ShowPermissionWarningTask(BaseActivity activity, String title, int messageId) {
        super(activity);
        this.title = title;
        // The message resource is resolved when the task is created, not when it is executed.
        this.message = activity.getString(messageId);
    }

    @Override
    public boolean execute() {
        // The dialog is added under the tag "permissionWarning" on the activity's fragment
        // manager.
        PermissionWarningDialogFragment.newInstance(title, message).show(getActivity().getFragmentManager(), "permissionWarning");
        return true;
    }
}
