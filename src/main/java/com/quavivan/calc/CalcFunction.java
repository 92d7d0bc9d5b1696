/*
 * Evaluates a group of spreadsheet formula functions chosen by a small opcode stored in each
 * instance, and writes each result back into the first argument's operand, either as its type and
 * number or as its grid for array results. The constructor creates one instance per function ID,
 * with its opcode and flags. The single-value evaluate computes matrix transpose, determinant,
 * inverse and product, a symmetrically trimmed average and percentiles itself. It hands its other
 * opcodes to helper objects that it creates lazily on the EvalContext and then reuses. The
 * value-list evaluate fits linear or exponential least-squares models through an in-place singular
 * value decomposition, predicts from them by calling itself with a switched opcode, and computes
 * rank, range probability, mode, median and percent rank, besides further delegations; private
 * helpers do Gauss-Jordan inversion, the decomposition and the least-squares projection directly
 * on CellGrid cells.
 */
package com.quavivan.calc;

import com.elrevia.util.CellGrid;
import com.elrevia.util.FormatSample;
import com.f1j.math.Numeric;

/**
 * Each instance serves one function ID. The opcode field is the only state an instance adds, and
 * the prediction case overwrites it while it runs a nested fit, then restores it.
 */
public class CalcFunction extends FormulaFunction {

    /** Sub-function identifier dispatched within the two evaluate methods. */
    byte opcode;

    /** Registers the functions handled by this class. */
    CalcFunction() {
        // Each statement builds one instance that pairs a function ID with the opcode the evaluate
        // switches read, then sets its flags. Opcode values repeat across IDs, for example 1 with
        // ID 315 and with ID 50, because each of the two evaluate methods numbers its own cases
        // from 0. An ID's opcode therefore has to match the switch that serves it.
        new CalcFunction((short) 49, (byte) 0).flags = 4128;
        new CalcFunction((short) 311, (byte) 0).flags = 4128;
        new CalcFunction((short) 315, (byte) 1).flags = 4128;
        new CalcFunction((short) 309, (byte) 2).flags = 4128;
        new CalcFunction((short) 314, (byte) 3).flags = 4128;
        new CalcFunction((short) 307, (byte) 4).flags = 4128;
        new CalcFunction((short) 308, (byte) 5).flags = 4128;
        new CalcFunction((short) 312, (byte) 6).flags = 4128;
        new CalcFunction((short) 313, (byte) 7).flags = 4128;
        new CalcFunction((short) 325, (byte) 8).flags = 4128;
        new CalcFunction((short) 326, (byte) 9).flags = 4128;
        new CalcFunction((short) 331, (byte) 10).flags = 4128;
        new CalcFunction((short) 328, (byte) 11).flags = 4128;
        // Opcodes need not follow the listing order: ID 329 takes opcode 21, which only the
        // value-list switch handles.
        new CalcFunction((short) 329, (byte) 21).flags = 4128;
        new CalcFunction((short) 327, (byte) 12).flags = 4128;
        new CalcFunction((short) 252, (byte) 13).flags = 4128;
        new CalcFunction((short) 50, (byte) 1).flags = 4128;
        new CalcFunction((short) 51, (byte) 2).flags = 4128;
        new CalcFunction((short) 52, (byte) 3).flags = 4128;
        new CalcFunction((short) 216, (byte) 4).flags = 4128;
        new CalcFunction((short) 317, (byte) 5).flags = 4128;
        new CalcFunction((short) 330, (byte) 6).flags = 4128;
        new CalcFunction((short) 319, (byte) 7).flags = 4128;
        new CalcFunction((short) 320, (byte) 8).flags = 4128;
        new CalcFunction((short) 322, (byte) 9).flags = 4128;
        new CalcFunction((short) 323, (byte) 10).flags = 4128;
        new CalcFunction((short) 227, (byte) 11).flags = 4128;
        // The instances for IDs 361 to 367 are held in locals because, unlike the others, they get
        // flags 4144 and also extraFlags 16; every other instance sets flags 4128 only.
        FormulaFunction maxA = new CalcFunction((short) 362, (byte) 12);
        maxA.flags = 4144;
        maxA.extraFlags = 16;
        FormulaFunction minA = new CalcFunction((short) 363, (byte) 13);
        minA.flags = 4144;
        minA.extraFlags = 16;
        new CalcFunction((short) 269, (byte) 14).flags = 4128;
        new CalcFunction((short) 318, (byte) 15).flags = 4128;
        FormulaFunction averageA = new CalcFunction((short) 361, (byte) 16);
        averageA.flags = 4144;
        averageA.extraFlags = 16;
        FormulaFunction stdevPA = new CalcFunction((short) 364, (byte) 17);
        stdevPA.flags = 4144;
        stdevPA.extraFlags = 16;
        FormulaFunction stdevA = new CalcFunction((short) 366, (byte) 18);
        stdevA.flags = 4144;
        stdevA.extraFlags = 16;
        FormulaFunction varPA = new CalcFunction((short) 365, (byte) 19);
        varPA.flags = 4144;
        varPA.extraFlags = 16;
        FormulaFunction varA = new CalcFunction((short) 367, (byte) 20);
        varA.flags = 4144;
        varA.extraFlags = 16;
        new CalcFunction((short) 83, (byte) 14).flags = 4128;
        new CalcFunction((short) 163, (byte) 15).flags = 4128;
        new CalcFunction((short) 164, (byte) 16).flags = 4128;
        new CalcFunction((short) 165, (byte) 17).flags = 4128;
        new CalcFunction((short) 303, (byte) 20).flags = 4128;
        new CalcFunction((short) 304, (byte) 19).flags = 4128;
        new CalcFunction((short) 305, (byte) 18).flags = 4128;
    }

    /**
     * The ID goes to the superclass. The opcode should be one the evaluate switches handle,
     * because an unknown opcode falls to a default that does nothing.
     */
    public CalcFunction(short functionID, byte opcode) {
        super(functionID);
        this.opcode = opcode;
    }

    /** Single-value dispatch. */
    public void evaluate(EvalContext context, Operand[] operands, int oi) {
        // The cases computed here write their result into operands[oi], so the first argument's
        // operand doubles as the return slot. oi is the index of the function's first argument,
        // and later arguments follow at oi + 1 and up.
        switch (opcode) {
        case 0: {
            // Opcodes 0 to 9, 13 and 18 to 20 pass all their arguments straight to a helper. Each
            // helper field stays null until it is first needed through this context, and the same
            // object then serves every later call through it, so anything a helper keeps carries
            // over between evaluations.
            if (context.interceptFn == null) {
                context.interceptFn = new InterceptFunction();
            }
            ((InterceptFunction) context.interceptFn).evaluate(context, operands, oi);
            return;
        }
        case 1: {
            if (context.linRegFn == null) {
                context.linRegFn = new LinearRegression();
            }
            ((LinearRegression) context.linRegFn).evaluate(context, operands, oi);
            return;
        }
        case 2: {
            if (context.forecastFn == null) {
                context.forecastFn = new ForecastFunction();
            }
            ((ForecastFunction) context.forecastFn).evaluate(context, operands, oi);
            return;
        }
        case 3: {
            if (context.trendFn == null) {
                context.trendFn = new TrendFunction();
            }
            ((TrendFunction) context.trendFn).evaluate(context, operands, oi);
            return;
        }
        // Opcodes 4 and 6 both go to the single RegressionSums object cached in the lookupFn
        // field.
        case 4:
        case 6: {
            if (context.lookupFn == null) {
                context.lookupFn = new RegressionSums();
            }
            ((RegressionSums) context.lookupFn).evaluate(context, operands, oi);
            return;
        }
        case 5: {
            if (context.probabilityFn == null) {
                context.probabilityFn = new ProbabilityFunction();
            }
            ((ProbabilityFunction) context.probabilityFn).evaluate(context, operands, oi);
            return;
        }
        case 7: {
            if (context.rankFn == null) {
                context.rankFn = new RankFunction();
            }
            ((RankFunction) context.rankFn).evaluate(context, operands, oi);
            return;
        }
        case 8: {
            if (context.conditionalFn == null) {
                context.conditionalFn = new ConditionalFunction();
            }
            ((ConditionalFunction) context.conditionalFn).evaluate(context, operands, oi);
            return;
        }
        case 9: {
            if (context.sumIfFn == null) {
                context.sumIfFn = new SumIfFunction();
            }
            ((SumIfFunction) context.sumIfFn).evaluate(context, operands, oi);
            return;
        }
        // Averages the values left after trimming both ends of the sorted data. The collector is
        // called with an argument count of 1, so only operands[oi] is gathered. The code then
        // reads the values from row 0 of that operand's grid and takes its column count as the
        // number of values.
        case 10: {
            if (context.valueCollector == null) {
                context.valueCollector = new ValueCollector();
            }
            Operand dataOp = operands[oi];      // complete sequence
            Operand trimOp = operands[oi + 1];  // fraction
            ((ValueCollector) context.valueCollector).evaluate(context, operands, oi, 1);
            // Type 4 is the error state, with the error code held in the number field. A
            // collection error is therefore left in place as the result.
            if (dataOp.type != 4) {
                if (trimOp.toNumber(context)) {
                    double fraction = trimOp.number;
                    int n = dataOp.grid.getCols();
                    // A fraction outside 0 to 1 fails with error 6 before anything is sorted.
                    if (fraction < 0.0 || fraction > 1.0) {
                        dataOp.setError((short) 6);
                    } else if (n > 0) {
                        // sort
                        FormulaFunction.shellSort(dataOp.grid.getRow(0), n, false);
                        // exclude edges: 0 <= fraction <= 1
                        int seLeft = (int) (fraction / 2.0 * n);
                        // seLeft values are dropped from each end: half the fraction is applied to
                        // each side, and the count is truncated. With n = 10 and fraction 0.25,
                        // seLeft = (int) 1.25 = 1 and seRight = 9, so indices 1 to 8 are averaged.
                        // The same count comes off both ends.
                        int seRight = n - seLeft;
                        // sum values in the subset
                        double sum = 0.0;
                        FormatSample[] row = dataOp.grid.getRow(0);
                        for (int ii = seLeft; ii < seRight; ii++) {
                            sum += row[ii].number;
                        }
                        // calculate average
                        int neeANZAHL = seRight - seLeft;
                        // If nothing remains, the result is error 2. For n = 2 and fraction 1,
                        // seLeft = 1 and seRight = 1, so no value is left to average.
                        if (neeANZAHL <= 0) {
                            dataOp.setError((short) 2);
                        } else {
                            dataOp.type = 1;
                            dataOp.number = sum / neeANZAHL;
                        }
                    } else {
                        // An empty collection also gives error 2.
                        dataOp.setError((short) 2);
                    }
                } else {
                    // A fraction that does not convert to a number hands the failure to the
                    // context's error propagation for the two arguments starting at oi.
                    context.propagateErrors(2, oi);
                }
                return;
            }
            if (dataOp.type != 4) {
                dataOp.setError((short) 6);
                return;
            }
            break;
        }
        // The collector is created here because evaluatePercentile casts the cached field without
        // checking it for null.
        case 11: {
            if (context.valueCollector == null) {
                context.valueCollector = new ValueCollector();
            }
            evaluatePercentile(context, operands, oi);
            return;
        }
        case 12: {
            if (context.valueCollector == null) {
                context.valueCollector = new ValueCollector();
            }
            // The second argument is truncated and multiplied by 0.25 before the shared percentile
            // code runs. So 3 becomes 0.75 and 2.9 becomes 0.5. Floor turns −0.5 into −1, which
            // gives −0.25, and 5 gives 1.25; the percentile code rejects both with error 6.
            Operand target = operands[oi + 1];
            if (target.toNumber(context)) {
                target.number = Math.floor(target.number) * 0.25;
                evaluatePercentile(context, operands, oi);
            } else {
                context.propagateErrors(2, oi);
            }
            return;
        }
        case 13: {
            if (context.frequencyFn == null) {
                context.frequencyFn = new FrequencyFunction();
            }
            ((FrequencyFunction) context.frequencyFn).evaluate(context, operands, oi);
            return;
        }
        case 14: {
            // transpose
            Operand operand1 = operands[oi];
            // Only grid operands are transposed. Any other operand falls to the break and is left
            // unchanged.
            if (operand1.hasGrid()) {
                // the result is the operand's own grid, so a reference turns into an array
                operand1.type = Operand.ARRAY;
                // swap rows and columns
                CellGrid matrix = operand1.grid;
                int rows = matrix.getRows();
                int cols = matrix.getCols();
                // The grid becomes cols rows by rows columns before the swap. The loops below read
                // rows and columns up to maxindex − 1, so they depend on the resized grid exposing
                // that many cells in both directions.
                matrix.resize(cols, rows);
                // swap indices
                int maxindex, minindex;
                // Example for a 2×3 input: the swaps exchange (0,1) with (1,0), (0,2) with (2,0)
                // and (1,2) with (2,1). This leaves the rows a00 a10, a01 a11 and a02 a12.
                if (cols > rows) {
                    maxindex = cols;
                    minindex = rows;
                } else {
                    maxindex = rows;
                    minindex = cols;
                }
                // go through the matrix
                for (int i = 0; i < minindex; i++) {
                    // get row
                    FormatSample[] row = matrix.getRow(i);
                    // swap with the column
                    for (int j = i + 1; j < maxindex; j++) {
                        // Only j > i is visited, so each mirrored pair is exchanged exactly once
                        // and never swapped back.
                        FormatSample sw = row[j];
                        FormatSample[] row2 = matrix.getRow(j);
                        row[j] = row2[i];
                        row2[i] = sw;
                    }
                }
                return;
            }
            break;
        }
        case 15: {
            // determinant
            Operand operand1 = operands[oi];
            if (operand1.hasGrid()) {
                // matrix must be quadratic
                int cols = operand1.grid.getCols();
                int rows = operand1.grid.getRows();
                // A non-square grid fails with error 3 before any cell is inspected.
                if (rows != cols) {
                    operand1.setError((short) 3);
                    return;
                }
                // all elements must be numeric
                for (int r = 0; r < rows; r++) {
                    FormatSample[] row = operand1.grid.getRow(r);
                    for (int c = 0; c < cols; c++) {
                        // The first non-numeric cell decides the result. An error cell (type 4)
                        // passes on its own code, taken from its number field; any other type
                        // gives error 3.
                        if (row[c].type != 1) {
                            if (row[c].type != 4) {
                                operand1.setError((short) 3);
                                return;
                            }
                            operand1.setError((short) (int) row[c].number);
                            return;
                        }
                    }
                }
                // calculate determinant
                double eps = 1e-12;
                // Mode −2 asks invertMatrix for the determinant only. The square-shape check
                // passes for any negative mode, no solution is written, and the final rearranging
                // step is skipped. The elimination still overwrites the grid's values, but the
                // operand turns into a plain number right after. If any pivot's magnitude is below
                // 1e-12, the result is exactly 0.
                double det = invertMatrix(context, operand1.grid, null, eps, -2);
                operand1.type = 1;
                operand1.number = det;
                return;
            }
            break;
        }
        case 16: {
            // inverse
            Operand operand1 = operands[oi];
            if (operand1.hasGrid()) {
                // The operand becomes an array before validation, so every error below is
                // delivered as a 1×1 array holding the error, not as a plain error value.
                operand1.type = Operand.ARRAY;
                // matrix must be quadratic
                int cols = operand1.grid.getCols();
                int rows = operand1.grid.getRows();
                if (rows != cols) {
                    operand1.setError((short) 3);
                    return;
                }
                // all elements must be numeric
                for (int r = 0; r < rows; r++) {
                    FormatSample[] row = operand1.grid.getRow(r);
                    for (int c = 0; c < cols; c++) {
                        if (row[c].type != 1) {
                            if (row[c].type != 4) {
                                operand1.createGrid(1, 1);
                                operand1.grid.getCell(0, 0).setError((short) 3);
                                return;
                            }
                            short error = (short) (int) row[c].number;
                            operand1.createGrid(1, 1);
                            operand1.grid.getCell(0, 0).setError((short) error);
                            return;
                        }
                    }
                }
                // calculate inverse matrix
                double eps = 1e-12;
                // Mode −1 inverts in place. After elimination, invertMatrix undoes the pivot
                // permutation, leaving the inverse in the grid; the falling-through break then
                // returns it. The returned determinant is used only to detect singularity.
                double det = invertMatrix(context, operand1.grid, null, eps, -1);
                // invertMatrix returns 0 both for an exactly singular matrix and when a pivot
                // falls below eps, so a nearly singular matrix also gets error 6. The partly
                // reduced grid is then replaced by the 1×1 error grid.
                if (det == 0.0) {
                    // matrix is singular (determinant = 0)
                    operand1.createGrid(1, 1);
                    operand1.grid.getCell(0, 0).setError((short) 6);
                    return;
                }
            }
            break;
        }
        case 17: {
            // multiply
            Operand operand1 = operands[oi];
            Operand operand2 = operands[oi + 1];
            // Both arguments must be grids; otherwise the context propagates the argument errors.
            // The product is built in the first operand's own grid.
            if (operand1.hasGrid() && operand2.hasGrid()) {
                operand1.type = Operand.ARRAY;
                // the number of columns of the first matrix must match the number of rows of the second
                CellGrid mat1 = operand1.grid;
                int rows1 = mat1.getRows();
                int cols1 = mat1.getCols();
                CellGrid mat2 = operand2.grid;
                // The inner dimensions must agree. For a 2×3 times 3×4 product, cols1 = 3 matches
                // the second matrix's 3 rows, and the result becomes 2×4.
                if (cols1 != mat2.getRows()) {
                    operand1.createGrid(1, 1);
                    operand1.grid.getCell(0, 0).setError((short) 3);
                    return;
                }
                int cols2 = mat2.getCols();
                // extend first grid to accommodate additional row of values
                mat1.resize(rows1 + 1, cols2);
                mat1.resize(rows1, cols2);
                FormatSample[] calculated = mat1.getRow(rows1);
                // The scratch cells are made numeric once; after that only their number is
                // rewritten for each row.
                for (int i = 0; i < cols2; i++) {
                    FormatSample cell = calculated[i];
                    cell.type = 1;
                    cell.number = 0.0;
                }
                // all elements must be numeric
                for (int r = 0; r < cols1; r++) {
                    // The whole second matrix is checked before any row is multiplied, so an error
                    // there takes precedence over one in the first matrix.
                    FormatSample[] row = mat2.getRow(r);
                    for (int c = 0; c < cols2; c++) {
                        if (row[c].type != 1) {
                            if (row[c].type != 4) {
                                operand1.createGrid(1, 1);
                                operand1.grid.getCell(0, 0).setError((short) 3);
                                return;
                            }
                            short error = (short) (int) row[c].number;
                            operand1.createGrid(1, 1);
                            operand1.grid.getCell(0, 0).setError((short) error);
                            return;
                        }
                    }
                }
                // Each row of the first matrix is checked just before its own product is computed.
                // An error in a later row discards the rows already multiplied, because the grid
                // is replaced by a 1×1 error grid.
                for (int r = 0; r < rows1; r++) {
                    FormatSample[] row = mat1.getRow(r);
                    // evaluate row
                    for (int c = 0; c < cols1; c++) {
                        if (row[c].type != 1) {
                            if (row[c].type != 4) {
                                operand1.createGrid(1, 1);
                                operand1.grid.getCell(0, 0).setError((short) 3);
                                return;
                            }
                            short error = (short) (int) row[c].number;
                            operand1.createGrid(1, 1);
                            operand1.grid.getCell(0, 0).setError((short) error);
                            return;
                        }
                    }
                    // multiply and store the result in the new row
                    for (int c = 0; c < cols2; c++) {
                        // Products go to the scratch row first because every result column still
                        // needs all of the row's earlier values. Writing straight into row[c]
                        // would feed changed values into later columns. Example: the row (1, 2)
                        // times [[3, 4], [5, 6]] gives 1·3 + 2·5 = 13 and 1·4 + 2·6 = 16.
                        double sum = 0.0;
                        for (int i = 0; i < cols1; i++) {
                            sum += row[i].number * mat2.getCell(i, c).number;
                        }
                        calculated[c].number = sum;
                    }
                    // copy new row contents to the original row
                    for (int i = 0; i < cols2; i++) {
                        row[i].number = calculated[i].number;
                    }
                }
                return;
            }
            context.propagateErrors(2, oi);
            return;
        }
        case 18: {
            if (context.sumX2PY2Fn == null) {
                context.sumX2PY2Fn = new SumX2PY2Function();
            }
            ((SumX2PY2Function) context.sumX2PY2Fn).evaluate(context, operands, oi);
            return;
        }
        case 19: {
            if (context.sumX2MY2Fn == null) {
                context.sumX2MY2Fn = new SumX2MY2Function();
            }
            ((SumX2MY2Function) context.sumX2MY2Fn).evaluate(context, operands, oi);
            return;
        }
        case 20: {
            if (context.sumXMY2Fn == null) {
                context.sumXMY2Fn = new SumXMY2Function();
            }
            ((SumXMY2Function) context.sumXMY2Fn).evaluate(context, operands, oi);
            return;
        }
        // An unknown opcode does nothing, and the operand stays as it was.
        default:
            break;
        }
    }

    /** Value-list dispatch. */
    public void evaluate(EvalContext context, Operand[] operands, int oi, int argCount) {
        // argCount tells which of the arguments from oi were actually given. Operands past it may
        // still be read, but their values are used only where argCount says they were supplied.
        // The logarithmic flag is set by the cases that fall through into the linear code, so the
        // log and linear variants share one body.
        boolean logarithmic = false;
        switch (opcode) {
        // Case 2 has no break: it sets logarithmic and continues into case 0. That runs the same
        // fit on ln(y) and exponentiates the coefficients at the end.
        case 2:
            logarithmic = true;
        case 0: {
            // least-squares fit, optionally with statistics
            Operand yOp = operands[oi];
            Operand xOp = operands[oi + 1];
            Operand constOp = operands[oi + 2];
            Operand statsOp = operands[oi + 3];
            // y must be a grid. Any other first operand falls to the break and is left unchanged.
            if (yOp.hasGrid()) {
                // the fit is left in the operand's own grid, so a reference turns into an array
                yOp.type = Operand.ARRAY;
                // Each optional flag that is given must pass toBoolean for the fit to run. If one
                // fails, the method returns with the operand marked as an array and its values
                // untouched. The flags are read later from their number fields.
                if ((argCount < 3 || constOp.toBoolean(context))
                        && (argCount < 4 || statsOp.toBoolean(context))) {
                    CellGrid yGrid = yOp.grid;
                    int yRows = yGrid.getRows();
                    int yCols = yGrid.getCols();
                    // The three rows are as wide as all the y values. Row 0 receives the flattened
                    // values, row 2 becomes their home after the swap, and rows 0 and 1 later
                    // serve projectOntoBasis for the coefficients and the basis coordinates.
                    yGrid.resize(3, yCols * yRows);
                    int count;
                    // count is the number of observations along the first dimension: the row count
                    // for a column or a grid, and the column count for a single row. For a grid it
                    // is multiplied by yCols further down so that it covers every value.
                    if (yRows > 1) {
                        count = yRows;
                        yGrid.resize(3, yCols * count);
                        // flatten the y values column by column into row 0
                        FormatSample[] flat = yGrid.getRow(0);
                        // The cell at (r, c) goes to index c + r·yCols, so the values land in
                        // row-major order: a 2×2 grid a b / c d becomes a b c d. For r = 0 each
                        // cell is copied onto itself.
                        for (int c = 0; c < yCols; c++) {
                            for (int r = 0; r < count; r++) {
                                flat[c + r * yCols].assignFrom(yGrid.getCell(r, c));
                            }
                        }
                    } else {
                        count = yCols;
                    }
                    // keep the y values in row 2
                    FormatSample[] swapRow = yGrid.cells[0];
                    // Swapping the row arrays, rather than copying cells, moves the y values to
                    // row 2 and frees row 0 for the coefficients.
                    yGrid.cells[0] = yGrid.cells[2];
                    yGrid.cells[2] = swapRow;
                    int xCols;
                    // When x is absent or of type 0, the fit uses the sequence 1, 2, 3, … as a
                    // single variable in one column.
                    if (argCount < 2 || xOp.type == 0) {
                        // default x values 1, 2, 3, ...
                        xCols = 1;
                        // The grid has count·yCols rows. When y is a single row, the fit below
                        // uses only the first count of them.
                        xOp.createGrid(count * yCols, 1);
                        FormatSample[][] xCells = xOp.grid.cells;
                        for (int n = count * yCols; n > 0; n--) {
                            FormatSample cell = xCells[n - 1][0];
                            double value = n;
                            cell.type = 1;
                            cell.number = value;
                        }
                    } else {
                        // A supplied x that is not a grid gives a 1×1 error-3 result.
                        if (!xOp.hasGrid()) {
                            yOp.createGrid(1, 1);
                            yOp.grid.getCell(0, 0).setError((short) 3);
                            return;
                        }
                        CellGrid xInput = xOp.grid;
                        int xRows = xInput.getRows();
                        xCols = xInput.getCols();
                        // The shape rules are as follows. A two-dimensional y needs an x with the
                        // same number of cells, a column y needs as many x rows, and a row y needs
                        // as many x columns; anything else gives error 4. For example, a column y
                        // of 5 rows accepts a 5×2 x as two variables.
                        if (yCols > 1 && yRows > 1 && xCols * xRows != yCols * yRows || yCols == 1 && yRows != xRows
                                || yRows == 1 && yCols != xCols) {
                            yOp.createGrid(1, 1);
                            yOp.grid.getCell(0, 0).setError((short) 4);
                            return;
                        }
                        // Flattening happens when y is two-dimensional and x has several columns,
                        // or when y and x are both single rows. x then becomes one variable in a
                        // single column, in row-major order.
                        if (yCols > 1 && yRows > 1 && xCols > 1 || yCols > 1 && yRows == 1 && xRows == 1) {
                            // flatten the x values into a single column
                            xInput.resize(xRows * xCols, 1);
                            // The walk goes from the last cell back to the first so that every
                            // source cell is read before anything is written over it. The target
                            // row c + r·xCols is never below r, and all higher rows have already
                            // been read; it equals r only for a self-copy.
                            for (int r = xRows - 1; r >= 0; r--) {
                                for (int c = xCols - 1; c >= 0; c--) {
                                    xInput.getCell(c + r * xCols, 0).assignFrom(xInput.getCell(r, c));
                                }
                            }
                            xCols = 1;
                        } else if (yRows == 1 && xRows > 1) {
                            // each x row is one variable: transpose so each row holds one observation
                            xInput.resize(xCols, xRows);
                            // This is the same diagonal swap as the transpose case. With 2
                            // variables over 4 observations, the 2×4 grid becomes 4×2, and xCols
                            // becomes 2, the number of variables.
                            int maxindex = Math.max(xRows, xCols);
                            int minindex = Math.min(xRows, xCols);
                            for (int i = 0; i < minindex; i++) {
                                FormatSample[] row = xInput.getRow(i);
                                for (int j = i + 1; j < maxindex; j++) {
                                    FormatSample sw = row[j];
                                    FormatSample[] row2 = xInput.getRow(j);
                                    row[j] = row2[i];
                                    row2[i] = sw;
                                }
                            }
                            xCols = xRows;
                        }
                    }
                    CellGrid xGrid = xOp.grid;
                    // For a two-dimensional y, count becomes the total number of values, matching
                    // the flattened y and x.
                    if (yRows > 1) {
                        count *= yCols;
                    }
                    // Without a third argument the fit includes a constant. Statistics need a
                    // fourth argument whose number is exactly 1.
                    boolean withConstant = argCount < 3 || constOp.number == 1.0;
                    boolean withStats = argCount >= 4 && statsOp.number == 1.0;
                    // The column of ones is appended last, which is why the constant ends up in
                    // the last coefficient position after the reversal below.
                    if (withConstant) {
                        // add a column of ones for the constant term
                        xGrid.resize(count, xCols + 1);
                        for (int r = 0; r < count; r++) {
                            FormatSample cell = xGrid.getCell(r, xCols);
                            cell.type = 1;
                            cell.number = 1.0;
                        }
                        xCols++;
                    }
                    // rows below the decomposition keep a copy of the x values
                    int copyOffset = count + xCols + 2;
                    // singularValues grows the grid to count + xCols + 2 rows: U, the singular
                    // values, V and a work row. The copy of x therefore starts just past them, at
                    // copyOffset. The grid is enlarged for the copy and shrunk back; the copy rows
                    // are read again for the statistics, after U has overwritten the x rows.
                    xGrid.resize(copyOffset + count, xCols);
                    xGrid.resize(count, xCols);
                    // Every observation is validated before the decomposition. A non-numeric y
                    // gives error 3, and in the logarithmic variant a y of 0 or below gives error
                    // 6 before ln is taken. A non-numeric x gives error 3.
                    for (int r = 0; r < count; r++) {
                        FormatSample y = yGrid.getCell(2, r);
                        if (y.type != 1) {
                            yOp.createGrid(1, 1);
                            yOp.grid.getCell(0, 0).setError((short) 3);
                            return;
                        }
                        if (logarithmic) {
                            if (y.number <= 0.0) {
                                yOp.createGrid(1, 1);
                                yOp.grid.getCell(0, 0).setError((short) 6);
                                return;
                            }
                            // ln replaces y in place, so the fit and every statistic below work on
                            // ln(y).
                            y.number = Math.log(y.number);
                        }
                        FormatSample[] xRow = xGrid.getRow(r);
                        FormatSample[] copyRow = xGrid.getRow(r + copyOffset);
                        for (int c = 0; c < xCols; c++) {
                            if (xRow[c].type != 1) {
                                yOp.createGrid(1, 1);
                                yOp.grid.getCell(0, 0).setError((short) 3);
                                return;
                            }
                            copyRow[c].assignFrom(xRow[c]);
                        }
                    }
                    // A nonzero return means the QR iteration did not converge, which gives error
                    // 6.
                    if (singularValues(xGrid) != 0) {
                        yOp.createGrid(1, 1);
                        yOp.grid.getCell(0, 0).setError((short) 6);
                        return;
                    }
                    // drop negligible singular values
                    double maxSingular = 0.0;
                    FormatSample[] singular = xGrid.getRow(count);
                    for (int c = 0; c < xCols; c++) {
                        double abs = Math.abs(singular[c].number);
                        if (abs > maxSingular) {
                            maxSingular = abs;
                        }
                    }
                    // Singular values below 1e-12 times the largest are zeroed, so
                    // projectOntoBasis and the covariance step skip them instead of dividing by
                    // almost nothing. With a largest value of 5, the cutoff is 5e-12.
                    double threshold = maxSingular * 1e-12;
                    for (int c = 0; c < xCols; c++) {
                        if (Math.abs(singular[c].number) < threshold) {
                            singular[c].number = 0.0;
                        }
                    }
                    // The coefficients come out in row 0 of yGrid in x column order, with the
                    // constant last when one was fitted.
                    projectOntoBasis(xGrid, yGrid);
                    if (!withStats) {
                        // Without statistics the result is a single row. A fit without a constant
                        // gets a trailing 0 in the constant slot.
                        if (!withConstant) {
                            xCols++;
                        }
                        // The row holds one slot per fitted coefficient, plus the added slot when
                        // no constant was fitted.
                        yGrid.resize(1, xCols);
                        if (!withConstant) {
                            FormatSample cell = yGrid.getCell(0, xCols - 1);
                            cell.type = 1;
                            cell.number = 0.0;
                        }
                        // reverse the coefficients, leaving the constant last
                        FormatSample[] coefficients = yGrid.getRow(0);
                        // The reversal swaps positions 0 to xCols − 2 only, so the last slot stays
                        // where it is: [b1, b2, c] becomes [b2, b1, c].
                        int lo = 0;
                        for (int hi = xCols - 2; lo < hi; hi--, lo++) {
                            FormatSample sw = coefficients[hi];
                            coefficients[hi] = coefficients[lo];
                            coefficients[lo] = sw;
                        }
                        // Every coefficient is exponentiated, including the trailing 0 of a fit
                        // without a constant, which thus becomes 1.
                        if (logarithmic) {
                            for (int c = 0; c < xCols; c++) {
                                FormatSample cell = yGrid.getCell(0, c);
                                cell.number = Math.exp(cell.number);
                            }
                        }
                        return;
                    }
                    // The statistics pass rebuilds each fitted value from the copy of x kept below
                    // the decomposition, because the x rows now hold U. The coefficients here are
                    // still in x column order.
                    double sumYFit = 0.0;
                    double sumFit = 0.0;
                    double sumY = 0.0;
                    double sumYSquares = 0.0;
                    double sumFitSquares = 0.0;
                    double sumResidSquares = 0.0;
                    FormatSample[] yValues = yGrid.getRow(2);
                    FormatSample[] coefficients = yGrid.getRow(0);
                    for (int r = 0; r < count; r++) {
                        double fit = 0.0;
                        double y = yValues[r].number;
                        FormatSample[] xRow = xGrid.getRow(copyOffset + r);
                        for (int c = 0; c < xCols; c++) {
                            fit += xRow[c].number * coefficients[c].number;
                        }
                        sumYFit += y * fit;
                        sumY += y;
                        sumYSquares += y * y;
                        sumFit += fit;
                        sumFitSquares += fit * fit;
                        double resid = y - fit;
                        sumResidSquares += resid * resid;
                    }
                    // The output has five rows, as wide as the coefficients. Row 0 holds the
                    // coefficients and row 1 their standard errors. Row 2 holds r² and the
                    // standard error of y, row 3 the F value and the degrees of freedom, and row 4
                    // the regression and residual sums of squares.
                    yGrid.resize(5, xCols);
                    // covariance matrix of the coefficients from V and W
                    int vOffset = count + 1;
                    for (int r = 0; r < xCols; r++) {
                        for (int c = 0; c <= r; c++) {
                            double cov = 0.0;
                            for (int k = 0; k < xCols; k++) {
                                if (singular[k].number != 0.0) {
                                    cov += xGrid.getCell(vOffset + r, k).number * xGrid.getCell(vOffset + c, k).number
                                            / (singular[k].number * singular[k].number);
                                }
                            }
                            FormatSample cell = xGrid.getCell(r, c);
                            xGrid.getCell(c, r).number = cov;
                            cell.number = cov;
                        }
                    }
                    // A single coefficient still needs column 1 for the standard error of y and
                    // the degrees of freedom.
                    if (xCols < 2) {
                        yGrid.resize(5, 2);
                    }
                    // Example: 10 observations, 2 coefficients and a residual sum of 8 give sqrt(8
                    // / 8) = 1.
                    double stdError = Math.sqrt(sumResidSquares / (count - xCols));
                    FormatSample stdErrorCell = yGrid.getCell(2, 1);
                    stdErrorCell.type = 1;
                    stdErrorCell.number = stdError;
                    for (int c = 0; c < xCols; c++) {
                        FormatSample seCell = yGrid.getCell(1, c);
                        // Each coefficient's standard error is the standard error of y scaled by
                        // the square root of its diagonal covariance entry.
                        double se = Math.sqrt(xGrid.getCell(c, c).number) * stdError;
                        seCell.type = 1;
                        seCell.number = se;
                    }
                    // The degrees of freedom are the observations minus the fitted coefficients,
                    // the constant included.
                    yGrid.getCell(3, 1).setNumber(count - xCols);
                    // The total sum of squares is centred on the mean of y when a constant was
                    // fitted, and uncentred otherwise.
                    double totalSquares = withConstant ? sumYSquares - sumY * sumY / count : sumYSquares;
                    // Example for y = 1, 2, 3 with a constant: 14 − 6²/3 = 2. The regression sum
                    // is the part of this total that the fit explains.
                    FormatSample regressionCell = yGrid.getCell(4, 0);
                    double regression = totalSquares - sumResidSquares;
                    regressionCell.type = 1;
                    regressionCell.number = regression;
                    FormatSample residualCell = yGrid.getCell(4, 1);
                    residualCell.type = 1;
                    residualCell.number = sumResidSquares;
                    // r² compares the residual sum with the total: a total of 2 and a residual of
                    // 0.5 give 0.75.
                    double rSquared = 1.0 - sumResidSquares / totalSquares;
                    FormatSample rSquaredCell = yGrid.getCell(2, 0);
                    rSquaredCell.type = 1;
                    rSquaredCell.number = rSquared;
                    // The F value divides r² by the model's degrees of freedom (the coefficients
                    // less the constant) and divides 1 − r² by the residual degrees of freedom.
                    // When r² is within 1e-12 of 1 that second quotient is near zero, so error 6
                    // is stored instead.
                    if (Math.abs(1.0 - rSquared) > 1e-12) {
                        FormatSample fCell = yGrid.getCell(3, 0);
                        double fValue = rSquared / (xCols - (withConstant ? 1 : 0)) / ((1.0 - rSquared) / (count - xCols));
                        fCell.type = 1;
                        fCell.number = fValue;
                    } else {
                        yGrid.getCell(3, 0).setError((short) 6);
                    }
                    // Without a constant, a 0 coefficient is appended for the constant slot, and
                    // its standard-error cell gets error 7.
                    if (!withConstant) {
                        xCols++;
                        yGrid.resize(5, xCols);
                        FormatSample cell = yGrid.getCell(0, xCols - 1);
                        cell.type = 1;
                        cell.number = 0.0;
                        yGrid.getCell(1, xCols - 1).setError((short) 7);
                    }
                    // reverse coefficients and their errors, leaving the constant last
                    FormatSample[] coefficientRow = yGrid.getRow(0);
                    FormatSample[] errorRow = yGrid.getRow(1);
                    // The coefficients and their errors are reversed together, so each error stays
                    // beside its coefficient.
                    int lo = 0;
                    for (int hi = xCols - 2; lo < hi; hi--, lo++) {
                        FormatSample sw = coefficientRow[hi];
                        coefficientRow[hi] = coefficientRow[lo];
                        coefficientRow[lo] = sw;
                        FormatSample sw2 = errorRow[hi];
                        errorRow[hi] = errorRow[lo];
                        errorRow[lo] = sw2;
                    }
                    // Only row 0 is exponentiated; the standard errors and statistics stay on the
                    // ln scale.
                    if (logarithmic) {
                        for (int c = 0; c < xCols; c++) {
                            FormatSample cell = yGrid.getCell(0, c);
                            cell.number = Math.exp(cell.number);
                        }
                    }
                    // Rows 2 to 4 hold values only in columns 0 and 1, so the cells to their right
                    // are filled with error 7.
                    for (int c = 2; c < xCols; c++) {
                        yGrid.getCell(2, c).setError((short) 7);
                        yGrid.getCell(3, c).setError((short) 7);
                        yGrid.getCell(4, c).setError((short) 7);
                    }
                    return;
                }
                // This is reached when a flag fails toBoolean; the operand is left as an array of
                // its own values.
                return;
            }
            break;
        }
        // Case 3 falls through into case 1 with logarithmic set, so it predicts from an
        // exponential fit.
        case 3:
            logarithmic = true;
        case 1: {
            // predicted values from a least-squares fit
            Operand yOp = operands[oi];
            Operand xOp = operands[oi + 1];
            Operand newXOp = operands[oi + 2];
            Operand constOp = operands[oi + 3];
            if (yOp.hasGrid()) {
                // The constant flag, when given, must pass toBoolean; otherwise the method returns
                // without changing anything.
                if (argCount < 4 || constOp.toBoolean(context)) {
                    CellGrid yGrid = yOp.grid;
                    int yRows = yGrid.getRows();
                    int yCols = yGrid.getCols();
                    int xRows = 0;
                    int xCols = 0;
                    // A supplied x that is not a grid leaves through the break with y untouched.
                    if (argCount >= 2 && xOp.type != 0) {
                        if (!xOp.hasGrid()) {
                            break;
                        }
                        xRows = xOp.grid.getRows();
                        xCols = xOp.grid.getCols();
                    }
                    CellGrid xGrid = xOp.grid;
                    // The default x numbers the y cells row by row from 1: a 2×3 y gets 1 2 3 / 4
                    // 5 6.
                    if (xRows == 0) {
                        // default x values 1, 2, 3, ...
                        xGrid = xOp.createGrid(yRows, yCols);
                        for (int r = 0; r < yRows; r++) {
                            FormatSample[] row = xGrid.getRow(r);
                            for (int c = 0; c < yCols; c++) {
                                FormatSample cell = row[c];
                                double value = r * yCols + c + 1;
                                cell.type = 1;
                                cell.number = value;
                            }
                        }
                        xRows = yRows;
                        xCols = yCols;
                    }
                    int newRows = 0;
                    int newCols = 0;
                    if (argCount >= 3 && newXOp.type != 0) {
                        if (!newXOp.hasGrid()) {
                            break;
                        }
                        newRows = newXOp.grid.getRows();
                        newCols = newXOp.grid.getCols();
                    }
                    // Without new x, predictions are made at the known x values, which are filled
                    // in with assignFrom.
                    if (newRows == 0) {
                        // new x values default to the known x values
                        CellGrid newGrid = newXOp.createGrid(xRows, xCols);
                        for (int r = 0; r < xRows; r++) {
                            FormatSample[] dst = newGrid.getRow(r);
                            FormatSample[] src = xGrid.getRow(r);
                            for (int c = 0; c < xCols; c++) {
                                dst[c].assignFrom(src[c]);
                            }
                        }
                        newRows = xRows;
                        newCols = xCols;
                    }
                    CellGrid newXGrid = newXOp.grid;
                    // The shape rules are as follows. A row y needs new x with as many rows as x,
                    // and x as wide as y. A column y needs new x as wide as x, and x as tall as y.
                    // A two-dimensional y needs x with the same number of cells. Any mismatch
                    // gives error 4.
                    if (yRows == 1 && (newRows != xRows || xCols != yCols) || yCols == 1 && (newCols != xCols || xRows != yRows)
                            || yRows > 1 && yCols > 1 && yCols * yRows != xCols * xRows) {
                        yOp.createGrid(1, 1);
                        yOp.grid.getCell(0, 0).setError((short) 4);
                        return;
                    }
                    // Every new x must be numeric; otherwise the result is a 1×1 error 6.
                    for (int r = 0; r < newRows; r++) {
                        FormatSample[] row = newXGrid.getRow(r);
                        for (int c = 0; c < newCols; c++) {
                            if (row[c].type != 1) {
                                yOp.createGrid(1, 1);
                                yOp.grid.getCell(0, 0).setError((short) 6);
                                return;
                            }
                        }
                    }
                    // reuse the new-x operand as the constant flag of the fit
                    newXOp.grid = null;
                    newXOp.clear();
                    if (argCount == 4) {
                        boolean constant = constOp.number != 0.0;
                        newXOp.type = 3;
                        newXOp.number = constant ? 1.0 : 0.0;
                        argCount = 3;
                    } else if (argCount == 3) {
                        argCount = 2;
                    }
                    // The fit runs through the value-list switch under opcode 0 or 2, and the
                    // field is restored afterwards. argCount is at most 3 here, so the fit never
                    // adds statistics and leaves a single row of coefficients in y's grid.
                    byte savedOpcode = opcode;
                    opcode = logarithmic ? (byte) 2 : (byte) 0;
                    evaluate(context, operands, oi, argCount);
                    opcode = savedOpcode;
                    // A failed fit leaves a 1×1 grid whose cell has type 4. Leaving through the
                    // break keeps that error as the result.
                    if (yOp.type != 4) {
                        if (yOp.isCell()) {
                            if (yOp.grid.getCell(0, 0).type == 4) {
                                break;
                            }
                        }
                        // The coefficient grid is parked in xOp, and yOp gets its output grid from
                        // createGrid. The output is one row for a row y, one column for a column
                        // y, and otherwise the new x's own shape.
                        CellGrid coefficientGrid = yOp.grid;
                        yOp.grid = xOp.grid;
                        xOp.grid = coefficientGrid;
                        int outRows = yRows == 1 ? 1 : newRows;
                        int outCols = yCols == 1 ? 1 : newCols;
                        CellGrid result = yOp.createGrid(outRows, outCols);
                        // A two-dimensional y was fitted against one flattened x, so its
                        // coefficients are just the slope at index 0 and the constant at index 1.
                        boolean singleX = yRows > 1 && yCols > 1;
                        FormatSample[] coefficients = coefficientGrid.getRow(0);
                        // last indexes the constant. Because the fit reversed the variable
                        // coefficients, variable k uses coefficients[last − (k + 1)]. With two
                        // variables and last = 2, variable 0 uses index 1 and variable 1 uses
                        // index 0.
                        int last = coefficientGrid.getCols() - 1;
                        for (int r = 0; r < outRows; r++) {
                            for (int c = 0; c < outCols; c++) {
                                double sum = 0.0;
                                double value;
                                // The exponential model multiplies coefficient^x over the
                                // variables and then by the constant. With coefficients [2, 3] on
                                // one variable, x = 3 gives 2³·3 = 24.
                                if (logarithmic) {
                                    double product = 1.0;
                                    if (singleX) {
                                        value = Math.pow(coefficients[0].number, newXGrid.getCell(r, c).number)
                                                * coefficients[1].number;
                                    } else {
                                        // For a column y, each new x row is one observation, with
                                        // its variables across the columns. For a row y, each new
                                        // x column is one observation, with its variables down the
                                        // rows.
                                        if (yCols == 1) {
                                            for (int k = 0; k < last; k++) {
                                                product *= Math.pow(coefficients[last - (k + 1)].number,
                                                        newXGrid.getCell(r, k).number);
                                            }
                                        } else {
                                            for (int k = 0; k < last; k++) {
                                                product *= Math.pow(coefficients[last - (k + 1)].number,
                                                        newXGrid.getCell(k, c).number);
                                            }
                                        }
                                        value = product * coefficients[last].number;
                                    }
                                } else if (singleX) {
                                    // The linear model is the sum of coefficient times x, plus the
                                    // constant. For example, a slope of 2 and a constant of 1 give
                                    // 7 at x = 3.
                                    value = coefficients[0].number * newXGrid.getCell(r, c).number
                                            + coefficients[1].number;
                                } else {
                                    if (yCols == 1) {
                                        for (int k = 0; k < last; k++) {
                                            sum += coefficients[last - (k + 1)].number * newXGrid.getCell(r, k).number;
                                        }
                                    } else {
                                        for (int k = 0; k < last; k++) {
                                            sum += coefficients[last - (k + 1)].number * newXGrid.getCell(k, c).number;
                                        }
                                    }
                                    value = sum + coefficients[last].number;
                                }
                                FormatSample cell = result.getCell(r, c);
                                cell.type = 1;
                                cell.number = value;
                            }
                        }
                        return;
                    }
                    break;
                }
                // This is reached when the constant flag fails toBoolean; y is left as it was.
                return;
            }
            break;
        }
        case 4: {
            if (context.valueCollector == null) {
                context.valueCollector = new ValueCollector();
            }
            Operand numberOp = operands[oi];
            Operand refOp = operands[oi + 1];
            Operand orderOp = operands[oi + 2];
            // Without a third argument the order flag stays false; with one, any nonzero number
            // sets it.
            boolean ascending = false;
            if (argCount == 3) {
                // A non-numeric order argument hands the failure to the context for all the
                // arguments.
                if (!orderOp.toNumber(context)) {
                    context.propagateErrors(argCount, oi);
                    return;
                }
                ascending = orderOp.number != 0.0;
            }
            // The reference must be a grid and the number must convert. Only the reference at oi +
            // 1 is gathered; the code then reads the values from row 0 of its grid and takes how
            // many there are from the collector's count field.
            if (refOp.hasGrid() && numberOp.toNumber(context)) {
                ((ValueCollector) context.valueCollector).evaluate(context, operands, oi + 1, 1);
                // An error from collecting the reference becomes the result, with its code read
                // from the reference's number field.
                if (refOp.type == 4) {
                    numberOp.setError((short) (int) refOp.number);
                    return;
                }
                int count = ((ValueCollector) context.valueCollector).count;
                if (count > 0) {
                    FormatSample[] values = refOp.grid.getRow(0);
                    if (numberOp.type != 1) {
                        numberOp.setError((short) 7);
                        return;
                    }
                    // The sort direction is the inverse of the order flag. The rank is the 1-based
                    // index of the first exact match, so equal values share the best rank among
                    // them: if the sorted values are 7, 5, 5, 2, the number 5 gets rank 2. A
                    // number not present exactly gives error 7.
                    FormulaFunction.shellSort(values, count, !ascending);
                    double number = numberOp.number;
                    int pos;
                    for (pos = 0; pos < count && values[pos].number != number; pos++) {
                    }
                    if (pos >= count) {
                        numberOp.setError((short) 7);
                        return;
                    }
                    double rank = pos + 1;
                    numberOp.type = 1;
                    numberOp.number = rank;
                    return;
                }
                // No values were collected: a collection error is passed on, and otherwise the
                // result is error 3.
                if (refOp.type == 4) {
                    numberOp.setError((short) (int) refOp.number);
                    return;
                }
                numberOp.setError((short) 3);
                return;
            }
            context.propagateErrors(argCount, oi);
            return;
        }
        case 5: {
            Operand xRange = operands[oi];
            Operand probRange = operands[oi + 1];
            Operand lowerOp = operands[oi + 2];
            Operand upperOp = operands[oi + 3];
            // Both ranges must be grids and the limits must be numbers. With three arguments the
            // upper limit equals the lower one, so the result is the probability of that single
            // value.
            if (xRange.hasGrid() && probRange.hasGrid() && lowerOp.toNumber(context)
                    && (argCount < 4 || upperOp.toNumber(context))) {
                CellGrid xGrid = xRange.grid;
                CellGrid probGrid = probRange.grid;
                int xRows = xGrid.getRows();
                int probRows = probGrid.getRows();
                int xCols = xGrid.getCols();
                int probCols = probGrid.getCols();
                // The two ranges may differ in shape but must hold the same number of cells;
                // otherwise the result is error 7.
                if (xRows * xCols != probRows * probCols) {
                    xRange.setError((short) 7);
                    return;
                }
                double lower = lowerOp.number;
                double upper = argCount == 4 ? upperOp.number : lowerOp.number;
                // Two independent cursors walk the ranges in row order, so a 1×4 x range pairs
                // with a 4×1 probability range by position.
                int xr = 0;
                int xc = 0;
                int pr = 0;
                int pc = 0;
                double total = 0.0;
                double inRange = 0.0;
                // walk both ranges in row order
                while (true) {
                    FormatSample x = xGrid.getCell(xr, xc);
                    FormatSample p = probGrid.getCell(pr, pc);
                    // A non-numeric cell, or a probability outside the range above 0 up to 1,
                    // stops the walk and gives error 6. A probability of exactly 0 is rejected
                    // too.
                    if (x.type != 1 || p.type != 1 || p.number <= 0.0 || p.number > 1.0) {
                        break;
                    }
                    double prob = probGrid.getCell(pr, pc).number;
                    total += prob;
                    double value = x.number;
                    if (value >= lower && value <= upper) {
                        inRange += prob;
                    }
                    // The walk ends when the x cursor wraps past its last row. Because both ranges
                    // hold the same number of cells, the probability cursor never runs past its
                    // own grid.
                    if (++xc >= xCols) {
                        xc = 0;
                        if (++xr >= xRows) {
                            // The probabilities must sum to 1 within roughly 1e-14 either way;
                            // otherwise the result is error 6. Example: x = 1, 2, 3 with
                            // probabilities 0.2, 0.5 and 0.3, and limits 2 to 3, give 0.5 + 0.3 =
                            // 0.8.
                            if (!(total < 0.9999999999999901) && !(total > 1.0000000000000102)) {
                                xRange.type = 1;
                                xRange.number = inRange;
                                return;
                            }
                            xRange.setError((short) 6);
                            return;
                        }
                    }
                    if (++pc >= probCols) {
                        pc = 0;
                        pr++;
                    }
                }
                xRange.setError((short) 6);
                return;
            }
            context.propagateErrors(argCount, oi);
            return;
        }
        case 6: {
            if (context.modeCollector == null) {
                context.modeCollector = new ModeCollector();
            }
            Operand dataOp = operands[oi];
            Operand sortedOp = operands[oi + 1];
            ((ModeCollector) context.modeCollector).evaluate(context, operands, oi, argCount);
            // The sort runs on sortedOp's grid after copyFrom, while the tie-break below reads the
            // input order from dataOp's grid. The tie-break relies on the two grids being
            // separate.
            if (dataOp.type != 4) {
                int count = dataOp.grid.getCols();
                if (count > 0) {
                    sortedOp.copyFrom(dataOp);
                    FormatSample[] sorted = sortedOp.grid.getRow(0);
                    FormulaFunction.shellSort(sorted, count, false);
                    // The first pass runs over the sorted values. run counts the current block of
                    // equal values, and longest starts at 1, so only repeated values qualify.
                    // Reaching the current longest again counts one more tied mode; exceeding it
                    // resets the count to 1. Example: 1, 2, 2, 3, 3 gives longest 2 and modeCount
                    // 2.
                    int modeCount = 0;
                    int run = 0;
                    int longest = 1;
                    double mode = 0.0;
                    // find the longest run of equal values and how many runs share that length
                    for (int n = 0; n < count; n++) {
                        if (n != 0 && sorted[n].number == sorted[n - 1].number) {
                            if (++run == longest) {
                                modeCount++;
                            } else if (run > longest) {
                                longest = run;
                                modeCount = 1;
                                mode = sorted[n].number;
                            }
                        } else {
                            run = 1;
                        }
                    }
                    // If no value repeats, longest stays 1 and the result is error 7.
                    if (longest > 1) {
                        if (modeCount == 1) {
                            dataOp.type = 1;
                            dataOp.number = mode;
                            return;
                        }
                        // several candidates: take the one appearing first in the original order
                        FormatSample[] original = dataOp.grid.getRow(0);
                        // In the second pass, run and mode are reset at n = 0 by the else branch.
                        // Each block that reaches the longest length then looks up the first index
                        // of its value in input order, and the smallest such index wins. Example:
                        // 3, 3, 1, 1 sorts to 1, 1, 3, 3; value 3 first appears at index 0 and
                        // value 1 at index 2, so the result is 3.
                        int first = count - 1;
                        for (int n = 0; n < count; n++) {
                            if (n != 0 && sorted[n].number == mode) {
                                if (++run == longest) {
                                    for (int m = 0; m < count; m++) {
                                        if (original[m].number == mode) {
                                            if (m < first) {
                                                first = m;
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else {
                                mode = sorted[n].number;
                                run = 1;
                            }
                        }
                        // first starts at the last index and can only move down.
                        double value = dataOp.grid.getCell(0, first).number;
                        dataOp.type = 1;
                        dataOp.number = value;
                        return;
                    }
                }
                // An empty collection also ends here, with error 7.
                dataOp.setError((short) 7);
                return;
            }
            break;
        }
        case 7: {
            // Opcodes 7 to 10 and 12 to 20 hand all their arguments to a helper cached on the
            // context under its own field.
            if (context.geometricMeanFn == null) {
                context.geometricMeanFn = new GeometricMean();
            }
            ((GeometricMean) context.geometricMeanFn).evaluate(context, operands, oi, argCount);
            return;
        }
        case 8: {
            if (context.harmonicMeanFn == null) {
                context.harmonicMeanFn = new HarmonicMean();
            }
            ((HarmonicMean) context.harmonicMeanFn).evaluate(context, operands, oi, argCount);
            return;
        }
        case 9: {
            if (context.kurtosisFn == null) {
                context.kurtosisFn = new KurtosisFunction();
            }
            ((KurtosisFunction) context.kurtosisFn).evaluate(context, operands, oi, argCount);
            return;
        }
        case 10: {
            if (context.skewnessFn == null) {
                context.skewnessFn = new SkewnessFunction();
            }
            ((SkewnessFunction) context.skewnessFn).evaluate(context, operands, oi, argCount);
            return;
        }
        case 11: {
            if (context.valueCollector == null) {
                context.valueCollector = new ValueCollector();
            }
            Operand op = operands[oi];
            // 1. gather data
            ((ValueCollector) context.valueCollector).evaluate(context, operands, oi, argCount);
            // 2. any errors?
            if (op.type != 4) {
                // 3. calculate
                int anzahl = op.grid.getCols();
                // Example: the sorted values 1, 2, 5, 9 have no single middle, so the values at
                // indices 1 and 2 average to 3.5. For 1, 2, 5, index 3 / 2 = 1 gives 2.
                if (anzahl > 0) {
                    // sort
                    FormulaFunction.shellSort(op.grid.getRow(0), anzahl, false);
                    // For an odd number of values, return the middle one
                    if ((anzahl & 1) == 1) {
                        double val = op.grid.getCell(0, anzahl / 2).number;
                        op.type = 1;
                        op.number = val;
                        return;
                    }
                    // for an even number of values average the two
                    int half = anzahl / 2;
                    double val = (op.grid.getCell(0, half).number + op.grid.getCell(0, half - 1).number)
                            / 2.0;
                    op.type = 1;
                    op.number = val;
                    return;
                }
                // No collected values gives error 6.
                if (op.type != 4) {
                    op.setError((short) 6);
                    return;
                }
            }
            break;
        }
        case 12: {
            if (context.maxAFn == null) {
                context.maxAFn = new MaxAFunction();
            }
            ((MaxAFunction) context.maxAFn).evaluate(context, operands, oi, argCount);
            return;
        }
        case 13: {
            if (context.minAFn == null) {
                context.minAFn = new MinAFunction();
            }
            ((MinAFunction) context.minAFn).evaluate(context, operands, oi, argCount);
            return;
        }
        case 14: {
            if (context.meanAbsDevFn == null) {
                context.meanAbsDevFn = new MeanAbsoluteDeviation();
            }
            ((MeanAbsoluteDeviation) context.meanAbsDevFn).evaluate(context, operands, oi, argCount);
            return;
        }
        case 15: {
            if (context.sumSqDevFn == null) {
                context.sumSqDevFn = new SumSquaredDeviations();
            }
            ((SumSquaredDeviations) context.sumSqDevFn).evaluate(context, operands, oi, argCount);
            return;
        }
        case 16: {
            if (context.averageFn == null) {
                context.averageFn = new AverageFunction();
            }
            ((AverageFunction) context.averageFn).evaluate(context, operands, oi, argCount);
            return;
        }
        case 17: {
            if (context.stdDevPFn == null) {
                context.stdDevPFn = new StdDevPFunction();
            }
            ((StdDevPFunction) context.stdDevPFn).evaluate(context, operands, oi, argCount);
            return;
        }
        case 18: {
            if (context.stdDevFn == null) {
                context.stdDevFn = new StandardDeviation();
            }
            ((StandardDeviation) context.stdDevFn).evaluate(context, operands, oi, argCount);
            return;
        }
        case 19: {
            if (context.variancePFn == null) {
                context.variancePFn = new VariancePFunction();
            }
            ((VariancePFunction) context.variancePFn).evaluate(context, operands, oi, argCount);
            return;
        }
        case 20: {
            if (context.varianceFn == null) {
                context.varianceFn = new VarianceFunction();
            }
            ((VarianceFunction) context.varianceFn).evaluate(context, operands, oi, argCount);
            return;
        }
        case 21: {
            if (context.valueCollector == null) {
                context.valueCollector = new ValueCollector();
            }
            Operand dataOp = operands[oi];
            Operand valueOp = operands[oi + 1];
            Operand digitsOp = operands[oi + 2];
            // The precision defaults to 3 decimals. A third argument that evaluates to type 0
            // keeps the default, and a non-numeric one gives error 3.
            int digits = 3;
            if (argCount == 3) {
                digitsOp.evaluate(context);
                if (digitsOp.type != 0) {
                    if (!digitsOp.toNumber(context)) {
                        dataOp.setError((short) 3);
                        return;
                    }
                    // The cast truncates toward zero, so 2.9 becomes 2 and −0.5 becomes 0, which
                    // later fails with error 6.
                    digits = (int) digitsOp.number;
                }
            }
            // The data must be a grid and the value a number; otherwise a data operand that is not
            // already an error gets error 3.
            if (dataOp.hasGrid() && valueOp.toNumber(context)) {
                ((ValueCollector) context.valueCollector).evaluate(context, operands, oi, 1);
                if (dataOp.type != 4) {
                    int count = dataOp.grid.getCols();
                    if (count > 0) {
                        FormatSample[] values = dataOp.grid.getRow(0);
                        FormulaFunction.shellSort(values, count, false);
                        double value = valueOp.number;
                        // pos becomes the index of the first sorted value that is not below the
                        // value looked up.
                        int pos;
                        for (pos = 0; pos < count && !(values[pos].number >= value); pos++) {
                        }
                        // A value above the largest (pos = count) or below the smallest (pos = 0
                        // with a larger first value) gives error 7. So pos = 0 is accepted only on
                        // an exact match, which keeps pos − 1 in range below.
                        if (pos < count && (pos != 0 || !(values[pos].number > value))) {
                            // interpolate between the neighbouring values
                            double rank = pos;
                            // Between two neighbours the rank is interpolated linearly. For 1, 2,
                            // 4, 8 and the value 3, pos = 2 and rank = 2 − (3 − 4)/(2 − 4) = 1.5,
                            // so the fraction is 1.5 / 3 = 0.5.
                            if (values[pos].number != value) {
                                rank = pos - (value - values[pos].number)
                                        / (values[pos - 1].number - values[pos].number);
                            }
                            double fraction;
                            // A single value, which can only match exactly, counts as 1.0 rather
                            // than causing a division by zero.
                            if (count == 1) {
                                fraction = 1.0;
                            } else {
                                fraction = rank / (count - 1);
                            }
                            // The digit checks come after the search, so a value out of range
                            // reports error 7 even when the digits are bad. Digits of 0 or below
                            // give error 6, 309 and above give error 2, and 16 to 308 are capped
                            // at 15.
                            if (digits <= 0) {
                                dataOp.setError((short) 6);
                                return;
                            }
                            if (digits >= 309) {
                                dataOp.setError((short) 2);
                                return;
                            }
                            if (digits > 15) {
                                digits = 15;
                            }
                            double scale = Math.pow(10.0, digits);
                            // The fraction is truncated to the number of decimals: 0.7505
                            // with 3 digits is scaled to 750.5 and cut to 750. The cut allows for
                            // the scaling's rounding error, so 0.58 scaled to 57.999... stays 58.
                            double rounded = Numeric.floorTol(fraction * scale) / scale;
                            dataOp.type = 1;
                            dataOp.number = rounded;
                            return;
                        }
                        dataOp.setError((short) 7);
                        return;
                    }
                    if (dataOp.type != 4) {
                        dataOp.setError((short) 3);
                        return;
                    }
                }
                break;
            }
            if (dataOp.type != 4) {
                dataOp.setError((short) 3);
                return;
            }
            break;
        }
        default:
            break;
        }
    }

    /** Interpolated percentile of the first operand's values at the fraction given by the second. */
    private static void evaluatePercentile(EvalContext ctx, Operand[] list, int oi) {
        // The caller must already have created ctx.valueCollector, because the cast below does not
        // check for null. The fraction is checked before any values are gathered, so out-of-range
        // input gives error 6 without touching the data.
        Operand operand1 = list[oi];
        Operand operand2 = list[oi + 1];
        if (!operand1.hasGrid()) {
            operand1.setError((short) 3);
            return;
        }
        // parameter must be numeric
        if (operand2.toNumber(ctx)) {
            // must be in the range 0 .. 1
            if (operand2.number < 0.0 || operand2.number > 1.0) {
                operand1.setError((short) 6);
                return;
            }
            ((ValueCollector) ctx.valueCollector).evaluate(ctx, list, oi, 1);
            // A collection error already sits in operand1 and becomes the result.
            if (operand1.type == 4) {
                return;
            }
            // number of fetched elements
            int anzahl = operand1.grid.getCols();
            // No numeric values collected gives error 6.
            if (anzahl <= 0) {
                operand1.setError((short) 6);
                return;
            }
            // sort
            FormatSample[] row = operand1.grid.getRow(0);
            // After the ascending sort, the position p·(n − 1) runs from the lowest value at 0 to
            // the highest at 1. For 1, 2, 4, 8 and p = 0.5, dpos = 1.5, so the result is 2 +
            // 0.5·(4 − 2) = 3. At p = 1 the fractional part is 0, so row[ipos + 1] is never read.
            FormulaFunction.shellSort(row, anzahl, false);
            // linear interpolation between neighbouring values
            double dpos = operand2.number * (anzahl - 1);
            // integer part
            int ipos = (int) dpos;
            // fraction
            double fract = dpos - ipos;
            // return value (start with lower value, then linear)
            double v = row[ipos].number + ((fract > 0.0) ? (fract * (row[ipos + 1].number - row[ipos].number))
                    : 0.0);
            operand1.type = 1;
            operand1.number = v;
        } else {
            // A non-numeric fraction hands the failure to the context for both arguments.
            ctx.propagateErrors(2, oi);
        }
    }

    /* -------------------- linear algebra -------------------- */

    /** Gauss-Jordan elimination with full pivoting; returns the determinant, or 0 for a singular or misshaped matrix. */
    private static double invertMatrix(EvalContext ctx, CellGrid work, CellGrid result, double eps, int eopt) {
        // eopt picks the job. Modes 0 and 1 expect an augmented n×(n+1) matrix whose last column
        // is a right-hand side; negative modes expect a square one. After elimination, 0 writes
        // the solution into result and 1 writes it into row 0 of work. Modes 0 and −1 also undo
        // the pivot permutation so that work holds the inverse, and −2 does neither.
        int rows = work.getRows();
        int cols = work.getCols();
        if (((eopt >= 0) && (cols != (rows + 1))) || ((eopt < 0) && (cols != rows))) {
            return 0.0;
        }
        // Pivot bookkeeping arrays live on the context and are reused across calls. They only
        // grow, so a later smaller matrix uses a prefix of them.
        // A chart's trend line fit has no context (ctx == null): it gets arrays of its own.
        int[] ia;
        int[] ib;
        int[] ic;
        if (ctx == null) {
            ia = new int[rows];
            ib = new int[rows];
            ic = new int[rows];
        } else {
            // The arrays hold one entry per pivot step: ia and ib record the row and column of
            // each pivot, and ic later records the pivot column of each row.
            if ((rows > ctx.reusableCount)) {
                ctx.indexA = new int[rows];
                ctx.indexB = new int[rows];
                ctx.indexC = new int[rows];
                ctx.reusableCount = rows;
            }
            ia = ctx.indexA;
            ib = ctx.indexB;
            ic = ctx.indexC;
        }
        // Mode 0 sizes result as one row with one cell per unknown.
        if (eopt == 0) {
            result.resize(1, rows);
        }
        FormatSample[][] mat = work.cells;
        double det = 1.0;
        for (int i = 0; i < rows; i++) {
            // search for pivot element (not yet in a stored row/column)
            double amax = 0.0;
            // Full pivoting takes the largest magnitude among entries whose row and column no
            // earlier pivot used. The scan covers only the first rows columns, never the
            // right-hand side. amax keeps its sign because the determinant needs it.
            for (int rr = 0; rr < rows; rr++) {
                for (int cc = 0; cc < rows; cc++) {
                    boolean skip = false;
                    if (i != 0) {
                        for (int j = 0; j < i; j++) {
                            if ((rr == ia[j]) || (cc == ib[j])) {
                                skip = true;
                                break;
                            }
                        }
                    }
                    if ((!skip) && (Math.abs(mat[rr][cc].number) > Math.abs(amax))) {
                        // new maximum
                        amax = mat[rr][cc].number;
                        // store row and column
                        ia[i] = rr;
                        ib[i] = cc;
                    }
                }
            }
            // matrix is nearly singular
            if ((Math.abs(amax) < eps)) {
                // A remaining pivot below eps in magnitude, including the case where all
                // candidates are zero and amax stays 0, ends the elimination with a determinant of
                // 0 and leaves work partly reduced.
                return 0.0;
            }
            int irow = ia[i];
            int icol = ib[i];
            // The determinant is the product of the signed pivots, corrected further down for the
            // sign of the pivot permutation.
            det *= amax;
            // divide pivot row by the pivot element
            for (int cc = 0; cc < cols; cc++) {
                mat[irow][cc].number /= amax;
            }
            // The inversion works in place. The pivot's own cell is set to 1/amax rather than 1,
            // and each other row's entry in the pivot column becomes −save/amax, so the inverse
            // builds up in the same storage as the matrix is reduced.
            mat[irow][icol].number = 1.0 / amax;
            // Reduce pivot matrix
            for (int rr = 0; rr < rows; rr++) {
                // save is read before the pivot column is overwritten, because every other column
                // of the row is reduced by save times the pivot row.
                double save = mat[rr][icol].number;
                if (rr != irow) {
                    mat[rr][icol].number = -save / amax;
                    for (int cc = 0; cc < cols; cc++) {
                        if (cc != icol) {
                            mat[rr][cc].number -= save * mat[irow][cc].number;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < rows; i++) {
            // In modes 0 and 1, the value of unknown ib[i] sits in the right-hand-side column of
            // row ia[i].
            ic[ia[i]] = ib[i];
            if (eopt == 0) {
                result.getCell(0, ib[i]).number = mat[ia[i]][cols - 1].number;
            } else if (eopt == 1) {
                // Mode 1 reuses row 0 of work for the solution, since the elimination no longer
                // needs it.
                mat[0][ib[i]].number = mat[ia[i]][cols - 1].number;
            }
        }
        // count the swaps needed to order the pivots; an odd count flips the sign
        int counter = 0;
        // The swaps of this exchange sort match the parity of the permutation. For [[0, 2], [3,
        // 0]], the pivots fall at (1, 0) and then (0, 1), so ic = [1, 0] and one swap is made. The
        // pivots 3 and 2 multiply to 6, and the sign change turns that into −6, the determinant.
        for (int i = 0; i < rows - 1; i++) {
            for (int j = i + 1; j < rows; j++) {
                if (ic[j] < ic[i]) {
                    int swap = ic[j];
                    ic[j] = ic[i];
                    ic[i] = swap;
                    counter++;
                }
            }
        }
        if ((counter & 1) == 1) {
            det *= -1.0;
        }
        // Growing work to rows + 1 columns gives a scratch column at index rows that buffers one
        // line at a time, so the permutation never overwrites an entry it has yet to read. In mode
        // 0 that column is the right-hand side, already copied into result, and the final resize
        // drops it, leaving work square.
        if ((eopt == 0) || (eopt == -1)) {
            work.resize(rows, rows + 1);
            // rearrange the columns
            for (int r = 0; r < rows; r++) {
                for (int co = 0; co < rows; co++) {
                    mat[ib[co]][rows].number = mat[ia[co]][r].number;
                }
                for (int co = 0; co < rows; co++) {
                    mat[co][r].number = mat[co][rows].number;
                }
            }
            // then rearrange the rows
            for (int r = 0; r < rows; r++) {
                for (int co = 0; co < rows; co++) {
                    mat[ia[co]][rows].number = mat[r][ib[co]].number;
                }
                for (int co = 0; co < rows; co++) {
                    mat[r][co].number = mat[co][rows].number;
                }
            }
            // back to the original size
            work.resize(rows, rows);
        }
        return det;
    }

    /** Square root of sum of squares, avoiding overflow. */
    private static double hypot(double a, double b) {
        // The smaller magnitude is divided by the larger before squaring, so large inputs do not
        // overflow. For 3 and 4 this computes 4·sqrt(1 + 0.75²) = 5. Two zeros give 0 without any
        // division.
        double absA = Math.abs(a);
        double absB = Math.abs(b);
        if (absA > absB) {
            return absA * Math.sqrt(1.0 + b / a * (b / a));
        }
        if (absB > 0.0) {
            return absB * Math.sqrt(1.0 + a / b * (a / b));
        }
        return 0.0;
    }

    /** Least-squares coefficients from the singular value decomposition in work, written to row 0 of alpha. */
    private static void projectOntoBasis(CellGrid work, CellGrid alpha) {
        // work must be in the layout left by singularValues with n data rows: U in rows 0 to n −
        // 1, the singular values in row n, and V from row n + 1. n is taken from alpha's width,
        // which must equal the number of observations, and alpha's row 2 must hold y.
        int n = alpha.getCols();
        int m = work.getCols();
        // alpha shrinks to two visible rows, but the code still reads row 2, the y values, through
        // getRow.
        alpha.resize(2, m);
        FormatSample[][] u = work.cells;
        FormatSample[] w = work.getRow(n);
        int off = n + 1;                  // offset to v rows
        FormatSample[] tmp = alpha.getRow(2);
        FormatSample[] a0 = alpha.getRow(0);
        FormatSample[] a1 = alpha.getRow(1);
        // 1. obtain coordinates in basis vectors
        for (int j = 0; j < m; j++) {
            // Step 1 forms (Uᵀy)_j / w_j. A zeroed singular value leaves its coordinate at 0, so
            // directions dropped as negligible add nothing to the fit.
            double resid = 0.0;
            if (w[j].number != 0.0) {
                for (int i = 0; i < n; i++) {
                    resid += u[i][j].number * tmp[i].number;
                }
                resid /= w[j].number;
            }
            FormatSample cell = a1[j];
            cell.type = 1;
            cell.number = resid;
        }
        // 2. compute alpha in standard base
        for (int j = 0; j < m; j++) {
            // Step 2 maps back with V: coefficient j is the sum over i of V[j][i] times coordinate
            // i. The coordinates are kept in row 1 first because every coefficient needs all of
            // them.
            double s = 0.0;
            for (int i = 0; i < m; i++) {
                s += u[off + j][i].number * a1[i].number;
            }
            FormatSample cell = a0[j];
            cell.type = 1;
            cell.number = s;
        }
    }

    /**
     * Singular value decomposition in place: U replaces the original rows, W follows in the next row, then V,
     * then a work row. Returns 0 on success, otherwise one more than the index that did not converge.
     */
    private static int singularValues(CellGrid svdMatrix) {
        // The grid grows from acl×acb to acl + acb + 2 rows. Rows 0 to acl − 1 start as the matrix
        // and end as U, row acl receives the singular values, and rows acl + 1 to acl + acb
        // receive V. The last row holds the superdiagonal while the work runs, and every row from
        // acl on is overwritten.
        int col = 0;
        int nm = 0;
        int acl = svdMatrix.getRows();
        int acb = svdMatrix.getCols();
        svdMatrix.resize(acl + acb + 2, acb);
        FormatSample[][] a = svdMatrix.cells;
        // d = W
        FormatSample[] d = svdMatrix.getRow(acl);
        // v
        int off = acl + 1;
        // e = temp row
        FormatSample[] e = svdMatrix.getRow(acl + acb + 1);
        // g and scale carry the row reflection of one column step into the next, where their
        // product becomes the superdiagonal entry e[c]. Both start at 0, so e[0] is 0.
        double g = 0.0;
        double scale = 0.0;
        double norm = 0.0;
        // 1) Householder bidiagonalisation
        for (int c = 0; c < acb; c++) {
            col = c + 1;
            FormatSample cell = e[c];
            double offDiagonal = scale * g;
            cell.type = 1;
            cell.number = offDiagonal;
            double colG = 0.0;
            double s = 0.0;
            double colScale = 0.0;
            // In the column step, the part of the column from the diagonal down is divided by the
            // sum of its magnitudes before squaring, which keeps the squares in range, and the
            // scale is multiplied back afterwards. The reflection's sign is chosen opposite to
            // that of f, so that f − colG does not cancel.
            if (c < acl) {
                for (int i = c; i < acl; i++) {
                    colScale += Math.abs(a[i][c].number);
                }
                // then apply the Householder transformation to the column:
                if (colScale != 0.0) {
                    for (int i = c; i < acl; i++) {
                        a[i][c].number /= colScale;
                        double v = a[i][c].number;
                        s += v * v;
                    }
                    double f = a[c][c].number;
                    colG = Math.sqrt(s);
                    if (f >= 0.0) {
                        colG = -colG;
                    }
                    double h = f * colG - s;
                    a[c][c].number = f - colG;
                    // The reflection is applied to every column to the right of c. h is negative
                    // for a nonzero column, and sum / h is each column's factor.
                    for (int j = col; j < acb; j++) {
                        double sum = 0.0;
                        for (int i = c; i < acl; i++) {
                            sum += a[i][c].number * a[i][j].number;
                        }
                        double factor = sum / h;
                        for (int i = c; i < acl; i++) {
                            a[i][j].number += factor * a[i][c].number;
                        }
                    }
                    for (int i = c; i < acl; i++) {
                        a[i][c].number *= colScale;
                    }
                }
            }
            // This is the diagonal entry of the bidiagonal matrix. A zero column gives 0, because
            // colScale stays 0.
            d[c].number = colScale * colG;
            // next refer to the row: Householder transformation
            g = 0.0;
            double rowS = 0.0;
            scale = 0.0;
            // The row step is skipped for the last column and for rows past the data. The same
            // scaled reflection acts on the part of row c right of the diagonal, with e holding
            // the reflection vector for the moment.
            if ((c < acl) && (c != (acb - 1))) {
                for (int cc = col; cc < acb; cc++) {
                    scale += Math.abs(a[c][cc].number);
                }
                if (scale != 0.0) {
                    for (int cc = col; cc < acb; cc++) {
                        a[c][cc].number /= scale;
                        double v = a[c][cc].number;
                        rowS += v * v;
                    }
                    double f = a[c][col].number;
                    g = Math.sqrt(rowS);
                    if (f >= 0.0) {
                        g = -g;
                    }
                    double h = f * g - rowS;
                    a[c][col].number = f - g;
                    for (int cc = col; cc < acb; cc++) {
                        e[cc].number = a[c][cc].number / h;
                    }
                    // apply Householder transformation to the row:
                    for (int rr = col; rr < acl; rr++) {
                        double sum = 0.0;
                        for (int cc = col; cc < acb; cc++) {
                            sum += a[rr][cc].number * a[c][cc].number;
                        }
                        for (int cc = col; cc < acb; cc++) {
                            a[rr][cc].number += sum * e[cc].number;
                        }
                    }
                    for (int cc = col; cc < acb; cc++) {
                        a[c][cc].number *= scale;
                    }
                }
            }
            // norm is the largest |d| + |e| seen so far; later it serves as the yardstick for
            // deciding which values are negligible.
            norm = Math.max(norm, Math.abs(d[c].number) + Math.abs(e[c].number));
        }
        // 2) generate V
        for (int c = acb - 1; c >= 0; c--) {
            // V is accumulated from the last column back, using the row reflections stored in the
            // matrix rows. col holds c + 1 from the previous iteration, and g holds the
            // superdiagonal value saved there.
            if (c != (acb - 1)) {
                if (g != 0.0) {
                    for (int cc = col; cc < acb; cc++) {
                        // double division to avoid underflow
                        a[off + cc][c].number = a[c][cc].number / a[c][col].number / g;
                    }
                    for (int cc = col; cc < acb; cc++) {
                        double sum = 0.0;
                        for (int rr = col; rr < acb; rr++) {
                            sum += a[c][rr].number * a[off + rr][cc].number;
                        }
                        for (int rr = col; rr < acb; rr++) {
                            a[off + rr][cc].number += sum * a[off + rr][c].number;
                        }
                    }
                }
                // Row c and column c of V are zeroed to the right of and below the diagonal before
                // the diagonal 1 is placed.
                for (int cc = col; cc < acb; cc++) {
                    a[off + c][cc].number = 0.0;
                    a[off + cc][c].number = 0.0;
                }
            }
            a[off + c][c].number = 1.0;
            g = e[c].number;
            col = c;
        }
        // 3) generate U
        for (int c = Math.min(acl, acb) - 1; c >= 0; c--) {
            // U is accumulated in place from the column reflections, for at most min(acl, acb)
            // columns. A zero singular value zeroes its column of U before the diagonal 1 is
            // added.
            int next = c + 1;
            double w = d[c].number;
            for (int cc = next; cc < acb; cc++) {
                a[c][cc].number = 0.0;
            }
            if (w != 0.0) {
                for (int cc = next; cc < acb; cc++) {
                    double sum = 0.0;
                    for (int rr = next; rr < acl; rr++) {
                        sum += a[rr][c].number * a[rr][cc].number;
                    }
                    double factor = sum / a[c][c].number / w;
                    for (int rr = c; rr < acl; rr++) {
                        a[rr][cc].number += factor * a[rr][c].number;
                    }
                }
                for (int rr = c; rr < acl; rr++) {
                    a[rr][c].number /= w;
                }
            } else {
                for (int rr = c; rr < acl; rr++) {
                    a[rr][c].number = 0.0;
                }
            }
            a[c][c].number += 1.0;
        }
        // 4) diagonalise the bidiagonal matrix using QR diagonalisation
        for (int k = acb - 1; k >= 0; k--) {
            // Each singular value, from the last to the first, gets up to 31 implicit-shift QR
            // sweeps. If it has still not converged after the last one, the method returns k + 1.
            int km = k - 1;
            for (int its = 0; its <= 30; its++) {
                // test for splitting
                int l;
                boolean cancel = true;
                // In the splitting test, a value counts as negligible when adding it to norm
                // leaves norm unchanged. The search stops at the first l whose e[l], or whose d[l
                // − 1], is negligible. Since e[0] stays 0, it stops at l = 0 at the latest and
                // never reads d[−1].
                for (l = k; l >= 0; l--) {
                    nm = l - 1;
                    if (norm + Math.abs(e[l].number) == norm) {
                        cancel = false;
                        break;
                    }
                    if (norm + Math.abs(d[nm].number) == norm) {
                        break;
                    }
                }
                // When d[l − 1] is negligible, Givens rotations cancel e[l] through e[k], and the
                // same rotations are applied to the columns of U.
                if (cancel) {
                    double cos = 0.0;
                    double sin = 1.0;
                    for (int i = l; i <= k; i++) {
                        double f = sin * e[i].number;
                        e[i].number *= cos;
                        if (norm + Math.abs(f) == norm) {
                            break;
                        }
                        double di = d[i].number;
                        double h = hypot(f, di);
                        d[i].number = h;
                        cos = di / h;
                        sin = -f / h;
                        for (int j = 0; j < acl; j++) {
                            double y = a[j][nm].number;
                            double z = a[j][i].number;
                            a[j][nm].number = y * cos + z * sin;
                            a[j][i].number = -y * sin + z * cos;
                        }
                    }
                }
                double z = d[k].number;
                // convergence
                if (l == k) {
                    // Converged: the e entry above d[k] is negligible. A negative singular value
                    // is made positive by flipping the sign of its column in V, which leaves
                    // U·W·Vᵀ unchanged.
                    if (z < 0.0) {
                        d[k].number = -z;
                        for (int j = 0; j < acb; j++) {
                            a[off + j][k].number *= -1.0;
                        }
                    }
                    break;
                }
                if (its == 30) {
                    return k + 1;
                }
                // The shift is taken from the trailing 2×2 block formed by d[k − 1], e[k − 1],
                // e[k] and d[k], aiming the sweep at d[k].
                double x = d[l].number;
                double y = d[km].number;
                g = e[km].number;
                double h = e[k].number;
                double f = 0.5 * ((g + z) / h * ((g - z) / y) + y / h - h / y);
                double r = hypot(f, 1.0);
                f = x - z / x * z + h / x * (y / (f + (f >= 0.0 ? Math.abs(r) : -Math.abs(r))) - h);
                double cos = 1.0;
                double sin = 1.0;
                // One sweep chases the bulge from l to k with pairs of Givens rotations. The first
                // rotation of each pair acts on V's columns i and j and the second on U's, so
                // U·W·Vᵀ stays equal to the input.
                for (int j = l + 1; j <= k; j++) {
                    int i = j - 1;
                    g = e[j].number;
                    y = d[j].number;
                    h = sin * g;
                    g = g * cos;
                    z = hypot(f, h);
                    e[i].number = z;
                    cos = f / z;
                    sin = h / z;
                    f = x * cos + g * sin;
                    g = -x * sin + g * cos;
                    h = y * sin;
                    y = y * cos;
                    for (int jj = 0; jj < acb; jj++) {
                        double vx = a[off + jj][i].number;
                        double vz = a[off + jj][j].number;
                        a[off + jj][i].number = vx * cos + vz * sin;
                        a[off + jj][j].number = -vx * sin + vz * cos;
                    }
                    z = hypot(f, h);
                    d[i].number = z;
                    // When z is 0, the previous cos and sin are kept, which avoids a division by
                    // zero.
                    if (z != 0.0) {
                        cos = f / z;
                        sin = h / z;
                    }
                    f = cos * g + sin * y;
                    x = -sin * g + cos * y;
                    for (int jj = 0; jj < acl; jj++) {
                        double uy = a[jj][i].number;
                        double uz = a[jj][j].number;
                        a[jj][i].number = uy * cos + uz * sin;
                        a[jj][j].number = -uy * sin + uz * cos;
                    }
                }
                // After the sweep, e[l] is cleared, e[k] and d[k] receive the updated values, and
                // the splitting test runs again.
                e[l].number = 0.0;
                e[k].number = f;
                d[k].number = x;
            }
        }
        return 0;
    }

}
