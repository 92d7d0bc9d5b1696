/*
 * Holds a ColorState border and converts it to and from SeriesFormat. Subclasses supply the owner
 * document. They may override notifyChanged, which does nothing here and runs after applyFormat
 * and after an effective setVisible.
 */
package com.elrevia.chart;

import com.elrevia.paint.ColorState;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

/*
 Base for chart parts with a border format that can be shown or hidden.
 */
public abstract class ChartFormatBase extends Obj implements ChartFormat {

    public ColorState borderFormat = new ColorState();

    ChartFormatBase() {
    }

    public void copyFrom(ChartFormatBase o) {
        this.borderFormat.copyFrom(o.borderFormat);
    }

    abstract DefaultChartDocument getOwner();

    /**
     * Reads the line first, then indexes2Values converts it. This mirrors applyFormat, which calls
     * values2Indexes before reading.
     */
    public Format toFormat() {
        SeriesFormat s = new SeriesFormat(getOwner());
        applyTo(s);
        s.indexes2Values();
        return s;
    }

    void applyTo(SeriesFormat f) {
        f.readLine(borderFormat);
    }

    public ColorState getBorderFormat() {
        return borderFormat;
    }

    /**
     * Uses type 0xFF, the same type setVisible writes to hide the border, with color and weight 0.
     */
    void resetBorder() {
        borderFormat.set(0xFF, 0, 0, false);
    }

    void notifyChanged() {
    }

    public boolean isDefaultBorder() {
        if (!borderFormat.isNone() || borderFormat.getWeight() != 0
                || borderFormat.getColor() != 0) {
            return false;
        }
        return true;
    }

    public boolean isVisible() {
        return !borderFormat.isNone();
    }

    public void applyFormat(Format f) throws F1Exception {
        SeriesFormat sf = (SeriesFormat) f;
        sf.values2Indexes();
        readFrom(sf);
        notifyChanged();
    }

    /**
     * Overwrites the border only when the format marks its line as used; a format without line
     * data keeps the current border.
     */
    void readFrom(SeriesFormat f) {
        if (f.isLineUsed()) {
            f.writeLine(borderFormat);
        }
    }

    /**
     * Type 1 shows the border and 0xFF hides it. There is no write and no notification when the
     * state already matches.
     */
    public void setVisible(boolean visible) {
        if (isVisible() != visible) {
            borderFormat.setType(visible ? 1 : 0xFF);
            notifyChanged();
        }
    }
}
