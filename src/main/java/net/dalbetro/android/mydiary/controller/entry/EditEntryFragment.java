/*
 * Edits one diary entry's title and content, creating a new entry on the first save when none was
 * loaded and updating the loaded one after that. Menu picks for the created date, updated date,
 * folder and star are held as pending overrides, where null means unchanged. getCreatedCalendar,
 * getUpdatedCalendar, getFolder and isStarred layer those overrides over the stored entry, and
 * saveEntry writes the result through SaveEntryTask or UpdateEntryTask and then clears them. A
 * two-minute timer, started in onStart and stopped in onStop, posts auto-saves to the handler. A
 * local broadcast receiver, registered in onAttach and unregistered in onDetach, reacts to entry
 * settings changes, and adjustContentHeight switches the content field's height as its text grows.
 */
package net.dalbetro.android.mydiary.controller.entry;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.controller.base.BaseFragment;
import net.dalbetro.android.mydiary.controller.base.DateTimePickerFragment;
import net.dalbetro.android.mydiary.controller.entryfolder.EntryFolderDialog;
import net.dalbetro.android.mydiary.controller.settings.options.entry.EntryOptionsActivity;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.task.SaveEntryTask;
import net.dalbetro.android.mydiary.task.UpdateEntryTask;
import net.dalbetro.android.util.EditTextEx;
import net.dalbetro.android.util.Logger;
import net.dalbetro.android.util.ToastUtils;
import net.dalbetro.android.util.ViewUtils;

public class EditEntryFragment extends BaseFragment implements DateTimePickerFragment.OnDateTimeSetListener, EntryFolderDialog.FolderSelectionListener {

    /**
     * The stored entry being edited. It is null for a new entry until the first successful save,
     * after which saves take the update path.
     */
    private Entry entry;

    /**
     * Pending overrides from the menu pickers. Null means keep the entry's own value, or the
     * default for a new entry, and saveEntry resets all four to null.
     */
    private Calendar dateCreated;
    private Calendar dateUpdated;
    private Long folderId = null;
    private Boolean starred = null;
    /**
     * Set when a save task reports success and read by the host through isEntrySaved.
     */
    private boolean entrySaved = false;
    /**
     * Keeps the title field shown even when the add-title setting is off. It is set by the Add
     * Title menu item, by a non-empty title, or from restored state.
     */
    private boolean forceTitleVisible = false;
    /**
     * Set by the appearance broadcast and consumed by onFragmentResumed, so font and title changes
     * are applied once the options screen returns.
     */
    private boolean appearanceChanged = false;

    private Timer autoSaveTimer;
    /**
     * Bound to the looper of the thread that constructs the fragment, so work posted from the
     * Timer thread runs there and not on the Timer thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set only by pauseAutoSave. Once true, the timer task posts nothing and autoSaveRunnable
     * saves nothing, even after a later onStart starts a new timer.
     */
    private boolean stopped = false;

    public boolean isEntrySaved() {
        return entrySaved;
    }

    public boolean hasStarredState() {
        return isStarred();
    }

    public boolean isNewEntry() {
        return entry == null;
    }

    /**
     * For an existing entry, changed means the title or content differs from the stored text, or
     * any override is set. For a new entry, it means either field has text or any override is set,
     * so picking only a date still counts as a change.
     */
    public boolean hasChanges() {
        String title = getTitleText();
        String content = getContentText();
        if (entry != null) {
            return !entry.getTitle().equals(title) || !entry.getContent().equals(content) || dateCreated != null
                || dateUpdated != null || folderId != null || starred != null;
        } else {
            return !(title.isEmpty() && content.isEmpty()) || dateCreated != null || dateUpdated != null || folderId != null || starred != null;
        }
    }

    public boolean isTitleVisible() {
        EditText title = getTitleEditText();
        return title != null && title.getVisibility() == View.VISIBLE;
    }

    private void markAppearanceChanged() {
        appearanceChanged = true;
    }

    /**
     * Called from onAttach and paired with unregisterAppearanceReceiver in onDetach, so broadcasts
     * are handled only while the fragment is attached.
     */
    private void registerAppearanceReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.dalbetro.android.mydiary.ACTION_ENTRY_APPEARANCE_CHANGED");
        filter.addAction("net.dalbetro.android.mydiary.ACTION_ENTRY_BLACK_BACKGROUND_CHANGED");
        filter.addAction("net.dalbetro.android.mydiary.ACTION_ENTRY_TEXT_LENGTH_LIMIT_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(appearanceReceiver, filter);
    }

    /**
     * The appearance change is only flagged and applied later. A black-background change recreates
     * the activity, and a length-limit change drops the current filter.
     */
    private BroadcastReceiver appearanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("net.dalbetro.android.mydiary.ACTION_ENTRY_APPEARANCE_CHANGED")) {
                    markAppearanceChanged();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.ACTION_ENTRY_BLACK_BACKGROUND_CHANGED")) {
                    ((BaseActivity)getActivity()).requestRecreate();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.ACTION_ENTRY_TEXT_LENGTH_LIMIT_CHANGED")) {
                    // onResume's applyTextLengthLimit installs the new limit only when no filter
                    // is present, so the old one must be removed here.
                    clearTextFilters();
                }
            }
        }
    };

    private void applyBlackBackground() {
        // Only when the resolved background is Dark and night mode is on are the text and hint
        // colours switched. Otherwise the layout's colours stay.
        if (AppSettings.getResolvedBackground() == DiaryConstants.ThemeMode.Dark && AppSettings.isNightMode()) {
            EditText title = getTitleEditText();
            EditText content = getContentEditText();
            if (title != null) {
                title.setTextColor(getResources().getColor(R.color.entry_black_background_text_color));
                title.setHintTextColor(getResources().getColor(R.color.entry_black_background_hint_text_color));
            }
            if (content != null) {
                content.setTextColor(getResources().getColor(R.color.entry_black_background_text_color));
                content.setHintTextColor(getResources().getColor(R.color.entry_black_background_hint_text_color));
            }
        }
    }

    private void applySoftInputMode() {
        EditText title = getTitleEditText();
        EditText content = getContentEditText();
        if (title != null && content != null) {
            // Applies the entry font size setting to both fields, and does nothing until both
            // views exist.
            AppSettings.applyViewEntryFontSize(getActivity(), title, content);
        }
    }

    private void clearTextFilters() {
        if (isAdded() && getView() != null) {
            EditText content = getContentEditText();
            if (content != null && content.getFilters() != null && content.getFilters().length > 0) {
                content.setFilters(new InputFilter[0]);
            }
        }
    }

    private void applyTextLengthLimit() {
        if (!AppSettings.getEntryTextLengthLimit().isUnlimited()) {
            EditText content = getContentEditText();
            // A filter is installed only when none is set, so repeated onResume calls keep the
            // first cap until clearTextFilters removes it.
            if (content != null && (content.getFilters() == null || content.getFilters().length == 0)) {
                // Raises the cap to the current text length so that existing longer text keeps its
                // size. With a limit of 1000 and 1200 characters the filter is 1200; with 300
                // characters it is 1000.
                int maxLength = Math.max(content.length(), AppSettings.getEntryTextLengthLimit().getMaxLength());
                content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
        }
    }

    private void setupTextListeners() {
        EditText title = getTitleEditText();
        EditText content = getContentEditText();
        if (title != null) {
            // IME_FLAG_NO_EXTRACT_UI stops the keyboard from switching to its full-screen extract
            // editor, for example in landscape.
            title.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        if (content != null) {
            content.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            content.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // do nothing
                }
    
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each edit can change the line count, so the content height mode is
                    // rechecked.
                    adjustContentHeight();
                }
    
                @Override
                public void afterTextChanged(Editable s) {
                    // do nothing
                }
            });
            content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Also rechecked on every layout pass, since the scroll view and title heights
                    // are only known after layout.
                    adjustContentHeight();
                }
            });
            // On API 24 and later, an EditTextEx content field saves its state to a file under
            // this key. The listener stores that path in AppSettings and sends restore failures to
            // handleStateRestoreFailed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && content instanceof EditTextEx) {
                EditTextEx edContent = (EditTextEx)content;
                edContent.setStateKey("EditEntry.txt");
                edContent.setOnSaveRestoreInstanceStateListener(new EditTextEx.OnSaveRestoreInstanceStateListener() {
                    @Override
                    public void onStateSavedToFile(String filePath) {
                        AppSettings.setEditEntrySavedInstanceStateFilePath(filePath);
                    }
                
                    @Override
                    public void onStateRestoreFailed() {
                        handleStateRestoreFailed();
                    }
                });
            }
        }
        // Setup leaves no length filter, so the one installed by onResume's applyTextLengthLimit
        // is the one in force.
        clearTextFilters();
    }

    private void startAutoSaveTimer() {
        // Cancelling any earlier timer first means a repeated start never leaves two timers
        // posting saves.
        if (autoSaveTimer != null) {
            autoSaveTimer.cancel();
        }
        autoSaveTimer = new Timer();
        // First run after 120000 ms (two minutes), then every two minutes. The TimerTask runs on
        // the Timer's own thread, so it only posts the runnable to the handler.
        autoSaveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!stopped) {
                    handler.post(autoSaveRunnable);
                }
            }
        }, 120000, 120000);
        Logger.log("Auto Save timer started.");
    }

    private Runnable autoSaveRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again when the runnable runs, because pauseAutoSave or onStop may have run
            // after the post. saveEntry(true) marks the save as an auto-save.
            if (!stopped && AppSettings.isAutoSave() && hasChanges()) {
                saveEntry(true);
            }
        }
    };

    private void stopAutoSaveTimer() {
        if (autoSaveTimer != null) {
            autoSaveTimer.cancel();
            autoSaveTimer = null;
        }
        // Also removes a runnable that was already posted but has not yet run.
        handler.removeCallbacks(autoSaveRunnable);
        Logger.log("Auto Save timer stopped.");
    }

    private void unregisterAppearanceReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appearanceReceiver);
    }

    /**
     * Example: with a scroll view of 1000 px, a top spacer of 100 and a title of 150, 750 px are
     * available. Twenty lines of 40 px plus 16 px of padding top and bottom give 832, so content
     * switches to WRAP_CONTENT and scrolls; ten lines (432) switch it to MATCH_PARENT so it fills
     * the space.
     */
    private void adjustContentHeight() {
        if (isAdded() && getView() != null) {
            EditText title = getTitleEditText();
            EditText content = getContentEditText();
            if (title != null && content != null) {
                LinearLayout.LayoutParams newLayoutParams = null;
                int scrollViewHeight = getView().findViewById(R.id.svAll).getHeight();
                int contentHeight = content.getLineCount() * content.getLineHeight() + content.getPaddingTop() + content.getPaddingBottom();
                int availableHeight = scrollViewHeight - (getView().findViewById(R.id.sTop).getHeight() + title.getHeight()); 
                if (contentHeight > availableHeight) {
                    // Params are replaced only when the height mode changes. setLayoutParams
                    // requests a new layout, which fires onGlobalLayout and calls this method
                    // again, so replacing them every time would loop.
                    if (content.getLayoutParams() == null || content.getLayoutParams().height != LinearLayout.LayoutParams.WRAP_CONTENT) {
                        newLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                } else {
                    if (content.getLayoutParams() == null || content.getLayoutParams().height != LinearLayout.LayoutParams.MATCH_PARENT) {
                        newLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    }
                }
                if (newLayoutParams != null) {
                    content.setLayoutParams(newLayoutParams);
                }
            }
        }
    }

    private void focusInitialField() {
        // An existing entry with move-cursor-to-end on puts the cursor after the content.
        // Otherwise the title gets focus when it is shown, and the content's start gets it when it
        // is not.
        if (!isNewEntry() && AppSettings.isMoveCursorToEnd()) {
            EditText content = getContentEditText();
            if (content != null) {
                content.requestFocus();
                content.setSelection(content.length());
            }
        } else if (forceTitleVisible || AppSettings.isAddTitle()) {
            EditText title = getTitleEditText();
            if (title != null) {
                title.requestFocus();
                title.setSelection(0);
            }
        } else {
            EditText content = getContentEditText();
            if (content != null) {
                content.requestFocus();
                content.setSelection(0);
            }
        }
    }

    private void updateTitleVisibility() {
        EditText title = getTitleEditText();
        if (title != null) {
            // The title is shown if forced, if the add-title setting is on, or if it already has
            // text, so typed titles are never hidden.
            if (forceTitleVisible || AppSettings.isAddTitle() || title.length() > 0) {
                if (title.getVisibility() != View.VISIBLE) {
                    title.setVisibility(View.VISIBLE);
                }
            } else {
                if (title.getVisibility() != View.GONE) {
                    title.setVisibility(View.GONE);
                }
                // Focus moves to the content so it is not left on the hidden title.
                EditText content = getContentEditText();
                if (content != null && !content.isFocused()) {
                    content.requestFocus();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_entry, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, so entry and the pending
        // overrides survive rotation without going through the bundle.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        setupTextListeners();
        applyBlackBackground();
        applySoftInputMode();
        // On first creation the fields come from the intent. On re-creation only the entry and
        // title flag come from the bundle, and the views restore their own text.
        if (savedInstanceState == null) {
            loadEntryFromIntent();
            focusInitialField();
        } else {
            // The id is written only when the activity was not changing configuration, so -1 here
            // leaves entry null.
            long entryId = savedInstanceState.getLong("EntryId", -1);
            if (entryId != -1) {
                entry = app.getDataStore().getEntry(entryId);
            }
            forceTitleVisible = savedInstanceState.getBoolean("forceTitleVisible", false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        registerAppearanceReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Request code 1 is the options activity started from the menu. When a recreate
                // request is pending, applying the appearance change here is skipped.
                if (!((BaseActivity)getActivity()).consumeRecreateRequest(false)) {
                    onFragmentResumed();
                }
                break;
        }
    }

    protected void onFragmentResumed() {
        // The flag is cleared before applying, so one broadcast causes one font and title update.
        if (appearanceChanged) {
            appearanceChanged = false;
            applySoftInputMode();
            updateTitleVisibility();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are ignored while isActionBlocked is true, but super is called in every
        // case.
        if (!isActionBlocked()) {
            switch (item.getItemId()) {
                case R.id.miSave:
                    save();
                    break;
                case R.id.miDateCreated:
                    showDateTimePicker(R.string.date_created, getCreatedCalendar());
                    break;
                case R.id.miDateUpdated:
                    // Passing hasChanges() shows the current time when there are unsaved edits,
                    // and the stored updated date otherwise.
                    showDateTimePicker(R.string.date_updated, getUpdatedCalendar(hasChanges()));
                    break;
                case R.id.miFolder:
                    showFolderPicker();
                    break;
                case R.id.miAddTitle:
                    forceTitleVisible = true;
                    updateTitleVisibility();
                    EditText title = getTitleEditText();
                    if (title != null) {
                        title.requestFocus();
                    }
                    break;
                case R.id.miAddStar:
                    // Star changes are only pending until the next save writes them through
                    // isStarred.
                    starred = true;
                    break;
                case R.id.miRemoveStar:
                    starred = false;
                    break;
                case R.id.miOptions:
                    Intent intent = EntryOptionsActivity.createIntent(getActivity());
                    // The options activity is told whether the host activity is lockable.
                    intent.putExtra("IsActivityLockable", ((BaseActivity)getActivity()).isLockable());
                    startActivityForResult(intent, 1);
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void save() {
        saveEntry(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty title forces the field visible, so turning the add-title setting off does
        // not hide it.
        if (!isTitleEmpty()) {
            forceTitleVisible = true;
        }
        updateTitleVisibility();
        // Reinstalls the length filter if a limit broadcast cleared it while the fragment was not
        // resumed.
        applyTextLengthLimit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With a retained instance, the entry id is needed only when the activity is really
        // recreated, not on a configuration change.
        if (!getActivity().isChangingConfigurations()) {
            if (entry != null) {
                // The entry's getTime value is what onActivityCreated later passes to getEntry.
                outState.putLong("EntryId", entry.getTime());
            }
        }
        outState.putBoolean("forceTitleVisible", forceTitleVisible);
    }

    @Override
    public void onStart() {
        super.onStart();
        startAutoSaveTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopAutoSaveTimer();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterAppearanceReceiver();
    }

    private Calendar getCreatedCalendar() {
        // Resolves the picked date first, then the entry's stored date, then the current time for
        // a new entry.
        return dateCreated != null ? dateCreated : entry != null ? entry.getDateCreated() : Calendar.getInstance();
    }

    private Folder getFolder() {
        // Defaults to the folder open in the navigation drawer when the drawer shows folders. A
        // picked folder id overrides it, and otherwise an existing entry's own folder replaces it,
        // even when that folder is null.
        Folder folder = AppSettings.getNavigationDrawerView(getActivity()) == DiaryConstants.DrawerItem.Folders ?
            app.getDataStore().getFolder(AppSettings.getNavigationDrawerFolderId(getActivity())) : null;
        if (folderId != null) {
            folder = app.getDataStore().getFolder(folderId);
        } else if (entry != null) {
            folder = entry.getFolder();
        }
        return folder;
    }

    private long getEntryId() {
        Folder folder = getFolder();
        // The folder's getTime value, or 0 without a folder, is what showFolderPicker passes to
        // EntryFolderDialog.
        return folder != null ? folder.getTime() : 0;
    }

    private boolean isStarred() {
        // A pending star choice wins, then the entry's stored flag; a new entry with no choice is
        // unstarred.
        return starred != null ? starred : entry != null && entry.isStarred();
    }

    private boolean isTitleEmpty() {
        EditText title = getTitleEditText();
        return (title == null || title.length() == 0);
    }

    private String getTitleText() {
        EditText title = getTitleEditText();
        return title != null ? title.getText().toString() : "";
    }

    private String getContentText() {
        EditText content = getContentEditText();
        return content != null ? content.getText().toString() : "";
    }

    private EditText getTitleEditText() {
        return getView() != null ? ((EditText)getView().findViewById(R.id.edTitle)) : null;
    }

    private EditText getContentEditText() {
        return getView() != null ? ((EditText)getView().findViewById(R.id.edContent)) : null;
    }
    
    /**
     * An EntryId extra loads and fills a stored entry. Without one, title and text come from the
     * Title and Text extras. Without extras, nothing is loaded.
     */
    private void loadEntryFromIntent() {
        Intent intent = getActivity().getIntent();
        if (intent.getExtras() != null) {
            long entryId = intent.getExtras().getLong("EntryId", -1);
            if (entryId != -1) {
                entry = app.getDataStore().getEntry(entryId);
                if (entry != null) {
                    populateFields(entry);
                }
            } else {
                // The filter is installed before setText, so the extras text passes through the
                // length filter.
                applyTextLengthLimit();
                restoreFromBundle(intent.getExtras());
            }
        }
    }

    private void populateFields(Entry entry) {
        String title = entry.getTitle();
        EditText titleView = getTitleEditText();
        EditText contentView = getContentEditText();
        if (titleView != null) {
            titleView.setText(title);
        }
        if (contentView != null) {
            contentView.setText(entry.getContent());
        }
        // A loaded non-empty title forces the title field visible.
        if (!TextUtils.isEmpty(title)) {
            forceTitleVisible = true;
        }
    }

    private void restoreFromBundle(Bundle extras) {
        String title = extras.getString("Title");
        EditText titleView = getTitleEditText();
        EditText contentView = getContentEditText();
        if (titleView != null) {
            titleView.setText(title);
        }
        if (contentView != null) {
            contentView.setText(extras.getString("Text"));
        }
        if (!TextUtils.isEmpty(title)) {
            forceTitleVisible = true;
        }
    }

    private void showFolderPicker() {
        ViewUtils.hideKeyboard(getActivity());
        DialogFragment dialog = EntryFolderDialog.newInstance(getEntryId());
        // Setting the target fragment routes the dialog's selection to onFolderSelected.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "entryFolder");
    }

    private void showDateTimePicker(int id, Calendar calendar) {
        ViewUtils.hideKeyboard(getActivity());
        DialogFragment dialog = DateTimePickerFragment.newInstance(id, calendar);
        // The string resource id is handed to the picker and comes back in onDateTimeSet to tell
        // the two dates apart.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "dateTime");
    }

    /**
     * The large-text state file could not be read back, so the text typed before the restart is
     * lost; the user is told.
     */
    private void handleStateRestoreFailed() {
        Logger.log("EditEntry saved instance state could not be restored.");
        ToastUtils.showLongToast(getActivity(), getString(R.string.failure));
    }

    public void pauseAutoSave() {
        // Used by the host to stop auto-saves for the rest of this fragment's life.
        stopped = true;
        stopAutoSaveTimer();
    }

    private void saveEntry(boolean autoSave) {
        // Without a stored entry, a new one is created from the fields and overrides. With one, it
        // is updated only when hasChanges is true.
        if (entry == null) {
            SaveEntryTask task = new SaveEntryTask((BaseActivity)getActivity(), getCreatedCalendar(), getFolder(),
                getTitleText(), getContentText(), isStarred());
            if (autoSave) {
                // Auto-saves call disable() on the task. Explicit saves from the menu or save() do
                // not.
                task.disable();
            }
            if (task.execute()) {
                // Keeping the created entry makes the next save, manual or automatic, update it
                // instead of creating another.
                entry = task.getEntry();
                entrySaved = true;
            }
        } else if (hasChanges()) {
            entry.setTitle(getTitleText());
            entry.setContent(getContentText());
            entry.setDateCreated(getCreatedCalendar().getTimeInMillis());
            // Passing true gives the picked updated date, or else the current time.
            entry.setDateUpdated(getUpdatedCalendar(true).getTimeInMillis());
            entry.setFolder(getFolder());
            entry.setStarred(isStarred());

            UpdateEntryTask task = new UpdateEntryTask((BaseActivity) getActivity(), entry);
            if (autoSave) {
                task.disable();
            }
            if (task.execute()) {
                entrySaved = true;
            }
        }
        // The overrides are cleared after every call, whether or not a task ran or succeeded.
        dateCreated = null;
        dateUpdated = null;
        folderId = null;
        starred = null;
    }

    private Calendar getUpdatedCalendar(boolean current) {
        // With current false and a stored entry, the entry's own updated date is used. Otherwise,
        // unless a date was picked, it is the current time.
        return dateUpdated != null ? dateUpdated : (!current && entry != null) ? entry.getDateUpdated() : Calendar.getInstance();
    }

    @Override
    public void onDateTimeSet(int id, Calendar calendar) {
        // The string resource id passed to showDateTimePicker tells which pending date to set.
        switch (id) {
            case R.string.date_created:
                dateCreated = calendar;
                break;
            case R.string.date_updated:
                dateUpdated = calendar;
                break;
        }
    }

    @Override
    public void onFolderSelected(long id) {
        // Held as a pending override until saveEntry applies it through getFolder.
        folderId = id;
    }

    @Override
    public void onDialogDismissed() {
        // do nothing       
    }

}
