/*
 * Holds the tick interval (level), label interval (limit) and enabled flag shared by axis scales,
 * plus default axis geometry derived from the entry count. setLevel and setLimit accept 1..31999
 * and notify only on an actual change. getPointCount, getEndPosition and getLeadingSpace build on
 * getSize and isZeroAllowed, so a subclass that overrides getSize, as DateScale does, changes that
 * geometry. init sizes the entry list from the model and document, then fills it from the layout.
 */
package com.elrevia.chart;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;

public class ScaleBase extends ElementProperties {
    public int level;
    public int limit;
    public boolean enabled;

    ScaleBase(ChartElement element) {
        super(element);
    }

    /**
     * Truncates before checking, so 0.9 becomes 0 and is rejected while 31999.9 passes.
     */
    public boolean isValidValue(double value) {
        int intValue = (int)value;
        return intValue >= 1 && intValue <= 31999;
    }

    public Obj clone(CopyInfo info) throws F1Exception {
        ScaleBase copy = new ScaleBase(((CopyContext)info).owner);
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(ScaleBase source) {
        super.copyFrom(source);
        this.level = source.level;
        this.limit = source.limit;
        this.enabled = source.enabled;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        this.copyFrom((ScaleBase)obj);
    }

    /**
     * Zero is disallowed only when the document is selected and this scale is disabled.
     */
    public boolean isZeroAllowed() {
        return !(getDocument().isSelected() && !this.enabled);
    }

    /**
     * The position is capped at point count plus one and then shifted down by one: with 5 points
     * and numericValue 8 the result is 5.
     */
    public double getEndPosition() {
        double position = super.numericValue;
        int last = this.getPointCount() + 1;
        if(super.crossAtMaximum || super.numericValue > (double)last) {
            position = (double)last;
        }

        return position - 1.0D;
    }

    public int getLevel() throws F1Exception {
        return this.level;
    }

    public int getLevelRaw() {
        return this.level;
    }

    /**
     * Drops one entry when zero is disallowed but never returns less than 1, so 3 entries give 2
     * and 0 entries give 1.
     */
    public int getPointCount() {
        return Math.max(this.isZeroAllowed()?this.getSize():this.getSize() - 1, 1);
    }

    /**
     * Half a step of leading space when zero is allowed, none otherwise.
     */
    double getLeadingSpace() {
        return this.isZeroAllowed()?0.5D:0.0D;
    }

    public int getLabelStep() {
        return this.limit;
    }

    public int getTickInterval() {
        return this.level;
    }

    public int getLabelInterval() {
        return this.limit;
    }

    public void setTickInterval(int level) throws F1Exception {
        this.setLevel(level);
    }

    public void setLabelInterval(int limit) throws F1Exception {
        this.setLimit(limit);
    }

    public double getDefaultValue() {
        return this.getEndPosition();
    }

    public int getTickTotal() {
        return this.level;
    }

    public int getLabelCount() {
        return this.getSize();
    }

    public int getPrecision() {
        return 0;
    }

    public int getLimit() {
        return this.limit;
    }

    public int getLimitRaw() {
        return this.limit;
    }

    public short getStyleKind() {
        return 0;
    }

    public int getSize() {
        return ((ObjArrayList)this).size;
    }

    void reset() {
        super.reset();
        this.limit = 1;
        this.level = 1;
        super.numericValue = 1.0D;
        this.enabled = true;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Enabling or disabling notifies with true, while interval changes notify with false.
     */
    public void setEnabled(boolean enabled) throws F1Exception {
        if(this.enabled != enabled) {
            this.enabled = enabled;
            notifyChange(true);
        }

    }

    /**
     * Values outside 1..31999 throw code 2; an unchanged value sends no notice.
     */
    public void setLevel(int level) throws F1Exception {
        if(level >= 1 && level <= 31999) {
            if(this.level != level) {
                this.level = level;
                notifyChange(false);
            }

        } else {
            throw new F1Exception((short)2);
        }
    }

    public void setLimit(int limit) throws F1Exception {
        if(limit >= 1 && limit <= 31999) {
            if(this.limit != limit) {
                this.limit = limit;
                notifyChange(false);
            }

        } else {
            throw new F1Exception((short)2);
        }
    }

    /**
     * The entry count is the rounded model extreme plus the document's maximum value, and each
     * slot then takes the layout's series sample at the same index.
     */
    void init() {
        ChartLayout layout = this.getLayout();
        this.resize(DefaultChartDocument.roundToInt(this.getModel().getTotalExtreme(true)) + this.getDocument().getMaxValue(), true);
        int index = ((ObjArrayList)this).size;

        // fill the entries from the layout, last to first
        while(index-- > 0) {
            FormatSample sample = layout.getSeriesAt(index);
            ((ObjArrayList)this).items[index] = sample;
        }

    }
}
