/*
 * Adds entry actions to the pager: editing in EditEntryActivity (request 101), starring, moving to
 * a folder, trashing, restoring or permanently deleting after a confirmation, and opening entry
 * options (request 102). onEntryLoaded toggles the menu for each loaded entry, so a trashed entry
 * shows restore and permanent delete instead of edit, star, folder, share, delete and options. A
 * task that succeeds leads to a refresh: notifyEntryChanged for star changes, or
 * removeCurrentEntry for trash, restore and delete. An ad banner is created only when the
 * repository is not enabled, and it is paused, resumed and destroyed with the activity.
 */
package net.dalbetro.android.mydiary.controller.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.ConfirmDialogFragment;
import net.dalbetro.android.mydiary.controller.entryfolder.EntryFolderDialog;
import net.dalbetro.android.mydiary.controller.settings.options.entry.EntryOptionsActivity;
import net.dalbetro.android.mydiary.model.Entry;
import net.dalbetro.android.mydiary.task.DeleteEntriesTask;
import net.dalbetro.android.mydiary.task.MoveEntriesTask;
import net.dalbetro.android.mydiary.task.StarEntriesTask;
import net.dalbetro.android.mydiary.task.SyncingTask;
import net.dalbetro.android.mydiary.task.TrashEntriesTask;
import net.dalbetro.android.mydiary.prefs.AdBanners;
import net.dalbetro.android.mydiary.prefs.AppSettings;

public class ViewEntryActivity extends EntryPagerActivity implements
        ConfirmDialogFragment.ConfirmListener,
        EntryFolderDialog.FolderSelectionListener {
    /**
     * Stays null when no banner was created. The AdBanners calls in the lifecycle methods receive
     * it either way.
     */
    private AdView adView = null;
    /**
     * Prevents opening two editors, for example from a double tap and the menu in quick
     * succession. Reset when result 101 comes back.
     */
    private boolean editAllowed = true;

    /**
     * Only a successful task re-fetches the entry, so the add-star and remove-star items swap.
     */
    private void addStar(long id) {
        if (new StarEntriesTask(this, id, true).execute()) {
            notifyEntryChanged();
        }
    }

    /**
     * Passes 0 as the folder id when the entry has no folder, and opens no dialog if the entry is
     * gone. The user's choice returns through onFolderSelected.
     */
    private void showFolder(long id) {
        reapplyFixedLanguage();

        Entry diaryEntry = repository.getEntry(id);
        if (diaryEntry != null) {
            EntryFolderDialog
                    .newInstance(diaryEntry.getFolder() != null ? diaryEntry.getFolder().getId() : 0L)
                    .show(getFragmentManager(), "entryFolder");
        }
    }

    private void startEditing(long id) {
        if (editAllowed) {
            editAllowed = false;
            Intent intent = new Intent(this, EditEntryActivity.class);
            intent.putExtra("EntryId", id);
            startActivityForResult(intent, 101);
        }
    }

    private void removeStar(long id) {
        if (new StarEntriesTask(this, id, false).execute()) {
            notifyEntryChanged();
        }
    }

    @Override
    public boolean handleDoubleTap(int id) {
        // Returns the setting itself, so the tap counts as handled whenever the setting is on,
        // even on a trashed entry where nothing opens. A missing entry removes its page.
        boolean result = AppSettings.isDoubleTapToEdit();
        if (result) {
            long entryId = getCurrentEntryId();
            Entry diaryEntry = repository.getEntry(entryId);
            if (diaryEntry != null) {
                if (!diaryEntry.isTrashed()) {  // Entries in the trash can't be edited
                    startEditing(entryId);
                }
            } else {
                removeCurrentEntry();
            }
        }
        return result;
    }

    @Override
    public void handleSingleTap(int id) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                // Re-enabled whatever the result. The page is reloaded only when the editor
                // reports a saved entry.
                editAllowed = true;
                if (resultCode == Activity.RESULT_OK) {
                    reloadCurrentEntry();
                }
                // Unless a recreate was requested, refresh the pages if needed
                if (!consumeRecreateRequest(false)) {
                    refreshIfAppearanceChanged();
                }
                break;
            case 102:
                // Unless a recreate was requested, refresh the pages if needed
                if (!consumeRecreateRequest(false)) {
                    refreshIfAppearanceChanged();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The banner exists only when the repository is not enabled. The listener makes it visible
        // once an ad has loaded, if it is not visible already.
        if (!repository.isEnabled()) {
            adView = AdBanners.createBanner(this, R.id.mainLayout, "ca-app-pub-0000000000000000/0000000000");
            if (adView != null) {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (adView != null && adView.getVisibility() != View.VISIBLE) {
                            adView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated before super, because EntryPagerActivity's onCreateOptionsMenu reloads the
        // entry, and onEntryLoaded then needs these items.
        getMenuInflater().inflate(R.menu.view_entry, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        AdBanners.destroyAd(adView);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While paused, actions are passed to super without being carried out.
        if (isPaused()) return super.onOptionsItemSelected(item);

        long entryId = getCurrentEntryId();
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.miEdit:               // Edit entry
                startEditing(entryId);
                return true;
            case R.id.miAddStar:            // Add star
                addStar(entryId);
                return true;
            case R.id.miRemoveStar:         // Remove star
                removeStar(entryId);
                return true;
            case R.id.miFolder:             // Show folder
                showFolder(entryId);
                return true;
            // Delete, permanent delete and restore only show a dialog here. The work happens in
            // onConfirmed, chosen by the dialog tag.
            case R.id.miDelete:             // Delete entry
                ConfirmDialogFragment fragment =
                        ConfirmDialogFragment.newInstanceWithMessage(R.string.delete, R.string.delete_entry_confirm);
                fragment.show(getFragmentManager(), "delete");
                return true;
            case R.id.miPermanentlyDelete:  // Permanently delete entry
                ConfirmDialogFragment deleteFragment =
                        ConfirmDialogFragment.newInstanceWithMessage(R.string.permanently_delete, R.string.permanently_delete_entry_confirm);
                deleteFragment.show(getFragmentManager(), "permanentlyDelete");
                return true;
            case R.id.miRestore:            // Restore entry
                ConfirmDialogFragment restoreFragment =
                        ConfirmDialogFragment.newInstanceWithMessage(R.string.restore, R.string.restore_entry_confirm);
                restoreFragment.show(getFragmentManager(), "restore");
                return true;
            case R.id.miOptions:            // View entry options
                startActivityForResult(EntryOptionsActivity.newIntent(this), 102);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume.
        AdBanners.pauseAd(adView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdBanners.resumeAd(adView);
    }

    @Override
    protected void onEntryLoaded(Entry entry) {
        // optionsMenu is null until the menu is created. The first call after that comes from the
        // reload in onCreateOptionsMenu.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.miEdit).setVisible(!entry.isTrashed());
            optionsMenu.findItem(R.id.miAddStar).setVisible(!entry.isStarred() && !entry.isTrashed());
            optionsMenu.findItem(R.id.miRemoveStar).setVisible(entry.isStarred() && !entry.isTrashed());
            optionsMenu.findItem(R.id.miFolder).setVisible(!entry.isTrashed());
            optionsMenu.findItem(R.id.miShare).setVisible(!entry.isTrashed());
            optionsMenu.findItem(R.id.miDelete).setVisible(!entry.isTrashed());
            optionsMenu.findItem(R.id.miPermanentlyDelete).setVisible(entry.isTrashed());
            optionsMenu.findItem(R.id.miRestore).setVisible(entry.isTrashed());
            optionsMenu.findItem(R.id.miOptions).setVisible(!entry.isTrashed());
        }
    }

    @Override
    public void onFolderSelected(long folderId) {
        // The task's result is not checked, and the page is not reloaded here.
        new MoveEntriesTask(this, getCurrentEntryId(), folderId).execute();
    }

    @Override
    public void onDialogDismissed() {
    }

    @Override
    public void onConfirmed(ConfirmDialogFragment fragment) {
        SyncingTask task = null;
        // Each tag maps to one task: trash, permanent delete or restore. When the task succeeds,
        // the entry leaves this pager, and the activity closes if it was the last entry.
        if (fragment.getTag().equals("delete")) {
            task = new TrashEntriesTask(this, getCurrentEntryId(), true);
        } else if (fragment.getTag().equals("permanentlyDelete")) {
            task = new DeleteEntriesTask(this, getCurrentEntryId());
        } else if (fragment.getTag().equals("restore")) {
            task = new TrashEntriesTask(this, getCurrentEntryId(), false);
        }
        if (task != null) {
            if (task.execute()) {
                removeCurrentEntry();
            }
        }
    }
}
