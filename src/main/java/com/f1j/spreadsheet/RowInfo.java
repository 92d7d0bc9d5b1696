/*
 * Stores one row's or column's layout state: size, format, and hidden and outline flags, with
 * transient links to neighbouring entries. `XMLWriter` reads column widths from the `height` field
 * of objects returned by `getColInfo`, so `height` serves as the size along either axis.
 * `copyFrom` copies every field except the neighbour links. `copyFromInfo` does the same and may
 * swap the format through the source book's format table. `compareFormat` reports 0 when all
 * layout fields match.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

import java.io.Serializable;

public class RowInfo extends Obj implements Serializable {
    int index;
    int rowNumber;
    int height;
    CellFormat2 format;
    boolean customHeight;
    boolean heightSet;
    boolean outlineHidden;
    boolean hidden;
    byte outlineLevel;
    transient RowInfo previousRow;
    transient RowInfo nextRow;

    RowInfo(int rowNumber, int height, boolean heightSet, CellFormat2 format) {
        this.rowNumber = rowNumber;
        this.initialize(height, heightSet, format);
    }

    RowInfo(RowInfo other) {
        this.copyFrom(other);
    }

    RowInfo(RowInfo other, CopyInfo info) throws F1Exception {
        this.copyFromInfo(other, info);
    }

    public RowInfo copyWithContext(CopyContext context) throws F1Exception {
        return new RowInfo(this, context);
    }

    /**
     * Returns 0 when every layout field matches and 1 otherwise, so it tests equality, not order.
     * `index`, `rowNumber` and the neighbour links are not compared, and `format` is compared by
     * reference.
     */
    int compareFormat(RowInfo other) {
        return this.height == other.height && this.format == other.format && this.customHeight == other.customHeight && this.heightSet == other.heightSet && this.outlineLevel == other.outlineLevel && this.outlineHidden == other.outlineHidden && this.hidden == other.hidden ? 0 : 1;
    }

    void copyFrom(RowInfo other) {
        this.index = other.index;
        this.rowNumber = other.rowNumber;
        this.height = other.height;
        this.format = other.format;
        this.customHeight = other.customHeight;
        this.heightSet = other.heightSet;
        this.outlineLevel = other.outlineLevel;
        this.outlineHidden = other.outlineHidden;
        this.hidden = other.hidden;
    }

    /**
     * The format is remapped only when the context is non-null and `isSameBook` is true; it is
     * then looked up or added through `fromBook`'s formats via `findOrAdd`.
     */
    public void copyFromInfo(RowInfo other, CopyInfo info) throws F1Exception {
        this.copyFrom(other);
        CopyContext context = (CopyContext) info;
        if (context != null && context.isSameBook()) {
            this.format = (CellFormat2) context.fromBook.formats.findOrAdd(this.format, context);
        }

    }

    /**
     * Clears the hidden flags and the outline level; `customHeight` is set to true whatever the
     * arguments.
     */
    void initialize(int height, boolean heightSet, CellFormat2 format) {
        this.height = height;
        this.heightSet = heightSet;
        this.customHeight = true;
        this.format = format;
        this.hidden = false;
        this.outlineHidden = false;
        this.outlineLevel = 0;
    }

    /**
     * A height of 0 marks the row hidden but keeps the stored height; a negative height leaves the
     * height as it was and the row not hidden. For example, height 0 after 300 leaves `height` at
     * 300 with `hidden` true.
     */
    void setHeightState(int height, boolean customHeight, boolean heightSet) {
        this.hidden = height == 0;
        if (height > 0) {
            this.height = height;
        }

        this.customHeight = customHeight;
        this.heightSet = heightSet;
    }

    public String toString() {
        return super.toString();
    }
}
