package com.f1j.swing.designer;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class DesignerTest {

    @Test
    @Timeout(60)
    void startsWithAnEmptyBook() throws Exception {
        // Settings kept in no file, so that closing writes nothing under the user's home.
        Designer.settings = new DesignerSettings(false);
        Designer.main(new String[0]);
        // The window is made on the event thread; its frames come from a run() queued by its
        // first paint.
        long end = System.currentTimeMillis() + 30000;
        while ((Designer.instance == null || Designer.instance.getFrameCount() == 0)
                && System.currentTimeMillis() < end)
            Thread.sleep(100);
        Designer designer = Designer.instance;
        assertNotNull(designer);
        boolean[] shown = new boolean[3];
        SwingUtilities.invokeAndWait(() -> {
            shown[0] = designer.isShowing();
            shown[1] = designer.getActiveFrame().getJBook().isShowing();
            shown[2] = designer.getJMenuBar() != null;
            // Closed as Exit closes it, but without ending the test's JVM.
            Designer.standalone = false;
            designer.dispose();
        });
        assertTrue(shown[0] && shown[1] && shown[2]);
        assertNull(Designer.instance);
    }
}
