/*
 * Stores string values by key in a two-column table named by the subclass. Writes go through one
 * upsert statement compiled in the constructor, and an empty value removes the key instead. Reads
 * return "" when the key is absent, and the typed getters fall back to their defaults for an empty
 * result.
 */
package net.dalbetro.android.mydiary.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

public abstract class KeyValueDao extends BaseDao {
    private final String upsertSql;
    private SQLiteStatement upsertStatement;

    public KeyValueDao(SQLiteOpenHelper openHelper) {
        // getTableName runs during construction, before subclass fields are set, so it has to
        // return its name without using them.
        super(openHelper);
        upsertSql = String.format("INSERT OR REPLACE INTO %1$s(key, value) VALUES (?, ?)",
                getTableName());
        upsertStatement = database.compileStatement(upsertSql);
    }

    public long getLongValue(String key, long defaultValue) {
        String value = getValue(key);

        if (!TextUtils.isEmpty(value)) {
            try {
                // A stored "42" gives 42, while "abc" or an out-of-range number falls back to
                // defaultValue.
                return Long.valueOf(value);
            } catch (NumberFormatException ignored) {
            }
        }

        return defaultValue;
    }

    public void putLong(String key, long value) {
        putValue(key, String.valueOf(value));
    }

    public boolean hasKey(String key) {
        return !TextUtils.isEmpty(getValue(key));
    }

    public void remove(String key) {
        database.delete(getTableName(), keyClause(), keyArgs(key));
    }

    public String getValue(String key) {
        String value = "";

        Cursor cursor = database.query(getTableName(), new String[] {"value"}, keyClause(), keyArgs(key), null, null,
                null, "1");

        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
        }

        cursor.close();

        return value;
    }

    public void putBoolean(String key, boolean value) {
        putValue(key, String.valueOf(value));
    }

    public void putValue(String key, String value) {
        if ("".equals(value)) {
            remove(key);
        } else {
            // The bindings are cleared first because the compiled statement is reused across
            // calls.
            upsertStatement.clearBindings();
            upsertStatement.bindString(1, key);
            upsertStatement.bindString(2, value);
            // OR REPLACE overwrites an existing row only when the key conflicts with a unique
            // constraint of the table.
            upsertStatement.executeInsert();
        }
    }

    public String getStringOr(String key, String defaultValue) {
        String value = getValue(key);

        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        return defaultValue;
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        String value = getValue(key);

        if (!TextUtils.isEmpty(value)) {
            // Any non-empty text other than "true", in any letter case, gives false rather than
            // the default; "yes", for example, gives false.
            return value.equalsIgnoreCase(Boolean.TRUE.toString());
        }

        return defaultValue;
    }

    private String keyClause() {
        return "key = ?";
    }

    private String[] keyArgs(String key) {
        return new String[] { key };
    }
}
