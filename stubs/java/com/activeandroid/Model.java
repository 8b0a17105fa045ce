// Stand-in for ActiveAndroid (com.activeandroid), written for this project from its callers.
// Rows live in memory, one list per table (see Cache).
package com.activeandroid;

public abstract class Model {
    private Long id;

    public final Long getId() {
        return id;
    }

    public final Long save() {
        if (id == null) {
            id = Cache.add(this);
        }
        return id;
    }

    public final void delete() {
        Cache.remove(this);
        id = null;
    }
}
