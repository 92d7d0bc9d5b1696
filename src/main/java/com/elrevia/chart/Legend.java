/*
 * A legend contract on top of PlotArea: entry names and count, type, visibility, stacking and
 * bounds. ChartSeriesOptions implements it.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds;

public interface Legend extends PlotArea {

    short getType();

    int getPointCount();

    boolean isStacked();

    void setLegendVisible(boolean visible);

    void setStacked(boolean s);

    String[] getSeriesNames();

    boolean isCustom();

    boolean isLegendVisible();

    void setType(short type);

    Bounds getBounds();

}
