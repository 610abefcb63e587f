/*
 * Shows a non-cancelable information message with a single OK button and tells a listener when it
 * is confirmed. onAttach picks the listener, and onCreateDialog builds the AlertDialog from the
 * arguments written by newInstance. OK passes this fragment to the listener so the receiver can
 * tell which message was confirmed.
 */
package net.dalbetro.android.mydiary.controller.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import net.dalbetro.android.mydiary.R;

public class MessageDialogFragment extends BaseDialogFragment {

    public interface OnMessageConfirmedListener {
        void onMessageConfirmed(MessageDialogFragment fragment);
    }

    private OnMessageConfirmedListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Target fragment first, then the activity; with neither, OK just closes the dialog.
        if (getTargetFragment() != null && getTargetFragment() instanceof OnMessageConfirmedListener) {
            listener = (OnMessageConfirmedListener) getTargetFragment();
        } else if (activity instanceof OnMessageConfirmedListener) {
            listener = (OnMessageConfirmedListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancel is also turned off at the fragment level, so back presses and outside touches do
        // not dismiss the dialog.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        // A null title, which newInstance can store, falls back to the information string.
        if (title == null) {
            title = getString(R.string.information);
        }
        // newInstance stores no messageId, so it reads as 0 and the plain message string is used;
        // a nonzero resource id takes precedence.
        int messageId = getArguments().getInt("messageId");
        String message = getArguments().getString("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(false);
        if (messageId != 0) {
            builder.setMessage(messageId);
        } else {
            builder.setMessage(message);
        }
        // The OK button is the only way out; the AlertDialog dismisses itself after this listener
        // runs.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onMessageConfirmed(MessageDialogFragment.this);
                }
            }
        });
        // Consumes all keys so the dialog cannot be dismissed with them.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        return builder.create();
    }

    public static MessageDialogFragment newInstance(String title, String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }
}
