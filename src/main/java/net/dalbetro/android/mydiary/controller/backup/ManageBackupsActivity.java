/*
 * Screen for managing on-device backups: a ViewPager of backup pages, a menu item to create a
 * backup, and a popup per backup for details, preview, restore, share and delete. Each action
 * opens a dialog fragment, and the answers come back through the listener methods. onConfirmed
 * tells creation from deletion by the dialog tag, onRestoreConfirmed starts the restore, and
 * onUpgradeRequested opens the purchase screen. Creating a backup needs writable external storage
 * and the write permission, and a granted permission request re-enters the same check. The file
 * picked for deletion is kept in selectedBackupFileName and saved with the instance state, so the
 * confirmation still works after the activity is recreated.
 */
package net.dalbetro.android.mydiary.controller.backup;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.Locale;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.controller.base.ConfirmDialogFragment;
import net.dalbetro.android.mydiary.controller.base.MessageDialogFragment;
import net.dalbetro.android.mydiary.inappbilling.BuyPremiumActivity;
import net.dalbetro.android.mydiary.inappbilling.PremiumHelper;
import net.dalbetro.android.mydiary.inappbilling.UpgradeDialogFragment;
import net.dalbetro.android.mydiary.task.ShowPermissionWarningTask;
import net.dalbetro.android.util.CustomTypefaceSpan;
import net.dalbetro.android.util.Fonts;
import net.dalbetro.android.util.SlidingTabLayout;
import net.dalbetro.android.util.StorageUtils;
import net.dalbetro.android.mydiary.DiaryConstants.DateStyle;
import net.dalbetro.android.mydiary.backup.BackupFileInfo;
import net.dalbetro.android.mydiary.backup.BackupStorage;
import net.dalbetro.android.mydiary.prefs.DateFormatter;

public class ManageBackupsActivity extends BaseActivity
    implements ConfirmDialogFragment.ConfirmListener,
               RestoreOptionsDialogFragment.RestoreOptionsListener,
               UpgradeDialogFragment.UpgradeListener {
    /**
     * onRequestPermissionsResult matches this code to resume backup creation.
     */
    private static final int REQUEST_WRITE_STORAGE = 101;

    /**
     * Set only by the popup's delete item, and read both to build the delete confirmation and to
     * carry it out in onConfirmed.
     */
    private String selectedBackupFileName;
    private BackupsPagerAdapter pagerAdapter;
    private ViewPager pager;
    private SlidingTabLayout tabLayout;

    private void requestBackupWithPermission() {
        // Confirming this dialog arrives in onConfirmed under the tag "createBackup".
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            DialogFragment fragment = ConfirmDialogFragment.newInstanceWithMessage(R.string.backup_operation, R.string.create_backup_confirm);
            fragment.show(getFragmentManager(), "createBackup");
        }
        else {
            // The answer arrives in onRequestPermissionsResult, which calls this method again; on
            // that second pass the permission is granted and the confirm dialog shows.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_STORAGE);
        }
    }

    private void confirmDeleteBackup() {
        BackupFileInfo backupFile = app.getBackupManager().getBackupInfo(selectedBackupFileName);
        // No dialog appears if the backup manager no longer knows the file.
        if (backupFile != null) {
            String dateCreated = DateFormatter.formatDate(DateStyle.Long, backupFile.getCalendar());
            // The message reads: date, newline, file name, blank line, prompt. If the date text
            // has 12 characters and the name has 20, bold covers indices 0 to 12 and the custom
            // typeface covers 13 to 33, skipping the newline at index 12.
            SpannableString message = new SpannableString(String.format(Locale.getDefault(), "%s\n%s\n\n%s",
                    dateCreated, backupFile.getName(), getString(R.string.delete_backup_confirm)));
            // Date in bold, file name in the custom typeface
            message.setSpan(new StyleSpan(Typeface.BOLD), 0, dateCreated.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            message.setSpan(new CustomTypefaceSpan(Fonts.getTypeface()), dateCreated.length() + 1,
                    dateCreated.length() + backupFile.getName().length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            DialogFragment fragment = ConfirmDialogFragment.newInstanceWithTextOnly(R.string.delete, message);
            fragment.show(getFragmentManager(), "deleteBackup");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_backups);
        setupToolbar();
        setTitle(R.string.manage_backups);
        setColoredSubtitle(R.string.on_this_device);
        setHomeAsUp(true);
        applyTitleSpan();

        pagerAdapter = new BackupsPagerAdapter(this);
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Setting the limit to the page count keeps every page alive instead of rebuilding pages
        // on swipes.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setDistributeEvenly(true);
        // The tab strip stays bound to the pager even while it is hidden.
        tabLayout.setVisibility(View.GONE);
        tabLayout.setViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manage_backups, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a login is in progress, these items fall through to the base class unhandled.
        if (!isLoginStarted()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;
                case R.id.miBackup:
                    // Storage is checked before the permission, so unwritable storage gets a
                    // failure message without any permission prompt.
                    if (StorageUtils.isExternalStorageWritable()) {
                        requestBackupWithPermission();
                    }
                    else {
                        DialogFragment fragment = MessageDialogFragment.newInstance(getString(R.string.failure),
                                String.format("%s\n\n%s", getString(R.string.backup_failed),
                                        getString(R.string.no_storage_sentence)));
                        fragment.show(getFragmentManager(), "info");
                    }
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // An empty result array, as from an interrupted request, is treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestBackupWithPermission();
                }
                else {
                    new ShowPermissionWarningTask(this, getString(R.string.backup_failed),
                            R.string.permission_storage_files).execute();
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Bundle.getString returns "" here when the key is absent or was saved as null, which
        // happens when nothing was chosen for deletion.
        selectedBackupFileName = state.getString("selectedBackupFileName", "");
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("selectedBackupFileName", selectedBackupFileName);
    }

    public void onSdCardMoreClick(View view) {
        // The tag is the file name that BackupListAdapter.getView put on the "more" icon.
        final String fileName = (String) view.getTag();
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.backup_item_more, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // During a login, a tap does nothing but is still reported as handled.
                if (!isLoginStarted()) {
                    switch (item.getItemId()) {
                        case R.id.miDetails:
                            DialogFragment fragment = BackupInfoFragment.newInstance(fileName);
                            fragment.show(getFragmentManager(), "backupInfo");
                            break;
                        case R.id.miPreview:
                            // Preview is available only when the repository is enabled; otherwise
                            // the upgrade dialog answers through onUpgradeRequested.
                            if (repository.isEnabled()) {
                                DialogFragment restoreFragment = RestoreBackupDialogFragment.newInstance(fileName);
                                restoreFragment.show(getFragmentManager(), "previewBackup");
                            }
                            else {
                                DialogFragment upgradeFragment = UpgradeDialogFragment.newInstance();
                                upgradeFragment.show(getFragmentManager(), "premiumFeature");
                            }
                            break;
                        case R.id.miRestore:
                            DialogFragment restoreOptionsFragment = RestoreOptionsDialogFragment.newInstance(fileName);
                            restoreOptionsFragment.show(getFragmentManager(), "restoreBackupOptions");
                            break;
                        case R.id.miSend:
                            BackupStorage.shareBackup(ManageBackupsActivity.this, fileName);
                            break;
                        case R.id.miDelete:
                            // Kept in a field rather than only in this closure because the answer
                            // arrives later in onConfirmed, possibly after recreation.
                            selectedBackupFileName = fileName;
                            confirmDeleteBackup();
                            break;
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onConfirmed(ConfirmDialogFragment dialog) {
        if (dialog.getTag().equals("createBackup")) {
            // The backup dialog opens only while the first page is showing; confirming on another
            // page does nothing.
            if (pager.getCurrentItem() == 0) {
                DialogFragment fragment = SaveBackupDialogFragment.newInstance();
                fragment.show(getFragmentManager(), "backupOnSdCard");
            }
        }
        else if (dialog.getTag().equals("deleteBackup")) {
            // Deletes the file recorded when the popup's delete item was chosen.
            app.getBackupManager().deleteBackup(selectedBackupFileName);
        }
    }

    @Override
    public void onRestoreConfirmed(String backupFileName, boolean replaceExisting) {
        // Runs the restore chosen in RestoreOptionsDialogFragment under a progress dialog.
        DialogFragment dialog = RestoreProgressDialog.newInstance(backupFileName, replaceExisting);
        dialog.show(getFragmentManager(), "restoreBackup");
    }

    @Override
    public void onUpgradeRequested() {
        openPremiumUpgrade();
    }

    private void openPremiumUpgrade() {
        // The pending-purchase flag is cleared before the purchase screen opens.
        PremiumHelper.setPurchaseFlowPending(false);
        startActivity(new Intent(this, BuyPremiumActivity.class));
    }
}
