package com.quavivan.calc;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ListEntry;
import com.elrevia.util.Obj;

/**
 * Cached sheet information for an external book.
 */
class SheetName extends ListEntry {
    SheetName(String name) {
        this.name = name;
    }

    public Obj clone(CopyInfo ctx) throws F1Exception {
        // The clone is built from the name alone.
        return new SheetName(name);
    }

    String name;

    /**
     * See if two names should be considered the same.
     */
    public int compare(Obj obj) {
        SheetName name = (SheetName) obj;

        // Returns 1 when the names differ ignoring case, 0 when they are the same.
        if (!this.name.equalsIgnoreCase(name.name)) {
            return 1;
        }
        return 0;
    }

    /**
     * Copy the internals of another name.
     */
    public void copy(Obj obj, CopyInfo ctx) throws F1Exception {
        name = ((SheetName) obj).name;
    }

    void setName(String name) {
        this.name = name;
    }
}
