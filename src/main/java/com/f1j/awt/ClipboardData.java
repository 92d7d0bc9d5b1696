/*
 * Moves spreadsheet selections through a Clipboard, offering plain text alongside a private
 * flavor. A copy rebuilds one shared hidden workbook (clipBook) from the selection and puts a
 * ClipboardData holding the range's text on the clipboard. For the private flavor, the transfer
 * data is that object itself, while the cell data stays in clipBook. A paste reads clipBook when
 * the private flavor is offered and otherwise parses the text. The static lock serialises copy,
 * cut, paste and ownership loss. pendingOps counts the live clipboard contents, so clipBook is
 * cleared only when the last one loses ownership. While a cell is being edited, copy, cut and
 * paste go to the edit adapter's text operations instead.
 */
package com.f1j.awt;

import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.View;
import com.f1j.spreadsheet.BorderSet;
import com.f1j.spreadsheet.ViewState;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.CellRange;
import com.elrevia.util.F1Exception;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClipboardData extends StringSelection implements Transferable, ClipboardOwner {
    /**
     * Marks content placed by this class; its transfer data is the ClipboardData instance, not a
     * serialised copy of the cells.
     */
    private static DataFlavor flavor = new DataFlavor(ClipboardData.class, "Formula One 7.0 Workbook");

    /**
     * Set lazily by getClipboard or replaced by setClipboard, and always under lock.
     */
    private static Clipboard clipboard = null;

    private static Object lock = new Object();

    /**
     * Built once and shared by all instances, with the private flavor at index 0 followed by the
     * superclass's flavors.
     */
    private static DataFlavor flavors[] = null;

    /**
     * Created by getClipBook during a copy; hasClipBookData, pasteRange and lostOwnership read the
     * field directly and so depend on a copy having run first.
     */
    private static BookImpl clipBook = null;

    /**
     * Each successful copy adds one net, and each lostOwnership takes one away.
     */
    private static int pendingOps = 0;

    public ClipboardData(String s) {
        super(s);
    }

    // The selection must be exactly one range or exactly one object.
    private static void checkTarget(ViewState viewstate) throws F1Exception {
        if(!viewstate.isEditing()) {
            BorderSet borderset = viewstate.getSelection();
            GRObject grobject = borderset.firstObject();
            int i = borderset.size();
            // Cases traced: one range and no object passes; no range with one object passes; no
            // range and no object throws, because both sides equal 1; one range plus an object
            // throws, because both sides equal 0. While editing, no check is made.
            if(i > 1 || ((i != 0 ? 0 : 1) == (grobject != null ? 0 : 1)))
                throw new F1Exception((short)14);
        }
    }

    public static void copyToClipboard(ViewState viewstate) throws F1Exception {
        synchronized(lock) {
            if(!viewstate.isEditing()) {
                Book book = viewstate.getWorkbook();
                BorderSet borderset = viewstate.getSelection();
                book.checkRecalc();
                // A plain copy forgets the source sheet recorded by an earlier cut; cutToClipboard
                // sets it again after its nested copy.
                BookImpl.sharedSheet = null;
                checkTarget(viewstate);
                if(getClipboard() == null)
                    throw new F1Exception((short)27);
                Book book1 = getClipBook();
                try {
                    book1.getLock();
                    try {
                        // The working increment keeps the count above zero during the copy, so a
                        // lostOwnership for the previous contents cannot clear clipBook mid-build;
                        // the second increment is reached only if setContents succeeds, leaving a
                        // net gain of one.
                        pendingOps++;
                        book1.initBook();
                        SheetImpl sheetimpl = (SheetImpl)book1.getSheet(0);
                        GRObject grobject = borderset.firstObject();
                        String s = "";
                        if(grobject != null)
                            viewstate.alignObjects(sheetimpl);
                        else {
                            // The clip sheet's border set records the copied range, and pasteRange
                            // later reads it back as the source range.
                            sheetimpl.getSheetOptions().borders.copyFrom(borderset);
                            CellRange cellrange = borderset.endUpdate(0);
                            SheetImpl sheetimpl1 = (SheetImpl)viewstate.getSheet3();
                            // Cells are copied into the clip sheet at the same coordinates they
                            // have in the source sheet.
                            sheetimpl.copyRangeRefs(cellrange, sheetimpl1, cellrange, null, (short)0, false, (short)7);
                            // The same range becomes the plain-text contents, while an object copy
                            // carries empty text.
                            s = sheetimpl1.getRangeText(cellrange.firstCol, cellrange.firstRow, cellrange.lastCol, cellrange.lastRow, false);
                        }
                        ClipboardData clipboarddata = new ClipboardData(s);
                        // This object is both the contents and the owner, so its lostOwnership
                        // runs when other contents replace it.
                        getClipboard().setContents(clipboarddata, clipboarddata);
                        pendingOps++;
                    }finally {
                        pendingOps--;
                        book1.releaseLock();
                    }
                }catch(F1Exception f1exception) {
                    // Only an F1Exception resets the clip book here, so a half-built snapshot is
                    // not left behind; other exceptions pass through unchanged.
                    book1.initBook();
                    throw f1exception;
                }
            } else
                ((Adapter)viewstate.getEditAdapter()).copyText(viewstate.getEditor(), getClipboard());
        }
    }

    public static void cutToClipboard(ViewState viewstate) throws F1Exception {
        synchronized(lock) {
            if(!viewstate.isEditing()) {
                // Checked before anything is changed, so a bad selection leaves the sheet
                // untouched.
                checkTarget(viewstate);
                viewstate.getCellWriter().applyToSelection((short)7);
                // The lock is reentrant, so the nested copy can take it again from the same
                // thread.
                copyToClipboard(viewstate);
                viewstate.clearContents((short)3, (short)0);
                // Records the cut's source sheet; the next private-flavor paste passes it to
                // copyRangeRefs and then clears it.
                BookImpl.sharedSheet = (SheetImpl)viewstate.getSheet3();
            } else
                ((Adapter)viewstate.getEditAdapter()).cutText(viewstate.getEditor(), getClipboard());
        }
    }

    private static Book getClipBook() {
        if(clipBook == null) {
            clipBook = new BookImpl();
            clipBook.shadowCopy = true;
        }
        return clipBook;
    }

    public static Clipboard getClipboard() {
        Object obj = lock;
        synchronized(obj) {
            if(clipboard == null) {
                // The system clipboard is used only when the environment allows it and obtaining
                // it does not throw; otherwise a private in-process Clipboard is created. Either
                // choice is kept afterwards.
                if(Environment.getInstance().isSystemClipboardAllowed())
                    try {
                        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                    }catch (Throwable _ex) { }
                if(clipboard == null)
                    clipboard = new Clipboard("com.f1j");
            }
            return clipboard;
        }
    }

    public Object getTransferData(DataFlavor dataflavor) throws IOException, UnsupportedFlavorException {
        // The private flavor returns this object, and other flavors fall back to StringSelection's
        // handling of the text.
        if(dataflavor.equals(getTransferDataFlavors()[0]))
            return this;
        else
            return super.getTransferData(dataflavor);
    }

    public DataFlavor[] getTransferDataFlavors() {
        Object obj = lock;
        synchronized(obj) {
            if(flavors == null) {
                DataFlavor adataflavor[] = super.getTransferDataFlavors();
                flavors = new DataFlavor[adataflavor.length + 1];
                System.arraycopy(adataflavor, 0, flavors, 1, adataflavor.length);
                flavors[0] = flavor;
            }
            return flavors;
        }
    }

    public static boolean canPaste(ViewState viewstate) {
        Object obj = null;
        Transferable transferable = getClipboard().getContents(viewstate);
        if(transferable != null) {
            boolean flag = transferable.isDataFlavorSupported(DataFlavor.stringFlavor);
            // While editing, only text can be pasted; private data defers to hasClipBookData;
            // plain text needs exactly one selected range.
            if(viewstate.isEditing())
                obj = Boolean.valueOf(flag);
            else if(transferable.isDataFlavorSupported(flavor))
                obj = Boolean.valueOf(hasClipBookData(viewstate));
            else if(flag)
                obj = Boolean.valueOf(viewstate.getSelection().size() == 1);
            else
                obj = Boolean.valueOf(false);
        } else
            obj = Boolean.valueOf(false);
        return ((Boolean)obj).booleanValue();
    }

    public static boolean hasClipBookData(ViewState viewstate) {
        boolean flag = false;
        try {
            Transferable transferable = getClipboard().getContents(viewstate);
            // Returns true when clip sheet 0 holds a drawing object or the selection is exactly
            // one range. It returns false while editing, and any Throwable, including clipboard
            // access failures, also yields false.
            if(transferable != null && transferable.isDataFlavorSupported(flavor)) {
                ClipboardData clipboarddata = (ClipboardData)transferable.getTransferData(flavor);
                clipBook.getLock();
                try {
                    if(viewstate.isEditing())
                        flag = false;
                    else
                        flag = clipBook.getSheet(0).getFirstGRObject() != null || viewstate.getSelection().size() == 1;
                }finally {
                    clipBook.releaseLock();
                }
            }
        }catch (Throwable _ex) {
            flag = false;
        }
        return flag;
    }

    public boolean isDataFlavorSupported(DataFlavor dataflavor) {
        DataFlavor adataflavor[] = getTransferDataFlavors();
        for(int i = 0; i < adataflavor.length; i++)
            if(adataflavor[i].equals(dataflavor))
                return true;
        return false;
    }

    public void lostOwnership(Clipboard clipboard1, Transferable transferable) {
        synchronized(lock) {
            clipBook.getLock();
            try {
                // When the count reaches zero, the clip book is cleared so a stale snapshot cannot
                // be pasted.
                pendingOps--;
                if(pendingOps == 0)
                    clipBook.clear();
            }finally {
                clipBook.releaseLock();
            }
        }
    }

    public static void pasteRange(short word0, ViewState viewstate) throws F1Exception {
        try {
            View view = viewstate.getView();
            if(viewstate.isEditing())
                ((Adapter)viewstate.getEditAdapter()).pasteText(viewstate.getEditor(), getClipboard());
            else
                synchronized(lock) {
                    // Only mode 7 accepts plain text through canPaste; every other mode requires
                    // private-flavor data.
                    if((word0 == 7)?!canPaste(viewstate):!hasClipBookData(viewstate)) {
                        throw new F1Exception((short)15);
                    } else {
                        Transferable transferable = getClipboard().getContents(viewstate);
                        if(transferable == null) {
                            throw new F1Exception((short)15);
                        } else {
                            RangeList rangelist = viewstate.getSelection();
                            if(transferable.isDataFlavorSupported(flavor)) {
                                ClipboardData clipboarddata = (ClipboardData)transferable.getTransferData(flavor);
                                SheetImpl sheetimpl = clipBook.sheets[0];
                                RangeList rangelist1 = sheetimpl.getSheetOptions().borders;
                                // Objects are pasted first; only when pasteObjects returns false
                                // does the range paste run, and it needs a single target range.
                                if(!viewstate.pasteObjects(sheetimpl)) {
                                    if(rangelist.size() != 1)
                                        throw new F1Exception((short)14);
                                    clipBook.getLock();
                                    try {
                                        // The target is the selected range. The source is the clip
                                        // sheet's recorded range, with any cut source sheet passed
                                        // as the sharing sheet.
                                        view.getSheet().copyRangeRefs(rangelist.endUpdate(0), sheetimpl, rangelist1.endUpdate(0), BookImpl.sharedSheet, (short)7, true, word0);
                                    }finally {
                                        clipBook.releaseLock();
                                    }
                                }
                                // Cleared after every private-flavor paste, so a cut source is
                                // passed at most once.
                                BookImpl.sharedSheet = null;
                            } else
                            if(transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                                String s = (String)transferable.getTransferData(DataFlavor.stringFlavor);
                                // Text is pasted starting at the view's anchor cell.
                                RangeRef rangeref = new RangeRef(view.getAnchorCol(), view.getAnchorRow());
                                ((SheetImpl)view.getSheet()).setEntriesFromText(s, rangeref, word0 == 2);
                                // The selection becomes rangeref's extent, with its top-left cell
                                // used as both anchor and active cell.
                                view.getSelectionModel().updateFull(rangeref.getRow1(), rangeref.getCol1(), rangeref.getRow2(), rangeref.getCol2(), rangeref.getRow1(), rangeref.getCol1(), rangeref.getRow1(), rangeref.getCol1());
                            }
                        }
                    }
                }
        }catch (UnsupportedFlavorException _ex) {
            // Flavor and I/O failures report the same code 15 as having nothing to paste.
            throw new F1Exception((short)15);
        }catch (IOException _ex) {
            throw new F1Exception((short)15);
        }
    }

    public static void setClipboard(Clipboard clipboard1) {
        synchronized(lock) {
            // Passing null makes the next getClipboard choose a clipboard again.
            clipboard = clipboard1;
        }
    }

}
