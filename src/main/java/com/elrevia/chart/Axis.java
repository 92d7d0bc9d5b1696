/*
 * Declares the contract for an axis group of a chart: its scale, units, type, tick, title, label
 * and grid formats, its data source and its index. Several getters and the setters can throw
 * F1Exception, and ChartFormat supplies the border and format exchange.
 */
package com.elrevia.chart;

import com.elrevia.util.F1Exception;

public interface Axis extends ChartFormat {

    public PlotArea getScale();

    int getMajorUnit() throws F1Exception;

    int getMinorUnit();

    public boolean isReversed() throws F1Exception;

    public boolean isCrossing();

    public short getAxisType();

    public boolean isLogScale();

    public boolean isAuto();

    public ChartFormat getTickFormat();

    public ChartFormat getOwnerFormat();

    public SizeSpec getLabelSettings();

    public ChartProperties getTitleFormat();

    public ChartStyle getDataSource();

    public int getAxisIndex();

    public SizeSpec getGridSettings();

    /**
     * In ChartSeriesGroup only types 0 and 2 are accepted; any other type throws.
     */
    public void setAxisType(short type) throws F1Exception;

    public void setCount(int count) throws F1Exception;

    public void setAutoScale(boolean f) throws F1Exception;
}
