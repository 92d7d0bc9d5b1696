package com.elrevia.paint;

import com.elrevia.util.Obj;
import com.elrevia.util.TextBuffer;

/**
 * A text with its font runs and its placement (a CellValue2), as TextLayout lays it out. A
 * TextLayout attached through setLayout is told of every change, so it lays the text out again.
 */
public class FormattedText extends Obj {

	private TextBuffer text = new TextBuffer();
	private CellValue2 format = new CellValue2();
	private boolean autoFit;
	private boolean richText;
	private TextLayout layout;

	public FormattedText() {
	}

	public void setLayout(TextLayout layout) {
		this.layout = layout;
	}

	/**
	 * A new layout of this text, told of its changes.
	 */
	public TextLayout createLayout() {
		// The new layout replaces any attached one, and the one it replaces is told of no further
		// changes.
		TextLayout created = new TextLayout(this, null);
		layout = created;
		return created;
	}

	/**
	 * Marks the attached layout out of date.
	 */
	public void setChangeFlags(int flags) {
		// The flags say what changed: 1 the text, 2 the runs, 4 the placement. With no layout
		// attached nothing is recorded.
		if (layout != null) {
			layout.addFlags(flags);
		}
	}

	public TextBuffer getText() {
		return text;
	}

	/**
	 * Shares the given buffer rather than copying it.
	 */
	public void setText(TextBuffer text) {
		this.text = text;
		setChangeFlags(1);
	}

	public String getPlainText() {
		return text.toString();
	}

	public void setPlainText(String s) {
		setText(new TextBuffer(s));
	}

	public void setPlainText(String s, Font2 font) {
		setPlainText(s);
		setFont(font);
	}

	/**
	 * Replaces the text and keeps the runs; returns whether the text changed.
	 */
	public boolean replaceText(String s) {
		// s must not be null, since equals is called on it. An equal text leaves the buffer, runs
		// and layout untouched.
		if (s.equals(getPlainText())) {
			return false;
		}
		setPlainText(s);
		return true;
	}

	public void setRunText(String s, Font2[] fonts, int[] offsets) {
		// The text goes in first, so the runs are set against the new text; a missing TextStyle is
		// created.
		setPlainText(s);
		if (format.runs == null) {
			format.runs = new TextStyle();
		}
		format.runs.setRuns(fonts, offsets);
	}

	public CellValue2 getFormat() {
		return format;
	}

	public TextStyle getParagraph() {
		return format.runs;
	}

	/**
	 * Puts the given runs in place, shared rather than copied, so that a caller can put back the
	 * runs it took with getParagraph.
	 */
	public void setParagraph(TextStyle runs) {
		// null is accepted and drops the runs; the next setFont or applyFont then makes a fresh
		// TextStyle.
		format.runs = runs;
		setChangeFlags(2);
	}

	/**
	 * One font for the whole text.
	 */
	public void setFont(Font2 font) {
		if (format.runs == null) {
			format.runs = new TextStyle();
		}
		format.runs.setUniformFont(font);
		setChangeFlags(2);
	}

	public void applyFont(Font2 font, int start, int length) {
		if (format.runs == null) {
			format.runs = new TextStyle();
		}
		// The current text length bounds the run, so set the text before applying fonts to parts
		// of it.
		format.runs.applyFont(font, start, length, text.count);
		setChangeFlags(2);
	}

	public int getRunCount() {
		return format.getFontCount();
	}

	public Font2 getRunFont(int run) {
		return format.getFont(run);
	}

	public int getRunStart(int run) {
		return format.getFontStart(run);
	}

	/**
	 * The run that holds the character at pos, 0 when there are no runs.
	 */
	public int getRunAt(int pos) {
		// A negative result from the TextStyle is taken as run 0.
		return getRunCount() == 0 ? 0 : Math.max(0, format.runs.endUpdate(pos));
	}

	public int getHorizontalAlign() {
		return format.getHorizontal();
	}

	public void setHorizontalAlign(int align) {
		format.setHorizontal(align);
		setChangeFlags(4);
	}

	public int getVerticalAlign() {
		return format.getVertical();
	}

	public void setVerticalAlign(int align) {
		format.setVertical(align);
		setChangeFlags(4);
	}

	public int getOrientation() {
		return format.getOrientation();
	}

	public void setOrientation(int orientation) {
		format.setOrientation(orientation);
		setChangeFlags(4);
	}

	public int getRotation() {
		return format.getRotation();
	}

	public void setRotation(int rotation) {
		format.setRotation(rotation);
		setChangeFlags(4);
	}

	public boolean isWordWrap() {
		return format.isWrap();
	}

	public void setWordWrap(boolean wrap) {
		format.setWrap(wrap);
		setChangeFlags(4);
	}

	/**
	 * Whether a word too long for its line is broken between characters.
	 */
	public boolean isAutoFit() {
		return autoFit;
	}

	public void setAutoFit(boolean autoFit) {
		this.autoFit = autoFit;
		setChangeFlags(4);
	}

	public void setRichText(boolean richText) {
		// Unlike the other setters this one calls no setChangeFlags, so an attached layout isn't
		// told.
		this.richText = richText;
	}

	/* The names that callers give the members above. */

	public TextBuffer getBuffer() {
		return getText();
	}

	public TextBuffer getContent() {
		return getText();
	}

	public TextStyle getRuns() {
		return getParagraph();
	}

	public CellValue2 getAttributes() {
		return getFormat();
	}

	public void setJustified(boolean wrap) {
		setWordWrap(wrap);
	}

	public void setStyle(int align) {
		setHorizontalAlign(align);
	}

	public void setSpacing(int align) {
		setVerticalAlign(align);
	}

	/* The names that TextLayout gives them. */

	public void addRun(TextLayout layout) {
		setLayout(layout);
	}

	public void notifyRuns(int flags) {
		setChangeFlags(flags);
	}

	public void setTextWithFont(TextBuffer text, Font2 font) {
		setText(text);
		setFont(font);
	}

	public int getAttrCount() {
		return getHorizontalAlign();
	}

	public int getFormatLength() {
		return getVerticalAlign();
	}

	public int getColorFlags() {
		return getOrientation();
	}

	public int getDecorFlags() {
		return getRotation();
	}

	public void setBorder(int rotation) {
		setRotation(rotation);
	}

	public boolean isFlagged() {
		return isWordWrap();
	}

	public boolean isSimple() {
		return isAutoFit();
	}

	public int getStyleFlags() {
		return getRunCount();
	}

	public Font2 getFontAt(int run) {
		return getRunFont(run);
	}

	public int getSizeAt(int run) {
		return getRunStart(run);
	}

	public int getFormatAttr(int pos) {
		return getRunAt(pos);
	}
}
