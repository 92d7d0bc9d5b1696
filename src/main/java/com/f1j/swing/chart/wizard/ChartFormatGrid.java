/*
 * Shows one category of predefined chart formats as a grid of mutually exclusive toggle buttons,
 * three per row, and turns the chosen button into a chart wizard format code. Buttons are built
 * lazily on the first call to setVisible(true), so the grid must be shown before selectDefault or
 * a selection lookup touches the button array. A click records the new index and asks the owning
 * page to refresh its preview. The page then reads the result back through getFormatCode.
 */
package com.f1j.swing.chart.wizard;

import com.elrevia.chart.Constants;
import com.f1j.swing.Dialog;
import com.f1j.swing.GridBagHelper;
import com.menu.swing.tools.ImageLoader;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Panel of toggle buttons showing the chart formats of one category.
 */

class ChartFormatGrid extends JPanel implements Constants, ActionListener {

	private ChartFormatPage parentPage;
	private JToggleButton buttons[];
	private int category;
	/**
	 * Index of the chosen button, or -1 when none; it is set by setSelection and by clicks, and
	 * read by getFormatCode.
	 */
	private int selected;
	private boolean built;

	/**
	 * Icon resource ids, one row per category; each row's length matches the button count that
	 * buildButtons picks for that category, six or four.
	 */
	private static final int formatIds[][] = {
			{123,124,125,126,127,128},
			{129,130,131,132,133,134},
			{135,136,137,138,139,140},
			{141,142,143,144,145,146},
			{147,148,149,150,151,152},
			{153,154,155,156},
			{157,158,159,160},
			{161,162,163,164},
			{165,166,167,168,169,170},
			{171,172,173,174},
			{175,176,177,178}
	};
	
	ChartFormatGrid(ChartFormatPage panel,int format) {
		super();
		parentPage = panel;
		category = format;
		selected = -1;
	}

	public void actionPerformed(ActionEvent evt) {
		int x = getSelectedIndex();
		// The preview is refreshed only when the index really changes, so re-clicking the already
		// selected button does nothing.
		if (selected != x) {
			selected = x;
			parentPage.updatePreview();
		}
	}
	
	private void buildButtons() {
		int size = 0;
		// Categories outside 0 to 10 keep size 0 and produce an empty grid.
		switch (category) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 8:
				size = 6;
				break;
			case 5:
			case 6:
			case 7:
			case 9:
			case 10:
				size = 4;
				break;
		}

		buttons = new JToggleButton[size];
		Insets zero = new Insets(0,0,0,0);
		ButtonGroup group = new ButtonGroup();
		GridBagHelper helper = new GridBagHelper();
		
		for (int x = 0; x < size; x++) {
			ImageIcon icon = ImageLoader.loadIcon(((Dialog)parentPage.dialog).resources,formatIds[category][x]);
			JToggleButton button = new JToggleButton(icon);
			button.setMargin(zero);
			buttons[x] = button;
			group.add(button);
			// Three buttons per row: button 4 lands at row 1, column 1, and button 5 at row 1,
			// column 2.
			int row = x / 3;
			int column = x % 3;
			helper.addToGrid(this,this,button,row,column,1,1,row * 10,column * 10,0,0,zero,0,18);
		}
	}

	int getCategory() {
		return category;
	}
	
	private int getSelectedIndex() {
		for (int x = 0; x < buttons.length; x++) {
			if (buttons[x].isSelected()) {
				return x;
			}
		}
		return -1;
	}

	// maps the category and the selected button to a chart wizard format code
	int getFormatCode() {
		// Each category has its own table; a selection with no entry, such as -1, falls through to
		// the final return and yields the selection index itself.
		switch (category) {
			case 0:
				switch (selected) {
					case 0: return 786432;
					case 1: return 786688;
					case 2: return 786944;
					case 3: return 787456;
					case 4: return 787712;
					case 5: return 787968;
				}
				break;
			case 1:
				switch (selected) {
					case 0: return 790529;
					case 1: return 790785;
					case 2: return 791041;
					case 3: return 791553;
					case 4: return 786433;
					case 5: return 798721;
				}
				break;
			case 2:
				switch (selected) {
					case 0: return 788482;
					case 1: return 788738;
					case 2: return 788994;
					case 3: return 789506;
					case 4: return 789762;
					case 5: return 790018;
				}
				break;
			case 3:
				switch (selected) {
					case 0: return 786435;
					case 1: return 786691;
					case 2: return 786947;
					case 3: return 787459;
					case 4: return 787715;
					case 5: return 787971;
				}
				break;
			case 4:
				switch (selected) {
					case 0: return 786436;
					case 1: return 786692;
					case 2: return 786948;
					case 3: return 787460;
					case 4: return 787716;
					case 5: return 787972;
				}
				break;
			case 5:
				switch (selected) {
					case 0: return 786437;
					case 1: return 802821;
					case 2: return 787461;
					case 3: return 803845;
				}
				break;
			case 6:
				switch (selected) {
					case 0: return 1048582;
					case 1: return 1081350;
					case 2: return 1049606;
					case 3: return 1082374;
				}
				break;
			case 7:
				switch (selected) {
					case 0: return 1048583;
					case 1: return 1081351;
					case 2: return 1049607;
					case 3: return 1082375;
				}
				break;
			case 8:
				switch (selected) {
					case 0: return 851976;
					case 1: return 983048;
					case 2: return 786440;
					case 3: return 917512;
					case 4: return 991240;
					case 5: return 925704;
				}
				break;
			case 9:
				switch (selected) {
					case 0: return 786441;
					case 1: return 917513;
					case 2: return 787465;
					case 3: return 918537;
				}
				break;
			case 10:
				switch (selected) {
					case 0: return 2953217;
					case 1: return 7147521;
					case 2: return 11341825;
					case 3: return 15536129;
				}
				break;
		}

		return selected;
	}

	void selectDefault() {
		int index = 0;
		// Only category 10 picks its default from the data source's series count: 3 series select
		// button 0, 4 select button 1, 5 select button 3, and any other count keeps button 0.
		if (category == 10) {
			int type = ((ChartWizardPageBase)parentPage).chartModel.getDataSource().getSeriesCount();
			switch (type) {
				case 3:
					index = 0;
					break;
				case 4:
					index = 1;
					break;
				case 5:
					index = 3;
					break;
			}
		}
		setSelection(index);
	}
	
	private void setSelection(int index) {
		// An index past the last button, or an empty grid, clears the selection to -1 instead of
		// selecting anything.
		if (buttons.length > 0 && index < buttons.length) {
			buttons[selected = index].setSelected(true);
		} else {
			selected = -1;
		}
	}
	
	public void setVisible(boolean b) {
		// Buttons are built once, on the first show; the built flag stops later shows from adding
		// a second set.
		if (b && !built) {
			buildButtons();
			built = true;
		}

		// super.setVisible is called only when the visibility actually changes.
		if (isVisible() != b) {
			super.setVisible(b);
		}
	}
}
