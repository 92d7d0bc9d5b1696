package com.elrevia.chart;

import com.elrevia.util.F1Exception;

/**
 * Format properties of chart series: data labels, markers, value format
 * linking and fill shadow.
 */

public interface Format extends com.elrevia.util.Format, Constants
{

   /**
    * find out whether data labels are displayed and
    * what they show.
    * @return DataLabelType one of eDataLabelNone, eDataLabelValue, eDataLabelPercent,
    * eDataLabelCategory, eDataLabelCategoryAndPercent, eDataLabelBubbleSize
    */
   short getDataLabelType();

    /**
     * Set whether data labels are displayed and what they show.
     * @param labelType one of eDataLabelNone, eDataLabelValue, eDataLabelPercent,
     * eDataLabelCategory, eDataLabelCategoryAndPercent, eDataLabelBubbleSize
     * @throws F1Exception if the label type cannot be set
     */
    
    void setDataLabelType(short labelType) throws F1Exception;


    /**
     * Gets the position of the data labels.
     * @return one of eDataLabelPositionDefault, eDataLabelPositionOutside,
     * eDataLabelPositionInside, eDataLabelPositionCenter, eDataLabelPositionAxis,
     * eDataLabelPositionAbove, eDataLabelPositionBelow, eDataLabelPositionLeft,
     * eDataLabelPositionRight, eDataLabelPositionAuto
     * 
     */
    
    short getDataLabelPosition();
    
   /**
    * Set the data label position
    * @param labelPosition one of eDataLabelPositionDefault, eDataLabelPositionOutside,
    * eDataLabelPositionInside, eDataLabelPositionCenter, eDataLabelPositionAxis,
    * eDataLabelPositionAbove, eDataLabelPositionBelow, eDataLabelPositionLeft,
    * eDataLabelPositionRight, eDataLabelPositionAuto
    * @throws F1Exception if the position cannot be set
    */
    void setDataLabelPosition(short labelPosition) throws F1Exception;
    
    /**
     * Gets the style of the data point markers.
     * @return one of eMarkerNone, eMarkerSquare, eMarkerDiamond, eMarkerTriangle
     * eMarkerX, eMarkerStar, eMarkerDowJonesClose, eMarkerStdDeviation, eMarkerCircle
     * eMarkerPlus, eMarkerDownTriangle, eMarkerDowJonesOpen
     */
    short getMarkerStyle();
    
    /**
     * Sets the style of the data point markers.
     * @param markerStyle one of eMarkerNone, eMarkerSquare, eMarkerDiamond, eMarkerTriangle
     * eMarkerX, eMarkerStar, eMarkerDowJonesClose, eMarkerStdDeviation, eMarkerCircle
     * eMarkerPlus, eMarkerDownTriangle, eMarkerDowJonesOpen
     * @throws F1Exception if unable to set style
     */
    void setMarkerStyle(short markerStyle) throws F1Exception;

    /**
     * Find out if automatic marker settings are applied
     * @return true if marker settings are automatic
     */

    boolean isMarkerAuto();

    /**
     * Set marker settings automatic or explicit
     * @param markerAuto true for automatic marker settings
     */

    void setMarkerAuto(boolean markerAuto);
    
    /**
     * Gets the foreground color for the marker displayed in
     * the data series.
     * @return foreground color
     */
    int getMarkerForeground();

    /**
     * Sets the foreground color for the marker displayed in
     * the data series.
     * @param markerForegroundColor  foreground color to be set for marker
     */
    
    void setMarkerForeground(int markerForegroundColor);
    
    /**
     * Gets the background color for the marker displayed in
     * the data series.
     * @return background color
     */
    int getMarkerBackground();

    /**
     * Sets the background color for the marker displayed in
     * the data series.
     * @param markerBackgroundColor  background color to be set for marker
     */
    
    void setMarkerBackground(int markerBackgroundColor);
    
    /**
     * Gets the color for the marker border.
     * @return border color
     */
    int getMarkerBorderColor();
    
    /**
     * Sets the color for the marker border.
     * @param markerBorderColor  border color to be set for marker
     */
    void setMarkerBorderColor(int markerBorderColor);
    
    /**
     * Gets the marker fill color.
     * @return fill color
     */
    
    int getMarkerFillColor();
    
    /**
     * Sets the marker fill color.
     * @param markerFillColor  fill color to be set for marker
     */
    void setMarkerFillColor(int markerFillColor);
    
    /**
     * Gets the size of the markers.
     * @return marker size
     */
    int getMarkerSize();
    
    /**
     * Sets the size of the markers.
     * @param markerSize marker size
     * @throws F1Exception if marker size out of range
     */
    
    void setMarkerSize(int markerSize) throws F1Exception;
    
    /**
     * Gets whether the value is formatted the same as the source cell in the
     * data sheet.
     * @return  whether the value is formatted the same as the source cell in the
     * data sheet
     */
    
    boolean isValueFormatLinkedToDataSource();

    /**
     * Sets whether the value format is the same as the source cell in the
     * data sheet.
     * @param valueFormatLinkedToDataSource true to link the value format to the source cell
     */
    void setValueFormatLinkedToDataSource(boolean valueFormatLinkedToDataSource);
    
    /**
     * find out whether the fill shadow is on
     * @return true if the fill shadow is on
     */

    boolean isFillShadow();

    /**
     * Set the fill shadow on or off
     * @param fillShadow true to turn the fill shadow on
     */

    void setFillShadow(boolean fillShadow);
    
}
// end of Format Interface
