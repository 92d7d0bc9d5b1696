/*
 * Sizes and places the title of one axis. measureExtra lays the title out and reports the room it
 * needs across the axis. layoutItem then places it using the width and height from that layout, so
 * measuring must come first. super.owner is the chart view passed to TitleItem, hidden by
 * this.owner, which is the axis.
 */
package com.elrevia.chart;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.Bounds2;

class TitleLayout extends TitleItem {
    LayoutElement owner;

    TitleLayout(LayoutElement axis) {
        super(axis.chartContext);
        this.owner = axis;
    }

    public void getCellPosition(int[] output) {
        this.owner.getCellPosition(output);
    }
    /**
     * The chart inset is added to the width for a vertical axis or to the height for a horizontal
     * one; the result is 0 when the title is hidden.
     */
    int measureExtra(Canvas canvas) {
        int extra = 0;

        if(isVisible()) {
            if(this.owner.isVertical) {
                paintLayout(canvas, createSizedCopy(), 20, 75);
                extra = width + super.owner.insetX;
            }
            else {
                paintLayout(canvas, createSizedCopy(), 75, 20);
                extra = height + super.owner.insetY;
            }
        }
        return extra;
    }

    public String getText() {
        return super.owner.getResourceString(21);
    }

    public short getType() {
        return 6;
    }

    ChartStyle createSizedCopy() {
        return owner.data.getDataSource();
    }
    /**
     * The same rule as the axis itself: a primary axis title shows only while the secondary
     * reports isCrossing.
     */
    boolean isVisible() {

        boolean visible = isActive2();
        if(this.owner == this.owner.plot.primaryItem) {
            visible
                = visible
                  && this.owner.plot.secondaryItem.data.isCrossing();
        }
        return visible;
    }
    /**
     * On a vertical axis, the title goes at the plot's x + width edge when reversed, else at its x
     * edge, inset, and is centred along the axis; top 100, length 200 and height 40 give y 180. On
     * a horizontal axis it is centred along the axis, at the plot's y edge when reversed, else at
     * the bottom. The chart view then clamps the result.
     */
    void layoutItem(Canvas canvas) {
        if(isVisible()) {
            if(this.owner.isVertical) {
                int x;

                if(this.owner.isReversed) {
                    Bounds2 plotItem = this.owner.plot;
                    x = plotItem.x + plotItem.width
                        - width - super.owner.insetX;
                }
                else {
                    x = this.owner.plot.x + super.owner.insetX;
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
                    y = this.owner.plot.y + super.owner.insetY;
                }
                else {
                    Bounds2 plotItem = this.owner.plot;
                    y = plotItem.y + plotItem.height
                        - height - super.owner.insetY;
                }
                this.y = y;
            }
            super.owner.clampToBounds(this);
        }
    }
}
