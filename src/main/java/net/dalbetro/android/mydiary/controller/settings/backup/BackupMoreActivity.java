/*
 * Hosts the backup settings screen and receives callbacks from the settings fragment, the backup
 * file dialog, the backup list and the premium prompt. Import and export both open the system file
 * picker with different request codes. The picker's result comes back through onActivityResult,
 * which routes it to the matching BackupFileHelper handler. Export is gated on premium status, and
 * the premium prompt's purchase callback opens the purchase screen. Restore and preview requests
 * each open a dialog under a fixed fragment tag.
 */
package net.dalbetro.android.mydiary.controller.settings.backup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import backupio.BackupFileHelper;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.backup.BackupDialogFragment;
import net.dalbetro.android.mydiary.controller.backup.BackupViewModel;
import net.dalbetro.android.mydiary.inappbilling.PurchasePremiumActivity;

import premium.PremiumFeatureDialog;

import backupdialogs.PreviewBackupDialog;
import backupdialogs.RestoreBackupDialog;

import common.BaseActivity;

public class BackupMoreActivity extends BaseActivity implements
    BackupSettingsFragment.BackupSettingsListener,
    BackupDialogFragment.BackupFileListener,
    BackupViewModel.BackupListListener,
    PremiumFeatureDialog.PremiumFeatureListener
{
    /**
     * Starts the purchase screen on top of this one, so leaving it returns here.
     */
    private void openPurchasePremium() {
        Intent intent = new Intent(this, PurchasePremiumActivity.class);
        startActivity(intent);
    }

    @Override
    public void importBackup() {
        // Request code 2101 marks an import; onActivityResult uses the same value to pick the
        // import handler.
        BackupFileHelper.startFilePicker(this, 2101);
    }

    @Override
    public void exportBackup() {
        // Without premium the picker never opens; the premium dialog appears instead, and its
        // purchase callback reaches showPremiumPurchase.
        if (settings.isPremium()) {
            BackupFileHelper.startFilePicker(this, 2102);
        } else {
            PremiumFeatureDialog.newInstance().show(getFragmentManager(), "premiumFeature");
        }
    }

    @Override
    public void showPremiumPurchase() {
        openPurchasePremium();
    }

    @Override
    public void onDriveBackupSelected(String backupType, boolean autoBackupEnabled) {

    }

    @Override
    public void onAutoBackupChanged(boolean enabled) {

    }

    @Override
    public void restoreBackup(Uri contentUri, boolean replaceData) {
        // The URI and replace flag are handed to the restore dialog unchanged; this activity does
        // no restoring itself.
        RestoreBackupDialog dialog = RestoreBackupDialog.newInstance(contentUri, replaceData);
        dialog.show(getFragmentManager(), "restoreBackup");
    }

    @Override
    public void previewBackup(Uri contentUri) {
        PreviewBackupDialog dialog = PreviewBackupDialog.newInstance(contentUri);
        dialog.show(getFragmentManager(), "previewBackup");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Request codes match the ones passed to startFilePicker
        switch (requestCode) {
            // The result code is passed through as is, so a cancelled pick also reaches the
            // handler; any other request code is ignored here.
            case 2101:
                BackupFileHelper.handleImportResult(this, resultCode, resultData);
                break;

            case 2102:
                BackupFileHelper.handleExportResult(this, resultCode, resultData);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setupToolbar();
        setTitle(R.string.backup_operation);
        setHomeAsUpEnabled(true);

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                .add(R.id.fragmentContainer, new BackupSettingsFragment())
                .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; returning false for other items leaves them
        // to default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }
}
