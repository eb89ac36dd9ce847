// Stand-in for LitePal (org.litepal.FluentQuery): a query built by LitePal.where(...).
package org.litepal;

import java.util.Arrays;
import java.util.List;

public class FluentQuery {

    private final String where;
    private final String[] args;

    FluentQuery(String... conditions) {
        if (conditions == null || conditions.length == 0) {
            where = null;
            args = new String[0];
        } else {
            where = conditions[0];
            args = Arrays.copyOfRange(conditions, 1, conditions.length);
        }
    }

    /** The first matching object (lowest id), or null when none matches. */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = LitePalStore.find(modelClass, where, args, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /** All matching objects in id order; an empty list when none matches. */
    public <T> List<T> find(Class<T> modelClass) {
        return LitePalStore.find(modelClass, where, args, 0);
    }

    public int count(Class<?> modelClass) {
        return LitePalStore.count(modelClass, where, args);
    }
}
