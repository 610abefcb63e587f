/*
 * Builds a HashMap from each item's id to the item, sized to the collection. When two items share
 * an id, the one that comes later in iteration order wins.
 */
package net.dalbetro.android.mydiary.prefs;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.dalbetro.android.mydiary.model.Item;

/**
 * Indexes items by their id.
 */
public final class EntryMapper
{
    private EntryMapper()
    {
    }

    public static <T extends Item> Map<Long, T> indexById(Collection<T> items)
    {
        Map<Long, T> result = new HashMap<>(items.size());
        for (T item : items) {
            result.put(item.getId(), item);
        }
        return result;
    }
}
