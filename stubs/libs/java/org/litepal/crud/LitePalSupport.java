// Stand-in for LitePal (org.litepal.crud.LitePalSupport): base class of the stored models; keeps
// the row id and saves the object's fields through the object store.
package org.litepal.crud;

import android.util.Log;

import org.litepal.LitePalStore;

import java.util.Arrays;

public class LitePalSupport {

    /** Row id: 0 until the object is saved or when it was not loaded from the store. */
    private long id;

    /** Inserts a new object, updates one that was saved or loaded before. */
    public boolean save() {
        try {
            if (id > 0 && LitePalStore.update(this, "\"id\" = ?", new String[]{String.valueOf(id)}) > 0) {
                return true;
            }
            id = LitePalStore.insert(this);
            return id > 0;
        } catch (RuntimeException e) {
            Log.e("LitePal", "save " + getClass().getSimpleName() + " failed", e);
            return false;
        }
    }

    /**
     * conditions[0] is a WHERE clause, the rest its arguments. Updates the matching rows with this
     * object's values (this object takes the first one's id); inserts it when none matches.
     */
    public boolean saveOrUpdate(String... conditions) {
        if (conditions == null || conditions.length == 0) {
            return save();
        }
        try {
            id = LitePalStore.saveOrUpdate(this, conditions[0],
                    Arrays.copyOfRange(conditions, 1, conditions.length));
            return id > 0;
        } catch (RuntimeException e) {
            Log.e("LitePal", "saveOrUpdate " + getClass().getSimpleName() + " failed", e);
            return false;
        }
    }
}
