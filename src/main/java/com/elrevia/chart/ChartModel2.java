/*
 * Declares what a chart model offers on top of the grid Model: adding, removing and indexed lookup
 * of chart listeners, access to the chart's parts such as layout, format, plot area, legend,
 * title, data set, style and painter bounds, a set of boolean state queries, and setters for
 * enabled, read-only, locked, series visibility, layout and format.
 */
package com.elrevia.chart;

import com.grid.mvc.Command;
import com.grid.mvc.Model;
import com.elrevia.paint.Bounds2;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.F1Exception;

public interface ChartModel2 extends Model
{
	public  void addChartListener(ChartListener p0);
	/**
	 * Only setActiveIndex, copyFrom, findByName and setFormat declare F1Exception, so callers of
	 * these four must catch or rethrow it.
	 */
	public  void setActiveIndex(int p0)throws F1Exception;
	public  void copyFrom(ChartModel2 p0) throws F1Exception;
	public  Format getDefaultFormat();
	public  Command findByName(String p0)throws F1Exception;
	public  ChartListener getListener(int p0);
	public  int getCount();
	public  short getChartType();
	public  ChartLayout getLayout();
	public  Format getFormat();
	public  PlotArea getPlotArea();
	public  Legend getLegend();
	public  ChartTitle getTitle();
	public  DataSet getDataSet();
	public  ChartStyle getStyle();
	public  Bounds2 getPainter();
	public  String[] getLabels(int p0, BorderFormat p1);
	public  void setEnabled(boolean p0);
	public  void setReadOnly(boolean p0);
	public  void refresh();
	public  boolean isLoaded();
	public  void removeChartListener(ChartListener p0);
	public  void setLocked(boolean p0);
	public  boolean isActive();
	public  void setSeriesVisible(short p0, boolean p1);
	public  boolean isValid();
	public  void setLayout(ChartLayout p0);
	public  void setFormat(Format p0)throws F1Exception;
	public  boolean usesBarOptions();
	public  boolean isPrinting();
	public  boolean isSelected();
	public  boolean isZoomed();
	public  boolean isGridVisible();
	public  boolean isLegendVisible();
	public  boolean isTitleVisible();
	public  boolean isAutoScale();
	public  boolean isDirty();
	public  boolean isBusy();
}
