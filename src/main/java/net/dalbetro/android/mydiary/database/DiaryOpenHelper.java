package net.dalbetro.android.mydiary.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import net.dalbetro.android.util.Logger;

public class DiaryOpenHelper extends SQLiteOpenHelper {

    /**
     * Set only at the end of onCreate on this instance. It stays false when an existing database
     * was opened or when onCreate threw part way.
     */
    private boolean databaseCreated = false;

    public DiaryOpenHelper(Context context, String name, int version, DatabaseErrorHandler errorHandler) {
        // A null cursor factory selects the platform default; the platform calls errorHandler when
        // it detects a corrupt database.
        super(context, name, null, version, errorHandler);
    }

    public boolean isDatabaseCreated() {
        return databaseCreated;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.info("Creating database.");
        EntrySchema.onCreate(db);
        DeletedEntryTable.createTable(db);
        FolderTable.create(db);
        DeletedFolderTable.createTable(db);
        EntryFolderSchema.onCreate(db);
        TagTable.createTable(db);
        DeletedTagTable.createTable(db);
        EntryTagTable.create(db);
        SyncTableSchema.createSyncTable(db);
        SyncInfoTableSchema.createSyncInfoTable(db);
        SecurityTableSchema.createSecurityTable(db);
        PreferenceTable.create(db);
        databaseCreated = true;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Older platforms lack setForeignKeyConstraintsEnabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.info(String.format("Upgrading database from version %d to version %d.", oldVersion, newVersion));
        EntrySchema.onUpgrade(db, oldVersion, newVersion);
        DeletedEntryTable.upgradeTable(db, oldVersion, newVersion);
        FolderTable.upgrade(db, oldVersion, newVersion);
        DeletedFolderTable.upgradeTable(db, oldVersion, newVersion);
        EntryFolderSchema.onUpgrade(db, oldVersion, newVersion);
        TagTable.upgradeTable(db, oldVersion, newVersion);
        DeletedTagTable.upgradeTable(db, oldVersion, newVersion);
        EntryTagTable.upgrade(db, oldVersion, newVersion);
        SyncTableSchema.upgradeSyncTable(db, oldVersion, newVersion);
        SyncInfoTableSchema.upgradeSyncInfoTable(db, oldVersion, newVersion);
        SecurityTableSchema.upgradeSecurityTable(db, oldVersion, newVersion);
        PreferenceTable.upgrade(db, oldVersion, newVersion);
    }
}
