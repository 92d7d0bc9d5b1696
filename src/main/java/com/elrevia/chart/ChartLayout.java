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

public interface ChartLayout {
	
	void setLabels(String referenceToRange, String referenceToAnnotations)
			throws F1Exception;

	void setCount(int i) throws F1Exception;

	void setVisible(boolean visible);

	FormatSample getAxis(short axisId, int axisType);

	FormatSample getSeriesAt(int i);

	void setPoint(int i, int j, RefCounted refToken);

	int getSeriesSize(int index);

	/**
	 * This is the fill the document's seriesFormat takes on reset.
	 */
	Font2 getPalette();

	CellStyle getDataFormat();

	/**
	 * SeriesFormat2 swallows anything this throws and keeps the unresolved fill.
	 */
	Font2 resolveFill(Font2 fill) throws F1Exception;

	Group getGroup();

	GridMetrics getAnnotations();

	/**
	 * The document accepts only 1 to 255 series.
	 */
	int getSeriesCount();

	FormatSample getSeriesValues(int point);

	FormatSample getDefaults();

	int getPointCount(boolean orientation);

	String getLabel(int point, boolean type) throws F1Exception;

	String getLabelText(int point, boolean type) throws F1Exception;

	CellStyle resolveFormat(CellStyle style) throws F1Exception;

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
