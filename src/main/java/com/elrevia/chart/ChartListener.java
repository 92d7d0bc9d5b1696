package com.elrevia.chart;

import java.util.EventListener;

/**
 * The listener interface for receiving component events from a chart.
 *
 * @see ChartEvent
 */
public interface ChartListener extends EventListener {
   
/**
 * Invoked when an axis changes.
 */
void axisChanged(ChartEvent chartEvent);
/**
 * Invoked when the chart changes.
 */
void chartChanged(ChartEvent chartEvent);
/**
 * Invoked when the chart data has 
 * changed.
 */
void dataChanged(ChartEvent chartEvent);
/**
 * Invoked when a data point changes.
 */
void dataPointChanged(ChartEvent chartEvent);
/**
 * Invoked when the chart legend changes.
 */
void legendChanged(ChartEvent chartEvent);
/**
 * Invoked when a ChartModel is modified.
 */
void modified();
/**
 * Invoked when the plot area changes.
 */
void plotChanged(ChartEvent chartEvent);
/**
 * Invoked when a series in the plot changes.
 */
void seriesChanged(ChartEvent chartEvent);
/**
 * Invoked when the chart title changes.
 */
void titleChanged(ChartEvent chartEvent);
   
}
