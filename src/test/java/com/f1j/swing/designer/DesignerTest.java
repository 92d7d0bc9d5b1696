package com.f1j.swing.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesignerTest {

    @Test
    void startsWithABookThenSavesOpensAndAddsFrames(@TempDir Path dir) throws Exception {
        Designer.main(new String[0]);
        // The window is made on the event thread; its frames come from a run() queued by its
        // first paint.
        long end = System.currentTimeMillis() + 30000;
        while ((Designer.instance == null || Designer.instance.getFrameCount() == 0)
                && System.currentTimeMillis() < end)
            Thread.sleep(100);
        Designer designer = Designer.instance;
        assertNotNull(designer);
        assertTrue(designer.isShowing());
        assertEquals(1, designer.getFrameCount());
        assertNotNull(designer.getFrame(0).getJBook());
        assertNotNull(designer.getJMenuBar());

        // The Save item (212) of a book that has a file name and a format writes it without asking.
        File saved = dir.resolve("saved.xls").toFile();
        boolean[] done = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                BookFrame frame = designer.getFrame(0);
                frame.getJBook().setNumber(0, 0, 5);
                frame.getJBook().setText(1, 0, "hello");
                frame.getBook().setName(saved.getPath());
                frame.fileFormat = 11;
                frame.savesAsText = true;
                done[0] = frame.onItemAction(212, 0, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(done[0]);
        assertTrue(saved.length() > 0);

        // What Open does with the chosen file: a new frame with the book read back, first in
        // the recent files.
        File copy = dir.resolve("copy.xls").toFile();
        Files.copy(saved.toPath(), copy.toPath());
        SwingUtilities.invokeAndWait(() -> done[0] = designer.openFile(copy.getPath()));
        assertTrue(done[0]);
        assertEquals(2, designer.getFrameCount());
        double[] a1 = new double[1];
        String[] a2 = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                a1[0] = designer.getFrame(0).getJBook().getNumber(0, 0);
                a2[0] = designer.getFrame(0).getJBook().getText(1, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals(5.0, a1[0]);
        assertEquals("hello", a2[0]);
        assertEquals(copy.getPath(), Designer.settings.recentFiles[0]);

        // What the New item calls.
        SwingUtilities.invokeAndWait(() -> designer.onItemAction(196, 0, null));
        assertEquals(3, designer.getFrameCount());
    }
}
