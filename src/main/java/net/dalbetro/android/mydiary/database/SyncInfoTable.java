/*
 * Stores sync settings and last-run status as key/value rows in the syncInfo table through
 * KeyValueDao. Each getter and setter pair shares a literal key, so renaming only one side loses
 * the stored value. Enum settings are saved by constant name and read back with valueOf. A missing
 * or unrecognised name falls back to a fixed default instead of throwing.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteOpenHelper;

import net.dalbetro.android.mydiary.DiaryConstants.ReminderInterval;
import net.dalbetro.android.mydiary.DiaryConstants.SyncMode;
import net.dalbetro.android.mydiary.DiaryConstants.SyncStatus;

public class SyncInfoTable extends KeyValueDao {

    public SyncInfoTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    protected String getTableName() {
        return "syncInfo";
    }

    public void setAccountName(String accountName) {
        putValue("AccountName", accountName);
    }

    public String getAccountName() {
        return getValue("AccountName");
    }

    public boolean isAutoRestartInterruptedSyncAllowed() {
        return getBooleanValue("AutoRestartInterruptedSyncAllowed", false);
    }

    public void setAutoRestartInterruptedSyncAllowed(boolean autoRestartInterruptedSyncAllowed) {
        putBoolean("AutoRestartInterruptedSyncAllowed", autoRestartInterruptedSyncAllowed);
    }

    public boolean isAutoSyncRequested() {
        return getBooleanValue("AutoSyncRequested", false);
    }

    public void setAutoSyncRequested(boolean autoSyncRequested) {
        // Clearing removes the row instead of writing false; isAutoSyncRequested then returns its
        // false default.
        if (autoSyncRequested) {
            putValue("AutoSyncRequested", Boolean.TRUE.toString());
        }
        else {
            remove("AutoSyncRequested");
        }
    }

    public SyncMode getAutoSyncType() {
        try {
            // valueOf throws for a stored name that is not a SyncMode constant, and the catch maps
            // that case to Disabled. An absent key reaches Disabled through the default passed to
            // getStringOr.
            return SyncMode.valueOf(getStringOr("AutoSyncType", SyncMode.Disabled.name()));
        }
        catch (Exception ex) {
            return SyncMode.Disabled;
        }
    }

    public void setAutoSyncType(SyncMode value) {
        putValue("AutoSyncType", value.name());
    }

    public ReminderInterval getAutoSyncFrequency() {
        try {
            // Falls back to Every_1_hour both when the key is unset and when the stored name
            // matches no constant.
            return ReminderInterval.valueOf(getStringOr("AutoSyncFrequency", ReminderInterval.Every_1_hour.name()));
        }
        catch (Exception ex) {
            return ReminderInterval.Every_1_hour;
        }
    }

    public void setAutoSyncFrequency(ReminderInterval value) {
        putValue("AutoSyncFrequency", value.name());
    }

    public long getLastSyncStartTime() {
        // Returns 0 when no start time has ever been stored.
        return getLongValue("LastSyncStartTime", 0);
    }

    public void setLastSyncStartTime(long value) {
        putLong("LastSyncStartTime", value);
    }

    public void setLastSyncFinishTime(long value) {
        putLong("LastSyncFinishTime", value);
    }

    public SyncStatus getLastSyncResult() {
        try {
            return SyncStatus.valueOf(getStringOr("LastSyncResult", SyncStatus.Never.name()));
        }
        catch (Exception ex) {
            return SyncStatus.Never;
        }
    }

    public void setLastSyncResult(SyncStatus syncStatus) {
        putValue("LastSyncResult", syncStatus.name());
    }

    public long getLastSyncFinishTime() {
        return getLongValue("LastSyncFinishTime", 0);
    }

    public void setLastSyncMessage(String value) {
        putValue("LastSyncMessage", value);
    }

    public String getLastSyncMessage() {
        return getValue("LastSyncMessage");
    }
}
