/*
 * Models a trend line attached to one series. It holds a type from -1 to 4, a polynomial order, a
 * moving-average period, forward and backward forecasts, a fixed or automatic intercept, and label
 * settings. getCoefficients fills the document's operands with the series' y values, an x matrix
 * and a grid of new x positions, has one of the document's axis buffers evaluate them, then copies
 * the results into the document's legend-entry lists. The moving average (type 4) is computed here
 * instead. Setters check ranges, then call invalidate, which can refresh the owner's group and
 * marks the owner for repainting.
 */
package com.elrevia.chart;

import com.quavivan.calc.Operand;
import com.elrevia.util.CellGrid;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.DoubleList;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Obj;
import com.elrevia.util.ResettableCharBuffer;

public class TrendLine2 extends ChartFormatBase implements TrendLine {
    /**
     * NaN means automatic; any other value is a fixed intercept that adjustForIntercept removes
     * from the y values before the fit and adds back to the results.
     */
    public double intercept;
    /**
     * Forecast lengths in x units; the setters reject negative values and NaN.
     */
    public double forward;
    public double backward;
    public boolean displayEquation;
    public boolean displayRSquared;
    /**
     * period is the moving-average window (2 up to one below the point count); order is the
     * polynomial degree (2..6).
     */
    public short period;
    public short order;
    public short trendType;
    private ChartSeries owner;
    private String customName;
    /**
     * Data label format bound to the owner series.
     */
    private DataLabelFormat props;

    TrendLine2(ChartSeries series) {
        this.owner = series;
        this.props = new DataLabelFormat(series);
    }

    public Obj clone(CopyInfo ci) throws F1Exception {
        // The clone is bound to the copy context's sink series and then takes this line's
        // settings.
        TrendLine2 newTrendLine = new TrendLine2(((CopyContext)ci).sink);
        newTrendLine.copy(this, ci);
        return newTrendLine;
    }

    public void bindSource(ChartSeries source) {
        // Binds the line and its label to the given series.
        this.owner = source;
        // A new DataLabelFormat replaces the old one, so label settings made before rebinding are
        // not carried over.
        this.props = new DataLabelFormat(source);
    }

    public void copyFrom(TrendLine2 trendLine2) {
        super.copyFrom(trendLine2);
        // props is copied into rather than shared, so it stays bound to this line's own series.
        this.props.copyFrom(trendLine2.props);
        this.displayEquation = trendLine2.displayEquation;
        this.displayRSquared = trendLine2.displayRSquared;
        this.intercept = trendLine2.intercept;
        this.forward = trendLine2.forward;
        this.backward = trendLine2.backward;
        this.customName = trendLine2.customName;
        this.period = trendLine2.period;
        this.order = trendLine2.order;
        this.trendType = trendLine2.trendType;
    }

    public void copy(Obj srcObj, CopyInfo ci) throws F1Exception {
        copyFrom((TrendLine2)srcObj);
    }

    // Columns hold x^1 .. x^order for every point of the series.
    private void fillPowerMatrix(Operand op) {
        DataPoint dataItem;
        int count = this.owner.getPointCount();
        // Only type 0 uses the stored order; every other type fits against one x column.
        short order = isLinear() ? this.order : (short)1;
        CellGrid grid = op.createGrid(count, order);
        // On a date axis x is the point's x value; otherwise points are numbered from 1. Example:
        // order 3 and x = 2 give the row 2, 4, 8.
        if (getChart().isDateAxis()) {
            for (int row = 0; row < count; row++) {
                dataItem = this.owner.pointAt(row);
                double xValue = dataItem.getXValue();
                for (int col = 0; col < order; col++) {
                    FormatSample cell = grid.getCell(row, col);
                    double d = xValue;
                    double cellValue = Math.pow(d, (double)((int)(col + 1)));
                    cell.type = 1;
                    cell.number = cellValue;
                }
            }
            return;
        }
        for (int row2 = 0; row2 < count; row2++) {
            double d2 = (double)(row2 + 1);
            for (int col2 = 0; col2 < order; col2++) {
                FormatSample cell2 = grid.getCell(row2, col2);
                double d3 = d2;
                double cellValue2 = Math.pow(d3, (double)((int)(col2 + 1)));
                cell2.type = 1;
                cell2.number = cellValue2;
            }
        }
    }

    private void fillForecastMatrix(Operand op, int precision, boolean isDateAxis) {
        int count = this.owner.getPointCount();
        int totalPoints = count;
        short order = isLinear() ? this.order : (short)1;
        // Without a date axis the range is 1..count, matching the numbering in fillPowerMatrix.
        double startX = isDateAxis ? this.owner.extremeValue(true) : 1.0;
        double endX = isDateAxis ? this.owner.extremeValue(false) : (double) count;
        if (isForecastable()) {
            // Extend the x range by the forecast amounts, capped by the axis limits.
            ElementProperties limits = getAxisGroup().state;
            if (this.forward != 0.0) {
                double forwardAmount = Math.min(limits.getUpperLimit(), this.forward);
                // totalPoints grows by the capped amount and is truncated to an int after the
                // addition.
                totalPoints = (int) (totalPoints + forwardAmount);
                endX += forwardAmount;
            }
            if (this.backward != 0.0) {
                double backwardAmount = Math.min(limits.getSpanLimit(), this.backward);
                totalPoints = (int) (totalPoints + backwardAmount);
                startX -= backwardAmount;
            }
        }
        // Example: 5 points, forward 2 (within the limit), precision 2, no date axis: x runs from
        // 1 to 7, totalPoints is 7, adjustedPoints (7 − 1) × 2 + 1 = 13 and step 0.5, giving rows
        // x = 1, 1.5, …, 7.
        int adjustedPoints = (totalPoints - 1) * precision + 1;
        CellGrid grid = op.createGrid(adjustedPoints, order);
        double step = (endX - startX) / ((double) (adjustedPoints - 1));
        for (int i2 = 0; i2 < adjustedPoints; i2++) {
            double xVal = (((double) i2) * step) + startX;
            for (int order2 = 0; order2 < order; order2++) {
                FormatSample cell = grid.getCell(i2, order2);
                double d = xVal;
                double value = Math.pow(d, (double)((int)(order2 + 1)));
                cell.type = 1;
                cell.number = value;
            }
        }
    }

    private CellGrid fillValueColumn(Operand op) {
        int count = this.owner.getPointCount();
        // One column of y values in point order; the moving average edits the returned grid in
        // place.
        CellGrid grid = op.createGrid(count, 1);
        for (int i = 0; i < count; i++) {
            FormatSample cell = grid.getCell(i, 0);
            double y = this.owner.pointAt(i).getValue();
            cell.type = 1;
            cell.number = y;
        }
        return grid;
    }

    DefaultChartDocument getOwner() {
        return this.owner.getChartFormat();
    }

    public boolean isInterceptSet() {
        return !isAutomaticIntercept();
    }

    /**
     * Every type but the linear fit draws a curve.
     */
    public boolean isCurved() {
        return this.trendType != -1 && this.trendType != 4;
    }

    DefaultChartDocument getChart() {
        return this.owner.getChartFormat();
    }

    public double getForecastForward() {
        return this.forward;
    }

    public double getForecastBackward() {
        return this.backward;
    }

    public int getIndex() {
        // Position of this line in the owner's points list.
        return this.owner.points.indexOf(this);
    }

    public int getSeriesIndex() {
        return this.owner.getSeriesIndex();
    }

    public double getIntercept() {
        // An automatic intercept reports 0 rather than NaN.
        if (isAutomaticIntercept()) {
            return 0.0;
        }
        return this.intercept;
    }

    public int getOrder() {
        return this.order;
    }

    public int getPeriod() {
        return this.period;
    }

    public int getPointCount() {
        return this.owner.getPointCount();
    }

    public String getLabel() {
        return getLegendText(getChart().getScratchBuffer()).toString();
    }

    public short getShape() {
        return this.trendType;
    }

    CountedElement getAxisGroup() {
        return this.owner.getGroupRecord();
    }

    public DoubleList[] getCoefficients(int dataSetIndex) {
        int i;
        // A fit needs at least two points; with fewer, null is returned and no operand is touched.
        if (this.owner.getPointCount() > 1) {
            double d;
            DefaultChartDocument doc = getChart();
            // Operand roles: 0 holds the y column and, after evaluation, the results; 1 the known
            // x matrix; 2 the new x positions; 3 the cell flagging an automatic intercept.
            Operand[] mainOperand = doc.getStyleSets();
            boolean isDateAxis = doc.isDateAxis();
            boolean lookupPoints = false;
            switch (this.trendType) {
                // Type -1 always samples with precision 1, while types 0 to 3 use dataSetIndex as
                // the precision.
                case -1:
                    fillValueColumn(mainOperand[0]);
                    adjustForIntercept(mainOperand, true);
                    fillPowerMatrix(mainOperand[1]);
                    fillForecastMatrix(mainOperand[2], 1, isDateAxis);
                    // Types -1 and 0 use the primary buffer and type 1 the secondary, each with
                    // four operands including the intercept flag.
                    doc.getPrimaryAxisBuffer().evaluate(null, mainOperand, 0, 4);
                    adjustForIntercept(mainOperand, false);
                    // After evaluation operand 1 is rebuilt as the output x positions; passing
                    // true takes the range from the series' extreme values.
                    fillForecastMatrix(mainOperand[1], 1, true);
                    break;
                case 0:
                    fillValueColumn(mainOperand[0]);
                    adjustForIntercept(mainOperand, true);
                    fillPowerMatrix(mainOperand[1]);
                    fillForecastMatrix(mainOperand[2], dataSetIndex, isDateAxis);
                    doc.getPrimaryAxisBuffer().evaluate(null, mainOperand, 0, 4);
                    adjustForIntercept(mainOperand, false);
                    fillForecastMatrix(mainOperand[1], dataSetIndex, true);
                    break;
                case 1:
                    fillValueColumn(mainOperand[0]);
                    adjustForIntercept(mainOperand, true);
                    fillPowerMatrix(mainOperand[1]);
                    fillForecastMatrix(mainOperand[2], dataSetIndex, isDateAxis);
                    doc.getSecondaryAxisBuffer().evaluate(null, mainOperand, 0, 4);
                    adjustForIntercept(mainOperand, false);
                    fillForecastMatrix(mainOperand[1], dataSetIndex, true);
                    break;
                case 2:
                    fillValueColumn(mainOperand[0]);
                    fillPowerMatrix(mainOperand[1]);
                    // Types 2 and 3 replace x with ln x in both matrices and pass only three
                    // operands, so no intercept flag or shift applies. Their order is 1, so
                    // converting column 0 covers the whole matrix.
                    takeLogs(mainOperand[1].grid);
                    fillForecastMatrix(mainOperand[2], dataSetIndex, isDateAxis);
                    takeLogs(mainOperand[2].grid);
                    doc.getPrimaryAxisBuffer().evaluate(null, mainOperand, 0, 3);
                    fillForecastMatrix(mainOperand[1], dataSetIndex, true);
                    break;
                case 3:
                    fillValueColumn(mainOperand[0]);
                    fillPowerMatrix(mainOperand[1]);
                    takeLogs(mainOperand[1].grid);
                    fillForecastMatrix(mainOperand[2], dataSetIndex, isDateAxis);
                    takeLogs(mainOperand[2].grid);
                    // Type 3 differs from type 2 only in using the secondary buffer.
                    doc.getSecondaryAxisBuffer().evaluate(null, mainOperand, 0, 3);
                    fillForecastMatrix(mainOperand[1], dataSetIndex, true);
                    break;
                case 4:
                    // Moving average over the period, written back into the value column.
                    CellGrid grid = fillValueColumn(mainOperand[0]);
                    int count = grid.getRows();
                    double sum = 0.0d;
                    int rowIndex = 1;
                    while (rowIndex <= count) {
                        sum += grid.getCell(rowIndex - 1, 0).getNumber();
                        // Example: values 2, 4, 6, 8 with period 2 put the averages 3, 5, 7 into
                        // rows 0, 1, 2 at steps 2, 3 and 4.
                        if (rowIndex >= this.period) {
                            d = sum / ((double) this.period);
                            FormatSample cell = grid.getCell(rowIndex - this.period, 0);
                            // The cell's original value leaves the running sum before the average
                            // overwrites it; reversing these steps would subtract the average
                            // instead.
                            sum -= cell.getNumber();
                            cell.type = 1;
                            cell.number = d;
                        }
                        rowIndex++;
                    }
                    int start = this.period - 1;
                    int pointCount = count - start;
                    // Keeps count − (period − 1) averages, which is 3 rows in the example above.
                    grid.resize(pointCount, 1);
                    CellGrid predictedGrid = mainOperand[1].createGrid(pointCount, 1);
                    for (i = 0; i < pointCount; i++) {
                        if (isDateAxis) {
                            d = this.owner.pointAt(i + start).getXValue();
                        } else {
                            // Without a date axis x is the index of the last point in each window
                            // (1, 2, 3 in the example); these indexes are mapped back to points
                            // below.
                            d = (double) (i + start);
                        }
                        FormatSample cell2 = predictedGrid.getCell(i, 0);
                        cell2.type = 1;
                        cell2.number = d;
                    }
                    // Only the non-date path carries point indexes that still need resolving.
                    lookupPoints = !isDateAxis;
                    break;
                default:
                    break;
            }
            CellGrid yGrid = mainOperand[0].grid;
            CellGrid xGrid = mainOperand[1].grid;
            DoubleList[] dataArrays = doc.getLegendEntries();
            DoubleList xArray = dataArrays[0];
            DoubleList yArray = dataArrays[1];
            int rows = yGrid.getRows();
            if (lookupPoints) {
                // x values are point indexes here; map them back to the points' positions.
                xArray.setSize(0, false);
                yArray.setSize(0, false);
                boolean notLocked = !this.owner.isStackable();
                for (i = 0; i < rows; i++) {
                    DataPoint dataPoint = this.owner.pointAt((int) xGrid.getCell(i, 0).getNumber());
                    // Points that are not plottable are skipped, so the lists can end up shorter
                    // than the grid.
                    if (dataPoint.isPlottable(true, notLocked)) {
                        xArray.add(dataPoint.getXValue());
                        yArray.add(yGrid.getCell(i, 0).getNumber());
                    }
                }
                return dataArrays;
            }
            // Otherwise each result row becomes one (x, y) pair, taken from column 0 of both
            // grids.
            xArray.setSize(rows, false);
            yArray.setSize(rows, false);
            for (i = 0; i < rows; i++) {
                xArray.setValue(i, xGrid.getCell(i, 0).getNumber());
                yArray.setValue(i, yGrid.getCell(i, 0).getNumber());
            }
            return dataArrays;
        }
        return null;
    }

    /**
     * end = true gives the forward amount and false the backward one; moving averages always give
     * 0.
     */
    double getForecastAmount(boolean end) {
        if (isForecastable()) {
            if (end) {
                return this.forward;
            }
            return this.backward;
        }
        return 0.0;
    }

    void resetDefaults() {
        // Defaults: type -1, order 2, period 2, automatic intercept, no forecast and an automatic
        // label.
        this.props.reset(true);
        this.displayRSquared = false;
        this.displayEquation = false;
        this.intercept = Double.NaN;
        this.backward = 0.0d;
        this.forward = 0.0d;
        this.customName = null;
        this.order = (short)2;
        this.period = (short)2;
        this.trendType = (short)-1;
    }

    void refresh() {
        invalidate(false, false);
    }

    void invalidate(boolean rebuild, boolean recalc) {
        // recalc refreshes the owner's group before the dirty flag is set; rebuild is passed on to
        // setRenderDirty.
        if (recalc) {
            this.owner.refreshGroup();
        }
        this.owner.setRenderDirty(rebuild);
    }

    public boolean isAutomaticIntercept() {
        return Double.isNaN(this.intercept);
    }

    public boolean isAutoLabel() {
        if (this.customName != null) {
            return false;
        }
        return true;
    }

    public boolean isValid() {
        return this.owner.getPointCount() > 1;
    }

    public boolean isEquationShown() {
        return this.displayEquation;
    }

    public boolean isRSquaredShown() {
        return this.displayRSquared;
    }

    public void setEquationShown(boolean yes) {
        if (this.displayEquation != yes) {
            this.displayEquation = yes;
            invalidate(false, false);
        }
    }

    public void setRSquaredShown(boolean yes) {
        if (this.displayRSquared != yes) {
            this.displayRSquared = yes;
            invalidate(false, false);
        }
    }

    public void setForecastForward(double forward) throws F1Exception {
        // Written as !(x >= 0) so that NaN is rejected along with negative values.
        if (!(forward >= 0.0d)) {
            throw new F1Exception((short) 2);
        }
        if (this.forward != forward) {
            this.forward = forward;
            // Forecast changes both rebuild and recalculate, since they change the fitted x range.
            invalidate(true, true);
        }
    }

    public void setForecastBackward(double backward) throws F1Exception {
        if (!(backward >= 0.0d)) {
            throw new F1Exception((short) 2);
        }
        if (this.backward != backward) {
            this.backward = backward;
            invalidate(true, true);
        }
    }

    public void setIntercept(double intercept, boolean autoIntercept) throws F1Exception {
        if (autoIntercept) {
            intercept = Double.NaN;
        }
        // Two NaNs compare unequal, so choosing automatic again still invalidates.
        if (this.intercept != intercept) {
            this.intercept = intercept;
            invalidate(false, true);
        }
    }

    public void setOrder(int order) throws F1Exception {
        if (order < 2 || order > 6) {
            throw new F1Exception((short) 2);
        }
        if (this.order != order) {
            this.order = (short) order;
            invalidate(false, true);
        }
    }

    public void setPeriod(int period) throws F1Exception {
        // Period must be at least 2 and below the point count, which leaves at least two averages;
        // for example, 5 points allow up to period 4.
        if (period < 2 || period >= this.owner.getPointCount()) {
            throw new F1Exception((short) 2);
        }
        if (this.period != period) {
            this.period = (short) period;
            // A period change only repaints, without refreshing the group.
            invalidate(false, false);
        }
    }

    public void setLabel(String customName, boolean automatic) {
        // When automatic is true the given name is discarded and the legend text falls back to the
        // resource string.
        this.customName = automatic ? null : customName;
        invalidate(false, false);
    }

    public void setShape(short trendType) throws F1Exception {
        // Types -1..4 are accepted.
        if (trendType < -1 || trendType > 4) {
            throw new F1Exception((short) 2);
        } else if (this.trendType != trendType) {
            this.trendType = trendType;
            invalidate(false, true);
        }
    }

    public ResettableCharBuffer getLegendText(ResettableCharBuffer buffer) {
        if (this.customName == null) {
            int labelIndex = 0;
            // Each type picks resource 26..31 in group 6, formatted with the series name; a type
            // outside the cases keeps index 0. Text is appended to the buffer, not written over
            // it.
            switch (this.trendType) {
                case -1:
                    labelIndex = 26;
                    break;
                case 0:
                    labelIndex = 27;
                    break;
                case 1:
                    labelIndex = 28;
                    break;
                case 2:
                    labelIndex = 29;
                    break;
                case 3:
                    labelIndex = 30;
                    break;
                case 4:
                    labelIndex = 31;
                    break;
            }
            buffer.appendString(getChart().getResourceString(6, labelIndex, this.owner.getName()));
        } else {
            buffer.appendString(this.customName);
        }
        return buffer;
    }

    private void adjustForIntercept(Operand[] mainOperand, boolean forExpansion) {
        // Example with a fixed intercept of 5: a y of 12 enters the fit as 7, and a fitted 9 comes
        // back as 14; an intercept of 0 needs no shift.
        boolean flag = isAutomaticIntercept();
        if (forExpansion) {
            FormatSample cell = mainOperand[3];
            cell.type = 3;
            // The flag cell is 1 for an automatic intercept and 0 for a fixed one.
            cell.number = flag ? 1.0d : 0.0d;
        }
        if (!flag && this.intercept != 0.0d) {
            CellGrid grid = mainOperand[0].grid;
            int count = grid.getRows();
            for (int i = 0; i < count; i++) {
                FormatSample cell2 = grid.getCell(i, 0);
                double cellValue = cell2.getNumber();
                double newY = forExpansion ? cellValue + (-this.intercept) : cellValue + this.intercept;
                cell2.type = 1;
                cell2.number = newY;
            }
        }
    }

    private void takeLogs(CellGrid grid) {
        int count = grid.getRows();
        // Only column 0 is converted; Math.log gives NaN for negative values and negative infinity
        // for zero.
        for (int i = 0; i < count; i++) {
            FormatSample cell = grid.getCell(i, 0);
            double cellValue = cell.getNumber();
            double logVal = Math.log(cellValue);
            cell.type = 1;
            cell.number = logVal;
        }
    }

    boolean isForecastable() {
        // Only moving averages are not forecast, so their forward and backward amounts are
        // ignored.
        if (this.trendType == 4) {
            return false;
        }
        return true;
    }

    public boolean isRegressionType() {
        // Types 0 to 3 count as regression; -1 and 4 do not.
        switch (this.trendType) {
            case 0:
            case 1:
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    boolean isLinear() {
        // True only for type 0, the one type whose fits use the stored order.
        if (this.trendType != 0) {
            return false;
        }
        return true;
    }
}
