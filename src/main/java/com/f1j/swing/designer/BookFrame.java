/*
 * Hosts one spreadsheet component inside the designer's desktop and carries out the designer's
 * menu and toolbar commands on it. onItemAction maps each command id to an edit, a dialog or a
 * format change, all under the group lock that lockBook takes and unlockBook releases. Modal
 * prompts unwind that lock and restore it with the token they get back. Book events call
 * scheduleUpdate, which queues run on the Swing event thread; run recomputes a snapshot of
 * selection, protection and font flags, and updateItemState reads that snapshot to enable, check
 * or relabel each command. A static table marks modified books, so closing the last frame on a
 * modified book asks to save first.
 */
package com.f1j.swing.designer;

import com.f1j.awt.Adapter;
import com.f1j.awt.ClipboardData;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.source.Source;
import com.grid.mvc.Model;
import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookEventAdapter;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.BorderSet;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.FormatOption;
import com.f1j.spreadsheet.FormatSet;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.HTMLWriter;
import com.f1j.spreadsheet.HeaderFooter;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetOptions;
import com.f1j.spreadsheet.UndoEntry;
import com.f1j.spreadsheet.View;
import com.f1j.spreadsheet.ViewState;
import com.f1j.spreadsheet.WorkbookSheets;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.MessageDialogs;
import com.f1j.swing.spreadsheet.CellStyleDlg;
import com.f1j.swing.spreadsheet.ColWidthDlg;
import com.f1j.swing.spreadsheet.CustomFormatDlg;
import com.f1j.swing.spreadsheet.DefColWidthDlg;
import com.f1j.swing.spreadsheet.DefFontDlg;
import com.f1j.swing.spreadsheet.DefRowHeightDlg;
import com.f1j.swing.spreadsheet.DefinedNameDlg;
import com.f1j.swing.spreadsheet.DeleteDlg;
import com.f1j.swing.spreadsheet.FindDlg;
import com.f1j.swing.spreadsheet.FormatCellsDlg;
import com.f1j.swing.spreadsheet.FormatConditionalDlg;
import com.f1j.swing.spreadsheet.FormatObjectDlg;
import com.f1j.swing.spreadsheet.FormatSheetDlg;
import com.f1j.swing.spreadsheet.GotoDlg;
import com.f1j.swing.spreadsheet.InsertDlg;
import com.f1j.swing.spreadsheet.NumberFormatDlg;
import com.f1j.swing.spreadsheet.OptionsDlg;
import com.f1j.swing.spreadsheet.OutlineOptionsDlg;
import com.f1j.swing.spreadsheet.PageSetupDlg;
import com.f1j.swing.spreadsheet.PasteSpecialDlg;
import com.f1j.swing.spreadsheet.ReplaceDlg;
import com.f1j.swing.spreadsheet.RowHeightDlg;
import com.f1j.swing.spreadsheet.SheetVisibilityDlg;
import com.f1j.swing.spreadsheet.SortDlg;
import com.f1j.swing.spreadsheet.SpecialPasteDlg;
import com.menu.swing.tools.AcceleratorMap;
import com.menu.swing.tools.ActionState;
import com.menu.swing.tools.ColorGrid;
import com.menu.swing.tools.ColorPickerBase;
import com.menu.swing.tools.FloatingDialog;
import com.menu.swing.tools.ImageLoader;
import com.menu.swing.tools.MenuCallback;
import com.menu.swing.tools.ToolComboBox;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.CellStyle;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Format;
import com.elrevia.util.Group;
import com.elrevia.util.RscBase;
import com.elrevia.util.TextBuffer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Implements Runnable so that scheduleUpdate can pass the frame itself to
 * SwingUtilities.invokeLater, and MenuCallback so that the designer can route command execution
 * and command state queries here.
 */
public class BookFrame extends JInternalFrame
	implements Constants, MenuCallback, ActionListener, PopupMenuListener, InternalFrameListener, Runnable{

	Designer designer;
	Resources resources;
	/**
	 * Scratch buffer shared by clearTextBuffer callers; each user must finish with its contents
	 * before the next clearTextBuffer call empties it.
	 */
	TextBuffer textBuffer;
	JBook book;
	/**
	 * Group whose lock this frame last took; unlockBook releases it and clears it once the current
	 * thread no longer holds the lock.
	 */
	Group group;
	/**
	 * The toggle-button popup now showing, or null; popupMenuWillBecomeInvisible and hidePopup
	 * reset it to null.
	 */
	JPopupMenu popupMenu;
	/**
	 * True only while paint runs, which makes isOpaque report false during painting.
	 */
	boolean maximized;
	/**
	 * Keys are books modified since their last save or release, each mapped to Boolean.TRUE;
	 * isRegistered tests membership and setClosed prompts to save only for marked books.
	 */
	static Hashtable openBooks = new Hashtable();

	/**
	 * From here through hasProtectedState the fields are a snapshot written by run and read by
	 * updateItemState and onItemAction; they stay stale until a run that follows scheduleUpdate.
	 */
	int selectionRangeCount;
	/**
	 * Filled from the selection's countObjects, so it counts selected graphic objects, not
	 * columns; hasColumnSelection and singleColumnSelected derive from it.
	 */
	int selectionColumnCount;
	boolean hasSelection;
	boolean singleRangeSelected;
	boolean hasColumnSelection;
	boolean singleColumnSelected;
	boolean hasSpecialSelection;
	boolean fullRowAndColumnSelected;
	boolean rowsSelected;
	boolean columnsSelected;
	boolean hasEmbeddedObject;
	boolean allSheetsUnprotected;
	boolean canEditSheet;
	boolean notSpecialSheet;	
	int selectedSheetCount;
	int sheetCount;
	boolean canModifyCells;
	boolean canFormatCells;
	boolean cellFormatAvailable;
	boolean canDeleteRange;
	short lineStyle;
	int zoomPercent;
	String fontName;
	String fontSize;
	boolean fontBold;
	boolean fontItalic;
	boolean fontUnderline;
	short horizontalAlignment;
	boolean mergeCells;
	boolean hasDataSources;
	boolean rangeIsDataSource;
	boolean dataSourceRefreshable;	
	/**
	 * Set by scheduleUpdate and cleared at the end of run, so one queued run serves any number of
	 * events that arrive before it executes.
	 */
	boolean refreshPending;
	/**
	 * True while a cell is being edited or an editor exists; view changes then leave the popup
	 * open.
	 */
	boolean hasProtectedState;
	/**
	 * Set once setClosed starts the real close, so any later setClosed call returns at once.
	 */
	boolean closing;

	/**
	 * Listens to the book view: modifications mark the book in openBooks, and selection or view
	 * changes queue a snapshot refresh.
	 */
	BookEventAdapter bookListener = new BookEventAdapter() {
		private final BookFrame frame;
		
		{
			// The outer frame is captured in an instance initializer, so the handlers can reach it
			// through a plain field.
			frame = BookFrame.this;
		}

		public void onModified(){
			openBooks.put(frame.getBook(), Boolean.TRUE);
		}
		public void onSelectionChanged(){
			frame.scheduleUpdate();
		}
		public void onViewChanged(){
			// During cell editing a view change keeps the popup open; otherwise it is closed
			// before the refresh is queued.
			if (!frame.hasProtectedState){
				frame.hidePopup();
			}
			frame.scheduleUpdate();
		}
	};

	/**
	 * File format used by the last save.
	 */
	short fileFormat = 13;

	/**
	 * Set when the last save used a format that a plain save reuses without asking for a file.
	 */
	boolean savesAsText = false;

	/**
	 * Wraps either the given component or a new one built on the designer's group. It names new
	 * books, registers the book listener and attaches the designer to the view state, all under
	 * the group lock.
	 */
	public BookFrame(Designer frame, JBook bookSpecified) {
		super("", true, true, true, true);	// resizable, closable, maximizable, iconifiable.
		designer = frame;
		resources = frame.resources;
		textBuffer = new TextBuffer();
		setFrameIcon(ImageLoader.loadIcon(resources, 14));
		// Closing is routed through internalFrameClosing into setClosed, which may prompt to save
		// and veto the close.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(this);
		// Use the newly created book or set the book that was specified.
		book = (bookSpecified != null) ? bookSpecified : new JBook(null, designer.getGroup());
		// The lock must be held before the book's name, view or state is read.
		lockBook();
		try{
			// A book still called "Workbook" (any letter case) is renamed from resource string 3,
			// with the designer's next serial number as its argument.
			if( getBookName().equalsIgnoreCase("Workbook") ) {
				// Set default name for the new book.
				Group g = getBook().getGroup();
				// Obtain the resource object for the group, or for the default group if none is set.
				RscBase rb = Resources.getResources( g, ( g==null ? 0 : g.getLcid() ) );
				// Using the resource, name this book.
				getBook().setName( rb.formatWithOneArg( 3, Integer.toString( designer.nextSerial() ) ) );
			}
			// A newly created book has any modified mark cleared here, so closing it without edits
			// does not prompt to save.
			if (bookSpecified == null){
				releaseBook();	// don't keep track the book
			}
			// setClosed removes this listener and detaches the designer again, so the two calls
			// stay paired.
			getSSView().addListener(bookListener);
			getViewState().attach(designer);
		}finally{
			unlockBook();
		}
		// The component is added to the content pane only after the lock is released.
		getContentPane().add(book);
	}

	FormatSet getCellFormats(){
		return getViewState().getCellFormats();
	}
	
	/**
	 * Runs a FormatOption on the current view with the given fill flag; command 222 passes true
	 * and command 382 passes false.
	 */
	void applyFormatOption(boolean fill)throws F1Exception{
		new FormatOption(getSSView(), false, null).startPrint(fill);
	}

	public void actionPerformed(ActionEvent e){
		Object object = e.getSource();
		String command = e.getActionCommand();
		int type = -1;
		if (command.charAt(0) == 27){
			type = Integer.parseInt(command.substring(1));
		}
		lockBook();
		try{
			CellFormat format = newCellFormat();
			switch (type){
				case -1:
					// a number format chosen from the popup menu
					format.setValueFormatLocal(command);
					createUndoNamed(335544327, resources.getString(404));
					format.setCellFormats(getCellFormats());
					break;
				case 390:
					int rgb = ((ColorGrid)object).getSelectedRgb();
					// While the view holds a forced format, the font color goes into that pending
					// format instead of the cells, and no undo entry is made.
					Format force = ((ViewState)getSSView().getState()).getForcedFormat();
					if( force == null ) {
						force = format;
					}
					force.setFontColor(rgb);

					if( force == format ) {
						createUndo(335544327, type);
						format.setCellFormats(getCellFormats());
					} else ((ViewState)getSSView().getState()).setForcedFormat(force);
					break;
				case 391:
					rgb = ((ColorGrid)object).getSelectedRgb();
					// When the pattern is undefined or 0, pattern 1 is set before the foreground
					// color, so the color is applied together with a nonzero pattern.
					if (format.isUndefined((short)13) || format.getPattern() == 0){
						format.setPattern((short)1);
					}
					format.setPatternFG(rgb);
					createUndo(335544327, type);
					format.setCellFormats(getCellFormats());
					break;
			}
		}catch (Throwable t){
			showError(t);
		}finally{
			unlockBook();
		}
		// After the lock is released, the color grid's popup parent is hidden;
		// popupMenuWillBecomeInvisible then deselects the toggle button and clears popupMenu.
		if (object instanceof ColorGrid){
			((ColorGrid)object).getParent().setVisible(false);	// hide color pop-up
		}
	}

	/**
	 * The view's anchor row; commands that act on one cell, such as the data range commands and
	 * page breaks, use the anchor.
	 */
	int getTopRow(){
		return getSSView().getAnchorRow();
	}

	int getLeftColumn(){
		return getSSView().getAnchorCol();
	}

	public void endUpdate(int item){
	}

	void beep2(){
		Toolkit.getDefaultToolkit().beep();
	}

	BookImpl getBook(){
		return (BookImpl)getSSView().getBook();
	}
	String getBookName(){
		return getBook().getName();
	}

	WorkbookSheets getSheets(){
		return getSSView().getBookState();
	}

	/**
	 * Counting stops at two, so a large selection costs no more than two steps; with five objects
	 * selected, count reaches 2 and the result is true.
	 */
	boolean hasMultipleObjects(){
		int count = 0;
		GRObject object = getSelection().firstObject();
		// count the selected objects, stopping at two
		for (; object != null && count < 2; count++, object = getSelection().nextObject()){
		}
		return count >= 2;
	}
	/**
	 * Looks for any selected object of type 0, the type groupObjects passes when it creates a
	 * group; removeObjects acts only when one is found.
	 */
	boolean hasGraphicObject(){
		for( GRObject object=getSelection().firstObject(); object != null; object=getSelection().nextObject() ) {
			if( object.getType() == 0 ) return true;
		}
		return false;
	}
	CellFormat newCellFormat(){
		return new CellFormat(getCellFormats());
	}
	/**
	 * Returns the shared buffer emptied; callers build into it and call toString before anything
	 * else clears it.
	 */
	TextBuffer clearTextBuffer(){
		textBuffer.clear();
		return textBuffer;
	}

	void requireSingleRange()throws F1Exception{
		if (getSelectionCount() != 1){
			// Error 14 is raised for zero or for two or more selected ranges.
			throwError((short)14);
		}
	}
	void requireUnprotected()throws F1Exception{
		if (getViewState().isProtected()){
			throwError((short)29);
		}
	}
	/**
	 * Applies one format property to every selected range after checking protection. Property 3
	 * first removes every selected graphic object; that loop ends only when removing an object
	 * also drops it from the selection, since firstObject is asked again each time.
	 */
	void applyFormatToRanges(short property)throws F1Exception{
		requireUnprotected();
		if( property == 3) {
			GRObject gro;
			while( (gro=getSelection().firstObject()) != null )
				getSheet2().removeGRObject(gro);
		}
		for (int index = 0; index < getSelectionCount(); index++){
			getCellFormats().applyToRangeFull(getRange(index), false, (short)6, property, true);
		}
	}
	/**
	 * The view is refreshed before the book is read, then the book's modified mark is removed, so
	 * a later close does not prompt to save it.
	 */
	void releaseBook(){
		getSSView().refreshView();
		BookImpl book = getBook();
		if (openBooks.get(book) != null){
			openBooks.remove(book);
		}
	}
	
	/**
	 * Hides the popup menu
	 */
	void hidePopup(){
		if (popupMenu != null){
			popupMenu.setVisible(false);
			popupMenu = null;
		}
	}
	
	/**
	 * setClosed throws a veto when the user cancels the save prompt; that case and any other
	 * failure return false and leave the frame open.
	 */
	boolean tryClose(){
		try{
			setClosed(true);
			return true;
		}catch (Throwable t){
			return false;
		}
	}
	ViewState getViewState(){
		return (ViewState)getSSView().getState();
	}

	/**
	 * The collection is searched by row then column. A sheet with no data ranges, no range at that
	 * cell, or an F1Exception all leave the sheet unchanged without a message.
	 */
	void deleteDataRange(int col, int row){
		try{
			DataRangeCollection coll = getSheet2().getDataRanges();
			if (coll == null){
				return; //no data
			}
			DataRange range = coll.find(row, col);
			if (range == null){
				return;
			}
			coll.delete(range);
		}catch (F1Exception e){
			return;
		}
	}
	/**
	 * The undo name is the first line of resource string stringId.
	 */
	protected UndoEntry createUndo(int mode, int stringId)throws F1Exception{
		return createUndoNamed(mode, resources.getFirstLine(stringId));
	}
	/**
	 * An undo entry is made and handed to the designer only while the designer is active;
	 * otherwise null is returned, and callers pass that null on.
	 */
	UndoEntry createUndoForObject(int mode, int stringId, GRObject grObj)throws F1Exception{
		UndoEntry undo = null;
		if (designer.isActive()){
			undo = new UndoEntry(getViewState(), mode, grObj, resources.getFirstLine(stringId));
			designer.handle(undo);
		}
		return undo;
	}
	UndoEntry createUndoNamed(int mode, String name)throws F1Exception{
		UndoEntry undo = null;
		if (designer.isActive()){
			undo = new UndoEntry(getViewState(), null, null, mode, name);
			designer.handle(undo);
		}
		return undo;
	}
	/**
	 * Adds one menu item per visible number format of the given category, labelled with its format
	 * string for the book's group. popupMenu must already exist, since showToggleMenu creates it
	 * first. Each item reports to actionPerformed with its label as the command.
	 */
	void addMenuItems(int type){
		int count = getBook().getNumberFormatCount();
		for (int index = 0; index < count; index++){
			CellStyle style = getBook().getNumberFormatAt(index);
			if (!style.isHidden() && style.getCategory() == type){
				TextBuffer buffer = clearTextBuffer();
				Group group = getBook().getGroup();
				style.toFormatString(group, group.getFormatInfo(), buffer);
				JMenuItem item = new JMenuItem(buffer.toString());
				item.addActionListener(this);
				popupMenu.add(item);
			}
		}
	}
	/**
	 * Toggles a selection-based scroll region. If the view already holds a nonzero selection row
	 * or column count, both counts are reset to 0. Otherwise the first range must not span the
	 * full sizes tested below and must not start before the cursor, or error 35 is thrown.
	 */
	void adjustScrollPosition()throws F1Exception{
		CellRange range = getRange(0);
		// In this file firstCol and lastCol are used as row bounds and firstRow and lastRow as
		// column bounds; the same reading appears in applyRowColumnOption and the outline
		// commands.
		int top = range.firstCol, bottom = range.lastCol;
		int left = range.firstRow, right = range.lastRow;
		int row = getSSView().getCursorRow();
		int column = getSSView().getCursorCol();
		boolean wholeCols = (right-left+1 == 65535);
		boolean wholeRows = (bottom-top+1 == 255);
		SheetOptions info = getScrollState();
		if (info.getSelectionColumnCount() != 0 || info.getSelectionRowCount() != 0){
			info.setSelectionRowCount (0);
			info.setSelectionColumnCount (0);
		}else if (wholeCols || wholeRows || top < row || left < column){
			throwError((short)35);
		}else{
			// The region starts at the cursor and spans up to the range's corner: with the cursor
			// at row 2, column 1 and the range at top 5, left 3, the start is (2, 1) with 3 rows
			// and 2 columns.
			info.setSelectionStartRow (row);
			info.setSelectionRowCount (top-row);
			info.setSelectionStartColumn (column);
			info.setSelectionColumnCount (left-column);
		}
	}
	public int countItems(int type){
		return 0;
	}
	/**
	 * Returns no key map when the book forbids deletion; otherwise the format handler while
	 * graphic objects are selected, and the edit handler when none are.
	 */
	public AcceleratorMap getKeyMap(){
		if( book.isAllowDelete() ) {
			return hasColumnSelection ? designer.formatHandler : designer.editHandler;
		} else return null;
	}
	/**
	 * Ensures that we have the group lock.
	 */
	void lockBook(){
		book.getLock(); //currently used as lock
		// The group is remembered so that unlockBook can release it.
		group = book.getBook().getGroup();
	}

	/**
	 * Returns the selected objects in the sheet's stacking order. The first pass counts them; the
	 * second walks the sheet's object list from the first object and keeps each one found in the
	 * selection, stopping once all are collected.
	 */
	private GRObject[] getSelectedObjects(){
		// first, scan current selection to count objects
		int count = 0;
		for (GRObject object = getSelection().firstObject(); object != null; object = getSelection().nextObject()){
			count++;
		}
		// then collect object preserving their relative order on the Z-stack
		GRObject[] members = new GRObject[count];
		int collected = 0;
		for( GRObject object=getSheet2().getFirstGRObject(); object != null && collected < count; object=object.getNextObject() ) {
			for( GRObject selection=getSelection().firstObject(); selection != null; selection=getSelection().nextObject() ) {
				if( object == selection ) {
					members[collected++] = selection;
					break;
				}
			}
		}
		return members;
	}

	/**
	 * Does nothing unless two or more objects are selected. Otherwise it creates a type-0 object
	 * with zero position and size, moves the members into it, makes it the only selection and then
	 * records an undo entry that refers to the group.
	 */
	void groupObjects(int type)throws F1Exception{
		if (hasMultipleObjects()){
			requireUnprotected();
			GRObject[] members = getSelectedObjects();
			GRObject objectGroup = getSheet2().addGRObject((short)0, 0.0, 0.0, 0.0, 0.0);
			// assemble bottom-up to allow the group retain the order of the members
			for (int index=members.length-1; index >= 0; index--){
				objectGroup.addObject(members[index]);
			}
			getSelection().replaceWith(objectGroup);
			createUndoForObject(33554460, type, objectGroup);
		}
	}
	
	/**
	 * Stores whether this frame is maximized in the shared settings, asks the designer to refresh,
	 * and moves keyboard focus to the book.
	 */
	public void internalFrameActivated(InternalFrameEvent e){
		Designer.settings.maximizeChildren = isMaximum();
		designer.scheduleRun();
		requestFocus();
		focusBook();
	}
	public void internalFrameClosed(InternalFrameEvent e){
	}
	/**
	 * Because the default close operation does nothing, the close button ends up here; a veto from
	 * setClosed is swallowed and the frame stays open.
	 */
	public void internalFrameClosing(InternalFrameEvent e){
		try{
			setClosed(true);
		}catch (Throwable t){
		}
	}
	public void internalFrameDeactivated(InternalFrameEvent e){
		designer.scheduleRun();
	}
	public void internalFrameDeiconified(InternalFrameEvent e){
	}
	/**
	 * Selects the designer's first frame when there is one; any failure, including a veto, is
	 * ignored.
	 */
	public void internalFrameIconified(InternalFrameEvent e){
		try{
			if (designer.getFrameCount() <= 0){
				return;
			}
			designer.getFrame(0).setSelected(true);
		}catch (Throwable t){
		}
	}
	public void internalFrameOpened(InternalFrameEvent e){
	}
	/**
	 * True when the book carries a modified mark in openBooks; the view is refreshed before the
	 * book is read.
	 */
	boolean isRegistered(){
		getSSView().refreshView();
		if (openBooks.get(getBook()) == null){
			return false;
		}else{
			return true;
		}
	}
	public boolean isOpaque(){
		if (maximized){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * @return true if one range is selected and a break exists at its top row or left column.
	 */
	boolean isSingleCellSelection(){
		// The header section holds the row breaks and the footer section the column breaks.
		if (getSelectionCount() == 1){
			HeaderFooter d = getSheetDimensions();
			CellRange range = getRange(0);
			// The range's first row and first column, using this file's reading of the CellRange
			// fields.
			int row = range.firstCol, column = range.firstRow;
			int horizontalBreak = d.getHeaderSection().ceiling(row);
			// The header section holds the row breaks and the footer section the column breaks;
			// either test passing makes the result true.
			if( column == d.getFooterSection().ceiling(column) ||
				 row == horizontalBreak )
				return true;
		}
		return false;
	}
	JBook getJBook(){
		return book;
	}

	/**
	 * Carries out one command id under the group lock, which the finally block releases.
	 * OutOfMemoryError is reported as F1Exception 3, InvocationTargetException by its target, and
	 * any other Throwable as it is. Handled ids queue a snapshot refresh and return true; unknown
	 * ids return false so the caller can try other handlers.
	 */
	@Override
	public boolean onItemAction(int item, int code, Component source){

		boolean processed = true;
		try {

			lockBook();
			switch (item) {

				case 211:
					tryClose();
					break;

				case 212:
					// repeat while the save asks to be retried
					while( saveBook(false) == 0)
						;
					break;

				// Save As keeps showing the file dialog until the save succeeds or is cancelled;
				// saveBook returns 0 to ask for another try.
				case 213:
					while( saveBook(true) == 0)
						;
					break;

				case 214:
					showDialog(new PageSetupDlg(book));
					break;

				// Builds the print area from the selection as comma-separated absolute references,
				// skipping full-sheet ranges. Rows are written one-based after the column label,
				// so rows 0 to 4 give "$<label>$1:$<label>$5". If every range is a full sheet, an
				// empty string is set.
				case 216: {
					TextBuffer areaBuff = clearTextBuffer();
					for (int index = 0; index < getSelection().size(); index++) {
						CellRange range = getRange(index);
						if (!range.isFullSheet()) {
							if (areaBuff.count > 0) {
								areaBuff.append(',');
							}
							int topRow = range.firstCol, leftColumn = range.firstRow;
							areaBuff.append('$');
							ColumnLabelWriter.appendLabel(leftColumn, areaBuff);
							areaBuff.append('$');
							areaBuff.append(topRow + 1);
							areaBuff.append(':');
							int bottomRow = range.lastCol, rightColumn = range.lastRow;
							areaBuff.append('$');
							ColumnLabelWriter.appendLabel(rightColumn, areaBuff);
							areaBuff.append('$');
							areaBuff.append(bottomRow + 1);
						}
					}
					book.setPrintArea(areaBuff.toString());
					break;
				}

				// Passing null removes the print area.
				case 217:
					book.setPrintArea(null);
					break;

				// Only ranges that cover full rows or full columns, but not both, become print
				// titles; each one is written in the same absolute form as the print area.
				case 219: {
					TextBuffer titlesBuff = clearTextBuffer();
					for (int index = 0; index < getSelection().size(); index++) {
						CellRange range = getRange(index);
						boolean wholeCols = range.isFullColumns();
						boolean wholeRows = range.isFullRows();
						if (wholeCols || wholeRows) {
							if (wholeCols != wholeRows) {
								if (titlesBuff.count > 0) {
									titlesBuff.append(',');
								}
								int topRow = range.firstCol, leftColumn = range.firstRow;
								titlesBuff.append('$');
								ColumnLabelWriter.appendLabel(leftColumn, titlesBuff);
								titlesBuff.append('$');
								titlesBuff.append(topRow + 1);
								titlesBuff.append(':');
								int bottomRow = range.lastCol, rightColumn = range.lastRow;
								titlesBuff.append('$');
								ColumnLabelWriter.appendLabel(rightColumn, titlesBuff);
								titlesBuff.append('$');
								titlesBuff.append(bottomRow + 1);
							}
						}
					}
					book.setPrintTitles(titlesBuff.toString());
					break;
				}

				case 220:
					book.setPrintTitles(null);
					break;

				case 222:
					applyFormatOption(true);
					break;

				case 226:
					// The undo entry is taken before the cut so it can record the cells as they
					// were; copying changes nothing and takes no entry.
					createUndo(304087048, item);
					book.editCut();
					break;

				case 227:
					book.editCopy();
					break;

				case 228:
					createUndo(37748745, item);
					book.editPaste();
					break;

				case 229:
					showDialog(new PasteSpecialDlg(book));
					break;

				case 230:
					if (!getViewState().isGridShown()) {
						getViewState().showGrid();
					} else {
						getViewState().hideGrid();
					}
					break;

				case 231:
					// Switches the view's sub-mode between 0 and 1; command 231 is enabled only
					// while an object of type 9 is selected.
					getViewState().setSubMode(getViewState().getSubMode() == 1 ? (short) 0 : (short) 1);
					break;

				case 232:
					// Walks the sheet's object list from the first object and adds each one to the
					// selection.
					GRObject grObject = getSheet2().getFirstGRObject();
					while (grObject != null) {
						getSelection().addObject(grObject);
						grObject = grObject.getNextObject();
					}
					break;

				case 234:
					createUndo(335544330, item);
					getCellFormats().coalesceHorizontal();
					break;

				case 235:
					createUndo(335544331, item);
					getCellFormats().coalesceVertical();
					break;

				case 237:
					createUndo(335544326, item);
					applyFormatToRanges((short) 3);
					break;

				case 238:
					createUndo(335544326, item);
					applyFormatToRanges((short) 1);
					break;

				case 239:
					createUndo(335544326, item);
					applyFormatToRanges((short) 2);
					break;

				case 240:
					if (hasColumnSelection) {
						createUndo(35651610, 405);
						applyFormatToRanges((short) 3);
					} else {
						showDialog(new DeleteDlg(book));
					}
					break;

				case 241:
					// Deletion goes ahead only when the confirmation returns 0. getSelectedSheets
					// fills the first and last selected sheet indexes, so a selection of sheets 2
					// to 4 deletes 3 sheets starting at index 2.
					if (showConfirm(resources.getString(26), 0) == 0) {
						UndoEntry undo = createUndo(536870924, item);
						int[] range = new int[2];
						getViewState().getSelectedSheets(range);
						getBook().deleteSheetRange(range[0], range[1] - range[0] + 1, undo);
					}
					break;

				case 242:
					showDialog(new FindDlg(book));
					break;

				case 243:
					showDialog(new ReplaceDlg(book));
					break;

				case 244:
					showDialog(new GotoDlg(book));
					break;

				case 245:
					// Flips the hidden flag of the workbook sheets state; updateItemState shows
					// the same flag as the check mark.
					getSheets().setHidden(!getSheets().isHidden());
					break;

				case 247:
					getScrollState().setZoom(25);
					break;

				case 248:
					getScrollState().setZoom(50);
					break;

				case 249:
					getScrollState().setZoom(75);
					break;

				case 250:
					getScrollState().setZoom(100);
					break;

				case 251:
					getScrollState().setZoom(200);
					break;

				case 253:
					showDialog(new InsertDlg(book));
					break;

				case 254: {
					UndoEntry undo = createUndo(71303182, item);
					CellRange cells = getRange(0);
					// The insert mode depends on the modifier keys: Control with Shift gives 19,
					// Control alone 35, and no Control 3; command 255 uses 20, 36 and 4 in the
					// same way.
					getCellFormats().insertCells(
						cells.firstCol, cells.firstRow, cells.lastCol, cells.lastRow, (short) (book
							.getAdapter().isControlDown() ? book.getAdapter()
							.isShiftDown() ? 19 : 35
							: 3), undo);
					break;
				}

				case 255: {
					UndoEntry undo = createUndo(71303183, item);
					CellRange cells2 = getRange(0);
					getCellFormats().insertCells(
						cells2.firstCol, cells2.firstRow, cells2.lastCol, cells2.lastRow, (short) (book
							.getAdapter().isControlDown() ? book.getAdapter()
							.isShiftDown() ? 20 : 36
							: 4), undo);
					break;
				}

				case 256: {
					UndoEntry undo = createUndo(536870928, item);
					int[] range2 = new int[2];
					getViewState().getSelectedSheets(range2);
					// With Control held, sheets are inserted after the last selected sheet,
					// otherwise before the first. For selected sheets 1 to 2, Control inserts 2
					// sheets at index 3 and the view then shows sheet 1.
					getBook().insertSheetRange(
						(book.getAdapter().isControlDown()) ? range2[1] + 1
							: range2[0], range2[1] - range2[0] + 1, undo);
					getSSView().setSheet(getBook().getSheet(range2[0]));
					break;
				}

				case 257: {
					// remove the breaks at the selection, or add them
					HeaderFooter dimensions = getSheetDimensions();
					if (isSingleCellSelection()) {
						dimensions.getHeaderSection().remove(getTopRow());
						dimensions.getFooterSection().remove(getLeftColumn());
					} else {
						// Breaks are added only at indexes above 0, so an anchor in row 0 or
						// column 0 adds no break on that side.
						if (getLeftColumn() > 0) {
							dimensions.getFooterSection().add(getLeftColumn());
						}
						if (getTopRow() > 0) {
							dimensions.getHeaderSection().add(getTopRow());
						}
					}
					break;
				}

				case 258:
					showDialog(new DefinedNameDlg(book));
					break;

				case 259:
					// Each line-style command selects its style, or goes back to style 0 when that
					// style is already active; see toggleLineStyle.
					toggleLineStyle((short) 5);
					break;

				case 260:
					toggleLineStyle((short) 8);
					break;

				case 262:
					toggleLineStyle((short) 4);
					break;

				case 263:
					toggleLineStyle((short) 1);
					break;

				case 264:
					toggleLineStyle((short) 3);
					break;

				case 265:
					toggleLineStyle((short) 9);
					break;

				case 266:
					toggleLineStyle((short) 2);
					break;

				case 268:
					toggleLineStyle((short) 7);
					break;

				case 269:
					toggleLineStyle((short) 102);
					break;

				case 270:
					toggleLineStyle((short) 101);
					break;

				case 271:
					toggleLineStyle((short) 104);
					break;

				case 272:
					toggleLineStyle((short) 12);
					break;

				case 273:
					toggleLineStyle((short) 6);
					break;

				case 274:
					toggleLineStyle((short) 0);
					break;

				case 276:
					showDialog(new FormatCellsDlg(book));
					break;

				case 278:
					showDialog(new RowHeightDlg(book));
					break;

				case 279:
					createUndo(83886082, item);
					// The first flag picks rows (true) or columns (false) and the second sets the
					// hidden state on every selected range.
					applyRowColumnOption(true, true);
					break;

				case 280:
					createUndo(83886082, item);
					applyRowColumnOption(true, false);
					break;

				case 281:
					showDialog(new DefRowHeightDlg(book));
					break;

				case 283:
					showDialog(new ColWidthDlg(book));
					break;

				case 284: {
					createUndo(75497475, item);
					int selectionCount = getSelectionCount();
					for (int index = 0; index < selectionCount; index++) {
						CellRange columns = getRange(index);
						// The last argument is true only when the range's first row is 0 and its
						// last row is 1073741823.
						book.setColWidthAuto(columns.firstCol, columns.firstRow, columns.lastCol, columns.lastRow,
							columns.firstCol == 0 && columns.lastCol == 1073741823);
					}
					break;
				}

				case 285:
					createUndo(75497475, item);
					applyRowColumnOption(false, true);
					break;

				case 286:
					createUndo(75497475, item);
					applyRowColumnOption(false, false);
					break;

				case 287:
					showDialog(new DefColWidthDlg(book));
					break;

				case 289:
					showDialog(new SheetVisibilityDlg(book));
					break;

				case 290:
					showDialog(new FormatSheetDlg(book));
					break;

				case 291:
					// Sets the cell protection to the opposite of the current sheet's protection
					// flag.
					getCellFormats().setProtection(!getSheet2().isEnableProtection());
					break;

				case 293:
					showDialog(new FormatObjectDlg(book));
					break;

				case 294:
					getCellFormats().deleteObjects();
					break;

				case 295:
					getCellFormats().deleteObjectsReverse();
					break;

				case 296:
					groupObjects(item);
					break;

				case 297:
					removeObjects(item);
					break;

				case 298:
					showDialog(new FormatConditionalDlg(book));
					break;

				case 299:
					adjustScrollPosition();
					break;

				case 300:
					showDialog(new DefFontDlg(book));
					break;

				case 301:
					// The calculation order is invalidated before the recalculation runs.
					getBook().invalidateOrder();
					getBook().recalc();
					break;

				// Command 302 does nothing; updateItemState hides it.
				case 302:
					break;

				case 303:
					showDialog(new OptionsDlg(book));
					break;

				case 306:
					showDialog(new NumberFormatDlg(book));
					break;

				case 307:
					showDialog(new CustomFormatDlg(book));
					break;

				case 308:
					showDialog(new CellStyleDlg(book));
					break;

				case 309:
					// Data range commands act on the anchor cell, passed as column then row.
					refreshDataRange(getLeftColumn(), getTopRow());
					break;

				case 310:
					refreshAllData();
					break;

				case 311:
					showDialog(new SpecialPasteDlg(book));
					break;

				case 312:
					showDialog(new SpecialPasteDlg(book, true));
					break;

				case 313:
					deleteDataRange(getLeftColumn(), getTopRow());
					break;

				case 314:
					showDialog(new SortDlg(book));
					break;

				case 316:
				case 317:
				case 318: {
					// outline level: 316 raises, 317 lowers, 318 clears
					int rowLevel = 0;
					boolean expand = true;
					switch (item) {
						case 316:
							rowLevel = 1;
							break;

						case 317:
							rowLevel = -1;
							expand = true;
							break;

						case 318:
							rowLevel = 0;
							expand = false;
							break;
					}
					// The ranges come from the view's borders list, not the selection model. A
					// range that covers full rows changes the row outline levels, one that covers
					// full columns changes the column levels, and a range that covers both changes
					// both.
					RangeList rangeList = getScrollState().borders;
					for (int index = 0; index < rangeList.size(); index++) {
						CellRange range = rangeList.endUpdate(index);
						if (range.isFullRows()) {
							getSheet2().setRowOutlineLevel(range.firstCol, range.lastCol, rowLevel, expand);
						}
						if (range.isFullColumns()) {
							getSheet2().setColOutlineLevel(range.firstRow, range.lastRow, rowLevel, expand);
						}
					}
					break;
				}

				case 319:
					showDialog(new OutlineOptionsDlg(book));
					break;

				case 382:
					applyFormatOption(false);
					break;

				case 383:
					createUndo(301989901, item);
					fillSequence(true);
					break;

				case 384:
					createUndo(301989901, item);
					fillSequence(false);
					break;

				case 385:
				case 386:
				case 387:
				case 388:
				case 389:
				case 392:
				case 393:
				case 394:
				// Font commands write to the view's pending forced format when one exists,
				// otherwise to a new cell format; the alignment and merge cases write only to the
				// new cell format.
				case 395: {
					CellFormat cell = newCellFormat();
					Format force = ((ViewState) getSSView().getState()).getForcedFormat();
					if (force == null) {
						force = cell;
					}
					switch (item) {
						case 385:
							if (source instanceof ToolComboBox) {
								ToolComboBox box = (ToolComboBox) source;
								String text = box.getEditorText();
								if (text != null) {
									force.setFontName(text);
								}
								box.beginUpdate();
								book.requestFocus();
								box.endUpdate();
							}
							break;
	
						case 386:
							if (source instanceof ToolComboBox) {
								ToolComboBox box = (ToolComboBox) source;
								String text = box.getEditorText();
								if (text != null) {
									int points = 0;
									try {
										// Text that does not parse leaves 0, which the range test
										// rejects: "12" sets 12 points, while "abc" and "500"
										// change nothing.
										points = Integer.parseInt(String.valueOf(text));
									} catch (NumberFormatException e) {
									}
									if (points >= 1
										&& points <= 409) {
										force.setFontSizeInPoints(points);
									}
								}
								box.beginUpdate();
								book.requestFocus();
								box.endUpdate();
							}
							break;
	
						case 387:
							// The bold, italic and underline toggles invert the values that run
							// cached in the snapshot, not a fresh read of the cells.
							force.setFontBold(!fontBold);
							break;
	
						case 388:
							force.setFontItalic(!fontItalic);
							break;
	
						case 389:
							force.setFontUnderline(!fontUnderline);
							break;
	
						case 392:
							// Clicking the alignment that is already active sets alignment 0;
							// otherwise that alignment is set.
							cell.setHorizontalAlignment(horizontalAlignment == 1
								? (short) 0 : (short) 1);
							break;
	
						case 393:
							cell.setHorizontalAlignment(horizontalAlignment == 2
								? (short) 0 : (short) 2);
							break;
	
						case 394:
							cell.setHorizontalAlignment(horizontalAlignment == 3
								? (short) 0 : (short) 3);
							break;
	
						case 395:
							// When merging would lose cell data and the user does not confirm with
							// 0, the method returns true without changing anything; the finally
							// block still releases the lock, and scheduleUpdate resets the toolbar
							// button.
							cell.setMergeCells(!mergeCells);
							if (cell.wouldMergedCellsLoseData(getCellFormats())) {
								if( showConfirm(this.resources.getString(413), 0) != 0) {
									scheduleUpdate(); // refresh to update control state
									return true;
								}
							}
							break;
					}
					// When force is the new cell format, the change is applied to the cells with
					// an undo entry; otherwise force is stored back as the view's forced format
					// and the cells are left unchanged.
					if (force == cell) {
						createUndo(335544327, item);
						cell.setCellFormats(getCellFormats());
					} else {
						((ViewState) getSSView().getState()).setForcedFormat(force);
					}
					break;
				}

				case 390:
				case 391:
				case 396:
				case 397:
				case 399:
				case 400:
				case 401:
				    // These ids belong to toggle buttons that open a popup; the popup opens only
				    // when the source is a JToggleButton.
				    if(source instanceof JToggleButton){
				    	this.showToggleMenu(item, (JToggleButton)source);
				    }
					break;

				case 398:
					// euro currency format
					try{
						BorderFormat source2 = designer.getGroup().getFormatInfo();
						// Copies the group's currency layout with the euro sign, 2 decimals and a
						// spacing choice taken from the first quoted flag. The copy supplies the
						// spacer and alignment parts for the format sections.
						BorderFormat clone = source2.copyWith("\u20ac", 2, true, true, source2.quotedFlags[0] ? 1 : 2);
						TextBuffer buffer = new TextBuffer(clone.leftSpacer(true, true));
						buffer.append("#,##0.00");
						buffer.appendBuffer(clone.rightSpacer(true, true));
						// Four sections are joined with ';': positive, negative, zero shown as
						// "\-??", and text wrapped in "_(* " and "_)" or "_-* " and "_-",
						// depending on the parenthesized flag.
						buffer.append(';');
						buffer.appendBuffer(clone.leftAlignedPart(true, true));

						buffer.append("#,##0.00");
						buffer.appendBuffer(clone.rightAlignedPart(true, true));
						buffer.append(';');
						buffer.appendBuffer(clone.leftSpacer(true, true));
						buffer.append("\\-??");
						buffer.appendBuffer(clone.rightSpacer(true, true));

						buffer.append(';');
						buffer.appendBuffer(new TextBuffer((clone.parenthesized) ? "_(* " : "_-* "));
						buffer.append('@');
						buffer.appendBuffer(new TextBuffer((clone.parenthesized) ? "_)" : "_-"));
						BorderFormat format = designer.getGroup().getFormatInfo(1610612736);
						CellFormat cell = newCellFormat();
						cell.parseValueFormat(buffer.toString(), format);
						createUndoNamed(335544327, resources.getString(404));
						cell.setCellFormats(getCellFormats());
					}
					catch(Throwable t){
						// Errors here are shown by this inner handler, so the outer catch blocks
						// do not see them.
						showError(t);
					}
					break;

				default:
					processed = false;
					break;
			}
		} catch (OutOfMemoryError e) {
			showError(new F1Exception((short) 3));
		} catch (InvocationTargetException e) {
			showError(e.getTargetException());
		} catch (Throwable e) {
			showError(e);
		} finally {
			unlockBook();
		}
		// Runs after the lock is released, so the queued refresh does not execute inside the
		// locked region.
		if (processed) {
			scheduleUpdate();
		}
		return processed;
	}

	public void beginUpdate(int item){
		if (book != null){
			book.childIsActive();
		}
	}
	
	/**
	 * The maximized flag is raised around the superclass paint so that isOpaque returns false
	 * while painting.
	 */
	public void paint(Graphics g) {
		maximized = true;
		super.paint(g);
		maximized = false;
	}
	/**
	 * Builds and shows a popup under the button, only while the button is selected. Color ids get
	 * a ColorGrid whose command is character 27 followed by the id, which actionPerformed decodes.
	 * The other ids add number-format items by category: 396 adds categories 0 and 1, 401 adds 3
	 * and 4, 397 adds 2, 399 adds 5 and 400 adds 6.
	 */
	void showToggleMenu(int item, JToggleButton button)throws Throwable{
		if (button.isSelected()){
			this.popupMenu = new JPopupMenu();
			this.popupMenu.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			String command;
			int itemType = 0;
			switch (item){
				case 390:
				case 391:
					getSSView().getPalette();
					Adapter adapter = (Adapter)getSSView().getAdapter();
					ColorPickerBase colors = new ColorGrid(adapter);
					command = new StringBuffer("\u001b").append(Integer.toString(item)).toString(); 
					colors.addCommandListener(this, command);
					this.popupMenu.add(colors);
					break;

				default:
					switch (item){
						case 396:
							addMenuItems(0);
							itemType = 1;
							break;

						case 397:
							itemType = 2;
							break;

						case 399:
							itemType = 5;
							break;

						case 400:
							itemType = 6;
							break;

						case 401:
							addMenuItems(3);
							itemType = 4;
							break;

					}
					addMenuItems(itemType);
					break;
			}
			// The listener is removed again in popupMenuWillBecomeInvisible, so each popup gets
			// exactly one.
			popupMenu.addPopupMenuListener(this);
			this.book.childIsActive();
			this.popupMenu.show(button, 0, button.getSize().height);
		}
	}
	public void popupMenuCanceled(PopupMenuEvent e){
	}
	/**
	 * Cleans up after any popup closes: deselects the invoking toggle button, empties the menu and
	 * gives focus back to the book. The cast holds because showToggleMenu shows the popup with the
	 * button as invoker.
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e){
		if (this.popupMenu != null){
			this.popupMenu.removePopupMenuListener(this);
			((JToggleButton)popupMenu.getInvoker()).setSelected(false);
			this.popupMenu.removeAll();
			this.popupMenu.setInvoker(null);
			this.popupMenu = null;
			focusBook();
		}
	}
	public void popupMenuWillBecomeVisible(PopupMenuEvent e){
	}
	/**
	 * Supplies the header and footer sections that isSingleCellSelection and command 257 use as
	 * the row and column break lists.
	 */
	HeaderFooter getSheetDimensions(){
		return getSheet2().getHeaderFooter();
	}
	/**
	 * Returns the index-th selected range; endUpdate here serves as the index accessor.
	 */
	CellRange getRange(int index){
		return getSelection().endUpdate(index);
	}
	/**
	 * Looks up the data range at the cell by row then column, finds its data source and refreshes
	 * that source. A sheet with no data ranges, no source, or any exception ends the method
	 * silently.
	 */
	void refreshDataRange(int col, int row){
		try{
			DataRangeCollection coll = getSheet2().getDataRanges();
			if (coll == null){
				return; //no data
			}
			DataRange range = coll.find(row, col);
			DataSourceCollection dataSrcColl = getBook().getDataSourceCollection();
			Source source = dataSrcColl.find(range);
			if (source == null){
				return;
			}
			dataSrcColl.refresh(source);
		}catch (Exception e){
			return;
		}
	}
	/**
	 * Refreshes every data source of the book; a missing collection or any exception ends the
	 * method silently.
	 */
	void refreshAllData(){
		try{
			DataSourceCollection dataSrcColl = getBook().getDataSourceCollection();
			if (dataSrcColl == null){
				return;
			}
			dataSrcColl.refresh();
		}catch (Exception e){
			return;
		}
	}

	/**
	 * Releases the group lock taken by lockBook.
	 */
	void unlockBook(){
		// The book's current group is read again, so the lock released is the group the model
		// holds now.
		if( book != null ) {
			Model m = book.getBook();
			if( m != null ) {
				Group g = m.getGroup();
				if( g != null ) group = g;
			}
		}
		if( group != null ) {
			group.releaseLock();
			// The cached group is cleared only once the thread no longer holds its lock, so nested
			// lockBook and unlockBook pairs stay balanced.
			if( !group.isLockedByCurrentThread() ) group = null;
		}
	}
	/**
	 * Takes back the lock depth saved by unwindLock and caches the book's group again.
	 */
	void restoreLock(int token){
		book.rewindLock(token);
		group = book.getBook().getGroup();
	}
	/**
	 * Recomputes the command snapshot when a refresh is pending; it runs either from invokeLater
	 * or directly from updateItemState. refreshPending is cleared even when the book is gone or a
	 * query fails.
	 */
	public void run(){
		if (this.refreshPending){
			if (book != null){
				lockBook();
				try{
					View view = getSSView();
					Book book = view.getBook();
					BorderSet borders = view.getSelectionModel();
					WorkbookSheets sheets = view.getBookState();
					SheetOptions info = view.getViewInfoLazy();
					ViewState view_state = (ViewState)view.getState();
					// Counts as protected state while cell editing is active or an editor exists;
					// onViewChanged reads this flag.
					hasProtectedState = view_state.isEditing() || view_state.getEditor() != null;
					FormatSet formats = view_state.getCellFormats();
					selectionRangeCount = borders.size();
					selectionColumnCount = borders.countObjects();
					hasSelection = (selectionRangeCount > 0);
					singleRangeSelected = (selectionRangeCount == 1);
					hasColumnSelection = (selectionColumnCount > 0);
					singleColumnSelected = (selectionColumnCount == 1);
					// A row header, column header or top-left header selection also counts for
					// canFormatCells.
					hasSpecialSelection = this.book.isRowHeaderSelected() || this.book.isColHeaderSelected() || this.book.isTopLeftHeaderSelected();
					fullRowAndColumnSelected = columnsSelected = rowsSelected = false;
					for (int index = 0; index < selectionRangeCount; index++){
						CellRange range = borders.endUpdate(index);
						rowsSelected |= range.isFullRows();
						columnsSelected |= range.isFullColumns();
						// A range that covers full rows and full columns sets all three flags and
						// ends the scan.
						if (range.isFullRows() && range.isFullColumns()){
							fullRowAndColumnSelected = true;
							break;
						}
					}
					hasEmbeddedObject = false;
					for (int index = 0; index < selectionColumnCount; index++){
						// An object of type 9 in the selection enables the sub-mode command 231.
						if (borders.objectAt(index).getType() == 9){
							hasEmbeddedObject = true;
							break;
						}
					}
					allSheetsUnprotected = true;
					selectedSheetCount = 0;
					sheetCount = book.getSheetCount();
					for (int index = 0; index < sheetCount; index++){
						// Sheets for which endUpdate(index) is true are counted as selected; any
						// such sheet with protection enabled clears allSheetsUnprotected.
						if (sheets.endUpdate(index)){
							selectedSheetCount++;
							if (book.getSheet(index).isEnableProtection()){
								allSheetsUnprotected = false;
							}
						}
					}
					CellFormat format = new CellFormat(formats);
					// When a selected sheet is protected, cells count as modifiable only if the
					// locked attribute (property 33) is defined and false.
					canModifyCells = allSheetsUnprotected ? true : !format.isUndefined((short)33) && !format.isLocked();
					canFormatCells = canModifyCells && (hasSelection || hasSpecialSelection);
					canDeleteRange = canModifyCells && hasSelection;
					lineStyle = view_state.getLineStyle();
					zoomPercent = info.getZoom();
					// Line style 9 marks the mode in which notSpecialSheet is false and most
					// commands are disabled.
					notSpecialSheet = lineStyle != 9;
					// Sheet editing also needs exactly one selected sheet whose type is not 1.
					canEditSheet = notSpecialSheet && allSheetsUnprotected && selectedSheetCount == 1 && view.getSheet().getSheetType() != 1;
					
					Format forcedFormat = view_state.getForcedFormat();

					// A forced format holds pending changes; report it instead of the cell format.
					if( forcedFormat == null ) {
						cellFormatAvailable = canFormatCells;
						fontName = (format.isUndefined((short)0))?null:format.getFontName();
						fontSize = (format.isUndefined((short)1))?null:Integer.toString( (int)format.getFontSizeInPoints() );
						fontBold = format.isFontBold();
						fontItalic = format.isFontItalic();
						fontUnderline = format.isFontUnderline();
					} else {
						cellFormatAvailable = (!view_state.isEditingText()) && canModifyCells;
						canFormatCells = false;	// must commit
						fontName = (forcedFormat.isUndefined((short)0))?null:forcedFormat.getFontName();
						fontSize = (forcedFormat.isUndefined((short)1))?null:Integer.toString( (int)forcedFormat.getFontSizeInPoints() );
						fontBold = forcedFormat.isFontBold();
						fontItalic = forcedFormat.isFontItalic();
						fontUnderline = forcedFormat.isFontUnderline();
						canEditSheet = false;
					}

					horizontalAlignment = format.getHorizontalAlignment();
					mergeCells = format.isMergeCells();
					// The active sheet's data ranges are read through the implementation class to
					// get their size; the anchor cell decides whether the range commands apply.
					DataRangeCollectionImpl c = (DataRangeCollectionImpl)book.getSheet(sheets.getActiveSheet()).getDataRanges();
					hasDataSources = c.size != 0;
					DataRange range = c.find(getTopRow(), getLeftColumn());
					rangeIsDataSource = false;
					dataSourceRefreshable = false;
					if (range != null){
						Source source = (book.getDataSourceCollection()).find(range);
						rangeIsDataSource = source != null;
						if (rangeIsDataSource){
							dataSourceRefreshable = source.isEnableBackgroundRefresh();
						}
					}
				}catch (Throwable t){
					// an error while querying the state leaves the commands unchanged
				}finally{
					unlockBook();
				}
			}
			// Cleared after the work, so any scheduleUpdate call made during it does not queue a
			// second run.
			this.refreshPending = false ;
		}
	}

	/**
	 * Returns 1 when saved, 0 to ask the caller to try again, and -1 to stop: no file was chosen,
	 * or a plain save failed. The frame cannot be closed during the save. A plain save after a
	 * format in the group 4, 5, 11, 12, 13 writes straight to the book's name; any other case
	 * opens the file chooser with the lock unwound.
	 */
	private int saveBook(boolean showDialog){
		setClosable(false); // prohibit user from closing frame during saving
					// Determine the file format and file path.
					short fileFormat = this.fileFormat;
					String path = getBookName();
					try{
						// Ask for a file unless a plain save can reuse the last one.
						if( showDialog || !savesAsText ) {

							// Obtain mutex lock.
							int token = unwindLock();

							try {
								File file = designer.chooseFile(false);
								if( file == null ) return -1; // Not selected.
								// Obtain the file format and file name.
								fileFormat = designer.saveDialog.getFormatType();
								path = file.getPath();
								// Refuse a file name that is open in another frame.
								if( !getBookName().equalsIgnoreCase(path) && designer.findFrame(path) != null ){
									showMessage(resources.getString(27));
									return 0;
								}
							} finally {
								// The lock is restored even when the chooser throws or the method
								// returns early.
								restoreLock(token); // be sure that the lock is restored
							}
						}
						// Formats 101 and 102 are written as HTML, with writer flags 509 for 101
						// and 0 for 102; every other format goes to the book writer.
						getSSView().saveViewBounds();
						if( fileFormat == 101 || fileFormat == 102) {
							HTMLWriter writer = new HTMLWriter();
							writer.setFlags( (fileFormat==101) ? 509 : 0 );

							FileWriter out = new FileWriter(path);
							try {
								writer.write(getBook(), out);
							} finally {
								out.close();
							}
						} else {
							// When the writer returns false for formats 5, 12, 13, 4 or 11,
							// message 28 is shown and the save still counts as done.
							boolean wrote = getBook().write(getSheet2(), path, fileFormat);
							if( !wrote && (fileFormat == 5 || fileFormat == 12 || fileFormat == 13 || fileFormat == 4 || fileFormat == 11) )
								showMessage(resources.getString(28));
						}
	
						// After a successful write the book takes the path as its name, duplicate
						// frame names are updated, the modified mark is cleared and the file is
						// added to the recent list.
						getBook().setName(path);
						designer.renameDuplicates(this, true);
						releaseBook();
						Designer.settings.updateRecentFile(path, true);
						this.fileFormat = fileFormat;
						switch( fileFormat ) {
							case 4:
							case 5:
							case 11:
							case 12:
							case 13:
								// These formats let the next plain save skip the dialog; any other
								// format makes the next plain save ask for a file.
								this.savesAsText = true;
								break;
							default:
								this.savesAsText = false;
						}

						return 1;
					}catch (Throwable t){
						// The error message is resource 29 formatted with the path.
						designer.showError(resources.formatWithOneArg(29, path),t);
						return (showDialog || !savesAsText) ? 0 : -1; // returns the result that non-zero means exit (like Cancel)
					}finally{
						setClosable(true);
					}
	}

	BorderSet getSelection(){
		return getSSView().getSelectionModel();
	}
	int getSelectionCount(){
		return getSelection().size();
	}
	/**
	 * Ignores its argument and closes the frame. Only when this is the book's last frame and the
	 * book is marked modified does it ask to save: answer 0 saves until saveBook stops returning
	 * 0, answer 1 closes without saving, and any other answer, or a cancelled save, vetoes with
	 * PropertyVetoException.
	 */
	public void setClosed(boolean closing)throws PropertyVetoException{
		if (this.closing){
			return;
		}
					// The frame counts as the last one when the book's first component has no next
					// component.
					boolean lastFrame = book.getFirstJBook().getNextJBook() == null;
					if( lastFrame && isRegistered() ){
						int option = askConfirm(resources.formatWithOneArg(25, getBookName()));
						if (option == 0){
							lockBook();
							try{
								int result;
								while( (result = saveBook(false)) == 0);
								if( result == -1 ) // Cancel?
									throw new PropertyVetoException(null, null);
							}finally{
								unlockBook(); // save file
							}
						}else if (option != 1){
							throw new PropertyVetoException(null, null);
						}
					}
					try {
						// The flag is set before the superclass close, so any setClosed call made
						// during the close returns at once.
						this.closing = true;
						super.setClosed(true);

						// Stop book listening.
						lockBook();
						try {
							getSSView().removeListener(bookListener);
							getViewState().detach(designer);
						} finally {
							unlockBook();
						}

						removeInternalFrameListener(this);
						designer.closeFrame(this);
					} finally {
						// The finally block releases the book's mark when this was the last frame,
						// then destroys the component and drops the references, so the frame
						// cannot be used afterwards.
						if( lastFrame ) releaseBook(); // do this if closing has been really performed
						getContentPane().remove(book);
						book.destroy();
						book = null;
						bookListener = null;
					}
	}
	void focusBook(){
		book.requestFocus();
	}
	/**
	 * The maximized state is also stored in the shared settings, as internalFrameActivated does.
	 */
	public void setMaximum(boolean maximum)throws PropertyVetoException{
		super.setMaximum(maximum);
		Designer.settings.maximizeChildren = maximum;
	}
	/**
	 * Hides or shows every selected range: rows use the range's first and last row, columns its
	 * first and last column.
	 */
	void applyRowColumnOption(boolean row, boolean enable)throws F1Exception{
		int selectionCount = getSelectionCount();
		for (int index = 0; index < selectionCount; index++){
			CellRange range = getRange(index);
			if (row){
				book.setRowHidden(range.firstCol, range.lastCol, enable);
			}else{
				book.setColHidden(range.firstRow, range.lastRow, enable);
			}
		}
	}
	SheetImpl getSheet2(){
		return ((SheetImpl)getSSView().getSheet());
	}
	SheetOptions getScrollState(){
		return (getSSView().getViewInfoLazy());
	}
	/**
	 * Asks with flags 1; setClosed treats answer 0 as save and 1 as discard.
	 */
	int askConfirm(String message){
		return showConfirm(message, 1);
	}
	/**
	 * Beeps, marks the book active and shows a modal confirmation while the group lock is unwound.
	 * The lock is restored even if the dialog throws, and the dialog's answer is returned.
	 */
	int showConfirm(String message, int flags){
		beep2();
		book.childIsActive();
		designer.getGroup();
		int token = unwindLock();
		try{
			return MessageDialogs.showConfirmDialog(designer, message, book.getApplicationName(), flags, 3);
		}finally{
			restoreLock(token);
		}
	}
	/**
	 * Registers the dialog with the designer before showing it.
	 */
	void showDialog(FloatingDialog dlg){
		designer.registerWindow(dlg);
		dlg.setVisible(true);
	}
	void showError(Throwable t){
		beep2();
		String message = t.getLocalizedMessage();
		// When the throwable has no localized message, its toString is shown in parentheses, for
		// example "( java.lang.NullPointerException )" for an exception with no message.
		if( message == null || message.equals("") ) {
			message = new StringBuffer("( ").append(t).append(" )").toString();
		}
		book.childIsActive();
		// The lock is unwound while the modal dialog is open and restored afterwards; the dialog's
		// owner is this frame, not the designer.
		int token = unwindLock();
		try{
			MessageDialogs.showConfirmDialog(this, message, book.getApplicationName(), -1, 0);
		}finally{
			restoreLock(token);
		}
	}
	void showMessage(String message){
		beep2();
		book.childIsActive();
		int token = unwindLock();
		try{
			MessageDialogs.showConfirmDialog(designer, message, book.getApplicationName(), -1, 1);
		}finally{
			restoreLock(token);
		}
	}

	/**
	 * Requires exactly one range and sorts it with one key per column, numbered from 1. For three
	 * columns, ascending passes {1, 2, 3} and descending passes {-1, -2, -3}.
	 */
	void fillSequence(boolean ascending)throws Throwable{
		requireSingleRange();
		CellRange range = getRange(0);
		int top = range.firstCol;
		int left = range.firstRow;
		int bottom = range.lastCol;
		int right = range.lastRow;
		int columnCount = right - left + 1;
		int[] values = new int[columnCount];
		for (int index = 0; index < columnCount; index++){
			values[index] = ascending ? index + 1 : -(index + 1);
		}
		getSheet2().sortRange(top, left, bottom, right, true, values, columnCount);
	}
	View getSSView(){
		return book.getSSView();
	}
	void throwError(short type)throws F1Exception{
		throw new F1Exception(type);
	}
	/**
	 * Selecting the active style twice returns to style 0; for example, 5 gives 5 and then 0.
	 */
	void toggleLineStyle(short type){
		if (getViewState().getLineStyle() != type){
			getViewState().setLineStyle(type);
		}else{
			getViewState().setLineStyle((short)0);
		}
	}

	/**
	 * Acts only when a type-0 object is selected. It checks protection and records an undo entry
	 * before each selected object, in stacking order, calls removeAllObjects against the
	 * selection.
	 */
	void removeObjects(int type)throws F1Exception{
		if( hasGraphicObject() ) {
			requireUnprotected();
			createUndo(35651613, type);
			GRObject[] members = getSelectedObjects(); // make list of all selected objects
			for( int i=0; i < members.length; i++ ) {
				members[i].removeAllObjects(getSelection(), true);
			}
		}
	}
	/**
	 * Clears the cached group and returns the lock depth token that restoreLock needs to take the
	 * lock back.
	 */
	int unwindLock(){
		group = null;
		return book.unwindLock();
	}
	/**
	 * Fills in the enabled, selected, label, index or visible fields for one command id from the
	 * snapshot. A pending refresh runs first, on this thread, so the snapshot is current. Cases
	 * that query the live model take the lock around that query. Unknown ids return false.
	 */
	public boolean updateItemState(ActionState s, Component source){

		if (refreshPending) {
			run();
		}
		boolean processed = true;
		switch (s.id) {
			case 211:
			case 212:
			case 213:
			case 214:
			case 216:
			case 217:
			case 219:
			case 220:
			case 222:
			case 244:
			case 256:
			case 301:
			case 382:
				s.enabled = notSpecialSheet;
				break;

			case 226:
				s.enabled = (((hasSelection) || (hasColumnSelection))) && canModifyCells && notSpecialSheet;
				break;

			case 227:
				s.enabled = (((hasSelection) || (hasColumnSelection))) && notSpecialSheet;
				break;

			case 228:
				lockBook();
				s.enabled = (ClipboardData.canPaste(getViewState())) && notSpecialSheet;
				unlockBook();
				break;

			case 229:
				lockBook();
				s.enabled = (ClipboardData.hasClipBookData(getViewState())) && notSpecialSheet;
				unlockBook();
				break;

			case 230:
				s.enabled = singleRangeSelected && allSheetsUnprotected && notSpecialSheet;
				s.selected = getViewState().isGridShown();
				break;

			case 231:
				s.enabled = hasEmbeddedObject && notSpecialSheet;
				s.selected = hasEmbeddedObject && getViewState().getSubMode() == 1;
				break;

			case 232:
				s.enabled = allSheetsUnprotected && getSSView().getSheet().getFirstGRObject() != null && notSpecialSheet;
				break;

			case 234:
			case 235:
			case 253:
			case 254:
			case 255:
			case 314:
			case 383:
			case 384:
				s.enabled = (allSheetsUnprotected && singleRangeSelected && notSpecialSheet);
				break;

			case 237:
			case 238:
			case 239:
			case 243:
			case 258:
			case 278:
			case 279:
			case 280:
			case 283:
			case 284:
			case 285:
			case 286:
				s.enabled = (hasSelection && allSheetsUnprotected && notSpecialSheet);
				break;

			case 240:
				s.enabled = ((allSheetsUnprotected) && ((singleRangeSelected) || (hasColumnSelection)) && notSpecialSheet);
				// The second label line is used while graphic objects are selected, matching the
				// object deletion that onItemAction runs in that case.
				s.label = s.lines[hasColumnSelection ? 1 : 0];
				break;

			case 241:
				s.enabled = sheetCount > 1 && selectedSheetCount == 1 && notSpecialSheet;
				break;

			case 242:
				s.enabled = (hasSelection) && notSpecialSheet;
				break;

			case 245:
				lockBook();
				s.enabled = notSpecialSheet;
				s.selected = getSheets().isHidden();
				unlockBook();
				break;

			case 247:
				s.enabled = allSheetsUnprotected && notSpecialSheet;
				s.selected = zoomPercent == 25;
				break;

			case 248:
				s.enabled = allSheetsUnprotected && notSpecialSheet;
				s.selected = zoomPercent == 50;
				break;

			case 249:
				s.enabled = allSheetsUnprotected && notSpecialSheet;
				s.selected = zoomPercent == 75;
				break;

			case 250:
				s.enabled = allSheetsUnprotected && notSpecialSheet;
				s.selected = zoomPercent == 100;
				break;

			case 251:
				s.enabled = allSheetsUnprotected && notSpecialSheet;
				s.selected = zoomPercent == 200;
				break;

			case 257:
				s.enabled = singleRangeSelected && notSpecialSheet;
				if (s.lines != null) {
					lockBook();
					// The label switches to its second line when a break already exists at the
					// selection, the case in which command 257 removes breaks.
					s.label = s.lines[isSingleCellSelection() ? 1 : 0];
					unlockBook();
				}
				break;

			case 259:
				s.enabled = canEditSheet && hasSelection && !fullRowAndColumnSelected;
				s.selected = lineStyle == 5;
				break;

			case 260:
				s.enabled = canEditSheet;
				s.selected = lineStyle == 8;
				break;

			case 262:
				s.enabled = canEditSheet;
				s.selected = lineStyle == 4;
				break;

			case 263:
				s.enabled = canEditSheet;
				s.selected = lineStyle == 1;
				break;

			case 264:
				s.enabled = canEditSheet;
				s.selected = lineStyle == 3;
				break;

			case 265:
				// Style 9 stays enabled in the mode where notSpecialSheet is false, so that mode
				// can be switched off again.
				s.enabled = canEditSheet || !notSpecialSheet;
				s.selected = lineStyle == 9;
				break;

			case 266:
				s.enabled = canEditSheet;
				s.selected = lineStyle == 2;
				break;

			case 268:
				s.enabled = canEditSheet;
				s.selected = lineStyle == 7;
				break;

			case 269:
				s.enabled = canEditSheet;
				s.selected = lineStyle == 102;
				break;

			case 270:
				s.enabled = canEditSheet;
				s.selected = lineStyle == 101;
				break;

			case 271:
				s.enabled = canEditSheet;
				s.selected = lineStyle == 104;
				break;

			case 272:
				s.enabled = canEditSheet;
				s.selected = lineStyle == 12;
				break;

			case 273:
				s.enabled = canEditSheet;
				s.selected = lineStyle == 6;
				break;

			case 274:
				// Clearing is enabled whenever any line style other than 0 is active.
				s.enabled = lineStyle != 0;
				break;

			case 276:
				// When cells can be formatted, this depends on the sheet mode; otherwise it
				// follows cellFormatAvailable, which run sets while a forced format is pending.
				s.enabled = this.canFormatCells ? notSpecialSheet : cellFormatAvailable;
				break;

			case 281:
			case 287:
			case 290:
			case 300:
			case 303:
				s.enabled = allSheetsUnprotected && notSpecialSheet;
				break;

			case 289:
				s.enabled = sheetCount > 1 && notSpecialSheet;
				break;

			case 291:
				s.enabled = notSpecialSheet;
				s.selected = !allSheetsUnprotected;
				break;

			case 293:
				s.enabled = allSheetsUnprotected && singleColumnSelected && notSpecialSheet;
				break;

			case 294:
			case 295:
				s.enabled = singleColumnSelected && notSpecialSheet;
				break;

			case 296:
				lockBook();
				s.enabled = hasMultipleObjects() && notSpecialSheet;
				unlockBook();
				break;

			case 297:
				lockBook();
				s.enabled = hasGraphicObject() && notSpecialSheet;
				unlockBook();
				break;

			case 298:
				s.enabled = canDeleteRange && notSpecialSheet;
				break;

			case 299:
				s.enabled = singleRangeSelected && notSpecialSheet;
				if (s.lines != null) {
					lockBook();
					SheetOptions info = getSSView().getViewInfoLazy();
					// The label uses its second line while the view holds a nonzero selection row
					// or column count, when command 299 would reset those counts.
					s.label = s.lines[info.getSelectionColumnCount() == 0 && info.getSelectionRowCount() == 0 ? 0 : 1];
					unlockBook();
				}
				break;

			case 302:
				s.visible = false;
				break;

			case 306:
			case 307:
				s.enabled = notSpecialSheet;
				break;

			case 308:
				s.enabled = notSpecialSheet;
				break;

			case 309:
				s.enabled = dataSourceRefreshable && notSpecialSheet;
				break;

			case 310:
				s.enabled = hasDataSources && notSpecialSheet;
				break;

			case 311:
				s.enabled = !rangeIsDataSource && notSpecialSheet;
				break;

			case 312:
				s.enabled = rangeIsDataSource && dataSourceRefreshable && notSpecialSheet;
				break;

			case 313:
				s.enabled = rangeIsDataSource && notSpecialSheet;
				break;

			case 316:
			case 317:
			case 318:
				s.enabled = (rowsSelected || columnsSelected) && notSpecialSheet;
				break;

			case 319:
				s.enabled = notSpecialSheet;
				break;

			case 385:
				ToolComboBox fontNameBox = (source instanceof ToolComboBox) ? (ToolComboBox)source : null;

				s.enabled = ((cellFormatAvailable) && (notSpecialSheet));
				if( (s.enabled) && (fontNameBox!=null )) {
					s.index = fontNameBox.indexOfItem(fontName);
					if (s.index < 0){
						s.label = (fontName == null) ? "" : fontName;
						// -2 tells the combo to show s.label, which is not in its list; -1 clears
						// the combo.
						s.index = -2;
					}
				} else {
					s.index = -1;
				}
				break;

			case 386:
				ToolComboBox fontSizeBox = (source instanceof ToolComboBox) ? (ToolComboBox)source : null;

				// Same rule as the font name box: a size that is not in the list is shown through
				// label and index -2.
				s.enabled = ((cellFormatAvailable) && (notSpecialSheet));
				if( (s.enabled) && (fontSizeBox!=null )) {
					s.index = fontSizeBox.indexOfItem(fontSize);
					if (s.index < 0){
						s.label = (fontSize == null) ? "" : fontSize;
						s.index = -2;
					}
				} else {
					s.index = -1;
				}
				break;

			case 387:
				s.enabled = ((cellFormatAvailable) && (notSpecialSheet));
				s.selected = fontBold;
				break;

			case 388:
				s.enabled = ((cellFormatAvailable) && (notSpecialSheet));
				s.selected = fontItalic;
				break;

			case 389:
				s.enabled = ((cellFormatAvailable) && (notSpecialSheet));
				s.selected = fontUnderline;
				break;

			case 390:
				s.enabled = ((cellFormatAvailable) && (notSpecialSheet));
				break;

			case 391:
			case 396:
			case 397:
			case 398:
			case 399:
			case 400:
			case 401:
				s.enabled = ((canFormatCells) && (notSpecialSheet));
				break;
				
			case 392:
				s.enabled = ((canFormatCells) && (notSpecialSheet));
				s.selected = (horizontalAlignment==1);
				break;

			case 393:
				s.enabled = ((canFormatCells) && (notSpecialSheet));
				s.selected = (horizontalAlignment==2);
				break;

			case 394:
				s.enabled = ((canFormatCells) && (notSpecialSheet));
				s.selected = (horizontalAlignment==3);

				break;

			case 395:
				s.enabled = ((canModifyCells) && (hasSelection) && (notSpecialSheet));
				s.selected = mergeCells;
				break;

			default:
				processed = false;
				break;
		}
		return processed;
	}
	/**
	 * Coalesces refresh requests: only the first call before run executes queues the frame on the
	 * event thread, and each such call also asks the designer to refresh.
	 */
	public void scheduleUpdate(){
		if (!this.refreshPending){
			this.refreshPending = true;
			SwingUtilities.invokeLater(this);
			designer.scheduleRun();
		}
	}
}
