/*
 * A Swing spreadsheet component that shows one Book through a View and ViewState pair, and
 * forwards most public spreadsheet calls to a BookModelImpl built over that same pair. initialize
 * wires the pieces in a fixed order. It locks the Book, creates the View and ViewState on the
 * panel's adapter, and registers one BookEventAdapter with the view, the controller and the book.
 * Only then does it assign bookModel, so getLock and releaseLock, which both go through bookModel,
 * work only after initialize returns. That adapter turns book callbacks into typed events for the
 * listener Vectors kept here, and the same lock guards those Vectors. Clipboard work, palette
 * colours, image encoding, designer launch, popup menus and serialization are handled in this
 * class rather than delegated. Serialization writes a short tag followed by either the book's data
 * or the name of a file; readObject rebuilds every transient field before it reads that tag back.
 */
package com.f1j.swing;

import com.f1j.awt.Adapter;
import com.f1j.awt.ClipboardData;
import com.f1j.awt.AwtGraphicsFactory;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.image.LzwGifEncoder;
import com.f1j.image.PngEncoder;
import com.f1j.image.PixelImage;
import com.f1j.io.BufferedByteReader;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.Canvas;
import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.CellRef;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.spreadsheet.FindReplaceInfo;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.NumberFormat;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.Resources;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.View;
import com.f1j.spreadsheet.ChangeTracker;
import com.f1j.spreadsheet.BorderSet;
import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.FormatSet;
import com.f1j.spreadsheet.WorkbookSheets;
import com.f1j.spreadsheet.ViewState;
import com.f1j.spreadsheet.SheetOptions;
import com.f1j.spreadsheet.HeaderFooter;
import com.f1j.spreadsheet.BookEventAdapter;
import com.quavivan.ui.ViewControl;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.RscBase;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.TextBuffer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Extends the package's Panel, whose adapter and toolTipSource fields initialize fills in.
 * Implementing BookModel lets a JBook be passed wherever a model is taken. Implementing
 * ChartViewListener lets it receive chart events and pass them unchanged to the listeners in
 * chartViewListeners.
 */
public class JBook extends Panel
                   implements ChartViewListener, BookModel, KeyListener, Serializable {

    /**
     * A fixed stream class version. Neither writeObject nor readObject calls the default field
     * serialization, so under this version the stream holds only the tagged book data that
     * writeObject emits.
     */
    public static final long serialVersionUID = 1L;

    /**
     * The View that paints the book, also stored as the superclass toolTipSource. initialize
     * rebuilds it both in the constructors and in readObject, so it is never written to the
     * stream.
     */
    transient View              view;
    /**
     * A ViewState built on view. It supplies the edit controller, and it is the object the
     * clipboard helpers and the popup-trigger check work against.
     */
    transient ViewState         controller;
    /**
     * Read only by serialization. A non-empty value makes writeObject save the book to that file
     * and stream just the name; readObject sets it from the stream. No other method here assigns
     * it.
     */
    transient String            fileName;

    // Event listeners

    transient Vector startEditListeners;
    /**
     * Each of these listener Vectors starts as null and is created by appendListener on the first
     * add. The dispatch code in initialize checks for null before it builds an event, and removal
     * leaves an empty Vector rather than null. The same listener may appear twice and is then
     * called twice.
     */
    transient Vector endEditListeners;
    transient Vector cancelEditListeners;
    transient Vector validationFailedListeners;
    transient Vector selectionChangedListeners;
    transient Vector startRecalcListeners;
    transient Vector endRecalcListeners;
    transient Vector viewChangedListeners;
    transient Vector modifiedListeners;
    transient Vector objectListeners;
    transient Vector updateListeners;
    /**
     * Filled by addChartViewListener and read by selectionChanged and viewChanged. Those two relay
     * each ChartViewEvent to it without taking the lock.
     */
    transient Vector chartViewListeners;
    /**
     * The mapper object that initPopupMenu creates when an adapter exists; callUIFactory drives it
     * through reflection. Null means there is no popup. destroy and updateUI call clear on it
     * before they drop the reference.
     */
    private transient Obj    popupMenu;
    /**
     * Not marked transient, but writeObject never writes it because default serialization is not
     * invoked. After deserialization it holds the fresh BookModelImpl from initialize, built on
     * the new view and controller.
     */
    BookModel bookModel;
    /**
     * The single anonymous adapter from initialize, registered with the view, the controller and
     * the underlying book. destroy keeps this reference so it can remove the adapter from all
     * three.
     */
    transient BookEventAdapter bookListener;


    /**
     * The public no-argument constructor builds a fresh book with a null Group and then hides the
     * edit bar.
     */
    public JBook() {
        this(null, null);
        // The lock can be taken only at this point, because getLock goes through bookModel and
        // initialize assigns bookModel at its end.
        getLock();
        try {
            // Hide the edit bar by default
            Book book = view.getBook();
            book.getBookViewInfo().setLocked(false);
            setShowEditBar(false);
        }
        finally { releaseLock(); }
    }

    /**
     * Initializes the locale factory before any view or book exists. It then builds everything
     * with use_ssv false, which adds this component as its own key listener and makes sure the
     * book is initialized. A null bk gets a new BookImpl in the given group.
     */
    public JBook(Book bk, Group group) {
        LocaleUtil.initFactory();
        initialize(bk, group, false);
    }

    /**
     * The new component gets its own View and ViewState on the other JBook's Book, so both then
     * display and edit the same data. A null argument gives a fresh book instead.
     */
    public JBook(JBook bk) {
        this(bk == null ? null : bk.getBook(), null);
    }

    /**
     * Fetched from the ViewState on every call. clearSelection and setText(String) write through
     * this controller rather than through bookModel.
     */
    FormatSet getEditController() {
        return controller.getEditController();
    }

    public void addCancelEditListener(CancelEditListener listener) {
        getLock();
        // The field is assigned again because appendListener returns a new Vector when the list
        // was still null; the same pattern holds in every add method below.
        try { cancelEditListeners = appendListener(cancelEditListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public void addChartViewListener(ChartViewListener listener) {
        getLock();
        try { chartViewListeners = appendListener(chartViewListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    /**
     * This method, like most one-line methods below it, forwards its arguments unchanged to
     * bookModel and takes no lock of its own. The methods that reach the view, controller,
     * clipboard or listener Vectors directly mostly wrap their work in getLock and releaseLock.
     */
    public void addColPageBreak(int col) throws F1Exception {
        bookModel.addColPageBreak(col);
    }

    public void addEndEditListener(EndEditListener listener) {
        getLock();
        try { endEditListeners = appendListener(endEditListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public void addEndRecalcListener(EndRecalcListener listener) {
        getLock();
        try { endRecalcListeners = appendListener(endRecalcListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    /**
     * Appends l to list, creating a one-slot Vector when list is null, and returns the list that
     * the caller must store back. It takes the lock again while the caller already holds it. Every
     * getLock here and in the callers is paired with releaseLock in a finally block, so takes and
     * releases stay balanced. No duplicate check is made.
     */
    Vector appendListener(Vector list, EventListener l) {
        getLock();
        try {
            if (list == null)
                list = new Vector(1);
            list.addElement(l);
            return list;
        } finally {
            releaseLock();
        }
    }

    public void addModifiedListener(ModifiedListener listener) {
        getLock();
        try {
            // Flushing happens under the lock and before the list changes, so whatever
            // flushModifiedEvents triggers runs against the old listener set.
            // removeModifiedListener keeps the same order.
            flushModifiedEvents();
            modifiedListeners = appendListener(modifiedListeners, (EventListener)listener);
        }
        finally { releaseLock(); }
    }

    public GRObject addObject(short type, double left,
                                           double top, double width,
                                           double height) throws F1Exception {
        return bookModel.addObject(type, left, top, width, height);
    }

    public void addObjectListener(ObjectListener listener) {
        getLock();
        try { objectListeners = appendListener(objectListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public void addPageBreak() throws F1Exception {
        bookModel.addPageBreak();
    }

    public GRObject addPicture(double left, double top,
                                            double width, double height,
                                            URL url) throws F1Exception {
        return bookModel.addPicture(left, top, width, height, url);
    }

    public GRObject addPicture(double left, double top,
                                            double width, double height,
                                            byte[] pictureData) throws F1Exception {
        return bookModel.addPicture(left, top, width, height, pictureData);
    }

    public GRObject addPolygon(double left, double top,
                                            double width, double height,
                                            Point[] vertices,
                                            boolean closed) throws F1Exception {
        return bookModel.addPolygon(left, top, width, height, vertices, closed);
    }

    public void addRowPageBreak(int row) throws F1Exception {
        bookModel.addRowPageBreak(row);
    }

    public void addSelection(int fromRow, int fromCol, int toRow, int toCol)
                          throws F1Exception {
        bookModel.addSelection(fromRow, fromCol, toRow, toCol);
    }

    public void addSelection(GRObject obj) {
        bookModel.addSelection(obj);
    }

    public void addSelectionChangedListener(SelectionChangedListener listener) {
        getLock();
        try { selectionChangedListeners = appendListener(selectionChangedListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public void addStartEditListener(StartEditListener listener) {
        getLock();
        try { startEditListeners = appendListener(startEditListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public void addStartRecalcListener(StartRecalcListener listener) {
        getLock();
        try { startRecalcListeners = appendListener(startRecalcListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public void addUpdateListener(UpdateListener listener) {
        getLock();
        try { updateListeners = appendListener(updateListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public void addValidationFailedListener(ValidationFailedListener listener) {
        getLock();
        try { validationFailedListeners = appendListener(validationFailedListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public void addViewChangedListener(ViewChangedListener listener) {
        getLock();
        try { viewChangedListeners = appendListener(viewChangedListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    /**
     * The attach(Book), attach(BookModel) and attach(String) forms go through bookModel;
     * attach(JBook) works on the view directly.
     */
    public void attach(Book bk) {
        bookModel.attach(bk);
    }

    public void attach(BookModel model) {
        bookModel.attach(model);
    }

    /**
     * Points this component's view at the other JBook's Book, so both components then show one
     * Book. bookModel is not consulted for this.
     */
    public void attach(JBook book) {
        getLock();
        try {
            // The bounds are saved before the view switches books, so whatever saveViewBounds
            // records is taken from the book being left.
            view.saveViewBounds();
            view.openBook(book.getBook());
        }
        finally { releaseLock(); }
    }

    public void attach(String name) throws F1Exception {
        bookModel.attach(name);
    }


    /**
     * Shows the shortcut menu at pt by calling the mapper's showPopupMenu method through
     * reflection, all under the book lock. Every Throwable from the lookup or the call is caught
     * and dropped, so callers never see an error from here.
     */
    public void callUIFactory(Point pt) {
        getLock();
        try {
            // Nothing happens without a popup mapper or a point, so a popup trigger that arrives
            // while initPopupMenu has produced nothing is ignored.
            if (popupMenu != null && pt != null) {
                // The Class objects are looked up once and cached in the static fields. loadClass
                // turns a missing class into NoClassDefFoundError, which the catch below absorbs
                // like any other Throwable.
                Class ptCls = pointClass != null? pointClass : (pointClass = loadClass("java.awt.Point"));
                Class intCls = integerClass != null? integerClass : (integerClass = loadClass("java.lang.Integer"));
                // getMethod finds only a public showPopupMenu(Point, Integer) on the mapper's
                // runtime class. If there is none, the NoSuchMethodException is swallowed and no
                // menu appears.
                Method method = popupMenu.getClass().getMethod("showPopupMenu", new Class[] { ptCls, intCls });
                // The second argument is the view's popup area, boxed as an Integer so it matches
                // the signature looked up above.
                method.invoke(popupMenu, new Object[] { pt, new Integer(getSSView().getPopupArea()) });
            }
        }
        catch (Throwable t) { }
        finally { releaseLock();  }
    }

    public void cancelEdit() {
        bookModel.cancelEdit();
    }

    public int charWidthToTwips(int charWidth) throws F1Exception {
        return bookModel.charWidthToTwips(charWidth);
    }

    /**
     * Raises F1Exception code 35 when bookModel reports no cell selection. setText(String) calls
     * this before it writes to the active cell.
     */
    void checkSelection() throws F1Exception {
        if (bookModel.getSelectionCount() == 0)
            throw new F1Exception((short) 35);
    }

    public void checkRecalc() {
        bookModel.checkRecalc();
    }

    public Sheet checkSheet(int sheet) throws F1Exception {
        return bookModel.checkSheet(sheet);
        }

        /**
         * Goes to the adapter under the book lock rather than through bookModel.
         */
        public void childIsActive() {
            getLock();
            try {
                getAdapter().childIsActive();
            }
            finally
            {  releaseLock();  }
        }

    public void clearRange(int fromRow, int fromCol, int toRow, int toCol,
                           short fields) throws F1Exception {
        bookModel.clearRange(fromRow, fromCol, toRow, toCol, fields);
    }

    /**
     * Returns a new JBook that shares this one's Book through the JBook(JBook) constructor.
     * Listeners, popup and view state do not carry over; the copy starts with its own null
     * listener lists.
     */
    public Object clone() {
        return new JBook(this);
    }

    /**
     * Packs the three channels into 0xRRGGBB with no alpha. For example, Color(255, 128, 0) gives
     * 255<<16 | 128<<8 | 0 = 16711680 + 32768 = 16744448, which is 0xFF8000.
     */
    public static int color2RGB(Color color) {
        return color.getRed() << 16 | color.getGreen() << 8 | color.getBlue();
    }

    public void copyAll(BookModel model) throws F1Exception {
        bookModel.copyAll(model);
    }

    /**
     * Copies view to view, from victim's View into this one, under this component's lock.
     * copyAll(BookModel) goes through bookModel instead.
     */
    public void copyAll(JBook victim) throws F1Exception {
        getLock();
        try {
            view.copyFrom(victim.view);
        }
        finally { releaseLock(); }
    }

    public void copyAllToBook(Book destination) throws F1Exception {
        bookModel.copyAllToBook(destination);
    }

    public void copyDataFromArray(int fromRow, int fromCol, int toRow,
                                  int toCol, int sheet, double data[][]) throws F1Exception {
        bookModel.copyDataFromArray(fromRow, fromCol, toRow, toCol, sheet, data);
    }

    public void copyDataToArray(int fromRow, int fromCol, int toRow,
                                int toCol, int sheet, double data[][]) throws F1Exception {
        bookModel.copyDataToArray(fromRow, fromCol, toRow, toCol, sheet, data);
    }

    /**
     * The overloads without pasteFlags pass 7, the same value that editPaste() uses as its
     * default.
     */
    public void copyRange(int fromRow, int fromCol, int toRow, int toCol,
                          int fromSheet, BookModel victim, int destFromRow,
                          int destFromCol, int destToRow, int destToCol,
                          int destSheet) throws F1Exception {
        bookModel.copyRange(fromRow, fromCol, toRow, toCol, fromSheet,
             victim, destFromRow, destFromCol, destToRow, destToCol, destSheet, (short) 7);
    }

    public void copyRange(int fromRow, int fromCol, int toRow, int toCol,
                          int fromSheet, BookModel victim, int destFromRow,
                          int destFromCol, int destToRow, int destToCol,
                          int destSheet, short pasteFlags) throws F1Exception {
        bookModel.copyRange(fromRow, fromCol, toRow, toCol, fromSheet, victim, destFromRow,
             destFromCol, destToRow, destToCol, destSheet, pasteFlags);
    }

    /**
     * The JBook overloads hand over victim.bookModel, so victim must be non-null; a null victim
     * fails with a NullPointerException before bookModel is reached.
     */
    public void copyRange(int fromRow, int fromCol, int toRow, int toCol,
                          int fromSheet, JBook victim, int destFromRow,
                          int destFromCol, int destToRow, int destToCol,
                          int destSheet) throws F1Exception {
        bookModel.copyRange(fromRow, fromCol, toRow, toCol, fromSheet,
             victim.bookModel, destFromRow, destFromCol, destToRow, destToCol, destSheet, (short) 7);
    }

    public void copyRange(int fromRow, int fromCol, int toRow, int toCol,
                          int fromSheet, JBook victim, int destFromRow,
                          int destFromCol, int destToRow, int destToCol,
                          int destSheet, short pasteFlags) throws F1Exception {
        bookModel.copyRange(fromRow, fromCol, toRow, toCol, fromSheet, victim.bookModel, destFromRow,
             destFromCol, destToRow, destToCol, destSheet, pasteFlags);
    }

    public void copyRange(int fromRow, int fromCol, int toRow, int toCol, BookModel victim,
                          int destFromRow, int destFromCol, int destToRow, int destToCol) throws F1Exception {
        bookModel.copyRange(fromRow, fromCol, toRow, toCol, victim, destFromRow, destFromCol,
                            destToRow, destToCol, (short) 7);
    }

    public void copyRange(int fromRow, int fromCol, int toRow, int toCol, BookModel victim,
                          int destFromRow, int destFromCol, int destTorow, int destToCol, short pasteFlags)
                    throws F1Exception {
        bookModel.copyRange(fromRow, fromCol, toRow, toCol, victim, destFromRow, destFromCol,
                            destTorow, destToCol, pasteFlags);
    }

    public void copyRange(int fromRow, int fromCol, int toRow, int toCol, JBook victim,
                          int destFromRow, int destFromCol, int destToRow, int destToCol) throws F1Exception {
        bookModel.copyRange(fromRow, fromCol, toRow, toCol, victim.bookModel,
                            destFromRow, destFromCol, destToRow, destToCol, (short) 7);
    }

    public void copyRange(int fromRow, int fromCol, int toRow, int toCol, JBook victim,
                          int destFromRow, int destFromCol, int destToRow, int destToCol, short pasteFlags)
                    throws F1Exception {
        bookModel.copyRange(fromRow, fromCol, toRow, toCol, victim.bookModel,
                            destFromRow, destFromCol, destToRow, destToCol, pasteFlags);
    }

    /**
     * Creates the popup mapper with mapper id 49, passing this component as the only argument. It
     * does so only when the superclass already has an adapter. Any failure is swallowed and
     * popupMenu stays null, so callUIFactory then does nothing.
     */
    private void initPopupMenu() {
        try {
            if (super.adapter != null)
                this.popupMenu = (Obj) Obj.getMapperInstance((short) 49,
                                               new Object[] { this });
        }
        catch (Throwable t) { }
    }

    public void deleteAutoFillItems(int index) throws F1Exception {
        bookModel.deleteAutoFillItems(index);
    }

    public void deleteDefinedName(String name) throws F1Exception {
        bookModel.deleteDefinedName(name);
    }

    public void deleteRange(int fromRow, int fromCol, int toRow,
                            int toCol, short dir) throws F1Exception {
        bookModel.deleteRange(fromRow, fromCol, toRow, toCol, dir);
    }

    public void deleteSheets(int sheet, int numSheets) throws F1Exception {
        bookModel.deleteSheets(sheet, numSheets);
    }

    /**
     * Saves the view info now, under the lock, and queues BookSnapshotTask with reopenData. The
     * task runs later on the event dispatch thread, not inside this call.
     */
    void openDesigner(boolean reopenData) {
        getLock();
        try {
            saveWindowInfo();
            SwingUtilities.invokeLater(new BookSnapshotTask(JBook.this, reopenData));
        }
        finally { releaseLock(); }
    }

    /**
     * Detaches this component from the view, the controller and the book, drops the popup mapper
     * and then lets the superclass tear down.
     */
    public void destroy() {
        getLock();
        // The Group is read before teardown, and the finally block unlocks through it rather than
        // through bookModel.
        Group group = getBook().getGroup();
        try {
            //
            // stop listening
            //
            removeKeyListener(this);
            // initialize registered the same bookListener instance with the view, the controller
            // and the underlying book. All three registrations are removed here, so no further
            // callbacks reach this component's listener lists.
            view.removeListener(bookListener);
            controller.removeListener(bookListener);
            ((BookModelImpl)bookModel).getUnderlyingBook().removeBookListener(bookListener);
            // The mapper is cleared before the reference is dropped, the same way updateUI does
            // it.
            if(popupMenu != null) {
                popupMenu.clear();
                popupMenu = null;
            }
            // Superclass teardown runs last, after all listeners have been detached.
            super.destroy();
        }
        finally {
            group.unlock();
        }
    }

    /**
     * Prints a sheet range into g at full size (View.printRange takes the arguments in this order);
     * error 1 is raised when the adapter cannot give a canvas for it.
     */
    public void draw(Graphics g, int startRow, int startCol,
                      int endRow, int endCol, int x, int y, int[] rowList,
                      int[] colList, int width, int height,
                      int flags, int ras) throws F1Exception {
        // The whole print runs under the book lock. The canvas comes from the adapter for g, and
        // it is handed back with release once printRange returns.
        getLock();
        try {
            Canvas dc = super.adapter.getDC((Graphics)g);
            if(dc == null)
                throw new F1Exception((short) 1);
            view.printRange(dc, startRow, startCol, endRow, endCol,
                            x, y, rowList, colList, width, height, flags, ras,
                            true, true, true, 100, false, false, false);
            super.adapter.release(dc);
        }
        finally { releaseLock(); }
    }

    /**
     * Clears with addUndoType set to true; a fields value of 0 asks the user first, as
     * clearSelection shows.
     */
    public void editClear(short fields) throws F1Exception {
        clearSelection(fields, true);
    }

    /**
     * Clears the fields named by the two low bits from every selected range, and with fields 3 it
     * also deletes the selected objects. addUndoType chooses between the values 7 and 6 passed to
     * applyToSelection. The whole run holds the lock, including the nested call made after a
     * confirmed prompt.
     */
    void clearSelection(short fields, boolean addUndoType) throws F1Exception {
        getLock();
        try {
            if(fields == 0) {
                Group group = getBook().getGroup();
                // A null Group falls back to locale id 0 for the message strings.
                RscBase res = Resources.getResources(group, group == null ? 0 : group.getLcid());
                if(bookModel.getSelectionCount() != 0) {
                    // Strings 24 and 25 form the prompt, and only a result of 4 goes ahead. It
                    // re-enters with fields 3 and then returns. For example, with two ranges
                    // selected and answer 4, both field bits are cleared from both ranges; any
                    // other answer leaves them untouched.
                    if(messageBox(res.getString(24), res.getString(25), (short) 12) == 4)
                        clearSelection((short) 3, addUndoType);
                    return;
                }
                else if (bookModel.getSelectedObjectCount() != 0) {
                    // Reached only when no ranges are selected but objects are. Answer 4 sets
                    // fields to 3 and falls through to the clearing code; any other answer
                    // returns.
                    if (messageBox(res.getString(26), res.getString(27), (short) 12) == 4)
                        fields = 3;
                    else {
                        return;
                    }
                }
                else {
                    // Nothing is selected at all, so fields 0 does nothing.
                    return;
                }
            }
            // Only the two low bits are allowed. Fields 4 gives 4 & ~3 = 4 and raises error 2,
            // while 1, 2 and 3 pass.
            if((fields & ~3) != 0)
                throw new F1Exception((short) 2);
            getEditController().applyToSelection(addUndoType ? (short) 7 : (short) 6);
            // Selected objects are removed only when both bits are set. The loop always removes
            // index 0 and stops when the count reaches zero, so it depends on removeObject
            // shrinking the selected-object count.
            if (fields == 3)
                while (bookModel.getSelectedObjectCount() != 0)
                    bookModel.removeObject(bookModel.getSelectedObject(0));
            // The selection count is read again on each pass. Each range is cleared using its own
            // corner coordinates and the same fields mask.
            for(int i = 0; i < bookModel.getSelectionCount(); i++) {
                RangeRef sRef = bookModel.getSelection(i);
                getEditController().applyRangeFull(sRef.getRow1(), sRef.getCol1(), sRef.getRow2(), sRef.getCol2(), false, (short) 6, fields, true);
            }
        }
        finally { releaseLock(); }
    }

    /**
     * Copy, cut and paste go through ClipboardData with the ViewState, under the lock, rather than
     * through bookModel.
     */
    public void editCopy() throws F1Exception {
        getLock();
        try {
            ClipboardData.copyToClipboard(controller);
        }
        finally { releaseLock(); }
    }

    public void editCopyDown() throws F1Exception {
        bookModel.editCopyDown();
    }

    public void editCopyRight() throws F1Exception {
        bookModel.editCopyRight();
    }

    public void editCut() throws F1Exception {
        getLock();
        try {
            ClipboardData.cutToClipboard(controller);
        }
        finally { releaseLock(); }
    }

    public void editDelete(short dir) throws F1Exception {
        bookModel.editDelete(dir);
    }

    public void editDeleteSheets() throws F1Exception {
        bookModel.editDeleteSheets();
    }

    public void editInsert(short dir) throws F1Exception {
        bookModel.editInsert(dir);
    }


    public void editInsertSheets() throws F1Exception {
        bookModel.editInsertSheets();
    }

    /**
     * 7 sets all three paste-flag bits that editPasteSpecial accepts.
     */
    public void editPaste() throws F1Exception {
        editPaste((short) 7);
    }

    public void editPaste(short flags) throws F1Exception {
        getLock();
        try {
            ClipboardData.pasteRange(flags, controller);
        }
        finally { releaseLock(); }
    }

    public void editPasteSpecial(short flags) throws F1Exception {
        // Only the three low bits are allowed. Flags 8 gives 8 & ~7 = 8 and raises error 2 before
        // any paste, while values 0 to 7 reach editPaste.
        if((flags & ~7) != 0)
            throw new F1Exception((short) 2);
        editPaste(flags);
    }

    /**
     * Encodes an AWT image to bytes from grabbed pixels: PNG for type 0 and GIF for type 1. Every
     * failure ends as F1Exception code 2, never as a null result.
     */
    public byte[] encodeImage(java.awt.Image img, short imageType) throws F1Exception {
        byte[] rc = null;
        try {
            // A width and height of -1 grab the whole image. true forces the default RGB model, so
            // getPixels returns an int[] of ARGB values.
            PixelGrabber grabber = new PixelGrabber(img, 0, 0, -1, -1, true);
            // grabPixels blocks until the grab ends. A false return leaves rc null, and an
            // interruption is caught below; both end as error 2.
            if (grabber.grabPixels()) {
                PixelImage pImg = new PixelImage(grabber.getWidth(), grabber.getHeight(), false);
                // The cast to int[] holds because the grabber was told to force RGB.
                pImg.argbPixels = (int[]) grabber.getPixels();
                // The compacted image is what gets encoded; for GIF, its mode and palette length
                // decide whether encoding is attempted.
                PixelImage pImg2 = pImg.compact();
                switch(imageType) {
                // Type 0 always goes to the PNG encoder; only an exception from the encoder stops
                // it.
                case 0:
                        PngEncoder pengv = new PngEncoder();
                        rc = pengv.encode(pImg2);
                        break;
                case 1:
                        // GIF needs a palette of at most 256 colours
                        if ( (pImg2.mode == 1) && (pImg2.paletteRed.length <= 256) ) {
                                LzwGifEncoder lenc = new LzwGifEncoder();
                                rc = lenc.encodeGif(pImg2);
                        }
                        break;
                // Any other imageType leaves rc null, so it ends the same way as a failed grab.
                default:
                }
            }
        } catch (Exception e) {
            // Any exception from grabbing or encoding is folded into the same null result.
            rc = null;
        }
        // Null is the single failure signal. An unknown type, an ineligible GIF, a failed grab and
        // an exception all surface here as code 2.
        if (rc == null) {
            throw new F1Exception((short) 2);
        }
        return rc;
    }

    /**
     * Encodes first, so nothing is written when encoding fails. It writes the whole array in one
     * call and returns its length, and it does not flush or close out.
     */
    public int encodeImage(OutputStream out, java.awt.Image img, short imageType) throws IOException, F1Exception {
        byte[] data = encodeImage(img, imageType);
        out.write(data, 0, data.length);
        return data.length;
    }

    public void endEdit() throws F1Exception {
        bookModel.endEdit();
    }

    public String errorNumberToText(short errorNum) throws F1Exception {
        return bookModel.errorNumberToText(errorNum);
    }

    /**
     * Prints with no progress dialog object.
     */
    public void filePrint(boolean showDialog) throws F1Exception {
        filePrint(showDialog, null);
    }

    public void filePrint(boolean showDialog, Object progressDlg) throws F1Exception {
        bookModel.filePrint(showDialog, progressDlg);
    }

    public void filePrintPreview() throws F1Exception {
        bookModel.filePrintPreview();
    }

    public FindReplaceInfo find(String inputRegEx, int flags) throws F1Exception {
        return bookModel.find(inputRegEx, flags);
    }

    public FindReplaceInfo findFirst(int fromRow, int fromCol, int toRow,
                                     int toCol, int lastRow, int lastCol,
                                     String pattern, int findFlags) throws F1Exception {
        return bookModel.findFirst(fromRow, fromCol, toRow, toCol, lastRow, lastCol, pattern, findFlags);
    }

    public FindReplaceInfo findFirst(int fromRow, int fromCol, int toRow,
                                     int toCol, String pattern,
                                     int findFlags) throws F1Exception {
        return bookModel.findFirst(fromRow, fromCol, toRow, toCol, pattern, findFlags);
    }

    public FindReplaceInfo findFirst(String pattern, int findFlags) throws F1Exception {
        return bookModel.findFirst(pattern, findFlags);
    }

    public FindReplaceInfo findNext(String pattern, int findFlags) throws F1Exception {
        return bookModel.findNext(pattern, findFlags);
    }

    /**
     * Unlike the other find methods, this overload declares no F1Exception.
     */
    public FindReplaceInfo findNext(String pattern, int findFlags, FindReplaceInfo info) {
        return bookModel.findNext(pattern, findFlags, info);
    }

    public void flushModifiedEvents() {
        bookModel.flushModifiedEvents();
    }

    public String formatRCNr(int row, int col, boolean isLocal) throws F1Exception {
        return bookModel.formatRCNr(row, col, isLocal);
    }

    public RangeRef formulaToRangeRef(String formula) throws F1Exception {
        return bookModel.formulaToRangeRef(formula);
    }

    public RangeRef formulaToRangeRefLocal(String formula) throws F1Exception {
        return bookModel.formulaToRangeRefLocal(formula);
    }

    public CellRef getActiveCell() throws F1Exception {
        return bookModel.getActiveCell();
        }

    public int getActiveCol() {
        return bookModel.getActiveCol();
    }

    public int getActiveRow() {
        return bookModel.getActiveRow();
    }

    public String getApplicationName() {
        return bookModel.getApplicationName();
    }

    public String getAutoFillItems(int index) throws F1Exception {
        return bookModel.getAutoFillItems(index);
    }

    public int getAutoFillItemsCount() {
        return bookModel.getAutoFillItemsCount();
    }

    /**
     * The back colour is kept as a palette index in the sheet view info, under its RowOutlineLevel
     * accessor. That index is looked up in the palette and turned into a Color.
     */
    public Color getBackColor() {
        getLock();
        try {
            return getPaletteColor(getSheetColors().getRowOutlineLevel());
        }
        finally { releaseLock(); }
    }

    public Book getBook() {
        return bookModel.getBook();
    }

    public BookModel getBookModel() {
        return bookModel;
    }

    public BookModel getBookModelImpl() {
        return bookModel.getBookModelImpl();
    }

    public WorkbookSheets getBookViewInfo() {
        return bookModel.getBookViewInfo();
    }

    public CellFormat getCellFormat() {
        return bookModel.getCellFormat();
    }

    public CellFormat getCellFormat(int fromRow, int fromCol, int toRow, int toCol) throws F1Exception {
        return bookModel.getCellFormat(fromRow, fromCol, toRow, toCol);
    }

    public CellFormat getCellFormat(int fromRow, int fromCol, int toRow, int toCol,
                                                 int sheet, int selectionIndex) throws F1Exception {
        return bookModel.getCellFormat(fromRow, fromCol, toRow, toCol, sheet, selectionIndex);
    }

    public void getCellFormat(CellFormat pFormat) {
        bookModel.getCellFormat(pFormat);
    }

    public void getCellFormat(CellFormat pFormat, int fromRow, int fromCol, int toRow, int toCol) throws F1Exception {
        bookModel.getCellFormat(pFormat, fromRow, fromCol, toRow, toCol);
    }

    public void getCellFormat(CellFormat pFormat, int fromRow, int fromCol, int toRow, int toCol,
                              int sheet, int selectionIndex) throws F1Exception {
        bookModel.getCellFormat(pFormat, fromRow, fromCol, toRow, toCol, sheet, selectionIndex);
    }

    public String getCellText() throws F1Exception {
        return bookModel.getCellText();
    }

    public String getClip() throws F1Exception {
        return bookModel.getClip();
    }

    public String getClipValues() throws F1Exception {
        return bookModel.getClipValues();
    }

    /**
     * The clipboard getter and setter are static and reach ClipboardData's shared clipboard, not
     * state belonging to one component.
     */
    public static Clipboard getClipboard() {
        return ClipboardData.getClipboard();
    }

    public int getCol() throws F1Exception {
        return bookModel.getCol();
    }

    public int getColOutlineLevel(int col) throws F1Exception {
        return bookModel.getColOutlineLevel(col);
    }

    public String getColText(int col) throws F1Exception {
        return bookModel.getColText(col);
    }

    public int getColWidth(int col) throws F1Exception {
        return bookModel.getColWidth(col);
    }

    public int getColWidthTwips(int col) throws F1Exception {
        return bookModel.getColWidthTwips(col);
    }

    public short getColWidthUnits() {
        return bookModel.getColWidthUnits();
    }

    public ConditionalFormat[] getConditionalFormats() throws F1Exception {
        return bookModel.getConditionalFormats();
    }


    public DataRangeCollection getDataRangeCollection(int sheet) throws F1Exception {
        return bookModel.getDataRangeCollection(sheet);
    }

    public DataSourceCollection getDataSourceCollection() {
        return bookModel.getDataSourceCollection();
    }

    public int getDefaultColWidth() {
        return bookModel.getDefaultColWidth();
    }

    public String getDefaultFontName() {
        return bookModel.getDefaultFontName();
    }

    public int getDefaultFontSize() {
        return bookModel.getDefaultFontSize();
    }

    public int getDefaultRowHeight() {
        return bookModel.getDefaultRowHeight();
    }

    public String getDefinedName(int nameIndex) throws F1Exception {
        return bookModel.getDefinedName(nameIndex);
    }

    public String getDefinedName(String name) throws F1Exception {
        return bookModel.getDefinedName(name);
    }

    public int getDefinedNameCount() {
        return bookModel.getDefinedNameCount();
    }

    public String getDefinedNameLocal(String name) throws F1Exception {
        return bookModel.getDefinedNameLocal(name);
    }

    public String getEntry() throws F1Exception {
        return bookModel.getEntry();
    }

    public String getEntry(int row, int col) throws F1Exception {
        return bookModel.getEntry(row, col);
    }

    public String getEntry(int row, int col, int sheet) throws F1Exception {
        return bookModel.getEntry(row, col, sheet);
    }

    public String getEntry(String cellRef) throws F1Exception {
        return bookModel.getEntry(cellRef);
    }

    /**
     * Works like getBackColor but reads the index stored under the ColumnOutlineLevel accessor.
     */
    public Color getExtraColor() {
        getLock();
        try {
            return getPaletteColor(getSheetColors().getColumnOutlineLevel());
        }
        finally { releaseLock(); }
    }

    public String getFileName() {
        return bookModel.getFileName();
    }

    /**
     * Scans the book's listeners in order and returns the panel of the first View whose adapter is
     * an Adapter with a JBook panel. That may be this component itself.
     */
    public JBook getFirstJBook() {
        getLock();
        try {
            // The cast to BookImpl gives access to the book's listener list that is walked here.
            BookImpl bk = (BookImpl)view.getBook();
            for(int i = 0, count = bk.getBookListenerCount(); i < count; i++) {
                ChangeTracker handler = bk.getBookListener(i);
                // Only listeners that are Views with an Adapter whose panel is a JBook count;
                // every other listener is skipped.
                if(handler instanceof View) {
                    View ssv = (View)handler;
                    ssv.getAdapter();
                    if(ssv.getAdapter() instanceof Adapter) {
                        ViewControl panel = ssv.getAdapter().getPanel();
                        if(panel instanceof JBook)
                            return (JBook)panel;
                    }
                }
            }
        }
        finally { releaseLock(); }
        // Reached only when no listener matched.
        return null;
    }

    public NumberFormat getFirstNumberFormat() throws F1Exception {
        return bookModel.getFirstNumberFormat();
    }

    public GRObject getFirstObject() {
        return bookModel.getFirstObject();
    }

    public int getFixedCol() {
        return bookModel.getFixedCol();
    }

    public int getFixedCols() {
        return bookModel.getFixedCols();
    }

    public int getFixedRow() {
        return bookModel.getFixedRow();
    }

    public int getFixedRows() {
        return bookModel.getFixedRows();
    }

    public String getFormattedText() throws F1Exception {
        return bookModel.getFormattedText();
    }

    public String getFormattedText(int row, int col) throws F1Exception {
        return bookModel.getFormattedText(row, col);
    }

    public String getFormattedText(int row, int col, int sheet) throws F1Exception {
        return bookModel.getFormattedText(row, col, sheet);
    }

    public String getFormula() throws F1Exception {
        return bookModel.getFormula();
    }

    public String getFormula(int row, int col) throws F1Exception {
        return bookModel.getFormula(row, col);
    }

    public String getFormula(int row, int col, int sheet) throws F1Exception {
        return bookModel.getFormula(row, col, sheet);
    }

    public String getFormulaLocal() throws F1Exception {
        return bookModel.getFormulaLocal();
    }

    public String getFormulaLocal(int row, int col) throws F1Exception {
        return bookModel.getFormulaLocal(row, col);
    }

    public String getFormulaLocal(int row, int col, int sheet) throws F1Exception {
        return bookModel.getFormulaLocal(row, col, sheet);
    }

    /**
     * AWT returns null from getGraphics while a component is not displayable. The factory then
     * supplies a Graphics, so callers still get one.
     */
    public Graphics getGraphics() {
        Graphics g = super.getGraphics();
        if(g == null)
            g = AwtGraphicsFactory.getInstance().graphicsFor(this);
        return g;
    }

    public String getGroup() {
        return bookModel.getGroup();
    }

    public int getHeaderHeight() {
        return bookModel.getHeaderHeight();
    }

    public int getHeaderWidth() {
        return bookModel.getHeaderWidth();
    }

    public int getIterationMax() {
        return bookModel.getIterationMax();
    }

    public double getIterationMaxChange() {
        return bookModel.getIterationMaxChange();
    }

    public int getLastCol() {
        return bookModel.getLastCol();
    }

    public int getLastColForRow(int row) throws F1Exception {
        return bookModel.getLastColForRow(row);
    }

    public int getLastRow() {
        return bookModel.getLastRow();
    }

    public int getLeftCol() throws F1Exception {
        return bookModel.getLeftCol();
    }

    /**
     * Locking goes through bookModel, so calling this before initialize has assigned bookModel
     * fails with a NullPointerException.
     */
    public void getLock() {
        bookModel.getLock();
    }

    public int getMaxCol() {
        return bookModel.getMaxCol();
    }

    public int getMaxRow() {
        return bookModel.getMaxRow();
    }

    public int getMinCol() {
        return bookModel.getMinCol();
    }

    public int getMinRow() {
        return bookModel.getMinRow();
    }

    public short getMode() {
        return bookModel.getMode();
    }

    public int getNextColPageBreak(int col) throws F1Exception {
        return bookModel.getNextColPageBreak(col);
    }

    /**
     * Returns the JBook that follows this one in the book's listener order, using the same View
     * and Adapter test as getFirstJBook.
     */
    public JBook getNextJBook() {
        getLock();
        try {
            BookImpl bk = (BookImpl)view.getBook();
            // Becomes true when the loop reaches this component's own panel; the next JBook found
            // after that is returned.
            boolean foundJBook = false;
            for(int i = 0, count = bk.getBookListenerCount(); i < count; i++) {
                ChangeTracker handler = bk.getBookListener(i);
                if(handler instanceof View) {
                    View ssv = (View)handler;
                    ssv.getAdapter();
                    if(ssv.getAdapter() instanceof Adapter) {
                        ViewControl panel = ssv.getAdapter().getPanel();
                        // The else-if belongs to the inner if, so a JBook is returned only after
                        // this one has been seen. For example, with listener order A, B, C and
                        // this = B, the result is C. With this = C, or with this not among the
                        // listeners, the result is null.
                        if(panel instanceof JBook)
                            if(foundJBook)
                                return (JBook)panel;
                            else if(panel == this)
                                foundJBook = true;
                    }
                }
            }

        }
        finally { releaseLock(); }
        return null;
    }


    public NumberFormat getNextNumberFormat(NumberFormat numberFormat) throws F1Exception {
        return bookModel.getNextNumberFormat(numberFormat);
    }

    public int getNextRowPageBreak(int row) throws F1Exception {
        return bookModel.getNextRowPageBreak(row);
    }

    public int getNumSheets() {
        return bookModel.getNumSheets();
    }

    public double getNumber() throws F1Exception {
        return bookModel.getNumber();
    }

    public double getNumber(int row, int col) throws F1Exception {
        return bookModel.getNumber(row, col);
    }

    public double getNumber(int row, int col, int sheet) throws F1Exception {
        return bookModel.getNumber(row, col, sheet);
    }

    public GRObject getObject(int index) {
          return bookModel.getObject(index);
    }

    public GRObject getObject(String fname) {
        return bookModel.getObject(fname);
    }

    /**
     * Public palette entries 0 to 55 map to internal slots 8 to 63. The range is checked before
     * the lock is taken, so a bad index never touches the lock.
     */
    public Color getPaletteEntry(int entry) throws F1Exception {
        if(entry < 0 || entry > 55)
            throw new F1Exception((short) 2);
        getLock();
        try {
            // For example, entry 10 reads slot 18 and entry 55 reads slot 63.
            return getPaletteColor(entry + 8);
        }
        finally { releaseLock(); }
    }

    public short getPolyEditMode() {
        return bookModel.getPolyEditMode();
    }

    public String getPrintArea() throws F1Exception {
        return bookModel.getPrintArea();
    }

    public String getPrintAreaLocal() throws F1Exception {
        return bookModel.getPrintAreaLocal();
    }

    public double getPrintBottomMargin() {
        return bookModel.getPrintBottomMargin();
    }

    public String getPrintFooter() {
        return bookModel.getPrintFooter();
    }

    public double getPrintFooterMargin() {
        return bookModel.getPrintFooterMargin();
    }

    public String getPrintHeader() {
        return bookModel.getPrintHeader();
    }

    public double getPrintHeaderMargin() {
        return bookModel.getPrintHeaderMargin();
    }

    public double getPrintLeftMargin() {
        return bookModel.getPrintLeftMargin();
    }

    public int getPrintNumberOfCopies() {
        return bookModel.getPrintNumberOfCopies();
    }

    public int getPrintPaperHeight() {
        return bookModel.getPrintPaperHeight();
    }

    public short getPrintPaperSize() {
        return bookModel.getPrintPaperSize();
    }

    public int getPrintPaperWidth() {
        return bookModel.getPrintPaperWidth();
    }

    public double getPrintRightMargin() {
        return bookModel.getPrintRightMargin();
    }

    public int getPrintScale() {
        return bookModel.getPrintScale();
    }

    public int getPrintScaleFitHPages() {
        return bookModel.getPrintScaleFitHPages();
    }

    public int getPrintScaleFitVPages() {
        return bookModel.getPrintScaleFitVPages();
    }

    public int getPrintStartPageNumber() {
        return bookModel.getPrintStartPageNumber();
    }

    public String getPrintTitles() throws F1Exception {
        return bookModel.getPrintTitles();
    }

    public String getPrintTitlesLocal() throws F1Exception {
        return bookModel.getPrintTitlesLocal();
    }

    public double getPrintTopMargin() {
        return bookModel.getPrintTopMargin();
    }

    public int getRow() throws F1Exception {
        return bookModel.getRow();
    }

    public int getRowHeight(int row) throws F1Exception {
        return bookModel.getRowHeight(row);
    }

    public int getRowOutlineLevel(int row) throws F1Exception {
        return bookModel.getRowOutlineLevel(row);
    }

    public String getRowText(int row) throws F1Exception {
        return bookModel.getRowText(row);
    }

    public ViewState getSSController() {
        return controller;
    }

    public View getSSView() {
        return view;
    }

    public int getSelEndCol() throws F1Exception {
        return bookModel.getSelEndCol();
    }

    public int getSelEndRow() throws F1Exception {
        return bookModel.getSelEndRow();
    }

    public int getSelStartCol() throws F1Exception {
        return bookModel.getSelStartCol();
    }

    public int getSelStartRow() throws F1Exception {
        return bookModel.getSelStartRow();
    }

    public GRObject getSelectedObject(int index) throws F1Exception {
        return bookModel.getSelectedObject(index);
    }

    public int getSelectedObjectCount() {
        return bookModel.getSelectedObjectCount();
    }

    public String getSelection() {
        return bookModel.getSelection();
    }

    public RangeRef getSelection(int index) throws F1Exception {
        return bookModel.getSelection(index);
    }

    public int getSelectionCount() {
        return bookModel.getSelectionCount();
    }

    public String getSelectionLocal() {
        return bookModel.getSelectionLocal();
    }

    public int getSheet() {
        return bookModel.getSheet();
    }

    public String getSheetName(int sheet) throws F1Exception {
        return bookModel.getSheetName(sheet);
    }

    public SheetOptions getSheetViewInfo() {
        return bookModel.getSheetViewInfo();
    }

    public short getShowHScrollBar() {
        return bookModel.getShowHScrollBar();
    }

    public short getShowSelections() {
        return bookModel.getShowSelections();
    }

    public short getShowTabs() {
        return bookModel.getShowTabs();
    }

    public short getShowVScrollBar() {
        return bookModel.getShowVScrollBar();
    }

    public String getTabbedText(int fromRow, int fromCol, int toRow, int toCol, boolean isRowMajor) throws F1Exception {
        return bookModel.getTabbedText(fromRow, fromCol, toRow, toCol, isRowMajor);
    }

    /**
     * Same as getCellText; the row/col overloads call getText on bookModel instead.
     */
    public String getText() throws F1Exception {
        return bookModel.getCellText();
    }

    public String getText(int row, int col) throws F1Exception {
        return bookModel.getText(row, col);
    }

    public String getText(int row, int col, int sheet) throws F1Exception {
        return bookModel.getText(row, col, sheet);
    }

    public int[] getTextFormatPositions() throws F1Exception {
        return bookModel.getTextFormatPositions();
    }

    public CellFormat[] getTextFormats() throws F1Exception {
        return bookModel.getTextFormats();
    }

    public int getTextSelectionEnd() throws F1Exception {
        return bookModel.getTextSelectionEnd();
    }

    public int getTextSelectionStart() throws F1Exception {
        return bookModel.getTextSelectionStart();
    }

    public String getTopLeftText() {
        return bookModel.getTopLeftText();
    }

    public int getTopRow() throws F1Exception {
        return bookModel.getTopRow();
    }

    public short getType() throws F1Exception {
        return bookModel.getType();
    }

    public short getType(int row, int col) throws F1Exception {
        return bookModel.getType(row, col);
    }

    public short getType(int row, int col, int sheet) throws F1Exception {
        return bookModel.getType(row, col, sheet);
    }

    /**
     * Return the current version number for the JBook control.
     */
    public static int getVersion() {
        return 134218005;
    }

    /**
     * Return the version string for the JBook control.
     */
    public static String getVersionString() {
        return ColumnLabelWriter.getVersionString();
    }

    public int getViewScale() {
        return bookModel.getViewScale();
    }

    public String getWorkbookName() {
        return bookModel.getWorkbookName();
    }

    /**
     * Decodes the palette's 0xRRGGBB value for slot n. For example, 0x336699 gives Color(51, 102,
     * 153).
     */
    Color getPaletteColor(int n) {
        int pc = getRenderer().getRgb(n);
        return new Color((pc >> 16) & 0xFF, (pc >> 8) & 0xFF, pc & 0xFF);
    }

    /**
     * Builds the view, controller, event bridge and model for bk; the constructors call it with
     * use_ssv false, and readObject calls it with true.
     */
    private void initialize(Book bk, Group g, boolean use_ssv) {
        // A null bk gets a new BookImpl in group g, which may itself be null.
        if(bk == null)
            bk = new BookImpl(g);
        // Locks the Book itself. this.getLock cannot be used yet, because bookModel is assigned
        // near the end of this method.
        bk.getLock();
        try {
            // With use_ssv true the adapter is created here. With false, super.adapter must
            // already exist, because it is used a few lines below.
            if(use_ssv)
                createAdapter();
            else
            {
                // Key events reach keyPressed, which opens the designer on F3. The readObject path
                // skips this step.
                addKeyListener(this);
                // Make sure book is initialized for reading.
                if (!(((BookImpl)bk).isInitialized()))
                    ((BookImpl) bk).initBook();
            }
            // The View is built on the adapter and also serves as the tooltip source; the next
            // lines give that source the controller.
            super.toolTipSource = view = new View(bk, super.adapter);
            controller = new ViewState(view);
            super.toolTipSource.setController(controller);
            // The adapter gets its container first, and then the view and controller it works
            // with.
            super.adapter.setContainer(this);
            super.adapter.init(view, controller);
            // One anonymous adapter serves as listener for three sources. Each callback builds a
            // single event with this JBook as its source and hands it to every listener in the
            // matching Vector in turn.
            view.addListener(bookListener = new BookEventAdapter() {

                public void onCancelEdit() {
                    if (cancelEditListeners != null) {
                        CancelEditEvent e = new CancelEditEvent(JBook.this);
                        // The loop reads the size again on each pass, so a listener added during
                        // dispatch is also called. The other dispatch loops here behave the same
                        // way.
                        for(int i = 0; i < cancelEditListeners.size(); i++)
                            ((CancelEditListener)cancelEditListeners.elementAt(i)).cancelEdit(e);
                    }
                }

                // Opens an object's name as a link in the enclosing applet's browser context.
                // Objects of any type but 7, empty names, a missing applet or context, and any
                // exception all end quietly.
                private void showLinkedDocument(GRObject obj) {
                    if(obj.getType() != 7)
                        return;
                    String text = obj.getName();
                    if(text == null || text.length() < 1)
                        return;
                    // Walks up the parent chain to the nearest Applet. Outside an applet there is
                    // nothing to open the link with.
                    java.awt.Component c = JBook.this;
                    Applet applet;
                    do
                    {
                        if(c == null)
                        {
                            applet = null;
                            break;
                        }
                        if(c instanceof Applet)
                        {
                            applet = (Applet)c;
                            break;
                        }
                        c = c.getParent();
                    } while(true);
                    Applet app = applet;
                    if(app == null)
                        return;
                    AppletContext ctx = app.getAppletContext();
                    if(ctx == null)
                        return;
                    try
                    {
                        // "[target]url" opens the document in the named frame
                        String target = null;
                        // 91 is the character '['. For example, "[main]docs/page.html" gives
                        // target "main" and text "docs/page.html", and "[]x" gives an empty
                        // target. Text that starts with '[' but has no ']' is used whole.
                        if(text.charAt(0) == 91)
                        {
                            int end = text.indexOf(']');
                            if(end > 0)
                            {
                                target = text.substring(1, end);
                                text = text.substring(end + 1);
                            }
                        }
                        // A name that holds only a target, such as "[main]", opens nothing.
                        if(text.length() <= 0)
                            return;
                        // Relative text resolves against the applet's document base. A malformed
                        // URL throws, and the catch below swallows it.
                        URL url = new URL(app.getDocumentBase(), text);
                        if(target != null)
                            ctx.showDocument(url, target);
                        else
                            ctx.showDocument(url);
                    }
                    catch(Throwable anyt) { }
                }

                // Listeners can cancel through the shared event, and the value the event holds
                // after the last listener wins. With no list, the incoming canceled value is
                // returned as it came in; onStartEdit works the same way.
                public boolean onEndEdit(TextBuffer text, boolean canceled) {
                    if (endEditListeners != null) {
                        EndEditEvent e = new EndEditEvent(JBook.this, text);
                        for (int i = 0; i < endEditListeners.size(); i++)
                            ((EndEditListener)endEditListeners.elementAt(i)).endEdit(e);
                        canceled = e.isCanceled();
                    }
                    return canceled;
                }

                public void onEndRecalc(boolean calcOK) {
                    if (endRecalcListeners != null) {
                        EndRecalcEvent event = new EndRecalcEvent(JBook.this, calcOK);
                        for (int i = 0; i < endRecalcListeners.size();)
                            ((EndRecalcListener)endRecalcListeners.elementAt(i++)).endRecalc(event);
                    }
                }

                public void onModified() {
                    if (modifiedListeners != null) {
                        ModifiedEvent event = new ModifiedEvent(JBook.this);
                        for (int i = 0; i < modifiedListeners.size();)
                            ((ModifiedListener)modifiedListeners.elementAt(i++)).modified(event);
                    }
                }

                // While the object listener list is non-null, clicks go only to those listeners.
                // showLinkedDocument runs only while the list is still null, that is, before any
                // object listener was ever added, because removal leaves an empty Vector behind.
                public void onObjectClicked(GRObject obj) {
                    if (objectListeners != null) {
                        ObjectEvent event = new ObjectEvent(JBook.this, obj);
                        for (int i = 0; i < objectListeners.size();)
                            ((ObjectListener)objectListeners.elementAt(i++)).objectClicked(event);
                    }
                    else
                        showLinkedDocument(obj);
                }

                public void onObjectDblClicked(GRObject obj) {
                    if (objectListeners != null) {
                        ObjectEvent event = new ObjectEvent(JBook.this, obj);
                        for (int i = 0; i < objectListeners.size();)
                            ((ObjectListener)objectListeners.elementAt(i++)).objectDblClicked(event);
                    }
                }

                public void onObjectGotFocus(GRObject obj) {
                    if (objectListeners != null) {
                        ObjectEvent event = new ObjectEvent(JBook.this, obj);
                        for (int i = 0; i < objectListeners.size();)
                            ((ObjectListener)objectListeners.elementAt(i++)).objectGotFocus(event);
                    }
                }

                public void onObjectLostFocus(GRObject obj) {
                    if (objectListeners != null) {
                        ObjectEvent event = new ObjectEvent(JBook.this, obj);
                        for (int i = 0; i < objectListeners.size();)
                            ((ObjectListener)objectListeners.elementAt(i++)).objectLostFocus(event);
                    }
                }

                public void onObjectValueChanged(GRObject obj) {
                    if (objectListeners != null) {
                        ObjectEvent event = new ObjectEvent(JBook.this, obj);
                        for (int i = 0; i < objectListeners.size();)
                            ((ObjectListener)objectListeners.elementAt(i++)).objectValueChanged(event);
                    }
                }

                public void onSelectionChanged() {
                    if (selectionChangedListeners != null) {
                        SelectionChangedEvent event = new SelectionChangedEvent(JBook.this);
                        for (int i = 0; i < selectionChangedListeners.size();)
                            ((SelectionChangedListener)selectionChangedListeners.elementAt(i++)).selectionChanged(event);
                    }
                }

                public boolean onStartEdit(TextBuffer text, boolean canceled) {
                    if (startEditListeners != null) {
                        StartEditEvent e = new StartEditEvent(JBook.this, text);
                        for (int i = 0; i < startEditListeners.size(); i++)
                            ((StartEditListener)startEditListeners.elementAt(i)).startEdit(e);
                        canceled = e.isCanceled();
                    }
                    return canceled;
                }

                public void onStartRecalc() {
                    if (startRecalcListeners != null) {
                        StartRecalcEvent event = new StartRecalcEvent(JBook.this);
                        for (int i = 0; i < startRecalcListeners.size();)
                            ((StartRecalcListener)startRecalcListeners.elementAt(i++)).startRecalc(event);
                    }
                }

                // Validation failures reach listeners with the sheet number, the cell, both text
                // buffers and the proposed action index. The action the event holds after the last
                // listener is returned, so any listener can change it.
                public short resolveReference(Sheet sheet, int row, int col, short index, TextBuffer text, TextBuffer pltext) {
                    if (validationFailedListeners != null) {
                        ValidationFailedEvent event = new ValidationFailedEvent(JBook.this, text, sheet.getSheetNumber(), row, col, pltext, index);
                        for (int i = 0; i < validationFailedListeners.size(); i++)
                            ((ValidationFailedListener)validationFailedListeners.elementAt(i)).validationFailed(event);
                        index = event.getAction();
                    }
                    return index;
                }

                public void onViewChanged() {
                    if (viewChangedListeners != null) {
                        ViewChangedEvent event = new ViewChangedEvent(JBook.this);
                        for (int i = 0; i < viewChangedListeners.size();)
                            ((ViewChangedListener)viewChangedListeners.elementAt(i++)).viewChanged(event);
                    }
                }

                public void onUpdate() {
                    if (updateListeners != null) {
                        UpdateEvent event = new UpdateEvent(JBook.this);
                        for (int i = 0; i < updateListeners.size();)
                            ((UpdateListener)updateListeners.elementAt(i++)).update(event);
                    }
                }

            });
            // The adapter is registered with the controller and the book as well as the view, so
            // callbacks from any of them reach the same listener lists.
            controller.addListener(bookListener);
            view.getBook().addBookListener(bookListener);
            // bookModel wraps the same view and controller. From here on, getLock, releaseLock and
            // all the delegating methods work.
            this.bookModel = new BookModelImpl(view, controller);



            // Popup setup comes last because it needs super.adapter, which is set above.
            initPopupMenu();
        }
        finally
        {   bk.releaseLock();  }
    }

    public void initWorkbook() throws F1Exception, OutOfMemoryError {
        bookModel.initWorkbook();
    }

    public void insertRange(int fromRow, int fromCol, int toRow, int toCol,
                            short shiftDir) throws F1Exception {
        bookModel.insertRange(fromRow, fromCol, toRow, toCol, shiftDir);
    }


    public void insertSheets(int sheet, int numSheets) throws F1Exception {
        bookModel.insertSheets(sheet, numSheets);
    }

    public boolean isAllowArrows() {
        return bookModel.isAllowArrows();
    }

    public boolean isAllowAutoFill() {
        return bookModel.isAllowAutoFill();
    }

    public boolean isAllowCellTextDlg() {
        return bookModel.isAllowCellTextDlg();
    }

    public boolean isAllowDelete() {
        return bookModel.isAllowDelete();
    }

    public boolean isAllowDesigner() {
        return bookModel.isAllowDesigner();
    }

    public boolean isAllowEditHeaders() {
        return bookModel.isAllowEditHeaders();
    }

    public boolean isAllowFillRange() {
        return bookModel.isAllowFillRange();
    }

    public boolean isAllowFormulas() {
        return bookModel.isAllowFormulas();
    }

    public boolean isAllowInCellEditing() {
        return bookModel.isAllowInCellEditing();
    }

    public boolean isAllowLockedCellsErrMsg() {
        return bookModel.isAllowLockedCellsErrMsg();
    }

    public boolean isAllowMoveRange() {
        return bookModel.isAllowMoveRange();
    }

    public boolean isAllowObjSelections() {
        return bookModel.isAllowObjSelections();
    }

    public boolean isAllowResize() {
        return bookModel.isAllowResize();
    }

    public boolean isAllowSelections() {
        return bookModel.isAllowSelections();
    }

    public boolean isAllowShortcutMenus() {
        return bookModel.isAllowShortcutMenus();
    }

    public boolean isAllowTabs() {
        return bookModel.isAllowTabs();
    }

    public boolean isAutoRecalc() {
        return bookModel.isAutoRecalc();
    }

    public boolean isBorder() {
        return bookModel.isBorder();
    }

    /**
     * Both clipboard checks run under the lock. The special variant below turns any exception from
     * hasClipBookData into false.
     */
    public boolean isCanEditPaste() {
        getLock();
        try {
            return ClipboardData.canPaste(controller);
        }
        finally { releaseLock(); }
    }

    public boolean isCanEditPasteSpecial() {
        getLock();
        try {
            try {
                return ClipboardData.hasClipBookData(controller);
            }
            catch(Exception _ex) { }
            return false;
        }
        finally { releaseLock(); }
    }

    public boolean isColHeaderSelected() {
        return bookModel.isColHeaderSelected();
    }

    public boolean isColHidden(int col) throws F1Exception {
        return bookModel.isColHidden(col);
    }

    public boolean isColSummaryBeforeDetail() {
        return bookModel.isColSummaryBeforeDetail();
    }

    public boolean isDefaultRowHeightAutomatic() {
        return bookModel.isDefaultRowHeightAutomatic();
    }

    public boolean isEnableProtection() {
        return bookModel.isEnableProtection();
    }

    public boolean isEnableProtection(int sheet) throws F1Exception {
        return bookModel.isEnableProtection(sheet);
    }

    public boolean isEnterMovesDown() {
        return bookModel.isEnterMovesDown();
    }

    public boolean isFormatPaintMode() {
        return bookModel.isFormatPaintMode();
    }

    public boolean isIterationEnabled() {
        return bookModel.isIterationEnabled();
    }

    public boolean isLogical() throws F1Exception {
        return bookModel.isLogical();
    }

    public boolean isLogical(int row, int col) throws F1Exception {
        return bookModel.isLogical(row, col);
    }

    public boolean isLogical(int row, int col, int sheet) throws F1Exception {
        return bookModel.isLogical(row, col, sheet);
    }

    public boolean isLotusEvaluation() {
        return bookModel.isLotusEvaluation();
    }

    public boolean isPrecisionAsDisplayed() {
        return bookModel.isPrecisionAsDisplayed();
    }

    public boolean isPrintAutoPageNumbering() {
        return bookModel.isPrintAutoPageNumbering();
    }

    public boolean isPrintColHeading() {
        return bookModel.isPrintColHeading();
    }

    public boolean isPrintGridLines() {
        return bookModel.isPrintGridLines();
    }

    public boolean isPrintHCenter() {
        return bookModel.isPrintHCenter();
    }

    public boolean isPrintLandscape() {
        return bookModel.isPrintLandscape();
    }

    public boolean isPrintLeftToRight() {
        return bookModel.isPrintLeftToRight();
    }

    public boolean isPrintNoColor() {
        return bookModel.isPrintNoColor();
    }

    public boolean isPrintRowHeading() {
        return bookModel.isPrintRowHeading();
    }

    public boolean isPrintScaleFitToPage() {
        return bookModel.isPrintScaleFitToPage();
    }

    public boolean isPrintVCenter() {
        return bookModel.isPrintVCenter();
    }

    public boolean isRepaint() {
        return bookModel.isRepaint();
    }

    public boolean isRowHeaderSelected() {
        return bookModel.isRowHeaderSelected();
    }

    public boolean isRowHeightAutomatic(int row) throws F1Exception {
        return bookModel.isRowHeightAutomatic(row);
    }

    public boolean isRowHidden(int row) throws F1Exception {
        return bookModel.isRowHidden(row);
    }

    public boolean isRowMode() {
        return bookModel.isRowMode();
    }

    public boolean isRowSummaryBeforeDetail() {
        return bookModel.isRowSummaryBeforeDetail();
    }

    public boolean isScrollToLastRC() {
        return bookModel.isScrollToLastRC();

    }

    public boolean isSheetSelected(int sheet) throws F1Exception {
        return bookModel.isSheetSelected(sheet);
    }

    public boolean isShowColHeading() {
        return bookModel.isShowColHeading();
    }

    public boolean isShowDefinedNameInDlg(int nameIndex) throws F1Exception {
        return bookModel.isShowDefinedNameInDlg(nameIndex);
    }

    public boolean isShowEditBar() {
        return bookModel.isShowEditBar();
    }

    public boolean isShowEditBarCellRef() {
        return bookModel.isShowEditBarCellRef();
    }

    public boolean isShowFormulas() {
        return bookModel.isShowFormulas();
    }

    public boolean isShowGridLines() {
        return bookModel.isShowGridLines();
    }

    public boolean isShowOutlines() {
        return bookModel.isShowOutlines();
    }

    public boolean isShowRowHeading() {
        return bookModel.isShowRowHeading();
    }

    public boolean isShowTypeMarkers() {
        return bookModel.isShowTypeMarkers();
    }

    public boolean isShowZeroValues() {
        return bookModel.isShowZeroValues();
    }

    public boolean isTopLeftHeaderSelected() {
        return bookModel.isTopLeftHeaderSelected();
    }

    /**
     * Handles only F3, and only when the designer is allowed. Other keys pass through untouched,
     * and keyReleased and keyTyped do nothing.
     */
    public void keyPressed(KeyEvent e) {
        if(e.getKeyCode() == KeyEvent.VK_F3 && isAllowDesigner()) {
            java.awt.Component parent;
            // Finds the nearest enclosing JDialog, if there is one.
            for(parent = this; parent != null && !(parent instanceof JDialog); parent = parent.getParent());
            javax.swing.JDialog dlg = parent == null ? null : (JDialog)parent;
            // The designer opens unless this component sits inside a modal dialog; in that case
            // the key only beeps and is not consumed.
            if(dlg == null || !dlg.isModal()) {
                // Ctrl+F3 passes false for reopenData and plain F3 passes true. consume stops any
                // further handling of the key.
                openDesigner(!e.isControlDown());
                e.consume();
            }
            else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }

    public void keyReleased(KeyEvent keyevent) { }

    public void keyTyped(KeyEvent keyevent) { }


    /**
     * Same as Ctrl+F3, with reopenData false, but without the allow-designer and modal-dialog
     * checks that keyPressed makes.
     */
    public void launchDesigner() {
        openDesigner(false);
    }

    public static void main(String arg[]) {
         BookModelImpl.main(arg);

    }

    /**
     * The adapter shows the box under the lock, and its answer code is returned unchanged;
     * clearSelection, for example, treats 4 as the go-ahead.
     */
    public int messageBox(String text, String title, short messageType) {
        getLock();
        try {
            return getAdapter().messageBox(text, title, messageType);
        }
        finally { releaseLock(); }
    }

    public void moveRange(int fromRow, int fromCol, int toRow, int toCol,
                          int destRow, int destCol) throws F1Exception {
        bookModel.moveRange(fromRow, fromCol, toRow, toCol, destRow, destCol);
    }

    public void objectBringToFront() {
        bookModel.objectBringToFront();
    }

    public short objectPosToTwips(double left, double top,
                                  double width, double height,
                                  Rectangle rect) throws F1Exception {
        return bookModel.objectPosToTwips(left, top, width, height, rect);
    }

    public void objectSendToBack() {
        bookModel.objectSendToBack();
    }

    /**
     * The view's palette. getPaletteColor and setExtraColor read and map colours through it.
     */
    GridMetrics getRenderer() {
        return view.getPalette();
    }

    public void printObject(GRObject obj, boolean showDialog) throws F1Exception {
        printObject(obj, showDialog, null);
    }

    public void printObject(GRObject obj, boolean showDialog, Object args) throws F1Exception {
        bookModel.printObject(obj, showDialog, args);
    }

    /**
     * Adds shortcut-menu handling on top of normal mouse processing.
     */
    protected void processMouseEvent(MouseEvent _evt) {
        // The superclass runs first, so ordinary mouse listeners see the event before any popup
        // appears.
        super.processMouseEvent(_evt);
        // A popup appears only on a platform popup trigger, with shortcut menus allowed and no
        // cell edit in progress.
        if(_evt.isPopupTrigger() && isAllowShortcutMenus() && !getSSController().isEditing())
            callUIFactory(_evt.getPoint());
    }

    public short rangeToPixels(int fromRow, int fromCol, int toRow, int toCol,
                               Rectangle rect) throws F1Exception {
        return bookModel.rangeToPixels(fromRow, fromCol, toRow, toCol, rect);
    }

    public short rangeToTwips(int fromRow, int fromCol, int toRow, int toCol,
                              Rectangle rect) throws F1Exception {
        return bookModel.rangeToTwips(fromRow, fromCol, toRow, toCol, rect);
    }

    public short read(InputStream stream) throws IOException, F1Exception {
        return bookModel.read(stream);
    }

    public short read(String fileName) throws IOException, F1Exception {
        return bookModel.read(fileName);
    }

    public short readFromBlob(byte[] bookData) throws F1Exception, IOException {
        return bookModel.readFromBlob(bookData);
    }

    /**
     * Restores a JBook written by writeObject: it rebuilds the view, controller, listener bridge
     * and model, and then fills the book from the stream or from the named file.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {

        // Rebuild the transient state, then load the book stored by writeObject:
        // 0 = book data follows in the stream, 1 = the name of the book's file follows.
        removeAll();
        // With use_ssv true, initialize creates a new adapter and skips the key listener and
        // initBook steps, so a deserialized component does not open the designer on F3.
        initialize(null, null, true);
        // bookModel exists again after initialize, so the model lock can be used for the rest of
        // the read.
        getLock();
        try {
            switch (in.readShort()) {
                case 0 : {
                    view.getBook().read(new BufferedByteReader((ObjectInput) in));
                    break;
                }
                case 1 : {
                    // fileName is restored before the attach, so a later writeObject of this
                    // instance takes the name path again.
                    fileName = in.readUTF();
                    // When attachOpenModel on the implementation reports failure, the file is read through
                    // the view's book instead.
                    if (!(((BookModelImpl)bookModel.getBookModelImpl()).attachOpenModel(fileName))
                       )
                        view.getBook().read(fileName);
                    break;
                }
                // A stream in any other format fails here, and the finally block still releases
                // the lock.
                default : {
                    throw new IOException("Unsupported com.f1j.swing.JBook format");
                }
            }
        }
        catch (F1Exception ex) {
            // An F1Exception is reported as an IOException to fit the serialization signature;
            // only its localized message is carried over, not the exception as cause.
            throw new IOException (ex.getLocalizedMessage());
        }
        finally { releaseLock(); }
    }

    public short readURL(String url) throws MalformedURLException,
            IOException, F1Exception {
        return bookModel.readURL(url);
    }

    public short readURL(String url, int formatNum,
                         String password) throws MalformedURLException,
            IOException, F1Exception {
        return bookModel.readURL(url, formatNum, password);
    }

    public short readURL(URL url) throws IOException, F1Exception {
        return bookModel.readURL(url);
    }

    public void recalc() throws F1Exception {
        bookModel.recalc();
    }

    /**
     * Pairs with getLock through bookModel; every locking method here calls it in a finally block.
     */
    public void releaseLock() {
        bookModel.releaseLock();
    }


    public void removeCancelEditListener(CancelEditListener listener) {
        getLock();
        try { removeListener(cancelEditListeners, listener); }
        finally { releaseLock(); }
    }

    public void removeChartViewListener(ChartViewListener listener) {
        getLock();
        try { removeListener(chartViewListeners, listener); }
        finally { releaseLock(); }
    }

    public void removeColPageBreak(int col) throws F1Exception {
        bookModel.removeColPageBreak(col);
    }

    public void removeEndEditListener(EndEditListener listener) {
        getLock();
        try { removeListener(endEditListeners, listener); }
        finally { releaseLock(); }
    }

    public void removeEndRecalcListener(EndRecalcListener listener) {
        getLock();
        try { removeListener(endRecalcListeners, listener); }
        finally { releaseLock(); }
    }

    /**
     * removeElement drops only the first occurrence, so a listener added twice must be removed
     * twice. A null list means nothing was ever added, and the call is ignored.
     */
    void removeListener(Vector list, EventListener listener) {
        getLock();
        try {
            if (list != null)
                list.removeElement(listener);
        }
        finally { releaseLock(); }
    }

    public void removeModifiedListener(ModifiedListener listener) {
        getLock();
        try {
            flushModifiedEvents();
            removeListener(modifiedListeners, (EventListener)listener);
        }
        finally { releaseLock(); }
    }

    public void removeObject(GRObject obj) throws F1Exception {
        bookModel.removeObject(obj);
    }

    public void removeObjectListener(ObjectListener listener) {
        getLock();
        try { removeListener(objectListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public void removePageBreak() throws F1Exception {
        bookModel.removePageBreak();
    }

    public void removeRowPageBreak(int row) throws F1Exception {
        bookModel.removeRowPageBreak(row);
    }

    public void removeSelectionChangedListener(SelectionChangedListener listener) {
        getLock();
        try { removeListener(selectionChangedListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public void removeStartEditListener(StartEditListener listener) {
        getLock();
        try { removeListener(startEditListeners, listener); }
        finally { releaseLock(); }
    }

    public void removeStartRecalcListener(StartRecalcListener listener) {
        getLock();
        try { removeListener(startRecalcListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public void removeUpdateListener(UpdateListener listener) {
        getLock();
        try { removeListener(updateListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public void removeValidationFailedListener(ValidationFailedListener listener) {
        getLock();
        try { removeListener(validationFailedListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public void removeViewChangedListener(ViewChangedListener listener) {
        getLock();
        try { removeListener(viewChangedListeners, (EventListener)listener); }
        finally { releaseLock(); }
    }

    public boolean replace(String oldText, String newText, int flags, FindReplaceInfo info) throws F1Exception {
        return bookModel.replace(oldText, newText, flags, info);
    }

    /**
     * rewindLock and unwindLock work on the View returned by the inherited getView() rather than
     * on the view field.
     */
    public void rewindLock(int count) {
        getView().endUpdate(count);
    }

    /**
     * Alpha and any bits above the low 24 are dropped. For example, 0xFF336699 gives Color(51,
     * 102, 153), fully opaque; it is the inverse of color2RGB.
     */
    public static Color rgb2Color(int n) {
        return new Color((n >> 16) & 0xFF, (n >> 8) & 0xFF, n & 0xFF);
    }

    public void saveViewInfo() {
        bookModel.saveViewInfo();
    }

    /**
     * Makes the same bookModel call as saveViewInfo; openDesigner uses this name.
     */
    public void saveWindowInfo() {
        bookModel.saveViewInfo();
    }

    BorderSet getSelectionModel() {
        return view.getSelectionModel();
    }

    /**
     * Relays the chart event object unchanged to each chart listener, without the lock;
     * viewChanged does the same for view changes.
     */
    public void selectionChanged(ChartViewEvent event) {
        if (chartViewListeners != null) {
            for (int i = 0; i < chartViewListeners.size(); i++)
                ((ChartViewListener)chartViewListeners.elementAt(i)).selectionChanged(event);
        }
    }

    public void setActiveCell(int row, int col) throws F1Exception {
        bookModel.setActiveCell(row, col);
    }

    public void setAllowArrows(boolean value) {
        bookModel.setAllowArrows(value);
    }

    public void setAllowAutoFill(boolean value) {
        bookModel.setAllowAutoFill(value);
    }

    public void setAllowCellTextDlg(boolean value) {
        bookModel.setAllowCellTextDlg(value);
    }

    public void setAllowDelete(boolean value) {
        bookModel.setAllowDelete(value);
    }

    public void setAllowDesigner(boolean allow) {
        bookModel.setAllowDesigner(allow);
    }

    public void setAllowEditHeaders(boolean value) {
        bookModel.setAllowEditHeaders(value);
    }

    public void setAllowFillRange(boolean allow) {
        bookModel.setAllowFillRange(allow);
    }

    public void setAllowFormulas(boolean allow) {
        bookModel.setAllowFormulas(allow);
    }

    public void setAllowInCellEditing(boolean value) {
        bookModel.setAllowInCellEditing(value);
    }

    public void setAllowLockedCellsErrMsg(boolean value) {
        bookModel.setAllowLockedCellsErrMsg(value);
    }

    public void setAllowMoveRange(boolean value) {
        bookModel.setAllowMoveRange(value);
    }

    public void setAllowObjectSelections(boolean value) {
        bookModel.setAllowObjectSelections(value);
    }

    public void setAllowResize(boolean value) {
        bookModel.setAllowResize(value);
    }

    public void setAllowSelections(boolean allow) {
        bookModel.setAllowSelections(allow);
    }

    public void setAllowShortcutMenus(boolean allow) {
        bookModel.setAllowShortcutMenus(allow);
    }

    public void setAllowTabs(boolean value) {
        bookModel.setAllowTabs(value);
    }

    public void setApplicationName(String value) {
        bookModel.setApplicationName(value);
    }

    public void setAutoFillItems(int index, String items) throws F1Exception {
        bookModel.setAutoFillItems(index, items);
    }

    public void setAutoRecalc(boolean value) {
        bookModel.setAutoRecalc(value);
    }

    /**
     * color.getRGB includes the alpha byte. The palette maps that value to an index, using
     * argument 1 here and 2 in setExtraColor. The index is stored under the RowOutlineLevel
     * accessor, which is where getBackColor reads it back.
     */
    public void setBackColor(Color color) {
        getLock();
        try {
            int pi = view.getPalette().getColorIndex(color.getRGB(), 1);
            getSheetColors().setRowOutlineLevel(pi);
        }
        finally { releaseLock(); }
    }

    public void setBorder(boolean border) {
        bookModel.setBorder(border);
    }

    public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
        // the clip rectangle is ignored
        setBounds(x, y, width, height);
    }

    public void setCellFormat(CellFormat value) throws F1Exception {
        bookModel.setCellFormat(value);
    }

    public void setCellFormat(CellFormat pFormat , int fromRow, int fromCol, int toRow, int toCol) throws F1Exception {
        bookModel.setCellFormat(pFormat, fromRow, fromCol, toRow, toCol);
    }

    public void setCellFormat(CellFormat pFormat , int fromRow, int fromCol, int toRow, int toCol,
                             int sheet, int mode) throws F1Exception {
        bookModel.setCellFormat(pFormat, fromRow, fromCol, toRow, toCol, sheet, mode);
    }

    public void setCellText(String text) throws F1Exception {
        bookModel.setCellText(text);
    }

    public void setClip(int fromRow, int fromCol, int toRow, int toCol) {
        bookModel.setClip(fromRow, fromCol, toRow, toCol);
    }

    public void setClip(String tabStr) throws F1Exception {
        bookModel.setClip(tabStr);
    }

    public void setClipValues(String tabStr) throws F1Exception {
        bookModel.setClipValues(tabStr);
    }

    public static void setClipboard(Clipboard c) {
        ClipboardData.setClipboard(c);
    }

    public void setCol(int col) throws F1Exception {
        bookModel.setCol(col);
    }

    public void setColHeaderSelected(boolean value) {
        bookModel.setColHeaderSelected(value);
    }

    public void setColHidden(int col, boolean value) throws F1Exception {
        bookModel.setColHidden(col, value);
    }

    public void setColHidden(int fromCol, int toCol, boolean value) throws F1Exception {
        bookModel.setColHidden(fromCol, toCol, value);
    }

    public void setColOutlineLevel(int fromCol, int toCol, int level, boolean collapse) throws F1Exception {
        bookModel.setColOutlineLevel(fromCol, toCol, level, collapse);
    }

    public void setColSummaryBeforeDetail(boolean value) {
        bookModel.setColSummaryBeforeDetail(value);
    }

    public void setColText(int col, String text) throws F1Exception {
        bookModel.setColText(col, text);
    }

    public void setColWidth(int col, int width) throws F1Exception {
        bookModel.setColWidth(col, width);
    }

    public void setColWidth(int fromCol, int toCol, int width, boolean updateStandard) throws F1Exception {
        bookModel.setColWidth(fromCol, toCol, width, updateStandard);
    }

    public void setColWidthAuto(int fromRow, int fromCol, int toRow, int toCol, boolean updateStandard) throws F1Exception {
        bookModel.setColWidthAuto(fromRow, fromCol, toRow, toCol, updateStandard);
    }

    public void setColWidthTwips(int col, int width) throws F1Exception {
        bookModel.setColWidthTwips(col, width);
    }

    public void setColWidthTwips(int fromCol, int toCol, int width, boolean updateStandard) throws F1Exception {
        bookModel.setColWidthTwips(fromCol, toCol, width, updateStandard);
    }

    public void setColWidthUnits(short value) throws F1Exception {
        bookModel.setColWidthUnits(value);
    }

    public void setConditionalFormats(ConditionalFormat[] formats) throws F1Exception {
        bookModel.setConditionalFormats(formats);
    }

    public void setDefaultColWidth(int value) throws F1Exception {
        bookModel.setDefaultColWidth(value);
    }

    public void setDefaultFont(String fontName, int fontSize) {
        bookModel.setDefaultFont(fontName, fontSize);
    }

    public void setDefaultFontName(String fontName) {
        bookModel.setDefaultFontName(fontName);
    }

    public void setDefaultFontSize(int fontSize) {
        bookModel.setDefaultFontSize(fontSize);
    }

    public void setDefaultRowHeight(int value) throws F1Exception {
        bookModel.setDefaultRowHeight(value);
    }

    public void setDefaultRowHeightAutomatic(boolean value) throws F1Exception {
        bookModel.setDefaultRowHeightAutomatic(value);
    }

    public void setDefinedName(String name, String refersTo) throws F1Exception {
        bookModel.setDefinedName(name, refersTo);
    }

    public void setDefinedNameLocal(String name, String refersTo) throws F1Exception {
        bookModel.setDefinedNameLocal(name, refersTo);
    }

    public void setEnableProtection(boolean protect) {
        bookModel.setEnableProtection(protect);
    }

    public void setEnterMovesDown(boolean value) {
        bookModel.setEnterMovesDown(value);
    }

    public void setEntry(int row, int col, int sheet, String entryString) throws F1Exception {
        bookModel.setEntry(row, col, sheet, entryString);
    }

    public void setEntry(int row, int col, String entryString) throws F1Exception {
        bookModel.setEntry(row, col, entryString);
    }

    public void setEntry(String entryString) throws F1Exception {
        bookModel.setEntry(entryString);
    }

    public void setEntry(String cellRef, String entryString) throws F1Exception {
        bookModel.setEntry(cellRef, entryString);
    }

    /**
     * Works like setBackColor but uses argument 2 and the ColumnOutlineLevel accessor, which
     * getExtraColor reads.
     */
    public void setExtraColor(Color color) {
        getLock();
        try {
            int pi = getRenderer().getColorIndex(color.getRGB(), 2);
            getSheetColors().setColumnOutlineLevel(pi);
        }
        finally { releaseLock(); }
    }

    public void setFileName(String name) throws IOException {
        bookModel.setFileName(name);
    }

    public void setFixedCol(int col) throws F1Exception {
        bookModel.setFixedCol(col);
    }

    public void setFixedCols(int value) throws F1Exception {
        bookModel.setFixedCols(value);
    }

    public void setFixedCols(int value, int sheetNum) throws F1Exception {
        bookModel.setFixedCols(value, sheetNum);
    }

    public void setFixedRow(int row) throws F1Exception {
        bookModel.setFixedRow(row);
    }

    public void setFixedRows(int value) throws F1Exception {
        bookModel.setFixedRows(value);
    }

    public void setFixedRows(int value, int sheetNum) throws F1Exception {
        bookModel.setFixedRows(value, sheetNum);
    }

    public void setFormatPaintMode(boolean value) throws F1Exception {
        bookModel.setFormatPaintMode(value);
    }

    public void setFormula(int row, int col, int sheet, String formula) throws F1Exception {
        bookModel.setFormula(row, col, sheet, formula);
    }

    public void setFormula(int row, int col, String formula) throws F1Exception {
        bookModel.setFormula(row, col, formula);
    }

    public void setFormula(String formula) throws F1Exception {
        bookModel.setFormula(formula);
    }

    public void setFormulaLocal(int row, int col, int sheet, String formula) throws F1Exception {
        bookModel.setFormulaLocal(row, col, sheet, formula);
    }

    public void setFormulaLocal(int row, int col, String formula) throws F1Exception {
        bookModel.setFormulaLocal(row, col, formula);
    }

    public void setFormulaLocal(String formula) throws F1Exception {
        bookModel.setFormulaLocal(formula);
    }

    public void setGroup(String value) throws F1Exception {
        bookModel.setGroup(value);
    }

    public void setHeaderHeight(int value) throws F1Exception {
        bookModel.setHeaderHeight(value);
    }

    public void setHeaderSelection(boolean selTopLeft, boolean selHeaderRow, boolean selHeaderCol) {
        bookModel.setHeaderSelection(selTopLeft, selHeaderRow, selHeaderCol);
    }

    public void setHeaderWidth(int value) throws F1Exception {
        bookModel.setHeaderWidth(value);
    }

    public void setIterationEnabled(boolean value) {
        bookModel.setIterationEnabled(value);
    }

    public void setIterationMax(int value) {
        bookModel.setIterationMax(value);
    }

    public void setIterationMaxChange(double value) {
        bookModel.setIterationMaxChange(value);
    }

    public void setLeftCol(int col) throws F1Exception {
        bookModel.setLeftCol(col);
    }

    public void setLogical(int row, int col, int sheet, boolean isLogical) throws F1Exception {
        bookModel.setLogical(row, col, sheet, isLogical);
    }

    public void setLogical(int row, int col, boolean isLogical) throws F1Exception {
        bookModel.setLogical(row, col, isLogical);
    }

    public void setLogical(boolean isLogical) throws F1Exception {
        bookModel.setLogical(isLogical);
    }

    public void setLotusEvaluation(boolean lotusEval) {
        bookModel.setLotusEvaluation(lotusEval);
    }

    public void setMaxCol(int col) throws F1Exception {
        bookModel.setMaxCol(col);
    }

    public void setMaxRow(int row) throws F1Exception {
        bookModel.setMaxRow(row);
    }

    public void setMinCol(int col) throws F1Exception {
        bookModel.setMinCol(col);
    }

    public void setMinRow(int row) throws F1Exception {
        bookModel.setMinRow(row);
    }

    public void setMode(short mode) throws F1Exception {
        bookModel.setMode(mode);
    }

    public void setNumSheets(int numSheets) throws F1Exception {
        bookModel.setNumSheets(numSheets);
    }

    public void setNumber(double value) throws F1Exception {
        bookModel.setNumber(value);
    }

    public void setNumber(int row, int col, double value) throws F1Exception {
        bookModel.setNumber(row, col, value);
    }

    public void setNumber(int row, int col, int sheet, double value) throws F1Exception {
        bookModel.setNumber(row, col, sheet, value);
    }

    /**
     * Uses the same 0 to 55 range and offset of 8 as getPaletteEntry, so setPaletteEntry(10, c)
     * and getPaletteEntry(10) both address slot 18. Only red, green and blue are passed on; alpha
     * is not.
     */
    public void setPaletteEntry(int index, Color color) throws F1Exception {
        if(index < 0 || index > 55)
            throw new F1Exception((short) 2);
        getLock();
        try {
            ((BookImpl)view.getBook()).setPaletteColor(index + 8, color.getRed(), color.getGreen(), color.getBlue());
        }
        finally { releaseLock(); }
    }

    public void setPolyEditMode(short mode) throws F1Exception {
        bookModel.setPolyEditMode(mode);
    }

    public void setPrecisionAsDisplayed(boolean value) {
        bookModel.setPrecisionAsDisplayed(value);
    }

    public void setPrintArea() throws F1Exception {
        bookModel.setPrintArea();
    }

    public void setPrintArea(String range) throws F1Exception {
        bookModel.setPrintArea(range);
    }

    public void setPrintAreaLocal(String range) throws F1Exception {
        bookModel.setPrintAreaLocal(range);
    }

    public void setPrintAutoPageNumbering(boolean value) {
        bookModel.setPrintAutoPageNumbering(value);
    }

    public void setPrintBottomMargin(double value) {
        bookModel.setPrintBottomMargin(value);
    }

    public void setPrintColHeading(boolean value) {
        bookModel.setPrintColHeading(value);
    }

    public void setPrintFooter(String value) {
        bookModel.setPrintFooter(value);
    }

    public void setPrintFooterMargin(double value) {
        bookModel.setPrintFooterMargin(value);
    }

    public void setPrintGridLines(boolean value) {
        bookModel.setPrintGridLines(value);
    }

    public void setPrintHCenter(boolean value) {
        bookModel.setPrintHCenter(value);
    }

    public void setPrintHeader(String value) {
        bookModel.setPrintHeader(value);
    }

    public void setPrintHeaderMargin(double value) {
        bookModel.setPrintHeaderMargin(value);
    }

    public void setPrintLandscape(boolean value) {
        bookModel.setPrintLandscape(value);
    }

    public void setPrintLeftMargin(double value) {
        bookModel.setPrintLeftMargin(value);
    }

    public void setPrintLeftToRight(boolean value) {
        bookModel.setPrintLeftToRight(value);
    }

    public void setPrintNoColor(boolean value) {
        bookModel.setPrintNoColor(value);
    }

    public void setPrintNumberOfCopies(int value) throws F1Exception {
        bookModel.setPrintNumberOfCopies(value);
    }

    public void setPrintPaperSize(int width, int height) throws F1Exception {
        bookModel.setPrintPaperSize(width, height);
    }

    public void setPrintPaperSize(short size) throws F1Exception {
        bookModel.setPrintPaperSize(size);
    }

    public void setPrintRightMargin(double value) {
        bookModel.setPrintRightMargin(value);
    }

    public void setPrintRowHeading(boolean value) {
        bookModel.setPrintRowHeading(value);
    }

    public void setPrintScale(int scalePercent) throws F1Exception {
        bookModel.setPrintScale(scalePercent);
    }

    public void setPrintScale(int scalePercent, boolean fromRowCol, int startRow, int startCol) throws F1Exception {
        bookModel.setPrintScale(scalePercent, fromRowCol, startRow, startCol);
    }

    public void setPrintScaleFitHPages(int value) throws F1Exception {
        bookModel.setPrintScaleFitHPages(value);
    }

    public void setPrintScaleFitToPage(boolean value) {
        bookModel.setPrintScaleFitToPage(value);
    }

    public void setPrintScaleFitVPages(int value) throws F1Exception {
        bookModel.setPrintScaleFitVPages(value);
    }

    public void setPrintStartPageNumber(int value) throws F1Exception {
        bookModel.setPrintStartPageNumber(value);
    }

    public void setPrintTitles() throws F1Exception {
        bookModel.setPrintTitles();
    }

    public void setPrintTitles(String range) throws F1Exception {
        bookModel.setPrintTitles(range);
    }

    public void setPrintTitlesLocal(String range) throws F1Exception {
        bookModel.setPrintTitlesLocal(range);
    }

    public void setPrintTopMargin(double value) {
        bookModel.setPrintTopMargin(value);
    }

    public void setPrintVCenter(boolean value) {
        bookModel.setPrintVCenter(value);
    }

    public void setRepaint(boolean value) {
        bookModel.setRepaint(value);
    }

    public void setRow(int row) throws F1Exception {
        bookModel.setRow(row);
    }

    public void setRowHeaderSelected(boolean value) {
        bookModel.setRowHeaderSelected(value);
    }

    public void setRowHeight(int row, int heightTwips) throws F1Exception {
        bookModel.setRowHeight(row, heightTwips);
    }

    public void setRowHeight(int fromRow, int toRow, int heightTwips, boolean isAuto, boolean rowHeightPreferBestFit) throws F1Exception {
        bookModel.setRowHeight(fromRow, toRow, heightTwips, isAuto, rowHeightPreferBestFit);
    }

    public void setRowHeightAuto(int fromRow, int fromCol, int toRow, int toCol, boolean updateRowHeight) throws F1Exception {
        bookModel.setRowHeightAuto(fromRow, fromCol, toRow, toCol, updateRowHeight);
    }

    public void setRowHeightAutomatic(int row, boolean value) throws F1Exception {
        bookModel.setRowHeightAutomatic(row, value);
    }

    public void setRowHidden(int row, boolean value) throws F1Exception {
        bookModel.setRowHidden(row, value);
    }

    public void setRowHidden(int fromRow, int toRow, boolean value) throws F1Exception {
        bookModel.setRowHidden(fromRow, toRow, value);
    }

    public void setRowMode(boolean value) {
        bookModel.setRowMode(value);
    }

    public void setRowOutlineLevel(int fromRow, int toRow, int level, boolean collapse) throws F1Exception {
        bookModel.setRowOutlineLevel(fromRow, toRow, level, collapse);
    }

    public void setRowSummaryBeforeDetail(boolean value) {
        bookModel.setRowSummaryBeforeDetail(value);
    }

    public void setRowText(int row, String rowValues) throws F1Exception {
        bookModel.setRowText(row, rowValues);
    }

    public void setScrollToLastRC(boolean scroll) {
        bookModel.setScrollToLastRC(scroll);
    }

    public void setSelEndCol(int col) throws F1Exception {
        bookModel.setSelEndCol(col);
    }

    public void setSelEndRow(int row) throws F1Exception {
        bookModel.setSelEndRow(row);
    }

    public void setSelStartCol(int col) throws F1Exception {
        bookModel.setSelStartCol(col);
    }

    public void setSelStartRow(int row) throws F1Exception {
        bookModel.setSelStartRow(row);
    }

    public void setSelection(int fromRow, int fromCol, int toRow, int toCol) throws F1Exception {
        bookModel.setSelection(fromRow, fromCol, toRow, toCol);
    }

    public void setSelection(GRObject obj) {
        bookModel.setSelection(obj);
    }

    public void setSelection(RangeRef range) throws F1Exception {
        bookModel.setSelection(range);
    }

    public void setSelection(String range) throws F1Exception {
        bookModel.setSelection(range);
    }

    public void setSelectionLocal(String range) throws F1Exception {
        bookModel.setSelectionLocal(range);
    }

    public void setSheet(int value) throws F1Exception {
        bookModel.setSheet(value);
    }

    public void setSheetName(int sheet, String name) throws F1Exception {
        bookModel.setSheetName(sheet, name);
    }

    public void setSheetSelected(int index, boolean selected) throws F1Exception {
        bookModel.setSheetSelected(index, selected);
    }

    public void setShowColHeading(boolean value) {
        bookModel.setShowColHeading(value);
    }

    public void setShowEditBar(boolean value) {
        bookModel.setShowEditBar(value);
    }

    public void setShowEditBarCellRef(boolean value) {
        bookModel.setShowEditBarCellRef(value);
    }

    public void setShowFormulas(boolean value) {
        bookModel.setShowFormulas(value);
    }

    public void setShowGridLines(boolean value) {
        bookModel.setShowGridLines(value);
    }

    public void setShowHScrollBar(short value) throws F1Exception {
        bookModel.setShowHScrollBar(value);

    }

    public void setShowOutlines(boolean value) {
        bookModel.setShowOutlines(value);
    }

    public void setShowRowHeading(boolean value) {
        bookModel.setShowRowHeading(value);
    }

    public void setShowSelections(short value) throws F1Exception {
        bookModel.setShowSelections(value);
    }

    public void setShowTabs(short value) throws F1Exception {
        bookModel.setShowTabs(value);
    }

    public void setShowTypeMarkers(boolean value) {
        bookModel.setShowTypeMarkers(value);
    }

    public void setShowVScrollBar(short value) throws F1Exception {
        bookModel.setShowVScrollBar(value);
    }

    public void setShowZeroValues(boolean value) {
        bookModel.setShowZeroValues(value);
    }

    public RangeRef setTabbedText(int row, int col, boolean isRowMajor, String tabStr) throws F1Exception {
        return bookModel.setTabbedText(row, col, isRowMajor, tabStr);
    }

    public void setText(int row, int col, int sheet, String text) throws F1Exception {
        bookModel.setText(row, col, sheet, text);
    }

    public void setText(int row, int col, String text) throws F1Exception {
        bookModel.setText(row, col, text);
    }

    /**
     * Writes to the active cell through the edit controller, all within one lock hold. The row/col
     * overloads go through bookModel instead.
     */
    public void setText(String text) throws F1Exception {
        // Fails when nothing is selected
        getLock();
        try {
            this.checkSelection();
            // The active row and column are read after the selection check and inside the same
            // lock, so they match the selection that was checked.
            int rowFrom = getActiveRow();
            int colFrom = getActiveCol();
            getEditController().setCellText(rowFrom, colFrom, text);
        }
        finally { releaseLock(); }
    }

    public void setTextSelection(int startPos, int endPos) throws F1Exception {
        bookModel.setTextSelection(startPos, endPos);
    }

    public void setTopLeftHeaderSelected(boolean value) {
        bookModel.setTopLeftHeaderSelected(value);
    }

    public void setTopLeftText(String text) throws F1Exception {
        bookModel.setTopLeftText(text);
    }

    public void setTopRow(int row) throws F1Exception {
        bookModel.setTopRow(row);
    }

    public void setViewScale(int value) throws F1Exception {
        bookModel.setViewScale(value);
    }

    public void setWorkbookName(String name) {
        bookModel.setWorkbookName(name);
    }

    /**
     * The sheet view info from the view. The back and extra colour accessors keep their palette
     * indexes here.
     */
    SheetOptions getSheetColors() {
        return view.getViewInfoLazy();
    }

    public void showActiveCell() throws F1Exception {
        bookModel.showActiveCell();
    }

    /**
     * Shown with message type 513 and titled with the application name; the lock is taken inside
     * messageBox.
     */
    public void showError(String message) {
        com.f1j.stdgui.Resources.getResources(getBook().getGroup());
        messageBox(message, getApplicationName(), (short) 513);
    }

    /**
     * Passes the localized message on, which may be null for exceptions built without one.
     */
    public void showError(Throwable throwable) {
        showError(throwable.getLocalizedMessage());
    }

    public void showTips(boolean value) {
        // Not implemented
    }

    public void sort(int fromRow, int fromCol, int toRow, int toCol,
                     boolean direction, int keys[]) throws F1Exception {
        bookModel.sort(fromRow, fromCol, toRow, toCol, direction, keys);
    }

    public void sort3(int fromRow, int fromCol, int toRow, int toCol, boolean direction,
                      int sortColOrRow1, int sortColOrRow2, int sortColOrRow3) throws F1Exception {
        bookModel.sort3(fromRow, fromCol, toRow, toCol, direction,
            sortColOrRow1, sortColOrRow2, sortColOrRow3);

    }

    public void startEdit(boolean isCurrentCellActive, boolean dropDown, boolean reset) {
        bookModel.startEdit(isCurrentCellActive, dropDown, reset);
    }

    public void swapWorkbooks(BookModel model) {
        bookModel.swapWorkbooks(model);
    }

    public void swapWorkbooks(JBook book) { }

    public void transactCommit() throws F1Exception {
        bookModel.transactCommit();
    }

    public void transactRollback() throws F1Exception {
        bookModel.transactRollback();
    }

    public void transactStart() throws F1Exception {
        bookModel.transactStart();
    }

    public int twipsToCharWidth(int twipWidth) throws F1Exception {
        return bookModel.twipsToCharWidth(twipWidth);
    }
    public CellRef twipsToRC(int twipX, int twipY) {
        return bookModel.twipsToRC(twipX, twipY);
    }


    public int unwindLock() {
        return getView().unwindModelLock();
    }

    /**
     * After the superclass refreshes its look, the old popup mapper is cleared and a new one is
     * built against the current adapter.
     */
    public void updateUI() {
        super.updateUI();
        if(popupMenu != null) {
            popupMenu.clear();
            popupMenu = null;
        }
        initPopupMenu();
    }

    public void viewChanged(ChartViewEvent event) {
        if (chartViewListeners != null) {
            for (int i = 0; i < chartViewListeners.size(); i++)
                ((ChartViewListener)chartViewListeners.elementAt(i)).viewChanged(event);
        }
    }

    /**
     * The write and writeURL overloads forward unchanged; the range forms pass the row and column
     * bounds, sheet and flags straight through.
     */
    public void write(OutputStream stream, int fromRow, int fromCol,
                      int toRow, int toCol, int sheet, int flags, short fileType)
               throws IOException, F1Exception {
        bookModel.write(stream, fromRow, fromCol, toRow, toCol, sheet, flags, fileType);
    }

    public void write(OutputStream stream, short fileType) throws IOException, F1Exception {
        bookModel.write(stream, fileType);
    }

    public void write(String fileName, int fromRow, int fromCol, int toRow,
                      int toCol, int sheet, int flags, short fileType)
               throws IOException, F1Exception {
        bookModel.write(fileName, fromRow, fromCol, toRow, toCol, sheet, flags, fileType);
    }

    public void write(String fileName, short fileType) throws IOException, F1Exception {
        bookModel.write(fileName, fileType);
    }

    /**
     * Writes a short tag first, then either the book data itself or a file name, all under the
     * lock. An F1Exception becomes an IOException carrying its localized message.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {

        getLock();
        try {
            // saveViewBounds runs before the book is written, so whatever it records becomes part
            // of the output.
            getSSView().saveViewBounds();
            // A null or empty name picks tag 0; anything else picks tag 1.
            if(JBook.this.fileName == null || JBook.this.fileName.length() == 0) {
                out.writeShort(0); // no fileName, write all data
                // Streams the book straight into out, starting from the view's current sheet and
                // using type 13.
                view.getBook().write(view.getSheet(), out, (short) 13);
            }
            else {
                out.writeShort(1);// fileName specified, write the name and save the book to that file
                out.writeUTF(JBook.this.fileName);
                // This path saves the book to the named file as a side effect of serialization and
                // puts only the name in the stream, so reading it back depends on that file being
                // reachable.
                view.getBook().write(view.getSheet(), fileName, (short) 13);
            }
        }
        catch (F1Exception ex) {
            throw new IOException(ex.getLocalizedMessage());
        }
        finally { releaseLock(); }
    }

    public byte[] writeToBlob() throws IOException, F1Exception {
        return bookModel.writeToBlob();
    }

    public void writeURL(String url, int fromRow, int fromCol, int toRow,
                         int toCol, int sheet, int flags, short fileType)
            throws MalformedURLException, IOException, F1Exception {
        bookModel.writeURL(url, fromRow, fromCol, toRow, toCol, sheet, flags,
            fileType);

    }

    public void writeURL(String url, int formatNum,
                         String namePrefix, String nameSuffix,
                         int fromRow, int fromCol, int toRow, int toCol,
                         int flags, int fileType, short fileFormat)
            throws MalformedURLException, IOException, F1Exception {
        bookModel.writeURL(url, formatNum, namePrefix, nameSuffix, fromRow, fromCol,
                       toRow, toCol, flags, fileType, fileFormat);
    }

    public void writeURL(String url, int formatNum,
                         String namePrefix, String nameSuffix,
                         short fileFormat) throws MalformedURLException,
            IOException, F1Exception {
        bookModel.writeURL(url, formatNum, namePrefix, nameSuffix, fileFormat);
    }

    public void writeURL(String url, short fileFormat) throws MalformedURLException,
            IOException, F1Exception {
        bookModel.writeURL(url, fileFormat);
    }

    public void writeURL(URL url, int fromRow, int fromCol, int toRow,
                         int toCol, int sheet, int flags, short fileType)
               throws IOException, F1Exception {
        bookModel.writeURL(url, fromRow, fromCol, toRow, toCol, sheet, flags, fileType);
    }

    public void writeURL(URL url, short fileType) throws IOException, F1Exception {
        bookModel.writeURL(url, fileType);
    }

    /**
     * Class.forName with this class's loader. A missing class becomes a NoClassDefFoundError that
     * carries the original message.
     */
    static Class loadClass(String className) {
        Class cls = null;
        try {
            cls = Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
        return cls;
    }

    /**
     * Set on first use in callUIFactory and reused after that.
     */
    static Class pointClass;
    static Class integerClass;

} // Class JBook
