package com.elrevia.chart;

/**
 * Interface ChartStyle declares a style to get the formatting
 * properties of a chart.
 */
public interface ChartStyle extends PlotArea{
	
}
