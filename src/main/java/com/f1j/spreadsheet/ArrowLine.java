/*
 * Draws, measures, hit-tests and serializes a straight line shape with an optional arrowhead at
 * either end. Most methods first call setEndpoints with a width and height, which places start and
 * end relative to the origin and swaps ends according to direction; drawing, bounds, handles and
 * hit tests then read those shared points. Bounds are padded by half the scaled pen width and
 * widened to the arrowhead extents. readHeader and writeHeader pack the arrow kind, width and
 * length into one short, followed by a direction byte and a zero byte.
 */
package com.f1j.spreadsheet;

import com.f1j.math.Numeric;
import com.grid.mvc.InputHandler;
import com.elrevia.paint.ArrowHead;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.ColorState;
import com.elrevia.paint.Point;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;

import java.io.IOException;

public class ArrowLine extends GRObject {
	/**
	 * Line style applied before drawing and measuring; its scaled line width sets the bounds
	 * padding and how far the line is pulled back from arrow tips.
	 */
	ColorState pen;
	/**
	 * A null arrowhead and one with style 0 both count as absent in hasStartArrow and hasEndArrow.
	 */
	private ArrowHead startArrow;
	private ArrowHead endArrow;
	/**
	 * Read by setEndpoints: 1 swaps the x ends, 3 swaps the y ends, 2 swaps both, and any other
	 * value swaps neither; also selects the styleTable column.
	 */
	short direction;
	/**
	 * Set by drawDragLine from the last preview and copied into direction when dragAndCommit
	 * accepts the drag.
	 */
	short dragEdge;	
	/**
	 * Endpoints relative to the object's origin, overwritten by every setEndpoints call.
	 */
	Point start;
	Point end;
	Point[] handles;
	/**
	 * Indexed [anchor][direction] by getHitIndex, one row per handle.
	 */
	static final short[][] styleTable;
	
	static {
		styleTable = new short[][] { {0, 2, 7, 5}, {7, 5, 0, 2} };
	}

    public ArrowLine(SheetImpl impl) {
        super(impl);
        start = new Point();
        end = new Point();

        this.handles = new Point[]{
        new Point(),
        new Point(),
        new Point(),
        new Point()
        };
		this.pen = new ColorState();
    }
	
	/**
	 * Builds a new line on the target sheet and copies this line's state into it through copyFrom.
	 */
	GRObject copyTo(SheetImpl g, CopyInfo ci) throws F1Exception {
		ArrowLine a = new ArrowLine(g);
		a.copyFrom(this, ci);
		return a;
	}
	
	/**
	 * An existing arrowhead object is reused and overwritten; if the source lacks one, this side
	 * is cleared to null.
	 */
	void copyFrom(GRObject g, CopyInfo ci) throws F1Exception {
		super.copyFrom(g, ci);
		ArrowLine rhs = (ArrowLine) g;
		this.pen.applyStyle(rhs.pen);
		this.direction = rhs.direction;
		if (rhs.startArrow == null) {
			this.startArrow = null;
		} else {
			if (this.startArrow == null) {
				this.startArrow = new ArrowHead(true);
			}
			this.startArrow.copyFrom(rhs.startArrow);
		}
		if (rhs.endArrow == null) {
			this.endArrow = null;
		} else {
			if (this.endArrow == null) {
				this.endArrow = new ArrowHead(false);
			}
			this.endArrow.copyFrom(rhs.endArrow);
		}
	}
	
	/**
	 * Recomputes endpoints for the given size, then strokes the line and each non-null arrowhead
	 * with the pen.
	 */
	void drawShape(SheetPainter ctx, ControlBinding o, int newObjectWidth, int newObjectHeight, Bounds bounds) {
	setEndpoints(newObjectWidth, newObjectHeight);
        ctx.painter.applyStyle(pen);
        int sizeX = ctx.painter.scaleX(this.pen.getLineWidth());
        int sizeY = ctx.painter.scaleY(this.pen.getLineWidth());
        // A plain stroke is used when there are no arrows or the scaled pen is at most one unit on
        // both axes.
        if (!hasArrows() || sizeX <= 1 && sizeY <= 1) {
            ctx.painter.moveToPoint(this.start);
            ctx.painter.lineToPoint(this.end);
        } else {
            // shorten the line so that a thick pen does not overdraw the arrow tips
            double a = Math.atan2(this.end.y - this.start.y, this.end.x - this.start.x);
            // Rounded offset of one scaled pen width along the line; for a horizontal line (angle
            // 0) with sizeX 4, sx is 4 and sy is 0.
            int sx = (int)((double)sizeX * Math.cos(a) + 0.5);
            int sy = (int)((double)sizeY * Math.sin(a) + 0.5);
            int dx = this.start.x;
            int dy = this.start.y;
            int hx = this.end.x;
            int hy = this.end.y;
            // Only ends that carry an arrow are pulled in, the start forward and the end backward.
            if (hasStartArrow()) {
                dx += sx;
                dy += sy;
            }
            if (hasEndArrow()) {
                hx -= sx;
                hy -= sy;
            }
            ctx.painter.moveTo(dx, dy);
            ctx.painter.drawLineTo(hx, hy);
        }
        if (startArrow != null) {
            startArrow.drawAt(ctx.painter, this.start.x, this.start.y, this.end.x, this.end.y);
        }
        if (endArrow != null) {
            endArrow.drawAt(ctx.painter, this.start.x, this.start.y, this.end.x, this.end.y);
        }
	}
	
	/**
	 * Callers editing arrow settings always get the end arrow, created on first use.
	 */
	ArrowHead arrowSettings() throws F1Exception {
		return requireEndArrow();
	}
	
	ArrowHead requireEndArrow() throws F1Exception {
		if (this.endArrow == null) {
			this.endArrow = new ArrowHead(false);
		}
		return this.endArrow;
	}
	
	int drawOrder() {
		return 9;
	}
	
	/**
	 * Fills bounds with margins around the line, not a position: half the scaled width on left and
	 * top and the remainder on right and bottom, so sizeX 5 gives left 2 and right 3; each side is
	 * then raised to the arrow extent where larger.
	 */
	private void expandBounds(Canvas canvas, int x, int y, int width, int height, Bounds bounds) {
        int sizeX = canvas.scaleX(this.pen.getLineWidth());
        int sizeY = canvas.scaleY(this.pen.getLineWidth());
        int expandX = sizeX / 2;
        int expandY = sizeY / 2;
        bounds.set(expandX, expandY, sizeX - expandX, sizeY - expandY);
        if (hasArrows()) {
            Bounds arrowBounds = measureArrows(canvas, x, y, width, height);
            bounds.left = Math.max(bounds.left, arrowBounds.left);
            bounds.top = Math.max(bounds.top, arrowBounds.top);
            bounds.right = Math.max(bounds.right, arrowBounds.right);
            bounds.bottom = Math.max(bounds.bottom, arrowBounds.bottom);
        }
        // An axis with zero margin on both sides gets one unit on the right or bottom.
        if (bounds.right == 0 && bounds.left == 0) {
            ++bounds.right;
        }
        if (bounds.bottom == 0 && bounds.top == 0) {
            ++bounds.bottom;
        }
	}
	
	/**
	 * Reuses tmpBounds as scratch, so the returned object is overwritten by the next call.
	 */
	private Bounds measureArrows(Canvas canvas, int x, int y, int width, int height) {
		if (this.tmpBounds == null) {
			this.tmpBounds = new Bounds();
		}
		this.fillArrowBounds(canvas, x, y, width, height, this.tmpBounds);
		return this.tmpBounds;
	}
	
	/**
	 * Produces the per-side maximum of both arrowheads' extents, or all zeros when neither exists;
	 * the pen style is applied to the canvas before measuring.
	 */
	private void fillArrowBounds(Canvas canvas, int x, int y, int width, int height, Bounds bounds) {
        bounds.set(0, 0, 0, 0);
        if (hasArrows()) {
            canvas.applyStyle(this.pen);
            if (hasEndArrow()) {
                this.endArrow.measure(canvas, x, y, width, height, bounds);
            }
            if (hasStartArrow()) {
                if (hasEndArrow()) {
                    // A second Bounds is needed only when both ends are measured, so the start
                    // result is merged rather than overwriting the end result.
                    Bounds mine = new Bounds();
                    this.startArrow.measure(canvas, x, y, width, height, mine);
                    bounds.left = Math.max(bounds.left, mine.left);
                    bounds.top = Math.max(bounds.top, mine.top);
                    bounds.right = Math.max(bounds.right, mine.right);
                    bounds.bottom = Math.max(bounds.bottom, mine.bottom);
                } else {
                    this.startArrow.measure(canvas, x, y, width, height, bounds);
                }
            }
        }
	}
	
	/**
	 * Uses bounds' width and height as the line extent, then overwrites bounds with the margins
	 * from expandBounds.
	 */
	void resetBounds(Canvas canvas, Bounds bounds) {
		this.setEndpoints(bounds.right - bounds.left, bounds.bottom - bounds.top);
		this.expandBounds(canvas, this.start.x, this.start.y, this.end.x, this.end.y, bounds);
	}
	
	private Bounds cachedBounds;
	private Bounds tmpBounds;
	
	/**
	 * Like resetBounds but writes into a cached object reused across calls, returning null when
	 * all four margins are zero.
	 */
	Bounds boundsAt(Canvas canvas, int x, int y) {
		this.setEndpoints(x, y);
        if (this.cachedBounds == null) {
            this.cachedBounds = new Bounds();
        }
        this.expandBounds(canvas, this.start.x, this.start.y, this.end.x, this.end.y, this.cachedBounds);
        if (this.cachedBounds.left == 0 && this.cachedBounds.top == 0 && this.cachedBounds.right == 0 && this.cachedBounds.bottom == 0) {
            return null;
        }
		return this.cachedBounds;
	}
	
	/**
	 * Hands the pen and both arrowheads, either of which may be null, to the properties object
	 * after the base fields.
	 */
	protected void writeFormat(ObjectProperties o) {
		super.writeFormat(o);
		o.readLine(this.pen);
		o.readOffset(this.startArrow);
		o.readExtent(this.endArrow);
	}
	
	/**
	 * The handle box for anchor 0 sits on start and for any other anchor on end, spanning p-2 to
	 * p+3 on each axis; an end at (10,4) gives 8,2 to 13,7.
	 */
	void computeHandle(ViewState a, int x, int y, int anchor, Bounds bounds) {
        this.setEndpoints(x, y);
        Point p = anchor == 0 ? this.start : this.end;
        bounds.set(p.x - 2, p.y - 2, p.x + 3, p.y + 3);
	}
	
	int handleCount(ViewState a) {
		return 2;
	}
	
	short handleCode(ViewState a, int anchor) {
		return 9;
	}
	
	/**
	 * Anchor must be 0 or 1 and direction 0 to 3 to stay inside the table.
	 */
	short getHitIndex(ViewState a, int anchor) {
		return styleTable[anchor][this.direction];
	}
	
	public ColorState getPen() {
		return this.pen;
	}
	
	/**
	 * Adjusts the base position to the direction: 1 flips horizontally, 3 vertically, and 2 both.
	 */
	public GRObjectPos getPos() {
		GRObjectPos pos = super.getPos();
		switch (this.direction) {
		// No break here: case 2 falls through so both flips apply.
		case 2:
			pos.flipVertical();
		case 1:
			pos.flipHorizontal();
			break;
		case 3:
			pos.flipVertical();
			break;
		default:
			break;
		}
		return pos;
	}
	
	/**
	 * Fits the line in a box of x by y from the origin, pulling the far coordinate one unit toward
	 * zero; x 10 gives end.x 9, x -10 gives -9, and 0 stays 0. Direction then decides which end
	 * sits at the origin on each axis.
	 */
	void setEndpoints(int x, int y) {
		start.x = 0;
		end.x = x;
		if (x < 0) {
			++end.x;
		} else if (x > 0) {
			--end.x;
		}
		if (this.direction == 2 || this.direction == 1) {
            this.start.x = this.end.x;
            this.end.x = 0;
		}
	
		start.y = 0;
		end.y = y;
		if (y < 0) {
			++end.y;
		} else if (y > 0) {
			--end.y;
		}
		if (this.direction == 2 || this.direction == 3) {
            this.start.y = this.end.y;
            this.end.y = 0;
		}
	}
	
	public short getType() {
		return 1;
	}
	
	/**
	 * Grows in outward by the line's margins, each at least 3, to cover the line with its handles.
	 */
	void computeHandleBounds(SheetPainter ctx, Bounds in, Bounds out) {
		out.copyFrom(in);
		// Without a painter, a drawing context is borrowed from the view and released at the end.
		Canvas canvas = (ctx.painter == null) ? ctx.view.getDrawContext() : ctx.painter;
		// resetBounds turns out into margins, which are then applied outward from in.
		resetBounds(canvas, out);
		out.left = in.left - Math.max(out.left, 3);
		out.top = in.top - Math.max(out.top, 3);
		out.right = in.right + Math.max(out.right, 3);
		out.bottom = in.bottom + Math.max(out.bottom, 3);
		if (ctx.painter == null) {
			ctx.view.releaseDC(canvas);
		}
	}
	
	public boolean hasArrows() {
		return !!(hasEndArrow() || hasStartArrow());
	}
	
	public boolean hasEndArrow() {
		return !!(this.endArrow != null && this.endArrow.getStyle() != 0);
	}
	
	public boolean hasStartArrow() {
		return !!(this.startArrow != null && this.startArrow.getStyle() != 0);
	}
	
	/**
	 * With claim set, a hit on a handle or part wins; otherwise hitPart is set to 8 and the point
	 * hits when within 3 units of the segment.
	 */
	boolean hitTestCell(ViewState view, int x0, int y0, int x, int y, boolean claim, InputHandler lr) {
        if (claim && this.hitTestParts(view, x0, y0, x, y, lr)) {
            return true;
        }
        this.hitPart = 8;
        this.setEndpoints(x0, y0);
        return Numeric.isPointNearLine(this.start.x, this.start.y, this.end.x, this.end.y, x, y, 3);
	}
	
	/**
	 * Draws the preview, then derives dragEdge: end.x below start.x gives 1, or 2 if end.y is also
	 * below start.y; only end.y below gives 3; otherwise 0.
	 */
	void drawDragLine(ViewState view, Canvas canvas, int x, int y) {
		setEndpoints(x, y);
		canvas.moveToPoint(this.start);
		canvas.lineToPoint(this.end);
		this.dragEdge = 0;
		if (this.start.x > this.end.x) {
			this.dragEdge = (short) (this.start.y > this.end.y ? 2 : 1);
		} else if (this.start.y > this.end.y) {
			this.dragEdge = 3;
		}
	}
	
	/**
	 * Only a move that changed something redraws, clears the changed flag, and, if the drag bounds
	 * are accepted, stores them and adopts dragEdge as direction.
	 */
	void dragAndCommit(ViewState view, int x, int y) {
		moveBy(view, x, y);
		if (this.changed) {
			drawDragged(view);
			this.changed = false;
			Bounds cellbounds = new Bounds();
			if (computeDragBounds(view, shouldRedraw(view), cellbounds, x, y)) {
				updateBounds(view, cellbounds);
				this.direction = dragEdge;
			}
		}
	}
	
	/**
	 * While parsing a binary export, direction and arrowheads come from the input; otherwise a
	 * packed short holds kind in bits 0-3, width in 4-7 and length in 8-11, so 0x234 gives kind 4,
	 * width 3, length 2.
	 */
	int readHeader(RecordSource input) throws IOException {
		int v = super.readHeader(input);
		readPen(input, pen);
		if (isExportingBinary(input) && input.parsing) {
			this.direction = input.readShort();
			this.endArrow = input.getFormatCache();
			this.startArrow = input.getPrintFormat();
		} else {
			// low nibble: arrow kind, then width and length nibbles
			int b = input.readUnsignedShort();
			short width = (short) ((b & 0xF0) >> 4);
			short length = (short) ((b & 0xF00) >> 8);
			int j = b & 0xF;
			// Kinds 1, 2, 5, 6, 7 set an end style 1 to 5; kinds 8 to 12 set a start style 1 to 5;
			// kinds 3, 4, 13, 14, 15 set both ends to style 1 to 5; kind 0 creates no arrowhead.
			switch (j) {
			case 8:
				this.startArrow = new ArrowHead(true);
				this.startArrow.setStyle((short) 1);
				break;
			case 9:
				this.startArrow = new ArrowHead(true);
				this.startArrow.setStyle((short) 2);
				break;
			case 10:
				this.startArrow = new ArrowHead(true);
				this.startArrow.setStyle((short) 3);
				break;
			case 11:
				this.startArrow = new ArrowHead(true);
				this.startArrow.setStyle((short) 4);
				break;
			case 12:
				this.startArrow = new ArrowHead(true);
				this.startArrow.setStyle((short) 5);
				break;
			case 1:
				this.endArrow = new ArrowHead(false);
				this.endArrow.setStyle((short) 1);
				break;
			case 2:
				this.endArrow = new ArrowHead(false);
				this.endArrow.setStyle((short) 2);
				break;
			case 3:
				this.endArrow = new ArrowHead(false);
				this.endArrow.setStyle((short) 1);
				this.startArrow = new ArrowHead(true);
				this.startArrow.setStyle((short) 1);
				break;
			case 4:
				this.endArrow = new ArrowHead(false);
				this.endArrow.setStyle((short) 2);
				this.startArrow = new ArrowHead(true);
				this.startArrow.setStyle((short) 2);
				break;
			case 5:
				this.endArrow = new ArrowHead(false);
				this.endArrow.setStyle((short) 3);
				break;
			case 6:
				this.endArrow = new ArrowHead(false);
				this.endArrow.setStyle((short) 4);
				break;
			case 7:
				this.endArrow = new ArrowHead(false);
				this.endArrow.setStyle((short) 5);
				break;
			case 13:
				this.endArrow = new ArrowHead(false);
				this.endArrow.setStyle((short) 3);
				this.startArrow = new ArrowHead(true);
				this.startArrow.setStyle((short) 3);
				break;
			case 14:
				this.endArrow = new ArrowHead(false);
				this.endArrow.setStyle((short) 4);
				this.startArrow = new ArrowHead(true);
				this.startArrow.setStyle((short) 4);
				break;
			case 15:
                this.endArrow = new ArrowHead(false);
                this.endArrow.setStyle((short)5);
                this.startArrow = new ArrowHead(true);
                this.startArrow.setStyle((short)5);
			}
			// Both ends take the same width and length nibbles.
			if (this.startArrow != null) {
				this.startArrow.setWidth(width);
				this.startArrow.setLength(length);
			}
			if (this.endArrow != null) {
				this.endArrow.setWidth(width);
				this.endArrow.setLength(length);
			}
			this.direction = (short) input.readUnsignedByte();
			input.skip(1);
			readNamedRecord(input);
		}
		return v;
	}
	
	/**
	 * Takes the pen and arrowheads back under lock, calling update before and after; any Throwable
	 * is caught and ignored, and unlock always runs.
	 */
	protected void readFormat(ObjectProperties writer) {
		if (!acceptsFormat(writer)) {
			return;
		}
		lock();
		try {
			update(true);
			super.readFormat(writer);
			writer.writeLine(this.pen);
			writer.writeOffset(this.startArrow);
			writer.writeExtent(this.endArrow);
			update(true);
		} catch (Throwable localThrowable) {
		} finally {
			unlock();
		}
	}
	
	/**
	 * xLeft greater than width gives direction 1, or 2 if yTop also exceeds length; yTop greater
	 * than length alone gives 3; otherwise 0.
	 */
	public void setPos(double xLeft, double yTop, double width, double length) throws F1Exception {
		super.setPos(xLeft, yTop, width, length);
        this.direction = 0;
        if (xLeft > width) {
            this.direction = 1;
            if (yTop > length) {
                this.direction = 2;
            }
        } else if (yTop > length) {
            this.direction = 3;
		}
	}
	
	/**
	 * Packs a kind from the end style, adjusted when a start arrow also exists, then ORs in the
	 * end arrow's width and length in the layout readHeader decodes.
	 */
	protected boolean writeHeader(BiffWriter output) throws IOException {
		if (!super.writeHeader(output)) {
			return false;
		}
		writePen(output, this.pen);
		if (hasEndArrow()) {
			short style = this.endArrow.getStyle();
			if (hasStartArrow()) {
				// Styles 3 to 5 keep their own kinds only in import mode; otherwise both-ends
				// writes kind 4 here and end-only writes kind 2 below.
				switch (style) {
				case 1:
					style = 3;
					break;
				case 2:
					style = 4;
					break;
				case 3:
					style = (short) (isImportMode(output) ? 13 : 4);
					break;
				case 4:
					style = (short) (isImportMode(output) ? 14 : 4);
					break;
				case 5:
					style = (short) (isImportMode(output) ? 15 : 4);
					break;
				}
			} else {
				switch (style) {
				case 1:
					style = 1;
					break;
				case 2:
					style = 2;
					break;
				case 3:
					style = (short) (isImportMode(output) ? 5 : 2);
					break;
				case 4:
					style = (short) (isImportMode(output) ? 6 : 2);
					break;
				case 5:
					style = (short) (isImportMode(output) ? 7 : 2);
					break;
				}
			}
			// Kind 3 with width 2 and length 1 packs to 0x123.
			style = (short) (style | this.endArrow.getWidth() << 4 | this.endArrow.getLength() << 8);
			output.writeShort(style);
		} else if (!hasStartArrow() || !isImportMode(output)) {
			output.writeShort((short) 0);
		} else {
			switch (this.startArrow.getStyle()) {
			case 1:
				output.writeShort((short) (0x8 | this.startArrow.getWidth() << 4 | this.startArrow.getLength() << 8));
				break;
			case 2:
				output.writeShort((short) (0x9 | this.startArrow.getWidth() << 4 | this.startArrow.getLength() << 8));
				break;
			case 3:
				output.writeShort((short) (0xA | this.startArrow.getWidth() << 4 | this.startArrow.getLength() << 8));
				break;
			case 4:
				output.writeShort((short) (0xB | this.startArrow.getWidth() << 4 | this.startArrow.getLength() << 8));
				break;
			case 5:
				output.writeShort((short) (0xC | this.startArrow.getWidth() << 4 | this.startArrow.getLength() << 8));
				break;
			}
		}
		// Direction byte and a zero byte, matching the byte readHeader reads and the one it skips.
		output.writeByte((byte) this.direction);
		output.writeByte((byte) 0);
		writeNameAndFormula(output);
		return true;
	}


}
