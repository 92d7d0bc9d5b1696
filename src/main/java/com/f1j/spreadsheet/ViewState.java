/*
 * Controls one spreadsheet view. It turns key, mouse and text-field events into selection moves,
 * object edits and cell edits, and it picks which input handler gets the next mouse action. A cell
 * edit starts in beginEdit, which sets activeSession to the shared lazily created session and
 * places the area editor through positionEditor and isValid. It ends through finishEdit, which
 * closes any popup and then calls endEdit; endEdit calls commitEdit and clears activeSession only
 * when the commit succeeds. The selection lives in getBookState().borders. Registered
 * BookEventAdapter listeners are told of edits, object clicks and view changes, and they can veto
 * the start or the end of an edit.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.grid.mvc.Handler2;
import com.grid.mvc.View2;
import com.grid.mvc.GridController;
import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.TextStyle;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.AnchorPoint;
import com.quavivan.ui.Control;
import com.quavivan.ui.BoundsValidator;
import com.quavivan.ui.TextListener2;
import com.quavivan.ui.TextComponent2;
import com.quavivan.ui.CellTextField;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Format;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.RscBase;
import com.elrevia.util.SortTable;
import com.elrevia.util.SortTableBase;
import com.elrevia.util.ColoredText;
import com.elrevia.util.SeparatedList;
import com.elrevia.util.FormatSample;
import com.elrevia.util.TextParser;
import com.elrevia.util.TextBuffer;

import java.awt.Toolkit;

/**
 * Implements BoundsValidator so that the area editor calls isValid before it changes its
 * rectangle, and TextListener2 so that the cell field and the popup field report onActivate,
 * onEdit and onDeactivate to this controller.
 */
public class ViewState extends GridController implements Constants,
        BoundsValidator,
        TextListener2
{
    /**
     * Count of used slots in listeners; the slots from this index up are free, and notification
     * loops stop here.
     */
    private int listenerCount;
    /**
     * Listeners in the order they were added, which is also the order in which they are notified.
     * The array grows in addListener and never shrinks.
     */
    private BookEventAdapter[] listeners;
    /**
     * Scratch buffer shared by updateRefText and syncEditorText; its content is only good until
     * the next of those calls.
     */
    TextBuffer formulaBuffer;
    /**
     * Created on first use by getCellWriter and then reused for every format and content write.
     */
    transient FormatSet cellWriter;
    final transient View view;
    transient InputHandler defaultState;
    transient InputHandler sheetSelectState;
    transient InputHandler fillHandleState;
    transient InputHandler rangeSelectState;
    transient InputHandler autoFillState;
    /**
     * Typed as ReferenceHandler, not InputHandler, because paintOverlay, isTracking and cancel are
     * called on it directly.
     */
    transient ReferenceHandler referenceState;
    transient InputHandler rangeEditState;
    transient InputHandler moveState;
    transient InputHandler cursorState;
    transient InputHandler borderDragState;
    transient InputHandler resizeState;
    transient InputHandler hyperlinkState;
    /**
     * Scratch rectangle that positionEditor and isValid fill from view.measureCellRect before they
     * adjust it.
     */
    transient Bounds bounds;
    /**
     * Source range stored by captureSelection and used once by fillSelection, which clears it
     * before copying; Escape handling also clears it.
     */
    transient CellRange selectedRange;
    /**
     * Primary cell copied by captureEditState before a commit; applyAutoFill compares it with the
     * new primary cell.
     */
    transient CellLocator cellAddress;
    /**
     * Set by reset and requestRefresh; flushPending runs syncEditorText only while it is set and
     * then clears it, so many refresh requests cause one sync.
     */
    transient boolean pendingUpdate;
    /**
     * Zero is the selecting mode tested by isSelecting; setMode changes it and getActiveHandler
     * consults it before choosing the move handler.
     */
    transient short mode;
    transient short subMode;
    /**
     * Created lazily by getSession and reused for every edit; it holds the text, fonts and fields
     * even between edits.
     */
    transient CellEditor session;
    /**
     * Points at the session while an edit runs and is null otherwise; most edit paths test this
     * field rather than session.
     */
    transient CellEditor activeSession;
    /**
     * Snapshot of the session's dirty flag, taken by captureEditState; applyAutoFill passes it
     * back as beginEdit's breakLock.
     */
    transient boolean savedFlag;
    /**
     * Snapshot of session.isPreviousCell() taken with savedFlag; applyAutoFill passes its negation
     * as beginEdit's editable argument.
     */
    transient boolean wasEditable;
    /**
     * True only if headings were shown and an edit was running when captureEditState ran; it gates
     * applyAutoFill.
     */
    transient boolean autoFillEnabled;
    /**
     * Counter bumped by markChanged and by the version message. onKeyDown and beginEdit read it
     * before and after a call to notice that something else ended or changed the edit meanwhile.
     */
    transient int changeCount;
    /**
     * Re-entry guard: it is set while beginEdit shows the locked-cell error, so a nested beginEdit
     * fails quietly instead of showing the error again.
     */
    transient boolean insideEdit;
    /**
     * Last rectangle applied to the area editor. positionEditor writes it; isValid compares with
     * it and updates it; fillBounds reports it.
     */
    private Bounds2 editRect;
    /**
     * Open popup, if any. While it is set this controller listens to its text field, and key
     * handling goes only to onEscape.
     */
    private CellPopup popup;

    /**
     * Builds one instance of each input handler, each bound to this controller, so that
     * getActiveHandler can pick among them by identity. The call to reset() at the end leaves
     * pendingUpdate set, so the first flushPending syncs the cell field.
     */
    public ViewState(View view) {
        super(view);
        // Room for two listeners at the start; addListener doubles the array when it is full.
        listeners = new BookEventAdapter[2];
        formulaBuffer = new TextBuffer();
        editRect = new Bounds2();
        this.view = view;
        cursorState = new CursorHandler(this);
        borderDragState = new BorderDragHandler(this);
        resizeState = new ResizeHandler(this, false);
        fillHandleState = new FillHandleHandler(this);
        rangeSelectState = new RangeSelectHandler(this);
        autoFillState = new AutoFillHandler(this);
        sheetSelectState = new SheetSelectHandler(this);
        moveState = new MoveHandler(this);
        referenceState = new ReferenceHandler(this);
        hyperlinkState = new HyperlinkHandler(this);
        rangeEditState = new RangeEditHandler(this);
        bounds = new Bounds();
        cellAddress = new CellLocator();
        reset();
    }
    /**
     * Appends without checking for duplicates, so a listener added twice is notified twice. When
     * every slot is taken the array doubles before the append: the third listener grows it from 2
     * to 4 slots and the fifth grows it to 8.
     */
    public void addListener(BookEventAdapter listener) {
        if (listenerCount == listeners.length) {
            BookEventAdapter[] temp = new BookEventAdapter[listeners.length * 2];
            System.arraycopy(listeners, 0, temp, 0, listenerCount);
            listeners = temp;
        }
        listeners[listenerCount++] = listener;
    }
    /**
     * Moves the active cell inside the current selection, using left and shift as given, then
     * scrolls the view so the new active cell shows.
     */
    void updateSelection(boolean left, boolean shift) {
        getBookState().borders.moveActiveCell(left, shift);
        view.showActiveCell();
    }
    Book getBook2() {
        return view.book;
    }
    /**
     * Counts a change and then ends any edit with reprocess false, so the text is not reloaded.
     * commitEdit then takes its non-storing branch and the edit closes without writing the cell.
     */
    public void markChanged() {
        ++changeCount;
        finishEdit(false, false);
    }
    public void clearSelection() {
        selectedRange = null;
    }
    /**
     * Cycles the reference under the caret or selection through its absolute and relative forms.
     * If the caret is collapsed at the end of the reference inserted last time, that span is
     * selected again, so repeated calls keep cycling the same text. When the selection is not one
     * whole reference it beeps and changes nothing.
     */
    void insertRangeReference() {
        int start = activeSession.activeField.getSelectionStart();
        int end = activeSession.activeField.getSelectionEnd();
        // Here lastRow and lastCol are text offsets, the start and end of the last inserted
        // reference, not cell coordinates; insertRangeReference and updateRefText set them after
        // each insert.
        if ((start == end) && (start == activeSession.lastCol)) {
            start = activeSession.lastRow;
            end = activeSession.lastCol;
            activeSession.activeField.select(start, end);
        }
        TextParser parser = new TextParser(getAdapter().getGroup());
        parser.setChars(((TextBuffer)activeSession.getText()).chars, start, end);
        // a sheet prefix ends at the last '!' inside the selection
        int i = parser.limit;
        // The scan runs backwards from the end and stops before pos, so with no '!' the parse
        // starts at the selection start; with "Sheet1!B2" it starts at "B2".
        while(--i > parser.pos) {
            if(parser.buffer[i] != '!')
                continue;
            parser.pos = i + 1;
            break;
        }
        RefParser range = new RefParser();
        CellRange ref = new CellRange();
        // Both a successful parse and a fully consumed selection are needed; a selection such as
        // "B2+1" parses "B2" but leaves text behind, so it beeps.
        if(range.parse(parser, ref, true) && parser.isAtEnd())
        {
            i = 0;
            TextBuffer buf = new TextBuffer();
            boolean flag = false;
            boolean flag1 = false;
            // The loop runs once for a single cell and twice for an area, appending ':' between
            // the two endpoints.
            do
            {
                int j = i == 0 ? ref.firstRow : ref.lastRow;
                int k = i == 0 ? ref.firstCol : ref.lastCol;
                boolean rowRelative = i == 0 ? range.isFirstRowRelative() : range.isLastRowRelative();
                boolean colRelative = i == 0 ? range.isFirstColRelative() : range.isLastColRelative();
                // The kind is 3 for $A$1, 2 for A$1, 1 for $A1 and 0 for A1; each gives the next
                // form in that cycle. The flags are not reset per endpoint, so a flag set by the
                // first endpoint also applies to the second. Kind 0 sets nothing.
                switch((rowRelative ? 0 : 2) | (colRelative ? 0 : 1))
                {
                case 1:
                    flag = true;
                    flag1 = true;
                    break;

                case 2:
                    flag1 = true;
                    break;

                case 3:
                    flag = true;
                    break;
                }
                // The flags are passed negated to formatRCNr with the endpoint's row and column,
                // so each endpoint is rebuilt from the book's own formatting, not by editing the
                // typed text.
                buf.append(getBook2().formatRCNr(j, k, !flag1, !flag));
                if(++i == (range.isArea() ? 2 : 1))
                    break;
                buf.append(':');
            } while(true);
            // After the replacement the caret sits at the end of the new text. For example, with
            // the end at 12 and "$B$2" (4 characters) inserted, lastRow becomes 8 and lastCol 12,
            // which is the span the next call selects again.
            activeSession.activeField.replaceSelection(buf.toString());
            activeSession.commit();
            int newPos = activeSession.activeField.getSelectionEnd();
            activeSession.lastRow = newPos - buf.length();
            activeSession.lastCol = newPos;
        } else
        {
            Toolkit.getDefaultToolkit().beep();
        }
    }
    /**
     * Gives at most one editor-text sync per pending refresh request.
     */
    void flushPending() {
        if(pendingUpdate) {
            syncEditorText();
            pendingUpdate = false;
        }
    }
    /**
     * Returns true when the edit may close, either because the text was stored or because there
     * was nothing to store, and false to keep it open. With updateFromModel set and an editor
     * found, the cell's stored entry goes to session.setText, and the text is stored only if the
     * session still has a pending edit or the array flag differs from the cell's. Listener vetoes,
     * a formula refused by isShrinkToFit, and write errors all return false with the editor put
     * back.
     */
    boolean commitEdit(boolean updateFromModel, boolean isArray) {
        boolean isFormula = false;
        TextComponent2 editor = getSession().activeField;
        int row = view.getAnchorRow();
        int col = view.getAnchorCol();
        // With no active field on the main session, the area editor is used unless a cell field
        // exists and isPreviousCell holds, in which case the cell field is used.
        if(editor == null && activeSession == session)
            editor = session.cellField == null || !session.isPreviousCell() ? session.getArea() : session.cellField;
        if(editor == null)
            updateFromModel = false;
        if(editor != null && updateFromModel) {
            String str = getCurrentSheet().getEntry(row, col);
            // An array formula's stored entry loses its first and last character before it is
            // compared, so a six-character entry leaves its middle four.
            if(getCurrentSheet().isArrayFormula(row, col))
                str = str.substring(1, str.length() - 1);
            session.setText(str);
            if(session.hasPendingEdit() || isArray != getCurrentSheet().isArrayFormula(row, col)) {
                isFormula = true;
                activeSession.commit();
                // Formula input is refused with a beep when isShrinkToFit is false; the dirty flag
                // is cleared and the editor stays active.
                if(activeSession.isFormulaInput())
                {
                    if(!getBookState().isShrinkToFit())
                    {
                        Toolkit.getDefaultToolkit().beep();
                        session.dirty = false;
                        setEditField(editor);
                        return false;
                    }
                } else
                {
                    // Input that is not a formula is never entered as an array.
                    isArray = false;
                }
            }
        }
        // The active field is detached before the text is read, and it is put back on each failure
        // path below.
        setEditField(null);
        TextBuffer buf = session.getText();
        // Typing the text getVersion() and committing with Ctrl and Shift held shows the book's
        // version string instead of storing anything.
        if(buf.contentEquals("getVersion()") && isCtrlPressed() && isShiftPressed()) {
            ++changeCount;
            view.showMessage(getBook2().getVersionString(), null, (short)1);
            notifyUpdate();
        } else
        if(isFormula)
            try {
                UndoEntry undo = null;
                // An undo record is made only while some handler is active, and it is dispatched
                // only after the writes succeed; a thrown write leaves it unsent.
                if(isAnyHandlerActive())
                    undo = new UndoEntry(this, isArray ? 0x14000001 : 0xc000000);
                // The first listener whose onEndEdit returns true vetoes the store. If a listener
                // ended the edit itself, activeSession is null and nothing more is done here.
                boolean stop = dispatchText(buf);
                if(activeSession == null)
                    return false;
                if(stop) {
                    setEditField(editor);
                    return false;
                }
                FormatSet range = getCellWriter();
                if(buf.length() != 0) {
                    Font2 font = null;
                    TextStyle options = null;
                    TextStyle fmtOptions;
                    // When style runs exist, an array entry or a single run yields one font,
                    // applied after the write; several runs are copied and resolved to fonts from
                    // the book's font table, one per run.
                    if(session.getArea() != null && (fmtOptions = session.getOptions()) != null && fmtOptions.size() > 0)
                        if(isArray || fmtOptions.size() == 1)
                            font = (Font2)((BookImpl)getBook2()).fonts.getEntry(fmtOptions.getFont(0));
                        else
                        {
                            options = new TextStyle();
                            options.copyFrom(fmtOptions);
                            for(int i = 0; i < options.size(); i++)
                                options.setFont(i, (Font2)((BookImpl)getBook2()).fonts.getEntry(options.getFont(i)));

                        }
                    // An array entry goes to the first selected range as a whole, while a plain
                    // entry goes to the anchor cell, parsed with the adapter's basic locale info.
                    if(isArray) {
                        CellRange sel = view.getSelectionModel().endUpdate(0);
                        range.applyFormatRange(view, sel.firstCol, sel.firstRow, sel.lastCol, sel.lastRow, buf);
                    } else {
                        if(options != null)
                            buf = new ColoredText(buf, options);
                        range.applyCellFormat(view, getAdapter().getBasicLocaleInfo(), row, col, buf);
                    }
                    if(font != null) {
                        Cell c = getCurrentSheet().getCell(row, col);
                        // The run font is applied only when the written cell exists and its font
                        // differs.
                        if(c != null && !c.format.font.equals(font))
                            c.setFont(font);
                    }
                } else {
                    // Empty text clears the anchor cell alone, using a one-cell range.
                    range.applyRangeFull(row, col, row, col, false, (short)3, (short)2, false);
                }
                if(undo != null)
                    dispatch(undo);
            }
            catch(Throwable ex) {
                // Running out of memory is turned into an F1Exception so it reaches showException
                // like any other error; an F1Exception whose error is 42 is not shown at all.
                if((ex instanceof OutOfMemoryError))
                    ex = new F1Exception((short)3);
                if(!((ex instanceof F1Exception)) || ((F1Exception)ex).getError() != 42)
                    view.showException(ex);
                // On any failure the dirty flag is cleared and the editor gets its field and focus
                // back, so the user keeps the text.
                session.dirty = false;
                setEditField(editor);
                editor.requestFocus();
                return false;
            }
        else
            notifyUpdate();
        return true;
    }
    /**
     * After a commit that moved the primary cell exactly one row down or one column right from
     * cellAddress, asks the auto filler for a series at the old cell and opens a new edit holding
     * the suggested item. For example, captured (5,2) and primary now (6,2) give a difference of
     * (1,0), so the row 5 and the column 0 are passed. Moves up or left give -1 and fill nothing.
     */
    void applyAutoFill() throws F1Exception {
        if(autoFillEnabled) {
            CellLocator range = new CellLocator(getBookState().borders.primary);
            range.subtract(cellAddress);
            if(range.getRow() == 1 && range.getCol() == 0 || range.getCol() == 1 && range.getRow() == 0) {
                SeparatedList buf[] = new SeparatedList[1];
                int pos[] = new int[1];
                if(getBook2().getAutoFiller().detectSeries(getCurrentSheet(), cellAddress.getRow(), cellAddress.getCol(), buf, pos, null, range.getRow() != 0 ? cellAddress.getRow() : 0, range.getCol() != 0 ? cellAddress.getCol() : 0)) {
                    try {
                        String out = buf[0].getItem(pos[0]);
                        // Passing false for clear with non-null text makes beginEdit select all of
                        // the suggestion, so typing replaces it; a failed start is ignored.
                        beginEdit(false, !wasEditable, savedFlag, 0, out);
                    }
                    catch(F1Exception ex) { }
                }
            }
        }
    }
    /**
     * Only the reference handler paints an overlay, and only while it is the active handler.
     */
    void attachOverlay(Canvas canvas) {
        if(activeHandler == referenceState)
            referenceState.paintOverlay(this, canvas);
    }
    /**
     * Copies an object into the sheet and gives it a new id. In cut mode the copy's anchor is
     * rebuilt from the layout's rectangle for its span; otherwise the anchor's own rectangle is
     * shifted by orix and oriy. The copy is then appended to the sheet's object list and updated
     * there.
     */
    private GRObject placeGraphicObject(Sheet sheet, GRObject object, SheetPainter layout, boolean cut, int orix, int oriy, CopyContext ctx) throws F1Exception
    {
        SheetImpl sheet2 = (SheetImpl)sheet;
        GRObject grobject = object.copyTo(sheet2, ctx);
        Bounds rect = new Bounds();
        ObjectAnchor ref = grobject.m_pos;
        if(cut) {
            layout.mapSpanToRect(ref, rect);
            layout.storeSpanRect(ref, rect);
        } else {
            ref.writeTo(rect);
            rect.offset(orix, oriy);
            ref.readFrom(rect);
        }
        grobject.objectId = sheet2.grObjects.allocateId();
        sheet2.grObjects.append(grobject);
        sheet2.updateObject(grobject, true, false);
        return grobject;
    }
    /**
     * Copies every object of the source sheet into the current sheet, offset by the top-left point
     * of the current selection, and leaves only the pasted objects selected. Returns false,
     * changing nothing, when the source has no objects. A full object list stops the paste with
     * error 36, keeping the objects pasted so far.
     */
    public boolean pasteObjects(Sheet sheet) throws F1Exception {
        SheetImpl sheet2 = (SheetImpl)sheet;
        GRObjectIterator objects = new GRObjectIterator(sheet2.grObjects);
        if(objects.first()) {
            AnchorPoint out = getSelectionBounds();
            view.getSelectionModel().clear();
            SheetImpl sheet3 = (SheetImpl)getCurrentSheet();
            // The copy context comes from copying the book tables from the source sheet's book to
            // the current sheet, and every object copy below uses it.
            CopyContext ctx = sheet2.book.copyTables(sheet3, sheet2);
            try {
                do {
                    if(sheet3.grObjects.isFull())
                        throw new F1Exception((short)36);
                    GRObject grobject = placeGraphicObject(sheet3, objects.current, view.getLayout(), false, out.x, out.y, ctx);
                    view.getSelectionModel().addObject(grobject);
                } while(objects.next());
            }
            catch(OutOfMemoryError er) {
                throw new F1Exception((short)3);
            }
            return true;
        } else {
            return false;
        }
    }
    /**
     * Copies each selected object of the current sheet into the given sheet in cut mode, then
     * shifts all objects of that sheet, not only the copies, by the smallest packed row and column
     * among the copies. For example, copies anchored at (3,5) and (7,2) give a minimum of (3,2)
     * and end at (0,3) and (4,0).
     */
    public void alignObjects(Sheet sheet) throws F1Exception {
        SheetImpl sheet2 = (SheetImpl)sheet;
        View currentView = view;
        BorderSet set = currentView.getSelectionModel();
        boolean initY = false;
        int minRow = 0;
        int minCol = 0;
        SheetImpl sheet3 = (SheetImpl)getCurrentSheet();
        CopyContext ctx = sheet3.book.copyTables(sheet2, sheet3);
        GRObject object = set.firstObject();
        do {
            GRObject rel2 = placeGraphicObject(sheet2, object, currentView.getLayout(), true, 0, 0, ctx);
            int selCol = rel2.m_pos.packedCol1();
            int selRow = rel2.m_pos.packedRow1();
            if(!initY) {
                minRow = selRow;
                minCol = selCol;
                initY = true;
            } else {
                if(selRow < minRow)
                    minRow = selRow;
                if(selCol < minCol)
                    minCol = selCol;
            }
        } while((object = set.nextObject()) != null);
        // move the copies so that the top left one starts at the origin
        GRObjectIterator objects = new GRObjectIterator(sheet2.grObjects);
        objects.first();
        do {
            objects.current.m_pos.shift2(-minRow, -minCol);
        } while(objects.next());
    }
    /**
     * Creates the area editor only when isJustified holds and none exists yet, with the zoom
     * applied, this controller as validator, and the editor added to the view. Any failure is
     * swallowed, so the area may stay null and beginEdit then falls back to the cell field.
     */
    void startEditing(int align) {
label0:
        {
            if(!getBookState().isJustified() || getSession().getArea() != null)
                break label0;
            try {
                CellTextField ef = session.ensureArea(view.scrollBar == null ? null : view.scrollBar.textArea, align);
                ef.setScale(getBookState().getZoom());
                ef.setValidator(this);
                view.addItemAt(ef.getEditor(), true, 3);
                ef.setLayoutEnabled(true);
            }
            catch(Throwable ex) { }
        }
    }
    /**
     * Removes the area editor from the view and releases it in the session. Focus goes back to the
     * view only if the editor had it.
     */
    void closeEditor() {
        if(session != null) {
            CellTextField ef = session.getArea();
            if(ef != null) {
                boolean focus = ef.isFocus();
                view.removeItem(ef.getEditor(), true);
                session.releaseArea();
                if(focus)
                    view.requestFocus();
            }
        }
    }
    void onFocus(boolean next) {
    }
    /**
     * Copies the range stored by captureSelection into the single current selection on every sheet
     * the writer iterates. Protection is checked on all those sheets before anything is written.
     * The source is cleared first, so each capture fills once, even when the fill fails. More than
     * one selected range gives error 14, and an overlap of source and target gives error 23 after
     * message 29 is sent.
     */
    void fillSelection(boolean showMsg) throws F1Exception {
        if(!(getSheet3() instanceof SheetImpl))
            return;
        if(selectedRange == null)
            return;
        CellRange src = selectedRange;
        selectedRange = null;
        if(getBookState().borders.size() != 1)
            throw new F1Exception((short)14);
        CellRange dest = new CellRange(getBookState().borders.endUpdate(0));
        if((new CellRange()).setIntersection(dest, src)) {
            RscBase rsrc = Resources.getResources(getWorkbook().getGroup(), getAdapter().getUILocale());
            sendText(rsrc.getPlainText(29));
            throw new F1Exception((short)23);
        }
        FormatSet writer = getCellWriter();
        // Estimate of cells touched, the product of view.getSheetLastRow(), the target's column
        // count and its row count; only when it reaches 100 does the loop below count existing
        // cells.
        int affected = view.getSheetLastRow() * dest.colCount() * dest.rowCount();
        writer.initIteration();
        do {
            if(!writer.nextSheet())
                break;
            SheetImpl sheet2 = (SheetImpl)writer.getSheet();
            if(sheet2.isEnableProtection())
                sheet2.checkProtection(dest.firstCol, dest.firstRow, dest.lastCol, dest.lastRow, (short)5);
        } while(true);
        if(affected >= 100 && showMsg) {
            int overlap = 0;
            writer.initIteration();
            do {
                if(!writer.nextSheet())
                    break;
                SheetImpl sheet2 = (SheetImpl)writer.getSheet();
                CellRangeIterator itr = new CellRangeIterator(sheet2, dest);
                if(itr.reset())
                    do
                        ++overlap;
                    while(itr.nextCell());
            } while(true);
            // The prompt appears when the estimate minus the cells already present in the target
            // exceeds 100; for example, 200 minus 60 is 140 and prompts. An answer of 2 cancels
            // the fill.
            if(affected - overlap > 100) {
                RscBase rsrc = Resources.getResources(getWorkbook().getGroup(), getAdapter().getUILocale());
                String formatString = rsrc.formatWithOneArg(30, Integer.toString(affected - overlap));
                String title = rsrc.getPlainText(31);
                if(view.showMessage(formatString, title, (short)3) == 2)
                    return;
            }
        }
        UndoEntry undo = null;
        if(isAnyHandlerActive())
            undo = new UndoEntry(this, 0x14000007);
        writer.applyBetween(dest, src, (short)0, false, (short)4);
        if(undo != null)
            dispatch(undo);
    }
    /**
     * During formula entry, writes the current selection as a reference at the caret, replacing
     * the reference inserted last if the caret is still at its end, and returns true. Outside
     * formula entry it ends the edit, and if that succeeds the selection made meanwhile is
     * restored, because endEdit copies the selection saved at beginEdit back. With no edit running
     * it closes any open popup.
     */
    boolean updateRefText() {
        if(activeSession != null && !activeSession.committing) {
            if(activeSession.isFormulaInput()) {
                String ref = null;
                RangeList borders = getBookState().borders;
                if(borders.size() == 1) {
                    CellRange sel = borders.endUpdate(0);
                    Cell cell = getCurrentSheet().getCell(sel.firstCol, sel.firstRow);
                    // A single selection that exactly matches the merged range of its first cell,
                    // where that cell has wrap set, is written as one cell address: column
                    // letters, then the row index plus one, so index 4 is written as 5.
                    if(cell != null && cell.format.wrap && ((SheetImpl)getCurrentSheet()).findMergedRange(sel.firstCol, sel.firstRow).sameBounds(sel))
                    {
                        formulaBuffer.clear();
                        int row = sel.firstCol;
                        int col = sel.firstRow;
                        TextBuffer buf = formulaBuffer;
                        ColumnLabelWriter.appendColumn(col, buf);
                        buf.append(row + 1);
                        ref = formulaBuffer.toString();
                    }
                }
                if(ref == null)
                    ref = borders.formatRange(1).toString();
                int offset = ref.length();
                int newPos = activeSession.activeField.getSelectionStart();
                int posEnd = activeSession.activeField.getSelectionEnd();
                // The replacement never starts before offset 1, so the first character of the
                // entry is never overwritten.
                if(newPos < 1) {
                    if(posEnd < 1)
                        posEnd = 1;
                    newPos = 1;
                    activeSession.activeField.select(1, posEnd);
                }
                // A collapsed caret at the end of the previous reference selects that reference
                // again, so a moving selection keeps rewriting the same text.
                if(newPos == posEnd && newPos == activeSession.lastCol)
                    activeSession.activeField.select(activeSession.lastRow, activeSession.lastCol);
                String bkName = null;
                // When the editor belongs to a different book, a "[name]" prefix is inserted, and
                // offset grows by the name length plus the two brackets.
                if(activeSession.getView().getBook() != getBook2())
                {
                    bkName = getBook2().getName();
                    offset += bkName.length() + 2;
                    activeSession.activeField.replaceSelection("[" + bkName + "]");
                }
                // A sheet prefix is added for another book, or when the sheet or sheet selection
                // differs from the one the edit began on. For example, sheets "A" to "B" with the
                // reference "C3" give "A:B!C3", and offset counts 2 for "C3", 2 for "A!" and 2 for
                // ":B", which is 6. If getVisibleSheetRange fails, the prefix is skipped.
                if(bkName != null || getCurrentSheet().getSheetNumber() != getSession().editIndex || !Obj.equals(getSheetFlags().selectedSheets, session.activeSheets)) {
                    int idx[] = new int[2];
                    try {
                        getVisibleSheetRange(idx);
                        String title = getBook2().getSheet(idx[0]).getName();
                        offset += title.length() + 1;
                        activeSession.activeField.replaceSelection(title);
                        if(idx[1] != idx[0]) {
                            title = getBook2().getSheet(idx[1]).getName();
                            offset += title.length() + 1;
                            activeSession.activeField.replaceSelection(":" + title);
                        }
                        activeSession.activeField.replaceSelection("!");
                    }
                    catch(F1Exception er) { }
                }
                activeSession.activeField.replaceSelection(ref);
                activeSession.commit();
                newPos = activeSession.activeField.getSelectionEnd();
                // The inserted span, prefixes included, is recorded so that the next call or
                // insertRangeReference can select it again.
                activeSession.lastRow = newPos - offset;
                activeSession.lastCol = newPos;
                return true;
            }
            BorderSet temp = getBookState().borders.copyFor(getBookState());
            if(finishEdit(true, false))
                getBookState().borders = temp;
        } else if(popup != null) {
            closePopup(true);
        }
        return false;
    }
    /**
     * State 0 asks first. With cells selected, a confirm answer of 4 clears with state 3 and any
     * other answer does nothing. With only objects selected, answer 4 goes on as state 3. Any bit
     * other than 1 and 2 is rejected with error 2. The writer clears the selection by type, bit 2
     * also deletes the selected objects, and each selected range is cleared with the given state.
     */
    public void clearContents(short state, short type) throws F1Exception {
        if(state == 0) {
            RscBase rsrc = Resources.getResources(getWorkbook().getGroup(), getAdapter().getUILocale());
            if(getBookState().borders.size() != 0) {
                if(view.showMessage(rsrc.getPlainText(24), rsrc.getPlainText(25), (short)12) == 4)
                    clearContents((short)3, type);
                return;
            }
            if(getBookState().borders.firstObject() == null || view.showMessage(rsrc.getPlainText(26), rsrc.getPlainText(27), (short)12) != 4)
                return;
            state = 3;
        }
        if((state & ~3) != 0)
            throw new F1Exception((short)2);
        getCellWriter().applyToSelection(type);
        if((state & 2) != 0) {
            // firstObject is read again on each pass and the loop ends only when it returns null.
            for(GRObject grobject; (grobject = getBookState().borders.firstObject()) != null;)
                getCurrentSheet().removeGRObject(grobject);
        }
        for(int i = 0; i < getBookState().borders.size(); i++)
            getCellWriter().applyToRangeFull(getBookState().borders.endUpdate(i), false, (short)0, state, true);
    }
    /**
     * The popup closes first, with reprocess passed as its success flag, and then the cell edit
     * ends; the result is true when no edit remains.
     */
    public boolean finishEdit(boolean reprocess, boolean continueFlag) {
        closePopup(reprocess);
        return endEdit(reprocess, continueFlag);
    }
    /**
     * For the main session, the sheet and sheet selection of the edit's start are restored if they
     * changed, and the selection saved at beginEdit is copied back before commitEdit runs. Only a
     * successful commit clears activeSession and the editing flags, removes the area editor and
     * returns focus to the view. Any other session only has its field detached.
     */
    private boolean endEdit(boolean reprocess, boolean continueFlag) {
        if(activeSession != null) {
            view.markDirty();
            if(activeSession == getSession()) {
                if(getCurrentSheet() != null && (getCurrentSheet().getSheetNumber() != session.editIndex || !Obj.equals(getSheetFlags().selectedSheets, session.activeSheets))) {
                    getSheetFlags().selectedSheets = Obj.clone(session.activeSheets);
                    // committing is set around the sheet switch, so updateRefText, called from the
                    // view change, does not insert a reference or end the edit again.
                    session.committing = true;
                    view.setSheet(getBook2().getSheet(session.editIndex));
                    session.committing = false;
                }
                getBookState().borders.copyFrom(session.textFormat);
                if(commitEdit(reprocess, continueFlag)) {
                    activeSession = null;
                    session.editing = false;
                    session.activeField = null;
                    closeEditor();
                    view.requestFocus();
                    requestRefresh();
                }
            } else {
                setEditField(null);
            }
        }
        return activeSession == null;
    }
    /**
     * Stops listening to the popup's text field before closing it and returns whether a popup was
     * open.
     */
    private boolean closePopup(boolean lastSuccess) {
        if(popup != null) {
            popup.getTextField().removeListener(this);
            popup.close(lastSuccess);
            popup = null;
            return true;
        } else {
            return false;
        }
    }
    public TextComponent2 getEditor() {
        return null;
    }
    /**
     * A text component gains focus: the popup's own field keeps focus, another field becomes the
     * edit field while editing, and otherwise the view takes focus back. The view is then told
     * which overlay object, if any, owns the control.
     */
    public void onAttach(Control srcObj) {
        if(srcObj instanceof TextComponent2) {
            if(getEditorWidget() == srcObj || getEditorField() == srcObj) {
                srcObj.requestFocus();
            } else
            if(isEditing())
                setEditField((TextComponent2)srcObj);
            else
                view.requestFocus();
        } else
        {
            focusEditor();
        }
        if(view != null) {
            SheetPainter temp = view.getLayout();
            if(temp != null) {
                ControlBinding area = temp.findOverlayAt(srcObj);
                if(area != null && area.object != null)
                    view.onControlFocus(area.object);
            }
        }
    }
    public void onDetach(Control srcObj) {
        if(view != null) {
            SheetPainter temp = view.getLayout();
            if(temp != null) {
                ControlBinding area = temp.findOverlayAt(srcObj);
                if(area != null && area.object != null)
                    view.onControlBlur(area.object);
            }
        }
    }
    /**
     * Lazily creates one writer bound to this controller; the accessors below all return this same
     * instance.
     */
    public FormatSet getCellWriter() {
        if(cellWriter != null)
            return cellWriter;
        return cellWriter = new FormatSet(this);
    }
    public Book getWorkbook() {
        return view.getBook();
    }
    public WorkbookSheets getSheetFlags() {
        return view.getBookState();
    }
    /**
     * Reads activeSession without a null check, so an edit must be running.
     */
    public TextComponent2 getFocusedField() {
        return activeSession.activeField;
    }
    TextComponent2 getCurrentTarget() {
        return getSession().cellField;
    }
    public Format getFormat() {
        CellTextField ef = getActiveEditor();
        if(ef == null)
            return null;
        else
            return ef.createFormat();
    }
    /**
     * Creates the session on first use; later calls return the same instance, so its state carries
     * over between edits.
     */
    CellEditor getSession() {
        if(session == null)
            session = new CellEditor(this);
        return session;
    }
    /**
     * Reports editRect as left, top, right and bottom, and returns true only while the area editor
     * exists.
     */
    boolean fillBounds(Bounds bounds) {
        boolean rc = false;
        if(session != null && session.getArea() != null) {
            bounds.set(editRect.x, editRect.y, editRect.x + editRect.width, editRect.y + editRect.height);
            rc = true;
        }
        return rc;
    }
    /**
     * The popup's text field wins; otherwise the active session's area editor is used while
     * editing, and null is returned when neither applies.
     */
    private CellTextField getActiveEditor() {
        CellTextField ef = getEditorWidget();
        if(ef != null)
            return ef;
        if(isEditing())
            return activeSession.getArea();
        else
            return null;
    }
    public short getMode() {
        return mode;
    }
    public short getSubMode() {
        return subMode;
    }
    public View getView() {
        return view;
    }
    public BorderSet getSelection() {
        return getBookState().borders;
    }
    public FormatSet getCellFormats() {
        return getCellWriter();
    }
    public FormatSet getFormatSet() {
        return getCellWriter();
    }
    public FormatSet getEditController() {
        return getCellWriter();
    }
    public Adapter getEditAdapter() {
        return getAdapter();
    }
    public boolean isProtected() {
        return hasProtectedSheet();
    }
    public boolean isEditingText() {
        return isEditing();
    }
    public Format getForcedFormat() {
        return getFormat();
    }
    public void setForcedFormat(Format format) {
        setFormat(format);
    }
    public short getLineStyle() {
        return getMode();
    }
    public void setLineStyle(short mode) {
        setMode(mode);
    }
    public void attach(Handler2 handler) {
        addHandler(handler);
    }
    public void detach(Handler2 handler) {
        removeHandler(handler);
    }
    /**
     * Drops the edit without storing it; the listeners hear of it when an edit was running.
     */
    public void cancelEdit() {
        // Read before finishEdit, which clears activeSession; otherwise the listeners could never
        // be told.
        boolean editing = activeSession != null;
        finishEdit(false, false);
        if(editing)
            for(int i = 0; i < listenerCount; i++)
                listeners[i].onCancelEdit();
    }
    public CellEditor getCellEditor() {
        return getSession();
    }
    public boolean isGridShown() {
        return view.getViewInfoLazy().isShowGridlines();
    }
    public void showGrid() {
        view.getViewInfoLazy().setShowGridlines(true);
        view.invalidateSheet();
    }
    public void hideGrid() {
        view.getViewInfoLazy().setShowGridlines(false);
        view.invalidateSheet();
    }
    public void getSelectedSheets(int[] range) throws F1Exception {
        getVisibleSheetRange(range);
    }
    /**
     * Reads the merge flag from a CellFormat built from the writer, which describes the current
     * selection.
     */
    public boolean isMerged() {
        return new CellFormat(getCellWriter()).isMergeCells();
    }
    public void merge() throws F1Exception {
        setMergeCells(true);
    }
    public void unmerge() throws F1Exception {
        setMergeCells(false);
    }
    /**
     * Builds a format with only the merge flag set and applies it to the selection through the
     * writer.
     */
    private void setMergeCells(boolean merge) throws F1Exception {
        CellFormat format = new CellFormat();
        format.setMergeCells(merge);
        format.setCellFormats(getCellWriter());
    }
    /**
     * True when a selected object is locked on a protected sheet; such objects can't be removed.
     */
    public boolean hasLockedObjects() {
        if(!getCurrentSheet().isEnableProtection())
            return false;
        BorderSet selection = getSelection();
        for(GRObject object = selection.firstObject(); object != null; object = selection.nextObject())
            if(object.locked)
                return true;
        return false;
    }
    /**
     * Whether a control may write its linked cell. A running cell edit is finished first when
     * finish is set; checkProtection refuses the write on a protected sheet.
     */
    boolean canModify(boolean finish, boolean checkProtection) {
        if(finish && isEditing() && !finishEdit(true, false))
            return false;
        return !checkProtection || !hasProtectedSheet();
    }
    /**
     * Selecting means the normal mode, where a press picks cells and objects instead of drawing a
     * new object; dragging means the button is held.
     */
    boolean isSelecting() {
        return mode == 0;
    }
    boolean isDragging() {
        return getAdapter().isMouseDown();
    }
    /**
     * Objects snap to the cell grid while Alt is held.
     */
    boolean isSnapToGrid() {
        return isAltPressed();
    }
    boolean isExtendSelection() {
        return isShiftPressed() || isCtrlPressed();
    }
    /**
     * A press released over the same object (GRObject.endDrag) is a click on it.
     */
    void objectMoved(GRObject object) {
        for(int i = 0; i < listenerCount; i++)
            listeners[i].onObjectClicked(object);
    }
    void notifyObjectAdded(GRObject object) {
        fireObjectAdded(object);
    }
    /**
     * A listener that is told about events binds this controller; until one is added the view
     * keeps notifying on its next update.
     */
    boolean isBound() {
        return listenerCount > 0;
    }
    /**
     * Returns the smallest left and top among the rectangles of all selected ranges and objects.
     * For example, a range at left 40 and top 100 and an object at left 10 and top 200 give
     * (10,100). With nothing selected, the point is one past lastVisibleStart on each axis.
     */
    AnchorPoint getSelectionBounds() {
        SheetPainter layout = view.getLayout();
        SheetOptions info = view.getViewInfoLazy();
        boolean gotPoint = false;
        AnchorPoint orgPoint = new AnchorPoint(layout.colAxis.lastVisibleStart + 1, layout.rowAxis.lastVisibleStart + 1);
        Bounds rect = new Bounds();
        for(int i = 0; i < info.borders.size(); i++) {
            CellRange range = info.borders.endUpdate(i);
            layout.computeRangeRect(range.firstCol, range.firstRow, range.lastCol, range.lastRow, rect, true, true);
            if(!gotPoint) {
                orgPoint.x = rect.left;
                orgPoint.y = rect.top;
                gotPoint = true;
            } else {
                if(rect.left < orgPoint.x)
                    orgPoint.x = rect.left;
                if(rect.top < orgPoint.y)
                    orgPoint.y = rect.top;
            }
        }
        for(GRObject object = info.borders.firstObject(); object != null; object = info.borders.nextObject()) {
            layout.mapSpanToRect(object.m_pos, rect);
            if(!gotPoint) {
                orgPoint.x = rect.left;
                orgPoint.y = rect.top;
                gotPoint = true;
            } else {
                if(rect.left < orgPoint.x)
                    orgPoint.x = rect.left;
                if(rect.top < orgPoint.y)
                    orgPoint.y = rect.top;
            }
        }

        return orgPoint;
    }
    public Sheet getSheet3() {
        return view.getSheet();
    }
    public SheetOptions getBookState() {
        return view.getViewInfoLazy();
    }
    /**
     * Puts the first and last selected sheet into idx[0] and idx[1]. The selected sheets must be
     * contiguous: {1,2,3} gives [1,3], while {1,3} or no sheet at all throws error 35.
     */
    public void getVisibleSheetRange(int idx[]) throws F1Exception {
        int c = 0;
        int sheetCount = getBook2().getSheetCount();
        WorkbookSheets info = getSheetFlags();
        while(!info.endUpdate(c)) 
            if(++c == sheetCount)
                throw new F1Exception((short)35);
        int d;
        for(d = c; d + 1 < sheetCount && info.endUpdate(d + 1); d++);
        for(int i = d + 1; i < sheetCount; i++)
            if(info.endUpdate(i))
                throw new F1Exception((short)35);

        idx[0] = c;
        idx[1] = d;
    }
    public CellTextField getEditorWidget() {
        return popup != null ? popup.getTextField() : null;
    }
    private TextComponent2 getEditorField() {
        CellTextField ef = getEditorWidget();
        return ef != null ? ef.getEditor() : null;
    }
    /**
     * Leaves pendingUpdate set so the next flushPending syncs the cell field, and returns to mode
     * 0.
     */
    public void reset()
    {
        pendingUpdate = true;
        mode = 0;
        subMode = 0;
    }
    public void requestRefresh() {
        pendingUpdate = true;
        view.scheduleUpdate();
    }
    /**
     * Schedules a refresh and then tells each listener that the view changed.
     */
    void viewChanged() {
        requestRefresh();
        for(int i = 0; i < listenerCount; i++)
            listeners[i].onViewChanged();
    }
    boolean isEditKey(short ch) {
        return ch >= 1 && ch <= 9 || ch == 5 || ch == 102 || ch == 101 || ch == 104 || ch == 12;
    }
    /**
     * Checks the anchor cell on every selected sheet and reports true as soon as one protected
     * sheet has it locked.
     */
    public boolean isActiveCellLocked() {
        int r = view.getAnchorRow();
        int c = view.getAnchorCol();
        for(int i = 0; i < getBook2().getSheetCount(); ++i)
            if(getSheetFlags().endUpdate(i)) {
                Sheet sheet = getBook2().getSheet(i);
                if(sheet.isEnableProtection() && sheet.getRangeFrom(sheet.getCell(r, c), r, c, 0).isLocked())
                    return true;
            }
        return false;
    }
    public boolean isEditing() {
        return activeSession != null && activeSession.isEditing();
    }
    /**
     * True only while an edit runs and the active editor reports isFormula.
     */
    public boolean isEditorShowing() {
        if(!isEditing())
            return false;
        CellTextField ef = getActiveEditor();
        if(ef == null)
            return false;
        else
            return ef.isFormula();
    }
    public boolean hasSelectionRange() {
        return selectedRange != null;
    }
    /**
     * True if any selected sheet has protection enabled.
     */
    public boolean hasProtectedSheet() {
        for(int i = 0; i < getBook2().getSheetCount(); i++)
            if(getSheetFlags().endUpdate(i) && getBook2().getSheet(i).isEnableProtection())
                return true;
        return false;
    }
    /**
     * Returns whether the key was consumed. While Alt is held nothing is handled, and while a
     * popup is open only onEscape runs. An F1Exception from any branch is shown, and the handled
     * value set so far is returned.
     */
    public boolean onKeyDown(Control srcObj, int c) {
        SheetPainter layout = view.getLayout();
        boolean handled = isAltPressed() ^ true;
        if(!handled)
            return false;
        if(getEditorWidget() != null)
            return onEscape(srcObj, c);
        boolean isRangeSelected = getBookState().borders.size() > 0;
        boolean frozenPane = getBookState().isHidden();
        boolean showFormulas = getBookState().isShowFormulas();
        boolean ctrl = isCtrlPressed();
        boolean rangeCtrl = isRangeSelected && ctrl;
        boolean rangeShift = isRangeSelected && isShiftPressed();
        // Both Ctrl and Shift with a range selected; these two key codes then skip the state
        // capture and the auto fill, and pass true as endEdit's continueFlag.
        boolean rangeDouble = rangeShift & rangeCtrl;
        Sheet sheet = getCurrentSheet();
        try {
label0:
            switch(c) {
            case 9:
                // A snapshot of changeCount before the commit: if it changed, something else such
                // as markChanged or the version message ran, and the active cell is not moved. The
                // commit runs only when getBookState().locked is true; otherwise the key is passed
                // on.
                int changeCount = this.changeCount;
                if(!rangeDouble)
                    captureEditState();
                if(getBookState().locked) {
                    if(finishEdit(true, rangeDouble))
                        if(!rangeDouble)
                            if(isRangeSelected && frozenPane && this.changeCount == changeCount)
                                updateSelection(true, rangeShift);
                } else {
                    handled = false;
                }
                if(!rangeDouble)
                    applyAutoFill();
                break;

            // Same flow as the case above, without the locked check, moving the active cell with
            // left false.
            case 10:
                changeCount = this.changeCount;
                if(!rangeDouble)
                    captureEditState();
                if(finishEdit(true, rangeDouble))
                    if(!rangeDouble)
                        if(isRangeSelected && frozenPane && this.changeCount == changeCount)
                            updateSelection(false, rangeShift);
                if(!rangeDouble)
                    applyAutoFill();
                break;

            // Drops the captured fill source, cancels any edit, so listeners hear of it, and
            // returns to mode 0.
            case 27:
                clearSelection();
                if(activeSession != null)
                    cancelEdit();
                setMode((short)0);
                break;

            case 113:
                // edit multi-line cell text in a dialog
                if((isEditing() || isRangeSelected && beginEdit(false, true, false, 0, null) && session.activeField.indexOf('\n') >= 0) && showFormulas) {
                    // A null answer from the dialog ends the edit without storing. Otherwise the
                    // text goes back into the field and the commit is retried, so a failed commit
                    // reopens the dialog.
                    do {
                        String out = getAdapter().editText(Resources.getResources(getWorkbook().getGroup(), getAdapter().getUILocale()).getPlainText(28), session.activeField.getText(), 6, 50, session.activeField.getSelectionStart(), session.activeField.getSelectionEnd());
                        if(out == null) {
                            markChanged();
                            break label0;
                        }
                        session.activeField.setCheckedText(out);
                    } while(!finishEdit(true, false));
                }
                break;

            case 114:
                if(getSheetFlags().isShowHeaders())
                    onFocus(!isCtrlPressed());
                break;

            // Only during formula entry does this key cycle the reference form.
            case 115:
                if(activeSession == null || !activeSession.isFormulaInput())
                    break;
                insertRangeReference();
                break;

            // These codes are consumed with no action.
            case 117:
            case 118:
            case 123:
                break;

            // The book recalculates only after any edit has ended.
            case 120:
                if(finishEdit(true, false))
                    getBook2().recalc();
                break;

            case 127:
                // Deletion needs no running edit, isShowComments, and exactly one of a cell range
                // or selected objects; with both or neither the key is passed on.
                if(activeSession != null || !getBookState().isShowComments() || (isRangeSelected ^ getSelection().firstObject() != null ? false : true)) {
                    handled = false;
                    break;
                }
                if(isRangeSelected)
                    view.showActiveCell();
                UndoEntry undo = null;
                if(isAnyHandlerActive())
                    undo = new UndoEntry(this, isRangeSelected ? 0x14000006 : 0x220001a);
                clearContents((short)2, (short)7);
                if(undo != null)
                    dispatch(undo);
                break;

            default:
                boolean isShrinkRange = rangeShift;
                // The moving corner is the secondary cell when Shift extends the range, and the
                // primary cell otherwise.
                CellLocator nextCell = new CellLocator(isShrinkRange ? getBookState().borders.secondary : getBookState().borders.primary);
                // Navigation runs only when getBookState().isHidden() holds, and only with no edit
                // or a dirty session.
                if(!frozenPane)
                    handled = false;
                else
                if(activeSession == null || activeSession.dirty) {
                    switch(c) {
                    case 33:
                    case 34:
                        if(rangeCtrl) {
                            // switch to the previous or next visible sheet
                            int sheetNumber = getCurrentSheet().getSheetNumber();
                            // The scan goes from the current sheet towards the first or last sheet
                            // and stops at the first one whose hidden state is 0; with none found,
                            // the number stays the same and the key beeps.
                            int i = sheetNumber;
                            if(c == 33) {
                                while(--i >= 0) {
                                    if(getBook2().getSheet(i).getHiddenState() == 0) {
                                        sheetNumber = i;
                                        break;
                                    }
                                }
                            } else {
                                while(++i < getBook2().getSheetCount()) {
                                    if(getBook2().getSheet(i).getHiddenState() == 0) {
                                        sheetNumber = i;
                                        break;
                                    }
                                }
                            }

                            if(sheetNumber != getCurrentSheet().getSheetNumber())
                                view.setSheet(getBook2().getSheet(sheetNumber));
                            else
                                Toolkit.getDefaultToolkit().beep();
                        } else {
                            AxisLayout axis = layout.rowAxis;
                            int move = c != 33 ? 0 : 1;
                            // Compares getLastSize before and after the page scroll; if it did not
                            // change, the row falls back to getLastSize for code 33 or
                            // getLastCount for code 34.
                            int oldStart = axis.getLastSize();
                            scrollToCell(!rangeCtrl, move != 0 ? 3 : 2, 0, true);
                            int newStart = axis.getLastSize();
                            if(oldStart == newStart)
                                newStart = move != 0 ? axis.getLastSize() : axis.getLastCount();
                            if(rangeCtrl)
                                selectCell(nextCell.getRow(), newStart, isShrinkRange, false);
                            else
                                selectCell(newStart, nextCell.getCol(), isShrinkRange, false);
                        }
                        break;

                    case 35:
                        if(ctrl) {
                            // With Ctrl the lower-right corner of the sheet's active range is
                            // selected; without it, the last used column of the row, or 0 for an
                            // empty row. The key is still passed on afterwards.
                            RangeRef range = sheet.getActiveRange();
                            selectCell(range.getRow2(), range.getCol2(), isShrinkRange, false);
                        } else {
                            int col = sheet.getLastColForRow(nextCell.getRow());
                            selectCell(nextCell.getRow(), col < 0 ? 0 : col, isShrinkRange, false);
                        }
                        handled = false;
                        break;

                    case 36:
                        moveCursor(ctrl ? 0xc0000001 : 0, 0xffff8001, isShrinkRange);
                        break;

                    case 37:
                        // The four cursor codes require showGridlines. With Ctrl and a range, the
                        // sheet moves nextCell in direction 0 to 3 and that cell is selected;
                        // otherwise moveCursor takes one step: 37 to column minus 1, 39 plus 1, 38
                        // to row minus 1, 40 plus 1.
                        if(!getBookState().showGridlines) {
                            handled = false;
                        } else
                        if(rangeCtrl) {
                            ((SheetImpl)sheet).moveCursor((short)0, nextCell);
                            selectCell(nextCell.getRow(), nextCell.getCol(), isShrinkRange, false);
                        } else {
                            moveCursor(0, -1, isShrinkRange);
                        }
                        break;

                    case 39:
                        if(!getBookState().showGridlines) {
                            handled = false;
                        } else
                        if(rangeCtrl) {
                            ((SheetImpl)sheet).moveCursor((short)1, nextCell);
                            selectCell(nextCell.getRow(), nextCell.getCol(), isShrinkRange, false);
                        } else {
                            moveCursor(0, 1, isShrinkRange);
                        }
                        break;

                    case 38:
                        if(!getBookState().showGridlines) {
                            handled = false;
                        } else
                        if(rangeCtrl) {
                            ((SheetImpl)sheet).moveCursor((short)2, nextCell);
                            selectCell(nextCell.getRow(), nextCell.getCol(), isShrinkRange, false);
                        } else {
                            moveCursor(-1, 0, isShrinkRange);
                        }
                        break;

                    case 40:
                        if(!getBookState().showGridlines) {
                            handled = false;
                        } else
                        if(rangeCtrl) {
                            ((SheetImpl)sheet).moveCursor((short)3, nextCell);
                            selectCell(nextCell.getRow(), nextCell.getCol(), isShrinkRange, false);
                        } else {
                            moveCursor(1, 0, isShrinkRange);
                        }
                        break;

                    default:
                        handled = false;
                        break;
                    }
                } else {
                    handled = false;
                }
                break;
            }
        }
        catch(F1Exception er) {
            view.showException(er);
        }
        return handled;
    }
    /**
     * With a popup open only code 27 is handled: the fill source is dropped, the popup closes
     * without success, and the mode returns to 0.
     */
    private boolean onEscape(Control srcObj, int c) {
        boolean rc = false;
        switch(c) {
        default:
            break;

        case 27:
            clearSelection();
            closePopup(false);
            rc = true;
            setMode((short)0);
            break;
        }
        return rc;
    }
    /**
     * Returns false, passing the key on, while editing, with a popup open or with no cell selected
     * (only objects), for control, digit or letter keys with exactly one of Ctrl or Alt, and for
     * any control character except backspace. Backspace starts an empty edit.
     */
    public boolean onKeyTyped(Control srcObj, char code) {
        Group group = getWorkbook().getGroup();
        SortTableBase sta = SortTable.getSortTable(group, group == null ? 0 : group.getLcid());
        if(isEditing() || getEditorWidget() != null || getBookState().borders.size() == 0 || isCtrlPressed() != isAltPressed() && (Character.isISOControl(code) || sta.isDigit(code) || sta.isLetter(code)) || code != '\b' && Character.isISOControl(code))
            return false;
        // Backspace starts the edit with empty text; any other character becomes the initial text.
        // The caret goes after it, at 1, or at 0 for backspace, and breakLock true marks the
        // session dirty.
        String str = code != '\b' ? (new Character(code)).toString() : "";
        if(beginEdit(true, false, true, code, str) && getSession().activeField != null)
            session.activeField.setCaretPosition(str.length());
        return true;
    }
    /**
     * A press on a text component starts an edit from the stored entry when none is running; the
     * press counts as handled in every case.
     */
    public boolean onMousePress(Control srcObj, int x, int y) {
        if(!isEditing() && (srcObj instanceof TextComponent2))
            beginEdit(false, false, false, 0, null);
        return true;
    }
    /**
     * A double click on an object tells the listeners and opens a text box's edit; on a cell it
     * starts the in-cell edit, with the caret after the text, where the view allows it.
     */
    public boolean onDoubleClick(Control srcObj, int x, int y) {
        super.onDoubleClick(srcObj, x, y);
        if(activeHandler == moveState) {
            ControlBinding binding = ((MoveHandler)moveState).binding;
            for(int i = 0; i < listenerCount; i++)
                listeners[i].onObjectDblClicked(binding.object);
            binding.object.createComponent(binding);
        } else if(activeHandler == cursorState && view.canEditCell())
            beginEdit(false, false, false, 0, null);
        return true;
    }
    /**
     * Maps the target row and column to visible indexes starting from the current corner. With
     * resize only the secondary corner moves; otherwise the selection collapses to that one cell.
     */
    void selectCell(int toRow, int toCol, boolean resize, boolean ensure) {
        CellLocator cellLocator = resize ? getBookState().borders.secondary : getBookState().borders.primary;
        int i = getLayout().rowAxis.findVisibleIndex(cellLocator.getRow(), toRow);
        int j = getLayout().colAxis.findVisibleIndex(cellLocator.getCol(), toCol);
        if(resize)
            setCellCursor(i, j, ensure);
        else
            view.setSelectionBounds(i, j, i, j, i, j, i, j, ensure);
    }
    /**
     * Moves by the given step, skipping the rest of a merged range. Cells are compared by the
     * identity of their merged range object. The skip stops outside rows 0..0x3fffffff or columns
     * 0..0x7fff. A running edit then meets the move as the mouse handlers' does: a formula takes
     * the reference, a plain entry is written.
     */
    void moveCursor(int incRow, int incCol, boolean resize) throws F1Exception {
        // State is captured before the move, so applyAutoFill later compares against the cell that
        // was left.
        captureEditState();
        CellLocator cellLocator = resize ? getBookState().borders.secondary : getBookState().borders.primary;
        int row = cellLocator.getRow() + incRow;
        int col = cellLocator.getCol() + incCol;
        if(getSheet3() instanceof SheetImpl) {
            SheetImpl sheet = (SheetImpl)getSheet3();
            CellRange range = sheet.findMergedRange(cellLocator.getRow(), cellLocator.getCol());
            if(range != null) {
                // step past the rest of the merged range
                while(sheet.findMergedRange(row, col) == range) {
                    row += incRow;
                    col += incCol;
                    if(row < 0 || row > 0x3fffffff || col < 0 || col > 0x7fff)
                        break;
                }
            }
        }
        selectCell(row, col, resize, false);
        updateRefText();
        applyAutoFill();
    }
    /**
     * Moves only the secondary corner, keeping the primary one. When scroll is false the view
     * shows the changed coordinate paired with the primary cell's other coordinate. An unchanged
     * corner does nothing.
     */
    void setCellCursor(int row, int col, boolean scroll) {
        BorderSet sel = getBookState().borders;
        boolean rowChanged = sel.secondaryRow() != row;
        boolean colChanged = sel.secondaryCol() != col;
        if(rowChanged || colChanged) {
            sel.updateFull(sel.primaryRow(), sel.primaryCol(), row, col, sel.primaryRow(), sel.primaryCol(), row, col);
            if(!scroll)
                view.ensureCellVisible(rowChanged ? row : sel.primaryRow(), colChanged ? col : sel.primaryCol());
            view.markDirty();
        }
    }
    /**
     * Places the area editor over the edited cell, or over its whole merged range, grown by 2
     * pixels and at least its preferred size. The clip bounds match, and the limit bounds are the
     * visible area widened by 2. If the editing sheet is not the current one, or the measure does
     * not return 1, the editor is parked at (-1000,-1000) with zero size.
     */
    void positionEditor() {
        if(session == null)
            return;
        CellTextField ef = session.getArea();
        if(ef == null)
            return;
        ef.setScale(getBookState().getZoom());
        ef.setValidator(this);
        CellLocator range = session.textFormat.primary;
        int row1 = range.getRow();
        int row2 = row1;
        int col1 = range.getCol();
        int col2 = col1;
        if(getSheet3() instanceof SheetImpl) {
            CellRange merged = ((SheetImpl)getSheet3()).findMergedRange(row1, col1);
            if(merged != null) {
                row1 = merged.firstCol;
                col1 = merged.firstRow;
                row2 = merged.lastCol;
                col2 = merged.lastRow;
            }
        }
        try {
            int rc = getCurrentSheet().getSheetNumber() != session.editIndex ? 0 : view.measureCellRect(row1, col1, row2, col2, bounds);
            if(rc != 1) {
                bounds.set(-1000, -1000, 0, 0);
            } else {
                bounds.inflate(2, 2);
                int ht = ef.getPreferredSize().height;
                if(bounds.getHeight() < ht)
                    bounds.bottom = bounds.top + ht;
                int wd = ef.getPreferredSize().width;
                if(bounds.getWidth() < wd)
                    bounds.right = bounds.left + wd;
                ef.setClipBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
                // Each axis limit runs from one past lastVisibleStart to one past lastRowStart,
                // capped at viewLimit.
                int min = view.getLayout().colAxis.lastVisibleStart + 1;
                int temp = view.getLayout().rowAxis.lastVisibleStart + 1;
                int max = view.getLayout().colAxis.lastRowStart + 1;
                int limit = view.getLayout().rowAxis.lastRowStart + 1;
                if(max > view.getLayout().colAxis.viewLimit)
                    max = view.getLayout().colAxis.viewLimit;
                if(limit > view.getLayout().rowAxis.viewLimit)
                    limit = view.getLayout().rowAxis.viewLimit;
                ef.setLimitBounds(min - 2, temp - 2, max + 2, limit + 2);
            }
            // editRect mirrors the applied bounds. fillBounds and isValid read it.
            ef.setBounds(editRect.x = bounds.left, editRect.y = bounds.top, editRect.width = bounds.getWidth(), editRect.height = bounds.getHeight());
            view.markDirty();
        }
        catch(F1Exception er) { }
    }
    void notifyUpdate() {
        for(int i = 0; i < listenerCount; i++)
            listeners[i].refresh();
    }
    /**
     * Stops at the first listener that returns true from onEndEdit, which vetoes the commit in
     * commitEdit.
     */
    boolean dispatchText(TextBuffer text) {
        for(int i = 0; i < listenerCount; i++)
            if(listeners[i].onEndEdit(text, false))
                return true;
        return false;
    }
    void fireObjectAdded(GRObject object) {
        for(int i = 0; i < listenerCount; i++)
            listeners[i].onObjectAdded(object);
    }
    void fireObjectRemoved(GRObject object) {
        for(int i = 0; i < listenerCount; i++)
            listeners[i].onObjectRemoved(object);
    }
    /**
     * Stops at the first listener that returns true from onStartEdit, which stops beginEdit from
     * opening the editor.
     */
    boolean dispatchTextEdit(TextBuffer text) {
        for(int i = 0; i < listenerCount; i++)
            if(listeners[i].onStartEdit(text, false))
                return true;
        return false;
    }
    SheetPainter getLayout() {
        return view.getLayout();
    }
    /**
     * Picks the handler for the next mouse action, only when the mouse is inside the clip
     * rectangle and the view is active or its border width is 1. Within each group the first
     * handler whose isEditing holds wins, so the order sets priority. On a protected sheet or
     * during an edit only the move, range-edit and cursor handlers compete. The hyperlink handler
     * overrides every other choice.
     */
    public InputHandler getActiveHandler() {
        super.getActiveHandler();
        int x = getAdapter().getMouseX();
        int y = getAdapter().getMouseY();
        boolean active = view.isViewActive() || view.getViewInfoLazy().borderWidth == 1;
        if(active && getLayout().clipRect.contains2(x, y)) {
            ViewState viewState = null;
            // The window defaults to the owner, but for a BookImpl it is the cache's current book
            // listener, whose controller decides whether formula entry elsewhere allows the cursor
            // handler.
            View2 window = (View)getOwner();
            if(getBook2() instanceof BookImpl)
                window = (View)((BookImpl)getBook2()).cache.getCurrentBookListener();
            if(window != null)
                viewState = (ViewState)window.getController();
            boolean frozenPane = getBookState().hidden;
            if(frozenPane) {
                if(view.paletteChanged) {
                    boolean f = getBookState().allowMoveRange;
                    if(!getCurrentSheet().isEnableProtection() && !isEditing()) {
                        if(f && borderDragState.isEditing())
                            activeHandler = borderDragState;
                        else
                        if(f && fillHandleState.isEditing())
                            activeHandler = fillHandleState;
                        else
                        if(f && sheetSelectState.isEditing())
                            activeHandler = sheetSelectState;
                        else
                        if(referenceState.isEditing())
                            activeHandler = referenceState;
                        else
                        if(getMode() == 0 && moveState.isEditing())
                            activeHandler = moveState;
                        else
                        if(rangeEditState.isEditing())
                            activeHandler = rangeEditState;
                        else
                        if(rangeSelectState.isEditing())
                            activeHandler = rangeSelectState;
                        else
                        if(autoFillState.isEditing())
                            activeHandler = autoFillState;
                        else
                        if(cursorState.isEditing())
                            activeHandler = cursorState;
                    } else
                    if(moveState.isEditing())
                        activeHandler = moveState;
                    else
                    if(rangeEditState.isEditing())
                        activeHandler = rangeEditState;
                    else
                    if(cursorState.isEditing())
                        activeHandler = cursorState;
                } else
                if(viewState != null && window.isViewActive() && viewState.activeSession == viewState.getSession() && viewState.activeSession.isFormulaInput() && cursorState.isEditing())
                    activeHandler = cursorState;
            }
            // Still on the default handler: move, range-edit and resize are tried in that order.
            if(activeHandler == defaultHandler)
                if(moveState.isEditing())
                    activeHandler = moveState;
                else
                if(rangeEditState.isEditing())
                    activeHandler = rangeEditState;
                else
                if(resizeState.isEditing())
                    activeHandler = resizeState;
            if(hyperlinkState.isEditing())
                activeHandler = hyperlinkState;
        }
        return activeHandler;
    }
    /**
     * Compacts the array in place, keeping order and removing every occurrence: [a,b,a] minus a
     * leaves [b] with a count of 1. Capacity is kept.
     */
    public void removeListener(BookEventAdapter remove) {
        int count = 0;
        for(int i = 0; i < listenerCount; i++)
            if(listeners[i] != remove)
                listeners[count++] = listeners[i];

        listenerCount = count;
    }
    /**
     * Must run before the commit that moves the cell, because applyAutoFill reads these snapshots
     * afterwards.
     */
    void captureEditState() {
        savedFlag = getSession().dirty;
        wasEditable = getSession().isPreviousCell();
        autoFillEnabled = getBookState().isShowHeadings() && isEditing();
        cellAddress.setTo(getBookState().borders.primary);
    }
    void scrollToCell(boolean up, int hdir, int vdir, boolean resize) {
        view.scrollByStep(up, hdir, vdir, resize);
    }
    /**
     * The popup's own field and editor are ignored. The field is focused only when the session
     * reports that its active field changed, and null just detaches the current field.
     */
    public void setEditField(TextComponent2 field) {
        if(field != null) {
            TextComponent2 compared = field;
            if(getEditorWidget() == compared || getEditorField() == compared)
                return;
            if(0 != 0)
                return;
        }
        if(getSession().setActiveField(field) && field != null)
            focusEditor();
    }
    /**
     * Moves this controller's listener and the adapter's listeners from the recorded cell field to
     * the new one. Any running edit ends without storing while the old field is still recorded,
     * and only then does the new field take its place.
     */
    void switchField(TextComponent2 activeField) {
        TextComponent2 focus = getCurrentTarget();
        if(focus != activeField) {
            if(focus != null)
                focus.removeListener(this);
            if(activeField == null)
                getAdapter().removeListeners(focus);
            else {
                getAdapter().addListeners(activeField);
                activeField.addListener(this);
            }
            finishEdit(false, false);
            session.cellField = activeField;
        }
    }
    /**
     * Applies the font format to the popup field or the area editor; with neither, nothing
     * happens.
     */
    public void setFormat(Format format) {
        CellTextField ef = getActiveEditor();
        if(ef != null)
            ef.applyFontFormat(format);
    }
    /**
     * Acts only on a real change: reference tracking is cancelled and an update is scheduled.
     * Returning to mode 0 also re-runs handler selection and resets the cursor.
     */
    public void setMode(short mode) {
        if(this.mode != mode) {
            this.mode = mode;
            if(activeHandler == referenceState && referenceState.isTracking())
                referenceState.cancel();
            view.scheduleUpdate();
            if(mode == 0) {
                getActiveHandler();
                getAdapter().setCursor((short)-1);
            }
        }
    }
    public void setSubMode(short mode) {
        subMode = mode;
        view.invalidateSheet();
    }
    /**
     * A different popup closes the old one with success and attaches to the new one's text field,
     * detaching the cell edit field. endEdit(true,false) runs in every case, even when the popup
     * is unchanged.
     */
    void setPopup(CellPopup popup) {
        if(popup != this.popup) {
            if(this.popup != null) {
                this.popup.getTextField().removeListener(this);
                this.popup.close(true);
            }
            this.popup = popup;
            if(popup != null) {
                this.popup.getTextField().addListener(this);
                setEditField(null);
            }
        }
        endEdit(true, false);
    }
    Sheet getCurrentSheet() {
        return view.getSheet();
    }
    void sendText(String text) {
        getOwner().showError(text);
    }
    /**
     * Validator callback for the area editor's proposed rectangle. An unchanged rectangle returns
     * false. Otherwise the measured cell range grows one cell per side per pass until it covers
     * the proposal or a limit is reached, and the proposal is then replaced by the final bounds,
     * saved in editRect, and true is returned. The model stays locked throughout, and the finally
     * block unlocks it.
     */
    public boolean isValid(Bounds2 delta) {
        boolean rc = false;
        view.lockModel();
        try
        {
            if(!delta.sameAs(editRect))
            {
                view.markDirty();
                if(session != null)
                {
                    CellTextField ef = session.getArea();
                    if(ef != null)
                    {
                        CellLocator range = session.textFormat.primary;
                        try
                        {
                            int row1 = range.getRow();
                            int row2 = range.getRow();
                            int col1 = range.getCol();
                            int col2 = range.getCol();
                            if(getSheet3() instanceof SheetImpl)
                            {
                                CellRange merged = ((SheetImpl)getSheet3()).findMergedRange(row1, col1);
                                if(merged != null)
                                {
                                    row1 = merged.firstCol;
                                    col1 = merged.firstRow;
                                    row2 = merged.lastCol;
                                    col2 = merged.lastRow;
                                }
                            }
                            int maxCol = getBookState().getMaxRow();
                            int maxRow = getBookState().getMaxRow();
                            // grow the cell range until it covers the requested rectangle
                            for(boolean moved = true; moved && (getCurrentSheet().getSheetNumber() != session.editIndex ? 0 : view.measureCellRect(row1, col1, row2, col2, bounds)) == 1;)
                            {
                                bounds.inflate(2, 2);
                                int ht = ef.getPreferredSize().height;
                                if(bounds.getHeight() < ht)
                                    bounds.bottom = bounds.top + ht;
                                moved = false;
                                // A side grows only while the proposal lies past it: for example,
                                // a proposal 30 pixels wider than the cell bumps col2 and measures
                                // again until the right edge reaches it, stopping at the limit.
                                if(delta.x < bounds.left && col1 > 0)
                                {
                                    moved = true;
                                    col1--;
                                }
                                if(delta.y < bounds.top && row1 > 0)
                                {
                                    moved = true;
                                    row1--;
                                }
                                if(delta.x + delta.width > bounds.right && col2 < maxCol)
                                {
                                    moved = true;
                                    col2++;
                                }
                                if(delta.y + delta.height > bounds.bottom && row2 < maxRow)
                                {
                                    moved = true;
                                    row2++;
                                }
                            }

                            delta.x = bounds.left;
                            delta.y = bounds.top;
                            delta.width = bounds.right - bounds.left;
                            delta.height = bounds.bottom - bounds.top;
                            editRect.copyFrom(delta);
                            rc = true;
                        }
                        catch(F1Exception er) { }
                    }
                }
            }
        }
        finally {
            view.unlockModel();
        }
        return rc;
    }
    /**
     * Starts an edit at the anchor cell and returns whether one is now running. clear starts from
     * empty or the given text instead of the stored entry, editable prefers the area editor,
     * breakLock becomes the session's dirty flag, c is the typed character, and out is the initial
     * text. A locked cell, a listener veto or a change counted during the start all return false;
     * having no editor beeps.
     */
    public boolean beginEdit(boolean clear, boolean editable, boolean breakLock, int c, String out) {
        // Given text without clear is selected whole, as the auto fill suggestion is.
        boolean selectAll = !clear && out != null;
        closePopup(true);
        if(activeSession == null) {
            if(isActiveCellLocked()) {
                // The error is shown at most once per nesting level, and only when isMerged holds.
                if(!insideEdit) {
                    insideEdit = true;
                    if(getBookState().isMerged())
                        view.showErrorCode((short)29);
                    insideEdit = false;
                }
                return false;
            }
            TextComponent2 editor = null;
            getSession().dirty = breakLock;
            if(session.cellField != null || getBookState().isJustified()) {
                view.showActiveCell();
                session.startEdit(getCurrentSheet().getBook().getDefaultFont());
                if(out == null && !clear) {
                    out = getCurrentSheet().getEntry(view.getAnchorRow(), view.getAnchorCol());
                    if(getCurrentSheet().isArrayFormula(view.getAnchorRow(), view.getAnchorCol()))
                        out = out.substring(1, out.length() - 1);
                }
                int fmt = 1;
                Cell cell = getCurrentSheet().getCell(view.getAnchorRow(), view.getAnchorCol());
                // Without a cell the format comes from getRangeAt, so an empty cell still gets its
                // font and alignment.
                CellFormat2 style = cell == null ? getCurrentSheet().getRangeAt(view.getAnchorRow(), view.getAnchorCol(), 1) : cell.format;
                if(out != null) {
                    session.setText(out);
                    if(style != null) {
                        session.setFormat(style.getFont());
                        // With style runs, clear keeps only the first run's font, while an edit of
                        // the existing text gets a copy of all runs.
                        if(cell != null && cell.getStyleList() != null)
                            if(clear)
                                session.setFormat(cell.getStyleList().getFont(0));
                            else {
                                TextStyle options = new TextStyle();
                                options.copyFrom(cell.getStyleList());
                                session.setOptions(options);
                            }
                        session.setUseFont(style.useFont);
                        // Alignment 0 picks by cell type: 3 for type 1 and 1 for the rest. 1 maps
                        // to 1, 2, 4 and 6 map to 2, and 3 and 5 map to 3. Other values set
                        // nothing.
                        switch(style.alignment) {
                        case 0:
                            if(cell == null)
                                session.endUpdate(1);
                            else
                            if(((FormatSample) (cell)).type == 1)
                                session.endUpdate(3);
                            else
                            if(((FormatSample) (cell)).type == 2)
                                session.endUpdate(1);
                            else
                                session.endUpdate(1);
                            break;

                        case 1:
                            session.endUpdate(1);
                            break;

                        case 2:
                            session.endUpdate(2);
                            break;

                        case 3:
                            session.endUpdate(3);
                            break;

                        case 4:
                            session.endUpdate(2);
                            break;

                        case 5:
                            session.endUpdate(3);
                            break;

                        case 6:
                            session.endUpdate(2);
                            break;
                        }
                        switch(style.indent) {
                        case 1:
                            session.setAlignment(1);
                            break;

                        case 2:
                            session.setAlignment(2);
                            break;

                        default:
                            session.setAlignment(0);
                            break;
                        }
                        // With a pattern set, the fore color replaces 1 as the value passed to
                        // startEditing.
                        if(style.patternIndex != 0)
                            fmt = style.foreColor;
                    }
                }
                if(getBookState().isShrinkToFit() || (cell == null || (cell.flags & 0x1000) == 0) && c != 61)
                {
                    int oldCount = changeCount;
                    // A veto or a counted change stops here with activeSession still null.
                    if(dispatchTextEdit(session.getText()) || oldCount != changeCount)
                        return false;
                    startEditing(fmt);
                    editor = session.cellField;
                    if(editor == null || editable && session.getArea() != null)
                        editor = session.getArea();
                }
            }
            if(editor != null) {
                // The selection, sheet selection and sheet number are saved for endEdit, which
                // restores them before committing.
                session.textFormat.copyFrom(getBookState().borders);
                session.activeSheets = Obj.clone(getSheetFlags().selectedSheets);
                session.editIndex = getCurrentSheet().getSheetNumber();
                activeSession = session;
                session.editing = true;
                // The caret goes to the end of the text, or everything is selected when selectAll
                // is set. lastRow is reset to -1 for a new edit.
                session.selectionStart = session.selectionEnd = session.getText().length();
                if(selectAll)
                    session.selectionStart = 0;
                session.lastRow = -1;
                positionEditor();
                setEditField(editor);
                editor.requestFocus();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
            view.markDirty();
        }
        return activeSession != null;
    }
    /**
     * Exactly one selected range is required, and error 14 is thrown otherwise; fillSelection
     * later uses the copy.
     */
    public void captureSelection() throws F1Exception {
        if(getBookState().borders.size() != 1)
            throw new F1Exception((short)14);
        else
            selectedRange = new CellRange(getBookState().borders.endUpdate(0));
    }
    public void onFieldSwitched(TextComponent2 oldField) {
    }
    /**
     * An edit notification from a text field arrives between onActivate and onDeactivate, which
     * hold the model lock around it.
     */
    public void onActivate() {
        view.lockModel();
    }
    public void onDeactivate() {
        view.unlockModel();
    }
    /**
     * Outside a view flush, a run change that the active editor reports and consumes calls
     * notifyListenersStop on the view.
     */
    public void onEdit(TextComponent2 field, int start, int changeCode, int runCode) {
        View view2 = getView();
        if(!view2.flushing) {
            CellTextField ef = getActiveEditor();
            if(ef != null && ef.consumeRunsChanged())
                view2.notifyListenersStop();
        }
    }
    /**
     * Only between edits: the cell field is loaded with the anchor cell's entry, and the caret
     * goes to the start. Matching text is left alone, so an unchanged field keeps its caret.
     */
    void syncEditorText() {
        if(session != null && session.cellField != null && activeSession == null) {
            formulaBuffer.setString(getCurrentSheet().getEntry(view.getAnchorRow(), view.getAnchorCol()));
            session.cellField.getText();
            if(!formulaBuffer.contentEquals(session.cellField.getText())) {
                session.cellField.setCheckedText(formulaBuffer.toString());
                session.cellField.select(0, 0);
            }
        }
    }
    /**
     * Focus moves to the edit field only while the view is active, has focus, and an edit with an
     * active field is running.
     */
    void focusEditor() {
        if(view.isViewActive() && view.isFocus() && activeSession != null && activeSession.activeField != null)
            activeSession.activeField.requestFocus();
    }
}
