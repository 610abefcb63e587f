/*
 * Runs the diary's main screen: an entry list with navigation drawer, options menu, a contextual
 * action mode for selected entries, a floating add button, an optional ad banner and the entry
 * points for sync, backup and premium. One broadcast receiver turns app-wide change notices into
 * list reloads, drawer-view resets, screen recreation or sign-in and authorization flows. Menu and
 * action-mode items open confirm dialogs whose tags route onConfirmed to entry tasks: single-entry
 * work runs inline, while multi-entry work runs in a BackgroundTaskDialog that reports back
 * through onTaskFinished. Started activities and permission requests come back through numeric
 * request codes, and lifecycle hooks pair setup with teardown: receivers and billing in onCreate
 * and onDestroy, the sync-status listener in onStart and onStop.
 */
package net.dalbetro.android.mydiary.controller;

import android.Manifest.permission;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.dalbetro.android.mydiary.MyDiaryApp;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.backup.SaveBackupDialogFragment;
import net.dalbetro.android.mydiary.controller.base.BackgroundTaskDialog;
import net.dalbetro.android.mydiary.controller.base.ConfirmDialogFragment;
import net.dalbetro.android.mydiary.controller.entry.EditEntryActivity;
import net.dalbetro.android.mydiary.controller.entry.ViewEntryActivity;
import net.dalbetro.android.mydiary.controller.entrylist.BaseEntryListActivity;
import net.dalbetro.android.mydiary.controller.entrylist.EntryListFragment;
import net.dalbetro.android.mydiary.controller.entryfolder.EntryFolderDialog;
import net.dalbetro.android.mydiary.controller.folderlist.ManageFoldersActivity;
import net.dalbetro.android.mydiary.controller.navigation.NavigationDrawerFragment;
import net.dalbetro.android.mydiary.controller.settings.SettingsActivity;
import net.dalbetro.android.mydiary.controller.settings.info.ChangeLogDialogFragment;
import net.dalbetro.android.mydiary.controller.settings.options.entrylist.EntryListOptionsActivity;
import net.dalbetro.android.mydiary.controller.settings.options.navigationdrawer.NavigationDrawerOptionsActivity;
import net.dalbetro.android.mydiary.controller.taglist.ManageTagsActivity;
import net.dalbetro.android.mydiary.database.DiarySection;
import net.dalbetro.android.mydiary.inappbilling.BuyPremiumActivity;
import net.dalbetro.android.mydiary.inappbilling.PremiumHelper;
import net.dalbetro.android.mydiary.inappbilling.util.IabHelper;
import net.dalbetro.android.mydiary.inappbilling.util.IabResult;
import net.dalbetro.android.mydiary.inappbilling.util.Inventory;
import net.dalbetro.android.mydiary.DiaryConstants.DrawerItem;
import net.dalbetro.android.mydiary.DiaryConstants.LockType;
import net.dalbetro.android.mydiary.prefs.AdBanners;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.mydiary.receiver.ConnectivityChangeReceiver;
import net.dalbetro.android.mydiary.sync.SyncAccount;
import net.dalbetro.android.mydiary.sync.SyncPrefs;
import net.dalbetro.android.mydiary.sync.SyncScheduler;
import net.dalbetro.android.mydiary.task.BaseAction;
import net.dalbetro.android.mydiary.task.CopyEntriesTask;
import net.dalbetro.android.mydiary.task.DeleteEntriesTask;
import net.dalbetro.android.mydiary.task.GoogleSignInTask;
import net.dalbetro.android.mydiary.task.ShowPermissionWarningTask;
import net.dalbetro.android.mydiary.task.StarEntriesTask;
import net.dalbetro.android.mydiary.task.SyncTask;
import net.dalbetro.android.mydiary.task.SyncingTask;
import net.dalbetro.android.mydiary.task.TrashEntriesTask;
import net.dalbetro.android.util.BackgroundExecutor;
import net.dalbetro.android.util.StorageUtils;
import net.dalbetro.android.util.ToastUtils;
import net.dalbetro.android.util.Logger;

/**
 * Supplies the main-screen specifics to BaseEntryListActivity. It listens to confirm dialogs, the
 * navigation drawer and background task dialogs. Fields used below but not declared here, such as
 * optionsMenu, actionMode, drawerLayout, navigationDrawer, repository and app, are inherited.
 */
public class MainActivity extends BaseEntryListActivity implements ConfirmDialogFragment.ConfirmListener,
        NavigationDrawerFragment.NavigationDrawerListener, BackgroundTaskDialog.TaskListener {
    /**
     * Banner created in onCreate. It is null when none was created or after a PREMIUM_TURNED_ON
     * broadcast destroyed it, so each later use checks for null or passes the current value to
     * AdBanners.
     */
    private AdView adView = null;
    /**
     * One-shot guard so repeated SYNC_AUTH_REQUIRED broadcasts launch the authorization activity
     * only once until request 2105 returns. It is kept in the instance state, so a recreated
     * activity does not open a second one.
     */
    private boolean allowAuthActivity = true;
    /**
     * Same kind of guard for the Google sign-in prompt, cleared when request 2107 returns. It is
     * not saved in the instance state, so a recreated activity starts with it true.
     */
    private boolean allowNoAccountPrompt = true;
    /**
     * Opaque handle from ContentResolver.addStatusChangeListener, needed to remove that listener
     * in onStop. It is null while no listener is registered.
     */
    private Object syncListenerHandle;

    /**
     * Registered twice: with LocalBroadcastManager for in-app actions and with the context for
     * PROVIDER_DATA_CHANGED. One onReceive therefore serves both sources, and unregisterReceivers
     * must undo both registrations.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched one at a time against fixed strings. An intent without an
            // action, or with an action not listed here, is ignored.
            if (intent.getAction() != null) {
                if (intent.getAction().equals("net.dalbetro.android.mydiary.ENTRIES_CHANGED")) {
                    // Entries changed but folders and tags did not, so only the list and the
                    // title, which may reflect the list, are refreshed.
                    getEntryListFragment().reload(false);
                    updateTitle();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.ACTION_ENTRY_LIST_UPDATE_REQUIRED")) {
                    // Only suspends the search here. It is resumed when the settings or entry-list
                    // options screens return with request codes 108 and 111.
                    suspendSearch();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.FOLDERS_CHANGED")) {
                    // The drawer may still point at a folder that was just deleted. The view falls
                    // back to All before the reload so the list is built from the corrected view.
                    resetFolderIfMissing();
                    getEntryListFragment().reload(false);
                    updateTitle();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.TAGS_CHANGED")) {
                    // Same ordering as for folders: fix a vanished tag selection first, then
                    // reload and retitle.
                    resetTagIfMissing();
                    getEntryListFragment().reload(false);
                    updateTitle();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.PREMIUM_TURNED_ON")) {
                    // Premium removes the banner at once: it is hidden, destroyed and nulled so
                    // the ad listener and later lifecycle calls no longer reach the destroyed
                    // view.
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                        AdBanners.destroyAd(adView);
                        adView = null;
                    }
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.SYNC_DATA_CHANGED")
                        || intent.getAction().equals("net.dalbetro.android.mydiary.PROVIDER_DATA_CHANGED")) {
                    // Sync and provider changes can remove folders and tags alike, so both resets
                    // run before the single reload.
                    resetFolderIfMissing();
                    resetTagIfMissing();
                    getEntryListFragment().reload(false);
                    updateTitle();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.SYNC_GOOGLE_PLAY_SERVICES_REQUIRED")) {
                    // The error dialog is shown only when Play services are unavailable and the
                    // error is one the user can resolve. Otherwise nothing visible happens.
                    int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.this);
                    if (errorCode != ConnectionResult.SUCCESS && GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
                        // Request code 0 is given to the error dialog, and onActivityResult has no
                        // case for it.
                        Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(MainActivity.this, errorCode, 0);
                        if (errorDialog != null) {
                            errorDialog.show();
                        }
                    }
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.SYNC_AUTH_REQUIRED")) {
                    // The guard is set false before launching so that broadcasts arriving while
                    // the authorization screen is up are ignored. It is reset in onActivityResult
                    // for code 2105.
                    if (allowAuthActivity) {
                        allowAuthActivity = false;
                        // The resolution intent arrives as a Parcelable extra named Intent. A
                        // launch failure is reported as a long toast with the exception message.
                        Intent registrationIntent = intent.getExtras().getParcelable("Intent");

                        try {
                            startActivityForResult(registrationIntent, 2105);
                        } catch (Exception ex) {
                            ToastUtils.showLongToast(MainActivity.this, ex.getMessage());
                        }
                    }
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.LANGUAGE_CHANGED")) {
                    // Below Android N the list is reloaded before recreation, and from N on only
                    // recreation is requested.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        getEntryListFragment().reload(false);
                    }
                    // Recreation is requested rather than performed here. consumeRecreateRequest
                    // in onActivityResult for code 108 checks for such a pending request.
                    requestRecreate();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.THEME_CHANGED")) {
                    requestRecreate();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.APP_BACKGROUND_CHANGED")) {
                    requestRecreate();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.ACTION_FAB_VISIBILITY_CHANGED")) {
                    // The add menu item is shown only when the floating button is hidden, so the
                    // menu must be recomputed along with the title.
                    updateTitle();
                    updateMenuItems();
                } else if (intent.getAction().equals("net.dalbetro.android.mydiary.APP_LOCK_CHANGED")) {
                    // Only the lock menu item depends on the lock setting, so the list is not
                    // reloaded.
                    updateMenuItems();
                }
            }
        }

        // Falls back to the All view only when the drawer shows Folders and the stored folder id
        // no longer resolves in the repository. Other drawer views are left unchanged.
        private void resetFolderIfMissing() {
            if ((AppSettings.getNavigationDrawerView(MainActivity.this) == DrawerItem.Folders)
                    && (repository.getFolder(AppSettings.getNavigationDrawerFolderId(MainActivity.this)) == null)) {
                AppSettings.setNavigationDrawerView(MainActivity.this, DrawerItem.All);
            }
        }

        // Mirror of resetFolderIfMissing for the Tags view and the stored tag id.
        private void resetTagIfMissing() {
            if ((AppSettings.getNavigationDrawerView(MainActivity.this) == DrawerItem.Tags)
                    && (repository.getTag(AppSettings.getNavigationDrawerTagId(MainActivity.this)) == null)) {
                AppSettings.setNavigationDrawerView(MainActivity.this, DrawerItem.All);
            }
        }
    };

    /**
     * Keeps the sync menu item and the drawer's sync display in step with the sync framework's
     * pending and active states.
     */
    private SyncStatusObserver syncStatusObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int which) {
            // Status callbacks can arrive off the main thread, and menu and fragment updates must
            // run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSyncMenuItem();
                }
            });
        }
    };

    /**
     * Null until the version check has completed once for this instance. A NameNotFoundException
     * leaves it null, and it is set true whether or not the dialog was shown.
     */
    private Boolean changelogShown = null;

    /**
     * Exists only while a purchase query is in flight or pending disposal. Each async callback
     * checks it for null, so results arriving after disposeBillingHelper are dropped.
     */
    private IabHelper billingHelper = null;
    private IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Syncs premium status only on a successful query with an inventory. Failures change
            // nothing here.
            if (billingHelper != null && result.isSuccess() && inventory != null) {
                PremiumHelper.syncPremiumStatus(MainActivity.this, inventory);
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected Intent createEntryIntent() {
        return new Intent(this, ViewEntryActivity.class);
    }

    /**
     * Request code 101 makes onActivityResult re-enable the floating button, whatever the editor
     * returns.
     */
    private void startCreateEntry() {
        Intent intent = new Intent(this, EditEntryActivity.class);
        startActivityForResult(intent, 101);
    }

    /**
     * Entry point for backups, and re-entered from onRequestPermissionsResult after a grant. With
     * write permission it asks for confirmation under tag createBackup, which onConfirmed handles.
     * Without it, it requests the permission with code 109.
     */
    private void checkBackupPermission() {
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            ConfirmDialogFragment.newInstanceWithMessage(R.string.backup_operation, R.string.create_backup_confirm).show(
                    getFragmentManager(), "createBackup");
        } else {
            ActivityCompat.requestPermissions(this, new String[] { permission.WRITE_EXTERNAL_STORAGE }, 109);
        }
    }

    /**
     * Tolerates any exception from dispose, because it runs during onDestroy, where a throw would
     * abort the rest of teardown.
     */
    private void disposeBillingHelper() {
        try {
            if (billingHelper != null) {
                billingHelper.dispose();
            }
        } catch (Exception ignore) {
        }
        // Nulled even if dispose threw, so pending billing callbacks see null and do nothing.
        billingHelper = null;
    }

    /**
     * Re-checks purchases only when premium is currently flagged active. Otherwise no billing
     * helper is created.
     */
    private void queryPurchases() {
        if (PremiumHelper.isPremiumActive()) {
            Logger.log("Querying inventory.");

            // The flag is cleared before the store is asked. A successful query hands the
            // inventory to PremiumHelper.syncPremiumStatus, while a failed setup or query leaves
            // the flag cleared.
            PremiumHelper.setPremiumActive(false);
            billingHelper = new IabHelper(this, PremiumHelper.getLicenseKey());
            billingHelper.enableDebugLogging(false);
            // Setup is asynchronous, so the inventory query is chained inside its callback. The
            // null check there covers disposal during setup.
            billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (billingHelper != null && result.isSuccess()) {
                        billingHelper.queryInventoryAsync(false, queryListener);
                    }
                }
            });
        }
    }

    /**
     * The action list must match the branches in onReceive. An action missing here never reaches
     * the receiver, even if onReceive handles it.
     */
    private void registerReceivers() {
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("net.dalbetro.android.mydiary.ENTRIES_CHANGED");
        broadcastFilter.addAction("net.dalbetro.android.mydiary.FOLDERS_CHANGED");
        broadcastFilter.addAction("net.dalbetro.android.mydiary.TAGS_CHANGED");
        broadcastFilter.addAction("net.dalbetro.android.mydiary.PREMIUM_TURNED_ON");
        broadcastFilter.addAction("net.dalbetro.android.mydiary.LANGUAGE_CHANGED");
        broadcastFilter.addAction("net.dalbetro.android.mydiary.THEME_CHANGED");
        broadcastFilter.addAction("net.dalbetro.android.mydiary.APP_BACKGROUND_CHANGED");
        broadcastFilter.addAction("net.dalbetro.android.mydiary.APP_LOCK_CHANGED");
        broadcastFilter.addAction("net.dalbetro.android.mydiary.ACTION_FAB_VISIBILITY_CHANGED");
        broadcastFilter.addAction("net.dalbetro.android.mydiary.ACTION_ENTRY_LIST_UPDATE_REQUIRED");
        broadcastFilter.addAction("net.dalbetro.android.mydiary.SYNC_GOOGLE_PLAY_SERVICES_REQUIRED");
        broadcastFilter.addAction("net.dalbetro.android.mydiary.SYNC_AUTH_REQUIRED");
        broadcastFilter.addAction("net.dalbetro.android.mydiary.SYNC_DATA_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, broadcastFilter);

        // PROVIDER_DATA_CHANGED is registered through the context instead of
        // LocalBroadcastManager, so it is received from a regular broadcast.
        IntentFilter providerFilter = new IntentFilter();
        providerFilter.addAction("net.dalbetro.android.mydiary.PROVIDER_DATA_CHANGED");
        registerReceiver(broadcastReceiver, providerFilter);
    }

    /**
     * Pending and active masks are combined so the sync item reacts both when a sync is queued and
     * when it runs.
     */
    private void addSyncStatusListener() {
        syncListenerHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncStatusObserver);
    }

    /**
     * Compares the installed versionCode with the last recorded one and records the newer value.
     * With stored 56 and installed 57, it stores 57 and shows the dialog. With stored 0 and
     * installed 57, it stores 57 silently.
     */
    private void showChangelogIfUpdated() {
        if (changelogShown == null) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int lastChangeLogVersion = AppSettings.getChangeLogVersion();
                if (packageInfo.versionCode > lastChangeLogVersion) {
                    AppSettings.setChangeLogVersion(packageInfo.versionCode);
                    if (lastChangeLogVersion > 0) {
                        // Only if updated.
                        ChangeLogDialogFragment.newInstance(true).show(getFragmentManager(), "changelog");
                    }
                }

                changelogShown = true;
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }
    }

    /**
     * Shared by the menu, the drawer, a permission grant and a completed sign-in. It is re-entered
     * after each of the last two.
     */
    private void startGoogleAccountSync() {
        reapplyFixedLanguage();
        // GET_ACCOUNTS is checked only below Android O. From O on, the sync task runs directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && ContextCompat.checkSelfPermission(this, permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { permission.GET_ACCOUNTS }, 110);
        } else {
            SyncTask task = new SyncTask(this);
            // The sign-in prompt opens only when the task fails specifically for a missing Google
            // account and no prompt is already pending. Its result comes back as code 2107.
            if (!task.execute() && (task.getStatus() == SyncTask.SyncError.NoGoogleAccount) && allowNoAccountPrompt) {
                allowNoAccountPrompt = false;
                new GoogleSignInTask(this, 2107).execute();
            }
        }
    }

    /**
     * Undoes both registrations from registerReceivers: the local one and the context one.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * Safe to call twice: the handle is cleared after removal, so a second call does nothing.
     */
    private void removeSyncStatusListener() {
        if (syncListenerHandle != null) {
            ContentResolver.removeStatusChangeListener(syncListenerHandle);
            syncListenerHandle = null;
        }
    }

    /**
     * Disables the sync item while a sync runs so it cannot be started twice. The drawer fragment
     * is asked to refresh its own sync display.
     */
    private void updateSyncMenuItem() {
        boolean isSyncActive = SyncAccount.isSyncActive();
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.miSync).setEnabled(!isSyncActive);
        }
        if (navigationDrawer != null) {
            ((NavigationDrawerFragment) navigationDrawer).refreshSync(false);
        }
    }

    @Override
    protected void updateMenuItems() {
        // Recomputes every options item from four inputs: drawer open, trash view, search expanded
        // and list empty. It then updates the floating button, since its visibility uses the same
        // settings.
        boolean isDrawerOpened = drawerLayout.isDrawerOpen(GravityCompat.START);
        DrawerItem currentView = AppSettings.getNavigationDrawerView(this);
        boolean isTrashOpened = currentView == DrawerItem.Trash;
        updateActionBarDisplay(!isDrawerOpened, R.string.my_diary);

        if (optionsMenu != null) {
            MenuItem mnuAdd = optionsMenu.findItem(R.id.miAdd);
            MenuItem mnuSearch = optionsMenu.findItem(R.id.miSearch);
            MenuItem mnuExport = optionsMenu.findItem(R.id.miExport);
            MenuItem mnuOptions = optionsMenu.findItem(R.id.miOptions);
            MenuItem mnuSync = optionsMenu.findItem(R.id.miSync);
            MenuItem mnuBackup = optionsMenu.findItem(R.id.miBackup);
            MenuItem mnuSettings = optionsMenu.findItem(R.id.miSettings);
            MenuItem mnuLock = optionsMenu.findItem(R.id.miLock);
            MenuItem mnuEmptyTrash = optionsMenu.findItem(R.id.miEmptyTrash);

            // The drawer is locked closed while search is expanded and unlocked otherwise.
            boolean isSearchActive = mnuSearch.isActionViewExpanded();
            if (isSearchActive) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            EntryListFragment entryList = getEntryListFragment();
            // A missing fragment counts as an empty list, which hides export and empty-trash.
            boolean isEmpty = (entryList == null) || (entryList.getEntryCount() == 0);
            boolean isStorageWritable = StorageUtils.isExternalStorageWritable();

            // Example: drawer closed in the Trash view with no search. Add, search, options, sync,
            // backup, settings and lock are hidden, export shows if storage is writable and
            // entries exist, and empty-trash shows if entries exist.
            mnuAdd.setVisible(!AppSettings.isFloatingActionButtonVisible() && !isDrawerOpened && !isTrashOpened && !isSearchActive);
            mnuSearch.setVisible(!isDrawerOpened && !isTrashOpened);
            mnuExport.setVisible(isStorageWritable && !isDrawerOpened && !isEmpty);
            // With the drawer open, the general items show even in Trash, because they then
            // concern the drawer rather than the trash list.
            mnuOptions.setVisible(isDrawerOpened || !isTrashOpened);
            mnuSync.setVisible(isDrawerOpened || !isTrashOpened);
            mnuBackup.setVisible(isStorageWritable && (isDrawerOpened || !isTrashOpened));
            mnuSettings.setVisible(isDrawerOpened || !isTrashOpened);
            // Lock appears only when a lock type is configured, and never when the repository is
            // missing.
            mnuLock.setVisible((repository != null) && (repository.getLockType() != LockType.None) && (isDrawerOpened || !isTrashOpened));
            mnuEmptyTrash.setVisible(!isDrawerOpened && isTrashOpened && !isEmpty);

            // Reapplied on every update so search can collapse into an action view and shows only
            // when there is room.
            mnuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        updateFloatingButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before updateMenuItems and updateSyncMenuItem run, because both skip their work
        // while optionsMenu is null.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        setupSearchView();
        updateMenuItems();
        updateSyncMenuItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflates the contextual items that updateActionMode later shows, hides or enables.
        mode.getMenuInflater().inflate(R.menu.main_action_mode, menu);
        return true;
    }

    @Override
    protected void updateActionMode() {
        final EntryListFragment entryList = getEntryListFragment();
        // Example: three selected entries give showActionMode true and multipleItems true, so info
        // is disabled and export gets false as its argument.
        final int selectedCount = entryList.getSelectedCount();
        final boolean showActionMode = selectedCount > 0;
        final boolean multipleItems = selectedCount > 1;

        // Action mode is started when entries are selected and finished when none are.
        // updateFloatingButton is called after the start because the floating button depends on
        // actionMode.
        if (showActionMode && (actionMode == null)) {
            actionMode = getToolbar().startActionMode(this);
            updateFloatingButton();
        } else if (!showActionMode && (actionMode != null)) {
            actionMode.finish();
        }

        if (showActionMode) {
            // Items are looked up on every update because visibility changes with the view and
            // with the star state of the selection.
            MenuItem mnuFolder = actionMode.getMenu().findItem(R.id.miFolder);
            MenuItem mnuExport = actionMode.getMenu().findItem(R.id.miExport);
            MenuItem mnuShare = actionMode.getMenu().findItem(R.id.miShare);
            MenuItem mnuAddStar = actionMode.getMenu().findItem(R.id.miAddStar);
            MenuItem mnuRemoveStar = actionMode.getMenu().findItem(R.id.miRemoveStar);
            MenuItem mnuInfo = actionMode.getMenu().findItem(R.id.miInfo);
            MenuItem mnuDuplicate = actionMode.getMenu().findItem(R.id.miDuplicate);
            MenuItem mnuDelete = actionMode.getMenu().findItem(R.id.miDelete);
            MenuItem mnuPermanentlyDelete = actionMode.getMenu().findItem(R.id.miPermanentlyDelete);
            MenuItem mnuRestore = actionMode.getMenu().findItem(R.id.miRestore);

            // Trash allows only info, restore, permanent delete and export. Folder, share, star,
            // duplicate and delete are for normal views.
            boolean isTrash = AppSettings.getNavigationDrawerView(this) == DrawerItem.Trash;

            mnuFolder.setVisible(!isTrash);
            mnuShare.setVisible(!isTrash);
            // Add-star shows only if some selected entry is unstarred, and remove-star only if
            // some is starred. A mixed selection shows both.
            mnuAddStar.setVisible(!isTrash && (entryList.getUnstarredCount() > 0));
            mnuRemoveStar.setVisible(!isTrash && (entryList.getStarredCount() > 0));
            mnuInfo.setVisible(true);

            mnuDuplicate.setVisible(!isTrash);
            mnuDelete.setVisible(!isTrash);
            mnuPermanentlyDelete.setVisible(isTrash);
            mnuRestore.setVisible(isTrash);
            // Export visibility comes from the storage check, which is told whether exactly one
            // entry is selected.
            mnuExport.setVisible(StorageUtils.isExternalStorageWritable(!multipleItems));
            mnuInfo.setEnabled(!multipleItems);

            // Only delete and restore are kept on the bar. Everything else goes to the overflow
            // menu.
            mnuInfo.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            mnuFolder.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            mnuAddStar.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            mnuRemoveStar.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            mnuExport.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            mnuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            mnuDuplicate.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            mnuDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mnuRestore.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            mnuPermanentlyDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            // Passes the count on for display in the action mode.
            setSelectedCount(selectedCount);
        }
    }

    @Override
    protected void updateFloatingButton() {
        // The button shows only when the setting allows it and the view is not Trash, no search is
        // expanded and no action mode is active.
        boolean isTrashCurrent = AppSettings.getNavigationDrawerView(this) == DrawerItem.Trash;

        FloatingActionButton floatingActionButton = getFloatingButton();
        if (floatingActionButton != null) {
            if (AppSettings.isFloatingActionButtonVisible() && !isTrashCurrent && !isSearchExpanded() && (actionMode == null)) {
                floatingActionButton.setVisibility(View.VISIBLE);
            } else {
                floatingActionButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The base class handles the click first, and this method always reports it as consumed.
        super.onActionItemClicked(mode, item);

        // Clicks while paused are ignored, as are clicks with an empty selection.
        if (!isPaused()) {
            long[] selectedIds = getEntryListFragment().getSelectedIds();

            if (selectedIds.length > 0) {
                switch (item.getItemId()) {
                    // A selection spread over several folders, or in none, opens the dialog with
                    // no preselection.
                    case R.id.miFolder:
                        // Preselect the folder when the selection belongs to a single one.
                        (getEntryListFragment().getSelectedFolderCount() == 1
                                ? EntryFolderDialog.newInstance(getEntryListFragment().getSelectedFolderIds()[0])
                                : EntryFolderDialog.newInstance()).show(getFragmentManager(), "entryFolder");
                        break;

                    case R.id.miAddStar:
                        // Starring needs no confirmation, so the action mode ends right after the
                        // task runs.
                        new StarEntriesTask(this, selectedIds, true).execute();
                        actionMode.finish();
                        break;

                    case R.id.miRemoveStar:
                        new StarEntriesTask(this, selectedIds, false).execute();
                        actionMode.finish();
                        break;

                    case R.id.miDuplicate:
                        // Destructive and copying actions only open a confirm dialog. The dialog
                        // tag selects the matching branch in onConfirmed, and the singular or
                        // plural message follows the selection size.
                        ConfirmDialogFragment.newInstanceWithMessage(R.string.duplicate, selectedIds.length == 1 ? R.string.duplicate_entry_confirm
                                : R.string.duplicate_entries_confirm).show(getFragmentManager(), "duplicate");
                        break;

                    case R.id.miDelete:
                        ConfirmDialogFragment.newInstanceWithMessage(R.string.delete, selectedIds.length == 1 ? R.string.delete_entry_confirm
                                : R.string.delete_entries_confirm).show(getFragmentManager(), "delete");
                        break;

                    case R.id.miRestore:
                        ConfirmDialogFragment.newInstanceWithMessage(R.string.restore, selectedIds.length == 1 ? R.string.restore_entry_confirm
                                : R.string.restore_entries_confirm).show(getFragmentManager(), "restore");
                        break;

                    case R.id.miPermanentlyDelete:
                        ConfirmDialogFragment.newInstanceWithMessage(R.string.permanently_delete, selectedIds.length == 1 ? R.string.permanently_delete_entry_confirm
                                : R.string.permanently_delete_entries_confirm).show(getFragmentManager(), "permanentlyDelete");
                        break;
                }
            }
        }

        return true;
    }

    /**
     * Uses the fragment's floating button, which can be null, in which case nothing happens.
     */
    private void setFloatingButtonEnabled(boolean enabled) {
        ImageButton imageButton = getEntryListFragment().getFloatingButton();
        if (imageButton != null) {
            imageButton.setEnabled(enabled);
        }
    }

    /**
     * Disabling before launching stops a second tap from opening a second editor. Request 101
     * re-enables the button whatever the editor returns.
     */
    public void onFloatingActionButtonClick(View view) {
        setFloatingButtonEnabled(false);
        startCreateEntry();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The super call above runs for every code, including those without a case here.
        switch (requestCode) {
            case 101:
                setFloatingButtonEnabled(true);
                break;

            case 108:
                // Returning from settings either consumes a pending recreate request or, if none
                // was pending, resumes the search suspended earlier.
                if (!consumeRecreateRequest(true)) {
                    resumeSearch();
                }
                break;

            case 111:
                resumeSearch();
                break;

            // The prompt guard is reset whatever the result. Only an OK result with an account
            // name saves that name and retries sync, which can reopen the prompt if still no
            // account is found.
            case 2107:
                allowNoAccountPrompt = true;
                if ((resultCode == Activity.RESULT_OK) && (data != null) && (data.getExtras() != null)) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        SyncPrefs.setAccountName(accountName);
                        startGoogleAccountSync();
                    }
                }
                break;

            // An OK result for code 102 closes the action mode if one is open.
            case 102:
                if (resultCode == Activity.RESULT_OK) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                }
                break;

            // The authorization guard is reset first so a later broadcast can prompt again. OK
            // retries sync directly, and any other result shows a canceled toast.
            case 2105:
                allowAuthActivity = true;
                if (resultCode == Activity.RESULT_OK) {
                    new SyncTask(this).execute();
                } else {
                    ToastUtils.showLongToast(this, R.string.sync_canceled);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While paused, the known items fall through to the base class instead of acting.
        if (!isPaused()) {
            switch (item.getItemId()) {
                case R.id.miAdd:
                    startCreateEntry();
                    return true;

                case R.id.miExport:
                    exportEntriesWithPermission();
                    return true;

                case R.id.miSync:
                    startGoogleAccountSync();
                    return true;

                case R.id.miBackup:
                    checkBackupPermission();
                    return true;

                case R.id.miSettings:
                    startSettings();
                    return true;

                case R.id.miEmptyTrash:
                    // The singular or plural message depends on the repository's trash count, not
                    // on the current selection.
                    ConfirmDialogFragment.newInstanceWithMessage(R.string.empty_trash,
                            (repository.countEntries(DiarySection.Trash) == 1) ? R.string.permanently_delete_entry_confirm
                                    : R.string.permanently_delete_entries_confirm).show(
                            getFragmentManager(), "emptyTrash");
                    return true;

                case R.id.miLock:
                    // Marks the app locked and zeroes the last touch time before showing the login
                    // screen with request code 1000.
                    app.setLocked(true);
                    AppSettings.setLastTouchTime(0L);
                    startActivityForResult(new Intent(this, LoginActivity.class), 1000);
                    return true;

                case R.id.miOptions:
                    // The same options item opens drawer options while the drawer is open and
                    // entry-list options otherwise. Only the latter uses code 111, which resumes
                    // search on return.
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        startActivity(new Intent(this, NavigationDrawerOptionsActivity.class));
                    } else {
                        startActivityForResult(new Intent(this, EntryListOptionsActivity.class), 111);
                    }
                    return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 109:
                // A grant re-runs checkBackupPermission, which now passes the check and shows the
                // backup confirmation. A denial or an empty result array shows a warning.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBackupPermission();
                } else {
                    new ShowPermissionWarningTask(this, getString(R.string.backup_failed),
                            R.string.permission_storage_files).execute();
                }

                break;

            case 110:
                // A grant restarts the sync flow. On denial, the warning asks the user to choose
                // an account only when no account name is stored.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGoogleAccountSync();
                } else {
                    String warningMessage = getString(TextUtils.isEmpty(SyncPrefs.getAccountName())
                            ? R.string.sync_no_permission_choose_google_account
                            : R.string.sync_no_permission);
                    new ShowPermissionWarningTask(this, warningMessage, R.string.permission_get_accounts).execute();
                }

                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Defaults to true when the key is absent, matching the field's initial value.
        allowAuthActivity = savedInstanceState.getBoolean("AllowShowAuthActivity", true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("AllowShowAuthActivity", allowAuthActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are registered before the billing query so a PREMIUM_TURNED_ON broadcast it
        // triggers can reach this screen.
        registerReceivers();
        queryPurchases();

        // A banner is created only when the repository reports itself not enabled. The view is
        // then null-checked because createBanner may return none.
        if (!repository.isEnabled()) {
            adView = AdBanners.createBanner(this, R.id.main_content, "ca-app-pub-0000000000000000/0000000000");
            if (adView != null) {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        // Re-checks adView on each load because the premium broadcast may have
                        // nulled it after the listener was attached.
                        if (adView != null && (adView.getVisibility() != View.VISIBLE)) {
                            adView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        showChangelogIfUpdated();
    }

    @Override
    public void onPause() {
        // The ad is paused before the base class pauses and resumed after it resumes, so the
        // banner is active only while the activity is.
        AdBanners.pauseAd(adView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdBanners.resumeAd(adView);
    }

    @Override
    protected void onDestroy() {
        // Teardown runs before the base class: ad, billing helper, then both receiver
        // registrations.
        AdBanners.destroyAd(adView);
        disposeBillingHelper();
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Calls the observer once by hand so the sync item reflects the current state before any
        // status change arrives.
        syncStatusObserver.onStatusChanged(0);
        addSyncStatusListener();

        // Sync scheduling waits one second after start, on the main thread's handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first run after startup initializes the connectivity receiver and, in the
                // background, resumes an interrupted sync or falls back to auto-sync with false.
                // Later starts call auto-sync directly with true.
                if (!ConnectivityChangeReceiver.isInitialized()) {
                    ConnectivityChangeReceiver.init(MyDiaryApp.getInstance());

                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!SyncScheduler.requestSyncAfterInterruption(
                                    MyDiaryApp.getInstance(), MainActivity.class)) {
                                SyncScheduler.autoSync(MyDiaryApp.getInstance(), false, MainActivity.class);
                            }
                        }
                    });
                } else {
                    SyncScheduler.autoSync(MyDiaryApp.getInstance(), true, MainActivity.class);
                }
            }
        }, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with addSyncStatusListener in onStart, so the observer is registered only while
        // the activity is started.
        removeSyncStatusListener();
    }

    @Override
    public void openSettings() {
        startSettings();
    }

    @Override
    public void addTag() {
        startActivityForResult(new Intent(this, ManageTagsActivity.class), 104);
    }

    @Override
    public void addFolder() {
        startActivityForResult(new Intent(this, ManageFoldersActivity.class), 103);
    }

    @Override
    public void startSync() {
        startGoogleAccountSync();
    }

    @Override
    public void openPremium() {
        // The pending-purchase flag is cleared before the purchase screen opens with request code
        // 106.
        PremiumHelper.setPurchaseFlowPending(false);

        Intent intent = new Intent(this, BuyPremiumActivity.class);
        startActivityForResult(intent, 106);
    }

    private void startSettings() {
        startActivityForResult(new Intent(this, SettingsActivity.class), 108);
    }

    @Override
    public void onConfirmed(ConfirmDialogFragment fragment) {
        // Confirmations while paused are ignored. Otherwise the dialog tag picks the action, and
        // single-entry tasks close the action mode only when execute returns true.
        if (!isPaused()) {
            if (fragment.getTag().equals("delete")) {
                if (new TrashEntriesTask(this, getEntryListFragment().getSelectedIds(), true).execute()) {
                    actionMode.finish();
                }
            } else if (fragment.getTag().equals("emptyTrash")) {
                // Empty-trash acts on every entry id in the list, not on the selection. With one
                // entry it runs inline, and with more it runs inside a progress dialog.
                long[] selectedIds = getEntryListFragment().getEntryIds();
                SyncingTask task = new DeleteEntriesTask(this, selectedIds);
                if (selectedIds.length == 1) {
                    task.execute();
                } else {
                    BackgroundTaskDialog.newInstance(task).show(getFragmentManager(), "emptyTrash");
                }
            } else if (fragment.getTag().equals("permanentlyDelete")) {
                long[] selectedIds = getEntryListFragment().getSelectedIds();
                // With several entries, the dialog runs the task and onTaskFinished later ends the
                // action mode.
                SyncingTask task = new DeleteEntriesTask(this, selectedIds);
                if (selectedIds.length == 1) {
                    if (task.execute()) {
                        actionMode.finish();
                    }
                } else {
                    BackgroundTaskDialog.newInstance(task).show(getFragmentManager(), "permanentlyDelete");
                }
            } else if (fragment.getTag().equals("restore")) {
                if (new TrashEntriesTask(this, getEntryListFragment().getSelectedIds(), false).execute()) {
                    actionMode.finish();
                }
            } else if (fragment.getTag().equals("createBackup")) {
                SaveBackupDialogFragment.newInstance().show(getFragmentManager(), "backupOnSdCard");
            } else if (fragment.getTag().equals("duplicate")) {
                long[] selectedIds = getEntryListFragment().getSelectedIds();
                SyncingTask task = new CopyEntriesTask(this, selectedIds);
                // A single duplicate runs inline and then calls onTaskFinished itself, the same
                // path a BackgroundTaskDialog takes after a multi-entry copy.
                if (selectedIds.length == 1) {
                    if (task.execute()) {
                        onTaskFinished(task);
                    }
                } else {
                    BackgroundTaskDialog.newInstance(task).show(getFragmentManager(), "duplicate");
                }
            }
        }
    }

    @Override
    public void onTaskFinished(BaseAction task) {
        // Shared completion point for dialog-run tasks. It only ends the action mode, and is a
        // no-op when none is open.
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
