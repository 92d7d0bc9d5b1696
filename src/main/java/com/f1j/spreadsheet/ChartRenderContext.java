/*
 * Bundles what is needed to draw one GRChart: its data engine, its document, that document's
 * layout and annotation metrics, and reusable scratch objects. getLayout, getBounds and getStyle
 * each reset and hand out the same instance on every call, so a caller must finish with one result
 * before asking again. isActive requires both hasData and visible, which the constructor leaves
 * false. selected comes from the constructor flag.
 */
package com.f1j.spreadsheet;

import com.elrevia.chart.ChartDataModel;
import com.elrevia.chart.ChartLayout;
import com.elrevia.chart.Constants;
import com.elrevia.chart.DefaultChartDocument;
import com.elrevia.chart.SeriesFormat2;
import com.elrevia.chart.ValueFormatFlags;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.GridMetrics;
import com.elrevia.util.Obj;

class ChartRenderContext extends Obj implements Constants {
	GRChart chart;
	DefaultChartDocument chartModel;
	ChartDataModel chartData;
	private ChartLayout chartLayout;
	private SeriesFormat2 chartRender;
	private ValueFormatFlags chartStyle;
	private Bounds2 chartBounds;
	GridMetrics graphics;
	boolean visible, hasData, selected;

	ChartRenderContext(GRChart found, boolean flag) {
		chart = found;
		selected = flag;
		chartData = chart.chartEngine;
		chartModel = chart.document;
		graphics = chartModel.getLayout().getAnnotations();
		chartLayout = chartModel.getLayout();
		chartRender = new SeriesFormat2(chartModel);
		chartStyle = new ValueFormatFlags();
		chartBounds = new Bounds2();
	}

	ChartLayout getLayout() {
		chartLayout.clearData();
		return chartLayout;
	}

	Bounds2 getBounds() {
		chartBounds.set(0, 0, 0, 0);
		return chartBounds;
	}

	boolean isActive() {
		if (hasData && visible) return true;
		else return false;
	}

	ValueFormatFlags getStyle() {
		chartStyle.reset();
		return chartStyle;
	}

	static final byte [] SIZES_TABLE={0,0,0,0,0,0,0,0};
	
	static {SIZES_TABLE[1] = 6;
	SIZES_TABLE[2] = 32;
	SIZES_TABLE[4] = 107;
	SIZES_TABLE[5] = 18;
	SIZES_TABLE[6] = -52;
	SIZES_TABLE[7] = 7;
	
	
}}
