/*
 * Declares, without implementing, the contract for a spreadsheet workbook model: cell entry and
 * retrieval by sheet, row and column, formatting, selection and view settings, printing, search
 * and replace, graphic objects, and reading or writing the workbook through streams, paths, byte
 * arrays and URLs. It holds no state of its own, so all state and any call ordering live in
 * whichever class implements it. Many methods declare the checked F1Exception, so callers must
 * catch or propagate it even for simple accessors such as getCol. By extending Constants, it also
 * gives implementers and callers whatever constants that interface defines.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.elrevia.util.F1Exception;

/**
 * BookModel is itself the parameter type of several of its own methods (attach, copyAll,
 * copyRange, swapWorkbooks), so one model can be handed directly to another.
 */
public interface BookModel extends Constants
{
    /**
     * OK, CANCEL, YES and NO are 1, 2, 4 and 8, one distinct bit each, so they can be combined
     * with bitwise OR into a single short and tested with AND. For example, OK | CANCEL gives 3, 3
     * & CANCEL gives 2, and 3 & YES gives 0. As interface fields they are implicitly public,
     * static and final whether or not the modifiers are written.
     */
    public final static short OK = 1;
    public final static short CANCEL = 2;
    public final static short YES = 4;
    public final static short NO = 8;

    /**
     * addColPageBreak takes a column index and addRowPageBreak a row index, but addPageBreak takes
     * nothing, so any position the parameterless form uses can only come from state held by the
     * implementation.
     */
    void addColPageBreak(int col)
        throws F1Exception;

    /**
     * The two corner points are doubles rather than integer cell indexes. The result is a
     * GRObject, the same type that removeObject, addSelection, setSelection and printObject
     * accept.
     */
    GRObject addObject(short type, double x1, double y1, double x2, double y2)
        throws F1Exception;

    void addPageBreak()
        throws F1Exception;

    /**
     * The two addPicture overloads differ only in the image source, a java.net.URL or a raw byte
     * array. Both share the four double corner coordinates used by addObject.
     */
    GRObject addPicture(double x1, double y1, double x2, double y2, java.net.URL url)
        throws F1Exception;

    GRObject addPicture(double x1, double y1, double x2, double y2, byte data[])
        throws F1Exception;

    /**
     * Besides the double bounds, addPolygon takes java.awt.Point vertices, which hold integer
     * coordinates, and a closed flag.
     */
    GRObject addPolygon(double x1, double y1, double x2, double y2, java.awt.Point points[], boolean closed)
        throws F1Exception;

    void addRowPageBreak(int row)
        throws F1Exception;

    /**
     * The rectangle form may throw F1Exception, while the GRObject form below declares no checked
     * exception.
     */
    void addSelection(int row1, int col1, int row2, int col2)
        throws F1Exception;

    void addSelection(GRObject object);

    /**
     * attach is overloaded for a Book, another BookModel or a String name. Only the String form
     * declares F1Exception, so any failure in the object forms can surface only as an unchecked
     * exception.
     */
    void attach(Book book);

    void attach(BookModel bookModel);

    void attach(String name)
        throws F1Exception;

    void cancelEdit();

    /**
     * charWidthToTwips and twipsToCharWidth both map an int to an int and both may throw, so a
     * conversion can be refused in either direction.
     */
    int charWidthToTwips(int charWidth)
        throws F1Exception;

    void checkRecalc();

    /**
     * checkSheet is the only member in this interface that returns a Sheet; it takes a plain int
     * index and may throw F1Exception.
     */
    Sheet checkSheet(int sheet)
        throws F1Exception;

    /**
     * clearRange, deleteRange and insertRange share the row1/col1/row2/col2 rectangle and end with
     * a short selector (clearType or shiftType). This interface does not list the values that
     * selector accepts.
     */
    void clearRange(int row1, int col1, int row2, int col2, short clearType)
        throws F1Exception;

    /**
     * copyAll takes its data from a source BookModel, while copyAllToBook is given a target Book,
     * so the two run in opposite directions as their parameter names state.
     */
    void copyAll(BookModel source)
        throws F1Exception;

    void copyAllToBook(Book target)
        throws F1Exception;

    /**
     * copyDataFromArray and copyDataToArray both return void and take a caller-supplied
     * double[][]. Any numbers copied out of the sheet can reach the caller only through that
     * array, so the caller must allocate it at the needed size beforehand.
     */
    void copyDataFromArray(int sheet, int row1, int col1, int row2, int col2, double data[][])
        throws F1Exception;

    void copyDataToArray(int sheet, int row1, int col1, int row2, int col2, double data[][])
        throws F1Exception;

    /**
     * copyRange has four overloads: with or without explicit destination and source sheet indexes,
     * each with or without a trailing short options value. In all four, the destination rectangle
     * comes first and the source model and rectangle follow. Because the source is any BookModel,
     * a copy can cross workbooks.
     */
    void copyRange(int destSheet, int destRow1, int destCol1, int destRow2, int destCol2, BookModel source, int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2)
        throws F1Exception;

    void copyRange(int destSheet, int destRow1, int destCol1, int destRow2, int destCol2, BookModel source, int srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2, short options)
        throws F1Exception;

    void copyRange(int destRow1, int destCol1, int destRow2, int destCol2, BookModel source, int srcRow1, int srcCol1, int srcRow2, int srcCol2)
        throws F1Exception;

    void copyRange(int destRow1, int destCol1, int destRow2, int destCol2, BookModel source, int srcRow1, int srcCol1, int srcRow2, int srcCol2, short options)
        throws F1Exception;

    /**
     * Auto-fill lists are addressed by an int index. Each list is set as a single String through
     * setAutoFillItems, and getAutoFillItemsCount returns how many there are.
     */
    void deleteAutoFillItems(int index)
        throws F1Exception;

    void deleteDefinedName(String name)
        throws F1Exception;

    void deleteRange(int row1, int col1, int row2, int col2, short shiftType)
        throws F1Exception;

    /**
     * deleteSheets and insertSheets take a start index plus a count, whereas setNumSheets sets a
     * total directly.
     */
    void deleteSheets(int sheet, int count)
        throws F1Exception;

    /**
     * editCopyDown, editCopyRight, editDelete, editInsert and the two sheet variants take no range
     * or sheet argument, so what they act on comes from state held by the implementation.
     */
    void editCopyDown()
        throws F1Exception;

    void editCopyRight()
        throws F1Exception;

    void editDelete(short shiftType)
        throws F1Exception;

    void editDeleteSheets()
        throws F1Exception;

    void editInsert(short shiftType)
        throws F1Exception;

    void editInsertSheets()
        throws F1Exception;

    void endEdit()
        throws F1Exception;

    /**
     * errorNumberToText maps a short error code to a String and may throw for a code the
     * implementation rejects.
     */
    String errorNumberToText(short errorNumber)
        throws F1Exception;

    /**
     * The printJob argument is typed as plain Object, so the compiler checks nothing about it.
     * printObject repeats the same pair of overloads for a single GRObject.
     */
    void filePrint(boolean showDialog)
        throws F1Exception;

    void filePrint(boolean showDialog, Object printJob)
        throws F1Exception;

    void filePrintPreview()
        throws F1Exception;

    /**
     * The find family returns FindReplaceInfo. findFirst is overloaded with a two-sheet range, a
     * single-sheet rectangle or no range. findNext has a form that takes an earlier
     * FindReplaceInfo and, unlike the other find methods, declares no checked exception.
     */
    FindReplaceInfo find(String text, int flags)
        throws F1Exception;

    FindReplaceInfo findFirst(int sheet1, int row1, int col1, int sheet2, int row2, int col2, String text, int flags)
        throws F1Exception;

    FindReplaceInfo findFirst(int row1, int col1, int row2, int col2, String text, int flags)
        throws F1Exception;

    FindReplaceInfo findFirst(String text, int flags)
        throws F1Exception;

    FindReplaceInfo findNext(String text, int flags)
        throws F1Exception;

    FindReplaceInfo findNext(String text, int flags, FindReplaceInfo info);

    void flushModifiedEvents();

    /**
     * formatRCNr builds a String from a row, a column and an absolute flag, and may throw for
     * indexes the implementation rejects.
     */
    String formatRCNr(int row, int col, boolean absolute)
        throws F1Exception;

    /**
     * Many string members come in plain and Local pairs with identical signatures:
     * formulaToRangeRef, getFormula, getDefinedName, the print area, print titles and selection
     * accessors, and their setters. The compiler therefore cannot catch a call to the wrong member
     * of a pair.
     */
    RangeRef formulaToRangeRef(String formula)
        throws F1Exception;

    RangeRef formulaToRangeRefLocal(String formula)
        throws F1Exception;

    /**
     * getActiveCell returns a CellRef and may throw, while getActiveCol and getActiveRow return
     * bare ints with no checked exception. setActiveCell takes the row and column separately.
     */
    CellRef getActiveCell()
        throws F1Exception;

    int getActiveCol();

    int getActiveRow();

    String getApplicationName();

    String getAutoFillItems(int index)
        throws F1Exception;

    int getAutoFillItemsCount();

    Book getBook();

    BookModel getBookModelImpl();

    WorkbookSheets getBookViewInfo();

    /**
     * getCellFormat comes in two styles: three overloads return a CellFormat, and three void
     * overloads fill one the caller passes in. The two parameterless forms, () and (CellFormat),
     * are the only ones that declare no F1Exception.
     */
    CellFormat getCellFormat();

    CellFormat getCellFormat(int row1, int col1, int row2, int col2)
        throws F1Exception;

    CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2)
        throws F1Exception;

    void getCellFormat(CellFormat format);

    void getCellFormat(CellFormat format, int row1, int col1, int row2, int col2)
        throws F1Exception;

    void getCellFormat(CellFormat format, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
        throws F1Exception;

    String getCellText()
        throws F1Exception;

    String getClip()
        throws F1Exception;

    String getClipValues()
        throws F1Exception;

    /**
     * getCol, getRow, setCol and setRow all work on plain int indexes and all may throw
     * F1Exception.
     */
    int getCol()
        throws F1Exception;

    int getColOutlineLevel(int col)
        throws F1Exception;

    String getColText(int col)
        throws F1Exception;

    int getColWidth(int col)
        throws F1Exception;

    int getColWidthTwips(int col)
        throws F1Exception;

    /**
     * Column width units are a short, read freely but set through a setter that may throw. Widths
     * are set in plain or Twips form, each with a single-column overload and a col1..col2
     * overload.
     */
    short getColWidthUnits();

    /**
     * Conditional formats are read and written as a whole array, and both directions may throw.
     */
    ConditionalFormat[] getConditionalFormats() throws F1Exception;

    /**
     * getDataRangeCollection takes a sheet index and may throw, whereas getDataSourceCollection
     * takes no argument and declares no exception, so the signatures tie data ranges to a sheet
     * and data sources to the whole model.
     */
    DataRangeCollection getDataRangeCollection(int sheet)
        throws F1Exception;

    DataSourceCollection getDataSourceCollection();

    int getDefaultColWidth();

    String getDefaultFontName();

    int getDefaultFontSize();

    int getDefaultRowHeight();

    /**
     * Defined names are looked up either by int index or by String name. getDefinedNameCount
     * returns an int count, and isShowDefinedNameInDlg also takes the int index form.
     */
    String getDefinedName(int index)
        throws F1Exception;

    String getDefinedName(String name)
        throws F1Exception;

    int getDefinedNameCount();

    String getDefinedNameLocal(String name)
        throws F1Exception;

    /**
     * getEntry has four overloads: no position, row/col, sheet/row/col and a String reference.
     * setEntry mirrors all four, with the entry String as the last argument. getFormula,
     * getFormulaLocal, getFormattedText, getNumber, getType and isLogical follow the same none,
     * row/col and sheet/row/col pattern, without the String reference form.
     */
    String getEntry()
        throws F1Exception;

    String getEntry(int row, int col)
        throws F1Exception;

    String getEntry(int sheet, int row, int col)
        throws F1Exception;

    String getEntry(String ref)
        throws F1Exception;

    String getFileName();

    /**
     * getNextNumberFormat takes a NumberFormat and returns one, so a caller can chain calls
     * starting from the value getFirstNumberFormat returns.
     */
    NumberFormat getFirstNumberFormat()
        throws F1Exception;

    GRObject getFirstObject();

    int getFixedCol();

    /**
     * setFixedCols and setFixedRows each have a count-only overload and a start-plus-count
     * overload, and the single setFixedCol and setFixedRow setters may throw.
     */
    int getFixedCols();

    int getFixedRow();

    int getFixedRows();

    String getFormattedText()
        throws F1Exception;

    String getFormattedText(int row, int col)
        throws F1Exception;

    String getFormattedText(int sheet, int row, int col)
        throws F1Exception;

    String getFormula()
        throws F1Exception;

    String getFormula(int row, int col)
        throws F1Exception;

    String getFormula(int sheet, int row, int col)
        throws F1Exception;

    String getFormulaLocal()
        throws F1Exception;

    String getFormulaLocal(int row, int col)
        throws F1Exception;

    String getFormulaLocal(int sheet, int row, int col)
        throws F1Exception;

    String getGroup();

    int getHeaderHeight();

    int getHeaderWidth();

    /**
     * Iteration settings are split by type: the maximum count is an int, the maximum change a
     * double and the on/off switch a boolean. None of their setters declare exceptions.
     */
    int getIterationMax();

    double getIterationMaxChange();

    /**
     * getLastCol and getLastRow declare no exception, but getLastColForRow takes a row argument
     * and may throw.
     */
    int getLastCol();

    int getLastColForRow(int row)
        throws F1Exception;

    int getLastRow();

    int getLeftCol()
        throws F1Exception;

    /**
     * getLock and releaseLock take no arguments, return nothing and declare no checked exception,
     * so their whole effect lies in the implementation's state.
     */
    void getLock();

    /**
     * The min and max row and column getters never declare exceptions, while each matching setter
     * may throw F1Exception.
     */
    int getMaxCol();

    int getMaxRow();

    int getMinCol();

    int getMinRow();

    /**
     * getMode and getPolyEditMode return short codes. Their setters take the same short type and
     * may throw for values the implementation rejects.
     */
    short getMode();

    /**
     * Each next-page-break getter takes a starting index and returns an int, so a caller can walk
     * the breaks by feeding each result back in.
     */
    int getNextColPageBreak(int col)
        throws F1Exception;

    NumberFormat getNextNumberFormat(NumberFormat format)
        throws F1Exception;

    int getNextRowPageBreak(int row)
        throws F1Exception;

    int getNumSheets();

    double getNumber()
        throws F1Exception;

    double getNumber(int row, int col)
        throws F1Exception;

    double getNumber(int sheet, int row, int col)
        throws F1Exception;

    /**
     * GRObject lookup is overloaded by int id or String name, and neither form declares a checked
     * exception.
     */
    GRObject getObject(int id);

    GRObject getObject(String name);

    short getPolyEditMode();

    String getPrintArea()
        throws F1Exception;

    String getPrintAreaLocal()
        throws F1Exception;

    /**
     * Print margins are doubles, paper width and height are ints, and paper size is a short.
     * setPrintPaperSize is overloaded as (width, height) ints or a single short size code.
     */
    double getPrintBottomMargin();

    String getPrintFooter();

    double getPrintFooterMargin();

    String getPrintHeader();

    double getPrintHeaderMargin();

    double getPrintLeftMargin();

    int getPrintNumberOfCopies();

    int getPrintPaperHeight();

    short getPrintPaperSize();

    int getPrintPaperWidth();

    double getPrintRightMargin();

    /**
     * setPrintScale has a one-argument form and a four-argument form that also takes the
     * fit-to-page flag and horizontal and vertical page counts. Those three values also have their
     * own setters.
     */
    int getPrintScale();

    int getPrintScaleFitHPages();

    int getPrintScaleFitVPages();

    int getPrintStartPageNumber();

    String getPrintTitles()
        throws F1Exception;

    String getPrintTitlesLocal()
        throws F1Exception;

    double getPrintTopMargin();

    int getRow()
        throws F1Exception;

    int getRowHeight(int row)
        throws F1Exception;

    int getRowOutlineLevel(int row)
        throws F1Exception;

    String getRowText(int row)
        throws F1Exception;

    /**
     * getSSController returns a ViewState and getSSView a View, and further down getBookViewInfo
     * returns WorkbookSheets and getSheetViewInfo returns SheetOptions. The return types do not
     * match the method names, so rely on the declared type.
     */
    ViewState getSSController();

    View getSSView();

    /**
     * All four selection-bound getters may throw, as do their four setters further down.
     */
    int getSelEndCol()
        throws F1Exception;

    int getSelEndRow()
        throws F1Exception;

    int getSelStartCol()
        throws F1Exception;

    int getSelStartRow()
        throws F1Exception;

    /**
     * Selected objects are read by int index, with getSelectedObjectCount returning how many there
     * are. getSelection changes return type by arity: the no-argument form returns a String, while
     * the indexed form returns a RangeRef and may throw.
     */
    GRObject getSelectedObject(int index)
        throws F1Exception;

    int getSelectedObjectCount();

    String getSelection();

    RangeRef getSelection(int index)
        throws F1Exception;

    int getSelectionCount();

    String getSelectionLocal();

    int getSheet();

    String getSheetName(int sheet)
        throws F1Exception;

    SheetOptions getSheetViewInfo();

    /**
     * These four show getters return a short mode, not a boolean. Their setters take a short and
     * may throw, unlike the boolean show setters, which declare no exception.
     */
    short getShowHScrollBar();

    short getShowSelections();

    short getShowTabs();

    short getShowVScrollBar();

    /**
     * getTabbedText reads a full rectangle, but setTabbedText is given only a starting row and
     * column. The RangeRef it returns is the only value that setTabbedText hands back.
     */
    String getTabbedText(int row1, int col1, int row2, int col2, boolean valuesOnly)
        throws F1Exception;

    /**
     * getText and setText have only row/col and sheet/row/col forms, with no current-position
     * overload.
     */
    String getText(int row, int col)
        throws F1Exception;

    String getText(int sheet, int row, int col)
        throws F1Exception;

    int[] getTextFormatPositions()
        throws F1Exception;

    CellFormat[] getTextFormats()
        throws F1Exception;

    /**
     * The text selection is read as separate start and end ints and written as a pair through
     * setTextSelection, and all three members may throw.
     */
    int getTextSelectionEnd()
        throws F1Exception;

    int getTextSelectionStart()
        throws F1Exception;

    String getTopLeftText();

    int getTopRow()
        throws F1Exception;

    short getType()
        throws F1Exception;

    short getType(int row, int col)
        throws F1Exception;

    short getType(int sheet, int row, int col)
        throws F1Exception;

    int getViewScale();

    String getWorkbookName();

    /**
     * java.lang.OutOfMemoryError is an Error, so listing it in the throws clause documents the
     * case without forcing callers to catch it. Only F1Exception is checked here.
     */
    void initWorkbook()
        throws F1Exception, java.lang.OutOfMemoryError;

    void insertRange(int row1, int col1, int row2, int col2, short shiftType)
        throws F1Exception;

    void insertSheets(int sheet, int count)
        throws F1Exception;

    /**
     * Most allow flags come as boolean is/set pairs with no exceptions. The getter
     * isAllowObjSelections and the setter setAllowObjectSelections are spelled differently, so a
     * search for one name will not find the other.
     */
    boolean isAllowArrows();

    boolean isAllowAutoFill();

    boolean isAllowCellTextDlg();

    boolean isAllowDelete();

    boolean isAllowDesigner();

    boolean isAllowEditHeaders();

    boolean isAllowFillRange();

    boolean isAllowFormulas();

    boolean isAllowInCellEditing();

    boolean isAllowLockedCellsErrMsg();

    boolean isAllowMoveRange();

    boolean isAllowObjSelections();

    boolean isAllowResize();

    boolean isAllowSelections();

    boolean isAllowShortcutMenus();

    boolean isAllowTabs();

    boolean isAutoRecalc();

    boolean isBorder();

    /**
     * The column, row and top-left header flags each have their own setter, and setHeaderSelection
     * sets all three in one call.
     */
    boolean isColHeaderSelected();

    /**
     * isColHidden reads a single column, while setColHidden is overloaded for a single column or a
     * col1..col2 span. setRowHidden has the same two forms.
     */
    boolean isColHidden(int col)
        throws F1Exception;

    boolean isColSummaryBeforeDetail();

    boolean isDefaultRowHeightAutomatic();

    /**
     * isEnableProtection has a no-argument form without exceptions and a per-sheet form that may
     * throw, but setEnableProtection exists only as the no-argument boolean form.
     */
    boolean isEnableProtection();

    boolean isEnableProtection(int sheet)
        throws F1Exception;

    boolean isEnterMovesDown();

    boolean isFormatPaintMode();

    boolean isIterationEnabled();

    boolean isLogical()
        throws F1Exception;

    boolean isLogical(int row, int col)
        throws F1Exception;

    boolean isLogical(int sheet, int row, int col)
        throws F1Exception;

    boolean isLotusEvaluation();

    boolean isPrecisionAsDisplayed();

    boolean isPrintAutoPageNumbering();

    boolean isPrintColHeading();

    boolean isPrintGridLines();

    boolean isPrintHCenter();

    boolean isPrintLandscape();

    boolean isPrintLeftToRight();

    boolean isPrintNoColor();

    boolean isPrintRowHeading();

    boolean isPrintScaleFitToPage();

    boolean isPrintVCenter();

    boolean isRepaint();

    boolean isRowHeaderSelected();

    /**
     * isRowHeightAutomatic and setRowHeightAutomatic both take a row index and may throw, whereas
     * the default-row-height counterparts take no index.
     */
    boolean isRowHeightAutomatic(int row)
        throws F1Exception;

    boolean isRowHidden(int row)
        throws F1Exception;

    boolean isRowMode();

    boolean isRowSummaryBeforeDetail();

    boolean isScrollToLastRC();

    boolean isSheetSelected(int sheet)
        throws F1Exception;

    boolean isShowColHeading();

    boolean isShowDefinedNameInDlg(int index)
        throws F1Exception;

    boolean isShowEditBar();

    boolean isShowEditBarCellRef();

    boolean isShowFormulas();

    boolean isShowGridLines();

    boolean isShowOutlines();

    boolean isShowRowHeading();

    boolean isShowTypeMarkers();

    boolean isShowZeroValues();

    boolean isTopLeftHeaderSelected();

    /**
     * moveRange takes a source rectangle plus signed int row and column offsets rather than a
     * destination corner.
     */
    void moveRange(int row1, int col1, int row2, int col2, int rowOffset, int colOffset)
        throws F1Exception;

    void objectBringToFront();

    /**
     * objectPosToTwips, rangeToPixels and rangeToTwips each take a java.awt.Rectangle. Since
     * Rectangle is mutable and the method returns only a short, any converted bounds can come back
     * only through that Rectangle. This interface does not define the meaning of the short.
     */
    short objectPosToTwips(double x1, double y1, double x2, double y2, java.awt.Rectangle rect)
        throws F1Exception;

    void objectSendToBack();

    void printObject(GRObject object, boolean showDialog)
        throws F1Exception;

    void printObject(GRObject object, boolean showDialog, Object printJob)
        throws F1Exception;

    short rangeToPixels(int row1, int col1, int row2, int col2, java.awt.Rectangle rect)
        throws F1Exception;

    short rangeToTwips(int row1, int col1, int row2, int col2, java.awt.Rectangle rect)
        throws F1Exception;

    /**
     * read returns a short and comes in InputStream and file path forms. readFromBlob takes a byte
     * array, and readURL takes a String URL, host/port/path or a java.net.URL. Only the
     * String-based URL forms declare MalformedURLException, since the java.net.URL form receives
     * an already parsed URL.
     */
    short read(java.io.InputStream in)
        throws java.io.IOException, F1Exception;

    short read(String path)
        throws java.io.IOException, F1Exception;

    short readFromBlob(byte data[])
        throws F1Exception, java.io.IOException;

    short readURL(String url)
        throws java.net.MalformedURLException, java.io.IOException, F1Exception;

    short readURL(String host, int port, String path)
        throws java.net.MalformedURLException, java.io.IOException, F1Exception;

    short readURL(java.net.URL url)
        throws java.io.IOException, F1Exception;

    /**
     * recalc may throw, while checkRecalc declares no exception. setAutoRecalc and isAutoRecalc
     * hold a separate boolean flag.
     */
    void recalc()
        throws F1Exception;

    void releaseLock();

    void removeColPageBreak(int col)
        throws F1Exception;

    void removeObject(GRObject object)
        throws F1Exception;

    void removePageBreak()
        throws F1Exception;

    void removeRowPageBreak(int row)
        throws F1Exception;

    /**
     * replace consumes a FindReplaceInfo, such as one returned by the find methods, and returns a
     * boolean.
     */
    boolean replace(String findText, String replaceText, int flags, FindReplaceInfo info)
        throws F1Exception;

    void saveViewInfo();

    void setActiveCell(int row, int col)
        throws F1Exception;

    void setAllowArrows(boolean allow);

    void setAllowAutoFill(boolean allow);

    void setAllowCellTextDlg(boolean allow);

    void setAllowDelete(boolean allow);

    void setAllowDesigner(boolean allow);

    void setAllowEditHeaders(boolean allow);

    void setAllowFillRange(boolean allow);

    void setAllowFormulas(boolean allow);

    void setAllowInCellEditing(boolean allow);

    void setAllowLockedCellsErrMsg(boolean allow);

    void setAllowMoveRange(boolean allow);

    void setAllowObjectSelections(boolean allow);

    void setAllowResize(boolean allow);

    void setAllowSelections(boolean allow);

    void setAllowShortcutMenus(boolean allow);

    void setAllowTabs(boolean allow);

    void setApplicationName(String name);

    void setAutoFillItems(int index, String items)
        throws F1Exception;

    void setAutoRecalc(boolean autoRecalc);

    void setBorder(boolean border);

    /**
     * setCellFormat mirrors the three getCellFormat range styles: no range, row/col rectangle and
     * two-sheet rectangle. All three may throw.
     */
    void setCellFormat(CellFormat format)
        throws F1Exception;

    void setCellFormat(CellFormat format, int row1, int col1, int row2, int col2)
        throws F1Exception;

    void setCellFormat(CellFormat format, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
        throws F1Exception;

    void setCellText(String text)
        throws F1Exception;

    /**
     * setClip is overloaded with an int rectangle, which declares no exception, and a String,
     * which may throw. Clip text is otherwise read and written as Strings.
     */
    void setClip(int row1, int col1, int row2, int col2);

    void setClip(String text)
        throws F1Exception;

    void setClipValues(String text)
        throws F1Exception;

    void setCol(int col)
        throws F1Exception;

    void setColHeaderSelected(boolean selected);

    void setColHidden(int col1, int col2, boolean hidden)
        throws F1Exception;

    void setColHidden(int col, boolean hidden)
        throws F1Exception;

    /**
     * Outline levels are set over an index span with a level and a collapsed flag, but read back
     * one index at a time as an int.
     */
    void setColOutlineLevel(int col1, int col2, int level, boolean collapsed)
        throws F1Exception;

    void setColSummaryBeforeDetail(boolean summaryBeforeDetail);

    void setColText(int col, String text)
        throws F1Exception;

    void setColWidth(int col, int width)
        throws F1Exception;

    /**
     * The span form of setColWidth takes a defaultWidth flag. The span form of setRowHeight
     * additionally takes keepAutomatic, so rows and columns are not symmetric.
     */
    void setColWidth(int col1, int col2, int width, boolean defaultWidth)
        throws F1Exception;

    /**
     * setColWidthAuto and setRowHeightAuto both take a full row/column rectangle plus a
     * setDefaults flag, not just the index span they size.
     */
    void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefaults)
        throws F1Exception;

    void setColWidthTwips(int col, int width)
        throws F1Exception;

    void setColWidthTwips(int col1, int col2, int width, boolean defaultWidth)
        throws F1Exception;

    void setColWidthUnits(short units)
        throws F1Exception;

    void setConditionalFormats(ConditionalFormat formats[]) throws F1Exception;

    void setDefaultColWidth(int width)
        throws F1Exception;

    /**
     * setDefaultFont sets name and size in one call, and setDefaultFontName and setDefaultFontSize
     * set them separately. None of the three declare exceptions.
     */
    void setDefaultFont(String name, int size);

    void setDefaultFontName(String name);

    void setDefaultFontSize(int size);

    void setDefaultRowHeight(int height)
        throws F1Exception;

    void setDefaultRowHeightAutomatic(boolean automatic)
        throws F1Exception;

    void setDefinedName(String name, String formula)
        throws F1Exception;

    void setDefinedNameLocal(String name, String formula)
        throws F1Exception;

    void setEnableProtection(boolean enabled);

    void setEnterMovesDown(boolean movesDown);

    void setEntry(int sheet, int row, int col, String entry)
        throws F1Exception;

    void setEntry(int row, int col, String entry)
        throws F1Exception;

    void setEntry(String entry)
        throws F1Exception;

    void setEntry(String ref, String entry)
        throws F1Exception;

    /**
     * setFileName is the only setter here that declares java.io.IOException, and it does not
     * declare F1Exception.
     */
    void setFileName(String fileName)
        throws java.io.IOException;

    void setFixedCol(int col)
        throws F1Exception;

    void setFixedCols(int count)
        throws F1Exception;

    void setFixedCols(int col, int count)
        throws F1Exception;

    void setFixedRow(int row)
        throws F1Exception;

    void setFixedRows(int count)
        throws F1Exception;

    void setFixedRows(int row, int count)
        throws F1Exception;

    void setFormatPaintMode(boolean enabled)
        throws F1Exception;

    void setFormula(int sheet, int row, int col, String formula)
        throws F1Exception;

    void setFormula(int row, int col, String formula)
        throws F1Exception;

    void setFormula(String formula)
        throws F1Exception;

    void setFormulaLocal(int sheet, int row, int col, String formula)
        throws F1Exception;

    void setFormulaLocal(int row, int col, String formula)
        throws F1Exception;

    void setFormulaLocal(String formula)
        throws F1Exception;

    void setGroup(String group)
        throws F1Exception;

    void setHeaderHeight(int height)
        throws F1Exception;

    void setHeaderSelection(boolean topLeftSelected, boolean rowSelected, boolean colSelected);

    void setHeaderWidth(int width)
        throws F1Exception;

    void setIterationEnabled(boolean enabled);

    void setIterationMax(int max);

    void setIterationMaxChange(double maxChange);

    void setLeftCol(int col)
        throws F1Exception;

    void setLogical(int sheet, int row, int col, boolean value)
        throws F1Exception;

    void setLogical(int row, int col, boolean value)
        throws F1Exception;

    void setLogical(boolean value)
        throws F1Exception;

    void setLotusEvaluation(boolean enabled);

    void setMaxCol(int col)
        throws F1Exception;

    void setMaxRow(int row)
        throws F1Exception;

    void setMinCol(int col)
        throws F1Exception;

    void setMinRow(int row)
        throws F1Exception;

    void setMode(short mode)
        throws F1Exception;

    void setNumSheets(int count)
        throws F1Exception;

    void setNumber(double value)
        throws F1Exception;

    void setNumber(int row, int col, double value)
        throws F1Exception;

    void setNumber(int sheet, int row, int col, double value)
        throws F1Exception;

    void setPolyEditMode(short mode)
        throws F1Exception;

    void setPrecisionAsDisplayed(boolean enabled);

    void setPrintArea()
        throws F1Exception;

    void setPrintArea(String area)
        throws F1Exception;

    void setPrintAreaLocal(String area)
        throws F1Exception;

    void setPrintAutoPageNumbering(boolean enabled);

    void setPrintBottomMargin(double margin);

    void setPrintColHeading(boolean print);

    void setPrintFooter(String footer);

    void setPrintFooterMargin(double margin);

    void setPrintGridLines(boolean print);

    void setPrintHCenter(boolean center);

    void setPrintHeader(String header);

    void setPrintHeaderMargin(double margin);

    void setPrintLandscape(boolean landscape);

    void setPrintLeftMargin(double margin);

    void setPrintLeftToRight(boolean leftToRight);

    void setPrintNoColor(boolean noColor);

    void setPrintNumberOfCopies(int copies)
        throws F1Exception;

    void setPrintPaperSize(int width, int height)
        throws F1Exception;

    void setPrintPaperSize(short paperSize)
        throws F1Exception;

    void setPrintRightMargin(double margin);

    void setPrintRowHeading(boolean print);

    void setPrintScale(int scale)
        throws F1Exception;

    void setPrintScale(int scale, boolean fitToPage, int hPages, int vPages)
        throws F1Exception;

    void setPrintScaleFitHPages(int pages)
        throws F1Exception;

    void setPrintScaleFitToPage(boolean fitToPage);

    void setPrintScaleFitVPages(int pages)
        throws F1Exception;

    void setPrintStartPageNumber(int pageNumber)
        throws F1Exception;

    void setPrintTitles()
        throws F1Exception;

    void setPrintTitles(String titles)
        throws F1Exception;

    void setPrintTitlesLocal(String titles)
        throws F1Exception;

    void setPrintTopMargin(double margin);

    void setPrintVCenter(boolean center);

    void setRepaint(boolean repaint);

    void setRow(int row)
        throws F1Exception;

    void setRowHeaderSelected(boolean selected);

    void setRowHeight(int row, int height)
        throws F1Exception;

    void setRowHeight(int row1, int row2, int height, boolean defaultHeight, boolean keepAutomatic)
        throws F1Exception;

    void setRowHeightAuto(int row1, int col1, int row2, int col2, boolean setDefaults)
        throws F1Exception;

    void setRowHeightAutomatic(int row, boolean automatic)
        throws F1Exception;

    void setRowHidden(int row1, int row2, boolean hidden)
        throws F1Exception;

    void setRowHidden(int row, boolean hidden)
        throws F1Exception;

    void setRowMode(boolean rowMode);

    void setRowOutlineLevel(int row1, int row2, int level, boolean collapsed)
        throws F1Exception;

    void setRowSummaryBeforeDetail(boolean summaryBeforeDetail);

    void setRowText(int row, String text)
        throws F1Exception;

    void setScrollToLastRC(boolean scrollToLast);

    void setSelEndCol(int col)
        throws F1Exception;

    void setSelEndRow(int row)
        throws F1Exception;

    void setSelStartCol(int col)
        throws F1Exception;

    void setSelStartRow(int row)
        throws F1Exception;

    /**
     * setSelection accepts a cell rectangle, a GRObject, a RangeRef or a String. Only the GRObject
     * form declares no checked exception.
     */
    void setSelection(int row1, int col1, int row2, int col2)
        throws F1Exception;

    void setSelection(GRObject object);

    void setSelection(RangeRef range)
        throws F1Exception;

    void setSelection(String selection)
        throws F1Exception;

    void setSelectionLocal(String selection)
        throws F1Exception;

    void setSheet(int sheet)
        throws F1Exception;

    /**
     * setSheetName and setSheetSelected take a sheet index first and may throw, and getSheetName
     * and isSheetSelected read back by the same index.
     */
    void setSheetName(int sheet, String name)
        throws F1Exception;

    void setSheetSelected(int sheet, boolean selected)
        throws F1Exception;

    void setShowColHeading(boolean show);

    void setShowEditBar(boolean show);

    void setShowEditBarCellRef(boolean show);

    void setShowFormulas(boolean show);

    void setShowGridLines(boolean show);

    void setShowHScrollBar(short mode)
        throws F1Exception;

    void setShowOutlines(boolean show);

    void setShowRowHeading(boolean show);

    void setShowSelections(short mode)
        throws F1Exception;

    void setShowTabs(short mode)
        throws F1Exception;

    void setShowTypeMarkers(boolean show);

    void setShowVScrollBar(short mode)
        throws F1Exception;

    void setShowZeroValues(boolean show);

    RangeRef setTabbedText(int row, int col, boolean valuesOnly, String text)
        throws F1Exception;

    void setText(int sheet, int row, int col, String text)
        throws F1Exception;

    void setText(int row, int col, String text)
        throws F1Exception;

    void setTextSelection(int start, int end)
        throws F1Exception;

    void setTopLeftHeaderSelected(boolean selected);

    void setTopLeftText(String text)
        throws F1Exception;

    void setTopRow(int row)
        throws F1Exception;

    void setViewScale(int scale)
        throws F1Exception;

    void setWorkbookName(String name);

    void showActiveCell()
        throws F1Exception;

    /**
     * sort takes an int array of keys of any length, whereas sort3 takes exactly three key ints.
     */
    void sort(int row1, int col1, int row2, int col2, boolean sortByRows, int keys[])
        throws F1Exception;

    void sort3(int row1, int col1, int row2, int col2, boolean sortByRows, int key1, int key2, int key3)
        throws F1Exception;

    /**
     * startEdit takes three booleans and declares no exception, endEdit may throw F1Exception, and
     * cancelEdit declares none.
     */
    void startEdit(boolean clear, boolean inCellEditFocus, boolean arrowsExitEditMode);

    /**
     * swapWorkbooks takes another BookModel and declares no checked exception, so any failure can
     * surface only as an unchecked exception.
     */
    void swapWorkbooks(BookModel other);

    /**
     * transactStart, transactCommit and transactRollback take no arguments, return void and may
     * each throw F1Exception.
     */
    void transactCommit()
        throws F1Exception;

    void transactRollback()
        throws F1Exception;

    void transactStart()
        throws F1Exception;

    int twipsToCharWidth(int twips)
        throws F1Exception;

    /**
     * twipsToRC returns a CellRef for an x,y pair with no checked exception, unlike the twips and
     * char-width conversions above.
     */
    CellRef twipsToRC(int x, int y);

    /**
     * write targets an OutputStream or a String path. Each takes either fileType alone for the
     * whole model or a two-corner sheet/row/col range before fileType.
     */
    void write(java.io.OutputStream out, int sheet1, int row1, int col1, int sheet2, int row2, int col2, short fileType)
        throws java.io.IOException, F1Exception;

    void write(java.io.OutputStream out, short fileType)
        throws java.io.IOException, F1Exception;

    void write(String path, int sheet1, int row1, int col1, int sheet2, int row2, int col2, short fileType)
        throws java.io.IOException, F1Exception;

    void write(String path, short fileType)
        throws java.io.IOException, F1Exception;

    /**
     * writeToBlob returns the model as a byte array, the same type that readFromBlob accepts.
     */
    byte[] writeToBlob()
        throws java.io.IOException, F1Exception;

    /**
     * writeURL has six overloads: a String URL, host/port/path/query, or a java.net.URL, each with
     * or without a range. Only the four String-based forms declare MalformedURLException, and
     * fileType is the final argument in all of them.
     */
    void writeURL(String url, int sheet1, int row1, int col1, int sheet2, int row2, int col2, short fileType)
        throws java.net.MalformedURLException, java.io.IOException, F1Exception;

    void writeURL(String host, int port, String path, String query, int sheet1, int row1, int col1,
        int sheet2, int row2, int col2, short fileType)
        throws java.net.MalformedURLException, java.io.IOException, F1Exception;

    void writeURL(String host, int port, String path, String query, short fileType)
        throws java.net.MalformedURLException, java.io.IOException, F1Exception;

    void writeURL(String url, short fileType)
        throws java.net.MalformedURLException, java.io.IOException, F1Exception;

    void writeURL(java.net.URL url, int sheet1, int row1, int col1, int sheet2, int row2, int col2, short fileType)
        throws java.io.IOException, F1Exception;

    void writeURL(java.net.URL url, short fileType)
        throws java.io.IOException, F1Exception;
}
