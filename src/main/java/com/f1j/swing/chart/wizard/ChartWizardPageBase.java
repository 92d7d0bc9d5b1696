package com.f1j.swing.chart.wizard;

import com.elrevia.chart.ChartModel;
import com.elrevia.chart.Constants;
import com.f1j.swing.JChart;
import com.menu.swing.tools.AbstractDialogPanel;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Format;
import com.elrevia.util.Obj;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

abstract class ChartWizardPageBase extends AbstractDialogPanel implements Constants {

	JChart chart;
	ChartModel chartModel;

	/**
	 * Constructor - Create a base wizard page object
	 * @param d the dialog for this page
	 * @param titleId the resource id used for both the tag and the title of this page
	 */
	ChartWizardPageBase(ChartWizardDialogBase d,int titleId) {
		this(d,titleId,titleId);
	}

	ChartWizardPageBase(ChartWizardDialogBase d,int tagId,int titleId) {
		super(d);
		createBuilder(tagId,titleId);
		chartModel = d.chartModel;
		chart = d.chart;
	}

	/**
	 * Explicit validation is needed only before Java 2, where visibility changes do not trigger
	 * layout.
	 */
	void validateIfNeeded() {
		if (!Obj.isJava2orBetter()) {
			validate();
		}
	}

	/**
	 * The label takes the chart's preferred size and colours so swapping it for the chart keeps
	 * the layout and look.
	 */
	JLabel createLabel(int id,JChart c) {
		JLabel label = new JLabel(getString(id));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setPreferredSize(c.getPreferredSize());

		// make opaque and so the background and border are visible
		label.setOpaque(true);

		// set the color of the label from the chart's format
		Format format = c.getChartModel().getChartFormat();
		Color fg = new Color(format.getPatternFG());
		Color line = new Color(format.getLineColor());
		label.setBackground(fg);
		label.setBorder(BorderFactory.createLineBorder(line));

		// hide by default
		label.setVisible(false);
		return label;
	}

	JChart createChart() {
		try {
			JChart c = new JChart();
			c.getChartModel().setDataSource(chartModel.getDataSource());
			// Size scales with screen resolution: at 96 dpi, 96*400/100 = 384 by 96*150/100 = 144
			// pixels.
			int resolution = getToolkit().getScreenResolution();
			c.setPreferredSize(new Dimension(resolution * 400 / 100,resolution * 150 / 100));
			c.setViewScale(50);
			c.setAllowSelections(false);
			return c;
		} catch (F1Exception e) {
			// On failure this returns null, and callers that then call getChartModel would fail.
			return null;
		}
	}

	public boolean canClose() {
		return true;
	}

	protected void release() {
		super.release();
		chart = null;
		chartModel = null;
	}
}
