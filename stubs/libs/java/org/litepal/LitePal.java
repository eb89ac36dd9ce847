// Stand-in for LitePal (org.litepal.LitePal): entry point of queries on the object store.
package org.litepal;

public class LitePal {

    /**
     * conditions[0] is the WHERE clause as written by the caller (may hold ? placeholders),
     * the rest are its arguments. No conditions means every row.
     */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }
}
