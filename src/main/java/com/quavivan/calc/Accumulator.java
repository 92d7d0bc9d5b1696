/*
 * Folds values into two running sums, OR-ed flags and a count, where text is parsed through
 * ComplexNumbers into three numbers. attach binds an evaluation context and hands this accumulator
 * to accumulateCells. result packs the sums and flags into a 1x3 grid and formats that back into
 * the target through ComplexNumbers, or sets the first recorded error instead. resetState clears
 * the running state between uses.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;

class Accumulator extends AggregateBase {
    double sum;
    double sumSecond;
    int flags;
    int count;
    EvalContext context;
    short error;
    Operand tempValues = new Operand(null, null);

    void accumulateRef(EvalContext ctx, Operand value) {
        // Type 1 adds to sum only; type 2 is parsed, and the three cells of its first row add to
        // sum and sumSecond and OR into flags; type 4 records its own code; any other type, or
        // text that fails to parse, records 6.
        if (((FormatSample) value).type == 1) {
            this.sum += ((FormatSample) value).number;
            this.count++;
        } else if (((FormatSample) value).type == 2) {
            if (!ComplexNumbers.parse(ctx, value, this.tempValues)) {
                // Only the first error is kept, because every branch checks error == 0 before
                // setting it.
                if (this.error == 0) {
                    this.error = 6;
                }

            } else {
                FormatSample[] results = this.tempValues.grid.getRow(0);
                this.sum += ((FormatSample) results[0]).number;
                this.sumSecond += ((FormatSample) results[1]).number;
                // The cast to int drops any fraction before OR-ing; for example, 3.0 sets bits 0
                // and 1.
                this.flags |= (int) ((FormatSample) results[2]).number;
                this.count++;
            }
        } else if (((FormatSample) value).type == 4) {
            if (this.error == 0) {
                this.error = (short) ((int) ((FormatSample) value).number);
            }
        } else if (this.error == 0) {
            this.error = 6;
        }

    }

    /**
     * Same rules as accumulateRef, but parsing uses the context stored by attach, so attach must
     * run before any value arrives here.
     */
    void accumulateValue(Group group, FormatSample value) {
        if (value.type == 1) {
            this.sum += value.number;
            this.count++;
        } else if (value.type == 2) {
            if (!ComplexNumbers.parse(this.context, value, this.tempValues)) {
                if (this.error == 0) {
                    this.error = 6;
                }

            } else {
                FormatSample[] results = this.tempValues.grid.getRow(0);
                this.sum += ((FormatSample) results[0]).number;
                this.sumSecond += ((FormatSample) results[1]).number;
                this.flags |= (int) ((FormatSample) results[2]).number;
                ++this.count;
            }
        } else if (value.type == 4) {
            if (this.error == 0) {
                this.error = (short) ((int) value.number);
            }
        } else if (this.error == 0) {
            this.error = 6;
        }

    }

    void attach(EvalContext sourceData, int columns, int rows) {
        this.context = sourceData;
        // tempValues gets the context and group before accumulateCells runs, so values parsed
        // during accumulation already see them.
        this.tempValues.context = this.context;
        this.tempValues.group = this.context.engine.recalcLock;
        this.context.accumulateCells(this, columns, rows, false);
    }

    void result(Operand ctx) {
        // An error already held by ctx (type 4) is left in place; otherwise a recorded error takes
        // precedence over the sums.
        if (((FormatSample) ctx).type != 4) {
            if (this.error != 0) {
                ctx.setError(this.error);
            } else {
                // partial results are passed on as a 1x3 array: sum, second sum, flags
                FormatSample[] results = this.tempValues.createGrid(1, 3).getRow(0);
                results[0].type = 1;
                results[0].number = this.sum;
                results[1].type = 1;
                results[1].number = this.sumSecond;
                results[2].type = 1;
                results[2].number = (double) this.flags;
                ComplexNumbers.format(ctx, this.tempValues, this.context);
            }
        }
    }

    /**
     * Clears the sums, flags, count and the first-error latch so that the next run starts from
     * zero.
     */
    void resetState() {
        this.sum = (double) 0.0F;
        this.sumSecond = (double) 0.0F;
        this.flags = 0;
        this.count = 0;
        this.error = 0;
    }
}
