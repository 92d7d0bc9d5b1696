/*
 * Tab page where the user picks a predefined chart format by category and sees it applied to a
 * separate preview chart that shares the main chart's data source. relayout binds the category
 * list and creates one grid per list entry, all stacked in the same cell with only the first
 * shown; changing the list selection swaps the visible grid. Grid clicks and list changes call
 * updatePreview, which sets the grid's format code on the preview model. apply copies that code to
 * the real chart model.
 */
package com.f1j.swing.chart.wizard;

import com.elrevia.chart.ChartModel;
import com.f1j.swing.Dialog;
import com.f1j.swing.JChart;
import com.f1j.swing.GridBagHelper;
import com.menu.swing.tools.TabbedDialog;
import com.menu.swing.tools.SortableList;
import com.elrevia.util.F1Exception;
import com.elrevia.util.StyleRecordReader;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;

class ChartFormatPage extends ChartWizardPageBase {

	private SortableList pageList;
	private JChart chart2;
	private ChartModel chartModel2;
	private JLabel titleLabel;
	private JPanel gridPanel;
	private ChartFormatGrid[] formatGrids;
	private ChartFormatGrid selectedGrid;
	
	ChartFormatPage(ChartWizardDialogBase d) {
		super(d,120);
		createPreview();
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
		// Id 212 places the preview chart and 213 the fallback label in the page layout; other ids
		// go to the base class.
		switch (controlSpec.fontIndex) {
			case 212:
				return chart2;
			case 213:
				return titleLabel;
			default:
				return super.getPage(controlSpec);
		}
	}

	private void createPreview() {
		chart2 = createChart();
		chartModel2 = (ChartModel)chart2.getChartModel();
		titleLabel = createLabel(122,chart2);
	}
	
	private void createGrids() {
		int size = pageList.getCount();
		GridBagHelper helper = new GridBagHelper();
		formatGrids = new ChartFormatGrid[size];
		for (int x = 0; x < size; x++) {
			ChartFormatGrid grid = new ChartFormatGrid(this,x);
			// Grid x handles category x, and only grid 0 is shown, which also builds its buttons
			// so that populate can select its default.
			if (x == 0) selectedGrid = grid;
			grid.setVisible((x == 0));
			formatGrids[x] = grid;
			helper.addToGridCell(this,gridPanel,grid,0,0);
		}
	}
	
	protected JComponent getFocusComponent() {
		return pageList.getList();
	}

	protected void populate() throws Throwable {
		// reset the list
		pageList.setSelectedIndex(0);
		
		// reset the grid
		selectedGrid.selectDefault();

		// update the preview
		updatePreview();
	}
	
	protected void relayout() {
		super.relayout();
		pageList = getList(210);
		gridPanel = getPanel(211);

		// bind components to data
		super.builder.setItems(pageList,121);
		
		// create format grids
		createGrids();
	}

	protected void apply() throws Throwable {
		// The format is applied only from the current tab and only while the preview chart is
		// visible, that is, when the preview model accepted the last code.
		if (((TabbedDialog)dialog).isCurrent(this) &&
		chart2.isVisible()) {
			super.chartModel.setChartWizardFormat(selectedGrid.getFormatCode());
		}
	}


	void updatePreview() {
		try {
			chartModel2.setChartWizardFormat(selectedGrid.getFormatCode());
			// On success the chart replaces the label only if it is not already shown; when the
			// preview model rejects the code, the label is shown instead.
			if (chart2.isVisible()) return;
			titleLabel.setVisible(false);
			chart2.setVisible(true);
			validateIfNeeded();
		} catch (F1Exception e) {
			if (chart2.isVisible()) {
				titleLabel.setVisible(true);
				chart2.setVisible(false);
				validateIfNeeded();
			}
		}
	}
	
	public void valueChanged(ListSelectionEvent evt) {
		int index = pageList.getSelectedIndex();
		// The list index is used directly as the category, so grid index and category must stay
		// equal.
		if (selectedGrid.getCategory() != index) {
			selectedGrid.setVisible(false);
			selectedGrid = formatGrids[index];
			selectedGrid.setVisible(true);
			selectedGrid.selectDefault();
			updatePreview();
			validateIfNeeded();
		}
	}
}
