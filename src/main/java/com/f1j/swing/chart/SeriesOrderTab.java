package com.f1j.swing.chart;

import com.menu.swing.tools.TitledPanel;
import com.menu.swing.tools.SortableList;
import com.elrevia.util.F1Exception;
import com.elrevia.util.RscBase;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;

// Property tab for modifying series order

class SeriesOrderTab extends OptionsPageBase
{
	// controls which comprise this tab
	private JButton moveUpButton;
	private JButton moveDownButton;
	private JButton resetOrderButton;
	private JLabel seriesTypeLabel;
	private JLabel yAxisLabel;
	private JCheckBox drawBarsAsLinesBox;
	private JCheckBox invertNegativeBox;
	private JComboBox yAxisCombo;
	private JComboBox seriesTypeCombo;
	private SortableList seriesListPanel;
	private TitledPanel orderPanel;

	// local cache of series display order
	// ordering consists of series index values
	private int displayOrder[];

	// last series list row selected by the user
	private int lastSelectedRow = -1;

	/**
	 * Property tab for reordering series and setting per-series axis, type and bar options.
	 */
	SeriesOrderTab(ChartPageBase dialog)
	{
		super(dialog, 110);
	}

	public void actionPerformed(ActionEvent event)
	{
		try
		{
			Object source = event.getSource();
			int selectedRow = seriesListPanel.getSelectedIndex();

			if (source == moveUpButton)
			{
				// Move Up is enabled only when the selected row is above 0, so selectedRow - 1 is
				// a valid index.
				int tmp = displayOrder[selectedRow];
				displayOrder[selectedRow] = displayOrder[selectedRow - 1];
				displayOrder[selectedRow - 1] = tmp;

				refreshSeriesList(selectedRow - 1);
			}
			else
			{
				if (source == moveDownButton)
				{
					// Move Down is enabled only below the last row, so selectedRow + 1 is a valid
					// index.
					int tmp = displayOrder[selectedRow];
					displayOrder[selectedRow] = displayOrder[selectedRow + 1];
					displayOrder[selectedRow + 1] = tmp;

					refreshSeriesList(selectedRow + 1);
				}
				else
				{
					if (source == resetOrderButton)
					{
						// Remembers the series shown in the selected row; after the reset to
						// 0..n-1 that series sits at row tmp, so it stays selected.
						int tmp = displayOrder[selectedRow];
						for (int ii = 0; ii < displayOrder.length; ii++)
							displayOrder[ii] = ii;

						refreshSeriesList(tmp);
					}
				}
			}
		}
		catch (Throwable t)
		{
			/* ignore model errors */
		}
		// Runs even when a move fails, since all errors above are swallowed.
		super.actionPerformed(event);
	}

	// Enables/disables the Move Up and Move Down buttons according to the
	// current series list selection

	private void updateButtons()
	{
		int selectedRow = seriesListPanel.getSelectedIndex();

		// With no selection (-1) Move Down stays enabled for a list with two or more rows, while
		// Move Up is disabled.
		moveDownButton.setEnabled(selectedRow < seriesListPanel.getCount() - 1);

		moveUpButton.setEnabled(selectedRow > 0);
	}

	// Enables/disables components depending on the data and the chart type

	protected void setup()
	{
		try
		{
			// enable the move buttons according to the selected series
			updateButtons();

			// enable controls depending on whether we have legal data
			setEnabledRecursive(orderPanel, isSupportedSeriesType());

			// disable controls for chart types without axes
			JComponent axisCombo = yAxisCombo;
			JComponent axisLabel = yAxisLabel;
			// Chart types without axes have no Y-axis choice.
			boolean enable = chartModel.usesAxes();
			axisCombo.setEnabled(enable);
			axisLabel.setEnabled(enable);

			// series type controls are only enabled for chart type 5
			JComponent typeCombo = seriesTypeCombo;
			JComponent typeLabel = seriesTypeLabel;
			// Series type is only meaningful for chart type 5.
			enable = chartModel.getChartType() == 5;
			typeCombo.setEnabled(enable);
			typeLabel.setEnabled(enable);
		}
		catch (Throwable t)
		{
			/* ignore model errors */
		}
	}

	// Updates the Y-Axis combo according to the number of chart axes

	private void populateYAxisCombo() throws F1Exception
	{		
		// clear old values

		if (yAxisCombo.getItemCount() > 0)
			yAxisCombo.removeAllItems();

		// prepare axis name template
		yAxisCombo.addItem(getString(45));
		// Two fixed entries precede the numbered axes, so combo index maps directly to the model's
		// Y-axis index.
		yAxisCombo.addItem(getString(46));

		String template = getString(47);
		yAxisCombo.addItem(RscBase.substitutePlaceholders(template, "1",
				null, null));

		int max = chartModel.getYAxisCount();
		// Numbered entries start at 2 because entry "1" was added from the template above.
		for (int axisNum = 2; axisNum < max; axisNum++)
		{
			yAxisCombo.addItem(RscBase.substitutePlaceholders(template,
					Integer.toString(axisNum), null, null));
		}

		// show current setting

		yAxisCombo.setSelectedIndex(chartModel.getSeriesYAxisIndex());
	}

	// Updates the series display order listing with the contents of displayOrder[]

	private void refreshSeriesList(int selectedRow) throws F1Exception
	{
		// populate series listing
		Vector models = new Vector(displayOrder.length);

		// Row ii shows the series whose index is displayOrder[ii].
		for (int ii = 0; ii < displayOrder.length; ii++)
		{
			models.addElement(chartModel.getSeriesName(displayOrder[ii]));
		}
		seriesListPanel.setItems(models);
		seriesListPanel.setSelectedIndex(selectedRow);
		seriesListPanel.ensureVisible(selectedRow);
	}

	protected void populate() throws Throwable
	{
		// Cached order is edited locally and only written back in saveSettings.
		displayOrder = chartModel.getAllSeriesDisplayOrder();

		// Selects the row for the current series' display position.
		refreshSeriesList(chartModel.getSeriesDisplayOrder());

		populateYAxisCombo();

		// the series type combo is only used for chart type 5
		if(chartModel.getChartType() == 5)
		{
			seriesTypeCombo.setSelectedIndex(chartModel.getSeriesType());
		}
		
		// bar series
		drawBarsAsLinesBox.setSelected(chartModel.isSeriesDrawBarsAsLines());
		invertNegativeBox.setSelected(chartModel.isInvertNegative());
	}

	// Locate all controls on this tab

	protected void relayout()
	{
		super.relayout();

		yAxisCombo = getComboBox(156);
		seriesTypeCombo = getComboBox(154);
		moveUpButton = getButton(160);
		moveDownButton = getButton(161);
		resetOrderButton = getButton(162);
		seriesTypeLabel = getLabel(153);
		yAxisLabel = getLabel(155);
		drawBarsAsLinesBox = getCheckBox(163);
		invertNegativeBox = getCheckBox(55);
		seriesListPanel = getList(158);
		orderPanel = getCustomPanel(131);

		super.builder.setItems(seriesTypeCombo, 111);
	}

	// Saves all controls to the chart model

	protected void apply() throws Throwable
	{
		chartModel.setSeriesDrawBarsAsLines(
				drawBarsAsLinesBox.isSelected());

		chartModel.setInvertNegative(invertNegativeBox.isSelected());
		
		chartModel.setSeriesYAxisIndex(yAxisCombo.getSelectedIndex());

		// Rebuilds the axis list after saving, since the axis count may change with the new
		// assignment.
		populateYAxisCombo();

		chartModel.setAllSeriesDisplayOrder(displayOrder);

		if (chartModel.getChartType() == 5)
		{
			chartModel.setSeriesType((short) seriesTypeCombo.getSelectedIndex());
		}
	}

	// Updates the Move Up and Move Down buttons when a different series
	// is selected from the list.

	public void valueChanged(ListSelectionEvent event)
	{
		// Updates the buttons only when the row actually changes, so repeated selection events do
		// nothing.
		int currentRow = seriesListPanel.getSelectedIndex();
		if (lastSelectedRow != currentRow)
		{
			lastSelectedRow = currentRow;
			updateButtons();
		}
	}
}
