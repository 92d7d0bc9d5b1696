/*
 * Base for floating sub-dialogs of a chart: it titles itself from one resource id, drops its chart
 * reference when the window closes, and disposes itself on opening if the chart is already
 * destroyed.
 */
package com.f1j.swing.chart.wizard;

import com.elrevia.chart.Constants;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.menu.swing.tools.FloatingDialog;

import java.awt.event.WindowEvent;

abstract class ChartSubDialogBase extends FloatingDialog implements Constants {

	private JChart chart;

	public ChartSubDialogBase(JChart c,boolean modal, int title) {
		super(c,c.getAdapter(),Resources.forGroup(c.getAdapter().getGroup()),modal,title,title);
		chart = c;
	}

	public void windowClosed(WindowEvent evt) {
		super.windowClosed(evt);
		chart = null;
	}

	public void windowOpened(WindowEvent evt) {
		super.windowOpened(evt);
		// Check for disposed chart - closes dialog
		if (chart.isDestroyed()) {
			dispose();
		}
	}
}
