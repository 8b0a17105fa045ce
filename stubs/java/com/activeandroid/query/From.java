// Stand-in for ActiveAndroid (com.activeandroid), written for this project from its callers.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class From {
    private final Class<? extends Model> table;

    From(Class<? extends Model> table) {
        this.table = table;
    }

    public void execute() {
        Cache.clear(table);
    }
}
