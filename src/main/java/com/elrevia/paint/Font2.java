package com.elrevia.paint;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.ListEntry;
import com.elrevia.util.Obj;

/**
 * A font as the workbook keeps it: face name, size in twips (1/20 point), style flags and a
 * colour. As an entry of the book's font table its state is its index there.
 */
public class Font2 extends ListEntry {

	public String name;
	public int size;
	public boolean bold;
	public boolean italic;
	public boolean underline;
	public boolean strikeout;
	public boolean outline;
	public boolean shadow;
	public int color;
	public int charset;
	public int flags;

	/**
	 * The no-argument font has a null name, size 0 and every flag false until set, configure or
	 * copyFrom fills it.
	 */
	public Font2() {
	}

	public Font2(String name, int size, boolean bold, boolean italic) {
		this.name = name;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
	}

	/**
	 * Leaves charset and flags as they were, so a font reused through set keeps them from before.
	 */
	public void set(int size, boolean bold, boolean italic, boolean underline, boolean strikeout,
			boolean outline, boolean shadow, int color, String name) {
		this.size = size;
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
		this.strikeout = strikeout;
		this.outline = outline;
		this.shadow = shadow;
		this.color = color;
		this.name = name;
	}

	/**
	 * Clears underline, strikeout, outline, shadow and colour; charset and flags keep their
	 * values.
	 */
	public void set(int size, String name, boolean bold, boolean italic) {
		set(size, bold, italic, false, false, false, false, 0, name);
	}

	/**
	 * Copies every attribute field, charset and flags too, but not the table index that ListEntry
	 * holds as state.
	 */
	public void copyFrom(Font2 other) {
		name = other.name;
		size = other.size;
		bold = other.bold;
		italic = other.italic;
		underline = other.underline;
		strikeout = other.strikeout;
		outline = other.outline;
		shadow = other.shadow;
		color = other.color;
		charset = other.charset;
		flags = other.flags;
	}

	/**
	 * A copy of the attributes: a new font outside the font table.
	 */
	public Obj clone(CopyInfo info) {
		Font2 f = new Font2();
		f.copyFrom(this);
		return f;
	}

	/**
	 * Fonts compare equal when every attribute but the table index matches.
	 */
	public int compare(Obj other, CopyInfo info) {
		// Returns only 0 or 1, so it tells equal from unequal and gives no order for sorting.
		Font2 f = (Font2) other;
		if (f == null || size != f.size || bold != f.bold || italic != f.italic || underline != f.underline
				|| strikeout != f.strikeout || outline != f.outline || shadow != f.shadow || color != f.color
				|| charset != f.charset || !(name == null ? f.name == null : name.equals(f.name))) {
			return 1;
		}
		return 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The size in twips */
	public int getSize() {
		return size;
	}

	/**
	 * The parameter is a short; a size above 32767 twips reaches the field only through set or a
	 * constructor.
	 */
	public void setSize(short size) {
		this.size = size;
	}

	/**
	 * The size in points at the given zoom percentage, rounded: 200 twips at 100 gives 10.
	 */
	public int getPointSize(int zoom) {
		// Adding 1000 rounds halves up: 210 twips at 100 gives 22000 / 2000 = 11, and 200 twips at
		// 150 gives 31000 / 2000 = 15.
		return (size * zoom + 1000) / 2000;
	}

	public int getColor() {
		return color;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public boolean isUnderline() {
		return underline;
	}

	public boolean isStrikeout() {
		return strikeout;
	}

	public int getIndex() {
		// The index and ListEntry's state are one value, so setIndex and setState overwrite each
		// other.
		return getState();
	}

	public void setIndex(int index) {
		setState(index);
	}

	/**
	 * Whether the font holds no place in the font table yet.
	 */
	public boolean needsUpdate() {
		return !hasIndex();
	}

	/**
	 * Marks the entry as still in use while the font table is compacted.
	 */
	public void refresh() {
		updateMoved();
	}

	/* The names that callers give the members above. */

	public int getHeight() {
		return size;
	}

	public int getSizeTwips() {
		return size;
	}

	public int getCharWidth() {
		return size;
	}

	public int getSize(int zoom) {
		return getPointSize(zoom);
	}

	public int getColorIndex() {
		return color;
	}

	public void setFontName(String name) {
		setName(name);
	}

	public void configure(int size, boolean bold, boolean italic, boolean underline, boolean strikeout,
			boolean outline, boolean shadow, int color, String name) {
		set(size, bold, italic, underline, strikeout, outline, shadow, color, name);
	}

	public void define(int size, boolean bold, boolean italic, boolean underline, boolean strikeout,
			boolean outline, boolean shadow, int color, String name) {
		set(size, bold, italic, underline, strikeout, outline, shadow, color, name);
	}
}
