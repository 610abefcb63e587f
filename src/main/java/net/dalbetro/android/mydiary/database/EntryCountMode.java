/*
 * Two-value option choosing between None and WithEntryCount.
 */
package net.dalbetro.android.mydiary.database;

public enum EntryCountMode {

    None,
    WithEntryCount
}
