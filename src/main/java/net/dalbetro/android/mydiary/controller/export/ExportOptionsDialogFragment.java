/*
 * Lets the user pick an export file format and, when the exportCurrentView argument is true, a
 * date range, then passes the request to a listener found on the target fragment or the host
 * activity. The choice lives in four fields (format, range, start and end date). onCreate seeds
 * them from the saved bundle or from AppSettings, and onSaveInstanceState writes them back. The OK
 * and Options handlers and the captions are wired in the dialog's show listener. The popup menus
 * and the date-range picker change the fields and refresh captions. The selections reach
 * AppSettings only when OK is tapped.
 */
package net.dalbetro.android.mydiary.controller.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Calendar;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseDialogFragment;
import net.dalbetro.android.mydiary.controller.base.DateRangePickerFragment;
import net.dalbetro.android.mydiary.controller.settings.options.export.ExportToHtmlFileOptionsActivity;
import net.dalbetro.android.mydiary.controller.settings.options.export.ExportToPdfFileOptionsActivity;
import net.dalbetro.android.mydiary.controller.settings.options.export.ExportToTextFileOptionsActivity;
import net.dalbetro.android.mydiary.export.ExportConstants.DateRange;
import net.dalbetro.android.mydiary.export.ExportConstants.ExportFormat;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.DateUtils;
import net.dalbetro.android.util.Dimens;
import net.dalbetro.android.util.Fonts;
import net.dalbetro.android.util.ToastUtils;
import net.dalbetro.android.util.ViewUtils;

public class ExportOptionsDialogFragment extends BaseDialogFragment implements View.OnClickListener, DateRangePickerFragment.OnDateRangeSetListener {
    /**
     * AllTime, Last7Days and Last30Days have their dates recomputed by applyDateRange. Custom
     * keeps the dates that came from the picker or from settings.
     */
    private DateRange dateRange;
    private ExportFormat fileType;
    /**
     * Created in onCreate and mostly changed in place with setTimeInMillis. applyDateRange
     * replaces both objects for Last7Days and Last30Days.
     */
    private Calendar startDate;
    private Calendar endDate;
    /**
     * Stays null if neither the target fragment nor the activity implements ExportOptionsListener.
     * In that case OK only stores settings.
     */
    private ExportOptionsListener listener;
    /**
     * The open menus are kept so onDetach can dismiss them. Each dismiss listener resets its field
     * to null.
     */
    private PopupMenu dateRangeMenu;
    private PopupMenu fileTypeMenu;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The target fragment takes precedence over the host activity.
        if (getTargetFragment() instanceof ExportOptionsListener) {
            listener = (ExportOptionsListener) getTargetFragment();
        } else if (activity instanceof ExportOptionsListener) {
            listener = (ExportOptionsListener) activity;
        }
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while isHostPaused() is true. Every handler in this dialog checks the
        // same gate.
        if (!isHostPaused()) {
            switch (view.getId()) {
                case R.id.btnDateRange: showDateRangeMenu(); break;
                case R.id.btnFileType: showFileTypeMenu(); break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();

        // A recreated dialog restores the picks from its bundle. Missing keys fall back to Text as
        // the format and AllTime as the range.
        if (savedInstanceState != null) {
            fileType = ExportFormat.valueOf(savedInstanceState.getString("fileType", ExportFormat.Text.name()));

            // The instanceof test makes a missing entry fall back to AllTime instead of failing
            // the cast.
            Serializable dateRangeSerializable = savedInstanceState.getSerializable("dateRange");
            if (dateRangeSerializable instanceof DateRange) {
                dateRange = (DateRange) dateRangeSerializable;
            } else {
                dateRange = DateRange.AllTime;
            }

            // A missing key keeps the current time that Calendar.getInstance just set.
            startDate.setTimeInMillis(savedInstanceState.getLong("startDate", startDate.getTimeInMillis()));
            endDate.setTimeInMillis(savedInstanceState.getLong("endDate", endDate.getTimeInMillis()));
        } else {
            fileType = AppSettings.getLastExportFileType();
            // When repository.isEnabled() is false, a stored PDF choice is replaced by Text and
            // the correction is saved. The file type menu offers only Text and HTML.
            if (fileType == ExportFormat.PDF && !repository.isEnabled()) {
                fileType = ExportFormat.Text;
                AppSettings.setLastExportFileType(fileType);
            }

            dateRange = AppSettings.getLastExportDateRange();
            // Custom restores the stored dates unchanged. The preset ranges are recomputed, so
            // Last7Days always ends today rather than on the day it was saved.
            if (dateRange == DateRange.Custom) {
                startDate.setTimeInMillis(AppSettings.getLastExportCustomStartDate());
                endDate.setTimeInMillis(AppSettings.getLastExportCustomEndDate());
            } else {
                applyDateRange();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View mainView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_export_entries_options, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (isExportCurrentView()) {
            builder.setTitle(getString(R.string.export_current_view));
        } else {
            builder.setTitle(getString(R.string.export_operation));
        }

        builder.setView(mainView);

        // The listeners are null here and set in the show listener instead. A click listener
        // placed directly on the button replaces the builder's handler, which would dismiss the
        // dialog on every tap, so OK can keep the dialog open.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNeutralButton(R.string.options_ellipsis, null);

        // Wires the range and type buttons to onClick and hides the range row outside the
        // exportCurrentView mode.
        bindButtonClicks(mainView);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Wiring is skipped if the fragment is no longer attached, because the handlers
                // use getActivity and string resources.
                if (isAdded()) {
                    final Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
                    Button btnOptions = dialog.getButton(Dialog.BUTTON_NEUTRAL);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isHostPaused()) {
                                if (isExportCurrentView()) {
                                    // The date range is stored only in this mode. Custom also
                                    // stores its two dates.
                                    AppSettings.setLastExportDateRange(dateRange);
                                    if (dateRange == DateRange.Custom) {
                                        AppSettings.setLastExportCustomDates(startDate.getTimeInMillis(),
                                                endDate.getTimeInMillis());
                                    }
                                }

                                AppSettings.setLastExportFileType(fileType);

                                // Without a listener, the tap only stores settings and the dialog
                                // stays open.
                                if (listener != null) {
                                    // The file name is generated once, from the chosen format,
                                    // before any branch dismisses the dialog.
                                    final String fileName = app.getExporter().generateFileName(fileType);

                                    if (isExportCurrentView()) {
                                        // AllTime skips the entry lookup and asks for everything.
                                        if (dateRange == DateRange.AllTime) {
                                            dismissAllowingStateLoss();
                                            listener.onExportAll(fileType, fileName);
                                        } else {
                                            // Disabling OK keeps a second tap from queuing another
                                            // lookup while this one is pending.
                                            button.setEnabled(false);

                                            // Look up the entries in the chosen range on a later pass of the message loop
                                            new Handler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs later on the thread that created the Handler,
                                                    // which is the UI thread that handled the tap. An
                                                    // empty result, for example Last7Days with no
                                                    // entries in the past week, re-enables OK and shows
                                                    // a toast instead of exporting.
                                                    long[] entryIds = listener.getEntryIdsInRange(startDate, endDate);
                                                    if (entryIds.length > 0) {
                                                        dismissAllowingStateLoss();
                                                        listener.onExportEntries(fileType, fileName, entryIds);
                                                    } else {
                                                        button.setEnabled(true);
                                                        ToastUtils.showLongToast(getActivity(), R.string.export_no_entries_in_date_range);
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // When exportCurrentView is false, no range applies and
                                        // the listener exports the current view.
                                        dismissAllowingStateLoss();
                                        listener.onExportCurrentView(fileType, fileName);
                                    }
                                }
                            }
                        }
                    });

                    btnOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!isHostPaused()) {
                                openOptionsActivity();
                            }
                        }
                    });

                    // The captions are filled once the dialog exists, so getDialog() can find the
                    // inflated views. The range caption is needed only when the range row is
                    // visible.
                    if (isExportCurrentView()) {
                        updateDateRangeCaption();
                    }

                    updateFileTypeCaption();
                }
            }
        });

        return dialog;
    }

    @Override
    public void onDetach() {
        // Any menu still open is closed so it does not outlive the fragment.
        if (dateRangeMenu != null) {
            dateRangeMenu.dismiss();
        }
        if (fileTypeMenu != null) {
            fileTypeMenu.dismiss();
        }
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read back in onCreate.
        outState.putString("fileType", fileType.name());
        outState.putSerializable("dateRange", dateRange);
        outState.putLong("startDate", startDate.getTimeInMillis());
        outState.putLong("endDate", endDate.getTimeInMillis());
    }

    /**
     * Falls back to the current time when the argument is null. AllTime uses this as its end date.
     */
    private Calendar getCurrentViewMaxDate() {
        Calendar maxDate = (Calendar) getArguments().getSerializable("currentViewMaxDate");
        return maxDate == null ? Calendar.getInstance() : maxDate;
    }

    private Calendar getCurrentViewMinDate() {
        Calendar minDate = (Calendar) getArguments().getSerializable("currentViewMinDate");
        return minDate == null ? Calendar.getInstance() : minDate;
    }

    /**
     * Returns null if the range button is not in the dialog. The caption is the tvCaption child
     * inside the button.
     */
    private TextView findDateRangeCaption() {
        View btnDateRange = getDialog().findViewById(R.id.btnDateRange);
        return btnDateRange != null ? (TextView) btnDateRange.findViewById(R.id.tvCaption) : null;
    }

    /**
     * The width comes from ViewUtils.measureWidth and is compared with the scroll view's width to
     * decide how compact the Custom caption must be.
     */
    private int getDateRangeButtonWidth() {
        View btnDateRange = getDialog().findViewById(R.id.btnDateRange);
        return ViewUtils.measureWidth(btnDateRange);
    }

    /**
     * Defaults to true when the argument is absent. It decides the title, whether the range row is
     * visible, whether the range is saved, and which listener method OK calls.
     */
    private boolean isExportCurrentView() {
        return getArguments().getBoolean("exportCurrentView", true);
    }

    private void showDateRangeMenu() {
        // A new menu is built on each tap and anchored to a separate anchor view. It is kept in
        // the field so onDetach can dismiss it.
        dateRangeMenu = new PopupMenu(getActivity(), getDialog().findViewById(R.id.anchorDateRange));
        MenuInflater inflater = dateRangeMenu.getMenuInflater();
        inflater.inflate(R.menu.export_date_range, dateRangeMenu.getMenu());
        dateRangeMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (!isHostPaused()) {
                    switch (menuItem.getItemId()) {
                        case R.id.miAllTime:
                            dateRange = DateRange.AllTime;
                            applyDateRange();
                            updateDateRangeCaption();
                            break;
                        case R.id.miLast7Days:
                            dateRange = DateRange.Last7Days;
                            applyDateRange();
                            updateDateRangeCaption();
                            break;
                        case R.id.miLast30Days:
                            dateRange = DateRange.Last30Days;
                            applyDateRange();
                            updateDateRangeCaption();
                            break;
                        // The picker opens with the current dates. The range becomes Custom only
                        // when the picker calls back onDateRangeSet through the target fragment
                        // link set here.
                        case R.id.miDateRange:
                            DialogFragment dateRangeFragment = DateRangePickerFragment.newInstance(startDate, endDate);
                            dateRangeFragment.setTargetFragment(ExportOptionsDialogFragment.this, 0);
                            dateRangeFragment.show(getFragmentManager(), "dateRange");
                            break;
                    }
                }

                // The click is consumed even when the paused-host gate blocked it.
                return true;
            }
        });

        dateRangeMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                dateRangeMenu = null;
            }
        });

        dateRangeMenu.show();
    }

    private void showFileTypeMenu() {
        fileTypeMenu = new PopupMenu(getActivity(), getDialog().findViewById(R.id.anchorFileType));
        MenuInflater inflater = fileTypeMenu.getMenuInflater();
        inflater.inflate(R.menu.export_file_type, fileTypeMenu.getMenu());
        fileTypeMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (!isHostPaused()) {
                    // Only Text and HTML are offered here. Any other item id leaves fileType
                    // unchanged and just refreshes the caption.
                    switch (menuItem.getItemId()) {
                        case R.id.miTextFile:
                            fileType = ExportFormat.Text;
                            break;
                        case R.id.miHtmlFile:
                            fileType = ExportFormat.HTML;
                            break;
                    }

                    updateFileTypeCaption();
                }

                return true;
            }
        });

        fileTypeMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                fileTypeMenu = null;
            }
        });

        fileTypeMenu.show();
    }

    private void openOptionsActivity() {
        // Opens the settings screen for the format currently selected, with one activity for each
        // of Text, HTML and PDF.
        switch (fileType) {
            case Text:
                startActivity(new Intent(getActivity(), ExportToTextFileOptionsActivity.class));
                break;
            case HTML:
                startActivity(new Intent(getActivity(), ExportToHtmlFileOptionsActivity.class));
                break;
            case PDF:
                startActivity(new Intent(getActivity(), ExportToPdfFileOptionsActivity.class));
                break;
        }
    }

    private void updateDateRangeCaption() {
        // Returns quietly when the fragment is detached or the dialog does not exist yet, since
        // menus and the picker callback can call this.
        if (!isAdded() || getDialog() == null) return;

        TextView tvDateRange = findDateRangeCaption();

        if (tvDateRange != null) {
            // The normal typeface is reset first because an earlier Custom caption may have left
            // it condensed.
            tvDateRange.setTypeface(Fonts.getNormal());

            switch (dateRange) {
                case AllTime:
                    tvDateRange.setText(getString(R.string.date_range_all_time));
                    break;
                case Last7Days:
                    tvDateRange.setText(getString(R.string.date_range_last_7_days));
                    break;
                case Last30Days:
                    tvDateRange.setText(getString(R.string.date_range_last_30_days));
                    break;
                case Custom:
                    // The Custom caption shrinks in up to three steps until the range button plus
                    // twice 8 dp of padding fits the scroll view. The steps are: condensed font,
                    // then compact dates in the normal font, then compact dates condensed. The
                    // button is re-measured after each step. For example, with a 600 px scroll
                    // view, 32 px of padding and a 620 px button, the first step switches to
                    // condensed, and the next step runs only if the width is still over.
                    tvDateRange.setText(DateUtils.formatDate(startDate) + " - " + DateUtils.formatDate(endDate));

                    float padding = Dimens.dpToPx(getActivity(), 8.0F) * 2.0F;
                    int scrollViewWidth = getDialog().findViewById(R.id.scrollView).getWidth();

                    if (getDateRangeButtonWidth() + padding > scrollViewWidth) {
                        tvDateRange.setTypeface(Fonts.getCondensed());

                        if (getDateRangeButtonWidth() + padding > scrollViewWidth) {
                            tvDateRange.setTypeface(Fonts.getNormal());
                            tvDateRange.setText(DateUtils.formatDateCompact(startDate) + " - " + DateUtils.formatDateCompact(endDate));

                            if (getDateRangeButtonWidth() + padding > scrollViewWidth) {
                                tvDateRange.setTypeface(Fonts.getCondensed());
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Sets startDate and endDate for the preset ranges and leaves Custom untouched. AllTime copies
     * the current view's bounds from the arguments. Last7Days passes day offsets 0 and -6 to
     * DateUtils, so counting today it spans seven days, and Last30Days goes back 29 days. The two
     * recent ranges assign new Calendar objects rather than changing the old ones.
     */
    private void applyDateRange() {
        switch (dateRange) {
            case AllTime:
                startDate.setTimeInMillis(getCurrentViewMinDate().getTimeInMillis());
                endDate.setTimeInMillis(getCurrentViewMaxDate().getTimeInMillis());
                break;
            case Last7Days:
                endDate = DateUtils.getEndOfDay(Calendar.getInstance(), 0);
                startDate = DateUtils.getStartOfDay(Calendar.getInstance(), -6);
                break;
            case Last30Days:
                endDate = DateUtils.getEndOfDay(Calendar.getInstance(), 0);
                startDate = DateUtils.getStartOfDay(Calendar.getInstance(), -29);
                break;
        }
    }

    private void updateFileTypeCaption() {
        // The same guard as for the range caption: this does nothing while the fragment is
        // detached or the dialog is not yet created.
        if (!isAdded() || getDialog() == null) return;

        View btnFileType = getDialog().findViewById(R.id.btnFileType);
        TextView tvFileType = (TextView) btnFileType.findViewById(R.id.tvCaption);
        tvFileType.setTypeface(Fonts.getNormal());

        switch (fileType) {
            case Text:
                tvFileType.setText(R.string.text_file);
                break;
            case HTML:
                tvFileType.setText(R.string.html_file);
                break;
            case PDF:
                tvFileType.setText(R.string.pdf_file);
                break;
        }
    }

    private void bindButtonClicks(View view) {
        View btnDateRange = view.findViewById(R.id.btnDateRange);
        View btnFileType = view.findViewById(R.id.btnFileType);
        View llDateRange = view.findViewById(R.id.llDateRange);

        btnDateRange.setOnClickListener(this);
        btnFileType.findViewById(R.id.btnFileType).setOnClickListener(this);

        // The range row appears only in the exportCurrentView mode, matching the OK handler, which
        // reads the range only there.
        if (isExportCurrentView()) {
            llDateRange.setVisibility(View.VISIBLE);
        } else {
            llDateRange.setVisibility(View.GONE);
        }
    }

    /**
     * Callback from DateRangePickerFragment. It switches to Custom and copies the picked times
     * into the existing calendars. The dates are saved to AppSettings only when OK is tapped.
     */
    @Override
    public void onDateRangeSet(Calendar dateFrom, Calendar dateTo) {
        dateRange = DateRange.Custom;
        startDate.setTimeInMillis(dateFrom.getTimeInMillis());
        endDate.setTimeInMillis(dateTo.getTimeInMillis());
        updateDateRangeCaption();
    }

    /**
     * Either bound may be null. getCurrentViewMinDate and getCurrentViewMaxDate then use the
     * current time.
     */
    public static ExportOptionsDialogFragment newInstance(boolean exportCurrentView, Calendar currentViewMinDate,
                                                          Calendar currentViewMaxDate) {
        ExportOptionsDialogFragment fragment = new ExportOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("exportCurrentView", exportCurrentView);
        args.putSerializable("currentViewMinDate", currentViewMinDate);
        args.putSerializable("currentViewMaxDate", currentViewMaxDate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the target fragment or the host activity. A tap on OK ends in at most one
     * export call. For a limited range, getEntryIdsInRange is called first to decide whether to
     * export.
     */
    public interface ExportOptionsListener {
        void onExportAll(ExportFormat fileType, String fileName);
        void onExportEntries(ExportFormat fileType, String fileName, long[] entryIds);
        long[] getEntryIdsInRange(Calendar dateFrom, Calendar dateTo);
        void onExportCurrentView(ExportFormat fileType, String fileName);
    }
}
