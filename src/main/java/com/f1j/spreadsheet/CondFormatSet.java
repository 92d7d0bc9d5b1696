/*
 * Groups conditional formats with border and shading style objects and a `hasFormats` flag.
 * `clone` and `copy` duplicate all of it, cloning each format through the copy context.
 * `matchesFormats` compares the first three entries against another array, treating empty formats
 * like absent ones. `markFormulasAsUsed` and `invalidate` walk every format to flag its formulas
 * or drop cached values.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.RectRegion;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

public class CondFormatSet extends Obj {
    boolean hasFormats;
    public Bounds borderStyles = new Bounds();
    public RectRegion shadingStyles = new RectRegion();
    ConditionalFormat[] formats;

    CondFormatSet() {
    }

    public Obj clone(CopyInfo info) throws F1Exception {
        CondFormatSet set = new CondFormatSet();
        set.copy(this, info);
        return set;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        CondFormatSet other = (CondFormatSet) obj;
        CopyContext context = (CopyContext) info;
        this.hasFormats = other.hasFormats;
        this.borderStyles.copyFrom(other.borderStyles);
        this.shadingStyles.copyFrom(other.shadingStyles);
        this.copyFormats(other.formats, context);
    }

    public void copyFormats(ConditionalFormat[] condFormats, CopyContext ctx) {
        // `condFormats` and each of its elements must be non-null, since every element is cloned;
        // the new array has the same length.
        this.formats = new ConditionalFormat[condFormats.length];

        for (int i = 0; i < condFormats.length; ++i) {
            this.formats[i] = (ConditionalFormat) condFormats[i].clone(ctx);
        }

    }

    /**
     * Only slots 0 to 2 are compared. A slot that is null or past the end of its array on one side
     * matches only when the other side's entry there is also absent or empty. For example, own [A]
     * matches [A, empty] but not [A, B] with B non-empty.
     */
    public boolean matchesFormats(ConditionalFormat[] condFormats) {
        for (int i = 0; i < 3; ++i) {
            ConditionalFormat format = i < condFormats.length ? condFormats[i] : null;
            ConditionalFormat own = i < this.formats.length ? this.formats[i] : null;
            if (format != null && own != null) {
                if (!format.sameAs(own)) {
                    return false;
                }
            } else if (format != null && !format.isEmpty() || own != null && !own.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the format at `index` with no check other than the array's own bounds.
     */
    public ConditionalFormat endUpdate(int index) {
        return this.formats[index];
    }

    public int getFormatCount() {
        return this.formats.length;
    }

    public void markFormulasAsUsed() {
        int count = this.formats.length;
        // Walks from the last format down to index 0.
        while (count-- > 0) {
            this.formats[count].setFormulasAsUsed();
        }

    }

    /**
     * Drops the values the formats' formulas computed, so they are evaluated again.
     */
    void invalidate() {
        for (int i = 0; i < this.formats.length; ++i) {
            this.formats[i].cachedValue = null;
            this.formats[i].cachedValue2 = null;
        }
    }

    public String toString() {
        return super.toString();
    }
}
