/*
 * Styled text editor built on a text area. The widget holds the plain string and a single AWT
 * font, while a TextStyle holds per-character font runs that are kept in step with edits. insert
 * and remove rewrite the string and then shift the runs by the same range, and the setFont methods
 * restyle the selection one character at a time. Font sizes are converted from twips to pixels
 * using the screen resolution and a zoom percentage, which also scales the preferred size and the
 * Canvas from getDC.
 */
package com.f1j.awt;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.TextStyle;
import com.quavivan.ui.TextEditor;
import com.elrevia.util.LocaleUtil;

import java.awt.Dimension;
import java.awt.Font;

public class RichTextArea extends TextArea implements TextEditor {
    private transient Adapter adapter;

    private transient Dimension preferredSize;

    private transient TextStyle runs = new TextStyle();

    /**
     * Starts at -79, so the constructor's setHorzAlign(1) counts as a change.
     */
    private transient int horzAlign = -79;

    /**
     * Zoom in percent; 100 means unscaled.
     */
    private transient int scale = 100;

    private transient int topMargin = -79;

    private transient Bounds borderMargin = new Bounds(0, 0, 0, 0);

    private transient Font2 inputFont = TextStyle.defaultFont;

    /**
     * Read from the toolkit on the first font creation, then reused.
     */
    private transient int screenResolution = -1;

    public static final long serialVersionUID = 1L;

    public RichTextArea(com.grid.mvc.Adapter parent, int propertyId) {
        // The adapter must be this package's Adapter, and its colors are initialised before any
        // getColor call.
        adapter = (Adapter) parent;
        adapter.initColors();

        int intl = parent.getUILocale();
        // Default font for the UI locale at 200 twips with colour index 0. applyFont also makes it
        // the base font of the runs.
        Font2 font = new Font2(LocaleUtil.factory.getDefaultFontName(intl), 200, false, false);
        font.color = 0;

        this.setFont(createFont(font));
        applyFont(font);
        setHorzAlign(1);
        this.setForeground(adapter.getColor(0));
        this.setBackground(adapter.getColor(propertyId));
    }

    private Font createFont(Font2 font) {
        if (font == null)
            font = TextStyle.defaultFont;

        int fontStyle = 0;

        if (font.isBold())
            fontStyle |= Font.BOLD;

        if (font.isItalic())
            fontStyle |= Font.ITALIC;

        int fontSize;

        // font sizes are in twips (1/1440 inch)
        if (scale == 100) {
            // At 96 dpi, 200 twips gives 200 * 96 / 1440 + 0.5 = 13.8, which truncates to 13;
            // adding 0.5 rounds to the nearest pixel.
            double tmp = font.getSize();
            if (screenResolution == -1)
                screenResolution = this.getToolkit().getScreenResolution();
            fontSize = (int)(tmp * screenResolution / 1440.0 + 0.5);
        } else {
            double tmp = font.getSize();
            if (screenResolution == -1)
                screenResolution = this.getToolkit().getScreenResolution();
            // The scale percentage joins the divisor, so 200 twips at 96 dpi and scale 150 gives
            // 20 pixels.
            fontSize = (int)(tmp * screenResolution * scale / 144000.0 + 0.5);
        }

        return new Font(font.getName(), fontStyle, fontSize);
    }

    public Bounds getBorderMargin() {
        return borderMargin;
    }

    public Canvas getDC() {
        Canvas dc = adapter.getDC(this, this.getGraphics(), true);
        dc.setZoom(scale);
        return dc;
    }

    public int getHorzAlign() {
        return horzAlign;
    }

    public Font2 getInputFont() {
        return inputFont;
    }

    public Dimension getPreferredSize() {
        // Cached after the first call and cleared only by setScale. A base of 200 by 100 at scale
        // 150 becomes 300 by 150.
        if (preferredSize == null) {
            preferredSize = new Dimension(super.getPreferredSize());
            preferredSize.setSize(
                (int)((double) preferredSize.width * scale / 100.0 + 0.5),
                (int)((double) preferredSize.height * scale / 100.0 + 0.5));
        }
        return preferredSize;
    }

    public TextStyle getRuns() {
        return runs;
    }

    public String getTxt() {
        String s = this.getText();

        // Never returns null, so callers can call length() directly.
        if (s == null)
            return "";
        else
            return s;
    }

    public void insert(int offset, String s) {
        String txt = this.getText();

        // Offsets are clamped for the string: 0 or less prepends, and the length or more appends.
        if (offset <= 0)
            txt = s + txt;
        else if (offset >= txt.length())
            txt += s;
        else
            txt = txt.substring(0, offset) + s + txt.substring(offset);

        // setTxt also applies inputFont as the base font of the runs, before the runs are opened
        // up at offset.
        setTxt(txt, inputFont);

        // make room in the runs for the inserted text.
        runs.insertRange(offset, s.length());
    }

    public void remove(int offset, int length) {
        if (length > 0) {
            // offset + length must not pass the end of the text, or substring throws. With offset
            // 0, removing 3 characters from "abcdef" leaves "def".
            String txt = this.getTxt();

            if (offset <= 0)
                txt = txt.substring(offset + length);
            else
                txt = txt.substring(0, offset) + txt.substring(offset + length);

            if (txt == null)
                txt = "";

            // The widget is reset only when the text actually changed, but the runs are shifted
            // either way.
            if (!this.getTxt().equals(txt))
                this.setText(txt);

            runs.removeRange(offset, length);
        }
    }

    private boolean applyFont(Font2 font) {
        if (font != null) {
            this.setFont(createFont(font));
            this.setForeground(adapter.getColor(font.color));
        }
        // The base font of the runs is set even when font is null, and the result is whatever
        // setBaseFont reports.
        return runs.setBaseFont(font);
    }

    public boolean setFnt(Font2 font, int offset, int runsLength) {
        if (font != null) {
            // The widget shows a single font, so it follows the run font only when the run starts
            // at 0 and covers the whole text.
            if (offset == 0 && this.getTxt().length() <= runsLength) {
                this.setFont(createFont(font));
                this.setForeground(adapter.getColor(font.color));
            }
        }
        return runs.setRunFont(font, offset, runsLength, this.getTxt().length());
    }

    public void setFontBold(boolean bold) {
        int textLength = this.getTxt().length();
        Font2 tmpFont = new Font2();

        int begin = this.getSelectionStart();
        int end = this.getSelectionEnd();

        // Each selected character is restyled on its own so its other attributes are kept.
        for (int i = begin; i < end; ++i) {
            // For a selection from 2 to 5, characters 2, 3 and 4 each get a one-character run. An
            // empty selection changes nothing, and the widget font is left as it is.
            tmpFont.copyFrom(runs.getRunFont(runs.findRun(i)));
            tmpFont.bold = bold;
            runs.setRunFont(tmpFont, i, 1, textLength);
        }
    }

    public void setFontColor(int color) {
        int textLength = this.getTxt().length();
        Font2 tmpFont = new Font2();

        int begin = this.getSelectionStart();
        int end = this.getSelectionEnd();

        for (int i = begin; i < end; ++i) {
            tmpFont.copyFrom(runs.getRunFont(runs.findRun(i)));
            tmpFont.color = color;
            runs.setRunFont(tmpFont, i, 1, textLength);
        }
    }

    public void setFontItalic(boolean italic) {
        int textLength = this.getTxt().length();
        Font2 tmpFont = new Font2();

        int begin = this.getSelectionStart();
        int end = this.getSelectionEnd();

        for (int i = begin; i < end; ++i) {
            tmpFont.copyFrom(runs.getRunFont(runs.findRun(i)));
            tmpFont.italic = italic;
            runs.setRunFont(tmpFont, i, 1, textLength);
        }
    }

    public void setFontName(String name) {
        int textLength = this.getTxt().length();
        Font2 tmpFont = new Font2();

        int begin = this.getSelectionStart();
        int end = this.getSelectionEnd();

        for (int i = begin; i < end; ++i) {
            tmpFont.copyFrom(runs.getRunFont(runs.findRun(i)));
            tmpFont.setName(name);
            runs.setRunFont(tmpFont, i, 1, textLength);
        }
    }

    public void setFontSize(int size) {
        int textLength = this.getTxt().length();
        Font2 tmpFont = new Font2();

        int begin = this.getSelectionStart();
        int end = this.getSelectionEnd();

        for (int i = begin; i < end; ++i) {
            tmpFont.copyFrom(runs.getRunFont(runs.findRun(i)));
            // The size is narrowed to short, so values above 32767 wrap.
            tmpFont.setSize((short) size);
            runs.setRunFont(tmpFont, i, 1, textLength);
        }
    }

    public void setFontUnderline(boolean underline) {
        int textLength = this.getTxt().length();
        Font2 tmpFont = new Font2();

        int begin = this.getSelectionStart();
        int end = this.getSelectionEnd();

        for (int i = begin; i < end; ++i) {
            tmpFont.copyFrom(runs.getRunFont(runs.findRun(i)));
            tmpFont.underline = underline;
            runs.setRunFont(tmpFont, i, 1, textLength);
        }
    }

    /**
     * Returns whether the value changed; nothing is redrawn here.
     */
    public boolean setHorzAlign(int horzAlign) {
        if (horzAlign != this.horzAlign) {
            this.horzAlign = horzAlign;
            return true;
        } else
            return false;
    }

    public void setInputFont(Font2 inputFont) {
        this.inputFont = inputFont;
    }

    public void setScale(int scale) {
        if (scale != this.scale) {
            this.scale = scale;
            // Dropping the cached size makes getPreferredSize recompute it at the new zoom.
            this.preferredSize = null;
        }
    }

    public boolean setTopMargin(int topMargin) {
        if (this.topMargin != topMargin) {
            this.topMargin = topMargin;
            return true;
        } else
            return false;
    }

    /**
     * Returns true when either the text or the base font changed.
     */
    public boolean setTxt(String txt, Font2 font) {
        if (txt == null)
            txt = "";

        boolean changed = false;

        if (!this.getTxt().equals(txt)) {
            this.setText(txt);
            changed = true;
        }

        // applyFont sits first in the condition so that it runs even when the text has already
        // changed.
        if (applyFont(font) || changed)
            return true;
        else
            return false;
    }
}
