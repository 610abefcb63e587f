/*
 * Hosts an EditEntryFragment in the container and surrounds it with an action bar whose "done"
 * home button saves and closes and whose cancel button discards. The back key and the home button
 * both go through saveAndClose, which writes only when the fragment reports changes and then calls
 * finishDelayed. Cancel shows a yes/no dialog when there are changes, and onConfirmed finishes
 * without saving. finish() pauses auto-save, reports RESULT_OK only if the entry was saved, and
 * clears the active flag so onStop does not auto-save afterwards. onDestroy removes the
 * saved-state file whose path AppSettings keeps.
 */
package net.dalbetro.android.mydiary.controller.entry;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import java.io.File;

import net.dalbetro.android.mydiary.DiaryConstants;
import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.controller.base.ConfirmDialogFragment;
import net.dalbetro.android.mydiary.prefs.AppSettings;
import net.dalbetro.android.util.Logger;
import net.dalbetro.android.util.ThemeUtils;
import net.dalbetro.android.util.ViewUtils;

public class EditEntryActivity extends BaseActivity implements ConfirmDialogFragment.ConfirmListener {
    /**
     * Cleared in finish(). onStop runs after finishing, so without this flag a confirmed discard
     * would still be auto-saved there.
     */
    private boolean active = true;

    /**
     * Hides the soft keyboard, then posts finish 25 ms later on the main thread. The isFinishing
     * check means that if this is called twice, for example by two quick back presses, the second
     * queued run does not call finish again.
     */
    private void finishDelayed() {
        ViewUtils.hideKeyboard(this);
        // Finish shortly after hiding the keyboard
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    finish();
                }
            }
        }, 25);
    }

    /**
     * The stored path is cleared only when the file was actually deleted, so a failed delete keeps
     * the path for a later attempt. An empty path, a missing file or any exception all give false.
     */
    private boolean deleteSavedState() {
        boolean deleted = false;
        String filePath = AppSettings.getEditEntrySavedInstanceStateFilePath();
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                if (file.exists()) {
                    deleted = file.delete();
                }
                if (deleted) {
                    AppSettings.setEditEntrySavedInstanceStateFilePath("");
                }
            } catch (Exception ignored) {
            }
        }
        if (deleted) {
            Logger.log("EditEntry saved instance state deleted.");
        }
        return deleted;
    }

    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The up arrow is replaced by the theme's "done" icon because home here saves and
            // closes (see onOptionsItemSelected).
            actionBar.setHomeAsUpIndicator(ThemeUtils.getThemeDrawable(this, R.attr.icActionDone));

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_edit_entry);
            actionBar.getCustomView().findViewById(R.id.ibCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancelClick(view);
                }
            });
        }
    }

    /**
     * Looked up on every call instead of being cached, so after recreation the instance the
     * framework restored into the container is the one used.
     */
    private EditEntryFragment getEntryFragment() {
        return (EditEntryFragment)getFragmentManager()
                .findFragmentById(R.id.container);
    }

    /**
     * Called from both onCreateOptionsMenu and onMenuOpened so the items match the fragment's
     * state each time the menu is shown. It does nothing until the fragment is attached. Save is
     * enabled only with unsaved changes, and the two star items are never both visible.
     */
    private void updateMenu(Menu menu) {
        EditEntryFragment fragment = getEntryFragment();
        if (fragment != null) {
            menu.findItem(R.id.miSave).setEnabled(fragment.hasChanges());
            menu.findItem(R.id.miAddTitle).setVisible(!fragment.isTitleVisible());
            menu.findItem(R.id.miDateUpdated).setVisible(!fragment.isNewEntry());
            menu.findItem(R.id.miAddStar).setVisible(!fragment.hasStarredState());
            menu.findItem(R.id.miRemoveStar).setVisible(fragment.hasStarredState());
        }
    }

    public void saveAndClose() {
        if (getEntryFragment().hasChanges()) {
            getEntryFragment().save();
        }
        finishDelayed();
    }

    @Override
    public void finish() {
        // Stops auto-save before the result is decided, so the saved state cannot change during
        // closing.
        getEntryFragment().pauseAutoSave();

        // ViewEntryActivity reloads its page only on RESULT_OK, so an entry that was never saved
        // causes no reload.
        if (getEntryFragment().isEntrySaved()) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }

        active = false;
        super.finish();
    }

    public void onCancelClick(View view) {
        if (isPaused()) return;

        // With changes, a dialog tagged "discard" is shown, with a different message for a new
        // entry. Without changes the activity closes at once.
        if (getEntryFragment().hasChanges()) {
            ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstanceWithYesNo(
                    getEntryFragment().isNewEntry() ? R.string.new_entry_discard_confirm : R.string.discard_changes_confirm, true);
            fragment.show(getFragmentManager(), "discard");
        } else {
            finishDelayed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The black entry theme needs both a dark resolved background and night mode. It is set
        // before setContentView so the layout inflates with it.
        if (AppSettings.getResolvedBackground() == DiaryConstants.ThemeMode.Dark && AppSettings.isNightMode()) {
            setTheme(R.style.NightTheme_EntryBlack);
            ThemeUtils.applyStatusBarColor(this, true);
        }
        setContentView(R.layout.activity_edit_entry);
        setupToolbar();
        setUpActionBar();

        if (AppSettings.getResolvedBackground() == DiaryConstants.ThemeMode.Dark && AppSettings.isNightMode()) {
            findViewById(R.id.container).setBackgroundColor(getResources().getColor(android.R.color.black));
        }

        // Added only on first creation. On recreation the fragment manager restores the existing
        // fragment, and adding another would stack two editors in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new EditEntryFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_entry, menu);
        updateMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Delete the saved instance state file
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !isChangingConfigurations()) {
            deleteSavedState();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is handled on key-up and saves rather than discards, which is the same path as
            // the home button.
            case KeyEvent.KEYCODE_BACK:
                saveAndClose();
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            updateMenu(menu);
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {       // Save and close
            saveAndClose();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Auto-save on stop needs all four conditions: not a configuration change, not already
        // finished through finish(), the auto-save setting on, and unsaved changes.
        if (!isChangingConfigurations() && active &&
                AppSettings.isAutoSave() && getEntryFragment().hasChanges()) {
            getEntryFragment().save();
        }
        super.onStop();
    }

    @Override
    public void onConfirmed(ConfirmDialogFragment fragment) {
        finishDelayed();
    }
}
