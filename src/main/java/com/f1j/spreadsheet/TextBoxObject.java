/*
 * Implements a text box drawn on a sheet: a brush-and-pen shape that holds word-wrapped rich text
 * in a FormattedText and lays it out inside its border. While the box is edited in place,
 * createComponent opens a multi-font editor over it and close copies the result back, so close
 * must follow every successful createComponent. The public font, alignment and text accessors wrap
 * their work in lock()/unlock(), and each setter ends with update(). readHeader and writeHeader
 * move the text, alignment, orientation and run table to and from a binary record. When the text
 * does not fit in one record, the remainder goes into continue records.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.grid.mvc.InputHandler;
import com.elrevia.paint.TextStyle;
import com.elrevia.paint.Font2;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Alignments;
import com.elrevia.paint.FormattedText;
import com.elrevia.paint.TextLayout;
import com.quavivan.ui.CellTextField;
import com.quavivan.ui.Control;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.TextConverter;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.TextBuffer;

import java.io.IOException;

/**
 * The field formattedText is the single source of the box's text. The editor, the painter and the
 * record reader and writer all read from it or write into it.
 */
public class TextBoxObject extends BrushPenShape implements CellPopup {

    private FormattedText formattedText;
    private CellTextField textField;
    private View previousView;

    /**
     * Sets fixed pen and brush defaults, then picks a default font from the book group's locale.
     * The font is passed through the book's font table (fonts.getEntry), so the text uses the
     * table's shared instance rather than the freshly built Font2.
     */
    public TextBoxObject(SheetImpl param) {
        super(param);
        getPen().setLineStyle(1);
        getPen().setLineWeight(20);
        getPen().setLineColor(0);
        getBrush().setFillPattern(1);
        getBrush().setFillColor(1);
        formattedText = new FormattedText();
        formattedText.setWordWrap(true);
        formattedText.setRichText(true);
        int locale = param.getBook().getGroup().getLcid();
        Font2 fnt = new Font2(LocaleUtil.factory.getDefaultFontName(locale), 200, false, false);
        fnt.charset = 0;
        formattedText.setFont((Font2) param.book.fonts.getEntry(fnt));
    }

    void applyControl(ControlBinding entry){

        // Selecting the box puts this object alone into the view's selection.
        ViewState state = (ViewState) entry.view.view.getState();

        state.getSelection().replaceWith(this);
    }

    GRObject copyTo(SheetImpl sheet, CopyInfo i)
            throws F1Exception {

        // The copy is built on the target sheet, so its default font comes from that sheet's book
        // before copyFrom overwrites the shape and the text.
        TextBoxObject obj = new TextBoxObject(sheet);
        obj.copyFrom(this, i);
        return obj;
    }

    void copyFrom(GRObject obj, CopyInfo copyInfo)
            throws F1Exception {

        // The base shape state is copied first, then the rich text, with copyInfo passed to both.
        super.copyFrom(obj, copyInfo);
        TextBoxObject src = (TextBoxObject) obj;
        formattedText.copy(src.formattedText, copyInfo);
    }

    Control createComponent(ControlBinding entry){

        // Builds the editor only once per editing session; while textField is non-null the
        // existing control is returned unchanged. If the entry has no bounds, nothing is created
        // and null is returned, so a later call can try again.
        if (textField == null) {
            Bounds2 bounds = entry.getBounds();
            if (bounds != null) {
                entry.view.view.getSelectionModel().clear();
                entry.view.view.markDirty();
                // The editor background is the brush fill colour only for a solid fill; with no
                // fill or a pattern fill it falls back to colour 1.
                textField = entry.view.getAdapter()
                        .createMultiFontTextArea(!getBrush().isNoFill() && !getBrush().isPatternFill() ? getBrush().getFillColor() : 1);
                textField.setWantsMouseEvents(false);
                ViewState viewState = (ViewState) entry.view.view.getState();
                // Registering as the view's popup is what lets the view call close on this object
                // later.
                viewState.setPopup(this);
                entry.view.view.addItemAt(textField.getEditor(), true, 3);
                // Loads the current rich text into the editor before it is sized and focused.
                textField.applyRequest(formattedText);
                // Converts half the pen weight into a pixel inset. For a weight of 20:
                // 20/20.0*72/96 = 0.75, plus 0.5 gives 1.25, which truncates to 1; halving gives
                // 0, and the next line clamps it to 1.
                int inset = (int) (getPen().getLineWeight() / 20.0 * 72.0 / 96.0 + 0.5) / 2;
                inset = inset < 1 ? 1 : inset;
                int vertInset = inset;
                // The bounds are shrunk by the border inset on every side. They are then grown by
                // the editor's own margins, so the text inside the editor lands where drawShape
                // paints it. Note that the bounds object from the entry is changed in place.
                bounds.x += inset;
                bounds.y += vertInset;
                bounds.width -= inset * 2;
                bounds.height -= vertInset * 2;
                Bounds insets = textField.getMargin();
                bounds.x -= insets.left;
                bounds.y -= insets.top;
                bounds.width += (insets.left + insets.right);
                bounds.height += (insets.top + insets.bottom);
                // Width and height are passed through horizontalValue/verticalValue, so a rotated
                // text orientation gets a swapped editor size.
                textField.setBounds(bounds.x, bounds.y,
                        horizontalValue(bounds.width, bounds.height),
                        verticalValue(bounds.width, bounds.height));
                textField.requestFocus();
                // Selects the whole text, from offset 0 up to the buffer's character count, so
                // typing replaces it.
                textField.select(0, ((TextBuffer) formattedText.getBuffer()).count);
                // Remembered so close can remove the widget and return focus to this view.
                previousView = entry.view.view;
            }
        }
        return textField;
    }

    Control createControl(Adapter adapter) {
        // Attaches a TextLayout to the control as view data. drawShape then reuses that layout
        // instead of building a new one on each paint.
        Control lwc = super.createControl(adapter);
        TextLayout entry = formattedText.createLayout();
        entry.setUnitsPerPoint(20);
        lwc.setViewData(entry);
        return lwc;
    }

    void drawShape(SheetPainter dc, ControlBinding entry, int width, int height, Bounds insets) {
        super.drawShape(dc, entry, width, height, insets);
        TextLayout layout = null;
        // A shape bound to a control reuses the layout from createControl. Any other shape, such
        // as one painted without a control, gets a throwaway layout with the same units-per-point
        // setting.
        if (entry != null && entry.control != null) {
            layout = (TextLayout) entry.control.getViewData();
        } else {
            layout = formattedText.createLayout();
            layout.setUnitsPerPoint(20);
        }

        // Half the pen weight becomes the text inset in device pixels, at least 1 per side. The
        // layout area is therefore width and height minus twice that inset.
        int insX = dc.painter.toPixelsX(getPen().getLineWeight() / 2);
        int insY = dc.painter.toPixelsY(getPen().getLineWeight() / 2);
        insX = insX < 1 ? 1 : insX;
        insY = insY < 1 ? 1 : insY;
        layout.layout(dc.painter, insX, insY, width - insX * 2, height - insY * 2);
    }

    void endView(ViewState viewState) {
        // Remembers the view's layout in lockOwner when the view ends.
        lockOwner = viewState.getLayout();
    }

    /**
     * Returns the extent the editor uses vertically, which is the width for orientations 2 and 3
     * and the height otherwise. It is paired with horizontalValue when sizing the editor.
     */
    int verticalValue(int width, int height) {

        // orientations 2 and 3 swap width and height
        int orientation = formattedText.getOrientation();
        if (orientation == 3
                || orientation == 2) {
            return width;
        } else {
            return height;
        }
    }

    /**
     * Mirror of verticalValue: returns the height for orientations 2 and 3 and the width
     * otherwise.
     */
    int horizontalValue(int width, int height) {

        // orientations 2 and 3 swap width and height
        int orientation = formattedText.getOrientation();
        if (orientation == 3
                || orientation == 2) {
            return height;
        } else {
            return width;
        }
    }

    public CellTextField getTextField() {
        return textField;
    }

    // Returns null when the text has more than one font run.
    private Font2 currentFont() {
        // With no run table or an empty one, the text is treated as being in the default font.
        TextStyle runs = formattedText.getRuns();
        if (runs == null) {
            return TextStyle.defaultFont;
        }

        switch (runs.size()) {
            case 0:
                return TextStyle.defaultFont;
            case 1:
                return runs.getFont(0);
            default:
                return null;
        }
    }

    /**
     * Returns 1 or 0 from the single font when there is one. With several runs it asks an
     * ObjectProperties built by writeFormat, and returns -1 when that summary leaves bold
     * undefined. The other no-argument getters follow the same pattern.
     */
    public int getFontBold() throws F1Exception {
        lock();
        try {
            Font2 font = currentFont();
            if (font != null) {
                return font.isBold() ? 1 : 0;
            }
            ObjectProperties edit = newFormatEdit();
            return edit.isDefined((short) 2) ? (edit.isFontBold() ? 1 : 0) : -1;
        } finally {
            unlock();
        }
    }

    /**
     * Range form. start and length must each lie in [0, count) and start must not exceed length,
     * otherwise F1Exception is thrown. With a single font the range is not consulted. With several
     * runs, applyRange summarises offsets start through length inclusive.
     */
    public int getFontBold(int start, int length) throws F1Exception {
        lock();
        try {
            if (start < 0 || start >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (length < 0 || length >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (start > length) {
                throw new F1Exception((short) 2);
            }

            Font2 font = currentFont();
            if (font != null) {
                return font.isBold() ? 1 : 0;
            }
            ObjectProperties edit = newFormatEdit(start, length);
            return edit.isDefined((short) 2) ? (edit.isFontBold() ? 1 : 0) : -1;
        } finally {
            unlock();
        }
    }

    /**
     * With a single font the colour goes through toPaletteColor. The multi-run path returns the
     * summary's colour as is, or -1 if it is undefined.
     */
    public int getFontColor() throws F1Exception {
        lock();
        try {
            Font2 font = currentFont();
            if (font != null) {
                return toPaletteColor(font.getColor());
            }
            ObjectProperties edit = newFormatEdit();
            return edit.isDefined((short) 6) ? edit.getFontColor() : -1;
        } finally {
            unlock();
        }
    }

    /**
     * Uses the same range checks as getFontBold(int, int); for a 5-character text, start 1 and
     * length 3 pass, while length 5 throws.
     */
    public int getFontColor(int start, int length) throws F1Exception {
        lock();
        try {
            if (start < 0 || start >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (length < 0 || length >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (start > length) {
                throw new F1Exception((short) 2);
            }
            Font2 font = currentFont();
            if (font != null) {
                return toPaletteColor(font.getColor());
            }


            ObjectProperties edit = newFormatEdit(start, length);
            return edit.isDefined((short) 6) ? edit.getFontColor() : -1;
        } finally {
            unlock();
        }
    }

    /**
     * Returns 1 or 0 for italic, or -1 when a multi-run summary leaves italic undefined.
     */
    public int getFontItalic() throws F1Exception {
        lock();
        try {
            Font2 font = currentFont();
            if (font != null) {
                return font.isItalic() ? 1 : 0;
            }
            ObjectProperties edit = newFormatEdit();
            return edit.isDefined((short) 3) ? (edit.isFontItalic() ? 1 : 0) : -1;
        } finally {
            unlock();
        }
    }

    /**
     * Range form of getFontItalic with the same bounds checks and fallbacks.
     */
    public int getFontItalic(int start, int length) throws F1Exception {
        lock();
        try {
            if (start < 0 || start >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (length < 0 || length >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (start > length) {
                throw new F1Exception((short) 2);
            }

            Font2 font = currentFont();
            if (font != null) {
                return font.isItalic() ? 1 : 0;
            }

            ObjectProperties edit = newFormatEdit(start, length);
            return edit.isDefined((short) 3) ? (edit.isFontItalic() ? 1 : 0) : -1;
        } finally {
            unlock();
        }
    }

    /**
     * Unlike the numeric getters, an undefined font name in the multi-run summary gives null
     * rather than -1.
     */
    public String getFontName() throws F1Exception {
        lock();
        try {
            Font2 font = currentFont();
            if (font != null) {
                return font.getName();
            }
            ObjectProperties edit = newFormatEdit();
            return edit.isDefined((short) 0) ? edit.getFontName() : null;
        } finally {
            unlock();
        }
    }

    /**
     * Range form of getFontName; it returns null when the runs in the range leave the name
     * undefined.
     */
    public String getFontName(int start, int length) throws F1Exception {
        lock();
        try {
            if (start < 0 || start >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (length < 0 || length >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (start > length) {
                throw new F1Exception((short) 2);
            }

            Font2 font = currentFont();
            if (font != null) {
                return font.getName();
            }

            ObjectProperties edit = newFormatEdit(start, length);
            return edit.isDefined((short) 0) ? edit.getFontName() : null;
        } finally {
            unlock();
        }
    }

    /**
     * Returns the single font's size. Otherwise it returns the summary's size, or -1 when that is
     * undefined.
     */
    public int getFontSize() throws F1Exception {
        lock();
        try {
            Font2 fnt = currentFont();
            if (fnt != null) {
                return fnt.getSize();
            }
            ObjectProperties edit = newFormatEdit();
            return edit.isDefined((short) 1) ? edit.getFontSize() : -1;
        } finally {
            unlock();
        }
    }

    /**
     * Range form of getFontSize, with the same bounds checks as the other range getters.
     */
    public int getFontSize(int start, int length) throws F1Exception {
        lock();
        try {
            if (start < 0 || start >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (length < 0 || length >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (start > length) {
                throw new F1Exception((short) 2);
            }

            Font2 fnt = currentFont();
            if (fnt != null) {
                return fnt.getSize();
            }

            ObjectProperties edit = newFormatEdit(start, length);
            return edit.isDefined((short) 1) ? edit.getFontSize() : -1;
        } finally {
            unlock();
        }
    }

    /**
     * Returns 1 or 0 for underline, or -1 when a multi-run summary leaves underline undefined.
     */
    public int getFontUnderline() throws F1Exception {
        lock();
        try {
            Font2 fnt = currentFont();
            if (fnt != null) {
                return fnt.isUnderline() ? 1 : 0;
            }
            ObjectProperties edit = newFormatEdit();
            return edit.isDefined((short) 4) ? (edit.isFontUnderline() ? 1 : 0) : -1;
        } finally {
            unlock();
        }
    }

    /**
     * Range form of getFontUnderline, with the same bounds checks and fallbacks.
     */
    public int getFontUnderline(int start, int length) throws F1Exception {
        lock();
        try {
            if (start < 0 || start >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (length < 0 || length >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (start > length) {
                throw new F1Exception((short) 2);
            }

            Font2 font = currentFont();
            if (font != null) {
                return font.isUnderline() ? 1 : 0;
            }
            ObjectProperties edit = newFormatEdit(start, length);
            return edit.isDefined((short) 4) ? (edit.isFontUnderline() ? 1 : 0) : -1;
        } finally {
            unlock();
        }
    }

    /**
     * Builds a whole-box summary: base shape format, alignment, and the fonts of all runs merged
     * against the default font.
     */
    private ObjectProperties newFormatEdit() {

        ObjectProperties e = new ObjectProperties(this);
        writeFormat(e);
        return e;
    }

    /**
     * Builds a summary limited to the characters from start to length inclusive; alignment and
     * shape format are not filled in.
     */
    private ObjectProperties newFormatEdit(int start, int length) {

        ObjectProperties e = new ObjectProperties(this);
        applyRange(e, start, length);
        return e;
    }


    protected void writeFormat(ObjectProperties edit) {

        super.writeFormat(edit);
        // Alignment is read from the text attributes. The run fonts are then merged so that
        // readFormat can later write both back.
        edit.readAlignment(formattedText.getAttributes());

        edit.setFontsFrom(TextStyle.defaultFont, formattedText.getRuns());
    }

    private void applyRange(ObjectProperties edit, int start, int length) {

        // Clears every change flag first, so that only the font set below counts as content of the
        // edit.
        edit.setAllChanged(false);
        TextStyle runs = formattedText.getRuns();
        int count = runs.size();
        if (count == 0) {
            edit.setFont(TextStyle.defaultFont);
        } else if (count == 1) {
            edit.setFont(runs.getFont(0));
        } else {
            // The first character's run seeds the font. Each later offset, up to and including
            // length, is folded in with applyFontSpec. For example, start 2 and length 4 merge the
            // fonts at offsets 2, 3 and 4.
            edit.setFont(runs.getFont(runs.endUpdate(start)));
            for (int i = start + 1; i <= length; i++) {
                edit.applyFontSpec(runs.getFont(runs.endUpdate(i)));
            }
        }
    }

    public int getHorizontalAlignment() throws F1Exception {
        lock();
        try {
            // Maps the stored horizontal alignment to its API number; setHorizontalAlignment
            // applies the reverse mapping.
            return Alignments.toApiHorizontal(formattedText.getHorizontalAlign());
        } finally {
            unlock();
        }
    }

    public String getText() throws F1Exception {
        lock();
        try {
            // Returns the plain characters only; run fonts are not included.
            return formattedText.getContent().toString();
        } finally {
            unlock();
        }
    }

    public short getType() {
        return 6;
    }

    public int getVerticalAlignment() throws F1Exception {
        lock();
        try {
            return Alignments.toApiVertical(formattedText.getVerticalAlign());
        } finally {
            unlock();
        }
    }

    boolean hitTestCell(ViewState v, int pixX, int pixY, int dx, int dy, boolean orient, InputHandler l) {

        // The base hit test is tried first. A pattern-filled box is also tested with
        // hitTestCircle; any other box that fails the base test is a miss.
        if (super.hitTestCell(v, pixX, pixY, dx, dy, orient, l)) return true;
        if (getBrush().isPatternFill()) {
            return super.hitTestCircle(dx, dy, pixX, pixY, false);
        }
        return false;
    }

    private int writeFormattedText(BiffWriter bw, String text) {

        // Null or empty text needs no bytes, and 0 is returned.
        if (text == null || text.length() < 1) return 0;

        // The writer's converter and its compressUnicode flag are changed only for this call and
        // restored in finally, so later records see the writer as it was even if encoding throws.
        // Outside binary export, compression is switched off.
        boolean compressUnicode = bw.compressUnicode;
        TextConverter conv = prepareConverter((SheetContext) bw);
        try {
            if (!isExportingBinary((SheetContext) bw)) {
                bw.compressUnicode = false;
            }
            return bw.encodeText(text);
        } finally {
            restoreConverter(bw, conv);
            bw.compressUnicode = compressUnicode;
        }
    }

    protected int readHeader(RecordSource header)
            throws IOException {

        // The base class reads the shared object header first; its result is passed through
        // unchanged.
        int result = super.readHeader(header);
        // Outside import mode, or outside a drawing group, the regular layout applies:
        // text length, run table size, alignment and orientation, then the text itself after the
        // trailer.
        if (!isImportMode((SheetContext) header) || !header.parsing) {
            // In this layout the character count, run table size and an extra field are read, with
            // 2-byte gaps skipped between them.
            int cch = header.readShort();
            header.skip(2);
            int cckLabFmt = header.readShort();
            int cbIcvXF = header.readShort();
            header.skip(2);

            int mask = header.readShort();
            // The options word packs horizontal alignment in bits 1 to 3 and vertical alignment in
            // bits 4 to 6. For example, a mask of 52 gives (52>>1)&7 = 2 and (52>>4)&7 = 3, which
            // is what writeHeader produces for horizontal 2 and vertical 3.
            formattedText.setHorizontalAlign(Alignments.fromApiHorizontal((mask >> 1) & 7));
            formattedText.setVerticalAlign(Alignments.fromApiVertical((mask >> 4) & 7));
            formattedText.setOrientation(header.readShort());
            header.skip(12);
            // The text follows the trailer. With binary export during parsing it is read as a
            // string by readText; otherwise it is read as raw bytes and converted with the book's
            // charset.
            skipTrailer(header);
            if (cch > 0) {
                if (isExportingBinary((SheetContext) header) && header.parsing) {
                    readBytesRuns(header, cch, cckLabFmt, cbIcvXF);
                } else {
                    readPlainBytes(header, cch, cckLabFmt, cbIcvXF);
                }
            }
        } else {
            // Import layout within a drawing group. Two leading bytes are discarded, then the same
            // packed alignment word and orientation are read, followed by a character count.
            header.readUnsignedByte();
            header.readUnsignedByte();
            int mask = header.readShort();

            formattedText.setHorizontalAlign(Alignments.fromApiHorizontal((mask >> 1) & 7));
            formattedText.setVerticalAlign(Alignments.fromApiVertical((mask >> 4) & 7));
            formattedText.setOrientation(header.readShort());
            header.skip(6);
            int count = header.readShort();
            if (count > 0) {
                int rgbCount = header.readShort();
                // Converts the run table byte size to a run count, leaving out the closing entry.
                // For example, 24 bytes gives 24/8-1 = 2 runs, while 8 or 0 bytes give 0, in which
                // case the text keeps its current font.
                int ss = rgbCount > 0 ? (rgbCount / 8) - 1 : 0;
                header.skip(4);
                header.readUnsignedByte();
                String text;
                text = header.readText(count);
                // The single bytes around the text are consumed but not used; they must still be
                // read to keep the stream position right.
                header.readUnsignedByte();
                if (ss > 0) {
                    readRuns(header, text, ss);
                }
            }
        }
        return result;
    }

    private void readIntoBuffer(RecordSource header, byte buffer[], int byteOffset, int len)
            throws IOException {

        // Reads len bytes into a scratch array and copies them into buffer starting at byteOffset.
        // This fills in the part of the text that follows the run table.
        byte aux[] = new byte[len];
        header.readFully(aux, len);
        System.arraycopy(aux, 0, buffer, byteOffset, aux.length);
    }

    private void readPlainBytes(RecordSource header, int cch, int buf_len, int icvXFFont)
            throws IOException {

        // The first text part is limited to what fits in the record before the run table. For
        // example, with record length 100, position 40 and a 24-byte table, 36 bytes are
        // available; a 50-byte text then reads 36 bytes now and 14 after the table. The result is
        // clamped to be at least 0.
        int maxsize = Math.max(0, Math.min((header.length - header.pos - buf_len), cch));
        byte buffer[] = new byte[cch];
        header.readFully(buffer, maxsize);

        int remaining = cch - maxsize;
        // When the whole text came in the first part, the position is padded to an even offset
        // before the run table.
        if (remaining <= 0 && header.pos % 2 != 0)
            header.skip(1);

        Font2 fonts[] = null;
        int offsets[] = null;
        if (buf_len != 0) {
            // Each 8-byte entry holds a start offset and a font index, followed by 4 unused bytes.
            // The last entry closes the table and is skipped by the skip(8) below. A buf_len of 4
            // gives size -1 and is rejected with an IOException.
            int size = buf_len / 8 - 1;
            if (size < 0) {
                throw new IOException("Invalid text run table size: " + buf_len);
            }
            fonts = new Font2[size];
            offsets = new int[size];
            for (int i = 0; i < fonts.length; i++) {
                offsets[i] = header.readShort();
                int iFont = header.readShort();
                // Font indexes are resolved through the book's ensureFont, so run fonts are taken
                // from the book.
                fonts[i] = sheet.book.ensureFont(iFont);
                header.skip(4);
            }
            header.skip(8);
        }

        if (remaining > 0) {
            // The rest of the text, stored after the run table, is read into the same buffer after
            // the first part, followed by another even-position pad.
            readIntoBuffer(header, buffer, maxsize, remaining);
            if (header.pos % 2 != 0)
                header.skip(1);
        }

        short cp = sheet.getBook().getGroup().getCharset();
        TextConverter conv = LocaleUtil.factory.getConverter(cp);

        TextBuffer editlet = new TextBuffer();

        // The whole byte buffer is converted at once using the book group's charset, so a text
        // split across the run table is decoded as a single string.
        conv.toUnicode(editlet, buffer, 0, buffer.length);

        if (buf_len == 0) {
            // Without a run table, the entire text gets the font at icvXFFont.
            this.formattedText.setPlainText(editlet.toString(), sheet.book.ensureFont(icvXFFont));
        } else {
            this.formattedText.setRunText(editlet.toString(), fonts, offsets);
        }
    }

    private void readBytesRuns(RecordSource header, int cch, int buf_len,
                               int icvXFFont)
            throws IOException {

        String src = null;
        // In this path the text is read directly as a string, so no charset conversion happens
        // here.
        src = header.readText(cch);

        if (header.pos % 2 != 0)
            header.skip(1);

        // With no run table, icvXFFont gives the single font. Otherwise buf_len/8-1 entries are
        // read; unlike readPlainBytes, the closing entry is not skipped here.
        if (buf_len == 0)
            this.formattedText.setPlainText(src, sheet.book.ensureFont(icvXFFont));
        else
            readRuns(header, src, buf_len / 8 - 1);
    }

    private void readRuns(RecordSource header, String src, int size)
            throws IOException {

        // A negative count, such as the -1 that a 4-byte table produces, is rejected before any
        // arrays are allocated.
        if (size < 0) {
            throw new IOException("Invalid text run count: " + size);
        }
        Font2 fonts[] = new Font2[size];
        int offsets[] = new int[size];

        // Each entry is a start offset, a font index resolved through ensureFont, and 4 skipped
        // bytes.
        for (int i = 0; i < size; i++) {
            offsets[i] = header.readShort();
            int iFont = header.readShort();
            fonts[i] = sheet.book.ensureFont(iFont);
            header.skip(4);
        }
        this.formattedText.setRunText(src, fonts, offsets);
    }

    public void close(boolean isSheetChanged) {

        // Does nothing unless an editor is open. isSheetChanged decides whether the editor's text
        // replaces formattedText or is thrown away.
        if (textField != null) {
            if (isSheetChanged) {
                textField.populateRequest(formattedText);

                // Make sure runs have same font instance as book
                TextStyle runs = formattedText.getRuns();
                for (int i = 0; i < runs.size(); i++) {
                    runs.setFont(i, (Font2) sheet.book.fonts.getEntry(runs.getFont(i)));
                }
            }
            // The editor is removed from the view that created it, and focus is returned there.
            // previousView is cleared so the view is not held after the session.
            if (previousView != null) {
                previousView.removeItem(textField.getEditor(), true);
                previousView.requestFocus();
                previousView = null;
            }
            // Clearing textField lets the next createComponent build a fresh editor.
            textField = null;

            update(true);
        }
    }

    public void setFontBold(boolean bv) throws F1Exception {
        lock();
        try {
            // Builds a whole-box summary, changes one attribute and feeds it back through
            // readFormat, which applies it to every run. The other no-argument font setters work
            // the same way.
            ObjectProperties edit = newFormatEdit();
            edit.setFontBold(bv);
            readFormat(edit);
            update();
        } finally {
            unlock();
        }
    }

    public void setFontBold(boolean bv, int start, int length) throws F1Exception {
        lock();
        try {
            // Applies bold character by character through applyEdit from start to length
            // inclusive. Unlike setFontColor, this form does not check the range before use.
            ObjectProperties edit = newFormatEdit(start, length);
            edit.setFontBold(bv);
            applyEdit(edit, start, length);
            update();
        } finally {
            unlock();
        }
    }

    public void setFontColor(int color) throws F1Exception {
        lock();
        try {
            // Whole-box colour change through the same summary-and-readFormat path as setFontBold.
            ObjectProperties edit = newFormatEdit();
            edit.setFontColor(color);
            readFormat(edit);
            update();
        } finally {
            unlock();
        }
    }

    public void setFontColor(int color, int start, int length) throws F1Exception {
        lock();
        try {
            // The range must pass the same checks as the range getters before any character is
            // changed.
            if (start < 0 || start >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (length < 0 || length >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (start > length) {
                throw new F1Exception((short) 2);
            }

            ObjectProperties edit = newFormatEdit(start, length);
            edit.setFontColor(color);
            applyEdit(edit, start, length);
            update();
        } finally {
            unlock();
        }
    }

    public void setFontItalic(boolean bv) throws F1Exception {
        lock();
        try {
            // Whole-box italic change through readFormat.
            ObjectProperties edit = newFormatEdit();
            edit.setFontItalic(bv);
            readFormat(edit);
            update();
        } finally {
            unlock();
        }
    }

    public void setFontItalic(boolean bv, int start, int length) throws F1Exception {
        lock();
        try {
            // Range italic change through applyEdit; offsets start through length are each
            // changed.
            ObjectProperties edit = newFormatEdit(start, length);
            edit.setFontItalic(bv);
            applyEdit(edit, start, length);
            update();
        } finally {
            unlock();
        }
    }

    public void setFontName(String name) throws F1Exception {
        lock();
        try {
            // Whole-box font name change through readFormat.
            ObjectProperties edit = newFormatEdit();
            edit.setFontName(name);
            readFormat(edit);
            update();
        } finally {
            unlock();
        }
    }

    public void setFontName(String name, int start, int length) throws F1Exception {
        lock();
        try {
            // The range is checked first, exactly as in setFontColor(int, int, int).
            if (start < 0 || start >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (length < 0 || length >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (start > length) {
                throw new F1Exception((short) 2);
            }

            ObjectProperties edit = newFormatEdit(start, length);
            edit.setFontName(name);
            applyEdit(edit, start, length);
            update();
        } finally {
            unlock();
        }
    }

    public void setFontSize(int nFontSize) throws F1Exception {
        lock();
        try {
            // Whole-box size change through readFormat.
            ObjectProperties edit = newFormatEdit();
            edit.setFontSize(nFontSize);
            readFormat(edit);
            update();
        } finally {
            unlock();
        }
    }

    public void setFontSize(int nFontSize, int start, int length) throws F1Exception {
        lock();
        try {
            // The range is checked first, then the size is applied one character at a time.
            if (start < 0 || start >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (length < 0 || length >= ((TextBuffer) formattedText.getBuffer()).count) {
                throw new F1Exception((short) 2);
            }
            if (start > length) {
                throw new F1Exception((short) 2);
            }

            ObjectProperties edit = newFormatEdit(start, length);
            edit.setFontSize(nFontSize);
            applyEdit(edit, start, length);
            update();
        } finally {
            unlock();
        }
    }

    public void setFontUnderline(boolean bv) throws F1Exception {
        lock();
        try {
            // Whole-box underline change through readFormat.
            ObjectProperties edit = newFormatEdit();
            edit.setFontUnderline(bv);
            readFormat(edit);
            update();
        } finally {
            unlock();
        }
    }

    public void setFontUnderline(boolean bv, int start, int length) throws F1Exception {
        lock();
        try {
            // Range underline change through applyEdit without prior range checks.
            ObjectProperties edit = newFormatEdit(start, length);
            edit.setFontUnderline(bv);
            applyEdit(edit, start, length);
            update();
        } finally {
            unlock();
        }
    }

    void invalidateFonts() {

        // Refreshes every run font in place. Both formattedText and its runs may be null here, and
        // each case is skipped.
        if (formattedText != null) {
            TextStyle runs = formattedText.getRuns();
            if (runs != null) {
                int count = runs.size();
                for (int i = 0; i < count; ++i) {
                    runs.getFont(i).refresh();
                }
            }
        }
    }


    protected void readFormat(ObjectProperties edit) {

        // Edits that acceptsFormat rejects leave the box unchanged.
        if (!acceptsFormat(edit)) return;
        
        lock();
        try {
            // update(true) is called both before and after the changes, so the edit is bracketed
            // by refreshes.
            update(true);

            super.readFormat(edit);

            edit.writeAlignment(formattedText.getAttributes());

            if (edit.isFontChanged()) {
                TextStyle r = formattedText.getRuns();
                int i, count;
                Font2 font = new Font2();
                count = r.size();
                // A fully defined font, or a text with no runs, gets one font for the whole text.
                // That font is built from the edit and taken from the book's font table.
                if (edit.isFontFullyDefined() || count < 1) {
                    edit.copyFontTo(font);
                    formattedText.setFont((Font2) sheet.book.fonts.getEntry(font));
                } else {
                    // Otherwise each run keeps its own font with only the edited attributes
                    // changed. One Font2 is reused for every run, which relies on intern giving
                    // back the table's own instance.
                    for (i = 0; i < count; ++i) {
                        font.copyFrom(r.getFont(i));
                        edit.copyFontTo(font);
                        // Make sure the font is interned
                        r.setFont(i, (Font2) sheet.book.fonts.getEntry(font));
                    }
                    // Marks the runs as changed after fonts were replaced run by run rather than
                    // with setFont.
                    formattedText.setChangeFlags(32);
                }
            }
            update(true);

        } catch (Throwable e) {
        } finally {

            unlock();
        }
    }

    private void applyEdit(ObjectProperties edit, int start, int length) {

        // Goes one character at a time from start to length inclusive. Each character keeps its
        // current font except for the attributes the edit sets. For example, start 0 and length 2
        // make three one-character applyFont calls.
        if (this.acceptsFormat(edit)) {
            TextStyle r = formattedText.getRuns();
            for (int i = start; i <= length; i++) {
                Font2 font = new Font2();
                font.copyFrom(r.getFont(r.endUpdate(i)));
                edit.copyFontTo(font);
                formattedText.applyFont(font, i, 1);
            }
        }
    }

    public void setHorizontalAlignment(int fmt) throws F1Exception {
        lock();
        try {
            // Only API values 1 to 4 are accepted; for example, 0 or 5 throws before the alignment
            // changes.
            if (fmt < 1 || fmt > 4) {
                throw new F1Exception((short) 2);
            }
            formattedText.setHorizontalAlign(Alignments.fromApiHorizontal(fmt));
            update();
        } finally {
            unlock();
        }
    }

    public void setText(String strText) throws F1Exception {
        lock();
        try {
            // replaceText reporting failure becomes an F1Exception, and update is then skipped.
            if (!formattedText.replaceText(strText)) {
                throw new F1Exception((short) 2);
            }
            update();
        } finally {
            unlock();
        }
    }

    public void setVerticalAlignment(int fmt) throws F1Exception {
        lock();
        try {
            // Same 1 to 4 range as the horizontal setter.
            if (fmt < 1 || fmt > 4) {
                throw new F1Exception((short) 2);
            }
            formattedText.setVerticalAlign(Alignments.fromApiVertical(fmt));
            update();
        } finally {
            unlock();
        }
    }


    protected boolean writeHeader(BiffWriter bw) throws IOException {

        // Nothing of the text box is written if the base header was not written.
        if (!super.writeHeader(bw))
            return false;

        // The record size limit is raised to 0x7fff while this header is written and restored in
        // finally.
        int mi = bw.maxRecordSize;
        bw.maxRecordSize = 0X7fff;
        try {
            String text = formattedText.getContent().toString();
            // The encoded size is written as the text length field; this is the same field
            // readHeader reads back as cch.
            int buf_size = writeFormattedText(bw, text);

            bw.writeShort((short) buf_size);
            bw.writeShort((short) 0);
            // The run table is one 8-byte entry per run plus a closing entry. For example, 2 runs
            // give 24 bytes, which readPlainBytes turns back into 24/8-1 = 2.
            int runsSize = (formattedText.getRunCount() + 1) * 8;
            bw.writeShort((short) runsSize);
            bw.writeZeros(4);
            // Packs the alignment the way readHeader unpacks it: horizontal shifted left 1 and
            // vertical shifted left 4.
            bw.writeShort((short) (Alignments.toApiHorizontal(formattedText.getHorizontalAlign()) << 1 | Alignments.toApiVertical(formattedText.getVerticalAlign()) << 4));
            bw.writeShort((short) formattedText.getOrientation());
            bw.writeZeros(12);
            this.writeFormulaData(bw);

            // Empty text writes only the run table, whose closing entry holds 0.
            if (buf_size > 0) {
                writeRuns(bw, text, runsSize);
            } else {
                writeEmptyRuns(bw, buf_size);
            }
        } finally {
            bw.maxRecordSize = mi;
        }

        return true;
    }

    private void writeTextBytes(BiffWriter bw, int cbBuffer, int cbParkSpot)
            throws IOException {

        int remaining = cbBuffer;
        // The first chunk is the encoded text that fits in the record before the reserved run
        // table space. Any remainder is written after the table.
        int maxsize = Math.min(bw.recordLimit - ((SheetContext) bw).pos - cbParkSpot, remaining);

        bw.writeBytes(bw.buffer, 0, maxsize);

        remaining -= maxsize;
        // The position is padded to even when the text is complete, matching the pad
        // readPlainBytes skips.
        if (remaining <= 0 && ((SheetContext) bw).pos % 2 != 0)
            bw.writeByte((byte) 0);


        // The run table goes between the two text parts. Its closing entry records how many bytes
        // are still to come.
        writeEmptyRuns(bw, remaining);

        if (remaining > 0) {
            int bufferOffset = maxsize;
            // Each remaining chunk starts a new record and takes as much as fits, until remaining
            // reaches 0, advancing bufferOffset by each chunk.
            while (remaining > 0) {
                bw.flushRecord();
                bw.beginRecord((short) 0X3C); // Continue

                int charsLeft = bw.recordLimit - ((SheetContext) bw).pos;
                int size = Math.min(charsLeft, remaining);
                bw.writeBytes(bw.buffer, bufferOffset, size);

                remaining -= size;
                bufferOffset += size;
            }

            // A final odd position is padded with one zero byte.
            if (((SheetContext) bw).pos % 2 != 0)
                bw.writeByte((byte) 0);
        }
    }

    private void writeEmptyRuns(BiffWriter bw, int cchBuffer)
            throws IOException {

        // one entry per run (start offset, font index), then a closing entry
        int i;
        // Each run writes its start offset and its font's index, then two zero words to fill out
        // the 8-byte entry.
        for (i = 0; i < formattedText.getRunCount(); i++) {
            bw.writeShort((short) formattedText.getRunStart(i));
            bw.writeShort((short) formattedText.getRunFont(i).getIndex());
            bw.writeShort((short) 0x0);
            bw.writeShort((short) 0x0);
        }
        // The closing entry carries the given length followed by three zero words.
        bw.writeShort((short) cchBuffer);
        bw.writeShort((short) 0x0);
        bw.writeShort((short) 0x0);
        bw.writeShort((short) 0x0);
    }

    private void writeRuns(BiffWriter bw, String text, int runTableSize)
            throws IOException {

        // The text is encoded again here, and only a non-empty encoding is written out.
        int cchBuffer = writeFormattedText(bw, text);

        // The layout readHeader reads outside a drawing group, which is the only one written.
        if (cchBuffer > 0) {
            writeTextBytes(bw, cchBuffer, runTableSize);
        }
    }
}
