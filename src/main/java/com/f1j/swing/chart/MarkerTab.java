package com.f1j.swing.chart;

import com.elrevia.chart.SeriesDefaults;
import com.menu.swing.tools.ColorChooser;
import com.menu.swing.tools.GroupPanel;
import com.menu.swing.tools.PropertyPanel;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ResourceItem;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

// Property tab for customizing markers

class MarkerTab extends ChartPropertyTab
{
	// marker components
	private JRadioButton autoRadio;
	private JRadioButton customRadio;
	private JComboBox styleCombo;
	private JTextField sizeField;
	private ColorChooser borderColorChooser;
	private ColorChooser fillColorChooser;
	private GroupPanel sizeControl;
	private GroupPanel styleControl;
	private JPanel markerPanel;

	// index of the series we're showing marker defaults for
	private int seriesIndex;

	/**
	 * The series index picks the default color, marker type and fill used by this tab.
	 */
	MarkerTab(ChartPropertyDialog dialog, int seriesIndex)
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

		updateEnabledState();
		super.actionPerformed(event);
	}

	/**
	 * Both color choosers start on the series' default palette color, so a new custom marker
	 * matches the series.
	 */
	public JComponent createComponent(ResourceItem resources)
	{
		switch (resources.id)
		{
			case 95:
				return borderColorChooser = createColorChooser(545,
						SeriesDefaults.getColorIndex(seriesIndex), 546, -1);

			case 96:
				return fillColorChooser = createColorChooser(545,
						SeriesDefaults.getColorIndex(seriesIndex), 546, -1);

			default:
				return super.createComponent(resources);
		}
	}

	// Enables/disables components depending on whether automatic markers are 
	// being used or not

	protected void updateEnabledState()
	{
		boolean enable = customRadio.isSelected();

		// all marker fields and labels
		PropertyPanel.setAllEnabled(markerPanel, enable);

		PropertyPanel.setAllEnabled(sizeControl, enable);
		PropertyPanel.setAllEnabled(styleControl, enable);
	}

	// Initializes controls (radio buttons and comboboxes) based on the marker 
	// settings of the currently selected series

	protected void loadSettings() throws Throwable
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

	protected void initComponents()
	{
		super.initComponents();

		sizeControl = findGroupPanel(16);
		styleControl = findGroupPanel(8);

		markerPanel = findPanel(12);
		autoRadio = findRadioButton(89);
		customRadio = findRadioButton(90);
		styleCombo = findComboBox(94);
		sizeField = findTextField(92);
		borderColorChooser = findColorChooser(95);
		fillColorChooser = findColorChooser(96);

		super.builder.fillItems(styleCombo, 101);
	}

	// Commits the control settings to the selected series' marker settings
	// Any changes made to marker settings causes automatic markers to be
	// disabled.

	protected void saveSettings() throws Throwable
	{
		// Tracks which field is being parsed so an invalid entry names the right message.
		int resourceId = 0;
		try
		{
			resourceId = 51;
			// store size in twentieths of a point
			super.format.setMarkerSize((int) (0.5 + 20.0 * parseDouble(sizeField)));
		}
		catch (F1Exception except)
		{
			reportInvalid(resourceId);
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

		styleCombo.setSelectedIndex(SeriesDefaults.getMarkerType(seriesIndex));

		// custom colors

		fillColorChooser.selectIndex(SeriesDefaults.getMarkerIndex(seriesIndex));

		// The border chooser is set from the series fill index and the fill chooser from the
		// marker index.
		borderColorChooser.selectIndex(SeriesDefaults.getFillIndex(seriesIndex));
	}
}
