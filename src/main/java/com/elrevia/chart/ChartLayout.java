package com.elrevia.chart;

import com.elrevia.paint.Font2;
import com.elrevia.paint.GridMetrics;
import com.elrevia.util.CellStyle;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatInfo;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.RefCounted;

/**
 * The data a chart document draws (DefaultChartDocument.setLayout): series, points, category
 * labels, titles, and the book's formats and palette. ChartInitializer is the sample data a chart
 * shows when bound to nothing; a chart in a sheet gives its linked range.
 */
public interface ChartLayout {
	
	void setLabels(String referenceToRange, String referenceToAnnotations)
			throws F1Exception;

	void setCount(int i) throws F1Exception;

	void setVisible(boolean visible);

	/**
	 * The title text of an axis: axisId is the axis type (0 category, 1 value), axisType the value
	 * axis group index (ElementLayout binds it). Null for no title.
	 */
	FormatSample getAxis(short axisId, int axisType);

	/**
	 * The category label of point i, the same for every series (axis labels, point names).
	 */
	FormatSample getSeriesAt(int i);

	/**
	 * Fills the samples of point j of series i: slot 0 the value, slot 1 the x value (scatter,
	 * bubble; null gives the 1-based position), slot 2 the bubble size. The list comes with its
	 * slots set to null and keeps its size.
	 */
	void setPoint(int i, int j, RefCounted refToken);

	/**
	 * The number of points of series index; each series grows or shrinks to it.
	 */
	int getSeriesSize(int index);

	/**
	 * This is the fill the document's seriesFormat takes on reset.
	 */
	Font2 getPalette();

	/**
	 * The number format labels take while linked to their source.
	 */
	CellStyle getDataFormat();

	/**
	 * SeriesFormat2 swallows anything this throws and keeps the unresolved fill.
	 */
	Font2 resolveFill(Font2 fill) throws F1Exception;

	/**
	 * The group of the book the chart belongs to (locale, number formats, locks).
	 */
	Group getGroup();

	/**
	 * The palette that colour indexes of the chart formats refer to.
	 */
	GridMetrics getAnnotations();

	/**
	 * The document accepts only 1 to 255 series.
	 */
	int getSeriesCount();

	/**
	 * The name of series point (its legend text).
	 */
	FormatSample getSeriesValues(int point);

	/**
	 * The chart title text, null for none.
	 */
	FormatSample getDefaults();

	int getPointCount(boolean orientation);

	String getLabel(int point, boolean type) throws F1Exception;

	String getLabelText(int point, boolean type) throws F1Exception;

	CellStyle resolveFormat(CellStyle style) throws F1Exception;

	/**
	 * The number format strings of format category fill that the number format page lists
	 * (ChartModel.getValueFormats); the sample data gives only "General".
	 */
	String[] getSeriesNames(int fill, BorderFormat fmt);

	boolean isReady();

	Font2 resolveFillNoThrow(Font2 fill);

	CellStyle resolveFormatNoThrow(CellStyle style);

	public void rebuild() throws F1Exception;

	void applyDocument(ChartModel2 chart, int mask, boolean init)
			throws F1Exception;

	void setEnabled(boolean enable) throws F1Exception;

	/**
	 * isPrinting calls this every time a dirty chart is revalidated.
	 */
	void clearData();

	/**
	 * The format gallery: custom selects the built-in formats, otherwise the user-defined ones.
	 */
	int getCount(boolean custom);

	String getName(int index, boolean custom);

	String getDescription(int index, boolean custom);

	boolean isAvailable();

	void startSession(boolean custom) throws F1Exception;

	void endSession(boolean custom);

	void addFormat(String name, String description) throws F1Exception;

	void removeFormat(int index) throws F1Exception;

	void save() throws F1Exception;
}
