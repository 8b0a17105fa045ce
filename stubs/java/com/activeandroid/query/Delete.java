// Stand-in for ActiveAndroid (com.activeandroid), written for this project from its callers.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
