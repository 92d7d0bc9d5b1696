/*
 * Runs the designer's menu items and tool buttons the way the program runs them, and checks what
 * each one does to the book, the frames and the saved settings. start launches one designer with
 * user.home moved to a temporary folder, and every test after that shares it. get and on carry
 * each book access to the event thread and fail quickly if that thread hangs. item runs a single
 * item while a polling loop answers every dialog it opens and records the dialogs in a Run. The
 * Order annotations matter: Exit, in the last test, disposes the designer that all the earlier
 * tests use.
 */
package com.f1j.swing.designer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.f1j.spreadsheet.ShownBook.find;

import com.elrevia.util.F1Exception;
import com.f1j.data.DataRange;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.handler.Handler;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.JBook;
import com.menu.swing.tools.ColorGrid;
import com.menu.swing.tools.ToolComboBox;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every menu item and tool button, run as the item runs it: its id goes to Designer.onItemAction
 * on the event thread, with a book that holds 1 to 9 in A1:C3 and B2:C3 selected. A window that
 * the item opens is answered here: an option pane's button number {@code option} is pressed, a
 * file chooser takes {@code choose} once (or is cancelled), and any other window is closed. The books
 * are shown, so they are touched only on the event thread.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(300)
class MenuItemsTest {

    /**
     * Because the field is static, one temporary folder serves the whole class; it is used as the
     * user's home and holds the saved books and data files.
     */
    @TempDir
    static Path dir;
    /**
     * The real user.home, which restore puts back so that later test classes see it.
     */
    static String userHome;
    static Designer designer;
    /**
     * Index of the option-pane button that answer presses; an index past the last button presses
     * the last one. Tests that change it set it back to 0, and so does job.
     */
    static int option;
    /**
     * The file that the next chooser approves. answer clears it after one use, so a later chooser
     * in the same item is cancelled.
     */
    static File choose;
    /**
     * frame and book are the active frame and its book, as set by newFrame; the helpers below act
     * on them.
     */
    static BookFrame frame;
    static JBook book;
    /** Set once the event thread hangs: the later calls fail at once rather than wait. */
    static boolean stuck;

    @BeforeAll
    static void start() throws Exception {
        // user.home is redirected before the settings object and main are created, so settings
        // kept in a file are read from and written under the temporary folder.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        Designer.settings = new DesignerSettings(true);
        Designer.main(new String[0]);
        // main builds the window on the event thread, so the test polls for up to 30 seconds until
        // the instance exists and has its first frame.
        long end = System.currentTimeMillis() + 30000;
        while ((Designer.instance == null || Designer.instance.getFrameCount() == 0)
                && System.currentTimeMillis() < end)
            Thread.sleep(100);
        designer = Designer.instance;
        // Started from main, Exit (199) would end the program: here it only closes the window.
        Designer.standalone = false;
    }

    @AfterAll
    static void restore() throws Exception {
        // A run stopped before Exit closes the designer here, asking nothing.
        if (Designer.instance == designer && !stuck)
            on(() -> {
                // Frames are closed from the highest index down, so the indexes still to be
                // visited stay valid if closing a frame removes it from the list.
                for (int i = designer.getFrameCount(); i-- > 0;) {
                    // releaseBook comes before tryClose so the frame closes without the save
                    // question, as in closeFrame.
                    designer.getFrame(i).releaseBook();
                    designer.getFrame(i).tryClose();
                }
                designer.dispose();
            });
        // The real home is put back even if the designer was already gone or the event thread was
        // stuck.
        System.setProperty("user.home", userHome);
    }

    /**
     * Call and Check are like Callable and Runnable but may throw checked exceptions, so
     * event-thread code can call book methods that declare them.
     */
    interface Call<T> {
        T call() throws Exception;
    }

    interface Check {
        void run() throws Exception;
    }

    /** Runs on the event thread, and fails rather than waits for ever on a busy one. */
    @SuppressWarnings("unchecked")
    static <T> T get(Call<T> call) throws Exception {
        // Once the event thread has hung, every later call fails here at once instead of waiting
        // another 20 seconds.
        assertFalse(stuck, "the event thread hangs");
        // result[0] holds the returned value and result[1] anything thrown; done tells the polling
        // loop below that the call has finished.
        Object[] result = new Object[2];
        boolean[] done = new boolean[1];
        // invokeLater is used instead of invokeAndWait so the test thread can give up after 20
        // seconds instead of blocking for ever.
        SwingUtilities.invokeLater(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable t) {
                result[1] = t;
            }
            done[0] = true;
        });
        long end = System.currentTimeMillis() + 20000;
        while (!done[0] && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // stuck is set before the assertion, so the call that times out also makes every later
        // call fail at once.
        stuck = !done[0];
        assertTrue(done[0], "the event thread is busy");
        // A checked exception is rethrown as it is; an Error or any other Throwable is wrapped,
        // because the method declares only Exception.
        if (result[1] instanceof Exception)
            throw (Exception) result[1];
        if (result[1] != null)
            throw new RuntimeException((Throwable) result[1]);
        return (T) result[0];
    }

    static void on(Check check) throws Exception {
        get(() -> {
            check.run();
            return null;
        });
    }

    /**
     * number, text and select are thin wrappers that read or change the book through get, so that
     * every access happens on the event thread.
     */
    static double number(int row, int col) throws Exception {
        return get(() -> book.getNumber(row, col));
    }

    static String text(int row, int col) throws Exception {
        return get(() -> book.getText(row, col));
    }

    static void select(int row1, int col1, int row2, int col2) throws Exception {
        on(() -> book.setSelection(row1, col1, row2, col2));
    }

    /** The windows an item opened (a message's text, "chooser", or the window's class) and what it threw. */
    static class Run {
        /**
         * A Vector, because answer adds to it on the event thread while the test thread reads it
         * afterwards.
         */
        List<String> windows = new Vector<>();
        Throwable thrown;
    }

    static void answer(Window w, Run run) {
        JOptionPane pane = find(w, JOptionPane.class);
        JFileChooser chooser = find(w, JFileChooser.class);
        // An option pane is recorded by its message. With option 2 on a pane of three buttons the
        // third is pressed; with option 5 on the same pane, Math.min still picks the third.
        if (pane != null) {
            run.windows.add(String.valueOf(pane.getMessage()));
            Object[] options = pane.getOptions();
            ((AbstractButton) options[Math.min(option, options.length - 1)]).doClick();
        } else if (chooser != null) {
            run.windows.add("chooser");
            if (choose != null) {
                chooser.setSelectedFile(choose);
                choose = null;
                chooser.approveSelection();
            } else
                chooser.cancelSelection();
        } else {
            run.windows.add(w.getClass().getSimpleName());
            w.dispose();
        }
    }

    static Run item(int item, int index, Component source) throws Exception {
        assertFalse(stuck, "the event thread hangs");
        // Windows already open are remembered, so only dialogs that the item opens are answered;
        // before.add returns false for a window seen before, so each dialog is answered once.
        Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));
        Run run = new Run();
        boolean[] done = new boolean[1];
        SwingUtilities.invokeLater(() -> {
            try {
                // onItemAction gets the item id, an index (used here by the window list and recent
                // files) and the source component (a tool button or a combo box), as the program
                // passes them.
                designer.onItemAction(item, index, source);
            } catch (Throwable t) {
                run.thrown = t;
            }
            done[0] = true;
        });
        long end = System.currentTimeMillis() + 20000;
        // A modal dialog keeps the item's call from returning, but the event thread keeps
        // dispatching, so this loop polls every 20 ms for newly shown dialogs and queues an answer
        // for each one.
        while (!done[0] && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            for (Window w : Window.getWindows())
                // Not waited for: answering may open the next window (a chooser asks before it
                // replaces a file).
                if (w instanceof Dialog && w.isShowing() && before.add(w))
                    SwingUtilities.invokeLater(() -> answer(w, run));
        }
        // A hung item marks the event thread as stuck, so the rest of the run fails quickly.
        stuck = !done[0];
        assertTrue(done[0], "item " + item + " hangs");
        // Let the frame's state refresh that the item scheduled run.
        on(() -> {
        });
        return run;
    }

    /**
     * The item with index 0 and no source, the way most menu items are run.
     */
    static Run item(int item) throws Exception {
        return item(item, 0, null);
    }

    /** Runs an item that must neither open a window nor throw. */
    static void ok(int item) throws Exception {
        Run run = item(item);
        assertNull(run.thrown);
        assertEquals(List.of(), run.windows, "item " + item);
    }

    /** Runs an item that must show one message (an error) and throw nothing. */
    static void fails(int item) throws Exception {
        Run run = item(item);
        assertNull(run.thrown);
        // Only the number of windows is checked, so any message text passes; the item must report
        // its error itself and not throw.
        assertEquals(1, run.windows.size(), "item " + item);
    }

    /** A new frame, the active one, holding 1 to 9 in A1:C3 with B2:C3 selected. */
    static void newFrame() throws Exception {
        // createFrame with no book makes a frame with a new book. r * 3 + c + 1 puts 1 to 9 in
        // A1:C3 row by row, so B2 = 5, C2 = 6, B3 = 8 and C3 = 9.
        on(() -> {
            frame = designer.createFrame((JBook) null);
            book = frame.getJBook();
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 3; c++)
                    book.setNumber(r, c, r * 3 + c + 1);
            // The arguments are zero-based first row, first column, last row, last column, so (1,
            // 1, 2, 2) selects B2:C3.
            book.setSelection(1, 1, 2, 2);
        });
        assertSame(frame, get(designer::getActiveFrame));
    }

    /** Closes the frame without asking to save. */
    static void closeFrame(BookFrame f) throws Exception {
        on(() -> {
            // A frame whose book is already null is left alone, so a frame that an item already
            // closed can be passed here safely twice.
            if (f.book != null) {
                f.releaseBook();
                f.tryClose();
            }
        });
    }

    /**
     * Each check gets a fresh frame; the finally resets option and choose and closes the frame, so
     * a failing check leaves nothing behind for the next one.
     */
    static DynamicTest job(String name, Check check) {
        return DynamicTest.dynamicTest(name, () -> {
            newFrame();
            BookFrame f = frame;
            try {
                check.run();
            } finally {
                option = 0;
                choose = null;
                closeFrame(f);
            }
        });
    }

    /** The format of the selection, B2:C3: a change of format leaves it selected. */
    static CellFormat b2() throws Exception {
        return get(() -> book.getCellFormat());
    }

    static GRObject[] twoObjects() throws Exception {
        return get(() -> {
            // Two objects of type 3 are added, one over 0, 0 to 1, 1 and one over 2, 2 to 3, 3,
            // and both are put into the frame's selection; scheduleUpdate makes the frame refresh
            // its state from that selection.
            GRObject a = book.addObject((short) 3, 0, 0, 1, 1);
            GRObject b = book.addObject((short) 3, 2, 2, 3, 3);
            frame.getSelection().replaceWith(a);
            frame.getSelection().addObject(b);
            frame.scheduleUpdate();
            return new GRObject[] { a, b };
        });
    }

    /** Shows the tool button that a pop-up item drops its menu from. */
    static JToggleButton toolButton() throws Exception {
        // The button sits in a shown frame of its own because the pop-up drops from it; each test
        // disposes that frame in its finally.
        return get(() -> {
            JToggleButton button = new JToggleButton("x");
            JFrame bar = new JFrame();
            bar.add(button);
            bar.pack();
            bar.setVisible(true);
            return button;
        });
    }

    static Run popup(int item, JToggleButton button) throws Exception {
        // The button is selected first, as a real press would leave it; the item must then set
        // frame.popupMenu.
        on(() -> button.setSelected(true));
        Run run = item(item, 0, button);
        assertNull(run.thrown);
        assertNotNull(frame.popupMenu, "item " + item);
        return run;
    }

    @TestFactory
    @Order(1)
    Stream<DynamicTest> bookItemsChangeTheBook() {
        return Stream.of(
            job("216/217 print area", () -> {
                // Print area (216) takes the selection, so the area ends in $B$2:$C$3; 217 clears
                // it back to an empty string.
                ok(216);
                assertTrue(get(book::getPrintArea).endsWith("$B$2:$C$3"), get(book::getPrintArea));
                ok(217);
                assertEquals("", get(book::getPrintArea));
            }),
            job("219/220 print titles", () -> {
                // The selection covers rows 2 and 3 from column A out to column 0x7fff, and 219
                // makes them print titles starting at $A$2.
                select(1, 0, 2, 0x7fff);
                ok(219);
                assertTrue(get(book::getPrintTitles).contains("$A$2:"), get(book::getPrintTitles));
                ok(220);
                assertEquals("", get(book::getPrintTitles));
            }),
            job("226/227/228 cut, copy, paste", () -> {
                // A formula is pasted with its references moved, and the format comes along.
                on(() -> book.setFormula(2, 2, "B2*2"));
                // Bold (387) is applied to B2:C3 before the copy, so the paste below can be
                // checked for the format as well.
                ok(387);
                assertEquals("B2*2", get(() -> book.getFormula(2, 2)), "bold keeps the formula");
                // Copying B2:C3 and pasting at E5 puts B2's 5 into E5 and C3's formula into F6,
                // moved three rows and three columns to E5*2, which gives 10.
                ok(227);
                select(4, 4, 4, 4);
                ok(228);
                assertEquals(5.0, number(4, 4));
                assertEquals("E5*2", get(() -> book.getFormula(5, 5)));
                assertEquals(10.0, number(5, 5));
                assertTrue(get(() -> book.getCellFormat(4, 4, 4, 4)).isFontBold());
                select(1, 1, 2, 2);
                // Cut (226) empties B2; the paste afterwards at A8 still receives 5 from the cut
                // cells.
                ok(226);
                assertEquals("", text(1, 1));
                select(7, 0, 7, 0);
                ok(228);
                assertEquals(5.0, number(7, 0));
            }),
            job("230 grid lines", () -> {
                boolean shown = get(book::isShowGridLines);
                ok(230);
                assertEquals(!shown, get(book::isShowGridLines));
            }),
            job("231 polygon edit mode", () -> {
                // Polygon edit mode (231) switches between 1 and 0 each time it runs.
                ok(231);
                assertEquals(1, (short) get(book::getPolyEditMode));
                ok(231);
                assertEquals(0, (short) get(book::getPolyEditMode));
            }),
            job("232 select the objects", () -> {
                twoObjects();
                // A single cell is selected after the helper runs, so it is item 232 that must
                // select both objects.
                select(0, 0, 0, 0);
                ok(232);
                assertEquals(2, get(book::getSelectedObjectCount));
            }),
            job("234/235 fill down, fill right", () -> {
                // Fill down copies row 2's 5 and 6 into row 3 of B2:C3; once B3 is set to 8, fill
                // right copies it into C3.
                ok(234);
                assertEquals(5.0, number(2, 1));
                assertEquals(6.0, number(2, 2));
                on(() -> book.setNumber(2, 1, 8));
                ok(235);
                assertEquals(8.0, number(2, 2));
            }),
            job("237/238/239 clear all, formats, contents", () -> {
                // Bold is set before each clear so the three can be told apart: 238 drops the
                // format and keeps 5, 239 drops the value and keeps bold, and 237 drops both.
                ok(387);
                assertTrue(b2().isFontBold());
                ok(238);
                assertEquals(5.0, number(1, 1));
                assertFalse(b2().isFontBold());
                ok(387);
                assertTrue(b2().isFontBold());
                ok(239);
                assertEquals("", text(1, 1));
                assertTrue(b2().isFontBold());
                on(() -> book.setNumber(1, 1, 5));
                ok(237);
                assertEquals("", text(1, 1));
                assertFalse(b2().isFontBold());
            }),
            job("237 on a protected sheet", () -> {
                // Protection (291) is on, so clear all must show one error and leave B2 at 5.
                ok(291);
                fails(237);
                assertEquals(5.0, number(1, 1));
            }),
            job("240 with objects selected removes them", () -> {
                // The item removes selected objects until none is selected.
                twoObjects();
                ok(240);
                assertNull(get(() -> frame.getSheet2().getFirstGRObject()));
            }),
            job("241 delete sheet", () -> {
                // A second sheet is inserted and made active. Deleting it shows one question,
                // answered with the first button, and leaves a single sheet.
                on(() -> {
                    book.insertSheets(1, 1);
                    book.setSheet(1);
                });
                assertEquals(1, item(241).windows.size());
                assertEquals(1, (int) get(book::getNumSheets));
            }),
            job("245 sheet tabs", () -> {
                // The sheet tabs item flips whether the tabs are hidden.
                boolean hidden = get(() -> frame.getSheets().isHidden());
                ok(245);
                assertEquals(!hidden, get(() -> frame.getSheets().isHidden()));
            }),
            job("247-251 zoom", () -> {
                // Items 247 to 251 set the view scale to 25, 50, 75, 100 and 200 percent in turn.
                int[] zoom = { 25, 50, 75, 100, 200 };
                for (int i = 0; i < zoom.length; i++) {
                    ok(247 + i);
                    assertEquals(zoom[i], (int) get(book::getViewScale));
                }
            }),
            job("254 insert rows", () -> {
                // Inserting rows at B2:C3 inserts two whole rows, so A2 is empty and its old 4
                // moves down to A4.
                ok(254);
                assertEquals("", text(1, 0));
                assertEquals(4.0, number(3, 0));
            }),
            job("255 insert columns", () -> {
                // Inserting columns at B2:C3 inserts two whole columns, so B1 is empty and B2's
                // old 5 moves right to D2.
                ok(255);
                assertEquals("", text(0, 1));
                assertEquals(5.0, number(1, 3));
            }),
            job("256 insert sheet", () -> {
                ok(256);
                assertEquals(2, (int) get(book::getNumSheets));
            }),
            job("257 page breaks", () -> {
                // C2:D4 adds a break above row 2 and one left of column C; C2 alone removes them.
                select(1, 2, 3, 3);
                ok(257);
                // The first break after index 0 must be row 1 and column 2, that is, above row 2
                // and left of column C.
                assertEquals(1, (int) get(() -> book.getNextRowPageBreak(0)));
                assertEquals(2, (int) get(() -> book.getNextColPageBreak(0)));
                select(1, 2, 1, 2);
                ok(257);
                assertNotEquals(1, (int) get(() -> book.getNextRowPageBreak(0)));
                assertNotEquals(2, (int) get(() -> book.getNextColPageBreak(0)));
            }),
            job("259-274 drawing tools", () -> {
                // Each pair is an item and the line style that its drawing tool leaves in the
                // frame's view state.
                int[][] tools = { { 259, 5 }, { 260, 8 }, { 262, 4 }, { 263, 1 }, { 264, 3 }, { 265, 9 }, { 266, 2 },
                        { 268, 7 }, { 269, 102 }, { 270, 101 }, { 271, 104 }, { 272, 12 }, { 273, 6 } };
                for (int[] tool : tools) {
                    ok(tool[0]);
                    assertEquals(tool[1], (int) get(() -> frame.getViewState().getLineStyle()), "item " + tool[0]);
                }
                // The chosen tool again, or the pointer (274), puts the pointer back.
                ok(273);
                assertEquals(0, (int) get(() -> frame.getViewState().getLineStyle()));
                ok(259);
                ok(274);
                assertEquals(0, (int) get(() -> frame.getViewState().getLineStyle()));
            }),
            job("279/280 hide and show rows, 285/286 columns", () -> {
                // Hiding acts on the selected rows 2 and 3, and later on columns B and C; the show
                // items bring them back.
                ok(279);
                assertTrue(get(() -> book.isRowHidden(1) && book.isRowHidden(2)));
                ok(280);
                assertFalse(get(() -> book.isRowHidden(1)));
                ok(285);
                assertTrue(get(() -> book.isColHidden(1) && book.isColHidden(2)));
                ok(286);
                assertFalse(get(() -> book.isColHidden(2)));
            }),
            job("284 fit column width", () -> {
                // Long text in B2 must make the fit item widen column B beyond the width it had
                // before.
                on(() -> book.setText(1, 1, "a rather long piece of text for one cell"));
                int width = get(() -> book.getColWidth(1));
                ok(284);
                assertTrue(get(() -> book.getColWidth(1)) > width);
            }),
            job("291 protect sheet", () -> {
                // Protect sheet (291) switches protection on, then off again.
                ok(291);
                assertTrue((boolean) get(book::isEnableProtection));
                ok(291);
                assertFalse((boolean) get(book::isEnableProtection));
            }),
            job("294/295 bring to front, send to back", () -> {
                // With only the first object selected, the sheet's first object is the one at the
                // back: after bring to front that is o[1], and after send to back it is o[0]
                // again.
                GRObject[] o = twoObjects();
                on(() -> frame.getSelection().replaceWith(o[0]));
                ok(294);
                assertSame(o[1], get(() -> frame.getSheet2().getFirstGRObject()));
                ok(295);
                assertSame(o[0], get(() -> frame.getSheet2().getFirstGRObject()));
            }),
            job("296/297 group, ungroup", () -> {
                twoObjects();
                // Grouping leaves a single object of type 0 with nothing after it; ungrouping
                // brings back a type-3 object followed by another.
                ok(296);
                GRObject group = get(() -> frame.getSheet2().getFirstGRObject());
                assertEquals(0, group.getType());
                assertNull(group.getNextObject());
                ok(297);
                GRObject first = get(() -> frame.getSheet2().getFirstGRObject());
                assertEquals(3, first.getType());
                assertNotNull(first.getNextObject());
            }),
            job("299 freeze panes", () -> {
                // B2:C3 below and right of the top left cell A1 freezes row 1 and column A; the
                // item again unfreezes them.
                ok(299);
                // The selection starts at B2, below row 1 and right of column A, so one row and
                // one column are frozen.
                assertEquals(1, (int) get(book::getFixedRows));
                assertEquals(1, (int) get(book::getFixedCols));
                ok(299);
                assertEquals(0, (int) get(book::getFixedRows));
                // A selection above the top row can't freeze.
                on(() -> book.setTopRow(5));
                // With the top row scrolled to 5, B2 lies above the visible rows, so 299 must
                // refuse with one error and freeze nothing.
                select(1, 1, 1, 1);
                fails(299);
                assertEquals(0, (int) get(book::getFixedRows));
            }),
            job("301 recalculate", () -> {
                on(() -> {
                    // With recalculation off, setting A1 to 10 after the formula is entered leaves
                    // C5 stale until 301 recalculates it to 20.
                    book.setAutoRecalc(false);
                    book.setFormula(4, 2, "A1*2");
                    book.setNumber(0, 0, 10);
                });
                ok(301);
                assertEquals(20.0, number(4, 2));
            }),
            job("309/310/313 data ranges", () -> {
                // A range at E1 (row 0, column 4) filled from a text file.
                Path numbers = dir.resolve("numbers.txt");
                // Two lines, 1 and 2, with CRLF line ends, which fill E1 and E2.
                Files.write(numbers, "1\r\n2\r\n".getBytes("ISO-8859-1"));
                on(() -> {
                    // A range named Numbers at E1 of sheet 0, a file source of the same name
                    // reading delimited text, and the range registered as that source's listener.
                    DataRange range = book.getDataRangeCollection(0).factory("Numbers", 0, 4);
                    com.f1j.data.source.File source = (com.f1j.data.source.File) book.getDataSourceCollection()
                        .factory("Numbers", DataSourceCollection.kFile);
                    source.setFilePath(numbers.toString());
                    source.setDataHandler(Handler.kDelimitedText);
                    source.registerDataRangeListener(range);
                });
                select(0, 4, 0, 4);
                // 309 fills the range at the selected E1, so E2 gets 2. The file is then rewritten
                // to a single 5 and refreshed by 310, which puts 5 in E1; 313 removes the range,
                // so none is found at E1.
                ok(309);
                assertEquals(2.0, number(1, 4));
                Files.write(numbers, "5\r\n".getBytes("ISO-8859-1"));
                ok(310);
                assertEquals(5.0, number(0, 4));
                ok(313);
                assertNull(get(() -> book.getDataRangeCollection(0).find(0, 4)));
            }),
            job("316/317/318 outline rows", () -> {
                // 316 run twice raises rows 2 and 3 to outline level 2, 317 lowers them to 1, and
                // 318 lowers them to 0.
                select(1, 0, 2, 0x7fff);
                ok(316);
                assertEquals(1, (int) get(() -> book.getRowOutlineLevel(1)));
                ok(316);
                assertEquals(2, (int) get(() -> book.getRowOutlineLevel(2)));
                ok(317);
                assertEquals(1, (int) get(() -> book.getRowOutlineLevel(2)));
                ok(318);
                assertEquals(0, (int) get(() -> book.getRowOutlineLevel(1)));
            }),
            job("383/384 sort", () -> {
                // B2:C3 holds the rows 5, 6 and 8, 9. Item 384 puts the 8, 9 row first, so B2 is 8
                // and C3 is 6; 383 puts 5 back into B2.
                ok(384);
                assertEquals(8.0, number(1, 1));
                assertEquals(6.0, number(2, 2));
                ok(383);
                assertEquals(5.0, number(1, 1));
                // Two ranges can't be sorted.
                on(() -> book.setSelection("B2:C3,E5"));
                // With two areas selected the sort must show one error and leave B2 at 5.
                fails(384);
                assertEquals(5.0, number(1, 1));
            }),
            job("385/386 font and size boxes", () -> {
                // A combo box with item id 385 is the source; the item reads the text in the box's
                // editor and applies it to B2:C3.
                ToolComboBox box = get(() -> new ToolComboBox(null, 385, ""));
                on(() -> box.getEditor().setItem("Courier New"));
                assertNull(item(385, 0, box).thrown);
                assertEquals("Courier New", b2().getFontName());
                on(() -> box.getEditor().setItem("14"));
                item(386, 0, box);
                assertEquals(14.0, b2().getFontSizeInPoints());
                // Sizes past 409 points are left alone.
                on(() -> box.getEditor().setItem("500"));
                item(386, 0, box);
                assertEquals(14.0, b2().getFontSizeInPoints());
            }),
            job("387/388/389 bold, italic, underline", () -> {
                ok(387);
                assertTrue(b2().isFontBold());
                ok(388);
                assertTrue(b2().isFontItalic());
                ok(389);
                assertTrue(b2().isFontUnderline());
                ok(387);
                assertFalse(b2().isFontBold());
            }),
            job("392/393/394 align", () -> {
                for (int i = 1; i <= 3; i++) {
                    ok(391 + i);
                    assertEquals(i, b2().getHorizontalAlignment());
                }
                ok(394);
                assertEquals(0, b2().getHorizontalAlignment());
            }),
            job("395 merge", () -> {
                // Merging cells that hold data asks first; No leaves them.
                option = 1;
                // Option 1 presses the pane's second button, No, so the cells stay unmerged;
                // option 0 then accepts the merge.
                assertEquals(1, item(395).windows.size());
                assertFalse(b2().isMergeCells());
                option = 0;
                item(395);
                assertTrue(b2().isMergeCells());
            }),
            job("398 euro format", () -> {
                ok(398);
                // B2's 5 must be shown with a leading euro sign, U+20AC.
                assertTrue(get(() -> book.getFormattedText(1, 1)).startsWith("\u20ac"));
            }),
            job("390/391 color pop-ups", () -> {
                JToggleButton button = toolButton();
                try {
                    // Each colour pop-up holds a ColorGrid; picking grid cell 3 for the font and
                    // cell 5 for the fill must write that grid's RGB into the selection's font
                    // colour and pattern foreground.
                    popup(390, button);
                    ColorGrid font = find(frame.popupMenu, ColorGrid.class);
                    on(() -> font.select(3, true));
                    assertEquals((int) get(font::getSelectedRgb), b2().getFontColor());
                    popup(391, button);
                    ColorGrid fill = find(frame.popupMenu, ColorGrid.class);
                    on(() -> fill.select(5, true));
                    assertEquals((int) get(fill::getSelectedRgb), b2().getPatternFG());
                } finally {
                    on(() -> SwingUtilities.getWindowAncestor(button).dispose());
                }
            }),
            job("396/397/399/400/401 number format pop-ups", () -> {
                JToggleButton button = toolButton();
                try {
                    for (int item : new int[] { 396, 397, 399, 400, 401 }) {
                        popup(item, button);
                        // The first entry of each number-format pop-up is clicked, and its text
                        // must become the selection's value format; the menu is hidden afterwards
                        // so the next item can open its own.
                        JMenuItem first = (JMenuItem) frame.popupMenu.getComponent(0);
                        on(() -> {
                            first.doClick();
                            frame.popupMenu.setVisible(false);
                        });
                        assertEquals(first.getText(), b2().getValueFormat(), "item " + item);
                    }
                } finally {
                    on(() -> SwingUtilities.getWindowAncestor(button).dispose());
                }
            }));
    }

    @Test
    @Order(4)
    void helpShowsOneWindow() throws Exception {
        // Help (208) shows the help set in a window of its own, which closing only hides: the
        // item again shows the same window.
        Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));
        ok(208);
        // The help window is the showing window that was not open before the item ran.
        Window help = get(() -> Arrays.stream(Window.getWindows())
            .filter(w -> w.isShowing() && !before.contains(w)).findFirst().orElse(null));
        assertNotNull(help);
        assertEquals("javax.help.JHelp", ((JFrame) help).getContentPane().getComponent(0).getClass().getName());
        // WINDOW_CLOSING is dispatched as the close button sends it; the window must then be
        // hidden but kept, so 208 can show the same one again.
        on(() -> help.dispatchEvent(new WindowEvent(help, WindowEvent.WINDOW_CLOSING)));
        assertFalse(get(help::isShowing));
        ok(208);
        assertTrue(get(help::isShowing));
        on(help::dispose);
    }

    static int frames() throws Exception {
        return get(designer::getFrameCount);
    }

    @Test
    @Order(5)
    void newWindowsAndTheWindowList() throws Exception {
        // The frame count is taken after newFrame, so the counts below are relative to it.
        newFrame();
        BookFrame first = frame;
        int count = frames();
        // New (196): an empty book in a frame of its own.
        ok(196);
        assertEquals(count + 1, frames());
        assertEquals("", get(() -> designer.getActiveFrame().getJBook().getText(1, 1)));
        // New window (321) on the same book: a value set in one frame is read in the other.
        on(() -> first.setSelected(true));
        // first is selected before 321, so the new window opens on first's book and both frames
        // read the same cells.
        ok(321);
        assertEquals(count + 2, frames());
        BookFrame second = get(designer::getActiveFrame);
        assertNotEquals(first, second);
        on(() -> second.getJBook().setNumber(0, 0, 42));
        assertEquals(42.0, number(0, 0));

        // The window list counts from the oldest frame: slot count - 1 is the newest.
        ok(326, 0);
        // Index 0 selects the newest frame, at count - 1, and index count - 1 selects the oldest,
        // at 0.
        assertSame(designer.getFrame(frames() - 1), get(designer::getActiveFrame));
        ok(326, frames() - 1);
        assertSame(designer.getFrame(0), get(designer::getActiveFrame));

        // The desktop size is read before the layout items, because each of them sizes the frames
        // as a share of it.
        Dimension desk = get(designer.desktop::getSize);
        // Cascade (322): each frame 85% by 75% of the desktop, each one further down.
        ok(322);
        Rectangle a = get(designer.getFrame(0)::getBounds), b = get(designer.getFrame(1)::getBounds);
        // Integer division as in the layout: a desktop 1000 by 600 gives frames 850 by 450.
        assertEquals(desk.width * 85 / 100, a.width);
        assertEquals(desk.height * 75 / 100, a.height);
        assertTrue(b.y > a.y);
        // Side by side (324) and one above the other (325): strips of the desktop.
        int n = frames();
        // For n frames each strip is desk.width / n wide or desk.height / n high; with 3 frames
        // across 900 pixels, each frame is 300 wide.
        ok(324);
        assertEquals(desk.height, (int) get(() -> designer.getFrame(0).getHeight()));
        assertEquals(desk.width / n, (int) get(() -> designer.getFrame(1).getWidth()));
        ok(325);
        assertEquals(desk.width, (int) get(() -> designer.getFrame(0).getWidth()));
        assertEquals(desk.height / n, (int) get(() -> designer.getFrame(1).getHeight()));
        // Tile (323): a grid, no two frames overlapping.
        ok(323);
        // Each pair of frames is compared once, with i before j.
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++)
                assertFalse(get(designer.getFrame(i)::getBounds).intersects(get(designer.getFrame(j)::getBounds)));
        // The three frames this test opened are closed so later tests start from the frames they
        // expect.
        closeFrame(second);
        closeFrame(get(designer::getActiveFrame));
        closeFrame(first);
    }

    /**
     * Like ok(int), but passes an index, as the window list and recent files items need.
     */
    static void ok(int item, int index) throws Exception {
        Run run = item(item, index, null);
        assertNull(run.thrown);
        assertEquals(List.of(), run.windows, "item " + item);
    }

    @Test
    @Order(6)
    void undoAndRedo() throws Exception {
        newFrame();
        // Clear all (237) empties B2, undo (224) brings back its 5, and redo (225) empties it
        // again.
        ok(237);
        assertEquals("", text(1, 1));
        ok(224);
        assertEquals(5.0, number(1, 1));
        ok(225);
        assertEquals("", text(1, 1));
        closeFrame(frame);
    }

    /** Types an entry into a cell as the keys reach the book, Enter ending it. */
    static void type(int row, int col, String entry) throws Exception {
        // The first character arrives as a KEY_TYPED event; the rest is put straight into the
        // focused field, and an Enter press ends the entry.
        on(() -> {
            book.setActiveCell(row, col);
            book.dispatchEvent(new KeyEvent(book, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, entry.charAt(0)));
            book.getSSController().getFocusedField().replaceSelection(entry.substring(1));
            book.dispatchEvent(new KeyEvent(book, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
    }

    @Test
    @Order(6)
    void typedTextAndFormulasUndoAndRedo() throws Exception {
        newFrame();
        // abc replaces C2's 6 and =1+1 goes into D2. Two undos take back the formula and then the
        // text, bringing back the 6; two redos restore both, and the formula reads back without
        // its equals sign.
        type(1, 2, "abc");
        type(1, 3, "=1+1");
        ok(224);
        assertEquals("", text(1, 3));
        ok(224);
        assertEquals(6.0, number(1, 2));
        ok(225);
        ok(225);
        assertEquals("abc", text(1, 2));
        assertEquals("1+1", get(() -> book.getFormula(1, 3)));
        closeFrame(frame);
    }

    @Test
    @Order(7)
    void saveOpenAndRecentFiles() throws Exception {
        // Books are saved inside the temporary folder, so nothing outside it is written.
        File file = dir.resolve("book.xls").toFile();
        newFrame();
        BookFrame saved = frame;
        // Save (212) of a book never saved asks for a file; cancelled, nothing is written.
        Run run = item(212);
        // choose is null at this point, so the chooser is cancelled and no file is written.
        assertEquals(List.of("chooser"), run.windows);
        assertFalse(file.exists());
        // Save as (213) writes the chosen file in the chosen format, which the chooser starts on.
        on(() -> saved.fileFormat = 11);
        // fileFormat is set to 11 before the chooser opens, because the chooser starts on the
        // frame's format.
        choose = file;
        assertEquals(List.of("chooser"), item(213).windows);
        assertTrue(file.length() > 0);
        assertEquals(file.getPath(), Designer.settings.recentFiles[0]);
        // Now Save writes without asking.
        file.delete();
        // The file was deleted just before, so its existence now shows that this Save wrote it
        // again without asking.
        ok(212);
        assertTrue(file.exists());

        // Save as under the name of a book open in another frame is refused (after the chooser
        // asked to replace the file), and asks again.
        newFrame();
        // other is a second frame whose book is still unsaved.
        BookFrame other = frame;
        choose = file;
        run = item(213);
        // Four windows: the chooser, its question about replacing the file, the refusal, and the
        // chooser again, which is cancelled because choose has already been used.
        assertEquals(4, run.windows.size(), run.windows.toString());
        assertEquals("chooser", run.windows.get(0));
        assertEquals("chooser", run.windows.get(3));
        assertNotEquals(file.getPath(), get(() -> other.getBookName()));
        // Saved under a name of its own, it comes first in the recent files.
        File second = dir.resolve("other.xls").toFile();
        on(() -> other.fileFormat = 11);
        choose = second;
        assertEquals(List.of("chooser"), item(213).windows);
        // The newest save comes first in the recent files list.
        assertArrayEquals(new String[] { second.getPath(), file.getPath() }, Designer.settings.recentFiles);
        closeFrame(other);

        // A recent file (198) that is open comes to the front, and first in the list; none is
        // read twice.
        frame = saved;
        // frame is set back to saved before this line so the helpers act on it; New (196) opens a
        // frame so that saved is no longer the active one.
        ok(196);
        int count = frames();
        // Index 1 is the older entry, file. It is already open in saved, so no frame is added,
        // saved comes to the front and file moves to the top of the list.
        ok(198, 1);
        assertEquals(count, frames());
        assertSame(saved, get(designer::getActiveFrame));
        assertArrayEquals(new String[] { file.getPath(), second.getPath() }, Designer.settings.recentFiles);

        // Open (197) reads the chosen file into a new frame.
        closeFrame(saved);
        // saved is closed first, so Open must read the file into a new frame.
        choose = file;
        assertEquals(List.of("chooser"), item(197).windows);
        BookFrame opened = get(designer::getActiveFrame);
        // B2 held 5 when the book was saved, so the reopened book has 5 there.
        assertEquals(5.0, (double) get(() -> opened.getJBook().getNumber(1, 1)));
        assertEquals(file.getPath(), Designer.settings.recentFiles[0]);
        closeFrame(opened);

        // A recent file that is gone gives an error and leaves the list.
        file.delete();
        count = frames();
        // file was deleted above, and index 0 still names it; opening it shows one error, adds no
        // frame, and removes it from the list, leaving only second.
        run = item(198, 0, null);
        assertEquals(1, run.windows.size());
        assertEquals(count, frames());
        assertArrayEquals(new String[] { second.getPath() }, Designer.settings.recentFiles);
        closeFrame(get(designer::getActiveFrame));
    }

    @Test
    @Order(8)
    void closeAsksToSave() throws Exception {
        newFrame();
        int count = frames();
        // The book changed: Cancel keeps the frame, No closes it unsaved.
        option = 2;
        // Option 2 presses the third button, Cancel, which keeps the frame; option 1 presses No,
        // which closes it unsaved.
        assertEquals(1, item(211).windows.size());
        assertEquals(count, frames());
        option = 1;
        assertEquals(1, item(211).windows.size());
        assertEquals(count - 1, frames());
        option = 0;
    }

    @Test
    @Order(9)
    void toolBarsAndExitKeepTheSettings() throws Exception {
        // Each tool bar item is run twice so each bar ends as it began; 203 once more then hides
        // the format bar.
        for (int bar = 202; bar <= 204; bar++) {
            ok(bar);
            ok(bar);
        }
        ok(203);
        assertFalse(Designer.settings.toolbarFormatVisible);
        // What the options dialog applies; a folder that isn't there is refused.
        on(() -> {
            // These calls are made directly, as the options dialog makes them; endUpdate(2) is
            // what leaves recentFileMaxCount at 2 when the settings are read back below.
            designer.setUndoLimit(7);
            Designer.settings.endUpdate(2);
            designer.setDefaultPath(dir.toString());
        });
        // A folder that does not exist must be refused with an F1Exception.
        assertThrows(F1Exception.class, () -> designer.setDefaultPath(dir.resolve("gone").toString()));
        newFrame();
        // The designer's bounds are read before Exit so they can be compared with what the saved
        // settings hold.
        Rectangle bounds = get(designer::getBounds);
        // Exit (199) closes every frame, asking for the changed book, and saves the settings.
        option = 1;
        // The new frame's book was changed, so Exit asks once; option 1 answers No, and the frame
        // closes unsaved.
        Run run = item(199);
        option = 0;
        assertNull(run.thrown);
        assertEquals(1, run.windows.size(), run.windows.toString());
        assertNull(Designer.instance);
        assertFalse(designer.isDisplayable());
        // A new settings object that uses the file reads back what Exit wrote under the temporary
        // user.home.
        DesignerSettings next = new DesignerSettings(true);
        next.loadSettings();
        assertFalse(next.toolbarFormatVisible);
        assertTrue(next.toolbarStandardVisible);
        assertEquals(7, next.undoLimit);
        assertEquals(2, next.recentFileMaxCount);
        assertEquals(dir.toString(), next.defaultFileLocation);
        assertEquals(bounds.getSize(), next.designerBounds.getSize());
    }
}
