package com.f1j.swing.chart.wizard;

import com.f1j.swing.JChart;
import com.menu.swing.tools.TabbedDialog;
import com.elrevia.chart.ChartModel;
import com.elrevia.chart.Constants;
import com.grid.mvc.Command;
import com.f1j.stdgui.Resources;
import com.elrevia.util.F1Exception;

import java.awt.event.WindowEvent;

abstract class ChartWizardDialogBase extends TabbedDialog implements Constants {

	JChart chart;
	ChartModel chartModel;

	public ChartWizardDialogBase(JChart c, boolean modal,int titleId) {
		// The same title id is passed for both the tag and the title of the dialog.
		super(c,c.getAdapter(),Resources.forGroup(c.getAdapter().getGroup()),modal,209,titleId,titleId);
		chart = c;
		chartModel = chart.getChartModel();
	}

	/**
	 * createUndoEdit - create an undoable edit for this dialog. The default implementation
	 * creates a Command with the title of the dialog. Override this method if you want
	 * different behavior.
	 *
	 * @see #getTitle
	 */
	protected Command createPageData() throws F1Exception {
		return chartModel.createUndoableEdit(getTitle());
	}

	public void windowClosed(WindowEvent evt) {
		super.windowClosed(evt);
		// References are cleared on close so the dialog no longer holds the chart or its model
		// after it is gone.
		chart = null;
		chartModel = null;
	}

	public void windowOpened(WindowEvent evt) {
		super.windowOpened(evt);
		// Check for disposed chart - closes dialog
		if (chart.isDestroyed()) {
			dispose();
		}
	}
}
