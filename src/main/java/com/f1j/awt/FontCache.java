/*
 * Keeps up to 16 font and metrics pairs in most-recently-used order, so repeated lookups of the
 * same name, size and style skip creating a new Font and FontMetrics.
 */
package com.f1j.awt;

import com.elrevia.util.Obj;

import java.awt.Font;
import java.awt.Toolkit;

public class FontCache extends Obj {
    FontEntry[] fonts = new FontEntry[16];

    int firstIndex = -1;

    int count;

    public FontCache() {
    }

    public FontEntry getFontEntry(String name, int size, boolean bold, boolean italic) {
        FontEntry entry;
        int i;

        // A hit shifts the entries ahead of it down one slot and moves to index 0. name must be
        // non-null once any entry exists, since name.equals is called on it.
        for (i = 0; i < count; ++i) {
            entry = fonts[i];

            if ((size == entry.size) && (bold == entry.bold) && (italic == entry.italic) && name.equals(entry.name)) {
                // move the hit to the front
                while (i-- > 0) {
                    fonts[i + 1] = fonts[i];
                }

                fonts[0] = entry;
                return (entry);
            }
        }

        if (count < fonts.length) {
            entry = new FontEntry();
            ++count;
        } else {
            // When the cache is full, the last entry object is reused and rewritten in place, so a
            // FontEntry returned earlier changes along with it.
            entry = fonts[count - 1]; // get least recently used
        }

        for (i = count - 1; i > 0; --i) {
            fonts[i] = fonts[i - 1];
        }

        fonts[0] = entry;

        entry.name = name;
        entry.size = size;
        entry.bold = bold;
        entry.italic = italic;

        int style = 0;

        if (bold) {
            style |= Font.BOLD;
        }

        if (italic) {
            style |= Font.ITALIC;
        }

        entry.font = new Font(name, style, size);
        entry.metrics = Toolkit.getDefaultToolkit().getFontMetrics(entry.font);

        return (entry);
    }
}
