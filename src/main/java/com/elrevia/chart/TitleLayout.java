package com.elrevia.chart;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.Rect;

/**
 * Axis title, placed against the outer plot frame on its axis's side and centred along the axis.
 */
class TitleLayout extends ChartText {
    LayoutElement owner;

    TitleLayout(LayoutElement axis) {
        super(axis.chartContext);
        this.owner = axis;
    }

    public void getCellPosition(int[] output) {
        this.owner.getCellPosition(output);
    }
    /**
     * Room for the title across the axis: fitted text width plus inset for a vertical axis, or
     * height plus inset for a horizontal one. A hidden title adds 0.
     */
    int measureExtra(Canvas canvas) {
        int extra = 0;

        if(isVisible()) {
            if(this.owner.isVertical) {
                // The two numbers give the text-fitting limits, with their order swapped by
                // orientation.
                fitText(canvas, getModel(), 20, 75);
                extra = width + super.chart.insetX;
            }
            else {
                fitText(canvas, getModel(), 75, 20);
                extra = height + super.chart.insetY;
            }
        }
        return extra;
    }

    public String getText() {
        return super.chart.getResourceString(21);
    }

    public short getType() {
        return 6;
    }

    ChartStyle getModel() {
        return owner.data.getTitle();
    }
    boolean isVisible() {

        boolean visible = super.isVisible();
        // As with the axis itself, the primary title is shown only when the secondary axis shows
        // the other axis.
        if(this.owner == this.owner.plot.primaryItem) {
            visible
                = visible
                  && this.owner.plot.secondaryItem.data.showsOtherAxis();
        }
        return visible;
    }
    void layoutItem(Canvas canvas) {
        if(isVisible()) {
            if(this.owner.isVertical) {
                int x;

                if(this.owner.isReversed) {
                    Rect plotItem = this.owner.plot;
                    x = plotItem.x + plotItem.width
                        - width - super.chart.insetX;
                }
                else {
                    x = this.owner.plot.x + super.chart.insetX;
                }
                this.x = x;
                this.y = this.owner.bounds.top
                    + (this.owner.getLength() - height) / 2;
            }
            else {
                this.x = this.owner.bounds.left
                    + (this.owner.getLength() - width) / 2;

                int y;

                if(this.owner.isReversed) {
                    y = this.owner.plot.y + super.chart.insetY;
                }
                else {
                    Rect plotItem = this.owner.plot;
                    y = plotItem.y + plotItem.height
                        - height - super.chart.insetY;
                }
                this.y = y;
            }
            // Keeps the title inside the chart even when it is longer than the axis; centring can
            // put x below the axis start.
            super.chart.clampToBounds(this);
        }
    }
}
