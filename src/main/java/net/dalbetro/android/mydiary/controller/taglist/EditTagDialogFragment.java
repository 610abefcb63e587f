/*
 * Shows a dialog that creates a tag or renames one. The "tagId" argument is looked up in onCreate;
 * a null result means a new tag, which is what newTagInstance relies on by passing -1. The OK
 * button's listener is replaced once the dialog is shown, so a failed validation keeps the dialog
 * open with an error on the field. A valid name runs SaveTagTask or UpdateTagTask and then
 * dismisses the dialog.
 */
package net.dalbetro.android.mydiary.controller.taglist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.task.SaveTagTask;
import net.dalbetro.android.mydiary.task.UpdateTagTask;

public class EditTagDialogFragment extends BaseDialogFragment {
	private Tag tag = null;

	private void showError(int messageResId) {
		getNameEditText().setError(getString(messageResId));
		getNameEditText().requestFocus();
	}

	/**
	 * Rejects an empty trimmed name, or one equal (case-sensitively) to another tag's name; the
	 * tag being edited is skipped. Example: renaming "Work" to "Work" passes, "Work" to "Home"
	 * fails if "Home" exists, and "home" passes against "Home".
	 */
	private boolean validateName() {
		if (TextUtils.isEmpty(getNameText())) {
			showError(R.string.tag_name_empty);
			return false;
		}

		for (Tag existingTag : app.getDataStore().getTagsIncludingTrashed(false)) {
			// For a new tag the current name is "", so no existing tag is skipped unless one has
			// an empty name.
			if (!existingTag.getName().equals(tag != null ? tag.getName() : "") &&
					existingTag.getName().equals(getNameText())) {
				showError(R.string.tag_name_exists);
				return false;
			}
		}

		return true;
	}

	private String getNameText() {
		// Trimmed, so "  Home " is validated and saved as "Home", and a name of only spaces counts
		// as empty.
		return getNameEditText().getText().toString().trim();
	}

	private EditText getNameEditText() {
		// Looks the field up through getDialog() on each call, so it works only after
		// onCreateDialog has built the dialog.
		return (EditText) getDialog().findViewById(R.id.edTagName);
	}

	private boolean isNewTag() {
		return tag == null;
	}

	public static EditTagDialogFragment newTagInstance() {
		return newInstance(-1L);
	}

	private void saveTag() {
		if (isNewTag()) {
			new SaveTagTask((BaseActivity) getActivity(), getNameText()).execute();
		}
		else {
			// An unchanged name runs no task, so there is no broadcast or toast.
			if (!tag.getName().equals(getNameText())) {
				tag.setName(getNameText());
				new UpdateTagTask((BaseActivity) getActivity(), tag).execute();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tag is fetched again on every creation, including after recreation, rather than kept
		// in saved state.
		tag = repository.getTag(getArguments().getLong("tagId"));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_tag, null);

		// Fills in the current name only on first creation; after recreation the EditText restores
		// whatever the user had typed.
		if (savedInstanceState == null) {
			if (!isNewTag()) {
				findNameEditText(view).setText(tag.getName());
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (isNewTag()) {
			builder.setTitle(R.string.new_tag);
		}
		else {
			builder.setTitle(R.string.rename_tag);
		}

		builder.setView(view);
		// Null listeners keep the default behaviour, which would dismiss the dialog on any press.
		// The positive button is rewired in onShow, because getButton returns the button only once
		// the dialog is shown.
		builder.setPositiveButton(android.R.string.yes, null);
		builder.setNegativeButton(android.R.string.no, null);

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// Skips the rewiring when the fragment is no longer attached, since validation
				// needs getString and the activity.
				if (isAdded()) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (validateName()) {
								saveTag();
								dismiss();
							}
						}
					});
				}
			}
		});

		return dialog;
	}

	private EditText findNameEditText(View view) {
		return (EditText) view.findViewById(R.id.edTagName);
	}

	public static EditTagDialogFragment newInstance(long tagId) {
		EditTagDialogFragment fragment = new EditTagDialogFragment();
		Bundle args = new Bundle();
		args.putLong("tagId", tagId);
		fragment.setArguments(args);
		return fragment;
	}
}
