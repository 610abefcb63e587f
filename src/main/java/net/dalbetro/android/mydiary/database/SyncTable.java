/*
 * Keeps sync version numbers and the remote modified date per account as text rows in the sync
 * table, keyed by account and key name. The version getters go through getOrCreateVersion, which
 * writes a newly generated id the first time a key is read, so reading can insert a row.
 * Per-account writes use one precompiled INSERT OR REPLACE statement, while the setters and
 * deletes that take no account act on every account's row for that key. Entry versions use one key
 * per YearQuarter, joined with '#', and getEntriesVersions collects them back into a map.
 */
package net.dalbetro.android.mydiary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.dalbetro.android.mydiary.prefs.YearQuarter;
import net.dalbetro.android.util.IdUtils;
import net.dalbetro.android.util.Logger;

public class SyncTable extends BaseDao {

    /**
     * Compiled once in the constructor and reused by putString. It relies on the (account, key)
     * primary key, so a second write to the same pair replaces the old row.
     */
    private SQLiteStatement insertStatement;

    public SyncTable(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
        insertStatement = database.compileStatement("INSERT OR REPLACE INTO sync(account, key, value) VALUES (?, ?, ?)");
    }

    @Override
    protected String getTableName() {
        return "sync";
    }

    public long getRemoteVersion(String accountName) {
        return getOrCreateRemoteVersion(accountName, "remote_version");
    }

    public void setRemoteVersion(String accountName, long value) {
        putVersion(accountName, "remote_version", value);
    }

    public long getLocalFoldersVersion(String accountName) {
        return getOrCreateLocalVersion(accountName, "local_folders_version");
    }

    public void setLocalFoldersVersionFor(String accountName, long value) {
        putVersion(accountName, "local_folders_version", value);
    }

    /**
     * Updates the local folders version of every account that already has that row; it never
     * inserts, so accounts without the row are not affected.
     */
    public void setLocalFoldersVersion(long value) {
        putVersion("local_folders_version", value);
    }

    public long getRemoteFoldersVersion(String accountName) {
        return getOrCreateRemoteVersion(accountName, "remote_folders_version");
    }

    public void setRemoteFoldersVersion(String accountName, long value) {
        putVersion(accountName, "remote_folders_version", value);
    }

    /**
     * Deletes this key for all accounts, not just one.
     */
    public void deleteRemoteFoldersVersion() {
        deleteKey("remote_folders_version");
    }

    public long getLocalTagsVersion(String accountName) {
        return getOrCreateLocalVersion(accountName, "local_tags_version");
    }

    public void setLocalTagsVersion(String accountName, long value) {
        putVersion(accountName, "local_tags_version", value);
    }

    public void setLocalTagsVersionDefault(long value) {
        putVersion("local_tags_version", value);
    }

    public long getRemoteTagsVersion(String accountName) {
        return getOrCreateRemoteVersion(accountName, "remote_tags_version");
    }

    public void setRemoteTagsVersion(String accountName, long value) {
        putVersion(accountName, "remote_tags_version", value);
    }

    public long getRemoteEntriesVersion(String accountName, YearQuarter yearQuarter) {
        // One row per quarter: the key is the prefix followed by yearQuarter's toString, and
        // getEntriesVersions later splits it on '#'.
        return getOrCreateRemoteVersion(accountName, "remote_entries_version#" + yearQuarter);
    }

    public void setRemoteEntriesVersion(String accountName, YearQuarter yearQuarter, long value) {
        putVersion(accountName, "remote_entries_version#" + yearQuarter, value);
    }

    public void deleteRemoteEntryVersion(YearQuarter yearQuarter) {
        deleteKey("remote_entries_version#" + yearQuarter);
    }

    public Map<YearQuarter, Long> getRemoteEntriesVersions(String accountName) {
        return getEntriesVersions(accountName, "remote_entries_version#");
    }

    public long getLocalEntriesVersion(String accountName, YearQuarter yearQuarter) {
        return getOrCreateLocalVersion(accountName, "local_entries_version#" + yearQuarter.toString());
    }

    public void setLocalEntriesVersion(String accountName, YearQuarter yearQuarter, long value) {
        putVersion(accountName, "local_entries_version#" + yearQuarter.toString(), value);
    }

    public void setLocalEntryVersion(YearQuarter yearQuarter, long value) {
        putVersion("local_entries_version#" + yearQuarter.toString(), value);
    }

    public Map<YearQuarter, Long> getLocalEntriesVersions(String accountName) {
        return getEntriesVersions(accountName, "local_entries_version#");
    }

    public long getRemoteModifiedDate(String accountName) {
        return getLong(accountName, "remote_modifiedDate", 0);
    }

    public void setRemoteModifiedDate(String accountName, long value) {
        putLong(accountName, "remote_modifiedDate", value);
    }

    public void deleteRemoteModifiedDate() {
        deleteKey("remote_modifiedDate");
    }

    /**
     * A missing row comes back from getString as an empty string and, like text that isn't a
     * number, yields defaultValue.
     */
    private long getLong(String accountName, String key, long defaultValue) {
        String value = getString(accountName, key);
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.valueOf(value);
            }
            catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    private void putLong(String accountName, String key, long value) {
        putString(accountName, key, String.valueOf(value));
    }

    private String getString(String accountName, String key) {
        // Limit 1 reads at most one row; the primary key already allows only one row per account
        // and key.
        Cursor cursor = database.query("sync", new String[] { "value" }, buildAccountKeyWhere(accountName, key), null, null, null, null, "1");
        String result = "";
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }

        cursor.close();
        return result;
    }

    private void putString(String accountName, String key, String serverVersion) {
        if (serverVersion == "") {
            deleteKeyValue(accountName, key);
        }
        else {
            // clearBindings drops the previous call's values from the shared statement before the
            // three parameters are bound again in column order: account, key, value.
            insertStatement.clearBindings();
            insertStatement.bindString(1, accountName);
            insertStatement.bindString(2, key);
            insertStatement.bindString(3, serverVersion);
            insertStatement.executeInsert();
        }
    }

    private void putVersion(String accountName, String key, long localFoldersVersion) {
        putLong(accountName, key, localFoldersVersion);
    }

    private long getOrCreateRemoteVersion(String accountName, String key) {
        // Remote keys pass 3 and local keys pass 4 as the argument to IdUtils.generateUniqueId.
        return getOrCreateVersion(accountName, key, 3);
    }

    // Generates and stores a new version when none is stored yet.
    private long getOrCreateVersion(String accountName, String key, int version) {
        long result = getLong(accountName, key, 0);
        // A stored 0, an absent row and unparsable text all read as 0, so each one causes a new id
        // to be generated and written over the row.
        if (result == 0) {
            result = IdUtils.generateUniqueId(version);
            putVersion(accountName, key, result);
        }

        return result;
    }

    private long getOrCreateLocalVersion(String accountName, String key) {
        return getOrCreateVersion(accountName, key, 4);
    }

    private void putVersion(String key, long localVersion) {
        updateLong(key, localVersion);
    }

    private void updateLong(String key, long value) {
        updateValue(key, String.valueOf(value));
    }

    private void updateValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        // A plain UPDATE filtered by key only: rows for every account change, and nothing is
        // inserted when no row exists.
        database.update("sync", values, keyWhere(key), null);
    }

    private void deleteKey(String key) {
        database.delete("sync", keyWhere(key), null);
    }

    private void deleteKeyValue(String account, String key) {
        database.delete("sync", buildAccountKeyWhere(account, key), null);
    }

    private String accountWhere(String account) {
        // sqlEscapeString wraps the text in single quotes and doubles any quotes inside it;
        // String.valueOf turns a null account into the text null.
        return "account = " + DatabaseUtils.sqlEscapeString(String.valueOf(account));
    }

    private String buildAccountKeyWhere(String accountName, String key) {
        return "account = " + DatabaseUtils.sqlEscapeString(String.valueOf(accountName))
                + " AND key = " + DatabaseUtils.sqlEscapeString(String.valueOf(key));
    }

    private String keyWhere(String key) {
        return "key = " + DatabaseUtils.sqlEscapeString(String.valueOf(key));
    }

    private YearQuarter parseEntryId(String key) {
        YearQuarter result = null;
        // Example: prefix#X splits into two parts and yields new YearQuarter("X"); a key with no
        // '#' or with a second '#' gives null.
        String[] parts = key.split("#");
        if (parts.length == 2) {
            result = new YearQuarter(parts[1]);
        }

        return result;
    }

    private Map<YearQuarter, Long> getEntriesVersions(String accountName, String key) {
        // Reads every row of the account and filters by prefix in Java. Rows for other kinds of
        // key are skipped, and values that aren't valid longs are dropped without notice.
        Cursor cursor = database.query("sync", new String[] { "key", "value" }, accountWhere(accountName), null, null, null, null);
        Map<YearQuarter, Long> result = new HashMap<>(cursor.getCount());

        if (cursor.moveToFirst()) {
            do {
                String currentKey = cursor.getString(0);
                String currentValue = cursor.getString(1);
                if (currentKey.startsWith(key)) {
                    YearQuarter yearQuarter = parseEntryId(currentKey);
                    if (yearQuarter != null) {
                        try {
                            result.put(yearQuarter, Long.valueOf(currentValue));
                        }
                        catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        Logger.debug("getEntriesVersions, " + accountName + ", " + key + ", SIZE: " + result.size());
        return result;
    }
}
