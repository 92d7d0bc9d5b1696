package com.f1j.swing.chart;

import com.f1j.swing.Dialog;
import com.menu.swing.tools.GroupPanel;
import com.menu.swing.tools.PropertyPanel;
import com.menu.swing.tools.SortableList;
import com.menu.swing.tools.TextEntryField;
import com.elrevia.util.F1Exception;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JCheckBox;

// Property tab for data label settings

class DataLabelTab extends ChartPropertyTab
{
	// data label components

	private GroupPanel positionPanel;
	private SortableList labelList;
	private TextEntryField customTextField;
	private JCheckBox automaticTextBox;
	private String[] positionNames;

	DataLabelTab(ChartPropertyDialog dialog)
	{
		super(dialog, 93);
	}

	public void actionPerformed(ActionEvent event)
	{
		updateEnabledState();
		super.actionPerformed(event);
	}

	// Enables/disables components depending on the current selection

	protected void updateEnabledState()
	{
		// customization is enabled only when data label item is selected

		boolean enable = super.model.getSelection().getType() == 12;

		PropertyPanel.setAllEnabled(positionPanel, enable);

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
		switch (super.model.getSeriesType())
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

	protected void loadSettings() throws Throwable
	{
		automaticTextBox.setSelected(super.model.isDataLabelAutomaticText());

		customTextField.setText(super.model.getDataLabelText());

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

	protected void initComponents()
	{
		super.initComponents();

		labelList = findList(57);
		automaticTextBox = findCheckBox(58);
		customTextField = findTextEntry(59);
		positionPanel = findGroupPanel(16);

		positionNames = super.builder.splitItems(((Dialog) owner)
				.resources.getString(94));
	}

	// Commits the control settings to the chart model

	protected void saveSettings() throws Throwable
	{
		super.model.setDataLabelText(customTextField.getText(),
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
