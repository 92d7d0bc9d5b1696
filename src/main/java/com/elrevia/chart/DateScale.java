/*
 * Maps the date serials of a chart's items onto a time axis divided into steps of count units of
 * one calendar unit. In auto mode computeScale picks the unit, count, label limit and bounds from
 * the span of the numeric item values; otherwise the user-set bounds are only truncated to the
 * unit. layoutLabels then walks from minValue to maxValue with advance and stores one FormatSample
 * per step in labels. indexAt and mapIndex locate the label slot a value falls in by scanning
 * those samples. The calendar object and the ticks cursor are shared scratch state, so each helper
 * overwrites what the previous one left there.
 */
package com.elrevia.chart;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.DateTimeParts;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.Obj;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.CellStyle;

public class DateScale extends ScaleBase {
    /**
     * Lower axis bound as a date serial; computeScale sets it in auto mode and clamps it to
     * 0..2958465 when padding is applied.
     */
    public double minValue;
    public double maxValue;
    public int count;
    // 0 seconds, 1 minutes, 2 hours, 3 days, 4 weeks, 5 months, 6 quarters, 7 years
    public short unit;
    /**
     * When true, every layout recomputes unit, count, limit and bounds, and setUnit, setRange,
     * setLevel and setLimit leave the scale unchanged.
     */
    public boolean auto;
    /**
     * Scratch cursor: loadNumber writes an item's value into it and layoutLabels steps it through
     * tick values, so the two must not be interleaved.
     */
    private TickCursor ticks = new TickCursor();
    /**
     * One FormatSample per tick from minValue to maxValue in ascending order; reused across
     * layouts and trimmed to the tick count.
     */
    private ObjArrayList labels = new ObjArrayList();
    /**
     * Shared scratch calendar for advance and adjustToUnit; each call resets it from its serial
     * argument.
     */
    private DateTimeParts calendar = new DateTimeParts();
    private DateTimeParts calendarEnd = new DateTimeParts();
    /**
     * Filled by updateGroupFormat with the date pattern for the current unit and used by matches.
     */
    private CellStyle matcher = new CellStyle(0, false);

    DateScale(ChartElement element) {
        super(element);
    }

    /**
     * Derives unit, count, limit and bounds from the item values: spans under a day pick a time
     * unit, longer spans a calendar unit chosen by comparing the inclusive day count with calendar
     * lengths.
     */
    private void computeScale() {
        int count = 1;
        int limit = 1;
        int maxLimit = -1;
        double low = this.findExtreme(true);
        double high = this.findExtreme(false);
        // With no numeric items the minimum search returns the clamped upper bound while the
        // maximum stays at its tiny start value, so low is pulled down to high and the span
        // becomes zero.
        if(low > high) {
            low = high;
        }

        double span = high - low;
        // A zero span falls back to daily steps with count 1.
        if(span == 0.0D) {
            this.unit = 3;
        } else if(span < 1.0D) {
            // span is in days and span*86400 <= 60 here, so steps are seconds: count is the span
            // over 8 seconds and maxLimit the span over 40, both rounded to nearest.
            if(span <= 6.944444444444444E-4D) {
                this.unit = 0;
                maxLimit = (int)(span * 24.0D * 60.0D * 60.0D / 40.0D + 0.5D);
                count = (int)(span * 24.0D * 60.0D * 60.0D / 8.0D + 0.5D);
            } else if(span <= 0.041666666666666664D) {
                this.unit = 1;
                maxLimit = (int)(span * 24.0D * 60.0D / 40.0D + 0.5D);
                count = (int)(span * 24.0D * 60.0D / 8.0D + 0.5D);
            } else {
                // Spans up to one day use hour steps.
                this.unit = 2;
                maxLimit = (int)(span * 24.0D / 40.0D + 0.5D);
                count = (int)(span * 24.0D / 8.0D + 0.5D);
            }
        } else {
            // The month, quarter and year lengths are read from this.calendar while it still holds
            // low, so no advance or adjustToUnit call may come before the comparisons below.
            this.calendar.setSerialDate(low, 0);
            this.calendar.computeDateSerial();
            this.calendarEnd.setSerialDate(high, 0);
            this.calendarEnd.computeDateSerial();
            // The +1 counts both end days.
            double days = this.calendarEnd.serial - this.calendar.serial + 1.0D;
            if(days <= (double)this.calendar.daysInMonth()) {
                this.unit = 3;
            } else if(days <= (double)this.calendar.daysInQuarter()) {
                this.unit = 4;
            } else if(days <= (double)this.calendar.daysInYear()) {
                this.unit = 5;
            } else if(days <= (double)this.calendar.endUpdate(3)) {
                this.unit = 6;
            } else if(days <= (double)this.calendar.endUpdate(5)) {
                this.unit = 7;
            } else {
                // Past the largest threshold count grows with the years: 4000 days is about 10.96
                // years, giving count (int)(1.37+0.5)=1 and maxLimit 0.
                this.unit = 7;
                maxLimit = (int)(days / 365.0D / 40.0D + 0.5D);
                count = (int)(days / 365.0D / 8.0D + 0.5D);
            }
        }

        // Rounding can yield 0 for very small spans, so count is kept at least 1.
        if(count <= 0) {
            count = 1;
        }

        // limit becomes count/divisor for the first divisor from 6 down to 2 that divides count
        // exactly and leaves a quotient of at least maxLimit; a 60-second span gives count 8 and
        // maxLimit 2, and divisor 4 yields limit 2. If none fits the loop ends at divisor 1 and
        // limit stays 1.
        if(maxLimit > 0) {
            int divisor;
            for(divisor = 6; divisor >= 2; --divisor) {
                if(maxLimit <= count / divisor && count % divisor == 0) {
                    limit = count / divisor;
                    break;
                }
            }

            if(divisor < 2) {
                limit = 1;
            }
        }

        // Every automatic layout resets level to 1.
        super.level = 1;
        super.limit = limit;
        this.count = count;
        // Truncation must follow the unit choice because adjustToUnit depends on unit.
        this.minValue = this.adjustToUnit(low);
        this.maxValue = this.adjustToUnit(high);
        // The model value is rounded to a whole number of steps; one step is advance(0.0), the
        // serial reached by moving count units from serial 0.
        double padding = this.getModel().getTotalExtreme(false);
        if(padding != 0.0D) {
            this.minValue -= (double)DefaultChartDocument.roundToInt(padding) * this.advance(0.0D);
            // keep within the supported date serial range
            this.minValue = this.minValue < 0.0D?0.0D:(this.minValue > 2.958465E6D?2.958465E6D:this.minValue);
        }

        // Same padding at the upper end, using the model's other extreme.
        double paddingEnd = this.getModel().getTotalExtreme(true);
        if(paddingEnd != 0.0D) {
            this.maxValue += (double)DefaultChartDocument.roundToInt(paddingEnd) * this.advance(0.0D);
            this.maxValue = this.maxValue < 0.0D?0.0D:(this.maxValue > 2.958465E6D?2.958465E6D:this.maxValue);
        }

    }

    /**
     * Copies item index's value into the cursor only when the sample exists and has type 1, the
     * type layoutLabels gives its samples; otherwise the cursor keeps its value and false is
     * returned.
     */
    private boolean loadNumber(int index) {
        FormatSample sample = super.getItem(index);
        if(sample != null && sample.type == 1) {
            this.ticks.value = sample.getNumber();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts serials from 0 up to but excluding 2958466, one above the clamp bound used
     * elsewhere.
     */
    public boolean isValidValue(double value) {
        return value >= 0.0D && value < 2.958466E6D;
    }

    public Obj clone(CopyInfo info) throws F1Exception {
        DateScale copy = new DateScale(((CopyContext)info).owner);
        copy.copy(this, info);
        return copy;
    }

    /**
     * Only scale settings are copied; labels, calendars and the cursor keep this object's own
     * state until its next layout.
     */
    public void copyFrom(DateScale source) {
        super.copyFrom(source);
        this.minValue = source.minValue;
        this.maxValue = source.maxValue;
        this.count = source.count;
        this.unit = source.unit;
        this.auto = source.auto;
    }

    public void copy(Obj obj, CopyInfo info) throws F1Exception {
        this.copyFrom((DateScale)obj);
    }

    /**
     * The slot of point index on the time axis: the label step its date falls in.
     */
    int mapIndex(int index) {
        // The boolean result is ignored, so for a missing or non-numeric item the cursor keeps
        // whatever value it last held.
        this.loadNumber(index);
        return this.indexAt(this.ticks.value);
    }

    public short getUnitType() throws F1Exception {
        return this.unit;
    }

    public int getBaseUnit() throws F1Exception {
        return this.count;
    }

    public void setBaseUnit(short unit, int count) throws F1Exception {
        this.setUnit(unit, count);
    }

    public double getMinimum() throws F1Exception {
        return this.minValue;
    }

    public double getMaximum() throws F1Exception {
        return this.maxValue;
    }

    public boolean isAutoMaximum() throws F1Exception {
        return this.auto;
    }

    public void setAutoMaximum(boolean auto) throws F1Exception {
        this.setAuto(auto);
    }

    public short getUnit() throws F1Exception {
        return this.unit;
    }

    public int getCount() throws F1Exception {
        return this.count;
    }

    /**
     * Crossing at the maximum starts at maxValue; otherwise numericValue is used unless autoValue
     * is set.
     */
    public double getStart() {
        if(super.crossAtMaximum) {
            return this.maxValue;
        } else {
            return super.autoValue?this.minValue:super.numericValue;
        }
    }

    /**
     * Returns a label slot position rather than a serial: numericValue is converted through
     * indexAt.
     */
    public double getEndPosition() {
        if(super.crossAtMaximum) {
            return (double)this.getPointCount();
        } else {
            return super.autoValue?0.0D:(double)this.indexAt(super.numericValue);
        }
    }

    /**
     * Scans every item, skips non-numeric ones and clamps the result to 0..2958465.
     */
    private double findExtreme(boolean minimum) {
        double extreme = minimum?1.7976931348623157E308D:4.9E-324D;

        for(int index = 0; index < ((ObjArrayList)this).size; ++index) {
            if(this.loadNumber(index)) {
                extreme = minimum?Math.min(this.ticks.value, extreme):Math.max(this.ticks.value, extreme);
            }
        }

        return extreme < 0.0D?0.0D:(extreme > 2.958465E6D?2.958465E6D:extreme);
    }

    /**
     * Auto mode divides the truncated minimum by one step length and adds half a step when zero is
     * allowed. Otherwise it subtracts from the padding how far minValue sits above the padded
     * start, never going below the offset; with minValue equal to the padded start the result is
     * padding plus offset.
     */
    double getLeadingSpace() {
        if(this.auto) {
            double offset = this.isZeroAllowed()?0.5D:0.0D;
            return this.adjustToUnit(this.findExtreme(true)) / this.advance(0.0D) + offset;
        } else {
            double padding = (double)DefaultChartDocument.roundToInt(this.getModel().getTotalExtreme(false)) * this.advance(0.0D);
            double start = this.adjustToUnit(this.findExtreme(true)) - padding;
            double offset = this.isZeroAllowed()?0.5D:0.0D;
            return Math.max(offset, padding - (this.minValue - start) + offset);
        }
    }

    /**
     * Auto mode reports unlimited space; manual mode mirrors getLeadingSpace using the upper
     * padding and maxValue.
     */
    double getTrailingSpace() {
        if(this.auto) {
            return 1.7976931348623157E308D;
        } else {
            double padding = (double)DefaultChartDocument.roundToInt(this.getModel().getTotalExtreme(true)) * this.advance(0.0D);
            double end = this.adjustToUnit(this.findExtreme(false)) + padding;
            double offset = this.isZeroAllowed()?0.5D:0.0D;
            return Math.max(offset, padding - (end - this.maxValue) + offset);
        }
    }

    public double getMaxValue() throws F1Exception {
        return this.maxValue;
    }

    public double getMinValue() throws F1Exception {
        return this.minValue;
    }

    // moves the serial forward by count units
    private double advance(double serial) {
        // Weeks move 7 days per count and quarters 3 months; the field is bumped directly and the
        // result is read from calendar.serial afterwards.
        if(this.unit != 0 && this.unit != 1 && this.unit != 2) {
            this.calendar.setSerialDate(serial, 0);
            switch(this.unit) {
                case 3:
                    this.calendar.day += this.count;
                    break;
                case 4:
                    this.calendar.day += 7 * this.count;
                    break;
                case 5:
                    this.calendar.month += this.count;
                    break;
                case 6:
                    this.calendar.month += 3 * this.count;
                    break;
                case 7:
                    this.calendar.year += this.count;
            }

            this.calendar.computeDateSerial();
        } else {
            this.calendar.setSerialDateTime(serial, 0);
            switch(this.unit) {
                case 0:
                    this.calendar.second += this.count;
                    break;
                case 1:
                    this.calendar.minute += this.count;
                    break;
                case 2:
                    this.calendar.hour += this.count;
            }

            // The validity result is not used; only calendar.serial is read afterwards.
            this.calendar.isDateValid();
        }

        return this.calendar.serial;
    }

    /**
     * A tick exactly at maxValue is kept; returning null ends the layoutLabels loop.
     */
    private TickCursor nextTick() {
        this.ticks.value = this.advance(this.ticks.value);
        return this.ticks.value <= this.maxValue?this.ticks:null;
    }

    /**
     * Date scales report style kind 2, where the base class reports 0.
     */
    public short getStyleKind() {
        return 2;
    }

    /**
     * Indexes past the end yield null instead of throwing.
     */
    public FormatSample getLabel(int index) {
        ObjArrayList labels = this.labels;
        return (FormatSample)(index >= labels.size?null:labels.items[index]);
    }

    /**
     * Counts labels, not items, so ScaleBase.getPointCount and getLabelCount use the tick count
     * for this scale.
     */
    public int getSize() {
        return this.labels.size;
    }

    /**
     * Restores a one-day auto scale at serial 1 and updates the date pattern for that unit.
     */
    void reset() {
        super.reset();
        this.minValue = 1.0D;
        this.maxValue = 1.0D;
        this.count = 1;
        this.unit = 3;
        this.auto = true;
        this.updateGroupFormat();
    }

    /**
     * Labels are rebuilt before the layout request so the layout sees the new tick list.
     */
    public void refresh() {
        this.layoutLabels();
        this.getModel().requestLayout();
        super.notifyChange(true);
    }

    public boolean isAuto() throws F1Exception {
        return this.auto;
    }

    /**
     * Truncates the item's value to the unit and tests it against the first and last labels;
     * layoutLabels always stores at least one label, which these lookups need.
     */
    boolean isItemShown(int index) {
        if(!this.loadNumber(index)) {
            return false;
        } else {
            double value = this.adjustToUnit(this.ticks.value);
            return value >= this.getLabel(0).getNumber() && value <= this.getLabel(this.getSize() - 1).getNumber();
        }
    }

    /**
     * Used in manual mode so user bounds line up with unit starts.
     */
    private void roundBounds() {
        this.minValue = this.adjustToUnit(this.minValue);
        this.maxValue = this.adjustToUnit(this.maxValue);
    }

    // truncates the serial to the start of its unit
    private double adjustToUnit(double serial) {
        // Weeks go back weekday-1 days, so weekday 1 starts a week; days keep the date as set;
        // months, quarters and years reset the day and, where needed, the month. Time units zero
        // the finer fields.
        if(this.unit != 0 && this.unit != 1 && this.unit != 2) {
            this.calendar.setSerialDate(serial, 0);
            switch(this.unit) {
                default:
                    break;
                case 4:
                    this.calendar.day = (short)(this.calendar.day - (this.calendar.weekday - 1));
                    break;
                case 5:
                    this.calendar.day = 1;
                    break;
                case 6:
                    this.calendar.month = this.calendar.firstMonthOfQuarter();
                    this.calendar.day = 1;
                    break;
                case 7:
                    this.calendar.day = 1;
                    this.calendar.month = 1;
            }

            this.calendar.computeDateSerial();
        } else {
            this.calendar.setSerialDateTime(serial, 0);
            switch(this.unit) {
                case 0:
                    this.calendar.millisecond = 0;
                    break;
                case 1:
                    this.calendar.millisecond = 0;
                    this.calendar.second = 0;
                    break;
                case 2:
                    this.calendar.millisecond = 0;
                    this.calendar.second = 0;
                    this.calendar.minute = 0;
            }

            this.calendar.isDateValid();
        }

        return this.calendar.serial;
    }

    /**
     * Switching on recomputes at once; switching off keeps the last computed values as the manual
     * settings without a refresh.
     */
    public void setAuto(boolean auto) throws F1Exception {
        if(this.auto != auto) {
            this.auto = auto;
            if(auto) {
                this.refresh();
            }
        }

    }

    /**
     * Out-of-range unit (0..7) or count (1..31999) throws F1Exception code 2 even in auto mode;
     * valid values are ignored in auto mode, and refresh runs only on a change.
     */
    public void setUnit(short unit, int count) throws F1Exception {
        if(unit >= 0 && unit <= 7 && count >= 1 && count <= 31999) {
            if(!this.auto && (this.unit != unit || this.count != count)) {
                this.unit = unit;
                this.count = count;
                this.refresh();
            }

        } else {
            throw new F1Exception((short)2);
        }
    }

    /**
     * Ignored in auto mode because computeScale overwrites level.
     */
    public void setLevel(int level) throws F1Exception {
        if(!this.auto) {
            super.setLevel(level);
        }

    }

    /**
     * No range check and no refresh; the return value lets setRange refresh only once.
     */
    public boolean setMaxValue(double maxValue) {
        if(this.maxValue != maxValue) {
            this.maxValue = maxValue;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both bounds must lie in 0..2958466 with min <= max, or code 2 is thrown; in auto mode valid
     * input is ignored.
     */
    public void setRange(double min, double max) throws F1Exception {
        if(min <= max && min >= 0.0D && min < 2.958466E6D && max >= 0.0D && max < 2.958466E6D) {
            if(!this.auto) {
                boolean changed = false;
                if(this.setMinValue(min)) {
                    changed = true;
                }

                if(this.setMaxValue(max)) {
                    changed = true;
                }

                if(changed) {
                    this.refresh();
                }
            }

        } else {
            throw new F1Exception((short)2);
        }
    }

    public boolean setMinValue(double minValue) {
        if(this.minValue != minValue) {
            this.minValue = minValue;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ignored in auto mode because computeScale overwrites limit.
     */
    public void setLimit(int limit) throws F1Exception {
        if(!this.auto) {
            super.setLimit(limit);
        }

    }

    /**
     * Base init fills the item list first, so layoutLabels can read item values.
     */
    void init() {
        super.init();
        this.layoutLabels();
    }

    /**
     * Finer units get higher pattern indexes, seconds 5 down to years 0; days and weeks share 2,
     * months and quarters share 1.
     */
    private void updateGroupFormat() {
        byte format = -1;
        Group group = this.getGroup();
        switch(this.unit) {
            case 0:
                format = 5;
                break;
            case 1:
                format = 4;
                break;
            case 2:
                format = 3;
                break;
            case 3:
            case 4:
                format = 2;
                break;
            case 5:
            case 6:
                format = 1;
                break;
            case 7:
                format = 0;
        }

        DefaultChartDocument.fillCellStyle(this.matcher, group, group.getNumberInfo().getDatePattern((short)format));
    }

    /**
     * Samples are reused, a new one is added only when the index reaches the list size, and resize
     * drops leftovers from a longer earlier layout. The first tick is stored before any bound
     * check, so at least one label always exists.
     */
    private void layoutLabels() {
        if(this.auto) {
            this.computeScale();
        } else {
            this.roundBounds();
        }

        this.updateGroupFormat();
        int index = 0;
        this.ticks.reset();
        this.ticks.value = this.minValue;

        for(TickCursor tick = this.ticks; tick != null; tick = this.nextTick()) {
            if(index == this.getSize()) {
                this.labels.add(new FormatSample());
            }

            FormatSample label = this.getLabel(index++);
            double value = tick.value;
            label.type = 1;
            label.number = value;
        }

        this.labels.resize(index, false);
    }

    /**
     * Returns 0 below minValue or with fewer than two labels. Otherwise the scan starts near the
     * value's share of the range: minValue 0, maxValue 100, 11 labels and value 50 give start
     * (int)(0.5*11-1)=4. It returns the first slot whose label is at or below value and whose next
     * label is above it, else the last slot.
     */
    private int indexAt(double value) {
        if(value < this.minValue) {
            return 0;
        } else {
            int size = this.getSize();
            if(size > 1) {
                // estimate the start index from the value's share of the range
                int start = (int)Math.max((value - this.minValue) / (this.maxValue - this.minValue) * (double)size - 1.0D, 0.0D);
                int last = size - 1;

                for(int index = start; index < last; ++index) {
                    if(value >= this.getLabel(index).getNumber() && value < this.getLabel(index + 1).getNumber()) {
                        return index;
                    }
                }

                return last;
            } else {
                return 0;
            }
        }
    }

    /**
     * Formats the sample with the date pattern chosen for the current unit.
     */
    boolean matches(FormatSample sample, ResettableCharBuffer buffer, Group group) {
        return this.matcher.formatValue(group, sample, buffer);
    }
}
