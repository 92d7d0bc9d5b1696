package com.f1j.swing.chart;

import com.menu.swing.tools.SortableList;

// Property tab for selecting the chart type

class ChartTypeTab extends OptionsPageBase
{
	// chart type components

	private SortableList chartTypeList;

	ChartTypeTab(ChartPageBase dialog)
	{
		super(dialog, 90);
	}

	protected void populate() throws Throwable
	{
		// The chart type value is used directly as the list row, so the list order must match type
		// numbering.
		short type = chartModel.getChartType();

		chartTypeList.setSelectedIndex(type);
		chartTypeList.ensureVisible(type);
	}

	// Locates the chart type list and fills in the names of the types

	protected void relayout()
	{
		super.relayout();

		chartTypeList = getList(54);
		builder.setItems(chartTypeList, 91);
	}

	// Commits the control settings to the chart model

	protected void apply() throws Throwable
	{
		// The list row becomes the chart type, mirroring loadSettings.
		short newType = (short) chartTypeList.getSelectedIndex();

		// set the chart type via model
		chartModel.setChartType(newType);

	}
}
