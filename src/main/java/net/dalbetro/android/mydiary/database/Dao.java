/*
 * Marker interface with no members; each DAO here implements it with its model type.
 */
package net.dalbetro.android.mydiary.database;

public interface Dao<T> {
}
