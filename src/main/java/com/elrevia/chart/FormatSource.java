package com.elrevia.chart;

import com.elrevia.paint.CellValue;
import com.elrevia.paint.ColorState;
import com.elrevia.util.F1Exception;

/**
 * Declares a source for a chart paint format.
 */
public interface FormatSource {

	/**
	 * Gets the paint format
	 */
	CellValue getPaintFormat();

	/**
	 * Gets the chart format
	 */
	Format getFormat();

	/**
	 * Gets the chart shape format
	 */
	ColorState getShapeFormat();

	/**
	 * Gets a flags indicating fill shadow
	 */
	boolean isFillShadow();

	/**
	 * Applies the format to the chart.
	 */
	void applyFormat(Format format) throws F1Exception;
}
