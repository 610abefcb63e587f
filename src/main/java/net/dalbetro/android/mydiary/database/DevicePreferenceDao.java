/*
 * Stores a test-device flag under the key IsTestDevice in the preference table. isTestDevice
 * returns null until a value has been stored, so an unset flag can be told apart from false.
 */
package net.dalbetro.android.mydiary.database;

import android.database.sqlite.SQLiteOpenHelper;

public class DevicePreferenceDao extends KeyValueDao {
    public DevicePreferenceDao(SQLiteOpenHelper openHelper) {
        super(openHelper);
    }

    public void setTestDevice(boolean isTestDevice) {
        putBoolean("IsTestDevice", isTestDevice);
    }

    public Boolean isTestDevice() {
        if (hasKey("IsTestDevice")) {
            return getBooleanValue("IsTestDevice", false);
        }

        return null;
    }

    @Override
    protected String getTableName() {
        return "preference";
    }
}
