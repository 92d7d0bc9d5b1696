/*
 * Keeps a sorted set of distinct ints for a HeaderFooter owner: values holds them and count says
 * how many are in use. Every call of add, remove and clear notifies the owner through
 * applyToSheet(true), even when nothing changed; copyFrom does not notify.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.Obj;

public class HeaderFooterSection extends Obj
{
    HeaderFooter owner;
    int[] values;
    int count;

    HeaderFooterSection(final HeaderFooter owner) {
        this.owner = owner;
    }

    // Inserts the value in ascending order unless it is already present.
    public void add(final int value) {
        int i;
        // Finds the first slot not below value. Example: with 2, 5 and value 4, i is 1 and the new
        // array holds 2, 4, 5; adding 5 again leaves the array as it is.
        for (i = 0; i < this.count && this.values[i] < value; ++i) {}
        if (i == this.count || this.values[i] > value) {
            final int[] values = new int[this.count + 1];
            values[i] = value;
            if (i > 0) {
                System.arraycopy(this.values, 0, values, 0, i);
            }
            if (this.count > i) {
                System.arraycopy(this.values, i, values, i + 1, this.count - i);
            }
            this.values = values;
            ++this.count;
        }
        this.owner.applyToSheet(true);
    }

    public void clear() {
        this.values = null;
        this.count = 0;
        this.owner.applyToSheet(true);
    }

    public void copyFrom(final HeaderFooterSection headerFooterSection) {
        // Clones the other section's array so that later edits to either section do not affect the
        // other.
        this.values = ((headerFooterSection.values != null) ? ((int[])headerFooterSection.values.clone()) : null);
        this.count = headerFooterSection.count;
    }

    public void remove(final int value) {
        int i = 0;
        while (i < this.count) {
            if (this.values[i] == value) {
                if (this.count == 1) {
                    this.clear();
                    break;
                }
                // Shifts later values left within the same array, so values may be longer than
                // count afterwards; removing the only value goes through clear instead.
                System.arraycopy(this.values, i + 1, this.values, i, this.count - (i + 1));
                --this.count;
                break;
            }
            else {
                ++i;
            }
        }
        this.owner.applyToSheet(true);
    }

    public int ceiling(final int value) {
        int i;
        // Returns the smallest stored value at or above the argument, or -1: with 2, 4, 5,
        // ceiling(3) is 4 and ceiling(6) is -1.
        for (i = 0; i < this.count && this.values[i] < value; ++i) {}
        return (i < this.count) ? this.values[i] : -1;
    }
}
