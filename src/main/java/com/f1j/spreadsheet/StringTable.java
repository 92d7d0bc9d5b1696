/*
 * Sparse list of strings held as `StringEntry` items, where a null slot and an index past the end
 * both read as null. `setString` creates or updates an entry for non-null text, and clears the
 * slot and shrinks the table for null. `copyCyclic` fills a span by repeating a run of strings
 * from another table or from this one.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;

class StringTable extends ObjArrayList {
    public Obj clone(CopyInfo info) throws F1Exception {
        ObjArrayList table = new StringTable();
        table.copy(this, info);
        return table;
    }

    // Fills first..last with the source strings starting at sourceStart, repeating every sourceCount entries.
    void copyCyclic(int first, int last, StringTable source, int sourceStart, int sourceCount) throws F1Exception {
        int count = last - first + 1;
        int sourceSize = source.size;
        if (sourceStart >= sourceSize) {
            this.clearRange(first, count);
        } else {
            // When the fill is exactly one source run that passes the end of the source, the run is
            // shortened and trailing targets are cleared after the copy.
            int overflow = 0;
            if (count == sourceCount) {
                int sourceEnd = sourceStart + sourceCount - 1;
                // For example, `sourceSize` 5, `sourceStart` 3 and `sourceCount` 4 give
                // `sourceEnd` 6 and `overflow` 1, so `last` drops by 1 and `sourceCount` becomes
                // 3.
                overflow = sourceEnd - sourceSize;
                if (overflow > 0) {
                    last -= overflow;
                    sourceCount -= overflow;
                }
            }

            // When a copy within this table moves entries to a lower start that overlaps the
            // source, ascending order reads each source entry before it is overwritten. All other
            // cases run descending.
            if (this == source && first < sourceStart && last >= sourceStart) {
                for (int i = first; i <= last; ++i) {
                    this.setString(i, source.endUpdate(sourceStart + (i - first) % sourceCount));
                }

            } else {
                for (int i = last; i >= first; --i) {
                    this.setString(i, source.endUpdate(sourceStart + (i - first) % sourceCount));
                }

            }

            if (overflow > 0) {
                this.clearRange(last + 1, overflow);
            }
        }
    }

    /**
     * Returns the text at `index`, or null past the end or for an empty slot.
     */
    String endUpdate(int index) {
        StringEntry entry = (StringEntry) (index >= this.size ? null : this.items[index]);
        return entry == null ? null : entry.text;
    }

    /**
     * Any `OutOfMemoryError` is caught: the table is shrunk and the call returns normally without
     * storing the text.
     */
    void setString(int index, String text) throws F1Exception {
        try {
            if (text != null) {
                this.ensureSize(index + 1);
                StringEntry entry = (StringEntry) (index >= this.size ? null : this.items[index]);
                if (entry == null) {
                    StringEntry created;
                    entry = created = new StringEntry();
                    this.items[index] = created;
                }

                entry.setText(text);
                return;
            }

            // Null text removes the entry at `index` and then shrinks the table.
            this.clearRange(index, 1);
            this.shrink();
        } catch (OutOfMemoryError e) {
            this.shrink();
        }

    }
}
