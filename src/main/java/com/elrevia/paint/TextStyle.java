package com.elrevia.paint;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.Obj;

/**
 * Encapsulates a collection of attributes describing the style of spans of text characters.
 */
public class TextStyle extends Obj {

    /**
     * endUpdate and the offset updates rely on runs being in increasing offset order. Each font
     * covers from its offset up to the next run's offset. Null and an empty array both mean no
     * runs, but isSameAs treats them as different.
     */
    private FontRun runs[];
    /**
     * Used wherever a null font is passed in.
     */
    public static Font2 defaultFont = new Font2("SansSerif", 200, false, false);

    public TextStyle() {
    }

    public TextStyle(FontRun initialRuns[]) {
        runs = initialRuns;
    }

    public void append2(Font2 font, int i) {
        insertRun(size(), font, i);
    }

    /**
     * Merge adjacent runs with equal fonts into one.
     */
    public void mergeDuplicates() {
        // Walking from the end keeps the indices still to be checked valid after removeRun shrinks
        // the array.
        for (int i = runs.length - 1; i > 0; i--) {
            if (runs[i].font.equals(runs[i - 1].font)) {
                removeRun(i);
            }
        }
    }

    public void clear() {
        if (runs != null) {
            for (int i = 0; i < runs.length; i++) {
                runs[i].font = null;
                runs[i] = null;
            }
            runs = null;
        }
    }

    public void copyFrom(TextStyle other) {
        // Font objects are shared with other, not copied. Existing FontRun objects are reused when
        // the lengths match.
        if (other.runs != null) {
            if (runs == null || runs.length != other.runs.length) {
                runs = new FontRun[other.runs.length];
            }
            for (int i = 0; i < runs.length; i++) {
                if (runs[i] == null)
                    runs[i] = new FontRun();
                runs[i].font = other.runs[i].font;
                runs[i].offset = other.runs[i].offset;
            }

        } else {
            runs = null;
        }
    }

    private void removeRun(int i) {
        runs[i].font = null;
        runs[i] = null;
        FontRun newRuns[] = new FontRun[runs.length - 1];
        if (i > 0)
            System.arraycopy(runs, 0, newRuns, 0, i);
        i++;
        if (i < runs.length)
            System.arraycopy(runs, i, newRuns, i - 1, runs.length - i);
        runs = newRuns;
    }

    /**
     * Returns true if the specified TextStyle is equivalent to this one.
     */
    public boolean isSameAs(TextStyle other) {
        if (other == null) {
            return false;
        }
        if (runs == null) {
            if (other.runs != null) {
                return false;
            }
            return true;
        }
        if (other.runs == null) {
            return false;
        }
        if (runs.length != other.runs.length) {
            return false;
        }
        for (int i = 0; i < runs.length; i++) {
            if (!runs[i].matches(other.runs[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * A null argument gives false; an object that is not a TextStyle throws ClassCastException.
     */
    public boolean equals(Obj obj) {
        return isSameAs((TextStyle) obj);
    }

    public boolean equals(Obj obj, CopyInfo copyinfo) {
        return isSameAs((TextStyle) obj);
    }

    /**
     * On equality this adopts the caller's instance, so later checks can succeed on identity
     * alone. A null font only passes when the stored font is also null.
     */
    private boolean mergeFontAt(int i, Font2 font) {
        if (runs[i].font == font)
            return true;
        boolean same = font.equals(runs[i].font);
        if (same)
            runs[i].font = font;
        return same;
    }

    /**
     * Returns the index of the run containing the given character offset.
     */
    public int endUpdate(int i) {
        // Returns the last run whose offset is at or before i, or -1 when i precedes the first
        // run; runs must not be null. With offsets 0, 5, 9: i 4 gives 0, i 5 gives 1, i 20 gives
        // 2.
        for (int j = 0; j < runs.length; j++) {
            if (runs[j].offset > i) {
                return j - 1;
            }
        }
        return runs.length - 1;
    }

    /**
     * Returns the number of font runs in this TextStyle.
     */
    public int size() {
        if (runs == null)
            return 0;
        else
            return runs.length;
    }

    /**
     * Get the font at the given run index.
     */
    public Font2 getFont(int i) {
        return runs[i].font;
    }

    /**
     * Returns the offset on which the specified run index begins.
     */
    public int getOffset(int i) {
        return runs[i].offset;
    }

    /**
     * Moves the runs following the given offset to the right by the given number of characters.
     */
    public boolean shiftOffsets(int i, int j) {
        // The run containing i simply grows. Example: offsets 0 and 5 shifted at 2 by 3 become 0
        // and 8.
        if (size() <= 1 || j < 1) {
            return false;
        }
        int k = endUpdate(i);
        for (int l = k + 1; l < size(); l++) {
            runs[l].offset += j;
        }

        return true;
    }

    /**
     * The index may range from 0 to size(); null runs count as none.
     */
    private void insertRun(int i, Font2 font, int j) {
        FontRun newRuns[] = new FontRun[size() + 1];
        if (i > 0)
            System.arraycopy(runs, 0, newRuns, 0, i);
        newRuns[i] = new FontRun();
        newRuns[i].font = font;
        newRuns[i].offset = j;
        i++;
        if (i < newRuns.length)
            System.arraycopy(runs, i - 1, newRuns, i, newRuns.length - i);
        runs = newRuns;
    }

    /**
     * Returns true if there are no runs in this TextStyle.
     */
    public boolean isEmpty() {
        if (runs == null || runs.length < 1)
            return true;
        else
            return false;
    }

    /**
     * Removes the given number of characters starting at the given offset.
     */
    public boolean removeRange(int i, int j) {
        if (size() <= 1 || j < 1) {
            return false;
        }
        int k = endUpdate(i);
        int l = endUpdate(i + j);
        for (int i1 = l + 1; i1 < size(); i1++) {
            runs[i1].offset -= j;
        }

        if (k != l) {
            runs[l].offset = i;
            if (runs[l].offset <= runs[k].offset) {
                k--;
            }
            for (int j1 = l - 1; j1 > k; j1--) {
                removeRun(j1);
            }

        }
        return true;
    }

    /**
     * Directly sets the font of the specified run index.
     */
    public void setFont(int i, Font2 font) {
        runs[i].font = font;
    }

    /**
     * Sets the font of the single character at i and drops runs starting at or past j. shift moves
     * later runs right by one for an inserted character. The first run must start at or before i.
     * Example with limit 10: [(A,0)] given B at 3 becomes [(A,0),(B,3),(A,4)].
     */
    private boolean applyFontAt(Font2 font, int i, int j, boolean shift) {
        if (font == null) {
            font = defaultFont;
        }
        if (runs == null || runs.length == 0) {
            runs = new FontRun[1];
            runs[0] = new FontRun();
            runs[0].font = font;
            runs[0].offset = 0;
            return true;
        }
        int k = endUpdate(i);
        Font2 previousFont = getFont(k);
        if (mergeFontAt(k, font)) {
            if (shift) {
                for (int l = k + 1; l < runs.length; l++) {
                    runs[l].offset++;
                }

            }
            return false;
        }
        if (runs[k].offset != i) {
            k++;
            insertRun(k, font, i);
        } else {
            runs[k].font = font;
        }
        if (shift) {
            for (int i1 = endUpdate(i) + 1; i1 < runs.length; i1++) {
                runs[i1].offset++;
            }

        }
        k++;
        int j1 = i + 1;
        // Restores the previous font from i+1 unless a run already begins there.
        if (k >= runs.length - 1 || runs[k].offset != j1) {
            insertRun(k, previousFont, j1);
        }
        for (int k1 = runs.length - 1; k1 > 0; k1--) {
            if (runs[k1].font.equals(runs[k1 - 1].font) || runs[k1].offset >= j) {
                removeRun(k1);
            }
        }

        return true;
    }

    /**
     * Applies the specified font to the characters within the specified range.
     */
    public boolean applyFont(Font2 font, int i, int j, int k) {
        return applyFont(font, i, j, k, false);
    }

    /**
     * Applies the specified font to the characters within the specified range.
     */
    public boolean applyFont(Font2 font, int i, int j, int k, boolean shift) {
        boolean changed = false;
        // Covers characters i through i+j-1, passing k as the limit. A count of zero or less
        // changes nothing and returns false.
        for (int l = i; l < i + j; l++) {
            if (applyFontAt(font, l, k, shift)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Set this style to the same uniform font throughout.
     */
    public boolean setUniformFont(Font2 font) {
        if (font == null) {
            font = defaultFont;
        }
        // Already a single run of an equal font from offset 0, so nothing changes.
        if (runs != null && runs.length == 1 && runs[0].offset == 0 && mergeFontAt(0, font)) {
            return false;
        }
        if (runs == null || runs.length == 0) {
            runs = new FontRun[1];
            runs[0] = new FontRun();
        } else {
            for (int i = runs.length - 1; i > 0; i--) {
                removeRun(i);
            }

        }
        runs[0].font = font;
        runs[0].offset = 0;
        return true;
    }

    /**
     * Replace the text style with the arrays of fonts and offsets specified, but only if needed.
     */
    public boolean setRuns(Font2 fonts[], int offsets[]) {
        // offsets must be at least as long as fonts. A length change rebuilds every run; otherwise
        // only the differing entries are replaced.
        if (runs == null || fonts.length != runs.length) {
            clear();
            runs = new FontRun[fonts.length];
            for (int i = 0; i < runs.length; i++) {
                runs[i] = new FontRun();
                runs[i].font = fonts[i];
                runs[i].offset = offsets[i];
            }

            return true;
        }
        boolean changed = false;
        for (int j = 0; j < fonts.length; j++) {
            if (!mergeFontAt(j, fonts[j]) || runs[j].offset != offsets[j]) {
                runs[j].font = fonts[j];
                runs[j].offset = offsets[j];
                changed = true;
            }
        }

        return changed;
    }

    /* The names that callers give the members above. */

    public int getRunCount() {
        return size();
    }

    public int getFontCount() {
        return size();
    }

    public int findRun(int i) {
        return endUpdate(i);
    }

    public boolean setRunFont(Font2 font, int i, int j, int k) {
        return applyFont(font, i, j, k);
    }

    public boolean setBaseFont(Font2 font) {
        return setUniformFont(font);
    }

    public boolean insertRange(int i, int j) {
        return shiftOffsets(i, j);
    }

    public Font2 getRunFont(int i) {
        return getFont(i);
    }

    public int getRunIndex(int i) {
        return endUpdate(i);
    }

    public String toString() {
        return super.toString();
    }
}
