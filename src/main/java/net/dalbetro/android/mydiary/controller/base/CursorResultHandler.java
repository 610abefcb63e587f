/*
 * Abstract base whose subclasses hand results of a CursorWrapper type to a Callback. ValueMap
 * pairs a key with a row position and id.
 */
package net.dalbetro.android.mydiary.controller.base;

import android.database.CursorWrapper;

import java.util.TreeMap;

public abstract class CursorResultHandler<T extends CursorWrapper> {

    protected abstract void handleResult(Callback<T> callback);

    public static class PositionAndId {
        private int position;
        private long id;

        public PositionAndId(int position, long id) {
            this.position = position;
            this.id = id;
        }

        public int getPosition() {
            return position;
        }

        public long getId() {
            return id;
        }
    }

    /**
     * As a TreeMap, it keeps its keys in natural order, so every key must be comparable with the
     * others.
     */
    public static class ValueMap extends TreeMap<Object, PositionAndId> {}

    public interface Callback<T> {
        void accept(T item);
    }

}
