/*
 * Paints one sheet onto a Canvas: row and column headings, outline group brackets and buttons,
 * cell fills, cell text with alignment, spill and overflow handling, a collected border grid, and
 * the floating objects bound as ControlBinding overlays. attachSheet must run first: it stores the
 * sheet, options, view and adapter and initialises the row and column AxisLayout. bindPainter then
 * supplies the canvas and recomputes metrics when the scale changes. paintCells lays out pending
 * axes, rebuilds the slot table, draws headings and calls paintClippedRange once per pane; that
 * method paints rows with paintRowSpan while borderGrid collects edges, then draws all borders
 * together. Scratch Bounds, the cellText buffer and borderGrid are fields reused on every call.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.TextStyle;
import com.elrevia.paint.CellBorder;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.CellPoint;
import com.elrevia.paint.Point;
import com.quavivan.ui.Control;
import com.elrevia.util.Obj;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.CellStyle;
import com.elrevia.util.FormatSample;
import com.elrevia.util.TextBuffer;

public class SheetPainter
  extends Obj
{
  /**
   * Font for the outline level numbers drawn by paintHeaders; a copy with a zoom-adjusted size is
   * made there when the zoom is not 100.
   */
  static Font2 defaultFont = new Font2("SansSerif", 0x8C, false, false);
  /**
   * Raw canvas resolution, read by recalcMetrics from getScaledWidth and getScaledHeight.
   */
  int pixelWidth;
  int pixelHeight;
  /**
   * Canvas resolution times zoomPercent, rounded to the nearest unit; bindPainter reruns
   * recalcMetrics when this differs from the canvas value, and attachSheet sets it to 0 so the
   * next bind recalculates.
   */
  int scaledWidth;
  int scaledHeight;
  /**
   * Gap between cells and border thickness in pixels; 1 by default, and in frozen mode
   * recalcMetrics scales them with the resolution, never below 1.
   */
  int cellGapX;
  int cellGapY;
  int borderX;
  int borderY;
  Book book;
  Sheet sheet;
  SheetOptions settings;
  WorkbookSheets host;
  View view;
  GridMetrics palette;
  ControlBinding overlays;
  /**
   * When set, fills and backgrounds are skipped and every text colour becomes index 4.
   */
  boolean printing;
  /**
   * Set by setEnabledFlag; rebuildOverlays clears it once the overlay list has been rebuilt.
   */
  boolean layoutDirty;
  boolean showGridLines;
  boolean showRowHeaders;
  boolean showColHeaders;
  /**
   * Makes bindPainter read gridline and heading switches from the sheet's pageBreaks instead of
   * the view options.
   */
  boolean useSheetOptions;
  /**
   * Checked inside the header, row and overlay loops; once true the painting loops stop early.
   */
  boolean paintCancelled;
  boolean enabled = true;
  /**
   * Set by rebuildOverlays from the sheet type; paintCells returns at once while it is true.
   */
  boolean isChart;
  int zoomPercent;
  /**
   * Painted area from setViewBounds; right and bottom hold x + width and y + height.
   */
  Bounds clipRect = new Bounds();
  private Adapter        adapter;
  HeaderSizer            rowSpans = new HeaderSizer();
  HeaderSizer            colSpans = new HeaderSizer();
  AxisLayout rowAxis = new AxisLayout();
  AxisLayout colAxis = new AxisLayout();
  Canvas           painter;
  /**
   * Text buffer reused for every heading label and cell value; each user clears or resets it
   * before filling it.
   */
  ResettableCharBuffer cellText = new ResettableCharBuffer();
  CellRange2             cellRange = new CellRange2();
  GRObjectIterator objectIter = new GRObjectIterator();
  /**
   * Per-pane edge table: vertStyles[row][col] is the left edge of a cell and [row][col + 1] its
   * right edge, horzStyles[row][col] the top and [row + 1][col] the bottom. Styles and colours are
   * collected while rows are painted and drawn once by paintClippedRange.
   */
  CellBorderRenderer borderGrid = new CellBorderRenderer();
  /**
   * Reusable chain of nodes holding cells recorded by invalidateDirty; appendCellNode fills it
   * from headNode, curNode is the next node to overwrite and tailNode the last one written.
   */
  ChainLink headNode;
  ChainLink tailNode;
  ChainLink curNode;
  private Bounds rowRect = new Bounds();
  private Bounds cellRect = new Bounds();
  private Bounds        textRect = new Bounds();
  private CellPoint          textExtent = new CellPoint();
  private CellPoint          tmpExtent = new CellPoint();
  private Bounds spillRect = new Bounds();
  private Bounds measureRect = new Bounds();
  /**
   * Slot that a merged area's anchor cell is copied into, so paintRowSpan can treat the area as
   * one text slot.
   */
  SelectionState scratchSlot = new SelectionState();
  Bounds lineRect = new Bounds();
  Bounds overlayRect = new Bounds();
  Bounds headerRect = new Bounds();
  /**
   * Per-row, per-column slots for the laid-out segments; updateStyles replaces it before each
   * paint.
   */
  SlotTable slotTable = new SlotTable();
  private final Bounds rectBuf = new Bounds();
  
  SheetPainter() {}
  
  /**
   * Turns an offset inside a cell into a pixel position measured from the cell's start. The offset
   * is in 1/unit of the cell's pixel size, rounded to nearest. Example: size 20, offset 128, unit
   * 256 gives (2560 + 128) / 256 = 10, so the result is position + 10.
   */
  int scaleOffset(AxisLayout axis, int index, short offset, int position, short unit)
  {
    int i = axis.getModel().sizeInPixels(index);
    return position + (offset * i + unit / 2) / unit;
  }
  
  /**
   * Runs the pending layout of either axis, then rebuilds overlays if they are marked dirty. The
   * result is true only when an axis was laid out; an overlay rebuild alone does not change it.
   */
  boolean applyPendingAxes()
  {
    boolean bool = false;
    if (this.rowAxis.isLayoutPending())
    {
      this.rowAxis.layout();
      bool = true;
    }
    if (this.colAxis.isLayoutPending())
    {
      this.colAxis.layout();
      bool = true;
    }
    // Overlays are placed after the axes so their pixel rectangles use the new segment positions.
    layoutIfDirty();
    return bool;
  }
  
  void layoutIfDirty()
  {
    if (isLayoutDirty()) {
      rebuildOverlays();
    }
  }
  
  /**
   * Replaces slotTable with the table findRange builds or refills from the current axis sizes; the
   * heading flags go in column-heading first, then row-heading, followed by the show-formulas
   * switch.
   */
  void updateStyles()
  {
    slotTable = sheet.findRange(slotTable, rowAxis.sizes, colAxis.sizes, showsColHeaders(), showsRowHeaders(), settings.isShowFormulas());
  }
  
  /**
   * Works out which parts of visible rows need repainting around cells whose flags hold 0x1000.
   * With paint false it only records those cells, in visiting order, into the node chain. With
   * paint true it compares each such cell with the next recorded node and invalidates the span of
   * any that differ, widened to cover text that may spill across neighbouring columns. The
   * paint-true pass therefore expects an earlier paint-false pass over the same cells, because it
   * steps one node per flagged cell.
   */
  void invalidateDirty(View view, boolean paint, boolean rowsExact, boolean colsExact)
  {
    // Nothing is done unless the view window is non-empty on both axes.
    if ((this.rowAxis.startOffset < this.rowAxis.viewLimit) && (this.colAxis.startOffset < this.colAxis.viewLimit))
    {
      ChainLink node = this.headNode;
      this.curNode = this.headNode;
      this.tailNode = null;
      // The range 0..1073741823 covers every row, so cellRange ends up holding the first and last
      // visible row segments.
      this.rowAxis.checkRange(this.cellRange, 0, 1073741823, rowsExact);
      int firstRowSeg = this.cellRange.firstSegment;
      int lastRowSeg = this.cellRange.lastSegment;
      int lastRow = this.sheet.getLastRow();
      this.colAxis.checkRange(this.cellRange, 0, 1073741823, colsExact);
      int startX = this.cellRange.start;
      int endX = this.cellRange.end;
      int firstColSeg = this.cellRange.firstSegment;
      int lastColSeg = this.cellRange.lastSegment;
      // Rows past the sheet's last row end the walk; rows with no cells are skipped.
      for (int seg = firstRowSeg; seg <= lastRowSeg; seg++)
      {
        int row = this.rowAxis.segments[seg].index;
        if (row > lastRow) {
          break;
        }
        int lastCol = this.sheet.getLastColForRow(row);
        if (lastCol < 0) {
          continue;
        }
        boolean found = false;
        boolean spanning = false;
        int left = startX;
        int right = 0;
        // startX and endX are the pixel edges of the visible column segments; left starts at
        // startX and right at 0 until a changed cell sets them.
        for (int colSeg = firstColSeg; colSeg <= lastColSeg; colSeg++)
        {
          int col = this.colAxis.segments[colSeg].index;
          int sourceCol = col;
          Cell cell = getCellRecord(row, col);
          // an empty first column may show text spilling in from the left
          leftSpill:
          {
            // A cell counts as empty when it is absent, or has type 0, no 0x1000 flag and no wrap
            // flag.
            if (((cell == null) || ((cell.type == 0) && ((cell.flags & 0x1000) == 0) && (!cell.format.wrap))) && (colSeg == firstColSeg))
            {
              cell = null;
              // The backward search starts just after the row's last used column, since nothing
              // further right holds data.
              if (sourceCol > lastCol + 1) {
                sourceCol = lastCol + 1;
              }
              Cell neighbor;
              do
              {
                // The search skips empty cells and zero-width columns, and gives up after column
                // 0.
                if (--sourceCol < 0) {
                  break leftSpill;
                }
                neighbor = getCellRecord(row, sourceCol);
              } while ((neighbor == null) || ((neighbor.type == 0) && ((neighbor.flags & 0x1000) == 0)) || (this.colSpans.sizeInPixels(sourceCol) == 0));
              // The neighbour replaces the empty cell only when it is left-aligned.
              if (neighbor.format.isLeftAligned()) {
                cell = neighbor;
              }
            }
          }
          // an empty last column may show text spilling in from the right
          rightSpill:
          {
            // Same search to the right, bounded by the row's last used column; the neighbour is
            // taken when its format's hasCenteredAlign holds.
            if (((cell == null) || ((cell.type == 0) && ((cell.flags & 0x1000) == 0) && (!cell.format.wrap))) && (colSeg == lastColSeg))
            {
              cell = null;
              sourceCol = col;
              Cell neighbor;
              do
              {
                if (++sourceCol > lastCol) {
                  break rightSpill;
                }
                neighbor = getCellRecord(row, sourceCol);
              } while ((neighbor == null) || ((neighbor.type == 0) && ((neighbor.flags & 0x1000) == 0)) || (this.colSpans.sizeInPixels(sourceCol) == 0));
              if (neighbor.format.hasCenteredAlign()) {
                cell = neighbor;
              }
            }
          }
          if (cell != null)
          {
            // Only cells flagged with 0x1000 are recorded or compared.
            Cell pending = (cell.flags & 0x1000) != 0 ? cell : null;
            if (!paint)
            {
              if (pending != null) {
                appendCellNode(pending);
              }
            }
            else
            {
              CellFormat2 format = cell.format;
              boolean changed = false;
              if (pending != null)
              {
                // A difference at a cell that is neither type 2 nor alignment 6 counts only when
                // the cell sits in its own column; otherwise the change may reach across columns,
                // so a spanning run starts.
                if (!node.list.sameAs(pending))
                {
                  if ((((FormatSample)node.list).type != 2) && (pending.type != 2) && (format.alignment != 6))
                  {
                    if (sourceCol == col)
                    {
                      changed = true;
                      spanning = false;
                    }
                  }
                  else
                  {
                    spanning = true;
                    changed = true;
                  }
                }
                node = node.next;
              }
              if (changed)
              {
                // In a spanning run, left moves to this segment unless an earlier change already
                // set it or the format's hasCenteredAlign holds; a format that is not left-aligned
                // closes the run at this segment's end.
                if (spanning)
                {
                  if ((!found) && (!format.hasCenteredAlign())) {
                    left = this.colAxis.segments[colSeg].start;
                  }
                  if (!format.isLeftAligned())
                  {
                    right = this.colAxis.segments[colSeg].end + 1;
                    spanning = false;
                  }
                }
                else
                {
                  if (!found) {
                    left = this.colAxis.segments[colSeg].start;
                  }
                  right = this.colAxis.segments[colSeg].end + 1;
                }
                found = true;
              }
              else if (cell.type != 0)
              {
                // An unchanged non-empty cell ends an open spanning run at its start; before any
                // change it pushes left past its own end, since spilled text cannot cross it.
                if (spanning)
                {
                  right = this.colAxis.segments[colSeg].start;
                  spanning = false;
                }
                else if (!found)
                {
                  left = this.colAxis.segments[colSeg].end + 1;
                }
              }
            }
          }
          // Columns beyond the row's last used column hold nothing more to compare.
          if (col >= lastCol) {
            break;
          }
        }
        // A run still open at the row end reaches the right edge of the visible columns.
        if (spanning) {
          right = endX + 1;
        }
        if (found)
        {
          int top = this.rowAxis.segments[seg].start;
          // The invalid height is end - top + 2, reaching one pixel past the row's last pixel.
          view.invalidateRect(left, top, right - left + 1, this.rowAxis.segments[seg].end - top + 2);
        }
      }
    }
  }
  
  void clearOverlays()
  {
    // Releasing first detaches every binding from its control and its object before the list is
    // dropped.
    releaseOverlays(this.overlays);
    this.overlays = null;
  }
  
  void resetFragments()
  {
    // The objects' controls are made again at the next layout.
    clearOverlays();
    setEnabledFlag();
  }
  
  /**
   * Reads next before detaching each binding, so the walk carries on after the binding has been
   * removed from its object.
   */
  void releaseOverlays(ControlBinding binding)
  {
    while (binding != null)
    {
      ControlBinding next = binding.next;
      binding.detach();
      binding.object.removeEntry(binding);
      binding = next;
    }
  }
  
  /**
   * A slot gets a merged range only when the cell's format has wrap set; paintRowSpan treats a
   * non-null range as part of a merged area.
   */
  private static void fillSlot(Cell cell, int row, int col, SelectionState slot)
  {
    slot.copyFrom(cell);
    slot.range = cell.format.wrap ? cell.sheet.findMergedRange(row, col) : null;
  }
  
  boolean fitsCompactIndex()
  {
    // True when the largest row index is at most 65535 and the largest column index at most 255.
    return (this.rowAxis.maxIndex <= 65535) && (this.colAxis.maxIndex <= 255);
  }
  
  /**
   * Draws one heading-style cell and its text. With gridlines wanted, a fill pattern and no
   * printing, the fill covers the whole box. Otherwise, outside frozen mode, it draws pattern 67
   * along the requested top and left edges and pattern 72 along the bottom and right, then fills
   * the inner area with pattern 2. Example: box 10,20 to 60,37 with both edges gives an inner fill
   * from 11,21 to 59,36. In frozen mode only gap strips at the right and bottom get pattern 4.
   */
  void drawCell(CellFormat2 format, TextBuffer text, int left, int top, int right, int bottom, boolean leftEdge, boolean topEdge, boolean drawGridLines)
  {
    if ((drawGridLines) && (format.patternIndex != 0) && (!this.printing))
    {
      drawCellBlock(left, top, right, bottom, format);
    }
    else if (!isFrozen())
    {
      if (topEdge) {
        this.painter.fillRectPattern(left, top, right - left, 1, 67);
      }
      if (leftEdge) {
        this.painter.fillRectPattern(left, top, 1, bottom - top, 67);
      }
      this.painter.fillRectPattern(left, bottom, right - left + 1, 1, 72);
      this.painter.fillRectPattern(right, top, 1, bottom - top, 72);
      if (leftEdge) {
        left++;
      }
      if (topEdge) {
        top++;
      }
      right--;
      bottom--;
      this.painter.fillRectPattern(left, top, right - left + 1, bottom - top + 1, 2);
    }
    else
    {
      int gapX = this.cellGapX;
      int gapY = this.cellGapY;
      this.painter.fillRectPattern(left, bottom - gapY + 1, right - left + 1, gapY, 4);
      this.painter.fillRectPattern(right - gapX + 1, top, gapX, bottom - top - gapY + 1, 4);
      right -= gapX;
      bottom -= gapY;
    }
    // The border is drawn after the fill so the fill cannot cover it.
    if (drawGridLines) {
      format.lineStyles.drawBorder(this.painter, left, top, right, bottom, true, true);
    }
    if (text.length() > 0)
    {
      // Alignments 0, 2, 4 and 6 map to 2, alignment 3 to 4, and any other to 1; indent 1 adds
      // 0x20, indent 2 adds 0x40, others 0x10. Example: alignment 3 with indent 2 gives 0x44.
      int alignMask = 1;
      switch (format.alignment)
      {
      case 0: 
      case 2: 
      case 4: 
      case 6: 
        alignMask = 2;
        break;
      case 3: 
        alignMask = 4;
      }
      int renderFlags;
      switch (format.indent)
      {
      case 1: 
        renderFlags = alignMask | 0x20;
        break;
      case 2: 
        renderFlags = alignMask | 0x40;
        break;
      default: 
        renderFlags = alignMask | 0x10;
      }
      // Flag 0x100 is set when the format uses its font or the text holds a line end.
      // paintRowSpan sets the same flag for wrapped text.
      if ((format.useFont) || (text.findLineEnd(0) != -1)) {
        renderFlags |= 0x100;
      }
      // The text rectangle is the box left after the edges and gaps were taken off.
      this.rectBuf.set(left, top, right, bottom);
      this.painter.drawText(text, this.rectBuf, renderFlags);
    }
  }
  
  /**
   * Draws an L-shaped bracket of two one-pixel lines, pattern 67 then 71, used by paintHeaders for
   * outline groups. Unreversed: a top line (when width > 2) and a left line down the remaining
   * height. Reversed: a top and right line when wider than tall, else a bottom and left line.
   * Example: (5, 10, 8, 30, false) draws the top at y 10 and 11, then the left at x 5 and 6 from y
   * 11 for 29 pixels. A zero width or height leaves only the other side.
   */
  void drawEdges(int x, int y, int width, int height, boolean reversed)
  {
    if (reversed)
    {
      if (width > height)
      {
        if (width > 2)
        {
          this.painter.fillRectPattern(x, y, width, 1, 67);
          this.painter.fillRectPattern(x, y + 1, width, 1, 71);
          y++;
          height--;
        }
        if (height > 0)
        {
          this.painter.fillRectPattern(x + width - 1, y, 1, height, 67);
          this.painter.fillRectPattern(x + width - 2, y, 1, height, 71);
          return;
        }
      }
      else
      {
        if (width > 2)
        {
          this.painter.fillRectPattern(x, y + height - 1, width, 1, 67);
          this.painter.fillRectPattern(x, y + height - 2, width, 1, 71);
          height--;
        }
        if (height <= 0) {
          return;
        }
        this.painter.fillRectPattern(x, y, 1, height, 67);
        this.painter.fillRectPattern(x + 1, y, 1, height, 71);
      }
      return;
    }
    if (width > 2)
    {
      this.painter.fillRectPattern(x, y, width, 1, 67);
      this.painter.fillRectPattern(x, y + 1, width, 1, 71);
      y++;
      height--;
    }
    if (height > 0)
    {
      this.painter.fillRectPattern(x, y, 1, height, 67);
      this.painter.fillRectPattern(x + 1, y, 1, height, 71);
    }
  }
  
  /**
   * Draws a 13-pixel outline button at x, y, with its centre at x + 5, y + 5. A nonzero
   * outlineState draws the box through drawCell with empty text; state 1 adds a 6 by 2 horizontal
   * bar, state 2 also a 2 by 6 vertical bar crossing it, and other states leave the box bare. With
   * no state, an entry deeper than level 0 gets a small 3 by 3 dot instead.
   */
  void drawCellMarker(int x, int y, AxisEntry entry, CellFormat2 format)
  {
    int centerX = x + 6 - 1;
    int centerY = y + 6 - 1;
    if (entry.outlineState != 0)
    {
      this.cellText.clear();
      drawCell(format, this.cellText, x, y, x + 13 - 1, y + 13 - 1, true, true, false);
      switch (entry.outlineState)
      {
      case 1: 
        break;
      case 2: 
        this.painter.fillRectPattern(centerX, centerY - 2, 2, 6, 3);
        break;
      default: 
        return;
      }
      this.painter.fillRectPattern(centerX - 2, centerY, 6, 2, 3);
      return;
    }
    if (entry.level > 0)
    {
      this.painter.fillRectPattern(centerX - 1, centerY - 1, 3, 3, 67);
      this.painter.fillRectPattern(centerX, centerY, 2, 2, 71);
    }
  }
  
  /**
   * Records a cell fill. For an unmerged cell with a fill pattern, each of its four edges still
   * holding a negative style is set to NONE; paintCells seeds plain gridlines as -ALT_STYLE when
   * gridlines are on. Unless printing, the fill box then starts borderX and borderY before the
   * cell, so it covers the gridline pixels on the left and top.
   */
  void markBorderSegments(int row, int col, int left, int top, int right, int bottom, CellFormat2 format)
  {
    if (format.patternIndex != 0)
    {
      if (!format.wrap)
      {
        if (this.borderGrid.vertStyles[row][col] < 0) {
          this.borderGrid.vertStyles[row][col] = (byte) CellBorder.NONE;
        }
        if (this.borderGrid.horzStyles[row][col] < 0) {
          this.borderGrid.horzStyles[row][col] = (byte) CellBorder.NONE;
        }
        if (this.borderGrid.vertStyles[row][(col + 1)] < 0) {
          this.borderGrid.vertStyles[row][(col + 1)] = (byte) CellBorder.NONE;
        }
        if (this.borderGrid.horzStyles[(row + 1)][col] < 0) {
          this.borderGrid.horzStyles[(row + 1)][col] = (byte) CellBorder.NONE;
        }
      }
      if (!this.printing)
      {
        this.painter.setFillStyle(format.patternIndex, format.foreColor, format.backColor);
        int boxLeft = left - this.borderX;
        int boxTop = top - this.borderY;
        this.painter.drawBox(boxLeft, boxTop, right - boxLeft + 1, bottom - boxTop + 1);
      }
    }
  }
  
  /**
   * Fills a cell block with its pattern, or with the view's background colour when it has none;
   * nothing is drawn when printing.
   */
  void drawCellBlock(int left, int top, int right, int bottom, CellFormat2 format)
  {
    int width = right - left + 1;
    int height = bottom - top + 1;
    if (!this.printing) {
      if (format.patternIndex != 0)
      {
        this.painter.setFillStyle(format.patternIndex, format.foreColor, format.backColor);
        this.painter.drawBox(left, top, width, height);
      }
      else
      {
        this.painter.fillRectPattern(left, top, width, height, this.settings.getBackColorIndex());
      }
    }
  }
  
  /**
   * Linear search from binding along next; returns null when no binding shows object.
   */
  ControlBinding findOverlay(ControlBinding binding, GRObject object)
  {
    while ((binding != null) && (binding.object != object)) {
      binding = binding.next;
    }
    return binding;
  }
  
  ControlBinding findOverlayFor(GRObject object)
  {
    return findOverlay(this.overlays, object);
  }
  
  /**
   * Asks each top-level binding to find the control itself and returns the first match, or null.
   */
  ControlBinding findOverlayAt(Control control)
  {
    ControlBinding binding = this.overlays;
    while (binding != null)
    {
      ControlBinding found = binding.findByControl(control);
      if (found != null) {
        return found;
      }
      binding = binding.next;
    }
    return null;
  }
  
  public Adapter getAdapter()
  {
    return this.adapter;
  }
  
  /**
   * Hit-tests row, then column, on the axes; note the parameter order is column first.
   */
  void markRangeDirty(int col, int row, CellLocator locator, boolean scrollRows, boolean scrollCols)
  {
    this.rowAxis.hitTestSegment(row, locator, scrollRows);
    this.colAxis.hitTestSegment(col, locator, scrollCols);
  }
  
  /**
   * Covers the column-heading strip: x from colAxis.lastIndex to lastRowStart, y from
   * rowAxis.headerEnd to lastIndex. Returns false when empty on either axis.
   */
  boolean getVisibleRect(Bounds bounds)
  {
    bounds.left = this.colAxis.lastIndex;
    bounds.right = this.colAxis.lastRowStart;
    bounds.top = this.rowAxis.headerEnd;
    bounds.bottom = this.rowAxis.lastIndex;
    return (bounds.right > bounds.left) && (bounds.bottom > bounds.top);
  }
  
  public HeaderSizer getColSpans()
  {
    return this.colSpans;
  }
  
  /**
   * For a wrap-flagged cell on a SheetImpl, returns the cell the merged area starts at instead,
   * reading the range's firstCol as the row and firstRow as the column, as paintRowSpan also does.
   */
  Cell getCellRecord(int row, int col)
  {
    Cell cell = this.sheet.getCell(row, col);
    if ((cell != null) && (cell.format.wrap) && ((this.sheet instanceof SheetImpl)))
    {
      CellRange range = ((SheetImpl)this.sheet).findMergedRange(row, col);
      cell = this.sheet.getCell(range.firstCol, range.firstRow);
    }
    return cell;
  }
  
  int getColPixelSize()
  {
    // While the column axis is dirty its targetIndex is returned, otherwise firstRowIndex.
    return this.colAxis.layoutDirty ? this.colAxis.targetIndex : this.colAxis.firstRowIndex;
  }
  
  boolean isLayoutDirty()
  {
    return this.layoutDirty;
  }
  
  /**
   * Falls back to the sheet's range format for empty positions, so a format is returned even where
   * no cell is stored.
   */
  CellFormat2 getCellFormat(int row, int col)
  {
    Cell cell;
    if ((cell = this.sheet.getCell(row, col)) != null) {
      return cell.format;
    }
    return this.sheet.getRangeAt(row, col, 0);
  }
  
  /**
   * The column axis is updated only when the row update succeeds; bounds are written only when
   * both succeed.
   */
  boolean hitTestRange(int firstRow, int firstCol, int lastRow, int lastCol, Bounds bounds, boolean scrollRows, boolean scrollCols)
  {
    if ((this.rowAxis.updateRange(firstRow, lastRow, scrollRows)) && (this.colAxis.updateRange(firstCol, lastCol, scrollCols)))
    {
      bounds.set(this.colAxis.rangeStart, this.rowAxis.rangeStart, this.colAxis.rangeEnd, this.rowAxis.rangeEnd);
      return true;
    }
    return false;
  }
  
  /**
   * Covers the row-heading strip: x from colAxis.headerEnd to lastIndex, y from rowAxis.lastIndex
   * to lastRowStart.
   */
  boolean getRowHeaderBounds(Bounds bounds)
  {
    bounds.left = this.colAxis.headerEnd;
    bounds.right = this.colAxis.lastIndex;
    bounds.top = this.rowAxis.lastIndex;
    bounds.bottom = this.rowAxis.lastRowStart;
    return (bounds.right > bounds.left) && (bounds.bottom > bounds.top);
  }
  
  boolean showsGridLines()
  {
    return this.showGridLines;
  }
  
  /**
   * Covers the corner box above the row headings, the same area paintCells draws the top-left cell
   * into.
   */
  boolean getCellBounds(Bounds bounds)
  {
    bounds.left = this.colAxis.headerEnd;
    bounds.right = this.colAxis.lastIndex;
    bounds.top = this.rowAxis.headerEnd;
    bounds.bottom = this.rowAxis.lastIndex;
    return (bounds.right > bounds.left) && (bounds.bottom > bounds.top);
  }
  
  int getRowPixelSize()
  {
    return this.rowAxis.layoutDirty ? this.rowAxis.targetIndex : this.rowAxis.firstRowIndex;
  }
  
  void invalidateAxes()
  {
    // Both axes are marked dirty in one step.
    this.rowAxis.layoutDirty = (this.colAxis.layoutDirty = true);
  }
  
  void bindPainter(Canvas canvas)
  {
    SheetOptions options = this.settings;
    this.showGridLines = options.isShowGridlines();
    // The col axis' header is the row numbers, the row axis' the column letters.
    this.showColHeaders = options.isShowRowHeading();
    this.showRowHeaders = options.isShowColHeading();
    if (this.useSheetOptions)
    {
      // A printed page takes its gridlines and headings from the sheet's page setup.
      HeaderFooter page = ((SheetImpl) this.sheet).pageBreaks;
      this.showGridLines = page.isLocked();
      this.showColHeaders = page.isActive();
      this.showRowHeaders = page.isVisible();
    }
    this.painter = canvas;
    // attachSheet zeroes scaledWidth, so the first bind after it recalculates metrics.
    if (this.scaledWidth != canvas.getScaledWidth()) {
      recalcMetrics();
    }
  }
  
  /**
   * Must run before bindPainter and paintCells. Rows are bounded at 1073741823 and columns at
   * 32767, the same limits the border look-ups stop at. Gaps and borders return to 1 and printing
   * is cleared.
   */
  void attachSheet(Sheet sheet, WorkbookSheets host, SheetOptions options, View view, Adapter adapter, boolean exact, boolean useSheetOptions)
  {
    this.sheet = sheet;
    this.book = sheet.getBook();
    this.host = host;
    this.settings = options;
    this.view = view;
    this.adapter = adapter;
    this.palette = this.book.getPalette();
    this.rowAxis.init(this, true, exact, 1073741823, useSheetOptions);
    this.colAxis.init(this, false, exact, 32767, useSheetOptions);
    this.useSheetOptions = useSheetOptions;
    this.cellGapX = (this.cellGapY = this.borderX = this.borderY = 1);
    this.layoutDirty = (this.printing = false);
    // The saved view: minimum row/column, scroll position, frozen panes, maximum row/column.
    this.colAxis.setScrollOffset(options.firstColumn);
    this.rowAxis.setScrollOffset(options.firstRow);
    this.colAxis.setTarget(options.leftCol);
    this.rowAxis.setTarget(options.topRow);
    this.colAxis.setVisibleWindow(options.selectionStartColumn, options.selectionColumnCount);
    this.rowAxis.setVisibleWindow(options.selectionStartRow, options.selectionRowCount);
    this.colAxis.setViewLimit(options.maxColumn);
    this.rowAxis.setViewLimit(options.maxRow);
    this.zoomPercent = options.zoom;
    // A zero width forces recalcMetrics on the next bindPainter.
    this.scaledWidth = 0;
  }
  
  void endUpdate()
  {
    this.rowAxis.refreshIfNeeded();
    this.colAxis.refreshIfNeeded();
  }
  
  void setEnabledFlag()
  {
    // Only marks overlays dirty; layoutIfDirty or applyPendingAxes does the rebuild.
    this.layoutDirty = true;
  }
  
  boolean isFrozen()
  {
    return this.rowAxis.isFrozen();
  }
  
  boolean showsRowHeaders()
  {
    return this.showRowHeaders;
  }
  
  boolean showsColHeaders()
  {
    return this.showColHeaders;
  }
  
  boolean isInPaintRange(int value)
  {
    // Keeps object rectangles within plus or minus 32000 pixels before they are placed.
    return (value >= -32000) && (value <= 32000);
  }
  
  /**
   * Rebuilds the overlay list for the sheet's visible floating objects and updates the row count
   * the view scrolls over. Objects are walked backward and each binding is pushed on the head, so
   * the new list ends up in forward order. Old bindings are kept or released as the existing
   * comments say.
   */
  void rebuildOverlays()
  {
    // Nothing to place before attachSheet gave the painter a sheet.
    if (this.sheet == null) {
      return;
    }
    ControlBinding previous = this.overlays;
    this.overlays = null;
    // The scroll extent starts at the larger of the page count and the view's row count, with 40
    // rows of slack.
    int maxRow = this.sheet.getPageCount();
    if ((this.view != null) && (maxRow < this.view.getRowCount())) {
      maxRow = this.view.getRowCount();
    }
    maxRow += 40;
    if ((this.sheet instanceof SheetImpl))
    {
      SheetImpl sheetImpl = (SheetImpl)this.sheet;
      this.isChart = (sheetImpl.getSheetType() == 1);
      try
      {
        if (this.objectIter.resetBackward(sheetImpl.grObjects))
        {
          Bounds visible = new Bounds(this.colAxis.lastVisibleStart + 1, this.rowAxis.lastVisibleStart + 1, this.colAxis.lastRowStart + 1, this.rowAxis.lastRowStart + 1);
          Bounds objectRect = new Bounds();
          Bounds clipped = new Bounds();
          do
          {
            if ((((GRObject)this.objectIter.current).visible) && (!this.objectIter.current.isSuspended()))
            {
              ObjectAnchor pos = this.objectIter.current.m_pos;
              // A chart sheet's object fills the whole view, and the visible area becomes that
              // rectangle too.
              if (!this.isChart)
              {
                // Objects anchored below the current extent raise it so the view can scroll to
                // them.
                if (pos.lastRow > maxRow) {
                  maxRow = pos.lastRow;
                }
                mapRectToPixels(pos.firstRow, pos.topOffset, pos.firstCol, pos.leftOffset, pos.lastRow, pos.bottomOffset, pos.lastCol, pos.rightOffset, objectRect);
              }
              else
              {
                objectRect.set(this.colAxis.startOffset, this.rowAxis.startOffset, this.colAxis.viewLimit - 1, this.rowAxis.viewLimit - 1);
                visible.copyFrom(objectRect);
              }
              if ((isInPaintRange(objectRect.left)) && (isInPaintRange(objectRect.top)) && (isInPaintRange(objectRect.right)) && (isInPaintRange(objectRect.bottom)))
              {
                // Right and bottom become exclusive here.
                objectRect.right++;
                objectRect.bottom++;
                // An object 1 pixel or less in height or width is kept only if its axis reports
                // content in its anchor range.
                if (((objectRect.height() > 1) || (this.rowAxis.hasContentInRange(pos.firstRow, pos.topOffset, pos.lastRow, pos.bottomOffset))) && ((objectRect.width() > 1) || (this.colAxis.hasContentInRange(pos.firstCol, pos.leftOffset, pos.lastCol, pos.rightOffset))))
                {
                  this.objectIter.current.computeHandleBounds(this, objectRect, clipped);
                  if (clipped.intersects(visible))
                  {
                    ControlBinding before = null;
                    ControlBinding binding = previous;
                    // reuse the binding only if it is the last one left from the previous pass
                    while (binding != null)
                    {
                      if ((binding.object != this.objectIter.current) || (binding.next != null))
                      {
                        before = binding;
                        binding = binding.next;
                      }
                      else
                      {
                        if (before != null) {
                          before.next = null;
                        } else {
                          previous = null;
                        }
                        break;
                      }
                    }
                    if (binding != null)
                    {
                      binding.updateBounds(objectRect.left, objectRect.top, objectRect.right, objectRect.bottom);
                    }
                    else
                    {
                      // Once an object finds no reusable binding, every remaining old binding is
                      // released, so later objects always get new ones.
                      if (previous != null)
                      {
                        releaseOverlays(previous);
                        previous = null;
                      }
                      binding = this.objectIter.current.newEntry(this, objectRect.left, objectRect.top, objectRect.right, objectRect.bottom);
                    }
                    binding.setScale(this.zoomPercent);
                    binding.copyBounds(clipped);
                    binding.next = this.overlays;
                    this.overlays = binding;
                  }
                }
              }
            }
          } while (this.objectIter.previous());
        }
      }
      catch (OutOfMemoryError ignored) {}
      // An OutOfMemoryError ends the walk early; bindings placed so far stay, and what is left of
      // the old list is still released here.
      releaseOverlays(previous);
    }
    if (this.view != null)
    {
      // The extent is capped at the axis maximum before it is stored in view.cursorRow; a change
      // marks the view's layout dirty.
      if (maxRow > this.rowAxis.getMaxIndex()) {
        maxRow = this.rowAxis.getMaxIndex();
      }
      this.view.updateScrollBars();
      if (this.view.cursorRow != maxRow)
      {
        this.view.cursorRow = maxRow;
        this.view.markLayoutDirty(false);
      }
    }
    this.layoutDirty = false;
  }
  
  boolean hasPendingUpdates()
  {
    return (this.rowAxis.isLayoutPending()) || (this.colAxis.isLayoutPending()) || (isLayoutDirty());
  }
  
  /**
   * Paints the rectangle x, y, width, height: outline areas, headings, the four panes, and in
   * frozen mode the overlays. Axis layout and the slot table are brought up to date first, so
   * segment and slot data match.
   */
  void paintCells(int x, int y, int width, int height)
  {
    if (this.isChart) {
      return;
    }
    applyPendingAxes();
    updateStyles();
    SheetImpl sheetImpl = (SheetImpl)this.sheet;
    int right = x + width;
    int bottom = y + height;
    // Outside frozen mode, the area right of the last column and below the last row is filled with
    // the extra colour.
    if ((!isFrozen()) && (!this.isChart))
    {
      if (this.colAxis.lastRowStart + 1 < this.clipRect.right) {
        this.painter.fillRectPattern(this.colAxis.lastRowStart + 1, this.clipRect.top, this.clipRect.right - this.colAxis.lastRowStart, this.clipRect.bottom - this.clipRect.top + 1, this.settings.getExtraColorIndex());
      }
      if (this.rowAxis.lastRowStart + 1 < this.clipRect.bottom) {
        this.painter.fillRectPattern(this.clipRect.left, this.rowAxis.lastRowStart + 1, this.colAxis.lastRowStart - this.clipRect.left + 3, this.clipRect.bottom - this.rowAxis.lastRowStart, this.settings.getExtraColorIndex());
      }
    }
    // Outline areas are painted only when there are outline levels and the rectangle reaches into
    // them; heading flags follow the swapped meaning set in bindPainter.
    boolean rowOutline = (this.colAxis.noteCount > 0) && (x < this.colAxis.contentStart);
    boolean colOutline = (this.rowAxis.noteCount > 0) && (y < this.rowAxis.contentStart);
    boolean rowHeaders = (showsColHeaders()) && (x <= this.colAxis.lastIndex);
    boolean colHeaders = (showsRowHeaders()) && (y <= this.rowAxis.lastIndex);
    int firstRow = 0;
    int firstCol = 0;
    int lastRow = this.rowAxis.segmentsUsed - 1;
    int lastCol = this.colAxis.segmentsUsed - 1;
    // borderGrid needs one more column and row than the cells, for the far edges.
    this.borderGrid.ensureCapacity(lastCol + 2, lastRow + 2);
    // Trims segments lying wholly above or below, or left or right of, the rectangle. Example: y
    // 100 drops every leading row segment ending before pixel 100.
    while (firstRow <= lastRow) {
      if (y > this.rowAxis.segments[firstRow].end) {
        firstRow++;
      } else {
        break;
      }
    }
    while (lastRow >= firstRow) {
      if (bottom <= this.rowAxis.segments[lastRow].start) {
        lastRow--;
      } else {
        break;
      }
    }
    while (firstCol <= lastCol) {
      if (x > this.colAxis.segments[firstCol].end) {
        firstCol++;
      } else {
        break;
      }
    }
    while (lastCol >= firstCol) {
      if (right <= this.colAxis.segments[lastCol].start) {
        lastCol--;
      } else {
        break;
      }
    }
    int gapX = this.cellGapX;
    int gapY = this.cellGapY;
    int headerBottom = this.rowAxis.lastIndex;
    int headerRight = this.colAxis.lastIndex;
    if (!this.isChart)
    {
      if (rowOutline)
      {
        this.painter.fillRectPattern(this.colAxis.savedOffset, this.rowAxis.savedOffset, this.colAxis.contentStart - this.colAxis.savedOffset - 1, this.rowAxis.viewLimit - this.rowAxis.savedOffset + 1, 2);
        this.painter.fillRectPattern(this.colAxis.contentStart - 1, this.rowAxis.savedOffset, 1, this.rowAxis.viewLimit - this.rowAxis.savedOffset + 1, 72);
        this.painter.fillRectPattern(this.colAxis.savedOffset, this.rowAxis.lastIndex, this.colAxis.contentStart - this.colAxis.savedOffset, 1, 72);
      }
      if (colOutline)
      {
        this.painter.fillRectPattern(this.colAxis.contentStart, this.rowAxis.savedOffset, this.colAxis.viewLimit - this.colAxis.contentStart + 1, this.rowAxis.contentStart - this.rowAxis.savedOffset - 1, 2);
        this.painter.fillRectPattern(this.colAxis.savedOffset, this.rowAxis.contentStart - 1, this.colAxis.viewLimit - this.colAxis.savedOffset + 1, 1, 72);
        this.painter.fillRectPattern(this.colAxis.lastIndex, this.rowAxis.savedOffset, 1, this.rowAxis.contentStart - this.rowAxis.savedOffset, 72);
      }
      if ((colHeaders) && (rowHeaders))
      {
        this.cellText.clear();
        CellFormat2 cornerFormat = this.sheet.getActiveCell();
        String topLeftText = this.sheet.getTopLeftText();
        if (topLeftText != null)
        {
          this.cellText.appendString(topLeftText);
          Font2 font = cornerFormat.font;
          setFont(font);
          this.painter.setTextColor(this.printing ? 4 : font.color);
        }
        drawCell(cornerFormat, this.cellText, this.colAxis.headerEnd, this.rowAxis.headerEnd, headerRight, headerBottom, true, true, true);
      }
      // With default gaps and borders of 1, both half gaps are 0; otherwise headings after the
      // first are nudged by half the extra gap.
      int halfGapX = (gapX - this.borderX) / 2;
      int halfGapY = (gapY - this.borderY) / 2;
      if (colOutline) {
        paintHeaders(false, rowHeaders, firstCol, lastCol);
      }
      if (rowOutline) {
        paintHeaders(true, colHeaders, firstRow, lastRow);
      }
      if ((colHeaders | colOutline))
      {
        CellFormat2 colFormat = this.sheet.getSelection();
        if (colHeaders)
        {
          Font2 font = colFormat.font;
          setFont(font);
          this.painter.setTextColor(this.printing ? 4 : font.color);
        }
        for (int i = firstCol; i <= lastCol; i++)
        {
          AxisEntry entry = this.colAxis.segments[i];
          this.headerRect.set(entry.start, this.rowAxis.headerEnd, entry.end, this.rowAxis.lastIndex);
          int textRight = entry.end + halfGapX;
          if (i != 0) {
            this.headerRect.left += halfGapX;
          }
          if (colHeaders)
          {
            this.cellText.clear();
            // A custom column title wins; otherwise the column's label is generated from its
            // index.
            String colText = this.sheet.getColText(entry.index);
            if (colText != null) {
              this.cellText.appendString(colText);
            } else {
              this.cellText.clear();
              ColumnLabelWriter.appendColumn(entry.index, this.cellText);
            }
            drawCell(colFormat, this.cellText, this.headerRect.left, this.headerRect.top, textRight, headerBottom, true, false, true);
          }
          if (colOutline) {
            drawCellMarker((this.headerRect.left + this.headerRect.right) / 2 - 6, this.rowAxis.savedOffset + 2 + entry.level * 13, entry, colFormat);
          }
        }
      }
      if ((rowHeaders | rowOutline))
      {
        CellFormat2 rowFormat = this.sheet.getCursor();
        if (rowHeaders)
        {
          Font2 font = rowFormat.font;
          setFont(font);
          this.painter.setTextColor(this.printing ? 4 : font.color);
        }
        for (int i = firstRow; i <= lastRow; i++)
        {
          if (this.paintCancelled) {
            return;
          }
          AxisEntry entry = this.rowAxis.segments[i];
          this.headerRect.set(this.colAxis.headerEnd, entry.start, this.colAxis.lastIndex, entry.end);
          int textBottom = entry.end + halfGapY;
          if (i != 0) {
            this.headerRect.top += halfGapY;
          }
          if (rowHeaders)
          {
            this.cellText.clear();
            String rowText = this.sheet.getRowText(entry.index);
            if (rowText != null) {
              this.cellText.appendString(rowText);
            } else {
              this.cellText.clear();
              // Row labels are one-based: index 0 shows 1.
              this.cellText.appendInt(entry.index + 1);
            }
            drawCell(rowFormat, this.cellText, this.headerRect.left, this.headerRect.top, headerRight, textBottom, false, true, true);
          }
          if (rowOutline) {
            drawCellMarker(this.colAxis.savedOffset + 2 + entry.level * 13, (this.headerRect.top + this.headerRect.bottom) / 2 - 6, entry, rowFormat);
          }
        }
      }
    }
    if ((firstCol <= lastCol) && (firstRow <= lastRow))
    {
      int cellsLeft = this.colAxis.segments[firstCol].start;
      int cellsRight = this.colAxis.segments[lastCol].end;
      int cellsTop = this.rowAxis.segments[firstRow].start;
      int cellsBottom = this.rowAxis.segments[lastRow].end;
      if (!this.isChart)
      {
        // The background is filled unless in frozen mode while printing or with background colour
        // index 1.
        if ((!isFrozen()) || ((!this.printing) && (this.settings.getBackColorIndex() != 1))) {
          this.painter.fillRectPattern(cellsLeft, cellsTop, cellsRight - cellsLeft + 1, cellsBottom - cellsTop + 1, this.settings.getBackColorIndex());
        }
        boolean gridLines = showsGridLines();
        int gridPattern = isFrozen() ? 65 : 66;
        short gridStyle = gridLines ? (short) -CellBorder.ALT_STYLE : CellBorder.NONE;
        // Each vertical line is placed at the end of the previous column, or one pixel before
        // column 0. The loop runs to lastCol + 1 to include the far edge. A segment with
        // isLast draws its following line with pattern 0.
        for (int i = firstCol; i <= lastCol + 1; i++) {
          this.borderGrid.setVerticalRun(i, firstRow, lastRow, i == 0 ? this.colAxis.segments[0].start - 1 : this.colAxis.segments[(i - 1)].end, gridStyle, (i > 0) && (this.colAxis.segments[(i - 1)].isLast) ? 0 : gridPattern);
        }
        for (int i = firstRow; i <= lastRow + 1; i++) {
          this.borderGrid.setHorizontalRun(i, firstCol, lastCol, i == 0 ? this.rowAxis.segments[0].start - 1 : this.rowAxis.segments[(i - 1)].end, gridStyle, (i > 0) && (this.rowAxis.segments[(i - 1)].isLast) ? 0 : gridPattern);
        }
        // the four panes: frozen corner, frozen rows, frozen columns, scrolling area
        paintClippedRange(this.colAxis.lastIndex + 1, this.rowAxis.lastIndex + 1, this.colAxis.lastVisibleStart, this.rowAxis.lastVisibleStart, firstRow, lastRow, firstCol, lastCol, false, false);
        paintClippedRange(this.colAxis.lastVisibleStart + 1, this.rowAxis.lastIndex + 1, this.colAxis.lastRowStart, this.rowAxis.lastVisibleStart, firstRow, lastRow, firstCol, lastCol, false, true);
        paintClippedRange(this.colAxis.lastIndex + 1, this.rowAxis.lastVisibleStart + 1, this.colAxis.lastVisibleStart, this.rowAxis.lastRowStart, firstRow, lastRow, firstCol, lastCol, true, false);
        paintClippedRange(this.colAxis.lastVisibleStart + 1, this.rowAxis.lastVisibleStart + 1, this.colAxis.lastRowStart, this.rowAxis.lastRowStart, firstRow, lastRow, firstCol, lastCol, true, true);
      }
      else if ((!isFrozen()) || ((!this.printing) && (this.settings.getBackColorIndex() != 1)))
      {
        this.painter.fillRectPattern(x, y, width, height, this.settings.getBackColorIndex());
      }
      // In frozen mode, overlays are drawn here, clipped to the scrolling area.
      if ((isFrozen()) && (this.overlays != null))
      {
        this.painter.beginBatch();
        this.painter.setBounds(this.colAxis.lastVisibleStart + 1, this.rowAxis.lastVisibleStart + 1, this.colAxis.lastRowStart + 1, this.rowAxis.lastRowStart + 1);
        for (ControlBinding binding = this.overlays; (binding != null) && (!this.paintCancelled); binding = binding.next)
        {
          // For each binding the origin moves to the binding's top-left and overlayRect into its
          // coordinates; drawing uses this painter's zoom, then origin, rectangle and zoom are put
          // back.
          this.painter.setRotation(-((Bounds)binding.bounds).left, -((Bounds)binding.bounds).top);
          this.overlayRect.translate(-((Bounds)binding.bounds).left, -((Bounds)binding.bounds).top);
          int savedZoom = this.painter.getZoomPercent();
          this.painter.setZoom(this.zoomPercent);
          binding.object.drawShape(this, binding, binding.getWidth(), binding.getHeight(), this.overlayRect);
          this.overlayRect.translate(((Bounds)binding.bounds).left, ((Bounds)binding.bounds).top);
          this.painter.setZoom(savedZoom);
          this.painter.setRotation(((Bounds)binding.bounds).left, ((Bounds)binding.bounds).top);
        }
        this.painter.endDrawing();
      }
    }
  }
  
  /**
   * Copies the bottom borders of the row above into the top edge row of borderGrid. Inside the
   * painted segments that is the previous segment; otherwise it walks up the sheet past
   * zero-height rows, and does nothing above row 0. Example: a segment at row 10 with rows 9 and 8
   * hidden takes row 7's borders. Only styles other than NONE overwrite what is there.
   */
  void applyTopBorders(int row, int startCol, int endCol, boolean hasContent)
  {
    int rowIdx;
    if (row > (hasContent ? this.rowAxis.segmentCount : 0))
    {
      rowIdx = this.rowAxis.segments[(row - 1)].index;
    }
    else
    {
      rowIdx = this.rowAxis.segments[row].index;
      do
      {
        if (rowIdx == 0) {
          return;
        }
      } while (this.rowSpans.sizeInPixels(--rowIdx) == 0);
    }
    for (int colIdx = startCol; colIdx <= endCol; colIdx++)
    {
      CellBorder border = getCellFormat(rowIdx, this.colAxis.segments[colIdx].index).lineStyles;
      if (border.bottomStyle != CellBorder.NONE)
      {
        this.borderGrid.horzStyles[row][colIdx] = border.bottomStyle;
        this.borderGrid.horzColors[row][colIdx] = border.bottomColor;
      }
    }
  }
  
  /**
   * Same for the row below, copying its top borders into the edge after row; the walk stops at row
   * 1073741823.
   */
  void applyBottomBorders(int row, int startCol, int endCol, boolean hasContent)
  {
    int rowIdx;
    if (row + 1 < (hasContent ? this.rowAxis.segmentsUsed : this.rowAxis.segmentCount))
    {
      rowIdx = this.rowAxis.segments[(row + 1)].index;
    }
    else
    {
      rowIdx = this.rowAxis.segments[row].index;
      do
      {
        if (rowIdx == 1073741823) {
          return;
        }
      } while (this.rowSpans.sizeInPixels(++rowIdx) == 0);
    }
    for (int colIdx = startCol; colIdx <= endCol; colIdx++)
    {
      CellBorder border = getCellFormat(rowIdx, this.colAxis.segments[colIdx].index).lineStyles;
      if (border.topStyle != CellBorder.NONE)
      {
        this.borderGrid.horzStyles[(row + 1)][colIdx] = border.topStyle;
        this.borderGrid.horzColors[(row + 1)][colIdx] = border.topColor;
      }
    }
  }
  
  /**
   * Copies the right border of the column to the left into this cell's left edge, walking past
   * zero-width columns and stopping at column 0.
   */
  void applyLeftBorders(int row, int rowIndex, int col, boolean hasContent)
  {
    int colIdx;
    if (col > (hasContent ? this.colAxis.segmentCount : 0))
    {
      colIdx = this.colAxis.segments[(col - 1)].index;
    }
    else
    {
      colIdx = this.colAxis.segments[col].index;
      do
      {
        if (colIdx == 0) {
          return;
        }
      } while (this.colSpans.sizeInPixels(--colIdx) == 0);
    }
    CellBorder border = getCellFormat(rowIndex, colIdx).lineStyles;
    if (border.rightStyle != CellBorder.NONE)
    {
      this.borderGrid.vertStyles[row][col] = border.rightStyle;
      this.borderGrid.vertColors[row][col] = border.rightColor;
    }
  }
  
  /**
   * Copies the left border of the column to the right into this cell's right edge; the walk stops
   * at column 32767.
   */
  void applyRightBorders(int row, int rowIndex, int col, boolean hasContent)
  {
    int colIdx;
    if (col + 1 < (hasContent ? this.colAxis.segmentsUsed : this.colAxis.segmentCount))
    {
      colIdx = this.colAxis.segments[(col + 1)].index;
    }
    else
    {
      colIdx = this.colAxis.segments[col].index;
      do
      {
        if (colIdx == 32767) {
          return;
        }
      } while (this.colSpans.sizeInPixels(++colIdx) == 0);
    }
    CellBorder border = getCellFormat(rowIndex, colIdx).lineStyles;
    if (border.leftStyle != CellBorder.NONE)
    {
      this.borderGrid.vertStyles[row][(col + 1)] = border.leftStyle;
      this.borderGrid.vertColors[row][(col + 1)] = border.leftColor;
    }
  }
  
  /**
   * Draws the outline brackets and level buttons for one axis, rows when rows is true. Levels run
   * from the deepest down to 0; each level has its own 13-pixel lane from savedOffset + 2. Label
   * buttons sit centred in the heading strip, 6 pixels before the centre.
   */
  void paintHeaders(boolean rows, boolean drawLabels, int first, int last)
  {
    CellFormat2 format = rows ? this.sheet.getCursor() : this.sheet.getSelection();
    AxisLayout axis = rows ? this.rowAxis : this.colAxis;
    SpanList2 spans = rows ? ((SheetImpl)this.sheet).rowInfo : ((SheetImpl)this.sheet).colInfo;
    Font2 font = defaultFont;
    if (this.zoomPercent != 100) {
      // The font size is divided by the zoom, rounding to nearest. Example: size 10 at zoom 200
      // gives (1000 + 100) / 200 = 5.
      font = new Font2(font.name, (font.size * 100 + this.zoomPercent / 2) / this.zoomPercent, font.bold, font.italic);
    }
    setFont(font);
    this.painter.setTextColor(3);
    int labelY = (this.rowAxis.headerEnd + this.rowAxis.lastIndex) / 2 - 6;
    int labelX = (this.colAxis.headerEnd + this.colAxis.lastIndex) / 2 - 6;
    int level = rows ? this.colAxis.noteCount : this.rowAxis.noteCount;
    while (--level >= 0)
    {
      if (rows) {
        labelX = this.colAxis.savedOffset + 2 + level * 13;
      } else {
        labelY = this.rowAxis.savedOffset + 2 + level * 13;
      }
      if (first <= last)
      {
        AxisEntry firstEntry = axis.segments[first];
        // With reversed spans, a group opens at an entry at this level whose next visible entry is
        // deeper, starting at that entry's middle. It closes at the first entry not deeper than
        // the level, or at the last painted entry, drawing a reversed bracket. An 8-pixel closing
        // tick is added when it ends at a shallower entry.
        if (spans.reversed)
        {
          boolean open = false;
          int spanStart = firstEntry.start;
          // If the first painted entry is already deeper, the previous visible groups show whether
          // the bracket opened before the painted range.
          if (firstEntry.level > level)
          {
            int group;
            RowInfo info;
            for (int index = firstEntry.index; (group = spans.findPrevVisible(index)) >= 0; index = info.index)
            {
              info = spans.endUpdate(group);
              if (info.outlineLevel <= level)
              {
                if (info.outlineLevel == level) {
                  open = true;
                }
                break;
              }
            }
          }
          for (int i = first; i <= last; i++)
          {
            AxisEntry entry = axis.segments[i];
            int entryLevel = entry.level;
            int group = spans.findNextVisible(entry.index);
            if (group <= spans.maxIndex) {
              entryLevel = spans.getLevel(group);
            }
            if ((!open) && (entry.level == level) && (entryLevel > level))
            {
              open = true;
              spanStart = (entry.start + entry.end) / 2;
            }
            if (((entryLevel <= level) || (i == last)) && (open))
            {
              int width = 0;
              int height = 0;
              int edgeX = labelX + 2;
              int edgeY = labelY + 2;
              if (rows)
              {
                edgeY = spanStart;
                int end = entry.end;
                if (entryLevel <= level)
                {
                  width = 8;
                  end = entry.end - 2;
                }
                height = end - edgeY + 1;
              }
              else
              {
                edgeX = spanStart;
                int end = entry.end;
                if (entryLevel <= level)
                {
                  height = 8;
                  end = entry.end - 2;
                }
                width = end - edgeX + 1;
              }
              drawEdges(edgeX, edgeY, width, height, true);
              open = false;
            }
          }
        }
        else
        {
          // Unreversed: a bracket opens at the first entry deeper than the level. It closes at an
          // entry at the level or at the last painted entry. hasStart adds the 8-pixel tick at the
          // open end when a group at or above this level precedes.
          boolean open = firstEntry.level > level;
          int group = spans.findPrevVisible(firstEntry.index);
          boolean hasStart = (group >= 0) && (spans.getLevel(group) <= level);
          int spanStart = firstEntry.start;
          for (int i = first; i <= last; i++)
          {
            AxisEntry entry = axis.segments[i];
            if ((!open) && (entry.level > level))
            {
              open = true;
              hasStart = true;
              spanStart = entry.start;
            }
            if (((entry.level == level) || (i == last)) && (open))
            {
              int width = 0;
              int height = 0;
              int edgeX = labelX + 2;
              int edgeY = labelY + 2;
              int entryLevel = entry.level;
              int index = entry.index;
              int next;
              RowInfo info;
              // Follows the next visible groups until one is not deeper, so a bracket is drawn
              // only when the deeper run returns to exactly this level.
              for (; (entryLevel > level) && ((next = spans.findNextVisible(index)) <= spans.maxIndex); entryLevel = info.outlineLevel, index = info.rowNumber) {
                info = spans.endUpdate(next);
              }
              if (entryLevel == level)
              {
                if (rows)
                {
                  edgeY = spanStart;
                  if (hasStart) {
                    width = 8;
                  }
                  // Closing at an entry of this level stops the bracket at that entry's middle,
                  // otherwise at its end.
                  height = (entry.level == level ? (entry.start + entry.end) / 2 : entry.end) - edgeY + 1;
                }
                else
                {
                  edgeX = spanStart;
                  if (hasStart) {
                    height = 8;
                  }
                  width = (entry.level == level ? (entry.start + entry.end) / 2 : entry.end) - edgeX + 1;
                }
                drawEdges(edgeX, edgeY, width, height, false);
              }
              open = false;
            }
          }
        }
      }
      if (drawLabels)
      {
        this.cellText.clear();
        this.cellText.appendInt(level + 1);
        // Level buttons are labelled one-based.
        drawCell(format, this.cellText, labelX, labelY, labelX + 13 - 2, labelY + 13 - 2, true, true, false);
      }
    }
  }
  
  /**
   * Paints one row segment across columns firstCol..lastCol and records every cell's borders and
   * fills in borderGrid. For each column it finds the text to show, which may be the cell's own, a
   * merged area's anchor, or text spilling in from the left or right. It then formats and measures
   * that text, places it and draws it clipped, spilled, as '#' marks or wrapped. Empty cells only
   * record fills and borders.
   */
  void paintRowSpan(int row, int lastRow, int firstCol, int lastCol, boolean scrollRows, boolean scrollCols)
  {
    int gapX = this.cellGapX;
    int edgeX = this.borderX;
    int edgeY = this.borderY;
    this.rowRect.top = this.rowAxis.segments[row].start;
    this.rowRect.bottom = this.rowAxis.segments[row].end;
    int rowIndex = this.rowAxis.segments[row].index;
    ColumnBand band = this.slotTable.rows[row];
    // Text may spill up to the axis maximum when scrolling columns, but only within the frozen
    // columns otherwise.
    int limitCol = scrollCols ? this.colAxis.getMaxIndex() : this.colAxis.firstVisible + this.colAxis.hiddenCount - 1;
    boolean spilledLeft = false;
    boolean formulas = this.settings.isShowFormulas();
    SelectionState[] slots = band.cells;
    cells:
    for (int col = firstCol; col <= lastCol; col++)
    {
      if (this.paintCancelled) {
        return;
      }
      this.cellRect.set(this.colAxis.segments[col].start, this.rowRect.top, this.colAxis.segments[col].end, this.rowRect.bottom);
      int colIndex = this.colAxis.segments[col].index;
      int textCol = colIndex;
      SelectionState slot;
      SelectionState textSlot = slot = slots[col];
      this.textRect.copyFrom(this.cellRect);
      CellFormat2 format = slot.format;
      boolean ownBorders = true;
      if (col == firstCol) {
        applyLeftBorders(row, rowIndex, col, scrollCols);
      }
      // Inner edges of a merged area are cleared; outer edges take the format's style when it has
      // one or the anchor is filled. Only the segment at the area's last row and column, or at the
      // painted range's end, draws the content. It uses the whole area rectangle, inset by the
      // border, and the anchor cell's slot.
      if (textSlot.range != null)
      {
        // merged cell: only its bottom-right visible part draws the content
        CellRange merged = textSlot.range;
        Cell mergedCell = this.sheet.getCell(merged.firstCol, merged.firstRow);
        boolean filled = mergedCell.format.patternIndex != 0;
        if (colIndex > merged.firstRow)
        {
          this.borderGrid.vertStyles[row][col] = 0;
        }
        else if ((format.lineStyles.leftStyle != 0) || (filled))
        {
          this.borderGrid.vertStyles[row][col] = format.lineStyles.leftStyle;
          this.borderGrid.vertColors[row][col] = format.lineStyles.leftColor;
        }
        if (rowIndex > merged.firstCol)
        {
          this.borderGrid.horzStyles[row][col] = 0;
        }
        else if ((format.lineStyles.topStyle != 0) || (filled))
        {
          this.borderGrid.horzStyles[row][col] = format.lineStyles.topStyle;
          this.borderGrid.horzColors[row][col] = format.lineStyles.topColor;
        }
        if (colIndex < merged.lastRow)
        {
          this.borderGrid.vertStyles[row][(col + 1)] = 0;
        }
        else if ((format.lineStyles.rightStyle != 0) || (filled))
        {
          this.borderGrid.vertStyles[row][(col + 1)] = format.lineStyles.rightStyle;
          this.borderGrid.vertColors[row][(col + 1)] = format.lineStyles.rightColor;
        }
        if (rowIndex < merged.lastCol)
        {
          this.borderGrid.horzStyles[(row + 1)][col] = 0;
        }
        else if ((format.lineStyles.bottomStyle != 0) || (filled))
        {
          this.borderGrid.horzStyles[(row + 1)][col] = format.lineStyles.bottomStyle;
          this.borderGrid.horzColors[(row + 1)][col] = format.lineStyles.bottomColor;
        }
        if (((merged.lastCol != rowIndex) && (row != lastRow)) || ((merged.lastRow != colIndex) && (col != lastCol))) {
          continue;
        }
        colIndex = textCol = merged.firstRow;
        int mergedRow = merged.firstCol;
        computeRangeRect(merged.firstCol, merged.firstRow, merged.lastCol, merged.lastRow, this.cellRect, scrollRows, scrollCols);
        SelectionState scratch = this.scratchSlot;
        textSlot = scratch;
        fillSlot(mergedCell, mergedRow, colIndex, scratch);
        format = textSlot.format;
        this.textRect.copyFrom(this.cellRect);
        this.cellRect.left += edgeX;
        this.cellRect.top += edgeY;
        // The merged area's edges were set above, so setCellBorder must not overwrite them.
        ownBorders = false;
      }
      else
      {
        if (col == firstCol)
        {
          FormatSample sample = textSlot;
          if ((sample == null) || (sample.type == 0))
          {
            textSlot = null;
            // The left search runs once per row and not when showing formulas.
            if ((!spilledLeft) && (!formulas))
            {
              // look left for text that spills into the first column
              int prev = col;
              while (true)
              {
                SelectionState candidate;
                int candidateCol;
                // Painted slots to the left are tried first, then band.head with band.headCol
                // once, after which the search stops.
                if (prev-- > 0)
                {
                  candidate = slots[prev];
                  candidateCol = this.colAxis.segments[prev].index;
                }
                else
                {
                  if (prev != -1) {
                    break;
                  }
                  candidate = band.head;
                  candidateCol = band.headCol;
                }
                CellFormat2 candidateFormat = candidate.format;
                boolean candidateMerged = candidateFormat != null ? candidateFormat.wrap : false;
                // Empty unmerged slots are skipped; a merged slot ends the search without taking
                // its text.
                if ((!candidateMerged) && (candidate.type == 0)) {
                  continue;
                }
                if (!candidateMerged)
                {
                  spillCheck:
                  {
                    boolean spills;
                    // Type 2 text spills in only if left-aligned, alignment 6 always does, and
                    // other values never do.
                    if (candidate.type == 2)
                    {
                      spills = candidateFormat.isLeftAligned();
                    }
                    else
                    {
                      if (candidateFormat.alignment == 6) {
                        break spillCheck;
                      }
                      spills = false;
                    }
                    if (!spills) {
                      break;
                    }
                  }
                  this.colAxis.setRangeVisible(candidateCol, candidateCol, scrollCols);
                  // Positions beyond -30000 pixels are ignored.
                  if (this.colAxis.getRangeStart() >= -30000)
                  {
                    this.textRect.left = this.colAxis.getRangeStart();
                    this.textRect.right = this.colAxis.getRangeEnd();
                    textSlot = candidate;
                    textCol = candidateCol;
                    spilledLeft = true;
                  }
                }
                break;
              }
            }
          }
        }
        FormatSample sample = textSlot;
        if (((sample == null) || (sample.type == 0)) && (!formulas))
        {
          // look right for text that spills into this column
          textSlot = null;
          int next = col;
          SelectionState candidate;
          CellFormat2 candidateFormat;
          boolean candidateMerged;
          do
          {
            next++;
            if (next < this.colAxis.segmentsUsed)
            {
              candidate = slots[next];
              textCol = this.colAxis.segments[next].index;
            }
            else
            {
              // band.tail was tried already and was empty, so every remaining painted column is
              // blank: fills and borders are recorded and the row ends.
              if (next != this.colAxis.segmentsUsed) {
                while (true)
                {
                  CellFormat2 blankFormat = slots[col].format;
                  markBorderSegments(row, col, this.cellRect.left, this.cellRect.top, this.cellRect.right, this.cellRect.bottom, blankFormat);
                  this.borderGrid.setCellBorder(col, row, blankFormat.lineStyles);
                  if (col == lastCol) {
                    break cells;
                  }
                  col++;
                  this.cellRect.left = this.colAxis.segments[col].start;
                  this.cellRect.right = this.colAxis.segments[col].end;
                }
              }
              candidate = band.tail;
              textCol = band.tailCol;
            }
            candidateFormat = candidate.format;
            candidateMerged = candidateFormat != null ? candidateFormat.wrap : false;
          } while ((!candidateMerged) && (candidate.type == 0));
          rightCheck:
          {
            if (!candidateMerged)
            {
              spillCheck:
              {
                boolean spills;
                // Type 2 text is taken when hasCenteredAlign holds, alignment 6 always; a merged
                // slot is never taken.
                if (candidate.type == 2)
                {
                  spills = candidateFormat.hasCenteredAlign();
                }
                else
                {
                  if (candidateFormat.alignment == 6) {
                    break spillCheck;
                  }
                  spills = false;
                }
                if (!spills) {
                  break rightCheck;
                }
              }
              this.colAxis.setRangeVisible(textCol, textCol, scrollCols);
              if (this.colAxis.getRangeEnd() <= 30000)
              {
                this.textRect.left = this.colAxis.getRangeStart();
                this.textRect.right = this.colAxis.getRangeEnd();
                textSlot = candidate;
              }
            }
          }
          // With no text found, blank columns are recorded and skipped until the column holding
          // the candidate text. A merged column restarts the outer loop at itself.
          while (textSlot == null)
          {
            markBorderSegments(row, col, this.cellRect.left, this.cellRect.top, this.cellRect.right, this.cellRect.bottom, format);
            this.borderGrid.setCellBorder(col, row, format.lineStyles);
            if (col == lastCol) {
              break cells;
            }
            col++;
            this.cellRect.left = this.colAxis.segments[col].start;
            this.cellRect.right = this.colAxis.segments[col].end;
            colIndex = this.colAxis.segments[col].index;
            SelectionState nextSlot = slots[col];
            format = nextSlot.format;
            if (format.wrap)
            {
              col--;
              continue cells;
            }
            if (colIndex == textCol)
            {
              this.textRect.left = this.cellRect.left;
              this.textRect.right = this.cellRect.right;
              textSlot = nextSlot;
            }
          }
        }
      }
      boolean specialFormat = false;
      CellFormat2 textFormat;
      boolean hasValue;
      boolean isText;
      boolean isNumber;
      if (textSlot != null)
      {
        if (formulas)
        {
          textFormat = this.book.getDefaultFormat();
          hasValue = false;
          isText = true;
          isNumber = false;
          // In formula mode a stored entry shows its formula text, any other slot its value in the
          // default format.
          if (textSlot.store)
          {
            this.cellText.resetState();
            this.cellText.appendString(this.sheet.getEntry(rowIndex, textCol));
          }
          else
          {
            CellStyle numberStyle = textFormat.border;
            specialFormat = numberStyle.getType() == 8;
            numberStyle.formatValue(this.book.getGroup(), textSlot, this.cellText);
          }
        }
        else
        {
          textFormat = textSlot.format;
          hasValue = true;
          isText = textSlot.type == 2;
          isNumber = (textSlot.type == 1) || ((textSlot.type == 3) && (this.sheet.isLotusEvaluation()));
          // A numeric zero is shown blank while the options' isEnabled is false.
          if ((isNumber) && (!this.settings.isEnabled()) && (textSlot.number == 0.0D))
          {
            isText = true;
            isNumber = false;
            this.cellText.resetState();
          }
          else
          {
            CellStyle numberStyle = textFormat.border;
            specialFormat = numberStyle.getType() == 8;
            numberStyle.formatValue(this.book.getGroup(), textSlot, this.cellText);
          }
        }
      }
      else
      {
        textFormat = format;
        hasValue = false;
        isText = true;
        isNumber = false;
        this.cellText.resetState();
      }
      // Nothing is drawn unless there is text or a fill character.
      if ((this.cellText.length() != 0) || (this.cellText.fillChar != '\0'))
      {
        Font2 font = textFormat.font;
        setFont(font);
        int flags = 0;
        int spanLeft = this.textRect.left;
        int spanRight = this.textRect.right;
        short rotation = textFormat.formatCode;
        TextStyle style = textSlot != null ? textSlot.style : null;
        // Flag 1 starts text at the left, 2 centres it and 4 places it against the right edge, as
        // the placement switch below shows. General alignment 0 puts text and special formats at
        // the left, numbers at the right and anything else in the centre.
        switch (textFormat.getAlignment())
        {
        case 0: 
          if ((!isText) && (!specialFormat))
          {
            if (isNumber)
            {
              flags |= 4;
              break;
            }
            flags |= 2;
            break;
          }
          flags |= 1;
          break;
        case 1: 
          flags |= 1;
          break;
        case 2: 
          flags |= 2;
          break;
        case 3: 
          flags |= 4;
          break;
        case 4: 
          flags |= 2;
          break;
        case 5: 
          flags |= 8;
          break;
        case 6: 
          {
            // centered across the following empty columns with the same alignment
            int endCol;
            // Extends the span over following columns that hold no value and also have alignment
            // 6, stopping at column 32767.
            for (endCol = textCol; endCol < 32767; endCol++)
            {
              Cell next = this.sheet.getCell(rowIndex, endCol + 1);
              if (((next != null) && (next.type != 0))
                  || (next != null ? next.format : this.sheet.getRangeAt(rowIndex, endCol + 1, 1)).alignment != 6) {
                break;
              }
            }
            if (endCol > textCol)
            {
              this.colAxis.setRangeVisible(textCol, endCol, scrollCols);
              spanLeft = this.colAxis.getRangeStart();
              spanRight = this.colAxis.getRangeEnd();
            }
            flags |= 2;
            break;
          }
        default: 
          break;
        }
        if (rotation != 0)
        {
          int baseFlags = flags;
          int angle = rotation;
          // Angles are clamped to -90..90, except 91 which is kept, then shifted by 91 into bits
          // 16 and up. Example: 45 becomes 136 << 16; -120 becomes 1 << 16.
          if (angle != 91) {
            if (angle < -90) {
              angle = -90;
            } else if (angle > 90) {
              angle = 90;
            }
          }
          angle += 91;
          flags = baseFlags | angle << 16;
        }
        // Usable width: span width capped at 30000, plus 1, less four gaps and one space. Example:
        // span 0..99, gap 1, space 4 gives 100 - 4 - 4 = 92.
        int available = (spanRight - spanLeft > 30000 ? 30000 : spanRight - spanLeft) + 1 - gapX * 4 - this.painter.measureChar(' ');
        int originalLength = this.cellText.length();
        int tokenCount = this.cellText.tokenCount;
        int fillWidth = -1;
        boolean canRetreat = this.cellText.quoted;
        while (true)
        {
          int pos = 0;
          this.textExtent.row = (this.textExtent.column = 0);
          if ((rotation == 0) && (style == null))
          {
            // Measures the runs between tokens and each token character; textExtent.row holds the
            // total width and column the height of the last run.
            for (int token = 0; token < this.cellText.tokenCount; token++)
            {
              int tokenPos = this.cellText.tokens[token].position;
              if (tokenPos > pos)
              {
                this.painter.measureRun(this.cellText, pos, tokenPos - pos, this.tmpExtent);
                this.cellText.tokens[token].runWidth = this.tmpExtent.row;
                this.textExtent.row += this.tmpExtent.row;
                this.textExtent.column = this.tmpExtent.column;
              }
              else
              {
                this.cellText.tokens[token].runWidth = 0;
              }
              this.textExtent.row += this.cellText.tokens[token].width = this.painter.measureChar(this.cellText.tokens[token].character);
              pos = this.cellText.tokens[token].position;
            }
            if (this.cellText.length() > pos)
            {
              this.painter.measureRun(this.cellText, pos, this.cellText.length() - pos, this.tmpExtent);
              this.textExtent.column = this.tmpExtent.column;
              this.textExtent.row += this.tmpExtent.row;
            }
            if (this.textExtent.row > available)
            {
              // Too wide: quoted text is shortened with retreat and measured again.
              if ((canRetreat) && (this.cellText.retreat())) {
                continue;
              }
            }
            else
            {
              canRetreat = false;
              if (style == null)
              {
                int repeat;
                // A fill character is repeated to take up the remaining width while the text stays
                // under 255 characters.
                if ((this.cellText.fillChar != '\0') && (this.cellText.length() < 255) && ((repeat = (available - this.textExtent.row) / this.painter.measureChar(this.cellText.fillChar)) > 0))
                {
                  this.cellText.hexDigit(repeat);
                  continue;
                }
                // fill alignment repeats the text while it still fits
                if ((textFormat.alignment == 4) && (this.cellText.length() != 0) && (this.cellText.length() + originalLength <= 255))
                {
                  if (fillWidth == -1) {
                    fillWidth = this.textExtent.row;
                  }
                  if (this.textExtent.row + fillWidth <= available)
                  {
                    this.cellText.appendSelf(0, originalLength);
                    for (int token = 0; token < tokenCount; token++) {
                      this.cellText.appendToken(this.cellText.tokens[token].character, this.cellText.tokens[token].position + (this.cellText.length() - originalLength));
                    }
                    continue;
                  }
                }
              }
            }
          }
          else
          {
            // Rotated or styled text is measured by drawStyledText into measureRect; it is
            // shortened if taller than the cell or wider than available.
            this.painter.drawStyledText(this.cellText, this.measureRect, flags | 0x200 | 0x800, style);
            this.textExtent.row = this.measureRect.width();
            this.textExtent.column = this.measureRect.height();
            if (((this.textExtent.column >= this.cellRect.height()) || (this.textExtent.row > available)) && (canRetreat) && (this.cellText.retreat())) {
              continue;
            }
          }
          break;
        }
        // Indent 1 centres vertically and falls through to set the bottom; indent 2 anchors to the
        // bottom; other values keep the top.
        switch (textFormat.indent)
        {
        case 1: 
          this.textRect.top = ((this.cellRect.top + this.cellRect.bottom) / 2 - this.textExtent.column / 2);
        default: 
          this.textRect.bottom = (this.textRect.top + this.textExtent.column);
          break;
        case 2: 
          this.textRect.top = (this.textRect.bottom - this.textExtent.column);
          break;
        }
        int textLeft;
        int textRight;
        // Centre example: textRect 100..199 with text 40 wide gives left 100 + 50 - 20 = 130,
        // right 170. Alignment 6 centres within the span; the text's own extent widens the span if
        // it overhangs. Fill alignment covers the whole cell. Right-placed text ends two gaps
        // before the right edge, left-placed text starts two gaps in.
        switch (flags & 0x7)
        {
        case 2: 
          if (textFormat.alignment == 6)
          {
            textLeft = spanLeft;
            textRight = spanRight;
            int centered = spanLeft + ((spanRight - spanLeft + 1) / 2 - this.textExtent.row / 2);
            this.textRect.left = centered;
            this.textRect.right = (centered + this.textExtent.row);
            if (this.textRect.left < textLeft) {
              textLeft = this.textRect.left;
            }
            if (this.textRect.right - 1 > textRight) {
              textRight = this.textRect.right - 1;
            }
            break;
          }
          textLeft = this.textRect.left = this.textRect.left + (this.textRect.right - this.textRect.left + 1) / 2 - this.textExtent.row / 2;
          textRight = this.textRect.right = this.textRect.left + this.textExtent.row;
          if (textFormat.alignment == 4)
          {
            textLeft = this.cellRect.left;
            textRight = this.cellRect.right - 1;
          }
          break;
        case 4: 
          textLeft = this.textRect.left = this.textRect.right - this.textExtent.row - gapX * 2;
          textRight = (this.textRect.right = this.textRect.left + this.textExtent.row) - 1;
          break;
        default: 
          textLeft = this.textRect.left += gapX * 2;
          textRight = (this.textRect.right = this.textRect.left + this.textExtent.row) - 1;
          break;
        }
        // Printing forces colour 4; for an inverted buffer its startPos is used as the colour,
        // otherwise the font colour.
        int textColor = this.printing ? 4 : this.cellText.inverted ? this.cellText.startPos : font.color;
        // Text that starts right of the current cell leaves it blank; columns are skipped until
        // the one where the text begins.
        while (textLeft > this.cellRect.right)
        {
          markBorderSegments(row, col, this.cellRect.left, this.cellRect.top, this.cellRect.right, this.cellRect.bottom, format);
          this.borderGrid.setCellBorder(col, row, format.lineStyles);
          if (col == lastCol) {
            break cells;
          }
          col++;
          this.cellRect.left = this.colAxis.segments[col].start;
          this.cellRect.right = this.colAxis.segments[col].end;
          colIndex = this.colAxis.segments[col].index;
          format = slots[col].format;
        }
        // Text whose first character is not -1 is laid out as wrapped. Wrapped text is drawn only
        // in the cell it belongs to, never spilled.
        // Text holding a line break is laid out wrapped.
        boolean wrapped = (isText) && (this.cellText.findLineEnd(0) >= 0);
        // Drawn only if the text reaches this cell and, for line-broken text, only in its own
        // column.
        if ((textRight >= this.cellRect.left) && ((!wrapped) || (textCol == colIndex)))
        {
          // Text that fits its cell, or a slot without a value, is drawn clipped to the cell less
          // its border.
          if ((((textLeft >= this.cellRect.left) && (textRight <= this.cellRect.right)) || (!hasValue)) && (!wrapped) && (rotation == 0) && (style == null))
          {
            markBorderSegments(row, col, this.cellRect.left, this.cellRect.top, this.cellRect.right, this.cellRect.bottom, format);
            this.painter.setTextColor(textColor);
            this.measureRect.set(this.cellRect.left, this.cellRect.top, this.cellRect.right - edgeX + 1, this.cellRect.bottom - edgeY + 1);
            this.painter.drawClippedText(this.cellText, this.textRect, this.measureRect);
          }
          else if ((!isText) && ((textLeft < spanLeft) || (textRight > spanRight)) && (rotation == 0) && (style == null))
          {
            // a value that does not fit is shown as a row of '#'
            this.cellText.resetState();
            // Adds '#' while the width plus 4 is under the cell width, up to 255 characters, and
            // drops one if the width minus 4 reaches it. Example: cell 40 wide, '#' 7 wide: five
            // marks give 39, six give 42, and 38 < 40 keeps six, centred.
            while (true)
            {
              this.cellText.append('#');
              if (this.cellText.length() == 255) {
                break;
              }
              int hashWidth = this.painter.measureText(this.cellText);
              if (hashWidth + 4 < this.cellRect.right - this.cellRect.left) {
                continue;
              }
              if (hashWidth - 4 >= this.cellRect.right - this.cellRect.left) {
                this.cellText.removeLast();
              }
              break;
            }
            markBorderSegments(row, col, this.cellRect.left, this.cellRect.top, this.cellRect.right, this.cellRect.bottom, format);
            this.painter.setTextColor(textColor);
            this.painter.drawRunLine((this.cellRect.left + this.cellRect.right) / 2 - this.painter.measureText(this.cellText) / 2, this.textRect.top, true, this.cellRect, this.cellText, 0, this.cellText.count, null);
          }
          else
          {
            boolean wrap = (textFormat.useFont) || (wrapped) || (textFormat.alignment == 5);
            if ((!wrap) && (rotation == 0))
            {
              // let the text spill over the following empty cells
              this.spillRect.set(this.cellRect.left, this.cellRect.top, this.cellRect.right - edgeX + 1, this.cellRect.bottom - edgeY + 1);
              int spanCol = colIndex;
              AxisEntry nextEntry = null;
              int nextCol = col + 1;
              while (true)
              {
                markBorderSegments(row, nextCol - 1, this.cellRect.left, this.cellRect.top, this.cellRect.right, this.cellRect.bottom, format);
                SelectionState nextSlot = null;
                // Spill stops when the text ends in this cell, at the spill limit column, for a
                // merged text format, or at a next cell that is merged or holds a value.
                boolean stop = (textRight <= this.cellRect.right) || (spanCol == limitCol) || (textFormat.wrap);
                if (!stop)
                {
                  if (nextCol < this.colAxis.segmentsUsed)
                  {
                    nextEntry = this.colAxis.segments[nextCol];
                    nextSlot = slots[nextCol];
                  }
                  else
                  {
                    nextSlot = band.tail;
                  }
                  if ((nextSlot != null) && (nextSlot != textSlot) && ((nextSlot.range != null) || (nextSlot.type != 0))) {
                    stop = true;
                  }
                }
                if (ownBorders) {
                  this.borderGrid.setCellBorder(nextCol - 1, row, format.lineStyles);
                }
                if (textLeft < this.cellRect.left) {
                  // Text coming from the left removes this cell's left edge; continuing removes
                  // the edge to the next cell, so no line crosses the text.
                  this.borderGrid.vertStyles[row][(nextCol - 1)] = (byte) CellBorder.NONE;
                }
                if (!stop)
                {
                  this.spillRect.right += edgeX;
                  this.borderGrid.vertStyles[row][nextCol] = (byte) CellBorder.NONE;
                }
                if ((stop) || (nextCol > lastCol)) {
                  break;
                }
                this.cellRect.left = nextEntry.start;
                this.spillRect.right = (this.cellRect.right = nextEntry.end) - edgeX + 1;
                format = nextSlot != null ? nextSlot.format : this.sheet.getRangeAt(rowIndex, nextEntry.index, 0);
                spanCol = nextEntry.index;
                nextCol++;
              }
              this.painter.setTextColor(textColor);
              this.painter.drawSpilledText(this.cellText, this.textRect, this.spillRect, style);
              // The loop resumes after the last covered column. If the painted range ends while
              // the text still extends, the method returns at once, without the right-border and
              // marker steps below.
              col = nextCol - 1;
              if (nextCol > lastCol)
              {
                if (textRight > this.cellRect.right) {
                  return;
                }
                break;
              }
              continue;
            }
            markBorderSegments(row, col, this.cellRect.left, this.cellRect.top, this.cellRect.right, this.cellRect.bottom, format);
            int alignFlags;
            switch (textFormat.indent)
            {
            case 1: 
              alignFlags = flags | 0x20;
              break;
            case 2: 
              alignFlags = flags | 0x40;
              break;
            default: 
              alignFlags = flags | 0x10;
              break;
            }
            this.painter.setTextColor(textColor);
            this.textRect.copyFrom(this.cellRect);
            this.textRect.left += gapX * 2;
            this.textRect.right -= gapX;
            // Wrapped text, line-broken text and alignment 5 are drawn with flag 0x100 inside the
            // cell, inset two gaps left and one right.
            if (wrap) {
              alignFlags |= 0x100;
            }
            this.painter.drawStyledText(this.cellText, this.textRect, alignFlags, style);
          }
        }
        else
        {
          // Text ending before this cell came from an earlier column; the column is processed
          // again on its own, and spilledLeft keeps the left search from repeating.
          if (textCol < colIndex)
          {
            col--;
            continue;
          }
          markBorderSegments(row, col, this.cellRect.left, this.cellRect.top, this.cellRect.right, this.cellRect.bottom, format);
        }
      }
      else
      {
        markBorderSegments(row, col, this.cellRect.left, this.cellRect.top, this.cellRect.right, this.cellRect.bottom, format);
      }
      if (ownBorders) {
        this.borderGrid.setCellBorder(col, row, format.lineStyles);
      }
    }
    // The far right edge takes the next column's left border after all cells.
    applyRightBorders(row, rowIndex, lastCol, scrollCols);
    // Outlines each cell one pixel inside its box: colour 6 for stored entries, 7 for other
    // non-empty slots, 64 otherwise. A merged area is outlined once, at its ending segment.
    if (this.host.showTypeMarkers)
    {
      this.rowRect.top += 1;
      this.rowRect.bottom -= 1;
      for (int col = firstCol; col <= lastCol; col++)
      {
        this.cellRect.set(this.colAxis.segments[col].start + 1, this.rowRect.top, this.colAxis.segments[col].end - 1, this.rowRect.bottom);
        int colIndex = this.colAxis.segments[col].index;
        SelectionState slot = slots[col];
        if (!slot.isRange)
        {
          if (slot.range != null)
          {
            CellRange merged = slot.range;
            if (((merged.lastCol != rowIndex) && (row != lastRow)) || ((merged.lastRow != colIndex) && (col != lastCol))) {
              continue;
            }
            computeRangeRect(merged.firstCol, merged.firstRow, merged.lastCol, merged.lastRow, this.cellRect, scrollRows, scrollCols);
            this.cellRect.left += edgeX;
            this.cellRect.top += edgeY;
          }
          int outlineColor = 64;
          if (slot.store) {
            outlineColor = 6;
          } else if (slot.type != 0) {
            outlineColor = 7;
          }
          this.painter.setLineStyle(1, outlineColor);
          this.painter.moveTo(this.cellRect.left, this.cellRect.top);
          this.painter.lineTo(this.cellRect.right, this.cellRect.top);
          this.painter.lineTo(this.cellRect.right, this.cellRect.bottom);
          this.painter.lineTo(this.cellRect.left, this.cellRect.bottom);
          this.painter.lineTo(this.cellRect.left, this.cellRect.top);
        }
      }
    }
  }
  
  /**
   * Paints one pane: the pixel box left..right, top..bottom with segment ranges clamped by
   * scrollRows and scrollCols. Top borders, then each row, then bottom borders are collected
   * before borderGrid draws them all, so the order must stay.
   */
  void paintClippedRange(int left, int top, int right, int bottom, int startRow, int endRow, int startCol, int endCol, boolean scrollRows, boolean scrollCols)
  {
    if (scrollRows)
    {
      if (startRow < this.rowAxis.segmentCount) {
        startRow = this.rowAxis.segmentCount;
      }
    }
    else if (endRow > this.rowAxis.segmentCount - 1) {
      endRow = this.rowAxis.segmentCount - 1;
    }
    if (scrollCols)
    {
      if (startCol < this.colAxis.segmentCount) {
        startCol = this.colAxis.segmentCount;
      }
    }
    else if (endCol > this.colAxis.segmentCount - 1) {
      endCol = this.colAxis.segmentCount - 1;
    }
    if ((startRow <= endRow) && (startCol <= endCol))
    {
      this.lineRect.set(left, top, right + 1, bottom + 1);
      // In frozen mode the clip grows by gap arithmetic so edge lines fit. Example: gapX 4,
      // borderX 2 moves right by -4 + 1 + 8 = 5.
      if (isFrozen())
      {
        int gapX = this.cellGapX;
        int gapY = this.cellGapY;
        if ((startCol == 0) && (!showsColHeaders())) {
          this.lineRect.left = (this.lineRect.left - gapX + (gapX - this.borderX) / 2 - gapX);
        }
        if ((startRow == 0) && (!showsRowHeaders())) {
          this.lineRect.top = (this.lineRect.top - gapY + (gapY - this.borderY) / 2 - gapY);
        }
        this.lineRect.right = (this.lineRect.right - gapX + (gapX - this.borderX) / 2 + gapX * 2);
        this.lineRect.bottom = (this.lineRect.bottom - gapY + (gapY - this.borderY) / 2 + gapY * 2);
      }
      this.painter.beginBatch();
      // The pane is skipped when clipRect reports 2.
      if (this.painter.clipRect(this.lineRect) != 2)
      {
        applyTopBorders(startRow, startCol, endCol, scrollRows);
        int row = startRow;
        do
        {
          paintRowSpan(row, endRow, startCol, endCol, scrollRows, scrollCols);
        } while ((!this.paintCancelled) && (++row <= endRow));
        applyBottomBorders(endRow, startCol, endCol, scrollRows);
        this.borderGrid.drawBorders(this.painter, this.palette, startCol, startRow, endCol + 1, endRow + 1);
      }
      this.painter.endDrawing();
    }
  }
  
  /**
   * Moves point to the nearer cell edge on each axis, in the units storeSpanBounds anchors to.
   */
  void snap(Point point)
  {
    point.y = this.rowAxis.findUnitBoundary(point.y, (short)256);
    point.x = this.colAxis.findUnitBoundary(point.x, (short)1024);
  }
  
  /**
   * Stores pixel bounds as row or column plus offset, in 1/256 of a row or 1/1024 of a column.
   * Each setUnitAt refills the axis scratch values, so each pair must be read before the next
   * call.
   */
  void storeSpanBounds(ObjectAnchor anchor, int left, int top, int right, int bottom)
  {
    this.rowAxis.setUnitAt(top, (short)256);
    anchor.firstRow = this.rowAxis.getOffsetScratch();
    anchor.topOffset = this.rowAxis.getUnitScratch();
    this.rowAxis.setUnitAt(bottom, (short)256);
    anchor.lastRow = this.rowAxis.getOffsetScratch();
    anchor.bottomOffset = this.rowAxis.getUnitScratch();
    this.colAxis.setUnitAt(left, (short)1024);
    anchor.firstCol = this.colAxis.getOffsetScratch();
    anchor.leftOffset = this.colAxis.getUnitScratch();
    this.colAxis.setUnitAt(right, (short)1024);
    anchor.lastCol = this.colAxis.getOffsetScratch();
    anchor.rightOffset = this.colAxis.getUnitScratch();
  }
  
  void storeSpanRect(ObjectAnchor anchor, Bounds bounds)
  {
    // Right and bottom are exclusive here, so 1 is taken off them.
    storeSpanBounds(anchor, bounds.left, bounds.top, bounds.right - 1, bounds.bottom - 1);
  }
  
  /**
   * Returns 1 if the range is fully visible, 2 if it is clipped and 0 if it
   * lies outside the visible area.
   */
  int computeRangeRect(int firstRow, int firstCol, int lastRow, int lastCol, Bounds bounds, boolean scrollRows, boolean scrollCols)
  {
    // Classification uses the bounds before the final decrement; the returned top-left sits one
    // pixel before the range.
    this.rowAxis.setRangeVisible(firstRow, lastRow, scrollRows);
    bounds.top = this.rowAxis.getRangeStart();
    bounds.bottom = this.rowAxis.getRangeEnd();
    this.colAxis.setRangeVisible(firstCol, lastCol, scrollCols);
    bounds.left = this.colAxis.getRangeStart();
    bounds.right = this.colAxis.getRangeEnd();
    int i = 1;
    if ((bounds.left < this.colAxis.lastVisibleStart) || (bounds.right > this.colAxis.lastRowStart) || (bounds.right >= this.colAxis.viewLimit) || (bounds.top < this.rowAxis.lastVisibleStart) || (bounds.bottom > this.rowAxis.lastRowStart) || (bounds.bottom >= this.rowAxis.viewLimit)) {
      i = 2;
    }
    if ((bounds.right <= this.colAxis.lastVisibleStart) || (bounds.left > this.colAxis.lastRowStart) || (bounds.bottom <= this.rowAxis.lastVisibleStart) || (bounds.top > this.rowAxis.lastRowStart)) {
      i = 0;
    }
    bounds.top--;
    bounds.left--;
    return i;
  }
  
  /**
   * Maps an anchor to pixels: top and left offsets count from the first cell's start through
   * scaleOffset, bottom and right from the last cell's start through rescaleOffset. The result is
   * computeRangeRect's classification.
   */
  int mapRectToPixels(int firstRow, short topOffset, int firstCol, short leftOffset, int lastRow, short bottomOffset, int lastCol, short rightOffset, Bounds bounds)
  {
    int i = computeRangeRect(firstRow, firstCol, lastRow, lastCol, bounds, true, true);
    bounds.top = scaleOffset(this.rowAxis, firstRow, topOffset, bounds.top, (short)256);
    bounds.bottom = rescaleOffset(this.rowAxis, lastRow, bottomOffset, bounds.bottom, (short)256);
    bounds.left = scaleOffset(this.colAxis, firstCol, leftOffset, bounds.left, (short)1024);
    bounds.right = rescaleOffset(this.colAxis, lastCol, rightOffset, bounds.right, (short)1024);
    return i;
  }
  
  int mapSpanToRect(ObjectAnchor anchor, Bounds bounds)
  {
    return mapRectToPixels(anchor.firstRow, anchor.topOffset, anchor.firstCol, anchor.leftOffset, anchor.lastRow, anchor.bottomOffset, anchor.lastCol, anchor.rightOffset, bounds);
  }
  
  /**
   * Overwrites the next node of the chain, allocating and linking one only at its end; nodes
   * beyond the last written stay for later reuse.
   */
  void appendCellNode(Cell cell)
  {
    if (this.curNode == null)
    {
      this.curNode = new ChainLink();
      if (this.tailNode != null) {
        this.tailNode.next = this.curNode;
      } else {
        this.headNode = this.curNode;
      }
    }
    this.curNode.list.assignFrom(cell);
    this.tailNode = this.curNode;
    this.curNode = this.curNode.next;
  }
  
  void setFont(Font2 font)
  {
    // The zoom and scaled height are passed with every font change.
    this.painter.applyStyle2(font, this.zoomPercent, this.scaledHeight);
  }
  
  void setViewBounds(Bounds2 bounds)
  {
    int right = bounds.x + bounds.width;
    int bottom = bounds.y + bounds.height;
    // Only a changed rectangle updates the clip, the axis windows and runs endUpdate.
    if ((this.clipRect.left != bounds.x) || (this.clipRect.right != right) || (this.clipRect.top != bounds.y) || (this.clipRect.bottom != bottom))
    {
      this.colAxis.startOffset = (this.clipRect.left = bounds.x);
      this.clipRect.right = right;
      this.colAxis.viewLimit = right;
      this.rowAxis.startOffset = (this.clipRect.top = bounds.y);
      this.clipRect.bottom = bottom;
      this.rowAxis.viewLimit = bottom;
      endUpdate();
    }
  }
  
  void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
    for (ControlBinding binding = this.overlays; binding != null; binding = binding.next) {
      // Each overlay is shown or hidden to match.
      binding.onShow(enabled);
    }
  }
  
  void recalcMetrics()
  {
    this.pixelWidth = this.painter.getScaledWidth();
    this.pixelHeight = this.painter.getScaledHeight();
    // Zoom is applied with rounding. Example: 96 at 150% gives (14400 + 50) / 100 = 144.
    this.scaledWidth = ((this.pixelWidth * this.zoomPercent + 50) / 100);
    this.scaledHeight = ((this.pixelHeight * this.zoomPercent + 50) / 100);
    this.cellGapX = (this.cellGapY = this.borderX = this.borderY = 1);
    if (isFrozen())
    {
      // Frozen mode gaps are about 1/72 and borders 1/144 of the scaled resolution. Example: 300
      // gives gap 336 / 72 = 4 and border 372 / 144 = 2.
      if ((this.cellGapX = (this.scaledWidth + 36) / 72) == 0) {
        this.cellGapX += 1;
      }
      if ((this.cellGapY = (this.scaledHeight + 36) / 72) == 0) {
        this.cellGapY += 1;
      }
      if ((this.borderX = (this.scaledWidth + 72) / 144) == 0) {
        this.borderX += 1;
      }
      if ((this.borderY = (this.scaledHeight + 72) / 144) == 0) {
        this.borderY += 1;
      }
    }
    setFont(this.book.getDefaultFont());
    int digitWidth = this.painter.measureChar('0');
    // Heading sizers use the default font's digit width, and page setup options in frozen mode.
    PropertyHolder options = isFrozen() ? ((SheetImpl) this.sheet).pageBreaks : this.settings;
    this.rowSpans.init(this.sheet, this.settings, options, this.scaledWidth, this.scaledHeight, digitWidth, true);
    this.colSpans.init(this.sheet, this.settings, options, this.scaledWidth, this.scaledHeight, digitWidth, false);
  }
  
  /**
   * Offset measured from the last cell's start: position is its end, so size is subtracted first.
   * Example: position 200, size 20, offset 512, unit 1024 gives 180 + 10 = 190.
   */
  int rescaleOffset(AxisLayout axis, int index, short offset, int position, short unit)
  {
    int i = axis.getModel().sizeInPixels(index);
    return position - i + (i * offset + unit / 2) / unit;
  }
  
  /**
   * Clears the canvas font and drops the canvas; painting needs another bindPainter afterwards.
   */
  void detachPainter()
  {
    this.painter.setFont((Font2) null);
    this.painter = null;
  }
}
