/*
 * Wraps one string as an `Obj` so it can be stored in an `ObjArrayList` such as `StringTable`;
 * `clone` and `copy` share the text reference.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.Obj;

class StringEntry extends Obj {
    String text;

    public Obj clone(CopyInfo info) {
        StringEntry entry = new StringEntry();
        entry.copy(this, info);
        return entry;
    }

    public void copy(Obj obj, CopyInfo info) {
        this.setText(((StringEntry) obj).text);
    }

    void setText(String text) {
        this.text = text;
    }
}
