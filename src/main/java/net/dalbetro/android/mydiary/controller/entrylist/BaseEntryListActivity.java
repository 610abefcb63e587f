/*
 * Base screen for a diary's entry list. It hosts the list fragment in R.id.entry_list_container, a
 * navigation drawer, and a custom action-bar title that opens a grouping and sort popup. It also
 * holds a search view and a multi-select action mode with export, share and info actions. Drawer
 * sections, search queries, grouping and sort choices are first written to AppSettings, and the
 * title and list fragment are then rebuilt from those settings, so the settings are the state the
 * steps share. Subclasses supply the layout, the entry-viewing intent and the updates of menu
 * items, action mode and floating button.
 */
package net.dalbetro.android.mydiary.controller.entrylist;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.apache.commons.lang3.reflect.FieldUtils;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.controller.export.ExportOptionsDialogFragment;
import net.dalbetro.android.mydiary.controller.export.ExportProgressDialogFragment;
import net.dalbetro.android.mydiary.controller.entryfolder.EntryFolderDialog;
import net.dalbetro.android.mydiary.controller.navigation.BaseNavigationFragment;
import net.dalbetro.android.mydiary.controller.navigation.GroupSortPopup;
import net.dalbetro.android.mydiary.export.ExportConstants;
import net.dalbetro.android.mydiary.model.Folder;
import net.dalbetro.android.mydiary.model.Tag;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.prefs.Broadcasts;
import net.dalbetro.android.mydiary.prefs.FolderNames;
import net.dalbetro.android.mydiary.task.MoveEntriesTask;
import net.dalbetro.android.mydiary.task.ShareEntriesTask;
import net.dalbetro.android.mydiary.task.ShowEntryInfoTask;
import net.dalbetro.android.mydiary.task.ShowPermissionWarningTask;
import net.dalbetro.android.util.CustomTypefaceSpan;
import net.dalbetro.android.util.Dimens;
import net.dalbetro.android.util.Fonts;
import net.dalbetro.android.util.ViewUtils;

public abstract class BaseEntryListActivity extends BaseActivity implements BaseNavigationFragment.NavigationListener,
    ActionMode.Callback, EntryListFragment.Listener, GroupSortPopup.GroupingListener, GroupSortPopup.SortListener,
    EntryFolderDialog.FolderSelectionListener, ExportOptionsDialogFragment.ExportOptionsListener,
    ExportProgressDialogFragment.ExportDialogListener {

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult dispatch on. The two
     * activity codes must differ from each other, and so must the two permission codes.
     */
    private static final int ENTRY_VIEW_REQUEST_CODE = 1;
    private static final int STORAGE_PERMISSION_EXPORT_CODE = 3;
    private static final int STORAGE_PERMISSION_EXPORT_ALL_CODE = 4;
    private static final int SHARE_REQUEST_CODE = 2002;

    /**
     * Shared with subclasses. Code here reads a null actionMode as "no selection mode active", and
     * onDestroyActionMode resets it to null.
     */
    protected DrawerLayout drawerLayout;
    protected BaseNavigationFragment navigationDrawer;
    protected ActionMode actionMode;

    /**
     * Set when the title is clicked and cleared by the popup's dismiss listener, so onDestroy only
     * dismisses a popup that is still showing.
     */
    private GroupSortPopup navigationPopup;
    /**
     * Cleared when an entry screen is started and set again when a result with
     * ENTRY_VIEW_REQUEST_CODE comes back, so a second tap in between opens nothing.
     */
    private boolean entryClickEnabled = true;
    private boolean refreshPending = false;
    /**
     * Lets the global-layout listener restyle an ellipsized title once per updateTitle call;
     * updateTitle resets it to false.
     */
    private boolean titleFormatted = false;
    /**
     * Only suspendSearch sets this, and only resumeSearch reads and clears it.
     */
    private boolean searchSuspended = false;

    protected abstract int getLayoutResId();

    /**
     * Intent for the entry screen; onEntryClick adds the EntryId, EntryIds and IsSearchMode extras
     * before starting it.
     */
    protected abstract Intent createEntryIntent();

    /**
     * Called after drawer, search expand or collapse, data and refresh changes so the subclass can
     * adjust the options menu.
     */
    protected abstract void updateMenuItems();

    /**
     * Called when the selection count changes and in onCreate after a restore.
     */
    protected abstract void updateActionMode();

    protected abstract void updateFloatingButton();

    /**
     * Export of the current view. With storage writing granted it shows the options dialog without
     * filter options; otherwise it requests the permission with STORAGE_PERMISSION_EXPORT_CODE,
     * and a grant comes back here through onRequestPermissionsResult.
     */
    private void checkExportPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {
            showExportDialog(false);
        }
        else {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_EXPORT_CODE);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the action-mode menu was not changed here.
        return false;
    }

    /**
     * Visible title text, or an empty string when the action bar has no custom view; the export
     * callbacks use it as the export title.
     */
    protected String getTitleText() {
        TextView tvTitle = getTitleView();
        return tvTitle != null ? tvTitle.getText().toString() : "";
    }

    private SearchView getSearchView() {
        // Needs optionsMenu to exist and to hold the search item, so it only works once the menu
        // has been created.
        MenuItem item = optionsMenu.findItem(R.id.miSearch);
        return (SearchView) item.getActionView();
    }

    /**
     * The title is the tvTitle view inside the custom action-bar view installed in onCreate; it is
     * null without an action bar or custom view.
     */
    private TextView getTitleView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getCustomView() != null) {
            return (TextView) actionBar.getCustomView().findViewById(R.id.tvTitle);
        }

        return null;
    }

    private void setupTitleView() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.getCustomView() != null) {
            // Each tap builds a new GroupSortPopup anchored on the title area, with this activity
            // receiving both grouping and sort choices.
            actionBar.getCustomView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigationPopup = new GroupSortPopup(BaseEntryListActivity.this, view);

                    navigationPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            navigationPopup = null;
                        }
                    });
                    navigationPopup.setGroupingListener(BaseEntryListActivity.this);
                    navigationPopup.setSortListener(BaseEntryListActivity.this);
                    navigationPopup.show();
                }
            });
        }

        final TextView titleView = getTitleView();
        if (titleView != null) {
            ViewTreeObserver observer = titleView.getViewTreeObserver();
            // Runs on every layout pass. Only the first pass after updateTitle that finds the text
            // ellipsized while search is collapsed restyles it, and titleFormatted stops any
            // repeats.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!titleFormatted && !isSearchExpanded() && ViewUtils.isEllipsized(titleView)) {
                        titleFormatted = true;

                        // Example: a long folder name shown as "My long fol…" is wrapped in a
                        // SpannableString whose span covers characters 0 to its full length with
                        // the app typeface.
                        SpannableString s = new SpannableString(titleView.getText());
                        s.setSpan(new CustomTypefaceSpan(Fonts.getTypeface()), 0, s.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        titleView.setText(s);
                    }
                }
            });
        }
    }

    protected EntryListFragment getEntryListFragment() {
        // Returns whichever list fragment sits in the container, flat or expandable. It can be
        // null before the first replace, which getFloatingButton checks for.
        return (EntryListFragment) getFragmentManager().findFragmentById(R.id.entry_list_container);
    }

    protected FloatingActionButton getFloatingButton() {
        EntryListFragment fragment = getEntryListFragment();
        return fragment != null ? fragment.getFloatingButton() : null;
    }

    /**
     * No null check here, so this needs a list fragment to be present.
     */
    protected boolean isLoading() {
        return getEntryListFragment().isLoading();
    }

    protected boolean isSearchExpanded() {
        // False when the options menu has not been created yet or has no search item.
        MenuItem item = optionsMenu != null ? optionsMenu.findItem(R.id.miSearch) : null;
        return item != null && item.isActionViewExpanded();
    }

    /**
     * Only sets the flag. resumeSearch then rebuilds the list with force_update true, making a new
     * fragment of the current grouping's type, and does nothing if no suspend came first.
     */
    protected void suspendSearch() {
        searchSuspended = true;
    }

    protected void resumeSearch() {
        if (searchSuspended) {
            searchSuspended = false;
            updateEntryListFragment(true, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must contain drawer_layout, navigation_drawer and
        // entry_list_container, which are looked up below.
        setContentView(getLayoutResId());

        setupToolbar();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The plain title is blanked so the custom view carries the title;
            // updateActionBarDisplay later switches between the two.
            actionBar.setTitle("");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_entry_list);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // Must follow setCustomView, since it looks up tvTitle inside the custom view.
        setupTitleView();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer = (BaseNavigationFragment) getFragmentManager()
            .findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setupDrawer(R.id.navigation_drawer, drawerLayout);

        // On a fresh start the list fragment is created from the saved grouping. After a restore
        // the fragment manager brings the fragment back, so only the action mode is updated.
        if (savedInstanceState == null) {
            refreshEntryList();
        }
        else {
            updateActionMode();
        }

        updateTitle();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a popup still showing so its window does not outlive the activity.
        if (navigationPopup != null) {
            navigationPopup.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Call only after optionsMenu exists, as it looks up the search item. It links the view to the
     * activity's searchable configuration and wires submit and expand or collapse handling.
     */
    protected void setupSearchView() {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView = getSearchView();
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        searchView.setIconifiedByDefault(true);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Negative left padding of 12 dp, converted to pixels for the screen density, moves the
        // search field toward the start edge.
        searchView.setPadding((int) -Dimens.dpToPx(this, 12.0F), 0, 0, 0);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only submit passes the query on. It returns true so the listener treats the event
                // as handled; change returns false.
                onSearchQueryChanged(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return false;
            }
        });

        // Set cursor color
        EditText txtSearch = (EditText) searchView.findViewById(R.id.search_src_text);
        if (txtSearch != null) {
            try {
                // The cursor drawable is set through the private TextView field found by
                // reflection. If the field is missing or setting it throws, the exception is
                // caught and the default cursor stays.
                Field cursorResField = FieldUtils.getField(TextView.class, "mCursorDrawableRes", true);
                if (cursorResField != null) {
                    // The cursor drawable follows the resolved background theme, dark or light.
                    if (AppSettings.getResolvedBackground() == DiaryConstants.ThemeMode.Dark) {
                        cursorResField.set(txtSearch, R.drawable.cursor_search_view_dark);
                    }
                    else {
                        cursorResField.set(txtSearch, R.drawable.cursor_search_view_light);
                    }
                }
            }
            catch (Exception e) {
            }
        }

        // Setup search expansion/collapse handling
        MenuItem searchItem = optionsMenu.findItem(R.id.miSearch);
        if (searchItem != null) {
            // Returning true from both callbacks lets the expand or collapse go ahead; the posted
            // runnables run after it has been applied.
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    // Update menu items once the collapse has been handled
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            updateMenuItems();
                        }
                    });
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // Update menu items once the expansion has been handled
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            updateMenuItems();
                        }
                    });
                    return true;
                }
            });
        }
    }

    /**
     * Builds the title from saved state. A stored search query wins; otherwise the drawer view
     * picks a fixed string, the folder's name or the tag's name. Resetting titleFormatted lets the
     * layout listener restyle the new text if it ends up ellipsized.
     */
    protected void updateTitle() {
        titleFormatted = false;
        TextView tvTitle = getTitleView();
        if (tvTitle != null) {
            String titleText = "";

            if (AppSettings.hasSearchQuery(this)) {
                titleText = AppSettings.getSearchQuery(this);
            }
            else {
                switch (AppSettings.getNavigationDrawerView(this)) {
                    case All:
                        titleText = getString(R.string.diary);
                        break;
                    case Starred:
                        titleText = getString(R.string.favorites);
                        break;
                    case Folders:
                        // Folder id 0 means entries without a folder, so no repository lookup is
                        // done for it.
                        if (AppSettings.getNavigationDrawerFolderId(this) == 0) {
                            titleText = getString(R.string.without_category);
                        }
                        else {
                            Folder folder = repository.getFolder(AppSettings.getNavigationDrawerFolderId(this));
                            if (folder != null) {
                                titleText = FolderNames.nameOfFolder(folder);
                            }
                            else {
                                // A stored folder that no longer exists falls back to the whole
                                // diary: the drawer view is reset to All and a folders-changed
                                // broadcast is sent.
                                titleText = getString(R.string.diary);
                                AppSettings.setNavigationDrawerView(this, DiaryConstants.DrawerItem.All);
                                Broadcasts.sendFoldersChanged(this);
                            }
                        }
                        break;
                    case Tags:
                        Tag tag = repository.getTag(AppSettings.getNavigationDrawerTagId(this));
                        if (tag != null) {
                            titleText = tag.getName();
                        }
                        else {
                            // A tag that no longer exists resets the drawer view to All and sends
                            // a tags-changed broadcast.
                            AppSettings.setNavigationDrawerView(this, DiaryConstants.DrawerItem.All);
                            Broadcasts.sendTagsChanged(this);
                        }
                        break;
                    case Trash:
                        titleText = getString(R.string.trash);
                        break;
                }
            }

            // An empty result leaves the text that is already shown unchanged.
            if (!titleText.isEmpty()) {
                tvTitle.setText(titleText);
            }
        }
    }

    @Override
    public void onSelectionChanged(int count) {
        updateActionMode();
    }

    @Override
    public void onDrawerOpened() {
        updateMenuItems();
    }

    @Override
    public void onDialogDismissed() {
        // Closing a dialog ends the selection mode if one is active.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // While the list is loading no action runs, but true is still returned, so the click
        // counts as handled.
        if (!isLoading()) {
            long[] selectedIds = getEntryListFragment().collectSelectedIds(true);

            switch (menuItem.getItemId()) {
                case R.id.miExport:
                    // Export ignores selectedIds; onExportCurrentView collects the selection again
                    // once the options are chosen.
                    checkExportPermission();
                    break;

                case R.id.miShare:
                    // Passes SHARE_REQUEST_CODE; a result with that code and RESULT_OK ends the
                    // action mode in onActivityResult.
                    new ShareEntriesTask(this, selectedIds, SHARE_REQUEST_CODE).execute();
                    break;

                case R.id.miInfo:
                    // Info shows the first selected entry only, and nothing when no entry is
                    // selected.
                    if (selectedIds.length > 0) {
                        new ShowEntryInfoTask(this, selectedIds[0]).execute();
                    }
                    break;
            }
        }

        return true;
    }

    protected void setSelectedCount(int count) {
        // The count becomes the action-mode title, e.g. 3 shows as "3"; this needs an active
        // action mode.
        actionMode.setTitle(count + "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Returning from the entry screen re-enables entry clicks whatever the result code.
            case ENTRY_VIEW_REQUEST_CODE:
                entryClickEnabled = true;
                break;

            case SHARE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && actionMode != null) {
                    actionMode.finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then leaves search mode, and only after that falls
        // through to the default handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        }
        else if (AppSettings.hasSearchQuery(this)) {
            // With the search view expanded, back goes to the default handling and the stored
            // query is kept.
            if (isSearchExpanded()) {
                super.onBackPressed();
            }
            else {
                // Turn off search mode
                AppSettings.clearSearchQuery(this);
                updateTitle();
                invalidateOptionsMenu();
                refreshEntryListFragment(true);
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Ending selection mode clears the list's selection and the actionMode reference, then
        // lets the subclass update the floating button.
        getEntryListFragment().clearSelection();
        this.actionMode = null;

        updateFloatingButton();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {

        switch (requestCode) {
            case STORAGE_PERMISSION_EXPORT_CODE:
                // Only the first grant result is checked; an empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Running the check again finds the permission granted and opens the options
                    // dialog without filter options.
                    checkExportPermission();
                }
                else {
                    new ShowPermissionWarningTask(this, getString(R.string.export_operation),
                        R.string.permission_storage_files).execute();
                }
                break;

            case STORAGE_PERMISSION_EXPORT_ALL_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The export-all path opens the options dialog with filter options included.
                    exportEntriesWithPermission();
                }
                else {
                    new ShowPermissionWarningTask(this, getString(R.string.export_failed),
                        R.string.permission_storage_files).execute();
                }
                break;
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Search opens only outside the trash, outside selection mode and once the options menu
        // exists, and an open drawer is closed first. True is returned in every case.
        if (AppSettings.getNavigationDrawerView(this) != DiaryConstants.DrawerItem.Trash &&
            actionMode == null && optionsMenu != null) {

            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
            }

            MenuItem searchItem = optionsMenu.findItem(R.id.miSearch);
            searchItem.expandActionView();
        }

        return true;
    }

    @Override
    public void onDataChanged() {
        updateMenuItems();
    }

    public void onEntryClick(View view) {
        // In selection mode a tap toggles the tapped entry. Otherwise it opens the subclass's
        // entry screen with the tapped id and all list ids.
        if (actionMode == null) {
            if (entryClickEnabled) {
                entryClickEnabled = false;
                Intent intent = createEntryIntent();
                intent.putExtra("EntryId", getEntryListFragment().getSelectorId(view));
                intent.putExtra("EntryIds", getEntryListFragment().getEntryIds());
                // True whenever a query is stored, even while the search view is collapsed.
                intent.putExtra("IsSearchMode", AppSettings.getSearchQuery(this) != null);

                startActivityForResult(intent, ENTRY_VIEW_REQUEST_CODE);
            }
        }
        else {
            getEntryListFragment().toggleSelection(view);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDrawerClosed() {
        updateMenuItems();

        // onSectionSelected sets refreshPending. The deferred refresh runs here, once the drawer
        // has closed, with a forced reload.
        if (refreshPending) {
            refreshPending = false;
            refreshEntryListFragment(true);
        }
    }

    /**
     * Updates the list without forcing a new fragment or a reload. It returns true only when a new
     * fragment had to be made for the current grouping.
     */
    private boolean refreshEntryList() {
        return refreshEntryListFragment(false);
    }

    @Override
    public void onRefreshChanged(boolean in_progress) {
        // The menu is refreshed only when a refresh finishes, not when one starts.
        if (!in_progress) {
            updateMenuItems();
        }
    }

    private boolean refreshEntryListFragment(boolean force_reload) {
        // Like refreshEntryList, but force_reload can reload a kept fragment instead of updating
        // it in place.
        return updateEntryListFragment(false, force_reload);
    }

    // Replaces the list fragment when the grouping mode needs another fragment type; returns true if replaced
    private boolean updateEntryListFragment(boolean force_update, boolean force_reload) {
        // Example: grouping None while an ExpandableEntryListFragment shows makes a new
        // FlatEntryListFragment and returns true. Grouping CollapseAll while one already shows
        // calls showList and returns false; with force_reload it calls reload(true) instead.
        EntryListFragment fragment = null;
        switch (AppSettings.getEntryGrouping(this)) {
            case None:
                // With no grouping the list uses FlatEntryListFragment. A new one is made when
                // forced, when there is no fragment yet, or when the grouped fragment is showing.
                if (force_update || getEntryListFragment() == null ||
                    getEntryListFragment() instanceof ExpandableEntryListFragment) {
                    fragment = FlatEntryListFragment.newInstance();
                }
                break;
            case ExpandAll:
                // ExpandAll and CollapseAll share ExpandableEntryListFragment. A fitting fragment is
                // updated in place, and only when no forced reload follows.
                if (force_update || !(getEntryListFragment() instanceof ExpandableEntryListFragment)) {
                    fragment = ExpandableEntryListFragment.newInstance();
                }
                else if (!force_reload) {
                    ((ExpandableEntryListFragment) getEntryListFragment()).reloadEntries();
                }
                break;
            case CollapseAll:
                if (force_update || !(getEntryListFragment() instanceof ExpandableEntryListFragment)) {
                    fragment = ExpandableEntryListFragment.newInstance();
                }
                else if (!force_reload) {
                    ((ExpandableEntryListFragment) getEntryListFragment()).showList();
                }
                break;
        }

        if (fragment != null) {
            // commit is asynchronous, so right after this call getEntryListFragment may still
            // return the old fragment.
            getFragmentManager().beginTransaction().replace(R.id.entry_list_container, fragment).commit();
        }
        else if (force_reload) {
            // The forced reload only targets a kept fragment; when a new fragment was made, no
            // reload is requested here.
            getEntryListFragment().reload(true);
        }

        return fragment != null;
    }

    /**
     * Switches between the custom clickable title (standardMode) and a plain title from the string
     * resource title, after restoreDefaultActionBar. Visibility is only set when it differs from
     * the current one.
     */
    protected void updateActionBarDisplay(boolean standardMode, int title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            View titleView = actionBar.getCustomView();
            if (titleView != null) {
                int visibility = titleView.getVisibility();
                if (standardMode) {
                    if (visibility != View.VISIBLE) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    actionBar.setTitle("");
                }
                else {
                    if (visibility != View.GONE) {
                        titleView.setVisibility(View.GONE);
                    }
                    restoreDefaultActionBar();
                    actionBar.setTitle(title);
                }
            }
        }
    }

    private void onSearchQueryChanged(String query) {
        // Example: a submitted " cats " is stored as "cats". The list is force-reloaded and the
        // title shows the query, then the search view collapses and its collapse listener updates
        // the menu.
        AppSettings.setSearchQuery(this, query.trim());

        refreshEntryListFragment(true);
        updateTitle();

        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.miSearch);
            item.collapseActionView();
        }
    }

    @Override
    public void onDrawerIndicatorChanged(boolean enabled) {
        // Any change of the drawer indicator ends a running selection mode.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onSectionSelected(DiaryConstants.DrawerItem drawerItem) {
        drawerLayout.closeDrawers();
        updateTitle();
        // Refreshing now would race the drawer closing, so the refresh waits for onDrawerClosed.
        refreshPending = true;
    }

    @Override
    public void onFolderSelected(final long folderId) {
        // The ids are read on the UI thread before the thread starts, and the action mode finishes
        // right away without waiting for the move.
        final long[] selectedIds = getEntryListFragment().getSelectedIds();
        Thread moveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                new MoveEntriesTask(BaseEntryListActivity.this, selectedIds, folderId).execute();
            }
        });
        moveThread.start();

        actionMode.finish();
    }

    @Override
    public void onGroupingSelected(DiaryConstants.ExpandMode groupBy) {
        EntryListFragment fragment = getEntryListFragment();
        // Grouping changes are ignored while loading. Scrolling to top happens only when the
        // fragment was kept and the mode really changed, e.g. ExpandAll to CollapseAll.
        if (!fragment.isLoading()) {
            DiaryConstants.ExpandMode oldGroupBy = AppSettings.getEntryGrouping(this);
            AppSettings.setEntryGrouping(this, groupBy);

            if (!refreshEntryList()) {
                if (oldGroupBy != groupBy) {
                    getEntryListFragment().scrollToTop();
                }
            }
        }
    }

    @Override
    public void onSortSelected(DiaryConstants.GroupBy sortBy, DiaryConstants.DateSortField dateSort,
        DiaryConstants.SortOrder sortOrder) {

        // Settings are written and the list reloaded only when at least one of the three sort
        // values differs from the stored one.
        if (!(AppSettings.getEntrySortBy(this) == sortBy && AppSettings.getEntrySortByDate(this) == dateSort &&
            AppSettings.getEntrySortByDateDirection(this) == sortOrder)) {

            AppSettings.setEntrySortBy(this, sortBy);
            AppSettings.setEntrySortByDate(this, dateSort);
            AppSettings.setEntrySortByDateDirection(this, sortOrder);
            getEntryListFragment().reload(false);
        }
    }

    private void showExportDialog(boolean includeFilterOptions) {
        // The dialog gets the earliest and latest entry dates of the list; includeFilterOptions is
        // true only on the export-all path.
        ExportOptionsDialogFragment dialog = ExportOptionsDialogFragment.newInstance(
            includeFilterOptions, getEntryListFragment().getEarliestDate(),
            getEntryListFragment().getLatestDate());
        dialog.show(getFragmentManager(), "exportEntries");
    }

    /**
     * Export-all entry point for subclasses. A denied permission is requested with
     * STORAGE_PERMISSION_EXPORT_ALL_CODE, and a grant calls this method again.
     */
    protected void exportEntriesWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {

            showExportDialog(true);
        }
        else {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_EXPORT_ALL_CODE);
        }
    }

    @Override
    public void onExportAll(ExportConstants.ExportFormat format, String fileName) {
        if (!isLoading()) {
            // Exports every entry id in the list under the current title.
            ExportProgressDialogFragment dialog = ExportProgressDialogFragment.newInstance(format, fileName,
                getTitleText(), getEntryListFragment().getEntryIds());
            dialog.show(getFragmentManager(), "exportEntries");
        }
    }

    @Override
    public void onExportCurrentView(ExportConstants.ExportFormat format, String fileName) {
        if (!isLoading()) {
            // Current-view export takes the selected ids and an empty title.
            ExportProgressDialogFragment dialog = ExportProgressDialogFragment.newInstance(format, fileName, "",
                getEntryListFragment().collectSelectedIds(true));
            dialog.show(getFragmentManager(), "exportEntries");
        }
    }

    @Override
    public long[] getEntryIdsInRange(Calendar startDate, Calendar endDate) {
        // Lets the options dialog turn a date range into entry ids taken from the list fragment.
        return getEntryListFragment().getIdsBetween(startDate, endDate);
    }

    @Override
    public void onExportEntries(ExportConstants.ExportFormat format, String fileName, long[] entryIds) {
        if (!isLoading()) {
            // Exports the ids handed in by the dialog under the current title; like the other
            // export callbacks it does nothing while the list is loading.
            ExportProgressDialogFragment dialog = ExportProgressDialogFragment.newInstance(
                format, fileName, getTitleText(), entryIds);
            dialog.show(getFragmentManager(), "exportEntries");
        }
    }

    @Override
    public void onExportDismissed() {
    }
}
