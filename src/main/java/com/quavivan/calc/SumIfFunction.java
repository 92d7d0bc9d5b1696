/*
 * Finds the k-th smallest number in a range. evaluate reads k, lets the context feed each number
 * to accumulate, and then reads cell k - 1 of row 0 of the value operand's grid. For k up to five,
 * that row holds the k smallest values in ascending order. For larger k, every value is appended
 * and the row is shell-sorted ascending before the read.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

// SMALL: the k-th smallest value.  For k up to five the smallest values are
// kept sorted while scanning; otherwise all values are collected and sorted.
class SumIfFunction extends NumericAggregate {
    int k, capacity, count;
    FormatSample[] heap;
    Operand valueRange, kRange;

    public void evaluate(EvalContext cx, Operand[] args, int funcLoc) {
        this.valueRange = args[funcLoc];
        this.kRange = args[funcLoc + 1];
        // A k that cannot be made a number stops evaluation through propagateErrors; a k of zero
        // or below gives error 6.
        if (!this.kRange.toNumber(cx)) {
            cx.propagateErrors(2, funcLoc);
            return;
        }
        this.k = (int)this.kRange.number;
        if (this.k <= 0) {
            this.valueRange.setError((short)6);
            return;
        }
        this.capacity = this.valueRange.hasGrid() ? this.valueRange.grid.getRows() * this.valueRange.grid.getCols() : 0;
        cx.accumulateNumeric(this, 1, funcLoc);
        if (this.valueRange.type == 4) {
            return;
        }
        // Fewer numbers than k, including none, gives error 6.
        if (this.count < this.k) {
            this.valueRange.setError((short)6);
            return;
        }
        if (this.k > 5) {
            this.sortPrefix(this.valueRange.grid.getRow(0), this.count, false);
        }
        double kth = this.valueRange.grid.getCell(0, this.k - 1).number;
        this.valueRange.type = 1;
        this.valueRange.number = kth;
    }

    void accumulate(double v) {
        if (k <= 5) {
            if (++count == 1) {   // first number initializes the heap
                valueRange.createGrid(1, k);
                heap = valueRange.grid.getRow(0);
                heap[count -1].type = 1;
                heap[count -1].number = v;
                return;
            }
            // Once k values are kept, a value not below the largest kept one is dropped; otherwise
            // it overwrites the last slot and is swapped downward. E.g. k = 3 with 5, 2, 8, 1
            // gives 2, 5, 8, and then 1 replaces 8 and moves down to give 1, 2, 5.
            if (count > k && !(v < heap[k-1].number)) return;  // skip a value not below the largest kept
            int idx = (count <= k ? count : k) - 2;  // slot before the last kept one
            heap[idx + 1].type = 1;
            heap[idx + 1].number = v;
            for (; idx >= 0 && v < heap[idx].number; --idx) {   // move value to its slot
                FormatSample tmp = heap[idx];
                heap[idx] = heap[idx + 1];
                heap[idx + 1] = tmp;
            }
            return;
        }
        if (++count > capacity) {
            if (capacity == 0) valueRange.createGrid(0, 0);
            // The new capacity is about nine eighths of count, at least 4 and at most 1024 beyond
            // count; e.g. count 16 gives 9 * 2 = 18.
            int newCapacity = 9 * (count / 8);
            if (newCapacity < 4) newCapacity = 4;
            if (newCapacity - count > 1024) newCapacity = count + 1024;
            valueRange.grid.resize(1, newCapacity);
            capacity = newCapacity;
        }
        // This second resize sets exactly count columns, so the cell for the new value exists.
        valueRange.grid.resize(1, count);
        FormatSample cell = valueRange.grid.getCell(0, count-1);
        cell.type = 1;
        cell.number = v;
    }

    // shell sort of heap[0] to heap[len - 1], descending when the flag is set
    void sortPrefix(FormatSample[] heap, int len, boolean descending) {
        int gap = len;
        do {
            gap /= 2;
            for (int j = gap; j < len; ++j) {
                FormatSample tmp = heap[j];
                int pos = j;
                while ((heap[pos - gap].number > tmp.number) ^ descending) {
                    heap[pos] = heap[pos - gap];
                    pos -= gap;
                    if (pos < gap) break;
                }
                heap[pos] = tmp;
            }
        } while (gap > 1);
    }

    void result(Operand res) { }

    void resetState() { count = 0; }
}
