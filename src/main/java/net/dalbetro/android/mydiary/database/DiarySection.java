/*
 * Lists the three diary sections: Entries, Starred and Trash.
 */
package net.dalbetro.android.mydiary.database;

public enum DiarySection {

    Entries,
    Starred,
    Trash
}
