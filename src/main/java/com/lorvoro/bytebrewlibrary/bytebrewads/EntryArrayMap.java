package com.lorvoro.bytebrewlibrary.bytebrewads;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Read-only map over an array of entries, kept in the given order. Null keys and values are
 * allowed; lookups are AbstractMap's walks over the entries.
 */
final class EntryArrayMap<K, V> extends AbstractMap<K, V> {
    private final Map.Entry<K, V>[] entries;

    private EntryArrayMap(Map.Entry<K, V>[] entries) {
        this.entries = entries;
    }

    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> fromEntries(Map.Entry<K, V>[] entries) {
        Map.Entry<K, V>[] copy = new Map.Entry[entries.length];
        for (int i = 0; i < entries.length; i++) {
            copy[i] = new AbstractMap.SimpleImmutableEntry<>(entries[i]);
        }
        return new EntryArrayMap<>(copy);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return Arrays.asList(entries).iterator();
            }

            @Override
            public int size() {
                return entries.length;
            }
        };
    }
}
