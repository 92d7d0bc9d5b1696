/*
 * Tab page listing the chart model's custom-defined formats; it previews the selected one on a
 * private chart and shows its description. populate opens a custom-format session on the main
 * model and then fills the list, selecting the first entry; release closes that session. apply
 * sets the selected format on the main model only when this page is the current tab.
 */
package com.f1j.swing.chart.wizard;

import com.elrevia.chart.ChartModel;
import com.f1j.swing.Dialog;
import com.f1j.swing.JChart;
import com.menu.swing.tools.TabbedDialog;
import com.menu.swing.tools.ScrollableTextArea;
import com.menu.swing.tools.SortableList;
import com.elrevia.util.F1Exception;
import com.elrevia.util.StyleRecordReader;

import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;

class CustomFormatPage extends ChartWizardPageBase {

	private SortableList formatList;
	private ScrollableTextArea descriptionArea;
	private JChart chart3;
	private ChartModel chartModelThree;
	/**
	 * Last list index shown in the preview; it is -1 until the first selection, so the first event
	 * always refreshes.
	 */
	private int selectedIndex = -1;
	/**
	 * True only after startCustomDefinedFormatSession has returned normally, which decides whether
	 * release ends the session.
	 */
	private boolean sessionStarted = false;
	
	CustomFormatPage(ChartWizardDialogBase d) {
		super(d,181);
		chart3 = createChart();
		chartModelThree = (ChartModel)chart3.getChartModel();
	}

	protected void setup() {
		super.setup();
		dialog.getActionButton().setEnabled(true);
	}
	
	/**
	 * getComponent - return the component associated with the given QID
	 * @param	controlSpec contains the QID of the component to return
	 * 
	 * @return the component
	 */
	public JComponent getPage(StyleRecordReader controlSpec) {
		switch (controlSpec.fontIndex) {
			case 212:
				return chart3;
			default:
				return super.getPage(controlSpec);
		}
	}

	private void loadFormatNames() {
		try {
			// If the count or any name lookup throws, the list keeps its previous items and
			// nothing is selected.
			int count = super.chartModel.getCustomDefinedFormatCount();
			Vector v = new Vector(count);
			for (int i = 0; i < count; i++) {
				v.addElement(super.chartModel.getCustomDefinedFormatName(i));
			}
			formatList.setItems(v);
			formatList.setSelectedIndex(0);
		} catch (F1Exception e) {
			// do nothing
		}
	}

	protected JComponent getFocusComponent() {
		return formatList.getList();
	}

	protected void populate() throws Throwable {
		startSession();
		loadFormatNames();
	}
	
	protected void relayout() {
		super.relayout();
		formatList = getList(210);
		descriptionArea = getPair(220);
		descriptionArea.setEnabled(false);
		descriptionArea.getTextArea().setWrapStyleWord(true);
	}

	protected void apply() throws Throwable {
		if (((TabbedDialog)dialog).isCurrent(this)) {
			super.chartModel.setCustomDefinedFormat(formatList.getSelectedIndex());
		}
	}

	private void startSession() {
		try {
			super.chartModel.startCustomDefinedFormatSession();
			sessionStarted = true;
		} catch (Throwable e) {
			// The session could not be started - disable this page and show the first one
			TabbedDialog base = (TabbedDialog)dialog;
			// Without a session the page is disabled and tab 0 is shown; sessionStarted stays
			// false.
			base.setTabEnabled(this,false);
			base.getTabs().setSelectedIndex(0);
		}
	}

	private void showSelectedFormat() {
		try {
			int index = formatList.getSelectedIndex();
			// With no selection the preview model is reset by initChart and the description text
			// is left as it was.
			if (index >= 0) {
				chartModelThree.setCustomDefinedFormat(index);
				descriptionArea.setText(chartModelThree.getCustomDefinedFormatDescription(index));
			} else {
				chartModelThree.initChart();
			}
		} catch (F1Exception e) {
			// do nothing
		}
	}
	
	public void valueChanged(ListSelectionEvent evt) {
		int index = formatList.getSelectedIndex();
		// Repeated events for the same index are ignored, so the preview is rebuilt only on a real
		// change.
		if (selectedIndex != index) {
			selectedIndex = index;
			showSelectedFormat();
			super.valueChanged(evt);
		}
	}

	protected void release() {
		// The session is ended only if it was started, since a failed start deactivates the page.
		if (sessionStarted) {
			super.chartModel.endCustomDefinedFormatSession();
			sessionStarted = false;
		}
		super.release();
	}
}
