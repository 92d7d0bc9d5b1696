package com.f1j.swing.chart;

import com.menu.swing.tools.ColorGrid;
import com.menu.swing.tools.TitledPanel;
import com.elrevia.chart.ChartTables;
import com.elrevia.util.F1Exception;
import com.elrevia.util.StyleRecordReader;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

// Property tab for customizing markers

class MarkerTab extends OptionsPageBase
{
	// marker components
	private JRadioButton autoRadio;
	private JRadioButton customRadio;
	private JComboBox styleCombo;
	private JTextField sizeField;
	private ColorGrid borderColorChooser;
	private ColorGrid fillColorChooser;
	private TitledPanel sizeControl;
	private TitledPanel styleControl;
	private JPanel markerPanel;

	// index of the series we're showing marker defaults for
	private int seriesIndex;

	/**
	 * The series index picks the default color, marker type and fill used by this tab.
	 */
	MarkerTab(ChartPageBase dialog, int seriesIndex)
	{
		super(dialog, 100);
		this.seriesIndex = seriesIndex;
	}

	public void actionPerformed(ActionEvent event)
	{
		// reset controls to defaults 
		if (event.getSource() == autoRadio)
		{
			resetToDefaults();
		}

		setup();
		super.actionPerformed(event);
	}

	/**
	 * Both color choosers start on the series' default palette color, so a new custom marker
	 * matches the series.
	 */
	public JComponent getPage(StyleRecordReader resources)
	{
		switch (resources.fontIndex)
		{
			case 95:
				return borderColorChooser = getEditor(545,
						ChartTables.getColorIndex(seriesIndex), 546, -1);

			case 96:
				return fillColorChooser = getEditor(545,
						ChartTables.getColorIndex(seriesIndex), 546, -1);

			default:
				return super.getPage(resources);
		}
	}

	// Enables/disables components depending on whether automatic markers are 
	// being used or not

	protected void setup()
	{
		boolean enable = customRadio.isSelected();

		// all marker fields and labels
		setEnabledRecursive(markerPanel, enable);

		setEnabledRecursive(sizeControl, enable);
		setEnabledRecursive(styleControl, enable);
	}

	// Initializes controls (radio buttons and comboboxes) based on the marker 
	// settings of the currently selected series

	protected void populate() throws Throwable
	{
		// Automatic markers show the series defaults, not stored values, so switching to custom
		// starts from them.
		if (super.format.isMarkerAuto())
		{
			resetToDefaults();
			autoRadio.setSelected(true);
		}
		else
		{
			styleCombo.setSelectedIndex(super.format.getMarkerStyle());

			// display size in points
			sizeField.setText(Double.toString(
					(double) super.format.getMarkerSize() / 20.0));

			// custom colors
			borderColorChooser.selectIndex(super.format.getMarkerBorderColor());

			fillColorChooser.selectIndex(super.format.getMarkerFillColor());

			customRadio.setSelected(true);
		}
	}

	// Locate the custom controls added with createComponent()

	protected void relayout()
	{
		super.relayout();

		sizeControl = getCustomPanel(16);
		styleControl = getCustomPanel(8);

		markerPanel = getPanel(12);
		autoRadio = getRadioButton(89);
		customRadio = getRadioButton(90);
		styleCombo = getComboBox(94);
		sizeField = getTextField(92);
		borderColorChooser = getEditorAt(95);
		fillColorChooser = getEditorAt(96);

		super.builder.setItems(styleCombo, 101);
	}

	// Commits the control settings to the selected series' marker settings
	// Any changes made to marker settings causes automatic markers to be
	// disabled.

	protected void apply() throws Throwable
	{
		// Tracks which field is being parsed so an invalid entry names the right message.
		int resourceId = 0;
		try
		{
			resourceId = 51;
			// store size in twentieths of a point
			super.format.setMarkerSize((int) (0.5 + 20.0 * parseField(sizeField)));
		}
		catch (F1Exception except)
		{
			setSelected(resourceId);
		}

		// Style, colors and the auto flag are still saved after a size error, since the catch does
		// not return.
		super.format.setMarkerStyle((short) styleCombo.getSelectedIndex());

		// custom colors
		super.format.setMarkerBorderColor(borderColorChooser.getSelectedPaletteIndex());

		super.format.setMarkerFillColor(fillColorChooser.getSelectedPaletteIndex());

		super.format.setMarkerAuto(autoRadio.isSelected());
	}

	// Sets all controls to their default values
	
	private void resetToDefaults()
	{
		// A default size of 5.0 points, stored later as 100.
		sizeField.setText(Double.toString(5.0));

		// change the selection on the marker style combo box

		styleCombo.setSelectedIndex(ChartTables.getMarkerType(seriesIndex));

		// custom colors

		fillColorChooser.selectIndex(ChartTables.getMarkerIndex(seriesIndex));

		// The border chooser is set from the series fill index and the fill chooser from the
		// marker index.
		borderColorChooser.selectIndex(ChartTables.getFillIndex(seriesIndex));
	}
}
