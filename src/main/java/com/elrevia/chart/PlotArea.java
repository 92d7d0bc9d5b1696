package com.elrevia.chart;

import com.elrevia.paint.Font2;
import com.elrevia.paint.CellValue2;
import com.elrevia.util.ResettableCharBuffer;

/**
 * Declares a plot area format
 */
public interface PlotArea extends FormatSource{
	/**
	 * Gets the font properties of the plot area
	 */
	Font2 getFillFormat();
	/**
	 * Gets the index to a color used for a font
	 */
	int getFontColorIndex();
	/**
	 * Gets the format used to display the numerical 
	 * chart values.
	 */
	ValueFormatFlags getValueFormat();
	/**
	 * Gets the format used for a marker.
	 */
	CellValue2 getMarkerFormat();
	/**
	 * Gets a flags indicating if the format is linked to 
	 * an associated object.
	 */
	boolean isLinked();
	/**
	 * Adjusts the buffer for plot
	 */
	ResettableCharBuffer adjustBuffer(ResettableCharBuffer buffer);
}
