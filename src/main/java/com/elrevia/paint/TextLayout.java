package com.elrevia.paint;

import com.grid.mvc.Model;
import com.elrevia.util.CharClassTable;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.TextBuffer;

/**
 * TextLayout manages the formatting of text so it 
 * can be displayed at any size and in any orientation.  It 
 * extracts lines of text, handles word-wrap, applies justification, 
 * and other layout considerations.  Instances of this class are 
 * used to calculate the size needed for text, draw it, 
 * or as intermediate storage of wrapped lines.
 */
public class TextLayout extends Obj {

	private int leading;
	private int unitsPerPoint = 20;	// Units of the leading in a point, 20 for twips
	private FormattedText format;
	private Model model;

	private LineInfo[] lines;
	private int lineCount;
	private TextPainter host;			// Used when the canvas is null
	private int flags = 15;				// Internal layout flags, non-zero forces a relayout
	private int dpiX;
	private int dpiY;
	private int wrapWidth;
	private int wrapHeight;

	private CharClassTable charFlagCache;
	private int[] charFlags;

	private long cachedSize = -1;		// Cached width/height, -1 if not calculated
	private double sinAngle;			// sin(angle)
	private double cosAngle;			// cos(angle)
	private double tanAngle;			// tan(angle)
	private double angle;				// current rotation angle in radians
	private FormattedText scratchFormat;// Scratch FormattedText reused by the layout entry points
	private int availableWidth;			// Wrap width of the last layout, used to justify rotated lines
	private int rotatedHeight;			// Height of a rotated object
	private int rotatedOffset;			// Offset to the first rotated line

	private Bounds scratchBounds = new Bounds();
	private static int flagMask = 0xF200;

	/** Layout information for one line of text. */
	private class LineInfo {
		public int start;				// First character of the line
		public int end;					// Last character of the line
		public int width;
		public int height;
		public int spaces;				// Number of spaces in the line
		public int offset;				// Baseline offset from the top of the line
		public boolean newline;			// Line ends with CR or LF

		public String toString() {
			return super.toString();
		}
	}

	// Return the line at idx, or a new empty LineInfo if there is none.
	private LineInfo lineAt(int idx) {
		if ((lines != null) && (idx >= 0) && (idx < lines.length) && (lines[idx] != null)) {
			return lines[idx];
		}
		return new LineInfo();
	}

	/**
	 * Construct a text-layout object for the given FormattedText.
	 */
	public TextLayout(FormattedText f, Model m) {
		format = f;
		model = m;
	}

	/**
	 * Construct a text-layout object attached to a host that measures and draws for it.
	 */
	public TextLayout(TextPainter host) {
		this(null,null);
		this.host = host;
	}

	/**
	 * Start a new line at the given character. 
	 */
	private LineInfo startLine(Canvas p, LineInfo l, int end) {
		addLine(l);
		// lineAt returns the next slot if one remains from an earlier layout, so existing LineInfo
		// objects are reused.
		l = lineAt(lineCount);
		// The font of the new line's first character is applied before that line is measured.
		int fmt = format.getFormatAttr(end);
		applyFont(p, format.getFontAt(fmt));
		l.end = end;
		l.start = end;
		l.width = 0;
		l.height = 0;
		l.spaces = 0;
		l.newline = false;
		return l;
	}

	/**
	 * Add current line to list of lines.
	 */
	private void addLine(LineInfo l) {
		if (lines == null) {
			lines = new LineInfo[10];
			lineCount = 0;
		} else if (lineCount >= lines.length) {
			// Grows in steps of 10 lines. finishLines later trims the array to the exact count.
			LineInfo[] nl = new LineInfo[lines.length + 10];
			System.arraycopy(lines, 0, nl, 0, lines.length);
			lines = nl;					// If master list full then grow it
		}
		lines[lineCount++] = l;
	}

	/**
	 * Layout a range of text into bounds.
	 */
	private void layoutLineRange(Canvas p, Font2 f, Bounds b, TextBuffer text, int start, int end) {
		if (f != null) {
			applyFont(p, f);
		}
		b.right = b.left + measureSegment(p, text, start, end);
		b.bottom = b.top + ascent(p);
	}

	/**
	 * Check if the range of text has no CR, LF, or TAB characters.
	 */
	private boolean isSingleLine(TextBuffer cv, int from, int size) {
		// TAB also disqualifies the single-line fast path, not only CR and LF.
		for (int i = from, j = i + size; i < j; i++) {
			char c = cv.chars[i];
			if ((c == '\r') || (c == '\n') || (c == '\t')) {
				return false;
			}
		}
		return true;
	}

	/** 
	 * Prepare for assignment.
	 */
	public void clear() {
		format = null;
	}

	/** 
	 * Duplicate this object.
	 */
	public Obj clone(CopyInfo uo) throws F1Exception {
		TextLayout n = new TextLayout(format, model);
		n.copy(this, null);
		return n;
	}

	/**
	 * Assignment.
	 */
	public void copy(Obj src, CopyInfo uo) throws F1Exception {
		super.copy(src, uo);
		TextLayout in = (TextLayout)src;
		format = in.format;
		model = in.model;
		// flags is copied, so a copy relays out whenever the source would. Line data is not
		// copied.
		flags = in.flags;
	}

	/**
	 * Draw this format to supplied context.
	 * 
	 * @param p Drawing Canvas
	 * @param left Left edge of text box
	 * @param top Top of text box
	 * @param width Width of text box
	 * @param height Height of text box
	 */
	public void draw(Canvas p, int left, int top, int width, int height) {
		if ((format == null) || (format.getText() == null) || (format.getText().count < 1) || (width < 1) || height < 1) {
			return;
		}

		// Both measurements run a layout. The second call reuses cachedSize unless the constraints
		// changed.
		int needsLayoutWidth = widthOf(p, width, height);
		int needsLayoutHeight = measureWidth(p, width, height);
		// If the given constraints are insufficient then clip the drawing.
		boolean isClipped = needsLayoutWidth > width || needsLayoutHeight > height;
		// If clipped then region needs to be preserved.
		if (isClipped) {
			p.drawRectNow(left, top, width, height);
		}
		// See if simple styling can be drawn as a single aligned line.
		CellValue2 c = format.getFormat();
		boolean simple = false;
		// The fast path applies only to non-text, non-blank values with no flags, types 1 to 3,
		// one font and no CR, LF or TAB. It skips line layout entirely.
		if (!c.isWrap() && !c.isStacked() && c.getRotation() == 0) {
			int ct = c.getHorizontal();
			if (ct == 1 || ct == 3 || ct == 2) {
				TextStyle sty = c.getRuns();
				simple = (sty == null || sty.getFontCount() == 1)
					&& isSingleLine(format.getText(), 0, format.getText().count);
			}
		}
		if (simple) {
			// If alignment is simple then don't layout.
			scratchBounds.left = left;
			scratchBounds.top = top;
			scratchBounds.right = left + width;
			scratchBounds.bottom = top + height;
			Font2 cf = null;
			if (format.getFormat() != null && format.getFormat().getRuns() != null) {
				cf = format.getFontAt(0);
			}
			layoutAlignedLine(p, cf, scratchBounds,
				format.getAttrCount(),
				format.getFormatLength(),
				format.getText(),
				0, format.getText().count);
		}
		else {
			// Alignments 0 to 3 lay out rows first. The default case does its own measuring
			// through measureText.
			switch (resolveAlignment(p)) {
			case 0:
				layoutRows(p, width, height);
				drawLinesAligned(p, left, top, width, height);
				break;
			case 1:
				layoutRows(p, width, height);
				drawColumns(p, left, top, width, height);
				break;
			case 2:
				layoutRows(p, width, height);
				// Orientation 2 starts at the bottom edge and advances upward (sign -1).
				// Orientation 3 starts at the right edge and advances downward (sign +1).
				drawStacked(p, left, top + height, width, height, -1);
				break;
			case 3:
				layoutRows(p, width, height);
				drawStacked(p, left + width, top, width, height, 1);
				break;
			default:
				drawRotated(p, left, top, width, height);
				break;
			}
		}
		if (isClipped) {
			p.endDrawing();
		}
	}

	/** 
	 * Draw horizontal lines with vertical and horizontal alignment applied.
	 */
	private void drawLinesAligned(Canvas p, int left, int top, int width, int height) {
		// leftOver and modulo spread free vertical space between lines when distributing. modulo
		// gives one extra pixel to each of the first gaps.
		int leftOver = 0, modulo = 0;
		int alignH = format.getFormatLength();
		int alignV = format.getAttrCount();
		if (alignH != 0) {
			int heightUsed = 0;
			// lines.length equals the number of laid-out lines because finishLines trims the
			// array.
			for (int i = 0; i < lines.length; i++) {
				heightUsed += lines[i].height;
			}
			switch (alignH) {
			case 1:
				top += (height - heightUsed) / 2;
				break;
			case 2:
				top += height - heightUsed;
				break;
			case 3:
				// With one line there are no gaps, so nothing is distributed. This also avoids a
				// division by zero.
				if (lines.length > 1) {
					// For example, height 100, 91 pixels used and 4 lines give 3 pixels per gap
					// and modulo 0.
					leftOver = (height - heightUsed) / (lines.length - 1);
					modulo = (height - heightUsed) % (lines.length - 1);
				}
				break;
			// all other cases require no adjustment
			}
		}
		// Cycle through lines and draw them
		for (int i = 0; i < lines.length; i++) {
			switch (alignV) {
			case 1:
				drawLine(p, left, top, i);
				break;
			case 2:
				drawLine(p, left + (width - lines[i].width) / 2, top, i);
				break;
			case 3:
				drawLine(p, left + width - lines[i].width, top, i);
				break;
			case 5:
				drawJustified(p, left, top, i, width);
			}
			top += lines[i].height + leftOver;
			if (modulo > 0) {
				top++;
				modulo--;
			}
		}
	}

	/** 
	 * Draw text horizontally (across) the page.
	 * 
	 * @param p Drawing Canvas
	 * @param left Left edge of text rectangle
	 * @param top Top of text rectangle
	 * @param lineNo Line number to draw.
	 */
	private void drawLine(Canvas p, int left, int top, int lineNo) {
		drawLineSegment(p, left, top, lines[lineNo].start, lines[lineNo].end, lines[lineNo].offset);
	}

	/** 
	 * Draw text horizontally, breaking at fonts.
	 * 
	 * @param p Drawing Canvas
	 * @param left Left draw position
	 * @param top Draw position at the text baseline without ascent offset.
	 * @param start First character to draw.
	 * @param end Last character to draw
	 * @param ascent Offset added to top to reach the baseline
	 */
	private void drawLineSegment(Canvas p, int left, int top, int start, int end, int ascent) {
		TextBuffer cc = format.getText();
		top += ascent;
		int finish;
		for (int mt = start; mt <= end; mt = finish + 1) {
			finish = Math.min(end, lineEnd(mt));
			int f = format.getFormatAttr(mt);
			applyFont(p, format.getFontAt(f));
			p.drawText(cc, mt, finish - mt + 1, left, top);
			if (finish < end) {
				left += measureSegment(p, format.getText(), mt, finish - mt + 1);
			}
		}
	}

	/**
	 * Draw a line of text horizontally with justification applied.
	 * 
	 * @param p Canvas
	 * @param left Left edge of text area
	 * @param top Top of text area
	 * @param lineNo Line no to scan for spaces.
	 * @param width Width available for justification
	 */
	private void drawJustified(Canvas p, int left, int top, int lineNo, int width) {
		// Lines that end on a CR or LF, or that hold no spaces, are drawn unjustified so that
		// paragraph-ending lines keep their natural width.
		if (lines[lineNo].spaces > 0 && width != lines[lineNo].width && !lines[lineNo].newline) {
			int mt = lines[lineNo].start;
			int finish = lines[lineNo].end;
			TextBuffer cc = format.getText();
			int inflags[] = charFlags(cc);		// Status of each character
			top += lines[lineNo].offset;
			int bestSeg = 0;
			int extraCnt = 0;
			// Spreads the free width over the spaces. For example, width 100, line width 90 and 3
			// spaces give bestSeg 3 and extraCnt 1, so the first space gets 4 pixels and the
			// others 3.
			bestSeg = (width - lines[lineNo].width) / lines[lineNo].spaces;
			extraCnt = (width - lines[lineNo].width) % lines[lineNo].spaces;
			int stringFinish;
			while (mt <= finish) {
				// Find nearest space to start of segment
				int k = mt;
				// Each drawn piece ends at the next space or at the next font boundary, whichever
				// is first. Extra width is added only after a piece that ended on a space.
				while ((k <= finish) && ((inflags[k] & 0x80000) == 0)) {
					k++;
				}
				// With no space left, the rest of the line is one piece.
				if (k > finish) k = finish;
				// Must stop at next font boundary
				stringFinish = Math.min(k, Math.min(finish, lineEnd(mt)));
				int f = format.getFormatAttr(mt);
				applyFont(p, format.getFontAt(f));
				p.drawText(cc, mt, stringFinish - mt + 1, left, top);
				if (stringFinish < finish) {
					left += measureSegment(p, format.getText(), mt, stringFinish - mt + 1);
					// Justification only applied at end of spaces
					if (stringFinish == k) {
						left += bestSeg;
						if (extraCnt > 0) {
							left++;
							extraCnt--;
						}
					}
				}
				mt = stringFinish + 1;
			}
		}
		else {
			drawLine(p, left, top, lineNo);
		}
	}

	/**
	 * Draw an aligned line of text.
	 * Does not wrap or evaluate line breaks
	 * @param p Canvas
	 * @param font Font to apply, or null to keep the current one
	 * @param b Bounds to align within
	 * @param hAlign Horizontal alignment
	 * @param vAlign Vertical alignment
	 * @param text Text to draw
	 * @param start First character
	 * @param length Number of characters
	 */
	private void layoutAlignedLine(Canvas p, Font2 font, Bounds b, int hAlign, int vAlign,
		TextBuffer text, int start, int length) {
		int cursorX = b.left, baseline = b.top;
		if (font != null) {
			applyFont(p, font);
		}
		switch (hAlign) {
		case 2:
			cursorX += (b.width() - measureSegment(p, text, start, length)) / 2;
			break;
		case 3:
			cursorX += b.width() - measureSegment(p, text, start, length);
			break;
		}
		switch (vAlign) {
		case 1:
			baseline += (b.height() - ascent(p)) / 2;
			break;
		case 2:
			baseline += b.height() - ascent(p);
			break;
		}
		p.drawText(text, start, length, cursorX, baseline + p.getLineHeight());
	}

	/**
	 * Render text at an angle.  Plot each line independently due to skew.
	 * 
	 * @param p Canvas
	 * @param left X coord of top-left corner
	 * @param top Y coord of top corner
	 * @param w Total available width
	 * @param h Total available height
	 */
	private void drawRotated(Canvas p, int left, int top, int w, int h) {
		// Find out how big the rotated text group is
		long key = measureText(p, w, h);
		int gh = (int)(key >> 32);
		int gw = (int)key;
		int free = 0;
		int modulo = 0;
		int ignores[] = charFlags(this.format.getText());		// Status of each character
		int rot = 0;
		// Rotation applies only when the canvas is visible or, without a canvas, when the host can
		// rotate text. Otherwise rot stays 0 and the text is treated as a positive angle.
		boolean rotated = p != null ? p.isVisible() : host != null ? host.canRotateText() : false;
		if (rotated)
			rot = format.getDecorFlags();
		// Calculate vertical alignment
		switch (format.getFormatLength()) {
		case 0:
			if (rot >= 0)
				top += gh;
			break;
		case 1:
			top += rot >= 0 ? h - (h - gh) / 2 : (h - gh) / 2;
			break;
		case 2:
			top += rot >= 0 ? h : h - gh;
			break;
		case 3:
			if (rot >= 0)
				top += h;
			break;
		}
		// Calculate initial horizontal position
		switch (format.getAttrCount()) {
		case 2:
			left += (w - gw) / 2;
			break;
		case 3:
			left += w - gw;
			break;
		case 5:
			// Distributed alignment spreads the unused width between the lines, using the same
			// quotient and remainder scheme as the horizontal case.
			if (lines.length > 1) {
				free = (w - gw) / (lines.length - 1);
				modulo = (w - gw) % (lines.length - 1);
			}
			break;
		// no other case requires left adjustment.
		}
		double penX = left;
		if (rot >= 0) {
			for (int i = 0; i < lines.length; i++) {
				// for the growing height, we must adjust baseline.
				double pen0 = lines[i].height - lines[i].offset;
				double x = penX + lines[i].offset * sinAngle;
				double y = top - (pen0) * cosAngle;
				drawRotatedLine(p, x, y, i, ignores, gw);
				if (i < lines.length - 1) {
					// Steps to the next line along the x axis: this line's height projected by
					// sin, plus the next line's height slid along the slant by cos/tan.
					penX = penX + lines[i].height * sinAngle + lines[i + 1].height * cosAngle / tanAngle + free;
					if (modulo > 0) {
						penX += 1.0;
						modulo--;
					}
				}
			}
			return;
		}
		// Draw from the last line back to the first
		for (int i = lines.length - 1; i >= 0; i--) {
			double pen0 = lines[i].height - lines[i].offset;
			double x = penX + pen0 * sinAngle;
			double y = top + lines[i].offset * cosAngle;
			drawRotatedLine(p, x, y, i, ignores, gw);
			if (i > 0) {
				penX = penX + lines[i].height * sinAngle + lines[i - 1].height * cosAngle / tanAngle + free;
				if (modulo > 0) {
					penX += 1.0;
					modulo--;
				}
			}
		}
	}

	/** 
	 * Draw text along a skewed baseline.
	 * 
	 * @param p Drawing Canvas
	 * @param x X coord, non-integer for written precision
	 * @param y Draw y position To line baseline
	 * @param lineNo Index of line to render
	 * @param ignores Flags for each character, processed when justifying.
	 * @param groupWidth Width of overall group for use when aligning.
	 */
	private void drawRotatedLine(Canvas p, double x, double y, int lineNo, int[] ignores, int groupWidth) {
		int mt = lines[lineNo].start;
		int finish = lines[lineNo].end;
		TextBuffer cc = format.getText();
		int extraCnt = 0;
		int bestSeg = 0;				// Extra space added at word boundary
		int hAlign = format.getAttrCount();
		if (hAlign == 3 || hAlign == 2) {
			if (lines.length > 1) {
				// The gap is the line's shortfall against the group width. It is halved for
				// centering and moved along the rotated baseline.
				double gap = (groupWidth - lines[lineNo].width);
				if (hAlign == 2)
					gap /= 2.0;
				x += gap * sinAngle;
				int rot = 0;
				boolean rotated = p != null ? p.isVisible() : host != null ? host.canRotateText() : false;
				if (rotated)
					rot = format.getDecorFlags();
				if (rot >= 0)
					y -= gap * cosAngle;
				else
					y += gap * cosAngle;
			}
		}
		else if (hAlign == 5 && lines[lineNo].spaces >= 1) {
			// availableWidth is the wrap width saved by layoutRows, so rotated justification fills
			// the same extent the text was wrapped to.
			bestSeg = (availableWidth - lines[lineNo].width) / lines[lineNo].spaces;
			extraCnt = (availableWidth - lines[lineNo].width) % lines[lineNo].spaces;
		}
		while (mt <= finish) {
			// Must stop at next font boundary
			int stringFinish = Math.min(finish, lineEnd(mt));
			int k = -1;
			if (extraCnt != 0 || bestSeg != 0) {
				// Find nearest space to start of segment
				k = mt;
				while ((k <= finish) && ((ignores[k] & 0x80000) == 0)) {
					k++;
				}
				if (k > finish) k = finish;
				stringFinish = Math.min(k, stringFinish);
			}
			int f = format.getFormatAttr(mt);
			applyFont(p, format.getFontAt(f));
			// Coordinates are rounded to the nearest pixel only at draw time. x and y stay
			// fractional so rounding errors do not accumulate along the line.
			p.drawTextRotated(cc, mt, stringFinish - mt + 1, (int)(x + .5), (int)(y + .5), -angle);
			if (stringFinish < finish) {
				// Progress is in upward direction if angle is positive.
				int pen = measureSegment(p, format.getText(), mt, stringFinish - mt + 1);
				x += pen * sinAngle;
				// A positive angle means the text climbs, so screen y decreases as the pen
				// advances.
				if (angle > 0)
					y -= pen * cosAngle;
				else
					y += pen * cosAngle;
				// Justification only applied at end of spaces
				if (stringFinish == k) {
					if (bestSeg != 0) {
						x += sinAngle * bestSeg;
						if (angle > 0)
							y -= bestSeg * cosAngle;
						else
							y += bestSeg * cosAngle;
					}
					if (extraCnt > 0) {
						x += sinAngle;
						if (angle > 0)
							y -= cosAngle;
						else
							y += cosAngle;
						extraCnt--;
					}
				}
			}
			mt = stringFinish + 1;
		}
	}

	/**
	 * Lay out formatted text into bounds.  Depending on the flags this either
	 * measures the text and updates the bounds, or draws it.
	 * @param dc Drawing canvas
	 * @param f Formatted text
	 * @param b Bounds to fill or update
	 * @param flags Layout flags
	 * @return upper 32 = ascent for a simple single line, otherwise upper 32 = rotated height, lower 32 = rotated offset
	 */
	public long layoutFormat(Canvas dc, FormattedText f, Bounds b, int flags) {
		// See if simple styling can be achieved with a single aligned line.
		CellValue2 c = f.getFormat();
		if (!c.isWrap() && !c.isStacked() && c.getRotation() == 0) {
			int ct = c.getHorizontal();
			if (ct == 1 || ct == 3 || ct == 2) {
				TextStyle sty = c.getRuns();
				// If alignment is simple then don't layout.
				if ((sty == null || sty.getFontCount() == 1) && isSingleLine(f.getText(), 0, f.getText().count)) {
					Font2 cf = null;
					if (f.getFormat() != null && f.getFormat().getRuns() != null) {
						cf = f.getFontAt(0);
					}
					// Bits in flagMask (0xF200) select measuring. Without them the text is drawn.
					if ((flags & flagMask) != 0) {
						layoutLineRange(dc, cf, b, f.getText(), 0, f.getText().count);
					}
					else {
						layoutAlignedLine(dc, cf, b, f.getAttrCount(), f.getFormatLength(), f.getText(), 0, f.getText().count);
					}
					return (long)ascent(dc) << 32;
				}
			}
		}
		this.format = f;
		// Forces a fresh layout, because the FormattedText passed in may differ from the one
		// behind the cached lines.
		addFlags(0xffff);
		if ((flags & flagMask) != 0) {
			// A measure request with one zero dimension is turned into an unbounded measure on
			// that axis. A zero width becomes 0x2000 and a zero height becomes 0x8000.
			if ((flags & 0x200) != 0 && (b.width() > 0 || b.height() > 0)) {
				if (b.width() == 0) {
					flags = flags & ~0x200 | 0x2000;
				}
				if (b.height() == 0) {
					flags = flags & ~0x200 | 0x8000;
				}
			}
			if ((flags & 0x1000) != 0) {
				// 0x3fffffff stands for "no limit". It is large, yet still leaves room for
				// additions without int overflow.
				b.right = b.left + this.widthOf(dc, 0x3fffffff, b.height());
			}
			else if ((flags & 0x4000) != 0) {
				b.bottom = b.top + this.measureWidth(dc, b.width(), 0x3fffffff);
			}
			else if ((flags & 0x2000) != 0) {
				long key = this.measureText(dc, 0x3fffffff, b.height());
				b.right = b.left + (int)key;
				b.bottom = b.top + (int)(key >> 32);
			}
			else if ((flags & 0x8000) != 0) {
				long key = this.measureText(dc, b.width(), 0x3fffffff);
				b.right = b.left + (int)key;
				b.bottom = b.top + (int)(key >> 32);
			}
			else if ((flags & 0x200) != 0) {
				long key = this.measureText(dc, b.width(), b.height());
				// With 0x800 both edges are updated. Otherwise only the height is reported and the
				// given width is kept.
				if ((flags & 0x800) != 0) {
					b.right = b.left + (int)key;
					b.bottom = b.top + (int)(key >> 32);
				}
				else {
					b.bottom = b.top + (int)(key >> 32);
				}
			}
		}
		else {
			draw(dc, b.left, b.top, b.width(), b.height());
		}
		// Cleared so that the scratch or caller's FormattedText is not kept after the call. Any
		// later call must supply a format again.
		this.format = null;		// Don't hold onto temporary format variable
		return ((long)rotatedHeight << 32) | rotatedOffset;
	}

	/**
	 * Interpret text for laying out.
	 * Follow the simple process if styling is simple (single-line, no border, 
	 * no justification).  Otherwise fill the scratch FormattedText with 
	 * the specified TextBuffer for a heavier layout.
	 * @param dc Drawing canvas
	 * @param text Text to lay out
	 * @param b Bounds for the layout process.
	 * @param flags Layout flags
	 * @param sty Paragraph style, or null
	 * @return see layoutFormat
	 */
	public long layoutText(Canvas dc, TextBuffer text, Bounds b, int flags, TextStyle sty) {
		int orient = orientationOf(flags);
		boolean hasGraff = orient == 1 || orient == 3 || orient == 2;
		// Falls back to a full layout if any of these hold: the orientation is not 1 to 3, a
		// border is set in bits 16 to 23, 0x100 is set without 0x80, the style has several fonts,
		// or the text has CR, LF or TAB.
		if (!hasGraff || (flags >>> 16 & 0xff) != 0 || ((flags & 0x100) != 0 && (flags & 0x80) == 0) || (sty != null && sty.getFontCount() != 1) || !isSingleLine(text, 0, text.count)) {
			FormattedText frmt = scratchFormat();
			TextStyle parascr = null;
			// A supplied style temporarily replaces the scratch paragraph. The previous paragraph
			// is restored after layout because the scratch object is reused.
			boolean hasCtrl = sty != null;
			if (hasCtrl) {
				frmt.setText(text);
				parascr = frmt.getParagraph();
				frmt.setParagraph(sty);
			} else {
				frmt.setTextWithFont(text, dc != null ? dc.getCellStyle() : host != null ? host.getFont() : null);
			}
			frmt.setJustified((flags & 0x100) != 0 && (flags & 0x80) == 0);
			frmt.setAutoFit((flags & 0x100) != 0 && (flags & 0x80) == 0);
			frmt.setStyle(orientationOf(flags));
			// 0x10 forces spacing 0 and takes priority over 0x40 (spacing 2), which takes priority
			// over 0x20 (spacing 1).
			frmt.setSpacing((flags & 0x10) != 0 ? 0 : ((flags & 0x40) != 0 ? 2 : ((flags & 0x20) != 0 ? 1 : 0)));
			int brdr = flags >>> 16 & 0xff;
			// Non-zero border codes are shifted down by 0x5b before being stored. Zero stays zero.
			if (brdr == 0)
				brdr = 0;
			else
				brdr = brdr - 0x5b;
			frmt.setBorder(brdr);
			long key = layoutFormat(dc, frmt, b, flags);
			if (hasCtrl) {
				frmt.setParagraph(parascr);
			}
			return key;
		}
		else {
			// If alignment is simple then don't layout.
			Font2 cf = sty == null ? null : sty.getFont(0);
			if ((flags & flagMask) != 0) {
				layoutLineRange(dc, cf, b, text, 0, text.count);
			}
			else {
				layoutAlignedLine(dc, cf, b, orientationOf(flags),
					(flags & 0x10) != 0 ? 0 : ((flags & 0x40) != 0 ? 2 : ((flags & 0x20) != 0 ? 1 : 0)),
					text, 0, text.count);
			}
			return (long)ascent(dc) << 32;
		}
	}

	/**
	 * Interpret text laid out with the formatting of a CellValue2.
	 * @param dc Drawing canvas
	 * @param text Text to be laid out.
	 * @param bnds Layout box for text
	 * @param val Applied formatting
	 * @param flags Formatting bit flags
	 * @return see layoutFormat
	 */
	public long layoutCell(Canvas dc, TextBuffer text, Bounds bnds, CellValue2 val, int flags) {
		int orient = orientationOf(flags);
		boolean hasGraff = orient == 1 || orient == 3 || orient == 2;
		if (hasGraff && (flags >>> 16 & 0xff) == 0 && ((flags & 0x100) == 0 || (flags & 0x80) != 0)
				&& !val.isWrap() && !val.isStacked() && val.getRotation() == 0) {
			int vt = val.getHorizontal();
			if (vt == 1 || vt == 3 || vt == 2) {
				TextStyle sty = val.getRuns();
				if ((sty == null || sty.getFontCount() == 1) && isSingleLine(text, 0, text.count)) {
					Font2 cf = val != null && val.getRuns() != null ? val.getFont(0) : null;
					if ((flags & flagMask) != 0) {
						layoutLineRange(dc, cf, bnds, text, 0, text.count);
					}
					else {
						layoutAlignedLine(dc, cf, bnds, orientationOf(flags),
							(flags & 0x10) != 0 ? 0 : ((flags & 0x40) != 0 ? 2 : ((flags & 0x20) != 0 ? 1 : 0)),
							text, 0, text.count);
					}
					return (long)ascent(dc) << 32;
				}
			}
		}
		FormattedText f = scratchFormat();
		f.setText(text);
		// Copies the format only when it differs. notifyRuns then rebuilds the font runs the new
		// format may change.
		if (!val.isEqualTo(f.getFormat())) {
			f.getFormat().copyFrom(val);
			f.notifyRuns(0xff);			// Rescan for runs because format may have changed.
		}
		// Text with no font runs gets the canvas cell style, or the host font when there is no
		// canvas.
		if (f.getStyleFlags() == 0)
			f.setFont(dc != null ? dc.getCellStyle() : host != null ? host.getFont() : null);
		return layoutFormat(dc, f, bnds, flags);
	}

	/**
	 * Draw lines as vertical columns, each line's text stacked downward.
	 * 
	 * @param p Drawing Canvas
	 * @param left Left edge of text rectangle
	 * @param top Top of text rectangle
	 * @param width Width of text rectangle
	 * @param height Height of text rectangle
	 */
	private void drawColumns(Canvas p, int left, int top, int width, int height) {
		int leftOver = 0, modulo = 0;
		// In vertical columns the two alignment attributes swap roles: the vertical setting
		// positions text along each column.
		int alignH = format.getFormatLength();	// Entry is on H-Alignment, not V Alignment
		int alignV = format.getAttrCount();
		if (alignV != 1) {
			int widthUsed = 0;
			for (int i = 0; i < lines.length; i++) {
				// Each line's height is its column width here, so the sum is the total width the
				// columns use.
				widthUsed += lines[i].height;
			}
			switch (alignV) {
			case 5:
				if (lines.length > 1) {
					leftOver = (width - widthUsed) / (lines.length - 1);
					modulo = (width - widthUsed) % (lines.length - 1);
				}
				break;
			case 2:
				left += (width - widthUsed) / 2;
				break;
			case 3:
				left += width - widthUsed;
				break;
			// All others require no adjustment in advance.
			}
		}
		for (int i = 0; i < lines.length; i++) {
			int startAt = top;
			int lineWidth = lines[i].width;
			switch (alignH) {
			case 1:
				startAt += (height - lines[i].width) / 2;
				break;
			case 2:
				startAt += height - lines[i].width;
				break;
			case 3:
				// Distributed alignment stretches each column line to the full height by
				// justifying between spaces.
				lineWidth = height;
				break;
			}
			drawColumnLine(p, left, startAt, i, lineWidth);
			left += lines[i].height + leftOver;
			if (modulo > 0) {
				left++;
				modulo--;
			}
		}
	}

	/**
	 * Draw one line of a column, stacking its segments downward and centering 
	 * each within the column.
	 * 
	 * @param p Canvas
	 * @param left Left draw position
	 * @param top Top draw position
	 * @param line Index into lines of the line to draw.
	 * @param lineWidth Length of line to justify to.  If no spaces or no extra length then this is ignored.
	 */
	private void drawColumnLine(Canvas p, int left, int top, int line, int lineWidth) {
		int leftOver = 0, modulo = 0;
		if ((lines[line].spaces > 0) && (lineWidth != lines[line].width) && (!lines[line].newline)) {
			leftOver = (lineWidth - lines[line].width) / lines[line].spaces;
			modulo = (lineWidth - lines[line].width) % lines[line].spaces;
		}
		int mt = lines[line].start;
		int finish = lines[line].end;
		int wide = lines[line].height;
		int inflags[] = charFlags(format.getText());		// Status of each character
		int stringFinish;
		while (mt <= finish) {
			// Each segment ends just before the next break point, clamped to the line end.
			// Segments are stacked downward and centered in the column width.
			stringFinish = Math.min(nextBreak(mt, inflags), finish + 1) - 1;
			long key = measureRange(p, mt, stringFinish);
			int pen2 = (int)key;
			int pen0 = (int)(key >> 32);
			drawLineSegment(p, left + (wide - pen2) / 2, top, mt, stringFinish, measureMaxWidth(p, mt, stringFinish));
			top += pen0;
			// Check if the segment just drawn holds a space
			if (leftOver != 0 || modulo != 0) {
				int chk = mt;
				boolean sp = false;
				while (!sp && (chk <= stringFinish)) {
					sp = (inflags[chk++] & 0x80000) != 0;
				}
				if (sp) {
					top += leftOver;
					if (modulo > 0) {
						top++;
						modulo--;
					}
				}
			}
			mt = stringFinish + 1;
		}
	}

	/**
	 * Draw text vertically via 90 rotation, each line extends (left, right, justified) 
	 * away from (x,y).  Stack the lines (top, bottom, center) over the baseline.
	 * 
	 * @param p Drawing Canvas
	 * @param left Left edge of text rectangle (baseline)
	 * @param top Top of text rectangle (start of text)
	 * @param width Width of text rectangle
	 * @param height Height of text rectangle
	 * @param sign +1 to rotate 90 degrees, -1 to rotate -90 degrees
	 */
	private void drawStacked(Canvas p, int left, int top, int width, int height, int sign) {
		int leftOver = 0, modulo = 0;
		int alignV = format.getFormatLength();	// Entry is on H-Alignment, not V Alignment
		int alignH = format.getAttrCount();
		int widthUsed = 0;
		for (int i = 0; i < lines.length; i++) {
			widthUsed += lines[i].height;
		}
		switch (alignH) {
		case 5:
			if (lines.length > 1) {
				leftOver = (width - widthUsed) / (lines.length - 1);
				modulo = (width - widthUsed) % (lines.length - 1);
			}
			break;
		case 2:
			// sign flips the shift direction, because the two vertical orientations advance in
			// opposite x directions.
			left -= sign * ((width - widthUsed) / 2);
			break;
		case 3:
			if (sign != 1)
				left += width - widthUsed;
			break;
		case 1:
			if (sign == 1)
				left -= width - widthUsed;
			break;
		}
		for (int i = 0; i < lines.length; i++) {
			int startAt = top;
			switch (alignV) {
			case 0:
				if (sign == 1) {
					drawRotatedRun(p, left, startAt, i, sign);
				}
				else {
					// For bottom-up text, alignment 0 moves the start up by the unused height.
					startAt -= height - lines[i].width;
					drawRotatedRun(p, left, startAt, i, sign);
				}
				break;
			case 1:
				startAt = top + sign * ((height - lines[i].width) / 2);
				drawRotatedRun(p, left, startAt, i, sign);
				break;
			case 2:
				if (sign == 1) {
					startAt += height - lines[i].width;
					drawRotatedRun(p, left, startAt, i, sign);
				}
				else {
					drawRotatedRun(p, left, startAt, i, sign);
				}
				break;
			case 3:
				drawRotatedJustified(p, left, startAt, i, height, sign);
				break;
			}
			// Lines advance against sign. For sign +1 the next line sits further left.
			left -= sign * (lines[i].height + leftOver);
			if (modulo > 0) {
				left -= sign;
				modulo--;
			}
		}
	}

	/**
	 * Draw a text line rotated by 90 degrees.
	 * 
	 * @param p Drawing canvas
	 * @param left Left pen position
	 * @param top Top pen position, advanced in the direction of sign.
	 * @param lineNo Line to draw
	 * @param sign +1 to rotate 90 degrees, -1 to rotate -90 degrees
	 */
	private void drawRotatedRun(Canvas p, int left, int top, int lineNo, int sign) {
		int mt = lines[lineNo].start;
		int finish = lines[lineNo].end;
		TextBuffer cc = format.getText();
		int stringFinish;
		while (mt <= finish) {
			// Must stop at next font boundary
			stringFinish = Math.min(finish, lineEnd(mt));
			int f = format.getFormatAttr(mt);
			applyFont(p, format.getFontAt(f));
			p.drawTextRotated(cc, mt, stringFinish - mt + 1, left - sign * lines[lineNo].offset, top, sign * Math.PI / 2.0);
			if (stringFinish < finish) {
				int metric = measureSegment(p, format.getText(), mt, stringFinish - mt + 1);
				top += sign * metric;
			}
			mt = stringFinish + 1;
		}
	}

	/**
	 * Draw a line of text rotated by 90 degrees, spreading the free space between words.
	 * 
	 * @param p Drawing canvas
	 * @param left Left pen position
	 * @param top Top pen position
	 * @param lineNo Line to draw
	 * @param extent Length to justify to
	 * @param sign +1 to rotate 90 degrees, -1 to rotate -90 degrees
	 */
	private void drawRotatedJustified(Canvas p, int left, int top, int lineNo, int extent, int sign) {
		if ((lines[lineNo].spaces > 0) && (extent != lines[lineNo].width) && (!lines[lineNo].newline)) {
			int mt = lines[lineNo].start;
			int finish = lines[lineNo].end;
			TextBuffer cc = format.getText();
			int inflags[] = charFlags(cc);		// Status of each character
			// bestSeg carries sign so that justification follows the text direction. modulo stays
			// positive and adds one signed pixel per space.
			int bestSeg = sign * ((extent - lines[lineNo].width) / lines[lineNo].spaces);
			int modulo = (extent - lines[lineNo].width) % lines[lineNo].spaces;
			int stringFinish;
			while (mt <= finish) {
				// Find nearest space to start of segment
				int k = mt;
				while ((k <= finish) && ((inflags[k] & 0x80000) == 0)) {
					k++;
				}
				if (k > finish) k = finish;
				// Must stop at next font boundary
				stringFinish = Math.min(k, Math.min(finish, lineEnd(mt)));
				int f = format.getFormatAttr(mt);
				applyFont(p, format.getFontAt(f));
				p.drawTextRotated(cc, mt, stringFinish - mt + 1, left - sign * lines[lineNo].offset, top, sign * Math.PI / 2.0);
				if (stringFinish < finish) {
					int metric = measureSegment(p, format.getText(), mt, stringFinish - mt + 1);
					top += sign * metric;
					if (stringFinish == k) {
						top += bestSeg;
						if (modulo > 0) {
							top += sign;
							modulo--;
						}
					}
				}
				mt = stringFinish + 1;
			}
		}
		else {
			drawRotatedRun(p, left, top, lineNo, sign);
		}
	}

	/** Return offset to end of current font, or to end of text. */
	private int lineEnd(int point) {
		// Without font runs the text is a single run.
		if (format.getStyleFlags() == 0) {
			return format.getText().count;
		}
		// The current run ends just before the next run starts.
		int fmt = format.getFormatAttr(point);
		// The current run ends just before the next run starts. For example, if run 2 starts at
		// 17, a point in run 1 ends at 16.
		fmt++;
		if (fmt < format.getStyleFlags()) {
			int maxsize = format.getSizeAt(fmt++);
			return maxsize - 1;
		}
		// The last run reaches the end of the text. Callers clamp this with Math.min against their
		// own end index.
		return format.getText().count;
	}

	/** 
	 * Calculate how wide and tall this text is.  Internally calls layoutRows to make calculations.
	 * 
	 * @param p Drawing canvas. If null and host is non-null then will use host.
	 * @param width Maximum width of text
	 * @param height Maximum height of text
	 * @return 0L if there is nothing to measure, else upper 32 = height, lower 32 = width
	 */
	private long measureText(Canvas p, int width, int height) {
		// Empty text still measures as the tallest font ascent when runs exist and the orientation
		// is 0. This keeps a blank styled cell at its font height.
		if ((format == null) || (format.getText() == null) || (format.getText().count < 1)) {
			if ((format == null) || (format.getStyleFlags() == 0) || (resolveAlignment(p) != 0)) {
				return 0L;
			}
			applyFont(p, format.getFontAt(0));
			int maxA = ascent(p);
			for (int i = 1; i < format.getStyleFlags(); i++) {
				applyFont(p, format.getFontAt(i));
				if (ascent(p) > maxA) {
					maxA = ascent(p);
				}
			}
			return (long)maxA << 32;
		}
		// See if simple styling can be measured as a single line.
		CellValue2 c = format.getFormat();
		if (!c.isWrap() && !c.isStacked() && c.getRotation() == 0) {
			int ct = c.getHorizontal();
			if (ct == 1 || ct == 3 || ct == 2) {
				TextStyle sty = c.getRuns();
				// If alignment is simple then don't layout.
				if ((sty == null || sty.getFontCount() == 1) && isSingleLine(format.getText(), 0, format.getText().count)) {
					scratchBounds.left = 0;
					scratchBounds.top = 0;
					scratchBounds.right = width;
					scratchBounds.bottom = height;
					layoutLineRange(p, format.getFontAt(0), scratchBounds,
						format.getText(),
						0, format.getText().count);
					return (long)scratchBounds.bottom << 32 | (long)scratchBounds.right;
				}
			}
		}
		// When flagged, a zero or negative extent on the wrapping axis cannot hold any text, so
		// the result is 0.
		if (format.isFlagged()) {
			switch (resolveAlignment(p)) {
			case 0:
				if (width < 1) {
					return 0L;
				}
				break;
			case 1:
			case 2:
			case 3:
				if (height < 1) {
					return 0L;
				}
				break;
			default:
				if ((width < 1) || (height < 1)) {
					return 0L;
				}
				break;
			}
		}
		// If layout constraints haven't changed then return cached values.
		if ((cachedSize != -1) && !needsRelayout(p, width, height)) {
			return cachedSize;
		}
		int gw = 0, gh = 0;
		// Text at an arbitrary angle
		if (resolveAlignment(p) == 4) {
			applyFont(p, format.getFontAt(0));
			int maxA = ascent(p);
			for (int i = 1; i < format.getStyleFlags(); i++) {
				applyFont(p, format.getFontAt(i));
				if (ascent(p) > maxA) {
					maxA = ascent(p);
				}
			}
			boolean rotated = p != null ? p.isVisible() : host != null ? host.canRotateText() : false;
			int rot = 0;
			if (rotated) {
				rot = format.getDecorFlags();
			}
			angle = Math.PI * (double)rot / 180.0;
			tanAngle = Math.tan(Math.abs(angle));
			sinAngle = Math.sin(Math.abs(angle));
			cosAngle = Math.cos(Math.abs(angle));
			// Find a baseline whose projection onto y is the height and onto x at most the width.
			double dy = (double)height;
			double dx = dy / tanAngle;
			if (dx > width) {
				dx = (double)width;
				dy = dx * tanAngle;
			}
			// Shorten it by the rotated extent of the tallest font.
			double xLen = dx - sinAngle * maxA;
			double yLen = dy - cosAngle * maxA;
			int alters = (int)Math.sqrt(xLen * xLen + yLen * yLen);
			// Rotated lines wrap only along their own length. The height is unbounded here.
			layoutRows(p, alters, 0x3fffffff);
			double pen0 = 0;			// Start at x=0
			gh = gw = 0;
			if (angle > 0) {
				for (int i = 0; i < lines.length; i++) {
					pen0 += sinAngle * lines[i].height;
					int extent = roundPixels(pen0 + lines[i].width * cosAngle);
					if (extent > gw) {
						gw = extent;
					}
					if (i < lines.length - 1) {
						pen0 += lines[i].height * cosAngle / tanAngle;
					}
					extent = roundPixels(lines[i].width * sinAngle + lines[i].height * cosAngle);
					if (extent > gh) {
						gh = extent;
					}
				}
				// rotatedHeight is the total pen travel along x across all lines, rounded to the
				// nearest pixel.
				rotatedHeight = (int)(pen0 + .5);
				// Pen offset where the first line starts.
				rotatedOffset = (int)(lines[0].height * cosAngle / tanAngle + .5);
			}
			else {
				for (int i = lines.length - 1; i >= 0; i--) {
					pen0 += sinAngle * lines[i].height;
					int extent = roundPixels(pen0 + lines[i].width * cosAngle);
					if (extent > gw) {
						gw = extent;
					}
					if (i > 0) {
						pen0 += lines[i - 1].height * cosAngle / tanAngle;
					}
					extent = roundPixels(lines[i].width * sinAngle + lines[i].height * cosAngle);
					if (extent > gh) {
						gh = extent;
					}
				}
				rotatedHeight = (int)(pen0 + .5);
				rotatedOffset = (int)(lines[lines.length - 1].height * cosAngle / tanAngle + .5);
			}
		}
		// Regular alignments
		else {
			rotatedOffset = 0;
			layoutRows(p, width, height);
			switch (resolveAlignment(p)) {
			case 0:
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].width > gw) {
						gw = lines[i].width;
					}
					gh += lines[i].height;
				}
				rotatedHeight = gh;
				break;
			case 1:
			case 2:
			case 3:
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].width > gh) {
						gh = lines[i].width;
					}
					gw += lines[i].height;
				}
				rotatedHeight = gw;
				break;
			default:
				break;
			}
		}
		// Packed as height << 32 | width. The width is at most 32 bits and is assumed
		// non-negative.
		cachedSize = ((long)gh << 32) | gw;
		return cachedSize;
	}

	/** Return the height from measureText. */
	public int measureWidth(Canvas p, int width, int height) {
		long key = measureText(p, width, height);
		return (int)(key >> 32);
	}

	/** Horizontal alignment selected by the low flag bits, 1 by default. */
	private int orientationOf(int flags) {
		// Bit 1 takes priority over 4, then 2, then 8. With no bits set the result is 1.
		int h = 1;
		if ((flags & 1) != 0) {
			h = 1;
		}
		else if ((flags & 4) != 0) {
			h = 3;
		}
		else if ((flags & 2) != 0) {
			h = 2;
		}
		else if ((flags & 8) != 0) {
			h = 5;
		}
		return h;
	}

	/** Return the largest leading of the font runs in this range. */
	private int measureMaxWidth(Canvas p, int start, int end) {
		int fattr;
		int max = 0;
		while (start <= end) {
			int finish = Math.min(end, lineEnd(start));
			fattr = format.getFormatAttr(start);
			applyFont(p, format.getFontAt(fattr));
			if (leadingOf(p) > max) {
				max = leadingOf(p);
			}
			start = finish + 1;
		}
		return max;
	}

	/** Locate the next character after point that may start a new segment. */
	private int nextBreak(int point, int inflags[]) {
		// Searches from the character after point. Characters flagged 0x100000 continue the
		// current segment, and the text length is returned when no break remains.
		point++;
		int len = format.getText().count;
		while (point < len) {
			if ((inflags[point] & 0x100000) == 0) {
				return point;
			}
			point++;
		}
		return len;
	}

	/**
	 * Locate the end of the current line.
	 * 
	 * Note that \r\n and \n\r combine to form one line-break.
	 * We treat \r\r and \n\n as producing an extra blank line.
	 * @return Two 32 bit integers packed, last non-space character << 32 | start of next line
	 */
	private long findLineEnd(TextBuffer text, int oldpoint, int inflags[]) {
		int lastEnd = oldpoint;
		// Starts true so the first character can always begin a line.
		boolean typ = true;			// Whether the previous char allows the line to continue
		while (oldpoint < text.count) {
			char ch = text.charAt(oldpoint);
			if (ch == '\r') {
				oldpoint++;
				if ((oldpoint < text.count) && (text.charAt(oldpoint) == '\n')) {
					oldpoint++;
				}
				return ((long)lastEnd) << 32 | oldpoint;
			}
			if (text.charAt(oldpoint) == '\n') {
				oldpoint++;
				if ((oldpoint < text.count) && (text.charAt(oldpoint) == '\r')) {
					oldpoint++;
				}
				return ((long)lastEnd) << 32 | oldpoint;
			}
			int pr = inflags[oldpoint];
			// A line breaks only between a character without flag 0x10000 and a following
			// character without flag 0x20000. Neither bit set means the pair stays joined.
			if (!typ && (pr & 0x20000) == 0) {
				break;
			}
			// Characters flagged 0x80000 are spaces, so trailing spaces never move lastEnd and are
			// not counted in the line's measured extent.
			if ((pr & 0x80000) == 0) {
				lastEnd = oldpoint;
			}
			typ = (pr & 0x10000) != 0;
			oldpoint++;
		}
		// Reached at end of text or at a wrap opportunity. oldpoint is then the first character of
		// the next candidate segment.
		return ((long)lastEnd) << 32 | oldpoint;
	}

	/**
	 * Figure out whether vertical or horizontal orientation applies.
	 * @param p Canvas may be null if a host is used instead.
	 * @return Orientation, 0 when rotation is not possible.
	 */
	private int resolveAlignment(Canvas p) {
		int c = format.getColorFlags();
		// Orientations 0 and 1 need no rotation. The others fall back to 0 when the canvas or host
		// cannot rotate text.
		if (c != 0 && c != 1) {
			boolean rotated = p != null ? p.isVisible() : host != null ? host.canRotateText() : false;
			if (!rotated) {
				c = 0;
			}
		}
		return c;
	}

	/**
	 * Construct a scratch FormattedText as needed.
	 * @return the scratch FormattedText
	 */
	private FormattedText scratchFormat() {
		if (scratchFormat == null) {
			scratchFormat = new FormattedText();
			// The scratch object is created once and reused by every layout entry point, so
			// callers must restore anything they change on it.
			scratchFormat.addRun(this);
		}
		return scratchFormat;
	}

	/** Line height plus leading. */
	private int leadingOf(Canvas p) {
		int ret = 0;
		if (p != null) {
			ret = p.getLineHeight();
			if (leading != 0) {

				ret += p.scaleY(leading);
			}
		} else {
			ret = host.getOriginX();
			if (leading != 0) {
				// Without a canvas the leading is divided by the units per point and rounded. For
				// example, 50 twips give 3.
				ret += (int)((double)leading / unitsPerPoint + .5);
			}
		}
		return ret;
	}

	/** Measure width of text range as well as max height. */
	private long measureRange(Canvas p, int start, int endAt) {
		int fattr;
		int width = 0;
		int height = 0;
		while (start <= endAt) {
			int finish = Math.min(endAt, lineEnd(start));
			fattr = format.getFormatAttr(start);
			applyFont(p, format.getFontAt(fattr));
			width += measureSegment(p, format.getText(), start, finish - start + 1);
			height = Math.max(height, ascent(p));
			start = finish + 1;
		}
		// Returns the maximum ascent << 32 | the summed width, measured run by run so that each
		// font is applied.
		return ((long)height << 32) | width;
	}

	/**
	 * Measure a range whose segments are stacked on top of each other.
	 * 
	 * @param inflags Flag array to discover segment boundaries.
	 * @return widest segment << 32 | total stacked height
	 */
	private long measureWrapped(Canvas p, int start, int end, int[] inflags) {
		int y0 = 0;
		int wide = 0;
		while (start <= end) {
			int test = nextBreak(start, inflags);
			int finish = Math.min(test, end + 1) - 1;
			long key = measureRange(p, start, finish);
			int pen2 = (int)(key >> 32);
			int pen1 = (int)(key & 0xffffffff);
			y0 += pen2;
			// Each segment's width is padded by 1.2 and rounded. For example, 10 becomes 12. The
			// widest stacked segment, or its height if larger, sets the column width.
			wide = Math.max(wide, Math.max((int)(pen1 * 1.2000000000000002 + 0.5), pen2));
			start = finish + 1;
		}
		return ((long)wide << 32) | y0;
	}

	/** Font height plus leading. */
	private int ascent(Canvas p) {
		int ret = 0;
		if (p != null) {
			ret = p.getFontHeight();
			if (leading != 0) {
				ret += p.scaleY(leading);
			}
		} else {
			ret = host.getSpacing();
			if (leading != 0) {
				ret += (int)((double)leading / unitsPerPoint + .5);
			}
		}
		return ret;
	}

	/**
	 * Return flags for each character of the text.
	 * 
	 * @param text Text to scan
	 */
	private int[] charFlags(TextBuffer text) {
		if (model != null) {
			return model.charFlags(text);
		} else {
			if (charFlagCache == null) {
				charFlagCache = new CharClassTable();
			}
			// Without a model the flag array is reused across calls and reclassified for the given
			// text.
			return charFlags = charFlagCache.classify(charFlags, text);
		}
	}

	/**
	 * Measure a length of text through the canvas, or the host if there is no canvas.
	 * @param p Drawing canvas
	 * @param creep Text to measure
	 * @param from First character
	 * @param sublen Number of characters
	 * @return width of the text, 0 if neither canvas nor host is present
	 */
	private int measureSegment(Canvas p, TextBuffer creep, int from, int sublen) {
		if (p != null) {
			return p.measureText(creep, from, sublen);
		}
		else if (host != null) {
			return host.measureWidth(creep, from, sublen);
		}
		return 0;
	}

	/**
	 * Check whether the flags, resolution or, for wrapped text, the wrap size 
	 * have changed since the last layout.
	 * @param p Drawing canvas
	 * @param w Wrap width
	 * @param h Wrap height
	 * @return true if the layout must be redone
	 */
	private boolean needsRelayout(Canvas p, int w, int h) {
		// Any flag bit, or a change in either resolution, forces a relayout. layoutRows resets
		// flags to 0.
		if (flags != 0 || ((p != null ? p.getScaledWidth() : host != null ? SCREEN_YPI : 0) != dpiX || (p != null ? p.getScaledHeight() : host != null ? SCREEN_YPI : 0) != dpiY)) {
			return true;
		}
		if (format.isFlagged()) {
			switch (resolveAlignment(p)) {
			case 2:
			case 3:
				// Mirrors the width/height swap in layoutRows so that the stored wrap size
				// compares like with like.
				int t = w;
				w = h;
				h = t;
				break;
			}
			if (w != wrapWidth || h != wrapHeight) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Find the width that this text ends up occupying in its projected size.
	 *
	 * @param p Drawing canvas
	 * @param w Maximum width.
	 * @param h Maximum height.
	 * @return the width from measureText
	 */
	public int widthOf(Canvas p, int w, int h) {
		long key = measureText(p, w, h);
		return (int)key;
	}

	/**
	 * Split the text at segment boundaries into lines, each no wider than 
	 * the width (or height when stacked vertically).
	 * @param p Drawing canvas
	 * @param width Suggested max width
	 * @param height Suggested max height
	 * @param inflags Array of character flags.
	 */
	private void splitLines(Canvas p, int width, int height, int[] inflags) {
		TextBuffer text = format.getText();
		long key = (resolveAlignment(p) == 1) ? measureWrapped(p, 0, 0, inflags) : measureRange(p, 0, 0);
		int w = (int)key;
		int h = (int)(key >> 32);
		LineInfo cli = lineAt(0);
		cli.start = 0;
		cli.end = 0;
		cli.width = w;
		cli.height = h;
		cli.newline = false;
		cli.spaces = 0;
		// Segments are added one at a time until the line overflows. An exact fit also ends the
		// line, and the next segment starts a new one.
		int end = nextBreak(cli.start, inflags) - 1;
		while (end < text.count) {
			int newstart = cli.start;
			key = (resolveAlignment(p) == 1) ? measureWrapped(p, newstart, end, inflags) : measureRange(p, newstart, end);
			w = (int)key;
			h = (int)(key >> 32);
			boolean over = false;
			if (resolveAlignment(p) == 1) {
				// For stacked columns the measured width is compared against the height, because
				// segments run down the column.
				if (w > height) {
					over = true;
				}
			}
			else if (w > width) {
				over = true;
			}
			if (over) {
				cli = startLine(p, cli, end);
			}
			cli.end = end;
			cli.width = w;
			cli.height = h;
			end++;
			if (resolveAlignment(p) == 1) {
				if (w == height) {
					cli = startLine(p, cli, end);
				}
			}
			else {
				if (w == width) {
					cli = startLine(p, cli, end);
				}
			}
			if (end >= text.count) {
				if (cli.start < text.count) {
					addLine(cli);
				}
				break;
			}
			end = nextBreak(end, inflags) - 1;
		}
	}

	/**
	 * Split the text into one line per CR/LF delimited paragraph, without wrapping.
	 * @param p Drawing canvas
	 * @param width Suggested max width
	 * @param height Suggested max height
	 * @param inflags Array of character flags.
	 */
	private void splitByNewlines(Canvas p, int width, int height, int[] inflags) {
		TextBuffer text = format.getText();
		int len = text.count;
		int lineStart = 0, lineEnd = 0;
		while (lineStart < len) {
			lineEnd = lineStart;
			while (lineEnd < len && text.chars[lineEnd] != '\n' && text.chars[lineEnd] != '\r') {
				lineEnd++;
			}
			LineInfo cli = lineAt(lineCount);
			cli.start = lineStart;
			cli.end = lineEnd - 1;
			long key = (resolveAlignment(p) == 1) ? measureWrapped(p, lineStart, lineEnd - 1, inflags) : measureRange(p, lineStart, lineEnd - 1);
			cli.width = (int)key;
			cli.height = (int)(key >> 32);
			// Every line except the last ended on CR or LF, which later prevents it from being
			// justified.
			cli.newline = lineEnd < len;
			cli.spaces = 0;
			addLine(cli);
			// A CR and LF pair in either order is consumed as one break. The index check keeps
			// lineEnd + 1 within the text.
			if (lineEnd < len - 1) {
				if (text.chars[lineEnd] == '\n') {
					if (text.chars[lineEnd + 1] == '\r') {
						lineEnd++;
					}
				} else if (text.chars[lineEnd] == '\r') {
					if (text.chars[lineEnd + 1] == '\n') {
						lineEnd++;
					}
				}
			}
			lineStart = lineEnd + 1;
		}
	}

	/**
	 * Word-wrap the text into lines that fit the width (or height when 
	 * stacked vertically).
	 * @param p Drawing canvas
	 * @param width Suggested max width
	 * @param height Suggested max height
	 * @param inflags Array of character flags.
	 */
	private void wrapText(Canvas p, int width, int height, int[] inflags) {
		LineInfo cli;
		TextBuffer text = format.getText();
		// Prime font interpreter
		applyFont(p, format.getFontAt(0));
		cli = lineAt(0);
		cli.start = 0;
		cli.end = 0;
		cli.width = 0;
		cli.height = 0;
		cli.newline = false;
		cli.spaces = 0;
		int point = 0;
		// While over is true, an overflowing segment starts a new line. When it is false, the
		// segment is alone on its line and must be split or placed whole.
		boolean over = false;			// Set while the current line holds text that fits
		while (true) {
			long key = findLineEnd(text, point, inflags);
			int lineEnd = (int)(key >> 32);
			int newPoint = (int)(key & 0xffffffff);
			int newstart = cli.start;
			key = (resolveAlignment(p) == 1) ? measureWrapped(p, newstart, lineEnd, inflags) : measureRange(p, newstart, lineEnd);
			int w = (int)key;
			int h = (int)(key >> 32);
			boolean force = false;
			if (resolveAlignment(p) == 1) {
				if (w > height) {
					force = true;
				}
			}
			else if (w > width) {
				force = true;
			}
			if (!force) {
				// The text up to lineEnd fits, so extend the current line.
				over = true;
				cli.end = lineEnd;
				// A line holding only a break character is stored as empty, with end -1, so that
				// nothing is drawn or counted.
				if (cli.start == cli.end && (text.chars[cli.start] == '\n' || text.chars[cli.start] == '\r')) {
					cli.end = -1;
				}
				cli.width = w;
				cli.height = h;
				// Line ends on CR or LF
				cli.newline = (newPoint - 1 >= 0) && (newPoint - 1 < text.count) && (text.chars[newPoint - 1] == '\n' || text.chars[newPoint - 1] == '\r');
				if (newPoint >= text.count) {
					addLine(cli);
					return;
				}
				if (!cli.newline) {
					if (resolveAlignment(p) == 1) {
						if (w == height) {
							cli = startLine(p, cli, newPoint);		// Document line break 
							over = false;
						}
					} else {
						if (w == width) {
							cli = startLine(p, cli, newPoint);		// Document line break 
							over = false;
						}
					}
				} else {
					cli = startLine(p, cli, newPoint);		// Document line break 
					over = false;
				}
				point = newPoint;
			}
			else if (over) {
				// End the line before the text that overflows.
				cli = startLine(p, cli, point);
				over = false;
			}
			else if (format.isSimple()) {
				// A single segment is too long: break it at segment boundaries.
				newstart = cli.start;
				key = (resolveAlignment(p) == 1) ? measureWrapped(p, newstart, newstart, inflags) : measureRange(p, newstart, newstart);
				cli.end = cli.start;
				cli.width = (int)key;
				cli.height = (int)(key >> 32);
				cli.newline = false;
				cli.spaces = 0;
				// For simple formats an over-long segment is cut at segment boundaries so that as
				// much as fits stays on this line.
				point = nextBreak(cli.start, inflags) - 1;
				while (point < text.count) {
					newstart = cli.start;
					key = (resolveAlignment(p) == 1) ? measureWrapped(p, newstart, point, inflags) : measureRange(p, newstart, point);
					w = (int)key;
					if (resolveAlignment(p) == 1) {
						if (w > height) {
							break;
						}
					}
					else if (w > width) {
						break;
					}
					cli.end = point;
					cli.width = w;
					cli.height = (int)(key >> 32);
					point++;
					if (point >= text.count) {
						addLine(cli);
						return;
					}
					point = nextBreak(point, inflags) - 1;
					if (resolveAlignment(p) == 1) {
						if (w == height) {
							break;
						}
					}
					else if (w == width) {
						break;
					}
				}
				// Restarts after the last piece that fitted, so the remainder is wrapped on the
				// next loop.
				point = cli.end + 1;
				cli = startLine(p, cli, point);
			} else {
				// Place the whole segment on its own line.
				cli.end = lineEnd;
				cli.width = w;
				cli.height = h;
				// Line ends on CR or LF
				cli.newline = (newPoint - 1 >= 0) && (newPoint - 1 < text.count) && (text.chars[newPoint - 1] == '\n' || text.chars[newPoint - 1] == '\r');
				if (newPoint >= text.count) {
					addLine(cli);
					return;
				}
				point = newPoint;
				cli = startLine(p, cli, newPoint);
			}
		}
	}

	/**
	 * Layout the text as rows if anything has changed since the last layout.
	 * NOTE: Must be recalculated if the drawing context changes 
	 * because drawing text looks for a context.
	 * 
	 * @param dc Drawing context in use.
	 * @param w Maximum width per line.
	 * @param h Maximum height of the entire block of lines.
	 */
	private void layoutRows(Canvas dc, int w, int h) {
		if (needsRelayout(dc, w, h)) {
			// Vertical rotations swap width and height.
			switch (resolveAlignment(dc)) {
			// Vertical orientations wrap along the height, so width and height swap before the
			// wrap size is stored.
			case 2:
			case 3:
				int vc = w;
				w = h;
				h = vc;
				break;
			}
			// Reset cache flags
			dpiX = (dc != null ? dc.getScaledWidth() : host != null ? SCREEN_YPI : 0);
			dpiY = (dc != null ? dc.getScaledHeight() : host != null ? SCREEN_YPI : 0);
			wrapWidth = w;
			wrapHeight = h;
			// Clearing flags here marks the layout as current. Any addFlags call forces it to be
			// redone.
			flags = 0;
			lineCount = 0;
			availableWidth = w;
			int spaceFlags[] = null;
			if ((format.getText() != null) && (format.getText().count > 0)) {
				spaceFlags = charFlags(format.getText());
				if (format.isFlagged()) {
					wrapText(dc, w, h, spaceFlags);
				}
				else {
					if (format.isSimple()) {
						splitLines(dc, w, h, spaceFlags);
					}
					else {
						splitByNewlines(dc, w, h, spaceFlags);
					}
				}
			}
			// Runs even for empty text, so that the lines from a previous layout are dropped.
			finishLines(dc, spaceFlags);
		}
	}

	/** Round away from zero to a whole pixel. */
	private int roundPixels(double metric) {
		int pixels = (int) metric;
		// Rounds away from zero, ignoring differences within 1e-5. For example, 2.3 gives 3, -2.3
		// gives -3, and 2.000001 gives 2.
		if (Math.abs(metric - pixels) > 1e-5) {
			if (pixels > 0)
				pixels++;
			else
				pixels--;
		}
		return pixels;
	}

	/** Force relayout on next painting. */
	public void addFlags(int f) {
		flags |= f;
	}

	/**
	 * Apply font to canvas or host whichever one is in use.
	 * @param p Drawing canvas, or null to use the host
	 * @param f Font to apply
	 */
	private void applyFont(Canvas p, Font2 f) {
		if (p != null) {
			// At 100% zoom and native height the font is set directly. Otherwise it is scaled to
			// the zoom and pixel height.
			if (p.getZoom() == 100 && p.getHeightPx() == p.getScaledHeight()) {
				p.setFont(f);
			} else {
				p.setFont(f, p.getZoom(), p.getHeightPx());
			}
		} else {
			if (host != null) {
				host.setFont(f, null, host.getZoom(), host.getDpi());
			}
		}
	}

	/**
	 * Set extra leading.  This value is added, scaled, to the line 
	 * height and the font height.
	 * @param leading
	 */
	public void setLeading(int leading) {
		this.leading = leading;
	}

	/**
	 * Set the units in a point of the leading, 20 for twips.
	 */
	public void setUnitsPerPoint(int units) {
		unitsPerPoint = units;
	}

	/**
	 * Lay the text out in the given box and draw it.
	 */
	public void layout(Canvas p, int left, int top, int width, int height) {
		draw(p, left, top, width, height);
	}

	/**
	 * Trim the line buffer to the lines found, then count the spaces 
	 * and find the baseline offset of each line.
	 * 
	 * @param p Drawing canvas
	 * @param inflags Array of character flags, null if there is no text
	 */
	private void finishLines(Canvas p, int[] inflags) {
		// Without character flags there is no text, so drop the lines.
		if (inflags == null) {
			for (int i = 0; i < lines.length; i++) {
				lines[i] = null;
			}
			lines = null;
		}
		// Trim the line buffer to the number of lines found.
		else {
			// Trims the array so that lines.length equals lineCount. All drawing loops iterate
			// over lines.length.
			if (lineCount != lines.length) {
				LineInfo[] nl = new LineInfo[lineCount];
				System.arraycopy(lines, 0, nl, 0, lineCount);
				for (int i = 0; i < lines.length; i++) {
					lines[i] = null;
				}
				lines = nl;
			}
		}
		for (int i = 0; i < lines.length; i++) {
			int sta = lines[i].start;
			int fin = lines[i].end;
			int bestNum = 0;
			// The space count drives justification. Only flag 0x80000 counts, matching the drawing
			// loops.
			for (int j = sta; j <= fin; j++) {
				if ((inflags[j] & 0x80000) != 0) {
					bestNum++;
				}
			}
			lines[i].spaces = bestNum;
			// offset is the largest line height among the line's font runs and is used as the
			// baseline distance from the line's top.
			lines[i].offset = measureMaxWidth(p, lines[i].start, lines[i].end);
		}
	}

	/**
	 * Immediately render a segment of text to the canvas context.
	 * Justification and auto-fit are turned off.  Plain single-line 
	 * text with at most one font is drawn directly.
	 * @param dc Drawing canvas
	 * @param topX Left draw position
	 * @param topY Top draw position
	 * @param text Text to draw
	 * @param start First character
	 * @param len Number of characters
	 * @param style Paragraph style, or null
	 */
	public void drawRun(Canvas dc, int topX, int topY, TextBuffer text, int start, int len, TextStyle style) {
		// Draw one line
		if (len > 0) {
			Font2 cf = null;
			if (isSingleLine(text, start, len)) {
				if (style == null) {
					if (cf != null) {
						applyFont(dc, cf = null);
					}
					dc.drawText(text, start, len, topX, topY + dc.getLineHeight());
					return;
				}
				else if (style == null || style.getFontCount() == 1) {
					Font2 f = style.getFont(0);
					if (f != null) {
						applyFont(dc, cf = f);
					}
					dc.drawText(text, start, len, topX, topY + dc.getLineHeight());
					return;
				}
			}
			FormattedText scratch = scratchFormat();
			// The whole buffer is shared directly. A partial range is copied as plain text and
			// loses its runs.
			if (start == 0 && len == text.count) {
				scratch.setText(text);
			}
			else {
				scratch.setPlainText(text.toString().substring(start, start + len));
			}
			TextStyle parascr = null;
			boolean hasCtrl = style != null;
			if (hasCtrl) {
				parascr = scratch.getParagraph();
				scratch.setParagraph(style);
			}
			else {
				scratch.setFont(dc != null ? dc.getCellStyle() : host != null ? host.getFont() : null);
			}
			scratch.setJustified(false);
			scratch.setAutoFit(false);
			scratch.setStyle(1);
			scratch.setSpacing(0);
			scratch.setBorder(0);
			if (extraBounds == null) {
				extraBounds = new Bounds();
			}
			extraBounds.set(topX, topY, 0x3fffffff, 0x3fffffff);
			// Flags 0 make layoutFormat draw rather than measure. The bounds are unbounded so the
			// run is never wrapped.
			layoutFormat(dc, scratch, extraBounds, 0);
			// Restore the paragraph of the scratch format.
			if (hasCtrl) {
				scratch.setParagraph(parascr);
			}
		}
	}
	private Bounds extraBounds;

	public String toString() {
		return super.toString();
	}
}
