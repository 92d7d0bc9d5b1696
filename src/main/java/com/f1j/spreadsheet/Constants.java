package com.f1j.spreadsheet;

import com.grid.mvc.ViewConstants;

/**
 * Shared numeric codes for file formats, clear, copy, draw, shift, show, cell type, validation,
 * sheet and outline options. Values are fixed and may be stored or compared directly, so changing
 * one alters the meaning of existing callers' arguments.
 */
public interface Constants extends ViewConstants {

   
    /**
     * Excel Version 5 and later
     */
    short eFileExcel5 = 4;

    /**
     * Excel 97 and later
     */
    short eFileExcel97 = 11;

    /**
     * FormulaOne version 3.0 and later
     */
    short eFileFormulaOne3 = 5;
    /**
     * FormulaOne version 6.0
     */
    short eFileFormulaOne6 = 12;
    /**
     * FormulaOne version 7.0
     */
    short eFileFormulaOne7 = 13;

    // Constants for fixup options

    short eFixupPrepend = 0x0010;
    /**
     * The fixup options are separate bits (0x10, 0x20), so prepend and append can be combined with
     * a bitwise OR.
     */
    short eFixupAppend = 0x0020;

    /**
     * the current file format
     */
    short eFileCurrentFormat = 13;

    /**
     * clear values and formats
     */
    short eClearAll = 3;
    
    /**
     *  pop up dialog asking what to clear
     */
    short eClearDlg = 0;

    /**
     * clear formats
     */
    short eClearFormats = 1;
    
    /**
     * clear values
     */
    short eClearValues = 2;
    
    /**
     * column width units normal
     */
    short eColWidthUnitsNormal = 0;
    
    /**
     * column width units twips
     */
    short eColWidthUnitsTwips = 1;
    
    // Constants for CopyFormat
    
    /**
     * copy formula, values, and formatting
     */
    short eCopyAll = 7;
    
    /**
     * copy formatting
     */
    short eCopyFormats = 4;
    
    /**
     * copy formulas
     */
    short eCopyFormulas = 1;
    
    /**
     * copy values
     */
    short eCopyValues = 2;
    
    /**
     * tabbed text file format
     */
    short eFileTabbedText = 3;

    /**
     * tabbed text values only
     */
    short eFileTabbedTextValuesOnly = 6;
    
    // Constants for Draw Mode

    /**
     * arc
     */
    short eModeArc = 4;
    /**
     * button
     */
    short eModeButton = 7;
    /**
     * chart
     */
    short eModeChart = 5;

    /**
	 * check box control
	 */
    short eModeCheckBox = 102;

    /**
     * drop down
     */
    short eModeDropDown = 101;

    /**
	 * list box control
	 */
    short eModeListBox = 104;
    
    /**
     * line
     */
    short eModeLine = 1;
   
    /**
     * normal
     */
    short eModeNormal = 0;
   
   /**
    * oval
    */
    short eModeOval = 3;

    /**
     * picture
     */
    short eModePicture = 8;

    /**
     * polygon
     */
    short eModePolygon = 9;
   
    /**
     * rectangle
     */
    short eModeRectangle = 2;

    /**
	 * radio button control
	 */
    short eModeRadioButton = 12;
    
    /**
     * text
     */
    short eModeText = 6;
    
 
    // Constants for Polygon Edit Mode

    /**
     * normal
     */
    short ePolyEditModeNormal = 0;
    
    /**
     * points
     */
    short ePolyEditModePoints = 1;
    
    
    // Constants for ShiftRange
    
    /**
     * shift entire columns
     */
    short eShiftColumns = 4;
    
    /**
     * shift cells horizontally
     */
    short eShiftHorizontal = 1;
    
    /**
     * shift entire rows
     */
    short eShiftRows = 3;
    
    /**
     * shift cells vertically
     */
    short eShiftVertical = 2;
    
    
    // Constants for showing
    
    /**
     * shown automatically
     */
    short eShowAutomatic = 2;
  
    /**
     * not shown
     */
    short eShowOff = 0;
    
    /**
     * shown
     */
    short eShowOn = 1;
   
    /**
     * below sheet cells
     */
    short eTabsBottom = 1;
    
    /**
     * tabs are not shown
     */
    short eTabsOff = 0;
    
    /**
     * above sheet cells
     */
    short eTabsTop = 2;
   
    /**
     * empty cell
     */
    short eTypeEmpty = 0;
    
    /**
     * error value
     */
    short eTypeError = 4;
   
    /**
     * boolean value
     */
    short eTypeLogical = 3;
    
    /**
     * numerical value
     */
    short eTypeNumber = 1;
   
    /**
     * text value
     */
    short eTypeText = 2;
   
    
    // Constants for validation failure
   
    /**
     * fail on validation fail
     */
    short eValidationFail = 0;
    
    /**
     * show error and fail
     */
    short eValidationShowErrorAndFail = 1;
    
    /**
     * ignore rule on validation fail
     */
    short eValidationIgnoreRule = 2;
    
    /**
     * start editing cell on fail
     */
    short eValidationRetry = 3;
   
    /**
     * Column count; kMaxCol is one less because column indexes are zero-based. FindReplaceInfo
     * uses the literal 32768 as the exclusive right edge of a whole-sheet search.
     */
    int kMaxCols = 32768;
  
    /**
     * largest column index
     */
    int kMaxCol = 32767;
    
    /**
     * max color palette entry
     */
    int kMaxPaletteEntry = 55;
  
   /**
    * Row count, 2^30. Row indexes run 0..kMaxRow, and HTMLWriter checks endRow against 1073741823
    * as the largest allowed row.
    */
   int kMaxRows = 1073741824;
 
   int kMaxRow = 1073741823;

   /**
    * Sheet count and largest zero-based sheet index, in the same pattern as rows and columns.
    */
   int kMaxSheets = 32768;

   int kMaxSheet = 32767;

   /**
    * Visibility states of a sheet.
    */
   short eSheetShown = 0;
   
   short eSheetHidden = 1;
   
   short eSheetVeryHidden = 2;
   
   /**
    * The kind of content a sheet holds.
    */
   short eSheetTypeSheet = 0;    
   
   short eSheetTypeChart = 1;
   
   short eSheetTypeMacro = 2;
   
   // Constants for CheckList
   
   /**
    * check nothing
    */
   short eCheckNothing = 0;
   
   /**
    * check locked cells
    */
   short eCheckLockedCells = 1;
   
   /**
    * check partial array entered formulas
    */
   short eCheckPartialArrayEnteredFormulas = 2;
   
   /**
    * check partial merged cells
    */
   short eCheckPartialMergedCells = 4;
   
   // Constants for rows and cols
   
   /**
    * max row height
    */
   int kMaxRowHeight = 28800;
   
   /**
    * max col width
    */
   int kMaxColWidth = 65280;
   
   /**
    * context cell
    */
   short eContextCell = 1000;
   
   /**
    * context column
    */
   short eContextColumn = 1001;
   
   /**
    * context row
    */
   short eContextRow = 1002;
   
   /**
    * context object
    */
   short eContextObject = 1003;
   
   // Outline level constants
   
   short eOutlineTerminal = 0;
   /**
    * Terminal (0) marks an outline level with nothing below it to expand or collapse.
    */
   short eOutlineExpanded = 1;
   short eOutlineCollapsed = 2;
   
   // Constants for Export Image:
   
   short eImagePNG = 0;
   /**
    * Export image format selectors; only PNG and GIF are defined here.
    */
   short eImageGIF = 1;

}
