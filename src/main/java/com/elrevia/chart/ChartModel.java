package com.elrevia.chart;

import com.grid.mvc.Command;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.F1Exception;

/**
 * An interface for accessing and manipulating a chart document.  
 * 
 * A ChartModel can be attached to a ChartLayout.  The ChartLayout provides the
 * chart data for the ChartModel.
 * 
 * @see ChartController
 * @see ChartLayout
 */
public interface ChartModel extends Constants {
   
/**
 * Listeners get the ChartEvent callbacks and modified() when this model changes.
 */
void addChartListener(ChartListener chartListener);
/**
 * Add a trend line to the selected series.  
 * 
 * @return int - new trend line index
 */
int addTrendLine() throws F1Exception;
/**
 * Add a trend line to the specified series.
 * 
 * @param seriesIndex int - first series  = 0
 */
int addTrendLine(int seriesIndex) throws F1Exception;
/**
 * Creates a chart Format.
 */
Format createFormat();
/**
 * Returns a Command labelled with the given text, so changes made through this model can be undone
 * as one step.
 */
Command createUndoableEdit(String label) throws F1Exception;
/**
 * Creates a user defined format for the chart.
 * 
 * @param name String - format name
 * @param description String - format description
 */
void createUserDefinedFormat(String name, String description) throws F1Exception;
/**
 * Deletes a user defined format with the given index.
 */
void deleteUserDefinedFormat(int userDefinedFormatIndex) throws F1Exception;
/**
 * End a custom defined formatting session.
 */
void endCustomDefinedFormatSession();
/**
 * End a user defined formatting session.
 */
void endUserDefinedFormatSession();
/**
 * Returns all series display order.
 * 
 * @return int[] - serial series index numbers for all series.
 */
int[] getAllSeriesDisplayOrder(); 
/**
 * Returns the axis format.
 */
Format getAxisFormat(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the axis length ratio.
 */
int getAxisLengthRatio() throws F1Exception;
/**
 * Returns the axis length ratio.
 */
int getAxisLengthRatio(short axisTypeID, int axisID) throws F1Exception;
/**
 * Pairs with isAxisScaleAutomaticIntersection; when that is true this value may not be the one in
 * use.
 */
double getAxisScaleIntersection() throws F1Exception;
/**
 * Same as the no-axis form, but for the axis given by type and index.
 */
double getAxisScaleIntersection(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the number of major divisions in the linear scale.
 */
int getAxisScaleMajorDivisions() throws F1Exception;
/**
 * Returns the number of major divisions in the linear scale.
 */
int getAxisScaleMajorDivisions(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the scale maximum in linear or log scale.
 */ 
double getAxisScaleMaximum() throws F1Exception;
/**
 * Returns the scale maximum in linear or log scale.
 */ 
double getAxisScaleMaximum(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the scale minimum in linear or log scale.
 */ 
double getAxisScaleMinimum() throws F1Exception;
/**
 * Returns the scale minimum in linear or log scale.
 */ 
double getAxisScaleMinimum(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the number of minor divisions in the linear scale.
 */
int getAxisScaleMinorDivisions() throws F1Exception;
/**
 * Returns the number of minor divisions in the linear scale.
 */
int getAxisScaleMinorDivisions(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the tick mark frequency.
 */
int getAxisScaleTickFrequency() throws F1Exception;
/**
 * Returns the tick mark frequency.
 */
int getAxisScaleTickFrequency(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the tick label frequency.
 */
int getAxisScaleTickLabelFrequency() throws F1Exception;
/**
 * Returns the tick label frequency.
 */
int getAxisScaleTickLabelFrequency(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the axis scale type.
 */
short getAxisScaleType() throws F1Exception;
/**
 * Returns the axis scale type.
 */
short getAxisScaleType(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the type of unit for the length of a date category.
 */
short getAxisScaleUnit() throws F1Exception;
/**
 * Returns the type of unit for the length of a date category.
 */
short getAxisScaleUnit(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the number of units in a date category.
 */
int getAxisScaleUnitInterval() throws F1Exception;
/**
 * Returns the number of units in a date category.
 */
int getAxisScaleUnitInterval(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the format for an axis title.
 */
Format getAxisTitleFormat(short axisTypeID, int axisID) throws F1Exception;
/**
 * Gets the type of axis of the selection.
 *
 * @see ChartModel#usesAxes()
 */
short getAxisType() throws F1Exception;
/**
 * Returns the ratio of the width of the gap between bars to the width of the bars.
 */
int getBarGapRatio();
/**
 * Returns the ratio of the width of the gap between clustered bars.
 */
int getBarGapRatioBetweenCategories();
/**
 * Returns the bubble size.
 */
int getBubbleSize();
/**
 * Returns the chart Format.
 */
Format getChartFormat();
/**
 * Returns the chart title Format.
 */
Format getChartTitleFormat();
/**
 * Gets the type of chart.
 */
short getChartType();
/**
 * Returns the chart view.
 */
ChartController getChartView();
/**
 * Returns the number of custom defined formats for the chart.
 */
int getCustomDefinedFormatCount();
/**
 * Returns the description for custom defined format with the given index.
 */
String getCustomDefinedFormatDescription(int userDefinedFormatIndex) throws F1Exception;
/**
 * Returns the name of custom defined format with the given index.
 */
String getCustomDefinedFormatName(int userDefinedFormatIndex) throws F1Exception;
/**
 * Returns the label Format for one data series.
 */
Format getDataLabelFormat(int seriesIndex) throws F1Exception;
/**
 * Returns the label Format for a data point in a series.
 */
Format getDataLabelFormat(int seriesIndex, int dataPointIndex) throws F1Exception;
/**
 * Returns the format for the data label lines.
 */
Format getDataLabelLinesFormat();
/**
 * Returns the text of the data labels for the selected series or data item.
 */
String getDataLabelText() throws F1Exception;
/**
 * Returns the text of the data labels for a data item.
 */
String getDataLabelText(int seriesIndex, int dataPointIndex) throws F1Exception;
/**
 * Gets the number of data points in the selected series.
 */
int getDataPointCount() throws F1Exception;
/**
 * Gets the number of data points in the series.
 */
int getDataPointCount(int seriesIndex) throws F1Exception;
/**
 * Gets the Format for a data point.
 */
Format getDataPointFormat(int seriesIndex, int dataPointIndex) throws F1Exception;
/**
 * Get the name of all the data points in the series.  
 */
String[] getDataPointNames(String seriesName) throws F1Exception;
/**
 * Returns the ChartLayout set through setDataSource.
 */
ChartLayout getDataSource();
/**
 * Returns the size of the hole of a doughnut.
 */
int getDoughnutPercent();
/**
 * Format of the down bars; setDownBarsFormat changes it.
 */
Format getDownBarsFormat();
/**
 * Returns the Format for the drop lines.
 */
Format getDropLinesFormat();
/**
 * Explosion value; setExplosion changes it.
 */
int getExplosion();
/**
 * Format of the high low lines; see isHighLowLinesVisible.
 */
Format getHighLowLinesFormat();
/**
 * Returns the legend Format.
 */
Format getLegendFormat();
/**
 * Returns the names of the data series in the legend.
 */
String[] getLegendNames();
/**
 * Returns the legend display position on the chart.
 */
short getLegendPlacement();
/**
 * Acquires the model lock; pair with releaseLock.
 */
void getLock();
/**
 * Returns the Format of major gridlines for this axis.
 */
Format getMajorGridFormat(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the relative length of major tick marks.
 */
int getMajorTickLength() throws F1Exception;
/**
 * Returns the relative length of major tick marks.
 */
int getMajorTickLength(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the location of major tick marks on an axis.
 */
short getMajorTickStyle() throws F1Exception;
/**
 * Returns the location of major tick marks on an axis.
 */
short getMajorTickStyle(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the Format of minor gridlines for this axis.
 */
Format getMinorGridFormat(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the relative length of minor tick marks.
 */
int getMinorTickLength() throws F1Exception;
/**
 * Returns the relative length of minor tick marks.
 */
int getMinorTickLength(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the location of minor tick marks.
 */
short getMinorTickStyle() throws F1Exception;
/**
 * Returns the location of minor tick marks.
 */
short getMinorTickStyle(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the plot area Format.
 */
Format getPlotFormat();
/**
 * Returns the paper bottom margin.
 */
double getPrintBottomMargin();
/**
 * Returns the paper left margin.
 */
double getPrintLeftMargin();
/**
 * Returns the print paper size.
 */
short getPrintPaperSize();
/**
 * Returns the paper right margin.
 */
double getPrintRightMargin();
/**
 * Returns the print scale.
 */
int getPrintScale();
/**
 * Returns the paper top margin.
 */
double getPrintTopMargin();
/**
 * Returns the current selection in the chart.
 */
Selection getSelection();
/**
 * Returns the Format of the selection.
 */
Format getSelectionFormat() throws F1Exception;
/**
 * Gets the number of series in the chart.
 */
int getSeriesCount();
/**
 * Returns the index position of the selected series on the axis.
 */
int getSeriesDisplayOrder() throws F1Exception;
/**
 * Takes a serial series index, as the parameter name says; the array from getAllSeriesDisplayOrder
 * holds serial indices too.
 */
int getSeriesDisplayOrder(int serialSeriesIndex) throws F1Exception;
/**
 * Returns the Format of a series.
 */
Format getSeriesFormat(int seriesIndex) throws F1Exception;
/**
 * Returns the index of the selected series.
 * 
 * @see Selection#getType()
 */
int getSeriesIndex() throws F1Exception;
/**
 * Returns the format for the series lines.
 */
Format getSeriesLinesFormat();
/**
 * Returns the name of the series at the given index.
 */
String getSeriesName(int seriesIndex) throws F1Exception;
/**
 * Returns the names of the data series.
 */
String[] getSeriesNames();
/**
 * Series type of the selected series; throws F1Exception when the selection has no series.
 */
short getSeriesType() throws F1Exception;
/**
 * Series type of the series at the given index.
 */
short getSeriesType(int seriesIndex) throws F1Exception;
/**
 * Y axis index of the selected series.
 */
int getSeriesYAxisIndex() throws F1Exception;
/**
 * Returns the Y axis index of the series.
 */
int getSeriesYAxisIndex(int seriesIndex) throws F1Exception;
/**
 * Returns the angle of the first pie, doughnut, or radar axis.
 */
int getStartAngle();
/**
 * Returns the position of tick labels.
 */
short getTickLabelPosition() throws F1Exception;
/**
 * Returns the position of tick labels.
 */
short getTickLabelPosition(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns the number of trend lines for selected data series
 */
int getTrendLineCount() throws F1Exception;
/**
 * Returns the number of trend lines for data series
 */
int getTrendLineCount(int seriesIndex) throws F1Exception;
/**
 * Returns the forecast backward length of the trend line.
 */
double getTrendLineForecastBackward() throws F1Exception;
/**
 * Returns the forecast backward length of the trend line.
 */
double getTrendLineForecastBackward(int seriesIndex, int trendLineIndex) throws F1Exception;
/**
 * Returns the forecast forward length of the trend line.
 */
double getTrendLineForecastForward() throws F1Exception;
/**
 * Returns the forecast forward length of the trend line.
 */
double getTrendLineForecastForward(int seriesIndex, int trendLineIndex) throws F1Exception;
/**
 * Gets the Format of the trend line.
 */
Format getTrendLineFormat(int seriesIndex, int trendLineIndex) throws F1Exception;
/**
 * Returns the intersection of the trendline with the value axis.  Use this
 * in conjunction with isTrendLineAutomaticIntercept.
 */
double getTrendLineIntercept() throws F1Exception;
/**
 * Returns the intersection of the trendline with the value axis.  Use this
 * in conjunction with isTrendLineAutomaticIntercept.
 */
double getTrendLineIntercept(int seriesIndex, int trendLineIndex) throws F1Exception;
/**
 * Returns the order of the polynomial or moving average period of the trendline.
 */
int getTrendLineOrder() throws F1Exception;
/**
 * Returns the order of the polynomial or moving average period of the trendline.
 */
int getTrendLineOrder(int seriesIndex, int trendLineIndex) throws F1Exception;
/**
 * Returns the periodicity of a moving average trendline.  
 */
int getTrendLinePeriod() throws F1Exception;
/**
 * Returns the periodicity of a moving average trendline.  
 */
int getTrendLinePeriod(int seriesIndex, int trendLineIndex) throws F1Exception;
/**
 * Trend line text of the selected trend line; see isTrendLineAutomaticText.
 */
String getTrendLineText() throws F1Exception;
/**
 * Trend line text for the given series and trend line.
 */
String getTrendLineText(int seriesIndex, int trendLineIndex) throws F1Exception;
/**
 * Gets the trend line type.
 */
short getTrendLineType() throws F1Exception;
/**
 * Trend line type for the given series and trend line.
 */
short getTrendLineType(int seriesIndex, int trendLineIndex) throws F1Exception;
/**
 * Format of the up bars; setUpBarsFormat changes it.
 */
Format getUpBarsFormat();
/**
 * Returns the number of user defined formats.
 */
int getUserDefinedFormatCount();
/**
 * Returns the description of user defined format with the given index.
 */
String getUserDefinedFormatDescription(int userDefinedFormatIndex) throws F1Exception;
/**
 * Returns the name of user defined format with the given index.
 */
String getUserDefinedFormatName(int userDefinedFormatIndex) throws F1Exception;
/**
 * Returns value format strings for the given border format id and model.
 */
String[] getValueFormats(int borderFormatID, BorderFormat borderFormatModel);
/**
 * Returns the number of Y axes in the chart.
 */
int getYAxisCount();
/**
 * Initializes the chart.
 */
void initChart();
/**
 * Invalidates the chart data so it is read again from the data source.
 */
void invalidateData();
/**
 * Whether layout is automatic; setAutomaticLayout changes it.
 */
boolean isAutomaticLayout();
/**
 * Returns a boolean indicating whether an adjacent axis is shown on the plot area.
 */
boolean isAxisAdjacentVisible() throws F1Exception;
/**
 * Returns a boolean indicating whether an adjacent axis is shown on the plot area.
 */
boolean isAxisAdjacentVisible(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns whether axis scale is automatic or fixed.
 */
boolean isAxisScaleAutomatic() throws F1Exception;
/**
 * Returns whether axis scale is automatic or fixed.
 */
boolean isAxisScaleAutomatic(short axisTypeID, int axisID) throws F1Exception;
/**
 * Tells whether getAxisScaleIntersection is computed rather than taken from
 * setAxisScaleIntersection.
 */
boolean isAxisScaleAutomaticIntersection() throws F1Exception;
/**
 * Same as the no-axis form, but for the axis given by type and index.
 */
boolean isAxisScaleAutomaticIntersection(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns a boolean indicating whether the category crossing point is between categories.
 */
boolean isAxisScaleCrossBetween() throws F1Exception;
/**
 * Returns a boolean indicating whether the category crossing point is between categories.
 */
boolean isAxisScaleCrossBetween(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns whether the category crossing point is at the maximum value on an axis.
 */
boolean isAxisScaleCrossMax() throws F1Exception;
/**
 * Returns whether the category crossing point is at the maximum value on an axis.
 */
boolean isAxisScaleCrossMax(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns whether the value scale is logarithmic.
 */
boolean isAxisScaleLogarithmic() throws F1Exception;
/**
 * Returns whether the value scale is logarithmic.
 */
boolean isAxisScaleLogarithmic(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns whether the scale is reversed.
 */
boolean isAxisScaleReversed() throws F1Exception;
/**
 * Returns whether the scale is reversed.
 */
boolean isAxisScaleReversed(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns whether an axis is visible.
 */
boolean isAxisVisible() throws F1Exception;
/**
 * Returns whether an axis is visible.
 */
boolean isAxisVisible(short axisTypeID, int axisID) throws F1Exception;
/**
 * Get the automatic text property for the selected data labels.
 */
boolean isDataLabelAutomaticText() throws F1Exception;
/**
 * Get the automatic text property for a data label.
 */
boolean isDataLabelAutomaticText(int seriesIndex, int dataPointIndex) throws F1Exception;
/**
 * Determines whether data label lines are visible.
 */
boolean isDataLabelLinesVisible();
/**
 * Whether drop lines are visible; setDropLinesVisible changes it.
 */
boolean isDropLinesVisible();
/**
 * Whether high low lines are visible; setHighLowLinesVisible changes it.
 */
boolean isHighLowLinesVisible();
/**
 * Returns a boolean indicating whether a series negative bar colors are inverted.
 */
boolean isInvertNegative() throws F1Exception;
/**
 * The int here selects all series as a group, unlike the two-int overload, which names one series
 * and one data point.
 */
boolean isInvertNegative(int directionIfAll) throws F1Exception;
/**
 * Invert-negative flag for one data point of the given series.
 */
boolean isInvertNegative(int seriesIndex, int dataPointIndex) throws F1Exception;
/**
 * Determines whether the legend is visible on the chart. 
 */
boolean isLegendVisible();
/**
 * Returns whether major gridlines are visible for an axis.
 */
boolean isMajorGridVisible() throws F1Exception;
/**
 * Returns whether major gridlines are visible for an axis.
 */
boolean isMajorGridVisible(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns whether minor gridlines are visible for an axis.
 */
boolean isMinorGridVisible() throws F1Exception;
/**
 * Returns whether minor gridlines are visible for an axis.
 */
boolean isMinorGridVisible(short axisTypeID, int axisID) throws F1Exception;
/**
 * Returns whether open close bars are visible.
 */
boolean isOpenCloseBarsVisible();
/**
 * Whether pies are weighted; setPiesWeighted changes it.
 */
boolean isPiesWeighted();
/**
 * Returns whether the plot is 100 percent.
 */
boolean isPlotPercent();
/**
 * Returns whether the plot is stacked.
 */
boolean isPlotStacked();
/**
 * Returns whether the chart prints in landscape orientation.
 */
boolean isPrintLandscape();
/**
 * Returns whether the chart prints without color.
 */
boolean isPrintNoColor();
/**
 * Whether the selected series draws bars as lines.
 */
boolean isSeriesDrawBarsAsLines() throws F1Exception;
/**
 * Same for the series with the given serial index.
 */
boolean isSeriesDrawBarsAsLines(int serialSeriesIndex) throws F1Exception;
/**
 * Determines whether series lines are visible.
 */
boolean isSeriesLinesVisible();
/**
 * Returns whether the trendline has an automatic intersection with the value axis.
 */
boolean isTrendLineAutomaticIntercept() throws F1Exception;
/**
 * Returns whether the trendline has an automatic intersection with the value axis.
 */
boolean isTrendLineAutomaticIntercept(int seriesIndex, int trendLineIndex) throws F1Exception;
/**
 * Whether the selected trend line text is automatic rather than taken from setTrendLineText.
 */
boolean isTrendLineAutomaticText() throws F1Exception;
/**
 * Same for the given series and trend line.
 */
boolean isTrendLineAutomaticText(int seriesIndex, int trendLineIndex) throws F1Exception;
/**
 * Returns whether the equation of the trend line is displayed in the plot area.
 */
boolean isTrendLineDisplayEquation() throws F1Exception;
/**
 * Returns whether the equation of the trend line is displayed in the plot area.
 */
boolean isTrendLineDisplayEquation(int seriesIndex, int trendLineIndex) throws F1Exception;
/**
 * Returns whether the R-squared value of the trend line is displayed in the plot area.
 */
boolean isTrendLineDisplayRSquared() throws F1Exception;
/**
 * Returns whether the R-squared value of the trend line is displayed in the plot area.
 */
boolean isTrendLineDisplayRSquared(int seriesIndex, int trendLineIndex) throws F1Exception;
/**
 * Returns whether user defined formats are available.
 */
boolean isUserDefinedFormattingAvailable();
/**
 * Returns whether series colors vary.
 */
boolean isVarySeriesColors();
/**
 * Releases the model lock acquired with getLock.
 */
void releaseLock();
/**
 * Removes a listener added with addChartListener.
 */
void removeChartListener(ChartListener chartListener);
/**
 * Delete a trend line from the selected series.
 */
void removeTrendLine() throws F1Exception;
/**
 * Delete a trend line from the specified series.
 * 
 * @param seriesIndex int - first series  = 0
 */
void removeTrendLine(int seriesIndex) throws F1Exception;   
/**
 * Delete the trend line with the given index from the specified series.
 * 
 * @param seriesIndex int - first series  = 0
 */
void removeTrendLine(int seriesIndex, int trendLineIndex) throws F1Exception;
/**
 * Saves the user defined formats, for use after startUserDefinedFormatSession.
 */
void saveUserDefinedFormats() throws F1Exception;
/**
 * Set all series display order
 * 
 * @param serialSeriesIndex - An array of series indices.
 */
void setAllSeriesDisplayOrder(int[] serialSeriesIndex) throws F1Exception;
/**
 * Sets whether layout is automatic.
 */
void setAutomaticLayout(boolean isAutomaticLayout);
/**
 * Sets a boolean indicating whether an adjacent axis is shown on the plot area.
 */
void setAxisAdjacentVisible(boolean isAxisAdjacentVisible) throws F1Exception;
/**
 * Sets a boolean indicating whether an adjacent axis is shown on the plot area.
 */
void setAxisAdjacentVisible(short axisTypeID, int axisID, boolean isAxisAdjacentVisible) throws F1Exception;
/**
 * Sets the axis format.
 */
void setAxisFormat(short axisTypeID, int axisID, Format axisFormat) throws F1Exception;
/**
 * Sets the axis length ratio.
 */
void setAxisLengthRatio(int axisLengthRatio) throws F1Exception;
/**
 * Sets the axis length ratio.
 */
void setAxisLengthRatio(short axisTypeID, int axisID, int axisLengthRatio) throws F1Exception;
/**
 * Sets whether axis scale is automatic or fixed.
 */
void setAxisScaleAutomatic(boolean isAxisScaleAutomatic) throws F1Exception;
/**
 * Sets whether axis scale is automatic or fixed.
 */
void setAxisScaleAutomatic(short axisTypeID, int axisID, boolean isAxisScaleAutomatic) throws F1Exception;
/**
 * Sets a boolean indicating whether the category crossing point is between categories.
 */
void setAxisScaleCrossBetween(boolean isAxisScaleCrossBetween) throws F1Exception;
/**
 * Sets a boolean indicating whether the category crossing point is between categories.
 */
void setAxisScaleCrossBetween(short axisTypeID, int axisID, boolean isAxisScaleCrossBetween) throws F1Exception;
/**
 * Sets whether the crossing point is at the axis maximum for the selected axis.
 */
void setAxisScaleCrossMax(boolean isAxisScaleCrossMax) throws F1Exception;
/**
 * Same as the no-axis form, but for the axis given by type and index.
 */
void setAxisScaleCrossMax(short axisTypeID, int axisID, boolean isAxisScaleCrossMax) throws F1Exception;
/**
 * Sets the intersection value and whether it is automatic in one call, so the two cannot disagree.
 */
void setAxisScaleIntersection(double axisScaleIntersection, boolean isAutomatic) throws F1Exception;
/**
 * Same as the no-axis form, but for the axis given by type and index.
 */
void setAxisScaleIntersection(short axisTypeID, int axisID, double axisScaleIntersection, boolean isAutomatic) throws F1Exception;
/**
 * Sets whether the axis scale is logarithmic.
 */
void setAxisScaleLogarithmic(boolean isAxisScaleLogarithmic) throws F1Exception;
/**
 * Sets whether the axis scale is logarithmic.
 */
void setAxisScaleLogarithmic(short axisTypeID, int axisID, boolean isAxisScaleLogarithmic) throws F1Exception;
/**
 * Sets the number of major divisions in the linear scale.
 */
void setAxisScaleMajorDivisions(int axisScaleMajorDivisions) throws F1Exception;
/**
 * Sets the number of major divisions in the linear scale.
 */
void setAxisScaleMajorDivisions(short axisTypeID, int axisID, int axisScaleMajorDivisions) throws F1Exception;
/**
 * Sets the number of minor divisions in the linear scale.
 */
void setAxisScaleMinorDivisions(int axisScaleMinorDivisions) throws F1Exception;
/**
 * Sets the number of minor divisions in the linear scale.
 */
void setAxisScaleMinorDivisions(short axisTypeID, int axisID, int axisScaleMinorDivisions) throws F1Exception;
/**
 * Sets whether the scale is reversed.
 */
void setAxisScaleReversed(boolean isAxisScaleReversed) throws F1Exception;
/**
 * Sets whether the scale is reversed.
 */
void setAxisScaleReversed(short axisTypeID, int axisID, boolean isAxisScaleReversed) throws F1Exception;
/**
 * Sets the tick mark frequency.
 */
void setAxisScaleTickFrequency(int axisScaleTickFrequency) throws F1Exception;
/**
 * Sets the tick mark frequency.
 */
void setAxisScaleTickFrequency(short axisTypeID, int axisID, int axisScaleTickFrequency) throws F1Exception;
/**
 * Sets the tick label frequency.
 */
void setAxisScaleTickLabelFrequency(int axisScaleTickLabelFrequency) throws F1Exception; 
/**
 * Sets the tick label frequency.
 */
void setAxisScaleTickLabelFrequency(short axisTypeID, int axisID, int axisScaleTickLabelFrequency) throws F1Exception;
/**
 * Sets the axis scale type.
 */
void setAxisScaleType(short axisScaleType) throws F1Exception;
/**
 * Sets the axis scale type.
 */
void setAxisScaleType(short axisTypeID, int axisID, short axisScaleType) throws F1Exception;
/**
 * Sets the type of unit and the number of units for a date category.
 */
void setAxisScaleUnitAndInterval(short axisScaleUnit, int axisScaleUnitInterval) throws F1Exception; 
/**
 * Sets the type of unit and the number of units for a date category.
 */
void setAxisScaleUnitAndInterval(short axisTypeID, int axisID, short axisScaleUnit, int axisScaleUnitInterval) throws F1Exception;
/**
 * Sets the scale range.
 */
void setAxisScaleValueRange(double minAxisScale, double maxAxisScale) throws F1Exception;
/**
 * Sets the scale range.
 */
void setAxisScaleValueRange(short axisTypeID, int axisID, double minAxisScale, double maxAxisScale) throws F1Exception;
/**
 * Sets the format for an axis title.
 */
void setAxisTitleFormat(short axisTypeID, int axisID, Format axisTitleFormat) throws F1Exception;
/**
 * Sets a boolean indicating whether an axis is visible.
 */
void setAxisVisible(boolean isAxisVisible) throws F1Exception;
/**
 * Sets a boolean indicating whether an axis is visible.
 */
void setAxisVisible(short axisTypeID, int axisID, boolean isAxisVisible) throws F1Exception;
/**
 * Sets the ratio of the width of the gap between bars to the width of the bars.
 */
void setBarGapRatio(int barGapRatio) throws F1Exception;
/**
 * Sets the ratio of the width of the gap between clustered bars.
 */
void setBarGapRatioBetweenCategories(int barGapRatioBetweenCategories) throws F1Exception;
/**
 * Sets the bubble size.
 */
void setBubbleSize(int bubbleSize) throws F1Exception;
/**
 * Sets the chart Format.
 */
void setChartFormat(Format chartFormat) throws F1Exception;
/**
 * Sets the chart title Format.
 */
void setChartTitleFormat(Format chartTitleFormat) throws F1Exception;
/**
 * Sets the type of chart.
 */
void setChartType(short chartTypeID) throws F1Exception;
/**
 * Sets the chart to use the chart wizard format at the given index.
 */
void setChartWizardFormat(int wizardFormatID) throws F1Exception;
/**
 * Sets the custom defined format for the chart.
 */
void setCustomDefinedFormat(int userDefinedFormatID) throws F1Exception;
/**
 * Sets the label Format for a data series.
 */
void setDataLabelFormat(int seriesIndex, Format dataLabelFormat) throws F1Exception;
/**
 * Sets the label Format for a data item.
 */
void setDataLabelFormat(int seriesIndex, int dataPointIndex, Format dataLabelFormat) throws F1Exception;
/**
 * Sets the format for the data label lines.
 */
void setDataLabelLinesFormat(Format dataLabelLinesFormat) throws F1Exception;
/**
 * Determines whether data label lines are visible.
 */
void setDataLabelLinesVisible(boolean isDataLabelLinesVisible);
/**
 * Sets the text of the data labels for the selected series or data item.
 */
void setDataLabelText(String dataLabelText, boolean isDataLabelAutomaticText) throws F1Exception;
/**
 * Sets the text of the data labels for a data item.
 */
void setDataLabelText(int seriesIndex, int dataPointIndex, String dataLabelText, boolean isDataLabelAutomaticText) throws F1Exception;
/**
 * Sets the Format of one data point; getDataPointFormat reads it back.
 */
void setDataPointFormat(int seriesIndex, int dataPointIndex, Format dataPointFormat) throws F1Exception;
/**
 * Attaches the ChartLayout that supplies the chart data; invalidateData makes the data be read
 * from it again.
 */
void setDataSource(ChartLayout dataSource);
/**
 * Sets the size of the hole of a doughnut.
 */
void setDoughnutPercent(int doughnutPercent) throws F1Exception;
/**
 * Sets the down bars Format.
 */
void setDownBarsFormat(Format downBarsFormat) throws F1Exception;
/**
 * Sets the Format for the drop lines.
 */
void setDropLinesFormat(Format dropLinesFormat) throws F1Exception;
/**
 * Determines whether drop lines are visible.
 */
void setDropLinesVisible(boolean areDropLinesVisible);
/**
 * Sets the explosion value.
 */
void setExplosion(int explosion) throws F1Exception;
/**
 * Sets the high low lines Format.
 */
void setHighLowLinesFormat(Format highLowLinesFormat) throws F1Exception;
/**
 * Determines whether high low lines are visible.
 */
void setHighLowLinesVisible(boolean areHighLowLinesVisible);
/**
 * Sets a boolean indicating whether a series negative bar colors are inverted.
 */
void setInvertNegative(boolean invertNegative) throws F1Exception;
/**
 * Takes a serial series index, like the other setters that name their argument serialSeriesIndex.
 */
void setInvertNegative(int serialSeriesIndex, boolean invertNegative) throws F1Exception;
/**
 * Applies to one data point of the series named by its serial index.
 */
void setInvertNegative(int serialSeriesIndex, int dataPointIndex, boolean invertNegative) throws F1Exception;
/**
 * Sets the legend Format.
 */
void setLegendFormat(Format legendFormat) throws F1Exception;
/**
 * Sets the legend display position on the chart.
 */
void setLegendPlacement(short legendPlacementID) throws F1Exception;
/**
 * Determines whether the legend is visible on the chart.  
 */
void setLegendVisible(boolean isLegendVisible);
/**
 * Sets whether major gridlines are visible for an axis.
 */
void setMajorGridVisible(boolean isMajorGridVisible) throws F1Exception;
/**
 * Sets whether major gridlines are visible for an axis.
 */
void setMajorGridVisible(short axisTypeID, int axisID, boolean isMajorGridVisible) throws F1Exception;
/**
 * Sets the Format of major gridlines for this axis.
 */
void setMajorGridFormat(short axisTypeID, int axisID, Format majorGridFormat) throws F1Exception;
/**
 * Sets the relative length of major tick marks.
 */
void setMajorTickLength(int majorTickLength) throws F1Exception;
/**
 * Sets the relative length of major tick marks.
 */
void setMajorTickLength(short axisTypeID, int axisID, int majorTickLength) throws F1Exception;
/**
 * Sets the location of major tick marks on an axis.
 */
void setMajorTickStyle(short majorTickStyle) throws F1Exception;
/**
 * Sets the location of major tick marks on an axis.
 */
void setMajorTickStyle(short axisTypeID, int axisID, short majorTickStyle) throws F1Exception;
/**
 * Sets whether minor gridlines are visible for an axis.
 */
void setMinorGridVisible(boolean isMinorGridVisible) throws F1Exception;
/**
 * Sets whether minor gridlines are visible for an axis.
 */
void setMinorGridVisible(short axisTypeID, int axisID, boolean isMinorGridVisible) throws F1Exception;
/**
 * Sets the Format of minor gridlines for this axis.
 */
void setMinorGridFormat(short axisTypeID, int axisID, Format minorGridFormat) throws F1Exception;
/**
 * Sets the relative length of minor tick marks.
 */
void setMinorTickLength(int minorTickLength) throws F1Exception;
/**
 * Sets the relative length of minor tick marks.
 */
void setMinorTickLength(short axisTypeID, int axisID, int minorTickLength) throws F1Exception;
/**
 * Sets the location of minor tick marks.
 */
void setMinorTickStyle(short minorTickStyle) throws F1Exception;
/**
 * Sets the location of minor tick marks.
 */
void setMinorTickStyle(short axisTypeID, int axisID, short minorTickStyle) throws F1Exception;
/**
 * Determines whether open close bars are visible.
 */
void setOpenCloseBarsVisible(boolean areOpenCloseBarsVisible);
/**
 * Sets whether pies are weighted.
 */
void setPiesWeighted(boolean isPiesWeighted);
/**
 * Sets the plot area Format.
 */
void setPlotFormat(Format plotFormat) throws F1Exception;
/**
 * Sets whether the plot is 100 percent.
 */
void setPlotPercent(boolean isPlotPercent);
/**
 * Sets whether the plot is stacked.
 */
void setPlotStacked(boolean isPlotStacked);
/**
 * Sets the paper bottom margin.
 */
void setPrintBottomMargin(double printBottomMargin);
/**
 * Sets whether the chart prints in landscape orientation.
 */
void setPrintLandscape(boolean isPrintLandscape);
/**
 * Sets the paper left margin.
 */
void setPrintLeftMargin(double printLeftMargin);
/**
 * Sets whether the chart prints without color.
 */
void setPrintNoColor(boolean isPrintNoColor);
/**
 * Sets the print paper size.
 */
void setPrintPaperSize(short printPaperSizeID) throws F1Exception;
/**
 * Sets the paper right margin.
 */
void setPrintRightMargin(double printRightMargin);
/**
 * Sets the print scale.
 */
void setPrintScale(int printScale) throws F1Exception;
/**
 * Sets the paper top margin.
 */
void setPrintTopMargin(double printTopMargin);
/**
 * Sets the selection in the chart.
 */
void setSelection(Selection newSelection) throws F1Exception;
/**
 * Sets the Format of the selection.
 */
void setSelectionFormat(Format selectionFormat) throws F1Exception;
/**
 * Sets the display order of the selected series.
 * 
 * @param startingPosition - A single number indicating series position on an axis.  
 */
void setSeriesDisplayOrder(int startingPosition) throws F1Exception;
/**
 * The serial series index picks the series and startingPosition is its new place on the axis; the
 * overload without the index acts on the selected series.
 */
void setSeriesDisplayOrder(int serialSeriesIndex, int startingPosition) throws F1Exception;
/**
 * Sets a boolean indicating whether a series draws bars as lines.
 */
void setSeriesDrawBarsAsLines(boolean drawBarsAsLines) throws F1Exception;
/**
 * Sets the draw-as-lines flag for the series with the given serial index.
 */
void setSeriesDrawBarsAsLines(int serialSeriesIndex, boolean drawBarsAsLines) throws F1Exception;
/**
 * Sets the Format of a series.
 */
void setSeriesFormat(int serialSeriesIndex, Format seriesFormat) throws F1Exception;
/**
 * Sets the format for the series lines.
 */
void setSeriesLinesFormat(Format seriesLinesFormat) throws F1Exception;
/**
 * Determines whether series lines are visible.
 */
void setSeriesLinesVisible(boolean areSeriesLinesVisible);
/**
 * Sets the series type for the series with the given serial index.
 */
void setSeriesType(int serialSeriesIndex, short seriesTypeID) throws F1Exception;
/**
 * Sets the series type of the selected series.
 */
void setSeriesType(short seriesTypeID) throws F1Exception;
/**
 * Moves the selected series to the given axis index.
 */
void setSeriesYAxisIndex(int axisIndex) throws F1Exception;
/**
 * Moves the series to the given axis index.
 */
void setSeriesYAxisIndex(int serialSeriesIndex, int axisIndex) throws F1Exception;
/**
 * Sets the angle of the first pie, doughnut, or radar axis.
 */
void setStartAngle(int startAngle) throws F1Exception;
/**
 * Sets the position of tick labels.
 */
void setTickLabelPosition(short tickLabelPosition) throws F1Exception;
/**
 * Sets the position of tick labels.
 */
void setTickLabelPosition(short axisTypeID, int axisID, short tickLabelPosition) throws F1Exception;
/**
 * Sets whether the equation of the trend line is displayed in the plot area.
 */
void setTrendLineDisplayEquation(boolean isTrendLineDisplayEquation) throws F1Exception;
/**
 * Sets whether the equation of the trend line is displayed in the plot area.
 */
void setTrendLineDisplayEquation(int seriesIndex, int trendLineIndex, boolean isTrendLineDisplayEquation) throws F1Exception;
/**
 * Sets whether the R-squared value of the trend line is displayed in the plot area.
 */
void setTrendLineDisplayRSquared(boolean isTrendLineDisplayRSquared) throws F1Exception;
/**
 * Sets whether the R-squared value of the trend line is displayed in the plot area.
 */
void setTrendLineDisplayRSquared(int seriesIndex, int trendLineIndex, boolean isTrendLineDisplayRSquared) throws F1Exception;
/**
 * Sets the forecast backward length of the trend line.
 */
void setTrendLineForecastBackward(double trendLineForecastBackward) throws F1Exception;
/**
 * Sets the forecast backward length of the trend line.
 */
void setTrendLineForecastBackward(int seriesIndex, int trendLineIndex, double trendLineForecastBackward) throws F1Exception;
/**
 * Sets the forecast forward length of the trend line.
 */
void setTrendLineForecastForward(double trendLineForecastForward) throws F1Exception;
/**
 * Sets the forecast forward length of the trend line.
 */
void setTrendLineForecastForward(int seriesIndex, int trendLineIndex, double trendLineForecastForward) throws F1Exception;
/**
 * Sets the Format of the trend line.
 */
void setTrendLineFormat(int seriesIndex, int trendLineIndex, Format trendLineFormat) throws F1Exception;
/**
 * Sets the intersection of the trendline with the value axis.  Use this in 
 * conjunction with isTrendLineAutomaticIntercept.
 */
void setTrendLineIntercept(double trendLineIntercept, boolean isAutomaticIntercept) throws F1Exception;
/**
 * Sets the intersection of the trendline with the value axis.  Use this in 
 * conjunction with isTrendLineAutomaticIntercept.
 */
void setTrendLineIntercept(int serialSeriesIndex, int trendLineIndex, double trendLineIntercept, boolean isAutomaticIntercept) throws F1Exception;
/**
 * Sets the order of the polynomial or moving average period of the trendline.
 */
void setTrendLineOrder(int trendLineOrder) throws F1Exception;
/**
 * Sets the order of the polynomial or moving average period of the trendline.
 */
void setTrendLineOrder(int seriesIndex, int trendLineIndex, int trendLineOrder) throws F1Exception;
/**
 * Sets the periodicity of a moving average trendline.
 */
void setTrendLinePeriod(int trendLinePeriod) throws F1Exception;
/**
 * Sets the periodicity of a moving average trendline.
 */
void setTrendLinePeriod(int seriesIndex, int trendLineIndex, int trendLinePeriod) throws F1Exception;
/**
 * Sets the text and the automatic flag together for the selected trend line.
 */
void setTrendLineText(String trendLineText, boolean isTrendLineAutomaticText) throws F1Exception;
/**
 * Same as above for the given series and trend line.
 */
void setTrendLineText(int seriesIndex, int trendLineIndex, String trendLineText, boolean isTrendLineAutomaticText) throws F1Exception;
/**
 * Sets the type of trendline.
 */
void setTrendLineType(short trendLineTypeID) throws F1Exception;
/**
 * Sets the type of trendline.
 */
void setTrendLineType(int seriesIndex, int trendLineIndex, short trendLineTypeID) throws F1Exception;
/**
 * Sets the up bars Format.
 */
void setUpBarsFormat(Format upBarsFormat) throws F1Exception;
/**
 * Select a user defined format with the given index.  
 */
void setUserDefinedFormat(int userDefinedFormatIndex) throws F1Exception; 
/**
 * Sets whether series colors vary.
 */
void setVarySeriesColors(boolean isVarySeriesColors);
/**
 * Sets the number of Y axes in the chart.
 */
void setYAxisCount(int count) throws F1Exception;
/**
 * Start a session of defining custom defined formats.
 */
void startCustomDefinedFormatSession() throws F1Exception;
/**
 * Start a session of creating or deleting user defined formats.
 */
void startUserDefinedFormatSession() throws F1Exception; 
/**
 * Returns whether axes are used for the chart type.
 */
boolean usesAxes();
/**
 * Returns whether bar options are used for the chart type.
 */
boolean usesBarOptions();
/**
 * Returns whether AxisScaleCrossBetween is used for the chart type.
 */
boolean usesCrossBetween();
/**
 * Returns whether series lines are used for the chart type.
 */
boolean usesSeriesLines();
/**
 * Returns whether size values are used for the chart type.
 */
boolean usesSizeValues();
/**
 * Returns whether stacking is used for the chart type.
 */
boolean usesStacking();
/**
 * Returns whether stock options are used for the chart type.
 */
boolean usesStockOptions();
/**
 * Returns whether trend lines are used for the chart type.
 */
boolean usesTrendLines();
/**
 * Returns whether VarySeriesColors is used for the chart type.
 */
boolean usesVaryColors();
/**
 * Returns whether the chart uses x values.
 */
boolean usesXValues();
   
}
