package com.dorbefen.locationmanager.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the log records that an upload sends.
 */
public class SQLQuery {
    private SQLQuery() {
    }

    /** The query for the whole log, oldest first. */
    public static SQLQuery create() {
        return new SQLQuery();
    }

    /** Picks from the records, which are given oldest first. */
    public <T> List<T> select(List<T> records) {
        // Returns a new list of all records in the given order, separate from the one passed in.
        return new ArrayList<>(records);
    }
}
