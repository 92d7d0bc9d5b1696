package com.f1j.spreadsheet;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.F1Exception;
import com.elrevia.util.HttpPostChannel;
import com.elrevia.util.Obj;
import com.elrevia.util.ResettableCharBuffer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The standard implementation of the BookModel interface.
 */
public class BookModelImpl extends Obj implements BookModel {
  /**
   * The <code>View</code> object associated with this book model.
   */
  transient View view;

  /**
   * The <code>ViewState</code> object associated with this book model.
   */
  transient ViewState editor;

  transient String fileName;

  /** Reusable buffer for building reference text.
    */
  transient ResettableCharBuffer textBuffer =
    new ResettableCharBuffer();

  transient CellRange selection =
    new CellRange();

  /**
   * Sets the "Scale to Fit" value for the page setup of the active sheet.
   *
   * @param value True to scale to fit the page.
   */
  public void setPrintScaleFitToPage(boolean value) {
    // Every public method here takes the lock and releases it in a finally block, so an exception
    // from the sheet or view cannot leave the lock held.
    getLock();
    try {
      ((SheetImpl)view.getSheet()).getPageSetup().setScaleFitToPage(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the "Scale to Fit" value for the page setup of the active sheet.
   *
   * @param value The scale-to-fit number of pages vertically.
   * @exception F1Exception
   */
  public void setPrintScaleFitVPages(int value) throws F1Exception {
    // Only values below 1 are rejected, with code 2. No upper bound is applied here.
    if (value < 1)
      throw new F1Exception((short) 2);
    getLock();
    try {
      ((SheetImpl)view.getSheet()).getPageSetup().setScaleFitVPages(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the "Start Page Number" for the page setup of the active sheet.
   *
   * @param value The start page number.
   * @exception F1Exception
   */
  public void setPrintStartPageNumber(int value) throws F1Exception {
    getLock();
    try {
      ((SheetImpl)view.getSheet()).getPageSetup().setStartPageNumber(value);
    } finally {
      releaseLock();
    }
  }

  public void setPrintTitles() throws F1Exception {
    getLock();
    try {
      // textBuffer is a shared field, so it is cleared on every call and only touched while the
      // lock is held. If no range qualifies, the empty text is still passed on to the String
      // overload.
      textBuffer.clear();
      CharBuffer refText = textBuffer;
      for (int i = 0; i < view.getSelectionModel().getRangeCount(); i++) {
        CellRange rgn = view.getSelectionModel().getRange(i);
        boolean repCols = rgn.isFullColumns();
        boolean repRows = rgn.isFullRows();
        // For two booleans, (a || b) && (a != b) is the same as a != b. A range qualifies only if
        // it spans whole columns or whole rows, but not both. A whole-sheet range, which is both,
        // adds nothing.
        if ((repCols || repRows) && (repCols != repRows)) {
          // The comma goes only between entries, never before the first or after the last.
          if (refText.count > 0) {
            refText.append3(',');
          }
          int c1 = rgn.firstCol;
          int r1 = rgn.firstRow;
          refText.append3('$');
          ColumnLabelWriter.appendColumnLabel(r1, refText);
          refText.append3('$');
            refText.endUpdate(c1 + 1);
          refText.append3(':');
          int c2 = rgn.lastCol;
          int r2 = rgn.lastRow;
          refText.append3('$');
            ColumnLabelWriter.appendColumnLabel(r2, refText);
          refText.append3('$');
            refText.endUpdate(c2 + 1);
        }
      }
      // This overload takes the lock again while this method still holds it.
      setPrintTitles(refText.toString());
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the print titles, specified by repeated rows or repeated columns.
   *
   * @param rgnString The region for the titles.
   * @exception F1Exception
   */
  public void setPrintTitles(String rgnString) throws F1Exception {
    getLock();
    try {
      ((BookImpl)view.getBook()).setPrintTitlesFormula(
        (SheetImpl)view.getSheet(),
        rgnString,
        getBook().getGroup().getParseContext(0x20000000));
    } finally {
      releaseLock();
    }
  }

  /**
   * Same as setPrintTitles(String), but the region text is parsed with the local parse context.
   */
  public void setPrintTitlesLocal(String rgnString) throws F1Exception {
    getLock();
    try {
      ((BookImpl)view.getBook()).setPrintTitlesFormula(
        (SheetImpl)view.getSheet(),
        rgnString,
        getBook().getGroup().getLocalParseContext());
    } finally {
      releaseLock();
    }
  }    

  /**
   * Sets the "Top Margin" for the page setup of the active sheet.
   *
   * @param value The top margin.
   */
  public void setPrintTopMargin(double value) {
    getLock();
    try {
      ((SheetImpl)view.getSheet()).getPageSetup().setTopMargin(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the "Center Vertically" for the page setup of the active sheet.
   *
   * @param value True to center vertically, false otherwise.
   */
  public void setPrintVCenter(boolean value) {
    getLock();
    try {
      ((SheetImpl)view.getSheet()).getPageSetup().setVCenter(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the repaint flag for the view associated with this book model.
   *
   * @param repaint True to enable repaint, false to disable.
   */
  public void setRepaint(boolean repaint) {
    getLock();
    try {
      view.setRepaintEnabled(repaint);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row of the active cell.
   * If the argument is -1, selects all rows of the columns in the
   * first selected range.
   *
   * @param row The row number, from 0-1073741823 or -1.
   * @exception F1Exception
   */
  public void setRow(int row) throws F1Exception {
    getLock();
    try {
      // The selection is checked first, because the -1 branch reads range 0 of the selection
      // model.
      checkSelection();
      if (row == -1) {
        // first selected range
        CellRange rgn = view.getSelectionModel().getRange(0);
        setSelectionAndScroll(
          0,
          rgn.firstRow,
          0x3fffffff, rgn.lastRow,
          0, rgn.firstRow,
          true);
        return;
      }
      // The -1 case has already returned, so any other negative value is rejected here. 0x3fffffff
      // is 1073741823, the highest row index accepted throughout this class.
      if ((row < 0) || (row > 0x3fffffff))
        throw new F1Exception((short) 7);
      // Only the row changes; the active column is kept.
      int col = getActiveCol();
      setActiveCell(row, col);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row headers of the active sheet to selected.
   *
   * @param value True to select the headers, false to unselect.
   */
  public void setRowHeaderSelected(boolean value) {
    getLock();
    try {
      view.getSelectionModel().setRowHeaderSelected(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row height for the row indicated.
   *
   * @param row The row number.
   * @param twips The new height, in twips.
   * @exception F1Exception
   */
  public void setRowHeight(int row, int twips) throws F1Exception {
    setRowHeight(row, row, twips, false, false);
  }

  /**
   * Sets the row heights for the rows indicated, by specifying the first
   * row, last row and height.
   *
   * @param r1 The first row number.
   * @param r2 The last row number.
   * @param twips The new height, in twips.
   * @param autoHeight Turn automatic height on or off.
   * @param setHeight The set-height flag.
   * @exception F1Exception
   */
  public void setRowHeight(int r1, int r2,
    int twips, boolean autoHeight, boolean setHeight) 
    throws F1Exception {
    // With r1 <= r2 enforced, checking r1 >= 0 and r2 <= 0x3fffffff bounds both ends. For example,
    // r1 = 5 and r2 = 3 fails on the third test. This file uses code 7 for out-of-range cell
    // coordinates.
    if ((r1 < 0) || (r2 > 0x3fffffff) || (r1 > r2))
      throw new F1Exception((short) 7);
    getLock();
    try {
      editor.getCellWriter().setRowHeight(r1, r2,
        twips, autoHeight,
        setHeight);
    } finally {
      releaseLock();
    }
  }

  /**
   * Auto-fit rows (based on cell data).
   *
   * @param r1 The first row.
   * @param c1 The first column.
   * @param r2 The last row.
   * @param c2 The last column.
   * @param padded Pad the height.
   * @exception F1Exception
   */
  public void setRowHeightAuto(int r1, int c1, int r2, int c2, boolean padded)
    throws F1Exception {
    getLock();
    try {
      BookImpl book = (BookImpl)view.getBook();
      // The auto-fitting flag is set on the book before the fit and is not cleared in this method.
      book.setAutoFitting(true);
      view.autoFitRowHeights(r1, c1, r2, c2, padded, false);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row height for the row indicated, to "automatic" height.
   * 
   * @param row The affected row.
   * @param autoHeight To turn the setting on or off.
   * @exception F1Exception
   */
  public void setRowHeightAutomatic(int row, boolean autoHeight) throws F1Exception {
    setRowHeight(row, row, -1, false, autoHeight);
  }

  /**
   * Sets the row(s) to hidden.
   *
   * @param r1 First row to hide.
   * @param r2 Last row to hide.
   * @param hidden True to hide.
   * @exception F1Exception
   */
  public void setRowHidden(int r1, int r2, boolean hidden) throws F1Exception {
    if ((r1 < 0) || (r2 > 0x3fffffff) || (r1 > r2))
      throw new F1Exception((short) 7);
    getLock();
    try {
      editor.getCellWriter().setRowHidden(r1, r2, hidden);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row to hidden.
   *
   * @param row The affected row.
   * @param hidden True to hide.
   * @exception F1Exception
   */
  public void setRowHidden(int row, boolean hidden) throws F1Exception {
    setRowHidden(row, row, hidden);
  }

  /**
   * Sets the row cell reference view mode to the given value.
   *
   * @param rowMode The mode for row cell references.
   */
  public void setRowMode(boolean rowMode) {
    getLock();
    try {
      view.getViewInfoLazy().setRowMode(rowMode);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row outline(s) to the level specified.
   *
   * @param r1 The starting row.
   * @param r2 The ending row.
   * @param level The level to set.
   * @param collapsed The collapsed flag; allows negative levels.
   * @exception F1Exception
   */
  public void setRowOutlineLevel(int r1, int r2, int level, boolean collapsed) throws F1Exception {
    if ((r1 < 0) || (r2 > 0x3fffffff) || (r1 > r2))
      throw new F1Exception((short) 7);
    // Levels run from 0 to 7, or from -7 to 7 when collapsed is true. Level -1 without collapsed,
    // or 8 in either mode, gives code 2, which this file uses for invalid argument values.
    if ((level > 7) || (level < (collapsed ? -7 : 0)))
      throw new F1Exception((short) 2);
    getLock();
    try {
      view.getSheet().setRowOutlineLevel(r1, r2, level, collapsed);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the "summary rows before details" parameter for the active sheet.
   *
   * @param summaryBelow The summary-before-detail setting.
   */
  public void setRowSummaryBeforeDetail(boolean summaryBelow) {
    getLock();
    try {
      ((SheetImpl)view.getSheet()).setSummaryBeforeDetail(summaryBelow);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the text of the row header buttons.
   *
   * @param row The row number.
   * @param text The row text.
   * @exception F1Exception
   */
  public void setRowText(int row, String text) throws F1Exception {
    if ((row < 0) || (row > 0x3fffffff))
      throw new F1Exception((short) 7);
    // A null text is accepted and passed through. Any non-null text longer than 255 characters
    // (0xff) gives code 25.
    if (text != null && text.length() > 0xff)
      throw new F1Exception((short) 25);
    getLock();
    try {
      editor.getCellWriter().setRowText(row, text);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the scroll to last row and column setting to the given value.
   *
   * @param value The boolean value for the "scroll to last row and column" setting.
   */
  public void setScrollToLastRC(boolean value) {
    getLock();
    try {
      view.getBookState().setScrollToLastRC(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the ending column of the active cell range.
   * 
   * @param col The cell column number.
   * @exception F1Exception
   */
  public void setSelEndCol(int col) throws F1Exception {
    // 0x7fff is 32767, the highest column index accepted throughout this class.
    if ((col < 0x0) || (col > 0x7fff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      checkSingleSelection();
      CellRange rgn = view.getSelectionModel().getRange(0);
      // keep the range ordered
      int x1 = rgn.firstRow;
      if (x1 > col) x1 = col;
      setSelection(
        rgn.firstCol, x1,
        rgn.lastCol, col);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the ending row number of the active cell range.
   *
   * @param row The cell row number, from 0-1073741823.
   * @exception F1Exception
   */
  public void setSelEndRow(int row) throws F1Exception {
    if ((row < 0x0) || (row > 0x3fffffff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      checkSingleSelection();
      CellRange rgn = view.getSelectionModel().getRange(0);
      // keep the range ordered
      int y1 = rgn.firstCol;
      if (y1 > row) y1 = row;
      setSelection(
        y1, rgn.firstRow,
        row, rgn.lastRow);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the beginning column of the active cell range.
   *
   * @param col The cell column number, from 0-32767.
   * @exception F1Exception
   */
  public void setSelStartCol(int col) throws F1Exception {
    if ((col < 0x0) || (col > 0x7fff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      checkSingleSelection();
      CellRange rgn = view.getSelectionModel().getRange(0);
      // keep the range ordered
      int y2 = rgn.lastRow;
      if (y2 < col) y2 = col;
      setSelection(
        rgn.firstCol, col,
        rgn.lastCol, y2);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the beginning row of the active cell range.
   *
   * @param row The cell row number, from 0-1073741823.
   * @exception F1Exception
   */
  public void setSelStartRow(int row) throws F1Exception {
    if ((row < 0x0) || (row > 0x3fffffff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      checkSingleSelection();
      CellRange rgn = view.getSelectionModel().getRange(0);
      // keep the range ordered
      int x2 = rgn.lastCol;
      if (x2 < row) x2 = row;
      setSelection(
        row, rgn.firstRow,
        x2, rgn.lastRow);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the selected cells to the specified row and column range. The
   * upper left corner becomes the active cell.
   *
   * @param r1 The first row number.
   * @param c1 The first column number.
   * @param r2 The last row number.
   * @param c2 The last column number.
   * @exception F1Exception
   */
  public void setSelection(int r1, int c1, int r2, int c2) throws F1Exception {
    // Each coordinate is checked against only one bound, because the ordering tests r1 <= r2 and
    // c1 <= c2 cover the other. Validation happens before the lock is taken. The upper-left cell
    // (r1, c1) becomes the active cell.
    if (
      (r1 < 0) || (r2 > 0x3fffffff) ||
      (c1 < 0) || (c2 > 0x7fff) ||
      (r1 > r2) || (c1 > c2)) {
      throw new F1Exception((short) 7);
    }
    getLock();
    try {
      setSelectionAndScroll(
        r1, c1, r2, c2,
        r1, c1,
        true);
    } finally {
      releaseLock();
    }
  }

  /**
   * This method neither validates coordinates nor takes the lock. Callers must check the ranges
   * and hold the lock first. The active cell is passed twice to selectRange, for both of its
   * cell-position parameter pairs.
   */
  void setSelectionAndScroll(int r1, int c1, int r2, int c2,
    int rActive, int cActive, boolean scroll) {
    view.getSelectionModel().selectRange(r1, c1, r2, c2,
      rActive, cActive,
      rActive, cActive);
    if (!scroll) {
      int r = getActiveRow();
      int c = getActiveCol();
      view.ensureCellVisible(r, c);
    }
  }

  /**
   * Sets the selected cells to the specified graphic object.
   *
   * @param obj The graphic object.
   */
  public void setSelection(GRObject obj) {
    getLock();
    try {
      view.getSelectionModel().selectObject(obj);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the specified range for the selected cells. The upper left
   * corner becomes the active cell.
   *
   * @param ref The cell range.
   * @exception F1Exception
   */
  public void setSelection(RangeRef ref) throws F1Exception {
    getLock();
    try {
      // Delegates to the int overload, which validates the corners and takes the lock again.
      int r1 = ref.getRow1(); int r2 = ref.getRow2();
      int c1 = ref.getCol1(); int c2 = ref.getCol2();
      setSelection(r1, c1, r2, c2);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the cells that are selected.
   *
   * @param rangeString The string of selected cells.
   * @exception F1Exception
   */
  public void setSelection(String rangeString) throws F1Exception {
    getLock();
    try {
      view.selectRangeText(rangeString, getBook().getGroup().getParseContext(0x20000000));
    } finally {
      releaseLock();
    }
  }

  /**
   * Same as setSelection(String), but the range text is parsed with the local parse context.
   */
  public void setSelectionLocal(String rangeString) throws F1Exception {
    getLock();
    try {
      view.selectRangeText(rangeString, getBook().getGroup().getLocalParseContext());
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the active sheet by the specified sheet number.
   *
   * @param sheetNum The sheet number.
   * @exception F1Exception
   */
  public void setSheet(int sheetNum) throws F1Exception {
    getLock();
    try {
      // checkSheet both validates the number and supplies the sheet that becomes active.
      view.setSheet(checkSheet(sheetNum));
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the name of the specified sheet.
   *
   * @param sheetNum The sheet number.
   * @param name The sheet name.
   * @exception F1Exception
   */
  public void setSheetName(int sheetNum, String name) throws F1Exception {
    getLock();
    try {
      // The name goes to the sheet returned by checkSheet, so an invalid sheet number fails before
      // any name is set.
      checkSheet(sheetNum).setName(name);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the sheet selected/deselected.
   *
   * @param sheetNum The sheet number.
   * @param value True to select, false to deselect the sheet.
   * @exception F1Exception
   */
  public void setSheetSelected(int sheetNum, boolean value) throws F1Exception {
    getLock();
    try {
      view.getBookState().setSheetSelected(sheetNum, value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the display of the column headers.
   *
   * @param col True to display column headers, false to hide them.
   */
  public void setShowColHeading(boolean col) {
    getLock();
    try {
      view.getViewInfoLazy().setShowColHeading(col);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the display of the edit bar.
   *
   * @param edit True to display the edit bar, false to hide it.
   */
  public void setShowEditBar(boolean edit) {
    getLock();
    try {
      view.getBookState().setShowEditBar(edit);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the display of the cell reference view within the edit bar.
   *
   * @param edit True to display the cell reference view, false to hide it.
   */
  public void setShowEditBarCellRef(boolean edit) {
    getLock();
    try {
      view.getBookState().setShowEditBarCellRef(edit);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the view to display formulas/values.
   *
   * @param form True to display formulas, false to display values.
   */
  public void setShowFormulas(boolean form) {
    getLock();
    try {
      view.getViewInfoLazy().setShowFormulas(form);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the grid lines are displayed.
   *
   * @param grid Whether the grid lines are shown.
   */
  public void setShowGridLines(boolean grid) {
    getLock();
    try {
      view.getViewInfoLazy().setShowGridLines(grid);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the horizontal scroll bar is shown. Valid values are 0 to 2.
   *
   * @param value The scroll bar mode.
   * @exception F1Exception
   */
  public void setShowHScrollBar(short value) throws F1Exception {
    // Only modes 0, 1 and 2 are accepted, and anything else gives code 2. The same range applies
    // to the vertical scroll bar, selections and tabs.
    if ((value < 0) || (value > 2))
      throw new F1Exception((short) 2);
    getLock();
    try {
      view.getViewInfoLazy().setShowHScrollBar(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the outlines are displayed.
   *
   * @param outlines True to show outlines, false to hide them.
   */
  public void setShowOutlines(boolean outlines) {
    getLock();
    try {
      view.getViewInfoLazy().setShowOutlines(outlines);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the row headers are displayed.
   *
   * @param row True to show row headers, false to hide them.
   */
  public void setShowRowHeading(boolean row) {
    getLock();
    try {
      view.getViewInfoLazy().setShowRowHeading(row);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the display type of the selection(s).
   *
   * @param mode The selection mode.
   * @exception F1Exception
   */
  public void setShowSelections(short mode) throws F1Exception {
    if ((mode < 0) || (mode > 2))
      throw new F1Exception((short) 2);
    getLock();
    try {
      view.getViewInfoLazy().setShowSelections(mode);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the sheet tabs are shown. Valid values are 0 to 2.
   *
   * @param value The tab mode.
   * @exception F1Exception
   */
  public void setShowTabs(short value) throws F1Exception {
    if ((value < 0) || (value > 2))
      throw new F1Exception((short) 2);
    getLock();
    try {
      view.getBookState().setShowTabs(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the type markers are shown for the cells within the
   * view.
   *
   * @param value True to show type markers.
   */
  public void setShowTypeMarkers(boolean value) {
    getLock();
    try {
      view.getBookState().setShowTypeMarkers(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the vertical scroll bar is shown. Valid values are 0 to 2.
   *
   * @param value The scroll bar mode.
   * @exception F1Exception
   */
  public void setShowVScrollBar(short value) throws F1Exception {
    if ((value < 0) || (value > 2))
      throw new F1Exception((short) 2);
    getLock();
    try {
      view.getViewInfoLazy().setShowVScrollBar(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets whether the cells with zero values are displayed in the view.
   *
   * @param zero True to show cells with zero values.
   */
  public void setShowZeroValues(boolean zero) {
    getLock();
    try {
      view.getViewInfoLazy().setShowZeroValues(zero);
    } finally {
      releaseLock();
    }
  }

  /**
   * Set the cells in the given range based on tab-delimited input text.
   *
   * @param row The row of the first cell in the range.
   * @param col The column of the first cell in the range.
   * @param forceString Whether to force the values as strings.
   * @param text The tab-delimited input text.
   * @return A reference range containing the modified cells.
   * @exception F1Exception
   */
  public RangeRef setTabbedText(int row, int col, boolean forceString, String text)
    throws F1Exception {
    // Only the top-left cell is checked. How far the pasted text extends is left to the sheet.
    if ((row < 0) || (row > 0x3fffffff) || (col < 0) || (col > 0x7fff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      SheetImpl sheet = (SheetImpl)view.getSheet();
      // The returned reference is the same object that was handed to pasteTabbedText. It is
      // created from the start cell and the active sheet.
      RangeRef ref = new RangeRef(row, col, sheet);
      sheet.pasteTabbedText(text, ref, forceString);
      return ref;
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the cell on the given sheet with the specified contents, either
   * a formula or a constant value. For example, to enter the formula
   * (a1+a2)*2 into B2 of the first sheet, enter:
   * <code>
   * setText(0, 1, 1, "=(a1+a2)*2")
   * </code>
   *
   * @param sheetNum The number of the sheet containing the cell.
   * @param row The cell row number.
   * @param col The cell column number.
   * @param text The contents of the cell.
   * @exception F1Exception
   */
  public void setText(int sheetNum, int row, int col, String text) throws F1Exception {
    // Sheet and coordinate checks are delegated to getValidSheet. The text then goes straight to
    // that sheet, not through the editor's cell writer as in the three-argument overload.
    getLock();
    try {
      Sheet sheet = getValidSheet(sheetNum, row, col);
      sheet.setText(row, col, text);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the cell with the specified contents, either a formula or a
   * constant value. For example, to enter the formula (a1+a2)*2 into
   * B2, enter:
   * <code>
   * setText(1, 1, "=(a1+a2)*2")
   * </code>
   *
   * @param row The cell row number.
   * @param col The cell column number.
   * @param text The contents of the cell.
   * @exception F1Exception
   */
  public void setText(int row, int col, String text) throws F1Exception {
    if ((row < 0) || (row > 0x3fffffff) || (col < 0) || (col > 0x7fff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      // Writes to the active sheet through the editor, unlike the sheet-number overload.
      editor.getCellWriter().setText(row, col, text);
    } finally {
      releaseLock();
    }
  }

  public void setTextSelection(int start, int end) throws F1Exception {
    getLock();
    try {
      view.setEditSelection(start, end);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the top-left corner of the row and column headers in the active
   * sheet to selected.
   *
   * @param value True to select the headers, false to unselect.
   */
  public void setTopLeftHeaderSelected(boolean value) {
    getLock();
    try {
      view.getSelectionModel().setTopLeftHeaderSelected(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the text in the top-left corner of the row and column headers in
   * the active sheet.
   *
   * @param text The corner text.
   * @exception F1Exception
   */
  public void setTopLeftText(String text) throws F1Exception {
    // Same rule as the row header text: null is allowed, and more than 255 characters gives code
    // 25.
    if (text != null && text.length() > 0xff)
      throw new F1Exception((short) 25);
    getLock();
    try {
      editor.getCellWriter().setTopLeftText(text);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the row of the cell displayed in the top row of the active sheet.
   *
   * @param row The row number, from 0-1073741823.
   * @exception F1Exception
   */
  public void setTopRow(int row) throws F1Exception {
    if ((row < 0) || (row > 0x3fffffff))
      throw new F1Exception((short) 7);
    getLock();
    try {
      view.scrollToRow(row);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the zoom magnification value for the active sheet. The zoom
   * magnification value is an integer ranging from 10 to 400.
   *
   * @param value The zoom magnification of the sheet.
   * @exception F1Exception
   */
  public void setViewScale(int value) throws F1Exception {
    // The zoom must be between 10 and 400 inclusive. For example, 9 or 401 gives code 2.
    if ((value < 10) || (value > 400))
      throw new F1Exception((short) 2);
    getLock();
    try {
      view.getViewInfoLazy().setViewScale(value);
    } finally {
      releaseLock();
    }
  }

  /**
   * Sets the workbook's name.
   *
   * @param name A String containing the workbook's name.
   */
  public void setWorkbookName(String name) {
    getLock();
    try {
      view.getBook().setName(name);
    } finally {
      releaseLock();
    }
  }

  /**
   * Scrolls the active cell to the visible area.
   *
   * @exception F1Exception
   */
  public void showActiveCell() throws F1Exception {
    getLock();
    try {
      // The active cell is read while the lock is held, so the row and column both come from the
      // same state.
      view.ensureCellVisible(getRow(), getCol());
    } finally {
      releaseLock();
    }
  }

  /**
   * Sorts a specified range by the given keys. The keys are specified as
   * column offsets relative to the beginning of the first column in the range.
   *
   * @param row1 The first row number.
   * @param col1 The first column number.
   * @param row2 The last row number.
   * @param col2 The last column number.
   * @param headers The headers flag.
   * @param keys The array of sort keys as column offsets.
   * @exception F1Exception
   */
  public void sort(int row1, int col1, int row2, int col2, boolean headers, int[] keys)
    throws F1Exception {
    if ((row1 < 0) || (row2 > 0x3fffffff) ||
      (col1 < 0) || (col2 > 0x7fff) ||
      (row1 > row2) || (col1 > col2)) {
      throw new F1Exception((short) 7);
    }
    getLock();
    try {
      view.getSheet().sort(row1, col1, row2, col2, headers, keys);
    } finally {
      releaseLock();
    }
  }

  public void sort3(int row1, int col1, int row2, int col2, boolean headers,
    int key1, int key2, int key3) throws F1Exception {
    if ((row1 < 0) || (row2 > 0x3fffffff) ||
      (col1 < 0) || (col2 > 0x7fff) ||
      (row1 > row2) || (col1 > col2)) {
      throw new F1Exception((short) 7);
    }
    getLock();
    try {
      int[] keys = new int[] { key1, key2, key3 };
      // nKeys counts the leading non-zero keys only, and the first zero ends the count. Keys (2,
      // 0, 5) give nKeys 1, so the third key is ignored even though the array still holds it. All
      // three zero gives nKeys 0.
      int nKeys;
      for (nKeys = 0; nKeys < 3; nKeys++)
        if (keys[nKeys] == 0)
          break;
      SheetImpl sheet = (SheetImpl)view.getSheet();
      // The full three-element array is passed, and nKeys tells the sheet how many entries to use.
      sheet.sortByKeys(row1, col1, row2, col2, headers, keys, nKeys);
    } finally {
      releaseLock();
    }
  }

  /**
   * Begin making edits to the active cell.
   */
  public void startEdit(boolean keepFocus, boolean fromKeyboard, boolean jumpSelectStart) {
    getLock();
    try {
      editor.beginEdit(keepFocus, fromKeyboard, jumpSelectStart, 0, null);
    } finally {
      releaseLock();
    }
  }

  public void swapWorkbooks(BookModel book2) {
  }

  public void transactCommit() throws F1Exception {
    getLock();
    try {
      ((BookImpl)view.getBook()).popStackedBook();
    } finally {
      releaseLock();
    }
  }

  public void transactRollback() throws F1Exception {
    getLock();
    try {
      ((BookImpl)view.getBook()).commitStackedBook();
    } finally {
      releaseLock();
    }
  }

  public void transactStart() throws F1Exception {
    getLock();
    try {
      // The view information is saved before the book copy is pushed.
      saveViewInfo();
      ((BookImpl)view.getBook()).pushBookCopy();
    } finally {
      releaseLock();
    }
  }

  /**
   * Converts twips to character width.
   *
   * @param width The width in twips to convert.
   * @return The converted width in character width units.
   */
  public int twipsToCharWidth(int width) throws F1Exception {
    getLock();
    try {
      // Uses the character metrics of the view's current layout, so the result follows that
      // layout.
      return view.getLayout().charMetrics.twipsToCharWidth(width, false);
    } finally {
      releaseLock();
    }
  }

  /**
   * Determines the row and column index at the specified location.
   *
   * @param x The horizontal position in twips.
   * @param y The vertical position in twips.
   * @return The row and column index at the specified location.
   */
  public CellRef twipsToRC(int x, int y) {
    getLock();
    try {
      // A new locator is created on every call, and the view call fills it in. Only its row and
      // column are returned, as a new CellRef.
      CellLocator hint = new CellLocator();
      view.scrollToPoint(x, y, hint);
      return new CellRef(hint.getRow(), hint.getCol());
    } finally {
      releaseLock();
    }
  }

  /**
   * Saves a range from a range of sheets to the output stream. The stream is not
   * closed. The delimiting characters depend on the option.
   *
   * @param out The output stream.
   * @param sheet1 The first sheet to save.
   * @param r1 The first row to save.
   * @param c1 The first column to save.
   * @param sheet2 The last sheet to save.
   * @param r2 The last row to save.
   * @param c2 The last column to save.
   * @param option Comma-delimited (3) or tab-delimited (6).
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void write(
    OutputStream out,
    int sheet1, int r1, int c1,
    int sheet2, int r2, int c2, short option)
    throws IOException, F1Exception {
    // Only option 3 (comma-delimited) and option 6 (tab-delimited) are accepted. Anything else
    // gives code 2 before any range check or locking. The stream is never closed here, so the
    // caller owns it.
    boolean saveAsCSV =
      option == 3;
    boolean saveAsTBS =
      option == 6;
    if (!saveAsCSV && !saveAsTBS)
      throw new F1Exception((short) 2);
    // Only the cell rectangle is checked before the lock is taken. The sheet numbers are checked
    // under the lock.
    if ((r1 < 0) || (r2 > 0x3fffffff) || (c1 < 0) || (c2 > 0x7fff) ||
      (r1 > r2) || (c1 > c2)) {
      throw new F1Exception((short) 7);
    }
    getLock();
    try {
      // Sheet numbers are validated under the lock, before any sheet is written. A bad sheet range
      // therefore writes nothing to the stream.
      checkSheetRange(sheet1, sheet2);
      // Both sheet bounds are inclusive, so sheet1 == sheet2 writes one sheet. The same cell
      // rectangle is written from each sheet, one after another, to the same stream.
      for (int i = sheet1; i <= sheet2; i++) {
        SheetImpl sheet = (SheetImpl)view.getBook().getSheet(i);
        sheet.writeDelimited(r1, c1, r2, c2,
          saveAsTBS, out, null,
          getBook().getGroup().getWriteContext());
      }
    } finally {
      releaseLock();
    }
  }

  /**
   * The file type is checked before locking, so an invalid type never takes the lock. The active
   * sheet is passed along with the book.
   */
  public void write(OutputStream out, short fileType) throws IOException, F1Exception {
    checkFlagValue(fileType);
    getLock();
    try {
      view.getBook().write(view.getSheet(), out, fileType);
    } finally {
      releaseLock();
    }
  }

  /**
   * Saves a range of cells from a range of sheets as a comma-delimited or
   * tab-delimited text file. If writing fails, the file is deleted.
   *
   * @param path The path and file name to save.
   * @param sheet1 The first sheet to save.
   * @param r1 The first row to save.
   * @param c1 The first column to save.
   * @param sheet2 The last sheet to save.
   * @param r2 The last row to save.
   * @param c2 The last column to save.
   * @param flag Comma-delimited (3) or tab-delimited (6).
   * @exception IOException
   * @exception F1Exception
   *
   */
  public void write(String path, int sheet1, int r1, int c1,
    int sheet2, int r2, int c2, short flag)
    throws IOException, F1Exception {
    // The stream is opened before the try, so a path that cannot be opened throws without deleting
    // anything. On success it is closed and set to null so the finally block skips cleanup. If the
    // write or that first close throws, out is still non-null, so the stream is closed and the
    // partial file deleted before the exception propagates.
    FileOutputStream out = new FileOutputStream(path);
    try {
      write(out, sheet1, r1, c1, sheet2, r2, c2, flag);
      out.close();
      // Clearing the reference is the success marker the finally block checks. Dropping this line
      // would delete every file that was written successfully.
      out = null;
    } finally {
      if (out != null) {
        out.close();
        deleteFile(path);
      }
    }
  }

  /**
   * Writes the book to the named file in the given format.
   *
   * @param fileType The type of file.
   * @exception IOException
   * @exception F1Exception
   */
  public void write(String fileName, short fileType) throws IOException, F1Exception {
    // Same check-then-lock order as the stream overload, but written to a named file.
    checkFlagValue(fileType);
    getLock();
    try {
      view.getBook().write(view.getSheet(), fileName, fileType);
    } finally {
      releaseLock();
    }
  }

  /**
   * Returns the book written to a byte array.
   *
   * @return The written book.
   * @exception IOException
   * @exception F1Exception
   */
  public byte[] writeToBlob() throws IOException, F1Exception {
    getLock();
    try {
      return view.getBook().writeToBlob();
    } finally {
      releaseLock();
    }
  }
  
  /**
   * Takes the url address to write a range of cells from a range of sheets to a file on a server via HTTP. The servlet
   * "f1j_writeurl" must be installed on the destination web server.
   *
   * @param url The destination URL to save the workbook.
   * @param sheet1 The first sheet to save.
   * @param r1 The first row to save.
   * @param c1 The first column to save.
   * @param sheet2 The last sheet to save.
   * @param r2 The last row to save.
   * @param c2 The last column to save.
   * @param flag Comma-delimited (3) or tab-delimited (6).
   * @exception MalformedURLException Invalid URL supplied.
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void writeURL(String url,
    int sheet1, int r1, int c1, int sheet2, int r2, int c2, short flag)
    throws MalformedURLException, IOException, F1Exception {
    URL rawURL = new URL(url);
    String cgiFile =
      "/servlet/f1j_writeurl?file=" +
      rawURL.getFile();
    URL cgiURL = new URL(
      rawURL.getProtocol(),
      rawURL.getHost(),
      rawURL.getPort(),
      cgiFile);
    HttpPostChannel c = new HttpPostChannel(cgiURL);
    writeToConnection(c, sheet1, r1, c1, sheet2, r2, c2, flag);
  }
  
  /**
   * Takes the host address, port number, default directory path, and filename to write a range of cells from a range of sheets to a file on a server via HTTP.
   *
   * @param hostAddress The host address.
   * @param portNum The destination port number.
   * @param defaultDirectory The path of the destination to save the workbook.
   * @param filename The workbook to save.
   * @param sheet1 The first sheet to save.
   * @param r1 The first row to save.
   * @param c1 The first column to save.
   * @param sheet2 The last sheet to save.
   * @param r2 The last row to save.
   * @param c2 The last column to save.
   * @param flag Comma-delimited (3) or tab-delimited (6).
   * @exception MalformedURLException Invalid URL parameters supplied.
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void writeURL(String hostAddress, int portNum, String defaultDirectory, String filename,
    int sheet1, int r1, int c1, int sheet2, int r2, int c2, short flag)
    throws MalformedURLException, IOException, F1Exception {
    // The file name is appended to the query text unchanged.
    HttpPostChannel c = new HttpPostChannel(
      hostAddress, portNum, defaultDirectory, "?file=" + filename);
    writeToConnection(c, sheet1, r1, c1, sheet2, r2, c2, flag);
  }

  /**
   * Takes the host address, port number, default directory path, and filename to write the specified type of file to a server via HTTP.
   *
   * @param hostAddress The host address.
   * @param portNum The destination port number.
   * @param defaultDirectory The path of the destination to save the workbook.
   * @param filename The workbook to save.
   * @param fileType The saved file format. 
   * @exception MalformedURLException Invalid URL parameters supplied.
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void writeURL(String hostAddress, int portNum, String defaultDirectory, String filename, short fileType)
     throws MalformedURLException, IOException, F1Exception {
    // The file type is checked before the lock is taken, and the book writes itself to the server.
    checkFlagValue(fileType);
    getLock();
    try {
      ((BookImpl)view.getBook()).writeURL(view.getSheet(), hostAddress, portNum, defaultDirectory, filename, fileType);
    } finally {
      releaseLock();
    }
  }
  
  /**
   * Takes the url address and file type to write the book to a server via HTTP.
   *
   * @param url The destination URL to save the workbook.
   * @param fileType The saved file format. 
   * @exception MalformedURLException Invalid URL supplied.
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void writeURL(String url, short fileType)
     throws MalformedURLException, IOException, F1Exception {
    checkFlagValue(fileType);
    getLock();
    try {
      ((BookImpl)view.getBook()).writeURL(view.getSheet(), url, fileType);
    } finally {
      releaseLock();
    }
  }

  /**
   * Saves a range from a range of sheets to a URL.
   *
   * @param url The destination URL to save the workbook.
   * @param sheet1 The first sheet to save.
   * @param r1 The first row to save.
   * @param c1 The first column to save.
   * @param sheet2 The last sheet to save.
   * @param r2 The last row to save.
   * @param c2 The last column to save.
   * @param flag Comma-delimited (3) or tab-delimited (6).
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void writeURL(URL url,
    int sheet1, int r1, int c1, int sheet2, int r2, int c2, short flag)
    throws IOException, F1Exception {
    HttpPostChannel c = new HttpPostChannel(url);
    writeToConnection(c, sheet1, r1, c1, sheet2, r2, c2, flag);
  }

  /**
   * Saves the book to a URL. The saved format depends on the given type.
   *
   * @param url The destination URL to save the workbook.
   * @param fileType The saved file format.
   * @exception IOException Error writing to the output stream.
   * @exception F1Exception
   */
  public void writeURL(URL url, short fileType)
    throws IOException, F1Exception {
    checkFlagValue(fileType);
    getLock();
    try {
      ((BookImpl)view.getBook()).writeURL(view.getSheet(), url, fileType);
    } finally {
      releaseLock();
    }
  }

  /**
   * The output is closed in the finally block even when the write or the reply read fails. The
   * caller never sees an open channel, and the channel is not reusable after this returns.
   */
  private void writeToConnection(HttpPostChannel com,
    int sheet1, int r1, int c1, int sheet2, int r2, int c2, short flag)
    throws IOException, F1Exception {
    try {
      write(com.getOutput(), sheet1, r1, c1, sheet2, r2, c2, flag);
      // The server reply is read only after the whole sheet range has been written. Any failure
      // reading it still reaches the finally block.
      com.readString();
    } finally {
      com.closeOutput();
    }
  }
}
