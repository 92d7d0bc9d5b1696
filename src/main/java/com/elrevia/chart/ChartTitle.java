/*
 * Exposes a chart's data model to callers: series by display position, by raw index or by name,
 * axis groups, nested formats and scalar settings. In ChartDataModel each setter stores a changed
 * value and then notifies the owner document, and equal values send nothing.
 */
package com.elrevia.chart;

import com.elrevia.util.F1Exception;

public interface ChartTitle {

    public ChartFormat getFormat();

    public void applyFormat(Format f) throws F1Exception;

    public int getRowCount();

    /**
     * Goes by display position; getRawSeries goes by series index and can create series up to that
     * index.
     */
    public Series getSeries(int index);

    /**
     * Returns one series index per display position, in the same form setIndexes accepts.
     */
    public int[] getIndexes();

    public FormatSource getXValues();

    public FormatSource getYValues();

    public ChartFormat getSeriesFormat();

    public int getValueCount();

    public boolean isVisibleSeries();

    public void setRowCount(int rows);

    public void setRedrawFlags(int flags);

    public void setVariant(int flags);

    public void setLineWidth(int w);

    public void setAutoUpdate(boolean v);

    public ChartFormat getDataFormat();

    public ChartFormat getMarkerFormat();

    public void setSmoothing(boolean v);

    ValueFormatFlags getLabelFormat();

    public String[] getSeriesNameArray();

    public int getCategoryNames();

    public int getFormatCount();

    public int getSeriesLength();

    public int getRadius();

    public void setSeriesLimit(int v);

    public void setRadius(int radius);

    public boolean isDirty();

    public int getSeriesTotal();

    public FormatSource getRangeValues();

    public Axis getGroup();

    public boolean isLinked();
    
    boolean isAutoRange();

    public boolean isEnabled();

    public Format toFormat();

    public int getAxisCount();

    public Axis getAxisAt(int i);

    public Series getRawSeries(int i);

    public Series findByName(String name);

    public boolean isLocked();

    public void setDirtyFlag(boolean b);

    public void setRowsInverted(boolean b);

    /**
     * Takes at least one series index per series and reorders display positions only; the series
     * count stays the same unless an index is past the end.
     */
    public void setIndexes(int[] data) throws Throwable;

    public void setLegendHidden(boolean b);

    /**
     * Sets the number of axis groups. The first flag copies group 0 into the new groups, and the
     * second requests a redraw.
     */
    public void resizeSeries(int count, boolean b, boolean c);
}
