package com.f1j.swing.chart;

import com.menu.swing.tools.ScrollableTextArea;
import com.menu.swing.tools.TitledPanel;
import com.f1j.swing.Dialog;
import com.menu.swing.tools.SortableList;
import com.elrevia.util.F1Exception;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JCheckBox;

// Property tab for data label settings

class DataLabelTab extends OptionsPageBase
{
	// data label components

	private TitledPanel positionPanel;
	private SortableList labelList;
	private ScrollableTextArea customTextField;
	private JCheckBox automaticTextBox;
	private String[] positionNames;

	DataLabelTab(ChartPageBase dialog)
	{
		super(dialog, 93);
	}

	public void actionPerformed(ActionEvent event)
	{
		setup();
		super.actionPerformed(event);
	}

	// Enables/disables components depending on the current selection

	protected void setup()
	{
		// customization is enabled only when data label item is selected

		boolean enable = chartModel.getSelection().getType() == 12;

		setEnabledRecursive(positionPanel, enable);

		if (enable)
		{
			// turn off the custom label if automatic text is enabled
			customTextField.setEnabled(!automaticTextBox.isSelected());
		}
	}

	// retrieves the set of position indexes matching the position names
	// depending on the series type

	private short[] getPositionIndexes() throws F1Exception
	{
		short[] indexes;

		// Each series type allows a different subset of positions; the values index positionNames.
		switch (chartModel.getSeriesType())
		{
			case 0:
			case 4:
				indexes = new short[4];
				indexes[0] = 1;
				indexes[1] = 2;
				indexes[2] = 3;
				indexes[3] = 4;
				break;

			case 6:
			case 7:

				indexes = new short[3];
				indexes[0] = 1;
				indexes[1] = 2;
				indexes[2] = 3;
				break;

			default:

				indexes = new short[5];
				indexes[0] = 3;
				indexes[1] = 5;
				indexes[2] = 6;
				indexes[3] = 7;
				indexes[4] = 8;
				break;
		}
		return indexes;
	}

	protected void populate() throws Throwable
	{
		automaticTextBox.setSelected(chartModel.isDataLabelAutomaticText());

		customTextField.setText(chartModel.getDataLabelText());

		// set up the set of items depending on the series type in effect

		short[] indexes = getPositionIndexes();
		Vector names = new Vector(indexes.length + 1);

		// add the first item always
		names.addElement(positionNames[0]);

		// List rows are positionNames[0] followed by the allowed entries, so index 0 is always
		// offered.
		for (short ii = 0; ii < indexes.length; ii++)
		{
			names.addElement(positionNames[indexes[ii]]);
		}
		labelList.setItems(names);

		// Position 501 undefined means the selection has no common position, so nothing is
		// selected.
		if (!super.format.isUndefined((short) 501))
		{
			labelList.selectItem(positionNames[super.format.getDataLabelPosition()]);
		}
	}

	// Locate the controls of this tab

	protected void relayout()
	{
		super.relayout();

		labelList = getList(57);
		automaticTextBox = getCheckBox(58);
		customTextField = getPair(59);
		positionPanel = getCustomPanel(16);

		positionNames = super.builder.split(getString(94));
	}

	// Commits the control settings to the chart model

	protected void apply() throws Throwable
	{
		chartModel.setDataLabelText(customTextField.getText(),
				automaticTextBox.isSelected());

		String selPosition = labelList.getSelectedValue();

		if (selPosition != null)
		{
			// Saves the index into the full positionNames array, not the list row, matching how
			// loadSettings reads it.
			for (short ii = 0; ii < positionNames.length; ii++)
			{
				if (selPosition.equals(positionNames[ii]))
				{
					super.format.setDataLabelPosition(ii);
					break;
				}
			}
		}
	}
}
