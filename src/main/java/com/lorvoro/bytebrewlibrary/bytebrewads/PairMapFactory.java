/*
 * Builds a map from exactly seven key-value pairs. Each pair is wrapped in an entry, and the
 * entries are handed to EntryArrayMap in argument order.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import java.util.AbstractMap;
import java.util.Map;

public abstract class PairMapFactory {

    public static Map toMap(
            Object k1, Object v1, Object k2, Object v2, Object k3, Object v3, Object k4, Object v4,
            Object k5, Object v5, Object k6, Object v6, Object k7, Object v7) {

        // Entries keep argument order, so k1 sits at index zero and k7 at index six. Null keys or
        // values are wrapped as given.
        Map.Entry[] entries = new Map.Entry[]{
                new AbstractMap.SimpleEntry<>(k1, v1), new AbstractMap.SimpleEntry<>(k2, v2),
                new AbstractMap.SimpleEntry<>(k3, v3), new AbstractMap.SimpleEntry<>(k4, v4),
                new AbstractMap.SimpleEntry<>(k5, v5), new AbstractMap.SimpleEntry<>(k6, v6),
                new AbstractMap.SimpleEntry<>(k7, v7)
        };
        return EntryArrayMap.fromEntries(entries);
    }

}
