package com.f1j.swing.designer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesignerSettingsTest {

    @Test
    void settingsAndRecentFilesAreKeptBetweenStarts(@TempDir Path home) throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            File a = Files.createFile(home.resolve("a.vts")).toFile();
            File b = Files.createFile(home.resolve("b.vts")).toFile();
            DesignerSettings settings = new DesignerSettings(true);
            settings.undoLimit = 7;
            settings.maximizeChildren = false;
            settings.toolbarDrawingVisible = false;
            settings.updateRecentFile(a.getPath(), true);
            settings.updateRecentFile(b.getPath(), true);
            // Opening a file again moves it to the front.
            settings.updateRecentFile(a.getPath(), true);
            settings.designerBounds.setBounds(10, 20, 300, 200);
            settings.saveSettings();

            DesignerSettings next = new DesignerSettings(true);
            next.loadSettings();
            assertEquals(7, next.undoLimit);
            assertFalse(next.maximizeChildren);
            assertFalse(next.toolbarDrawingVisible);
            assertArrayEquals(new String[] { a.getPath(), b.getPath() }, next.recentFiles);
            assertEquals(300, next.designerBounds.width);
            assertEquals(200, next.designerBounds.height);

            // A file that is gone no longer comes back.
            b.delete();
            next.updateRecentFile(b.getPath(), true);
            assertArrayEquals(new String[] { a.getPath() }, next.recentFiles);
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
