/*
 * Tab page that lists the chart model's user-defined formats, previews the selected one on a
 * private chart and lets the user add or delete formats. populate opens a user-format session and
 * loads the list. List changes go through valueChanged to showSelectedFormat, which swaps between
 * the preview chart and an empty-list label. Adding or deleting sets modified, which keeps the
 * action button enabled and makes apply save the formats; release ends the session when one was
 * started.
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

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;

class UserFormatPage extends ChartWizardPageBase {

	private SortableList formatList;
	private ScrollableTextArea descriptionArea;
	private JChart chart4;
	private ChartModel chartModel4;
	private JLabel emptyLabel;
	private JButton addButton;
	private JButton deleteButton;
	/**
	 * Set by a successful add or delete and cleared by apply after saving.
	 */
	private boolean modified;
	private int selectedIndex = -1;
	private boolean sessionStarted;
	
	
	UserFormatPage(ChartWizardDialogBase d) {
		super(d,179);
		createPreview();
	}

	public void actionPerformed(ActionEvent evt) {
		try {
			Object source = evt.getSource();
			if (source == addButton) {
				NewFormatDialog dialog = new NewFormatDialog(this);
				dialog.setVisible(true);
				// The dialog is created modal, so wasCanceled is checked after it closes; only a
				// confirmed add marks the page modified.
				if (!dialog.wasCanceled()) {
					modified = true;
					super.actionPerformed(evt);
				}
			} else if (source == deleteButton) {
				int index = formatList.getSelectedIndex();
				super.chartModel.deleteUserDefinedFormat(index);
				modified = true;
				// The previous entry is selected after a delete: deleting index 3 selects 2, and
				// deleting index 0 selects 0 again.
				loadFormats(Math.max(0,index - 1));
				updateButtons();
				super.actionPerformed(evt);
			}
		} catch (F1Exception e) {
			// do nothing
		}
	}
	
	protected void setup() {
		super.setup();
		dialog.getActionButton().setEnabled(modified || formatList.getSelectedIndex() > -1);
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
				return chart4;
			case 218:
				return emptyLabel;
			default:
				return super.getPage(controlSpec);
		}
	}

	private void createPreview() {
		chart4 = createChart();
		chartModel4 = (ChartModel)chart4.getChartModel();
		emptyLabel = createLabel(180,chart4);
	}
	
	protected void updateButtons() {
		// Both buttons are disabled while the chart reports isFirstWizard; delete also needs a
		// selection.
		boolean wizard = super.chart.isFirstWizard();
		addButton.setEnabled(!wizard);
		deleteButton.setEnabled(!wizard && formatList.getSelectedIndex() != -1);
	}

	void loadFormats(int index) {
		try {
			int count = super.chartModel.getUserDefinedFormatCount();
			Vector v = new Vector(count);
			for (int i = 0; i < count; i++) {
				v.addElement(super.chartModel.getUserDefinedFormatName(i));
			}
			formatList.setItems(v);
			// An out-of-range index or an empty list clears selectedIndex to -1 and refreshes the
			// preview, which with no selection swaps the chart for the empty label.
			if (count > 0 && index < count) {
				formatList.setSelectedIndex(index);
				formatList.ensureVisible(index);
			} else {
				selectedIndex = -1;
				showSelectedFormat();
			}
		} catch (F1Exception e) {
			// do nothing
		}
	}

	protected JComponent getFocusComponent() {
		return formatList.getList();
	}

	protected void populate() throws Throwable {
		startSession();
		loadFormats(0);
	}
	
	protected void relayout() {
		super.relayout();
		formatList = getList(210);
		addButton = getButton(214);
		deleteButton = getButton(215);
		descriptionArea = getPair(217);
		descriptionArea.setEnabled(false);
		descriptionArea.getTextArea().setWrapStyleWord(true);
	}

	protected void apply() throws Throwable {
		if (((TabbedDialog)dialog).isCurrent(this)) {
			int index = formatList.getSelectedIndex();
			// With nothing selected the current format is left as it is, but pending additions or
			// deletions are still saved below.
			if (index != -1) {
				super.chartModel.setUserDefinedFormat(index);
			}
		}
		if (modified) {
			modified = false;
			super.chartModel.saveUserDefinedFormats();
		}
	}

	private void startSession() {
		try {
			super.chartModel.startUserDefinedFormatSession();
			sessionStarted = true;
		} catch (Throwable e) {
			// The session could not be started - disable this page and show the first one
			TabbedDialog base = (TabbedDialog)dialog;
			base.setTabEnabled(this,false);
			base.getTabs().setSelectedIndex(0);
		}
	}

	private void showSelectedFormat() {
		try {
			int index = formatList.getSelectedIndex();
			if (index >= 0) {
				chartModel4.setUserDefinedFormat(index);
				descriptionArea.setText(chartModel4.getUserDefinedFormatDescription(index));
				if (!chart4.isVisible()) {
					emptyLabel.setVisible(false);
					chart4.setVisible(true);
					dialog.getActionButton().setEnabled(true);
					validateIfNeeded();

				}
			} else if (chart4.isVisible()) {
				emptyLabel.setVisible(true);
				chart4.setVisible(false);
				// With no selection the action button stays enabled only if there are unsaved
				// changes.
				dialog.getActionButton().setEnabled(modified);
				validateIfNeeded();
			}
		} catch (F1Exception e) {
			// do nothing
		}
	}
	
	public void valueChanged(ListSelectionEvent evt) {
		int index = formatList.getSelectedIndex();
		if (selectedIndex != index) {
			selectedIndex = index;
			showSelectedFormat();
			super.valueChanged(evt);
		}
	}

	protected void release() {
		// The session is ended only when startSession succeeded; on failure it deactivates
		// the page instead.
		if (sessionStarted) {
			// The flag is cleared before ending the session, so a second release does not end it
			// again.
			sessionStarted = false;
			super.chartModel.endUserDefinedFormatSession();
		}
		super.release();
	}
}
