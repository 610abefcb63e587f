/*
 * Shows a modal progress dialog while an export runs in a background AsyncTask, then replaces
 * itself with a success or failure dialog. The task and the attached fragment are kept in static
 * fields, so a fragment recreated from saved state reattaches to the running task. Only an
 * onCreate without saved state starts a task. The exporter reports progress through onProgress,
 * registered in onAttach and cleared in onDetach. The result is shown by onPostExecute if the
 * fragment is attached and not paused; otherwise onResume shows it once the task has finished.
 */
package net.dalbetro.android.mydiary.controller.export;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

import java.text.NumberFormat;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.controller.base.MessageDialogFragment;
import net.dalbetro.android.mydiary.export.DiaryExporter;
import net.dalbetro.android.mydiary.export.ExportConstants.ExportFormat;
import net.dalbetro.android.util.ThreadUtils;

public class ExportProgressDialogFragment extends BaseDialogFragment implements DiaryExporter.ProgressListener {
    /**
     * The fragment currently attached, or null. It lets the task deliver its result to whichever
     * instance is live.
     */
    private static ExportProgressDialogFragment activeInstance;
    private static ExportTask exportTask;

    /**
     * True between onPause and onResume. While it is true, the task leaves showing the result to
     * onResume.
     */
    private boolean paused;
    private int progress;
    /**
     * Package-visible so ProgressDialogShowListener can reapply it when the dialog is shown. It is
     * saved across recreation.
     */
    boolean cancelButtonEnabled = true;
    /**
     * -1 means not computed yet. It is filled lazily from the entryIds argument.
     */
    private int entryCount = -1;
    private ExportFormat fileType = null;
    private NumberFormat percentFormat = null;
    private ExportDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (getTargetFragment() != null && getTargetFragment() instanceof ExportDialogListener) {
            listener = (ExportDialogListener) getTargetFragment();
        } else if (activity instanceof ExportDialogListener) {
            listener = (ExportDialogListener) activity;
        }

        activeInstance = this;

        getExportManager().setProgressListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither back nor an outside touch closes it. It closes through showResult, or through
        // onResume when there is no task.
        setCancelable(false);

        if (savedInstanceState == null) {
            exportTask = new ExportTask(getActivity(), getFileType(), getFileName(), getViewName(), getEntryIds());
            exportTask.execute();
        } else {
            progress = savedInstanceState.getInt("progress");
            cancelButtonEnabled = savedInstanceState.getBoolean("cancelButtonEnabled", true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());

        // PDF shows a spinner with a percentage in its message. Other formats show a bar whose
        // maximum is the entry count, with the numeric label hidden by the null format.
        if (getFileType() == ExportFormat.PDF) {
            updateMessage(dialog);
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            dialog.setMessage(getString(R.string.saving));
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgressNumberFormat(null);
            dialog.setMax(getEntryCount());
        }

        dialog.setCancelable(false);

        // The listener is null here. ProgressDialogShowListener attaches the real handler once the
        // dialog is shown.
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);

        dialog.setOnShowListener(new ProgressDialogShowListener(this, dialog));

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Block any key interaction with the dialog
                return true;
            }
        });

        return dialog;
    }

    /**
     * Requires a non-null entryIds argument. The result is cached after the first call.
     */
    private int getEntryCount() {
        if (entryCount == -1) {
            entryCount = getEntryIds().length;
        }

        return entryCount;
    }

    @Override
    public void onDetach() {
        activeInstance = null;
        // Unregisters the fragment so the exporter stops reporting to a detached instance.
        getExportManager().setProgressListener(null);
        super.onDetach();
    }

    private long[] getEntryIds() {
        return getArguments().getLongArray("entryIds");
    }

    private String getFileName() {
        return getArguments().getString("exportFileName");
    }

    /**
     * Parsed once and cached. A name with no matching constant falls back to Text.
     */
    private ExportFormat getFileType() {
        if (fileType == null) {
            try {
                fileType = ExportFormat.valueOf(getArguments().getString("exportFileType"));
            } catch (IllegalArgumentException ex) {
                fileType = ExportFormat.Text;
            }
        }

        return fileType;
    }

    final DiaryExporter getExportManager() {
        return MyDiaryApp.getInstance().getExporter();
    }

    private String getViewName() {
        return getArguments().getString("viewName");
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;

        // Shows a result that arrived while paused, using the finished task's stored value. A null
        // task means no export is running, so the dialog closes.
        if (exportTask != null && exportTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            showResult(exportTask.getResult());
        } else if (exportTask == null) {
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("progress", progress);
        outState.putBoolean("cancelButtonEnabled", cancelButtonEnabled);
    }

    @Override
    public void onProgress(int progress) {
        // The value is stored right away, but the dialog is updated through runOnUiThread because
        // the exporter calls this from its export work.
        this.progress = progress;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog dialog = (ProgressDialog) getDialog();
                if (dialog != null) {
                    // For PDF, 3 of 12 entries shows the preparing text with 25%. Once progress
                    // reaches the count, the message changes to the saving text and cancel is
                    // disabled.
                    if (getFileType() == ExportFormat.PDF) {
                        ExportProgressDialogFragment.this.updateMessage(dialog);
                        if (isProgressComplete()) {
                            setCancelButtonEnabled(dialog, false);
                        }
                    } else {
                        dialog.setProgress(ExportProgressDialogFragment.this.progress);
                    }
                }
            }
        });
    }

    /**
     * Returns whether the fragment is currently paused.
     */
    public boolean isPaused() {
        return paused;
    }

    private boolean isProgressIncomplete() {
        return progress < getEntryCount();
    }

    private boolean isProgressComplete() {
        return !isProgressIncomplete();
    }

    private String formatPercent(double number) {
        if (percentFormat == null) {
            percentFormat = NumberFormat.getPercentInstance();
        }

        return percentFormat.format(number);
    }

    private void updateMessage(ProgressDialog dialog) {
        if (isProgressIncomplete()) {
            // The float cast avoids integer division: 3 / 12 gives 0.25, which is formatted as
            // 25%.
            dialog.setMessage(getString(R.string.preparing) + "\n" + formatPercent((float) progress / getEntryCount()));
        } else {
            dialog.setMessage(getString(R.string.saving));
        }
    }

    /**
     * The field changes only when the button exists, so a call before the dialog is shown leaves
     * the saved state as it was.
     */
    final void setCancelButtonEnabled(ProgressDialog dialog, boolean enabled) {
        Button button = dialog.getButton(Dialog.BUTTON_NEGATIVE);

        if (button != null) {
            cancelButtonEnabled = enabled;
            button.setEnabled(enabled);
        }
    }

    /**
     * Dismisses the dialog, then notifies the listener. It shows an ExportedFileFragment on
     * success, or the exporter's error message on failure. A cancelled export shows neither.
     */
    public void showResult(boolean exportSucceeded) {
        dismiss();

        if (listener != null) {
            listener.onExportDismissed();
        }

        if (exportSucceeded) {
            ExportedFileFragment.createInstance(getFileType(), getFileName())
                    .show(getFragmentManager(), "exportEntriesSuccess");
        } else if (!getExportManager().isCancelled()) {
            MessageDialogFragment.newInstance(getString(R.string.failure), getExportManager().getErrorMessage())
                    .show(getFragmentManager(), "info");
        }
    }

    public static ExportProgressDialogFragment newInstance(ExportFormat exportFileType, String exportFileName,
                                                           String viewName, long[] entryIds) {
        ExportProgressDialogFragment fragment = new ExportProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString("exportFileType", exportFileType.name());
        args.putString("exportFileName", exportFileName);
        args.putString("viewName", viewName);
        args.putLongArray("entryIds", entryIds);

        fragment.setArguments(args);

        return fragment;
    }

    private class ExportTask extends AsyncTask<Void, Void, Boolean> {
        private Activity activity;
        private ExportFormat fileType;
        private String fileName;
        private String viewName;
        private long[] entryIds;
        private boolean exportSucceeded;

        public ExportTask(Activity activity, ExportFormat fileType, String fileName, String viewName, long[] entryIds) {
            this.activity = activity;
            this.fileType = fileType;
            this.fileName = fileName;
            this.viewName = viewName;
            this.entryIds = entryIds;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ThreadUtils.sleepQuietly(250L);

            // The export runs here, off the UI thread, with the arguments captured when the task
            // was created.
            boolean result = getExportManager().export(activity, fileType, fileName, viewName, entryIds);

            ThreadUtils.sleepQuietly(250L);

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result is stored even when no fragment receives it, so onResume can show it
            // later through getResult.
            exportSucceeded = result;

            if (activeInstance != null && !activeInstance.isPaused()) {
                activeInstance.showResult(result);
            }
        }

        public boolean getResult() {
            return exportSucceeded;
        }
    }

    public interface ExportDialogListener {
        void onExportDismissed();
    }
}
