/*
 * Builds and drives the spreadsheet's right-click popup menu and answers its menu callbacks.
 * showPopupMenu maps the popup type to insert and delete command ids, builds the menu and shows
 * it; endUpdate then moves the menu to keep it within 90% of the screen. updateItemState enables
 * items from the selection, object count and sheet protection. onItemAction runs the chosen
 * command on the book itself, or forwards it to an undoable edit listener when the book has one.
 * Cell inserts and deletes hold the book lock and record an undo entry.
 */
package com.f1j.swing.spreadsheet;

import com.grid.mvc.Handler2;
import com.grid.mvc.HandlerList;
import com.grid.mvc.ViewConstants;
import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.BorderSet;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.FormatSet;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.UndoEntry;
import com.f1j.spreadsheet.WorkbookSheets;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.menu.swing.tools.AcceleratorMap;
import com.menu.swing.tools.ActionState;
import com.menu.swing.tools.ContextMenu;
import com.menu.swing.tools.MenuBuilder;
import com.menu.swing.tools.MenuCallback;
import com.elrevia.util.F1Exception;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.Obj;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

public class UIFactory extends Obj implements MenuCallback, ViewConstants, Constants {

    private HandlerList undoManager;
    /**
     * Looked up again whenever a popup is built. When non-null, it receives undo entries and most
     * menu commands.
     */
    private Handler2 undoListener;
    private JBook book;
    private ContextMenu popupMenu;
    /**
     * insertCommand and deleteCommand hold the resource ids chosen for the current popup type, or
     * -1000 when the type has none; screenWidth and screenHeight are the usable bounds set in the
     * constructor.
     */
    private int insertCommand, deleteCommand, popupType, screenWidth, screenHeight;
    Resources resources;
    /**
     * Position relative to the book. It is the Point passed to showPopupMenu, which endUpdate
     * shifts and converts to screen coordinates in place.
     */
    private Point popupLocation;

    public UIFactory(JBook book) {
        this.book = book;
        undoManager = new HandlerList();
        Dimension rect = Toolkit.getDefaultToolkit().getScreenSize();
        screenWidth = rect.width;
        screenHeight = rect.height;
        // Keeps 90% of each screen dimension, with the removed tenth rounded down; e.g. a 1920 by
        // 1080 screen gives 1728 by 972.
        screenWidth -= (int) Math.floor(screenWidth * 0.1);
        screenHeight -= (int) Math.floor(screenHeight * 0.1);
        // Loaded for the default format info's UI locale id; every label and command text here
        // comes from these resources.
        resources = Resources.getResources(this.book.getBook().getGroup(),
                LocaleUtil.defaultFormatInfo().m_lcidUI);
    }

    public void beginUpdate(int menuId) {
    }

    /**
     * Moves the menu left of or above the click point when its preferred size would pass the
     * usable width or height, then adds the book's screen origin. E.g. with the book at x=100, a
     * click at x=1600 and a 200-wide menu, 1900 exceeds 1728, so x becomes 1400, which is 1500 on
     * screen.
     */
    public void endUpdate(int menuId) {
        // keep the popup on the screen
        Point edge = book.getLocationOnScreen();
        Dimension size = popupMenu.getPreferredSize();
        if ((edge.x + popupLocation.x + size.width) > screenWidth) {
            popupLocation.x -= size.width;
        }
        if ((edge.y + popupLocation.y + size.height) > screenHeight) {
            popupLocation.y -= size.height;
        }
        popupLocation.x += edge.x;
        popupLocation.y += edge.y;
        popupMenu.setLocation(popupLocation);
    }

    /**
     * Detaches the popup from its invoker and drops the popup and book references; calls that use
     * the book must not follow.
     */
    public void clear() {

        if (popupMenu != null) {
            popupMenu.removeAll();
            popupMenu.setInvoker(null);
            popupMenu = null;
        }
        book = null;
    }

    private void createPopupMenu() {
        MenuBuilder mb = new MenuBuilder(book.getAdapter().getGroup());
        // Types 1000 to 1002 get the menu built from ids 366 and 368 and type 1003 the one from
        // 367 and 368; any other type gets no menu.
        switch (popupType) {
            case 1000:
            case 1001:
            case 1002:

                if (insertCommand != -1000) {
                    popupMenu = mb.buildPopupMenu(this, 366, 368);
                }

                break;
            case 1003:
                popupMenu = mb.buildPopupMenu(this, 367,
                        368);
                break;
            default:
                popupMenu = null;
                break;

        }

        // Looked up on every build, so commands follow the book's current listener.
        undoListener = book.findUndoableEditListener();
    }

    protected UndoEntry createCommand(int usage, int textID)
            throws F1Exception {
        return createCommandFromText(usage, resources.getPlainText(textID));
    }

    /**
     * Without a listener, an entry is built but posted nowhere. With a listener, an entry is built
     * and handed to it only while it is active; otherwise null is returned, so callers can receive
     * null.
     */
    UndoEntry createCommandFromText(int usage, String textID)
            throws F1Exception {
        UndoEntry undoEntry = null;
        if (undoListener != null) {
            if (undoListener.isActive()) {
                undoEntry = new UndoEntry(book.getSSController(), null, null,
                        usage, textID);
                undoListener.handle(undoEntry);
            }
        } else {
            undoEntry = new UndoEntry(book.getSSController(), null, null, usage,
                    textID);
        }
        return undoEntry;
    }

    public int countItems(int menuID) {
        return 0;
    }

    public AcceleratorMap getKeyMap() {
        return null;
    }

    private void applyCellCommand(int textID, boolean inserting, int undoID,
            short shift) throws F1Exception {
        // finally releases the lock even if creating the entry or editing throws.
        book.getLock();
        try {
            UndoEntry undo = createCommand(undoID, textID);
            // Only selection range 0 is used, which fits updateItemState enabling insert and
            // delete only for a single range.
            CellRange srcCellRange = ((BookModelImpl) book.getBookModel()).getSelectionRanges().endUpdate(0);
            // In both calls, column bounds come before row bounds and the shift code is passed
            // through unchanged.
            if (!inserting) {
                ((BookModelImpl) book.getBookModel()).getEditor().deleteCells(srcCellRange.firstCol,
                        srcCellRange.firstRow, srcCellRange.lastCol,
                        srcCellRange.lastRow, shift, undo);
            } else {
                ((BookModelImpl) book.getBookModel()).getEditor().insertCells(srcCellRange.firstCol,
                        srcCellRange.firstRow, srcCellRange.lastCol,
                        srcCellRange.lastRow, shift, undo);
            }
        } finally {
            book.releaseLock();
        }
    }

    boolean hasProtectedSheet() {
        Book bk = book.getSSView().getBook();
        WorkbookSheets bkView = book.getSSView().getBookState();
        int sheetCount = bk.getSheetCount();
        for (int index = 0; index < sheetCount; index++) {
            // Returns true at the first sheet that passes the book state's check for its index and
            // has protection enabled; a book with no sheets gives false.
            if (bkView.endUpdate(index) && bk.getSheet(index).isEnableProtection()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a listener, each command runs here or opens its dialog. With one, deletes for ids
     * 372 and 373 still run locally and everything else is forwarded. Every Throwable is caught
     * and dropped, and true is returned in all cases.
     */
    public boolean onItemAction(int commandID, int modifiers, Component src) {
        try {
            if (undoListener == null) {
                switch (commandID) {
                    case 226:
                        // cut
                        book.editCut();
                        break;
                    case 227:
                        // copy
                        book.editCopy();
                        break;
                    case 228:
                        // paste
                        book.editPaste();
                        break;
                    case 229:
                        new PasteSpecialDlg(book).setVisible(true);
                        break;
                    case 230:
                        // unmerge cells if already merged
                        if (book.getSSController().isMerged()) {
                            book.getSSController().unmerge();
                            break;
                        }
                        book.getSSController().merge();
                        break;
                    case 276:
                        new FormatCellsDlg(book).setVisible(true);
                        break;
                    case 293:
                        new FormatObjectDlg(book).setVisible(true);
                        break;
                    case 239:
                        // Applies the same format-set call to every selection range in turn.
                        for (int i = 0; i < getSelection().size(); i++) {
                            book.getSSController().getFormatSet().applyToRangeFull(
                                    book.getSSView().getSelectionModel().endUpdate(i), false, (short) 6,
                                    (short) 2, true);
                        }
                        break;
                    case 240:
                        // Locked objects stop the whole removal with error 29 before anything is
                        // removed.
                        if (book.getSSController().hasLockedObjects()) {
                            throw new F1Exception((short) 29);
                        }
                        GRObject object;
                        // The loop ends only once firstObject returns null, so each removal has to
                        // take the object out of the selection.
                        while ((object = getSelection().firstObject()) != null) {
                            ((SheetImpl) book.getSSView().getSheet()).removeGRObject(object);
                        }
                        break;
                    case 294:
                        book.getSSController().getFormatSet().deleteObjects();
                        break;
                    case 295:
                        book.getSSController().getFormatSet().deleteObjectsReverse();
                        break;
                    case 364:
                        // showPopupMenu picked insertCommand: 369 and 370 insert at once with
                        // shift codes 4 and 3, and 371 opens the insert dialog.
                        switch (insertCommand) {
                            case 369:
                                applyCellCommand(insertCommand, true,
                                        71303183, (short) 4);
                                break;

                            case 370:
                                applyCellCommand(insertCommand, true,
                                        71303182, (short) 3);
                                break;
                            case 371:
                                new InsertDlg(book).setVisible(true);
                                break;
                        }
                        break;
                    case 365:
                        // Deletes mirror inserts: 372 and 373 delete at once with shift codes 4
                        // and 3, and 374 opens the delete dialog.
                        switch (deleteCommand) {
                            case 372:
                                applyCellCommand(deleteCommand, false,
                                        71303192, (short) 4);
                                break;

                            case 373:
                                applyCellCommand(deleteCommand, false,
                                        71303192, (short) 3);
                                break;
                            case 374:
                                new DeleteDlg(book).setVisible(true);
                                break;
                        }
                        break;
                }
            } else {
                // forward the command to the undoable edit listener
                try {
                    switch (commandID) {
                        case 365:
                            // 372 and 373 run locally as in the branch above; 374 goes to the
                            // listener as command 240.
                            switch (deleteCommand) {
                                case 372:
                                    applyCellCommand(deleteCommand,
                                            false, 71303192,
                                            (short) 4);
                                    break;
                                case 373:
                                    applyCellCommand(deleteCommand,
                                            false, 71303192,
                                            (short) 3);
                                    break;
                                case 374:
                                    ((MenuCallback) undoListener).onItemAction(
                                            240,
                                            modifiers, src);
                                    break;
                            }
                            break;
                        case 364:
                            // Insert ids are remapped for the listener: 369 to 255, 370 to 254,
                            // 371 to 253; any other value sends 0.
                            int tempID = 0;
                            switch (insertCommand) {
                                case 369:
                                    tempID = 255;
                                    break;
                                case 370:
                                    tempID = 254;
                                    break;
                                case 371:
                                    tempID = 253;
                                    break;
                            }
                            ((MenuCallback) undoListener).onItemAction(tempID,
                                    modifiers, src);
                            break;
                        default:
                            ((MenuCallback) undoListener).onItemAction(commandID,
                                    modifiers, src);
                            break;
                    }
                } catch (Throwable t) {
                }
            }
        } catch (Throwable e) {
        }
        return true;
    }

    BorderSet getSelection() {
        return book.getSSView().getSelectionModel();
    }

    int getSelectionCount() {
        return getSelection().size();
    }

    public void showPopupMenu(Point loc, Integer type) {
        // Type 1000 offers the insert and delete dialogs (371, 374); 1001 and 1002 offer the
        // direct commands 369/372 and 370/373; other types get -1000 for both.
        popupType = type.intValue();
        switch (popupType) {
            case 1000:
                insertCommand = 371;
                deleteCommand = 374;
                break;
            case 1001:
                insertCommand = 369;
                deleteCommand = 372;
                break;
            case 1002:
                insertCommand = 370;
                deleteCommand = 373;
                break;
            default:
                insertCommand = -1000;
                deleteCommand = -1000;
                break;
        }
        createPopupMenu();
        // Stored as the caller's own Point, which endUpdate later adjusts.
        popupLocation = loc;
        // Types without a menu show nothing.
        if (popupMenu != null) {
            popupMenu.show(book, loc.x, loc.y);
        }
    }

    /**
     * Sets enabled on the given ActionState, plus the label for 364 and 365. Unlisted ids keep
     * their current state, errors are swallowed, and the result is always true.
     */
    public boolean updateItemState(ActionState as, Component src) {
        try {
            try {
                switch (as.id) {
                    case 276:
                        FormatSet formatInfo = book.getSSController().getFormatSet();
                        CellFormat currentFormat = new CellFormat(formatInfo);
                        // Needs some selection or a changed rows, columns or cells flag. If any
                        // sheet is protected, the current format must also have attribute 33
                        // defined and not be locked.
                        as.enabled = (((getSelectionCount() > 0)
                                || getSelection().isRowsChanged()
                                || getSelection().isColsChanged()
                                || getSelection().isCellsChanged()))
                                && ((hasProtectedSheet() == false) || ((currentFormat.isUndefined(
                                (short) 33) == false)
                                && (currentFormat.isLocked() == false)));
                        break;
                    case 226:
                        FormatSet formatInfo1 = book.getSSController().getFormatSet();
                        CellFormat currentFormat1 = new CellFormat(formatInfo1);
                        // Cut also counts selected objects and uses the same protection rule as
                        // 276.
                        as.enabled = (((getSelectionCount() > 0)
                                || (getSelection().countObjects() > 0)))
                                && ((hasProtectedSheet() == false) || ((currentFormat1.isUndefined(
                                (short) 33) == false)
                                && (currentFormat1.isLocked() == false)));
                        break;

                    case 239:
                        as.enabled = ((getSelectionCount() > 0)) && (hasProtectedSheet() == false);
                        break;
                    case 227:

                        // Copy ignores protection.
                        as.enabled = (((getSelectionCount() > 0)
                                || (getSelection().countObjects() > 0)));
                        break;
                    case 228:
                        as.enabled = book.isCanEditPaste();
                        break;
                    case 229:
                        as.enabled = book.isCanEditPasteSpecial();
                        break;
                    case 230:
                        // Merge, insert and delete need exactly one selection range and no
                        // protected sheet.
                        as.enabled = ((getSelectionCount() == 1))
                                && (hasProtectedSheet() == false);
                        break;
                    case 293:
                        as.enabled = (hasProtectedSheet() == false)
                                && (getSelection().countObjects() == 1);
                        break;
                    case 294:
                    case 295:
                        // Both need exactly one selected object and ignore protection.
                        as.enabled = (getSelection().countObjects() == 1);
                        break;
                    case 240:
                        as.enabled = (hasProtectedSheet() == false)
                                && (getSelection().countObjects() > 0);

                        break;
                    case 364:
                        as.enabled = ((getSelectionCount() == 1))
                                && (hasProtectedSheet() == false);
                        // The label is the resource text for the command chosen by showPopupMenu,
                        // e.g. id 369 under type 1001.
                        as.label = resources.getPlainText(insertCommand);
                        break;
                    case 365:
                        as.enabled = ((getSelectionCount() == 1))
                                && (hasProtectedSheet() == false);
                        as.label = resources.getPlainText(deleteCommand);
                        break;
                }
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
        }
        return true;
    }
}
