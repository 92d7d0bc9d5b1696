/*
 * Holds the chart-specific part of a series format: data label type and position, marker style,
 * size, colours and auto flag, fill shadow, and whether the value format is linked to the data
 * source. These are layered on a cell-format base class. Each property has a code from 500 to 508
 * whose bits sit after the base class's own bits. Each setter for these codes first reports
 * whether the value differs, then stores it and marks the code defined. Public set methods check
 * ranges and throw F1Exception code 2, while the store methods write without checks.
 */
package com.elrevia.chart;

import com.elrevia.paint.Font2;
import com.elrevia.paint.GridMetrics;
import com.elrevia.util.CellFormat2;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;

public class SeriesFormat extends CellFormat2 implements Format {
    private boolean fillShadow;
    private boolean valueFormatLinked;
    private boolean markerAuto;
    /**
     * True when the marker background was last given as an RGB value and false when given as a
     * palette index; values2Indexes converts only in the first case.
     */
    private boolean markerBackgroundSet;
    /**
     * Same rule as the background flag, for the marker foreground.
     */
    private boolean markerForegroundSet;
    private short dataLabelPosition;
    private short dataLabelType;
    private short markerStyle;
    /**
     * Marker colours are kept both as RGB values and as palette indexes; -1 in either form is
     * passed through both conversions unchanged.
     */
    private int markerBackground;
    private int markerBackgroundIndex;
    private int markerForeground;
    private int markerForegroundIndex;
    private int markerSize;
    private DefaultChartDocument chart;
    /**
     * Scratch Font2 that applyFormat reuses until the fill cache keeps it.
     */
    private Font2 pendingFill;

    SeriesFormat(DefaultChartDocument document) {
        this.chart = document;
        init();
    }

    void applyFormat(SeriesFormat2 target) {
        if (isFontUsed()) {
            // The fill is built from the target's current fill with this format's font settings
            // laid over it. The target's flags are then restored, and the layout's shared instance
            // replaces the result.
            Font2 current = target.getFillFormat();
            if (this.pendingFill == null) {
                this.pendingFill = new Font2();
            }
            this.pendingFill.copyFrom(current);
            copyFontTo(this.pendingFill);
            this.pendingFill.flags = current.flags;
            Font2 intern = this.chart.getLayout().resolveFillNoThrow(this.pendingFill);
            // The cache kept this instance, so a new one is needed next time.
            if (intern == this.pendingFill) {
                this.pendingFill = null;
            }
            target.setFill(intern);
            // The font colour index is pushed to the target only when property 6 changed in this
            // format.
            if (isChanged((short) 6)) {
                target.setFontColorIndex(getFontColorIndex());
            }
        }
        if (isLineUsed()) {
            // The line colour becomes the marker border colour index.
            setMarkerBorderColor(getLineColorIndex());
        }
    }

    public short getDataLabelPosition() {
        return this.dataLabelPosition;
    }

    public short getDataLabelType() {
        return this.dataLabelType;
    }

    public Group getGroup() {
        return this.chart.getGroup();
    }

    public int getMarkerBackground() {
        return this.markerBackground;
    }

    public int getMarkerBorderColor() {
        return this.markerBackgroundIndex;
    }

    public int getMarkerForeground() {
        return this.markerForeground;
    }

    public int getMarkerFillColor() {
        return this.markerForegroundIndex;
    }

    public int getMarkerSize() {
        return this.markerSize;
    }

    public short getMarkerStyle() {
        return this.markerStyle;
    }

    public GridMetrics getPalette() {
        return this.chart.getLayout().getAnnotations();
    }

    // Properties 500..508 are stored after the base class's own properties.
    protected int bitFor(short i) {
        if (i < 500) {
            return super.bitFor(i);
        }
        if (i > 508) {
            return super.bitFor(i);
        }
        // Example: with 20 base attributes, code 503 maps to bit 20 + 503 − 500 = 23; codes
        // outside 500..508 keep the base mapping.
        return (super.attributeCount() + i) + -500;
    }

    public void indexes2Values() {
        super.indexes2Values();
        // Rebuilds RGB values from palette indexes after the base class converts its own colours.
        this.markerBackground = this.markerBackgroundIndex == -1 ? -1 : toRgb(this.markerBackgroundIndex);
        this.markerForeground = this.markerForegroundIndex == -1 ? -1 : toRgb(this.markerForegroundIndex);
    }

    public boolean hasFillFormat() {
        // A fill format exists when a pattern is used or fill shadow (code 508) has been defined.
        if (super.isPatternUsed()) {
            return true;
        }
        if (isDefined((short) 508)) {
            return true;
        }
        return false;
    }

    public boolean hasDataLabelFormat() {
        // Label format means label type (500) or label position (501) was defined.
        if (isDefined((short) 500)) {
            return true;
        }
        if (isDefined((short) 501)) {
            return true;
        }
        return false;
    }

    public boolean isFillShadow() {
        return this.fillShadow;
    }

    public boolean isMarkerAuto() {
        return this.markerAuto;
    }

    public boolean hasMarkerFormat() {
        // Codes 502 to 506 cover marker style, fill colour, border colour, size and the auto flag.
        if (isDefined((short) 502)) {
            return true;
        }
        if (isDefined((short) 503)) {
            return true;
        }
        if (isDefined((short) 504)) {
            return true;
        }
        if (isDefined((short) 505)) {
            return true;
        }
        if (isDefined((short) 506)) {
            return true;
        }
        return false;
    }

    protected boolean isValidShape(short shape) {
        // Accepts 1 through 5 inclusive.
        if (shape < 1) {
            return false;
        }
        if (shape <= 5) {
            return true;
        }
        return false;
    }

    protected boolean isValidRotation(short rotation) {
        // Accepts -90 through 92 inclusive.
        if (rotation < -90) {
            return false;
        }
        if (rotation <= 92) {
            return true;
        }
        return false;
    }

    protected boolean isValidAlignment(short alignment) {
        // Accepts 0 through 3 inclusive.
        if (alignment < 0) {
            return false;
        }
        if (alignment <= 3) {
            return true;
        }
        return false;
    }

    public boolean isValueFormatLinkedToDataSource() {
        return this.valueFormatLinked;
    }

    public boolean hasValueFormat() {
        if (super.isValueFormatUsed()) {
            return true;
        }
        if (isDefined((short) 507)) {
            return true;
        }
        return false;
    }

    public void setDataLabelPosition(short position) throws F1Exception {
        // Positions 0..9 are accepted; any other value throws and leaves the field unchanged.
        if (position < 0 || position > 9) {
            throw new F1Exception((short) 2);
        }
        storeDataLabelPosition(position);
    }

    /**
     * No range check here, so values stored directly bypass the limits of setDataLabelPosition.
     */
    public void storeDataLabelPosition(short position) {
        // The comparison has to see the old value, so it must come before the assignment.
        updateChanged((short) 501, this.dataLabelPosition != position);
        this.dataLabelPosition = position;
        markDefined((short) 501, true);
    }

    public void setDataLabelType(short labelType) throws F1Exception {
        if (labelType < 0 || labelType > 5) {
            throw new F1Exception((short) 2);
        }
        storeDataLabelType(labelType);
    }

    public void storeDataLabelType(short labelType) {
        updateChanged((short) 500, this.dataLabelType != labelType);
        this.dataLabelType = labelType;
        markDefined((short) 500, true);
    }

    public void setFillShadow(boolean fillShadow) {
        updateChanged((short) 508, this.fillShadow != fillShadow);
        this.fillShadow = fillShadow;
        markDefined((short) 508, true);
    }

    public void setLineWeight(int lineWeight) throws F1Exception {
        // Weights from 0 to 1440 are passed to the base setter; others throw.
        if (lineWeight < 0 || lineWeight > 1440) {
            throw new F1Exception((short) 2);
        }
        super.setLineWeight(lineWeight);
    }

    public void setMarkerAuto(boolean markerAuto) {
        updateChanged((short) 506, this.markerAuto != markerAuto);
        this.markerAuto = markerAuto;
        markDefined((short) 506, true);
    }

    public void setMarkerBackground(int clr) {
        // Shares code 504 with setMarkerBorderColor; this RGB form sets the flag so that
        // values2Indexes derives the index.
        updateChanged((short) 504, this.markerBackground != clr);
        this.markerBackground = clr;
        this.markerBackgroundSet = true;
        markDefined((short) 504, true);
    }

    public void setMarkerBorderColor(int index) {
        updateChanged((short) 504, this.markerBackgroundIndex != index);
        this.markerBackgroundIndex = index;
        // Clearing the flag stops values2Indexes from overwriting this index from an older RGB
        // value.
        this.markerBackgroundSet = false;
        markDefined((short) 504, true);
    }

    public void setMarkerForeground(int clr) {
        // Shares code 503 with setMarkerFillColor and marks the RGB value as the source of the
        // index.
        updateChanged((short) 503, this.markerForeground != clr);
        this.markerForeground = clr;
        this.markerForegroundSet = true;
        markDefined((short) 503, true);
    }

    public void setMarkerFillColor(int index) {
        updateChanged((short) 503, this.markerForegroundIndex != index);
        this.markerForegroundIndex = index;
        // As with the border colour, the index set here stays the source of the colour.
        this.markerForegroundSet = false;
        markDefined((short) 503, true);
    }

    public void setMarkerSize(int markerSize) throws F1Exception {
        // Sizes below 40 or above 1440 throw.
        if (markerSize < 40 || markerSize > 1440) {
            throw new F1Exception((short) 2);
        }
        storeMarkerSize(markerSize);
    }

    public void storeMarkerSize(int markerSize) {
        updateChanged((short) 505, this.markerSize != markerSize);
        this.markerSize = markerSize;
        markDefined((short) 505, true);
    }

    public void setMarkerStyle(short markerStyle) throws F1Exception {
        // Styles 0..11 are accepted.
        if (markerStyle < 0 || markerStyle > 11) {
            throw new F1Exception((short) 2);
        }
        storeMarkerStyle(markerStyle);
    }

    public void storeMarkerStyle(short markerStyle) {
        updateChanged((short) 502, this.markerStyle != markerStyle);
        this.markerStyle = markerStyle;
        markDefined((short) 502, true);
    }

    public void setValueFormatLinkedToDataSource(boolean linked) {
        updateChanged((short) 507, this.valueFormatLinked != linked);
        this.valueFormatLinked = linked;
        markDefined((short) 507, true);
    }

    public void values2Indexes() throws F1Exception {
        super.values2Indexes();
        // Only colours last set as RGB are converted; a colour set by index keeps that index.
        if (this.markerBackgroundSet) {
            this.markerBackgroundIndex = this.markerBackground == -1 ? -1 : paletteIndexOf(this.markerBackground, 1);
        }
        if (this.markerForegroundSet) {
            this.markerForegroundIndex = this.markerForeground == -1 ? -1 : paletteIndexOf(this.markerForeground, 0);
        }
        // When property 16 changed, the value format object is replaced by the instance the layout
        // resolves for it.
        if (isChanged((short) 16)) {
            setValueFormatObject(this.chart.getLayout().resolveFormatNoThrow(getValueFormatObject()));
        }
    }
}
