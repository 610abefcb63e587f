/*
 * Counts occurrences of values in a HashMap, which keys them by equals and hashCode.
 */
package net.dalbetro.android.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each value was added: remove takes one occurrence away, and a value whose
 * count falls to zero is no longer a key.
 */
public class SelectionList<T> {
    private final Map<T, Integer> counts = new HashMap<>();

    public void add(T key) {
        // Adding a twice gives count 2; remove then leaves 1, and a second remove drops the key.
        counts.put(key, getCount(key) + 1);
    }

    public void remove(T key) {
        int count = getCount(key);
        if (count > 1) {
            counts.put(key, count - 1);
        } else {
            // A missing key also lands here, and removing it changes nothing.
            counts.remove(key);
        }
    }

    public void clear() {
        counts.clear();
    }

    public int getCount(T key) {
        Integer count = counts.get(key);
        return count != null ? count : 0;
    }

    public int getKeyCount() {
        return counts.size();
    }

    public Collection<T> getKeys() {
        // The map's live key view, so it follows later adds and removes.
        return counts.keySet();
    }
}
