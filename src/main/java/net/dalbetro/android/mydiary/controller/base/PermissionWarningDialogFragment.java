/*
 * Builds its arguments with a throwaway MessageDialogFragment and copies that bundle, so it shows
 * the same title and message but remains its own type.
 */
package net.dalbetro.android.mydiary.controller.base;

/**
 * The message dialog that explains why an action needs a permission the user denied.
 */
public class PermissionWarningDialogFragment extends MessageDialogFragment {

    public static PermissionWarningDialogFragment newInstance(String title, String message) {
        PermissionWarningDialogFragment fragment = new PermissionWarningDialogFragment();
        fragment.setArguments(MessageDialogFragment.newInstance(title, message).getArguments());
        return fragment;
    }
}
