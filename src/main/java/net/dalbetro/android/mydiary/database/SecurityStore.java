/*
 * Reads and writes the app-lock settings as key/value rows in the security table through
 * KeyValueDao. Password, PIN, recovery email, one-time code and the enabled flag are stored after
 * passing through Codecs.decodeString and come back through Codecs.encodeString; hints are stored
 * as given. Lock type, lock delay, the enabled flag and the fingerprint flag are cached in fields
 * on first read and overwritten by their setters. A change written by another instance, or
 * directly to the table, is therefore not seen here until this object is recreated.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import net.dalbetro.android.mydiary.codec.Codecs;
import net.dalbetro.android.mydiary.DiaryConstants.AutoLockDelay;
import net.dalbetro.android.mydiary.DiaryConstants.LockType;
import net.dalbetro.android.util.StringUtils;

public class SecurityStore extends KeyValueDao implements DelimitedPairs.Marker {

    // The key name is kept in obfuscated form.
    private static final String enabledKey = StringUtils.reverse2(Codecs.encodeString("kZCWjI2aqZKKlpKaja+Mlg=="));

    /**
     * Lazy caches: null means not yet read from the table, and each setter updates both the cache
     * and the row.
     */
    private LockType lockType = null;
    private AutoLockDelay lockDelay = null;
    private Boolean enabledCache = null;
    private Boolean unlockWithFingerprintCache = null;

    public SecurityStore(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    protected String getTableName() {
        return "security";
    }

    public String getPassword() {
        return Codecs.encodeString(getValue("password"));
    }

    public void setPassword(String password) {
        // Null or empty input is stored as an empty string without running it through the codec.
        if (TextUtils.isEmpty(password)) {
            putValue("password", "");
        }
        else {
            putValue("password", Codecs.decodeString(password));
        }
    }

    public String getPin() {
        return Codecs.encodeString(getValue("pin"));
    }

    public void setPin(String pin) {
        if (TextUtils.isEmpty(pin)) {
            putValue("pin", "");
        }
        else {
            putValue("pin", Codecs.decodeString(pin));
        }
    }

    public String getPasswordHint() {
        return getValue("passwordHint");
    }

    public void setPasswordHint(String hint) {
        putValue("passwordHint", hint);
    }

    public String getPinHint() {
        return getValue("pinHint");
    }

    public void setPinHint(String hint) {
        putValue("pinHint", hint);
    }

    public String getRecoveryEmailAddress() {
        // A failure while reading or converting the stored value is swallowed and returned as an
        // empty string, which getPassword and getPin do not do.
        try {
            return Codecs.encodeString(getValue("recoveryEmailAddress"));
        }
        catch (Exception ex) {
            return "";
        }
    }

    public void setRecoveryEmailAddress(String value) {
        if (TextUtils.isEmpty(value)) {
            putValue("recoveryEmailAddress", "");
        }
        else {
            putValue("recoveryEmailAddress", Codecs.decodeString(value));
        }
    }

    public String getRecoveryOneTimeCode() {
        try {
            return Codecs.encodeString(getValue("recoveryOneTimeCode"));
        }
        catch (Exception ex) {
            return "";
        }
    }

    public void setRecoveryOneTimeCode(String value) {
        if (TextUtils.isEmpty(value)) {
            putValue("recoveryOneTimeCode", "");
        }
        else {
            putValue("recoveryOneTimeCode", Codecs.decodeString(value));
        }
    }

    public LockType getLockType() {
        // A missing value, or a stored name that matches no LockType constant, falls back to None,
        // and that fallback is cached.
        if (lockType == null) {
            String value = getValue("appLockType");
            if (!TextUtils.isEmpty(value)) {
                try {
                    lockType = LockType.valueOf(value);
                }
                catch (Exception ex) {
                    lockType = LockType.None;
                }
            }
            else {
                lockType = LockType.None;
            }
        }
        return lockType;
    }

    public void setLockType(LockType lockType) {
        this.lockType = lockType;
        // lockType must be non-null, since its name() is what gets stored.
        putValue("appLockType", lockType.name());
    }

    public AutoLockDelay getLockDelay() {
        // Same fallback pattern as getLockType, with NoDelay as the default.
        if (lockDelay == null) {
            String value = getValue("appLockDelay");
            if (!TextUtils.isEmpty(value)) {
                try {
                    lockDelay = AutoLockDelay.valueOf(value);
                }
                catch (Exception ex) {
                    lockDelay = AutoLockDelay.NoDelay;
                }
            }
            else {
                lockDelay = AutoLockDelay.NoDelay;
            }
        }
        return lockDelay;
    }

    public boolean isUnlockWithFingerprint() {
        if (unlockWithFingerprintCache == null) {
            unlockWithFingerprintCache = getBooleanValue("unlockWithFingerprint", false);
        }
        return unlockWithFingerprintCache;
    }

    public void setUnlockWithFingerprint(boolean unlockWithFingerprint) {
        // Stored as the text of Boolean.TRUE or Boolean.FALSE and read back through
        // getBooleanValue, with false as the default when the key is absent.
        unlockWithFingerprintCache = unlockWithFingerprint;
        if (unlockWithFingerprint) {
            putValue("unlockWithFingerprint", Boolean.TRUE.toString());
        }
        else {
            putValue("unlockWithFingerprint", Boolean.FALSE.toString());
        }
    }

    public void setLockDelay(AutoLockDelay lockDelay) {
        this.lockDelay = lockDelay;
        putValue("appLockDelay", lockDelay.name());
    }

    public boolean isEnabled() {
        if (enabledCache == null) {
            // Counts as enabled only when the value, after Codecs.encodeString, equals true
            // ignoring case; a missing, different or unreadable value gives false.
            String value = getValue(enabledKey);
            if (!TextUtils.isEmpty(value)) {
                try {
                    enabledCache = Boolean.TRUE.toString().equalsIgnoreCase(Codecs.encodeString(value));
                }
                catch (Exception ex) {
                    enabledCache = false;
                }
            }
            else {
                enabledCache = false;
            }
        }
        return enabledCache;
    }

    public void setEnabled(boolean enabled) {
        enabledCache = enabled;
        if (enabled) {
            putValue(enabledKey, Codecs.decodeString(Boolean.TRUE.toString()));
        }
        else {
            // Disabling deletes the row instead of storing false; isEnabled treats the missing row
            // as false.
            remove(enabledKey);
        }
    }
}
