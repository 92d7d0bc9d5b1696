/*
 * Counts data values into bins whose bounds come from the second argument. evaluate collects the
 * bounds and widens their grid to four rows of binCount + 1 cells: counts, sorted bounds, original
 * bounds and results. It then sorts the bounds ascending and scans the data. accumulate places
 * each value in its bin, and result maps the counts back to the bounds' original order and returns
 * them as one column.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

// FREQUENCY: counts the values falling into each bin; the extra last slot
// counts the values above every bound
class FrequencyFunction extends NumericAggregate {
    Operand dataRange, binRange;
    ValueCollector binCounter = new ValueCollector();
    FormatSample[] counts, upperBounds, originalBounds, results;
    int count;
    int binCount;

    public void evaluate(EvalContext cx, Operand[] args, int funcLoc) {
        this.dataRange = args[funcLoc];
        this.binRange = args[funcLoc + 1];
        // Bounds must be a range or an array; anything else leaves error 3 on the data operand.
        if (!this.binRange.isArea() && !this.binRange.isArray()) {
            this.dataRange.setError((short)3);
            return;
        }
        this.binCounter.evaluate(cx, args, funcLoc + 1, 1);
        this.binCount = this.binRange.grid.getRows() * this.binRange.grid.getCols();
        // With no bounds nothing is accumulated and the data operand is left as it is.
        if (this.binCount > 0) {
            this.binRange.grid.resize(4, this.binCount + 1);
            this.counts = this.binRange.grid.getRow(0);
            this.upperBounds = this.binRange.grid.getRow(1);
            this.originalBounds = this.binRange.grid.getRow(2);
            this.results = this.binRange.grid.getRow(3);
            // Row 0 still holds the collected bounds at this point, so each is copied to rows 1
            // and 2 before row 0 is zeroed to serve as the counters.
            for (int j = 0; j < this.binCount; ++j) {
                this.upperBounds[j].number = this.counts[j].number;
                this.originalBounds[j].number = this.counts[j].number;
                this.counts[j].number = 0.0;
                this.results[j].number = 0.0;
            }
            this.counts[this.binCount].number = 0.0;
            this.results[this.binCount].number = 0.0;
            this.sortPrefix(this.binRange.grid.getRow(1), this.binCount, false);
            cx.accumulateNumeric(this, 1, funcLoc);
            return;
        }
    }

    void accumulate(double v) {
        ++this.count;
        int bin = 0;
        while (bin < this.binCount) {
            // The first sorted bound at or above v takes the value; e.g. bounds 1, 5, 10 put 7 in
            // bin 2 and 12 in the extra slot 3.
            if (v <= this.upperBounds[bin].number) {
                final FormatSample formatSample = this.counts[bin];
                formatSample.number += 1.0;
                break;
            }
            ++bin;
        }
        if (bin == this.binCount) {
            final FormatSample formatSample2 = this.counts[bin];
            formatSample2.number += 1.0;
        }
    }

    void result(Operand res) {
        if (res.type == 4) return;
        if (this.count <= 0) { res.setError((short) 6); return; }
        for (int i = 0; i < this.binCount; ++i) {        // put counts back in the original bin order
            // A counter is copied to the first original position holding the same bound, so with
            // duplicate bounds only that position gets a count; zero counters are skipped because
            // results already start at zero.
            if (this.counts[i].number <= 0.0) {
                continue;
            }
            final double target = this.upperBounds[i].number;
            for (int j = 0; j < this.binCount; ++j) {
                if (this.originalBounds[j].number == target) {
                    this.results[j].number = this.counts[i].number;
                    break;
                }
            }
        }
        this.results[this.binCount].number = this.counts[this.binCount].number;
        // The result has binCount + 1 rows and one column, with the count above every bound last.
        res.createGrid(this.binCount + 1, 1);
        for (int i = 0; i <= this.binCount; ++i) {
            final FormatSample formatSample = res.grid.getCell(i, 0);
            final double number = this.results[i].number;
            formatSample.type = 1;
            formatSample.number = number;
        }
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

    void resetState() { count = 0; }
}
