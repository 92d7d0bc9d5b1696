package com.f1j.spreadsheet;

import com.elrevia.paint.PaintRect;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.Setup;
import com.elrevia.util.WorkBuffer;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Facade over the view and the controller. Nearly every public method takes the lock with getLock,
 * does one read or write, and releases it once whether it returns or throws. getPrintSettings,
 * getSelection and printObject touch the view without taking the lock.
 */
public class BookModelImpl extends Obj implements BookModel {
    transient View view;
    transient BookController controller;
    transient String label;
    transient WorkBuffer workBuffer = new WorkBuffer();
    /**
     * workBuffer and modelState are created with each instance. view is read by releaseLock, so it
     * must be set before any locked call. All these fields are transient and are skipped by Java
     * serialization.
     */
    transient ModelState modelState = new ModelState();

    /**
     * Pattern shared by every value-returning accessor here. The value is computed inside the
     * inner try. If that throws, the lock is released before the throwable leaves; otherwise it is
     * released before the return. Keep the sheet cast and the settings call inside the inner try
     * so that a failing cast or a null setting still releases the lock.
     */
    public boolean isPrintRowHeading() {
        try {
            getLock();
            boolean printRowHeading;
            Throwable e;
            try {
                printRowHeading = ((SheetImpl) view.getSheet()).getPrintSettings().isPrintRowHeading();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return printRowHeading;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isPrintScaleFitToPage() {
        try {
            getLock();
            boolean fitToPage;
            Throwable e;
            try {
                fitToPage = ((SheetImpl) view.getSheet()).getPrintSettings().isPrintScaleFitToPage();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return fitToPage;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isPrintVCenter() {
        try {
            getLock();
            boolean vCenter;
            Throwable e;
            try {
                vCenter = ((SheetImpl) view.getSheet()).getPrintSettings().isPrintVCenter();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return vCenter;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isRepaint() {
        try {
            getLock();
            boolean repaint;
            Throwable e;
            try {
                repaint = view.isRepaint();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return repaint;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isRowHeaderSelected() {
        try {
            getLock();
            boolean selected;
            Throwable e;
            try {
                selected = view.getSelection().isRowHeaderSelected();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return selected;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isRowHeightAutomatic(int row) throws F1Exception {
        try {
            // Row indexes run from 0 to 1073741823 (2^30 - 1). A row outside that range gets code
            // 7 before the lock is taken, so that path has no release.
            if (row >= 0 && row <= 1073741823) {
                getLock();
                boolean automatic;
                Throwable e;
                try {
                    automatic = ((SheetImpl) view.getSheet()).isRowHeightAutomatic(row);
                } catch (Throwable e1) {
                    e = e1;
                    releaseLock();
                    throw e;
                }
                releaseLock();
                try {
                    return automatic;
                } catch (Throwable e1) {
                    e = e1;
                }
                releaseLock();
                throw e;
            }
            // Reached only when the row check fails. Because it is thrown inside the outer try, it
            // also passes through rethrow.
            throw new F1Exception((short) 7);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isRowHidden(int row) throws F1Exception {
        try {
            if (row >= 0 && row <= 1073741823) {
                getLock();
                boolean hidden;
                Throwable e;
                try {
                    hidden = ((SheetImpl) view.getSheet()).isRowHidden(row);
                } catch (Throwable e1) {
                    e = e1;
                    releaseLock();
                    throw e;
                }
                releaseLock();
                try {
                    return hidden;
                } catch (Throwable e1) {
                    e = e1;
                }
                releaseLock();
                throw e;
            }
            throw new F1Exception((short) 7);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isRowMode() {
        try {
            getLock();
            boolean rowMode;
            Throwable e;
            try {
                rowMode = view.getViewSettings().isRowMode();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return rowMode;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isRowSummaryBeforeDetail() {
        try {
            getLock();
            boolean summaryFirst;
            Throwable e;
            try {
                summaryFirst = ((SheetImpl) view.getSheet()).outline.rowSummaryBeforeDetail;
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return summaryFirst;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isScrollToLastRC() {
        try {
            getLock();
            boolean scrollToLast;
            Throwable e;
            try {
                scrollToLast = view.getBookSettings().isScrollToLastRC();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return scrollToLast;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isSheetSelected(int sheet) throws F1Exception {
        try {
            getLock();
            boolean selected;
            Throwable e;
            try {
                // checkSheet runs inside the locked try, so an invalid sheet index still releases
                // the lock.
                checkSheet(sheet);
                selected = view.getBookSettings().isSheetSelected(sheet);
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return selected;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowColHeading() {
        try {
            getLock();
            boolean heading;
            Throwable e;
            try {
                heading = view.getViewSettings().isShowColHeading();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return heading;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowDefinedNameInDlg(int definedName) throws F1Exception {
        try {
            getLock();
            boolean showInDialog;
            Throwable e;
            try {
                // Defined names are numbered from 1 at this API: name n reads list entry n - 1.
                // With 3 names, n = 3 reads entry 2 and n = 4 raises code 2.
                if (definedName > view.getBook().getDefinedNameCount()) {
                    throw new F1Exception((short) 2);
                }
                showInDialog = ((BookImpl) view.getBook()).getDefinedName(definedName - 1).isShowInDialog();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return showInDialog;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowEditBar() {
        try {
            getLock();
            boolean showEditBar;
            Throwable e;
            try {
                showEditBar = view.getBookSettings().isShowEditBar();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return showEditBar;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowEditBarCellRef() {
        try {
            getLock();
            boolean showCellRef;
            Throwable e;
            try {
                showCellRef = view.getBookSettings().isShowEditBarCellRef();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return showCellRef;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowFormulas() {
        try {
            getLock();
            boolean formulas;
            Throwable e;
            try {
                formulas = view.getViewSettings().isShowFormulas();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return formulas;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowGridLines() {
        try {
            getLock();
            boolean gridLines;
            Throwable e;
            try {
                gridLines = view.getViewSettings().isShowGridLines();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return gridLines;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowOutlines() {
        try {
            getLock();
            boolean outlines;
            Throwable e;
            try {
                outlines = view.getViewSettings().isShowOutlines();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return outlines;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowRowHeading() {
        try {
            getLock();
            boolean heading;
            Throwable e;
            try {
                heading = view.getViewSettings().isShowRowHeading();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return heading;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowTypeMarkers() {
        try {
            getLock();
            boolean markers;
            Throwable e;
            try {
                markers = view.getBookSettings().isShowTypeMarkers();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return markers;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isShowZeroValues() {
        try {
            getLock();
            boolean zeroValues;
            Throwable e;
            try {
                zeroValues = view.getViewSettings().isShowZeroValues();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return zeroValues;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean isTopLeftHeaderSelected() {
        try {
            getLock();
            boolean selected;
            Throwable e;
            try {
                selected = view.getSelection().isTopLeftHeaderSelected();
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return selected;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // True for codes 0-9, 12, 101, 102 and 104.
    boolean isSupportedCode(short code) {
        if (code >= 0 && code <= 9 || code == 102 || code == 101 || code == 104 || code == 12) {
            return true;
        }
        return false;
    }

    /**
     * Prints the product description after Setup.initialize. System.exit then ends the process
     * even if non-daemon threads are still alive.
     */
    public static void main(String[] args) {
        Setup.initialize();
        System.out.println(ProductInfo.description);
        System.exit(0);
    }

    public void moveRange(int row1, int col1, int row2, int col2, int rowOffset, int colOffset) throws F1Exception {
        // The source rectangle must lie in rows 0..1073741823 and columns 0..32767, with row1 <=
        // row2 and col1 <= col2; otherwise code 7 is thrown. Both checks run before the lock is
        // taken, so these failures need no release.
        if (row1 >= 0 && row2 <= 1073741823 && col1 >= 0 && col2 <= 32767 && row1 <= row2 && col1 <= col2) {
            // The moved rectangle must fit as well. For example, rows 10..20 with rowOffset -15
            // would start at row -5, so code 2 is thrown instead of code 7.
            if (row1 + rowOffset >= 0 && row2 + rowOffset <= 1073741823 && col1 + colOffset >= 0 && col2 + colOffset <= 32767) {
                getLock();
                try {
                    // Of the move calls shown here, this is the only one that goes through the
                    // editor rather than the view or sheet. The trailing arguments are constants
                    // for every call from this method.
                    controller.getEditor().moveRange(row1, col1, row2, col2, rowOffset, colOffset, false, false, 0, null);
                } finally {
                    releaseLock();
                }
                return;
            }
            throw new F1Exception((short) 2);
        }
        throw new F1Exception((short) 7);
    }

    public void objectBringToFront() {
        getLock();
        try {
            controller.getEditor().bringToFront();
        } finally {
            releaseLock();
        }
    }

    /**
     * Runs the view's conversion into a fresh PaintRect, then copies left, top, width and height
     * into the caller's Rectangle in place. The view call finishes before the Rectangle is
     * touched.
     */
    public short objectPosToTwips(double x1, double y1, double x2, double y2, Rectangle rectangle) throws F1Exception {
        try {
            getLock();
            short result;
            Throwable e;
            try {
                PaintRect rect = new PaintRect();
                // The view returns an int that is cast to short, so values outside -32768..32767
                // wrap.
                short code = (short) view.objectPosToTwips(x1, y1, x2, y2, rect);
                rectangle.setBounds(rect.left, rect.top, rect.getWidth(), rect.getHeight());
                result = code;
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return result;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public void objectSendToBack() {
        getLock();
        try {
            controller.getEditor().sendToBack();
        } finally {
            releaseLock();
        }
    }

    /**
     * Reads without the lock. For a sheet that is not a SheetImpl, the cast throws
     * ClassCastException.
     */
    public final PrintSettings getPrintSettings() {
        return ((SheetImpl) view.getSheet()).getPrintSettings();
    }

    public void printObject(GRObject object, boolean prompt) throws F1Exception {
        // Delegates with null options.
        printObject(object, prompt, null);
    }

    public void printObject(GRObject object, boolean prompt, Object options) throws F1Exception {
        // No lock is taken; the object prints itself to the view's print target.
        object.filePrint(view.getPrintTarget(), prompt, options);
    }

    /**
     * Same shape as objectPosToTwips, measured in pixels; the caller's Rectangle is overwritten.
     */
    public short rangeToPixels(int row1, int col1, int row2, int col2, Rectangle rectangle) throws F1Exception {
        try {
            getLock();
            short result;
            Throwable e;
            try {
                PaintRect rect = new PaintRect();
                short code = (short) view.rangeToPixels(row1, col1, row2, col2, rect);
                rectangle.setBounds(rect.left, rect.top, rect.getWidth(), rect.getHeight());
                result = code;
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return result;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Same shape as rangeToPixels, measured in twips.
     */
    public short rangeToTwips(int row1, int col1, int row2, int col2, Rectangle rectangle) throws F1Exception {
        try {
            getLock();
            short result;
            Throwable e;
            try {
                PaintRect rect = new PaintRect();
                short code = (short) view.rangeToTwips(row1, col1, row2, col2, rect);
                rectangle.setBounds(rect.left, rect.top, rect.getWidth(), rect.getHeight());
                result = code;
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return result;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * The lock is held while the whole stream is read, so other locked calls wait until the read
     * ends.
     */
    public short read(InputStream stream) throws IOException, F1Exception {
        try {
            getLock();
            short read;
            Throwable e;
            try {
                read = view.getBook().read(stream);
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return read;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * readURL calls getLock while this method already holds the lock. It releases its own hold
     * before control returns here, and this method then releases once more.
     */
    public short read(String path) throws IOException, F1Exception {
        try {
            getLock();
            short read;
            Throwable e;
            try {
                // A path is sent to readURL only if it starts with "http:", "https:" or "file:";
                // any other string goes to the book's path reader. The prefix test is
                // case-sensitive, so "HTTP:..." takes the path branch. A null path fails inside
                // the locked try, so the lock is still released.
                read = !path.startsWith("http:") && !path.startsWith("https:") && !path.startsWith("file:") ? view.getBook().read(path)
                        : readURL(path);
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return read;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Same locking as read(InputStream). The blob is handed to the book as given.
     */
    public short readFromBlob(byte[] blob) throws F1Exception, IOException {
        try {
            getLock();
            short readFromBlob;
            Throwable e;
            try {
                readFromBlob = view.getBook().readFromBlob(blob);
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return readFromBlob;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public short readURL(String url) throws MalformedURLException, IOException, F1Exception {
        // A malformed string throws MalformedURLException before any lock is taken.
        return readURL(new URL(url));
    }

    public short readURL(String host, int port, String file) throws MalformedURLException, IOException, F1Exception {
        // This overload always builds an http URL; the caller cannot pick the scheme.
        return readURL(new URL("http", host, port, file));
    }

    /**
     * Reads the book from the URL's stream while holding the lock. Besides direct callers, this is
     * entered from read(String) with the lock already held.
     */
    public short readURL(URL url) throws IOException, F1Exception {
        try {
            getLock();
            short read;
            Throwable e;
            try {
                read = getBook().read(url.openStream());
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return read;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Recalculation runs entirely under the lock; a failure still releases it through finally.
     */
    public void recalc() throws F1Exception {
        getLock();
        try {
            view.getBook().recalc();
        } finally {
            releaseLock();
        }
    }

    /**
     * Every getLock in this class is matched by exactly one call here on each exit path. It is
     * public so that callers who take the lock themselves can release it.
     */
    public void releaseLock() {
        view.releaseLock();
    }

    public void removeColPageBreak(int col) throws F1Exception {
        // Column indexes run from 0 to 32767. Outside that range, code 7 is thrown before locking.
        if (col >= 0 && col <= 32767) {
            getLock();
            try {
                ((SheetImpl) view.getSheet()).getPrintSettings().getColPageBreaks().removeBreak(col);
            } finally {
                releaseLock();
            }
            return;
        }
        throw new F1Exception((short) 7);
    }

    public void removeObject(GRObject object) throws F1Exception {
        getLock();
        try {
            view.getSheet().removeGRObject(object);
        } finally {
            releaseLock();
        }
    }

    public void removePageBreak() throws F1Exception {
        getLock();
        try {
            // The active cell is validated first, so when it is invalid neither break is removed.
            // After that, the column break at the active column is removed first, then the row
            // break at the active row.
            validateActiveCell();
            ((SheetImpl) view.getSheet()).getPrintSettings().getColPageBreaks().removeBreak(getActiveCol());
            ((SheetImpl) view.getSheet()).getPrintSettings().getRowPageBreaks().removeBreak(getActiveRow());
        } finally {
            releaseLock();
        }
    }

    public void removeRowPageBreak(int row) throws F1Exception {
        // Same row bounds as isRowHidden. Code 7 is thrown before locking.
        if (row >= 0 && row <= 1073741823) {
            getLock();
            try {
                ((SheetImpl) view.getSheet()).getPrintSettings().getRowPageBreaks().removeBreak(row);
            } finally {
                releaseLock();
            }
            return;
        }
        throw new F1Exception((short) 7);
    }

    /**
     * The lock is held for the whole find-and-replace done by info, and flags are passed through
     * unchanged.
     */
    public boolean replace(String findText, String replaceText, int flags, FindReplaceInfo info) throws F1Exception {
        try {
            getLock();
            boolean replace;
            Throwable e;
            try {
                replace = info.replace(findText, replaceText, flags);
            } catch (Throwable e1) {
                e = e1;
                releaseLock();
                throw e;
            }
            releaseLock();
            try {
                return replace;
            } catch (Throwable e1) {
                e = e1;
            }
            releaseLock();
            throw e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public void saveViewInfo() {
        getLock();
        try {
            view.saveViewInfo();
        } finally {
            releaseLock();
        }
    }

    /**
     * Returns the view's selection without taking the lock.
     */
    public final SelectionState getSelection() {
        return view.getSelection();
    }

    public void setActiveCell(int row, int col) throws F1Exception {
        // Both coordinates are checked against the row and column bounds before locking. Code 7 is
        // thrown if either is out of range.
        if (row >= 0 && row <= 1073741823 && col >= 0 && col <= 32767) {
            getLock();
            try {
                view.getSelection().setActiveCell(row, col);
            } finally {
                releaseLock();
            }
            return;
        }
        throw new F1Exception((short) 7);
    }

    public void setAllowArrows(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowArrows(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowAutoFill(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowAutoFill(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowCellTextDlg(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowCellTextDlg(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowDelete(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowDelete(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowDesigner(boolean allow) {
        getLock();
        try {
            view.getBookSettings().setAllowDesigner(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowEditHeaders(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowEditHeaders(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowFillRange(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowFillRange(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowFormulas(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowFormulas(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowInCellEditing(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowInCellEditing(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowLockedCellsErrMsg(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowLockedCellsErrMsg(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowMoveRange(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowMoveRange(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowObjectSelections(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowObjectSelections(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowResize(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowResize(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowSelections(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowSelections(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowShortcutMenus(boolean allow) {
        getLock();
        try {
            view.getBookSettings().setAllowShortcutMenus(allow);
        } finally {
            releaseLock();
        }
    }

    public void setAllowTabs(boolean allow) {
        getLock();
        try {
            view.getViewSettings().setAllowTabs(allow);
        } finally {
            releaseLock();
        }
    }

    public void setApplicationName(String name) {
        getLock();
        try {
            view.getAppInfo().setApplicationName(name);
        } finally {
            releaseLock();
        }
    }

    public void setAutoFillItems(int index, String item) throws F1Exception {
        getLock();
        try {
            // Accepts 0 through getAutoFillItemsCount() inclusive, so an index equal to the
            // current count passes. The check sits inside the try, so the code 2 thrown here still
            // releases the lock through finally.
            if (index < 0 || index > getAutoFillItemsCount()) {
                throw new F1Exception((short) 2);
            }
            view.getBook().getAutoFiller().setItem(index, item);
        } finally {
            releaseLock();
        }
    }

    public void setAutoRecalc(boolean autoRecalc) {
        getLock();
        try {
            // Switching automatic recalculation goes to the book, not the view settings, so it
            // applies to the book as a whole.
            view.getBook().setAutoRecalc(autoRecalc);
        } finally {
            releaseLock();
        }
    }

    public void setBorder(boolean border) {
        getLock();
        try {
            view.getBookSettings().setBorder(border);
        } finally {
            releaseLock();
        }
    }

    public void setCellFormat(CellFormat format) throws F1Exception {
        getLock();
        try {
            // The format writes itself through the controller's editor while the lock is held.
            format.setCellFormats(controller.getEditor());
        } finally {
            releaseLock();
        }
    }
}
