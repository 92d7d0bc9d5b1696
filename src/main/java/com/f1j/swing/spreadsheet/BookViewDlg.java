/*
 * Shows and edits book view settings. populate reads the model's WorkbookSheets object into a
 * combo box and four check boxes, and apply writes the same controls back to it. The combo box
 * index and the scale value are the same number in both directions.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.WorkbookSheets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

class BookViewDlg extends BasePanel {

    private JComboBox viewCombo;
    private JCheckBox showFormulaBar;
    private JCheckBox showTabBar;
    private JCheckBox showHeadings;
    private JCheckBox showScrollBars;

    BookViewDlg(PanelOwner panel) {
        super(panel, 495);
    }

    @Override
    protected void populate() throws Throwable {
        WorkbookSheets bv = bookModel.getBookViewInfo();
        // setSelectedIndex rejects an index at or past the item count, so the stored scale must be
        // below the number of combo entries.
        viewCombo.setSelectedIndex(bv.getScale());
        showFormulaBar.setSelected(bv.isLocked());
        showTabBar.setSelected(bv.isHidden());
        showHeadings.setSelected(bv.isExpanded());
        showScrollBars.setSelected(bv.isShowScrollBars());
    }

    protected void relayout() {
        super.relayout();
        viewCombo = getComboBox(487);
        showFormulaBar = getCheckBox(489);
        showTabBar = getCheckBox(490);
        showHeadings = getCheckBox(491);
        showScrollBars = getCheckBox(492);
        // Lets up to 20 entries show in the drop-down without scrolling.
        viewCombo.setMaximumRowCount(20);
    }

    @Override
    protected void apply() throws Throwable {
        WorkbookSheets bookView = bookModel.getBookViewInfo();
        // Cast to short for setScale; the index round-trips with populate.
        bookView.setScale((short) viewCombo.getSelectedIndex());
        bookView.setLocked(showFormulaBar.isSelected());
        bookView.setHidden(showTabBar.isSelected());
        bookView.setExpanded(showHeadings.isSelected());
        bookView.setShowScrollBars(showScrollBars.isSelected());
    }
}
