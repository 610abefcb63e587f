/*
 * Declares an empty class with no fields or methods.
 */
package net.dalbetro.android.mydiary.database;

public class DatabaseContract {
}
