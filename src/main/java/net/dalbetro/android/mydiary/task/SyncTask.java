/*
 * Starts a manual Drive sync if the network is available and a Drive account is configured. It
 * leaves a status that callers read through getStatus to tell a missing account apart from other
 * failures.
 */
package net.dalbetro.android.mydiary.task;

import android.text.TextUtils;

import net.dalbetro.android.mydiary.R;
import net.dalbetro.android.mydiary.controller.base.BaseActivity;
import net.dalbetro.android.mydiary.sync.SyncAccount;
import net.dalbetro.android.mydiary.sync.drive.DriveAccount;
import net.dalbetro.android.util.NetworkUtils;
import net.dalbetro.android.util.ToastUtils;

public class SyncTask extends BaseAction {

    public enum SyncError {
        Other,
        NoGoogleAccount
    }

    /**
     * Starts as Other and is set only on the missing-account path. It is never reset, so a reused
     * instance keeps its last value.
     */
    private SyncError status = SyncError.Other;

    public SyncTask(BaseActivity activity) {
        super(activity);
    }

    @Override
    public boolean execute() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            // An empty or absent account name means no Google account has been picked. The status
            // is recorded without a toast, so the caller must react to it.
            if (TextUtils.isEmpty(new DriveAccount(app).getAccountName())) {
                status = SyncError.NoGoogleAccount;
                return false;
            }

            // The sync account is ensured before the sync is requested, so the request has an
            // account to run on.
            SyncAccount.ensureSyncAccount(context, true);
            SyncAccount.requestSync(true);

            return true;
        } else {
            // No network produces a toast and false while the status stays Other.
            ToastUtils.showShortToast(context, R.string.network_not_available);
            return false;
        }
    }

    public SyncError getStatus() {
        return status;
    }
}
