// Stand-in for ActiveAndroid (com.activeandroid), written for this project from its callers.
// The saved rows of each table, kept in memory for the life of the process.
package com.activeandroid;

import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Cache {
    /**
     * Rows live only in this in-process map; in ActiveAndroid, models are saved to SQLite and
     * Cache only caches them.
     */
    private static final Map<String, List<Model>> ROWS = new HashMap<>();
    private static long nextId = 1;

    private Cache() {
    }

    private static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    static synchronized long add(Model model) {
        String table = tableName(model.getClass());
        List<Model> rows = ROWS.get(table);
        if (rows == null) {
            rows = new ArrayList<>();
            ROWS.put(table, rows);
        }
        rows.add(model);
        return nextId++;
    }

    static synchronized void remove(Model model) {
        List<Model> rows = ROWS.get(tableName(model.getClass()));
        if (rows != null) {
            rows.remove(model);
        }
    }

    public static synchronized void clear(Class<?> type) {
        ROWS.remove(tableName(type));
    }
}
