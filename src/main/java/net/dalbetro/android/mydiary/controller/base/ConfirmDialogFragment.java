/*
 * Asks the user to confirm something in an alert dialog and calls ConfirmListener.onConfirmed only
 * when the positive button is pressed. The factories store the title, message and button style in
 * the arguments, and onCreateDialog reads them back. A title id of -1 means no title, and yesNo
 * swaps OK/Cancel for Yes/No. The listener is the target fragment if that implements
 * ConfirmListener, otherwise the activity.
 */
package net.dalbetro.android.mydiary.controller.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import net.dalbetro.android.mydiary.R;

public class ConfirmDialogFragment extends BaseDialogFragment  {

    private ConfirmListener listener;

    public static ConfirmDialogFragment newInstanceWithMessage(int titleId, int messageId) {
        return newInstance(titleId, messageId, false);
    }

    /**
     * Builds a dialog with no title.
     */
    public static ConfirmDialogFragment newInstanceWithYesNo(int messageId, boolean yesNoButtons) {
        return newInstance(-1, messageId, yesNoButtons);
    }

    /**
     * Stores the message as text instead of a resource id; onCreateDialog prefers that text
     * whenever it is non-empty.
     */
    public static ConfirmDialogFragment newInstanceWithText(int titleId, CharSequence message, boolean yesNo) {
        ConfirmDialogFragment instance = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putCharSequence("message", message);
        args.putBoolean("yesNo", yesNo);
        instance.setArguments(args);

        return instance;
    }

    public static ConfirmDialogFragment newInstanceWithTextOnly(int titleId, CharSequence message) {
        return newInstanceWithText(titleId, message, false);
    }

    /**
     * The other factories funnel into this one or into newInstanceWithText, which stores text in
     * place of a message id.
     */
    public static ConfirmDialogFragment newInstance(int titleId, int messageId, boolean yesNo) {
        ConfirmDialogFragment instance = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putInt("messageId", messageId);
        args.putBoolean("yesNo", yesNo);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() != null && getTargetFragment() instanceof ConfirmListener) {
            listener = (ConfirmListener) getTargetFragment();
        } else if (activity instanceof ConfirmListener) {
            listener = (ConfirmListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleId = getArguments().getInt("titleId", -1);
        // Defaults to 0 when only text was stored; the text is chosen below whenever it is
        // non-empty.
        int messageId = getArguments().getInt("messageId");
        int positiveText = getArguments().getBoolean("yesNo", false) ? R.string.yes : android.R.string.ok;
        int negativeText = getArguments().getBoolean("yesNo", false) ? R.string.no : android.R.string.cancel;

        CharSequence message = getArguments().getCharSequence("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (titleId != -1) {
            builder.setTitle(titleId);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        } else {
            builder.setMessage(messageId);
        }
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    // Passes itself so that a listener serving several dialogs can tell which one
                    // was confirmed.
                    listener.onConfirmed(ConfirmDialogFragment.this);
                }
            }
        });
        // There is no listener, so the negative button only closes the dialog.
        builder.setNegativeButton(negativeText, null);

        // Consume every key except back.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back passes through, so it still cancels the dialog without calling onConfirmed.
                return keyCode != KeyEvent.KEYCODE_BACK;
            }
        });

        return builder.create();
    }

    public interface ConfirmListener {
        void onConfirmed(ConfirmDialogFragment caller);
    }
}
