/*
 * Lays out and paints a grid of ChartPainter entries, one per point of the owner's legend model.
 * updateItems matches the entry count to the model and binds each painter to a series, trend line
 * or data point. layoutAndPaint measures the painters, sizes and places the grid, takes its space
 * out of the layout rectangle, and stores the bounds in the model in 1440ths. dispatchEvent
 * hit-tests when the canvas is null and paints otherwise, redoing layout only while
 * owner.needsLegendLayout is set.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.CellValue2;
import com.elrevia.paint.ChartElement;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ObjArrayList;

/**
 * Maintains the set of legend-item painters.
 * Manages layout of items into a grid or single column depending
 * on legend position and stacking configuration.
 */
class ItemGrid extends ChartItem2 {
   /**
    * A single format shared by every painter's measure and paint calls, with wrapping on.
    */
   private CellValue2 itemFormat = new CellValue2();
   /**
    * Holds ChartPainter objects; columns and rows keep the last grid shape and are read by
    * reverseItems.
    */
   private ObjArrayList items = new ObjArrayList();
   private int columns, rows;
   ItemGrid(ChartItemView o) {
      super(o);
      itemFormat.setWrap(true);
   }
   /**
    * Only slots from the old size q upward get fresh painters, and every slot is then rebound
    * below.
    */
   private void updateItems() {
      Legend ld = createSizedCopy();
      int s = ld.getPointCount(),
         q = items.size;
      if (q != s) {
         items.resize(s, true);
         for (int i = q; i < s; i++) {
            items.items[i] = new ChartPainter(owner);
         }
      }
      ChartTitle da = getData();
      // Entries run as one per series (kind 0), then each series' trend lines in series order
      // (kind 2), with k as a running index. The point count must cover the series total plus all
      // trend lines, since k indexes items directly.
      if (ld.isCustom()) {
         int k, k2, k3, k4;
         k = 0;
         k4 = da.getSeriesTotal();
         for (k3 = 0; k3 < k4; k3++,
               k++) {
            ChartPainter h = (ChartPainter)
               items.items[k];
            h.setItem(da.getSeries(k3),
               (short) 0);
         }
         for (k3 = 0; k3 < k4; k3++) {
            Series s2 = da.getSeries(k3);
            for (k2 = 0, s = s2.getTrendLineCount();
                  k2 < s; k2++, k++) {
               ChartPainter h = (ChartPainter)
                  items.items[k];
               h.setItem(s2.getTrendLine(k2),
                  (short) 2);
            }
         }
      } else {
         // Otherwise entry i is data point i of the first series (kind 1).
         Series s2 = da.getSeries(0);
         for (int i = 0; i < s; i++) {
            ChartPainter h = (ChartPainter)
               items.items[i];
            h.setItem(s2.getDataPoint(i),
               (short) 1);
         }
      }
   }
   /**
    * Returns the widest text among all painters, or 0 when there are none.
    */
   private int measureItems(Canvas drawing) {
      int i, wh = 0, o;
      for (o = 0, i = items.size;
            o < i; o++) {
         ChartPainter h = (ChartPainter)
            items.items[o];
         wh = Math.max(wh, drawing.measureText(
            h.getText()));
      }
      return wh;
   }
   /**
    * Returns the largest height (y true) or width across the painters, or 0 when there are none.
    */
   private int maxSize(boolean y) {
      int wh = 0;
      for (int i = items.size; i-->0;) {
         ChartPainter h = (ChartPainter)
            items.items[i];
         wh = Math.max(wh, y ? h.height :
            h.width);
      }
      return wh;
   }
   /**
    * Needs at least one item, since rows becomes a divisor. Columns recomputed from rows leave no
    * column empty. For example, width 500, wg 120 and 5 items give 4 columns, 2 rows, then 3
    * columns.
    */
   private void arrangeGrid(int wg, int hg,
      boolean fillCell) {
      int xo, yo, wg0 = wg, hg0 = hg,
         s = items.size, o, i, k;
      // Layout into columns and rows.
      columns = width/wg;
      if (columns > 0) rows = (s+columns-1)/columns;
      else rows = s;
      columns = (s+rows-1)/rows;
      // Cells share the full width and height, and each item is centered by half the slack: width
      // 500 over 3 columns gives wg 166, so xo is (166-120)/2 = 23. With no horizontal room, items
      // take the cell width. With no vertical slack, the cell keeps at least the item height.
      if (fillCell) {
         int xo2, yo2;
         wg = width/columns;
         hg = height/rows;
         xo2 = wg-wg0;
         yo2 = hg-hg0;
         xo = xo2/2;
         yo = yo2/2;
         if (xo<0) {
            xo = 0;
            yo = 0;
            wg0 = wg;
         }
         if (yo<=0) {
            yo = 0;
            hg = Math.max(hg0, hg);
            hg0 = hg;
         }
      } else {
         xo = yo = 0;
         wg = wg0; hg = hg0;
      }
      // Fills row by row and stops at the last item, so the last row may be partial. Positions are
      // relative to the grid origin.
      CONT: for (k = 0, i = 0; i < rows;
               i++) for (o = 0; o < columns; o++,
                        k++) {
         if (k == s) break CONT;
         ((ChartPainter) items.items[k]).setBounds(
            o*wg+xo, i*hg+yo, wg0, hg0);
      }
   }
   /**
    * translate is relative, so this must run once per arrangement; a second call would shift the
    * painters again.
    */
   private void updateItemBounds() {
      int s = items.size;
      while (s-->0) {
         ChartPainter h = (ChartPainter)
            items.items[s];
         h.translate(x, y);
      }
   }
   /**
    * Painters overlapping this rectangle register hot spots under their index inside a clip child
    * of kind 102.
    */
   void paintBody(Canvas drawing) {
      int i, o;
      ChartElement e = drawing.getClip().createChild(
         (short) 102);
      e.setPolygon(this.toPolygon());
      drawing.setClipRegion(e);
      for (o = 0, i = items.size; o < i; o++) {
         ChartPainter h =
            ((ChartPainter) items.items[o]);
         if (intersects(h)) h.registerHotSpot(
            drawing, o);
      }
      drawing.applyClip();
   }
   /**
    * Layout happens only when the owner flags it, and the flag is cleared after layout finishes.
    */
   void paintDirty(Canvas drawing) {
      if (owner.needsLegendLayout) {
         layoutAndPaint(drawing);
         owner.needsLegendLayout = false;
      }
   }
   /**
    * There are three paths. A loaded host measures and places the legend against the layout
    * strategy. An unloaded fixed-size legend measures but is not placed. Otherwise the grid is
    * built from text widths.
    */
   private void layoutAndPaint(
         Canvas b) {
      updateItems();
      ChartItemView bc = owner;
      Legend ld = createSizedCopy();
      b.applyFillStyle(ld.getFillFormat());
      if (bc.getHost().isLoaded()) {
         layoutItems(b);
         Bounds2 bu5 = owner.getLayoutStrategy();
         int xo = owner.insetX,
             yo = owner.insetY;
         // Places the legend by type: 0 at the bottom, 1 at the right and y, 2 at the y, 4 at
         // the x, anything else at the right and vertically centered. The space it takes is
         // removed from bu5 in place.
         switch (ld.getType()) {
         case 0: {
            x = bu5.x+
               (bu5.width-width)/2;
            y = owner.height-height-yo;
            bu5.height -= height+yo;
            break;
         }
         case 1: {
            x = owner.width-width-xo;
            y = bu5.y;
            bu5.width -= width+xo;
            break;
         }
         case 2: {
            x = bu5.x+
               (bu5.width-width)/2;
            y = bu5.y;
            bu5.y += height+yo;
            bu5.height -= height+yo;
            break;
         }
         case 4: {
            x = xo;
            y = bu5.y+
               (bu5.height-height)/2;
            bu5.x += width+xo;
            bu5.width -= width+xo;
            break;
         }
         default: {
            x = owner.width-width-xo;
            y = bu5.y+
               (bu5.height-height)/2;
            bu5.width -= width+xo;
            break;
         }}
         // A stacked legend that starts above the remaining area or is taller than it takes that
         // area's top and full height. A non-stacked legend gets the same treatment horizontally.
         if (isStacked()) {
            if (y < bu5.y ||
                  height > bu5.height) {
               y = bu5.y; height = bu5.height;
            }
         } else {
            if (x < bu5.x ||
                  width > bu5.width) {
               x = bu5.x; width = bu5.width;
            }
         }
         // The order matters: metrics are stored from the final bounds, the order is flipped for a
         // single stacked column, and then painters get their relative positions.
         updateScale();
         reverseItems();
         positionItems();
      } else if (isFixedSize()) {
         // Not loaded but fixed in size: the grid is measured and its metrics stored, but it is
         // not placed.
         layoutItems(b);
         updateScale();
         reverseItems();
         positionItems();
      } else {
         // A cell is the widest text plus the font height plus twice insetX72, by the font height
         // plus twice insetY36. For example, text 80, font 12 and inset 6 give wa 104.
         int wl = b.getFontHeight(),
            wa = measureItems(b)+wl+owner.insetX72*2, ha = wl+owner.insetY36*2;
         arrangeGrid(wa, ha, true);
         // Reversing changes the order, so the positions given by the first arrangement are
         // reassigned.
         if (reverseItems()) arrangeGrid(wa, ha, true);
      }
      // Moves the painters from grid-relative positions to this item's origin.
      updateItemBounds();
      // Converts pixels to 1440ths of a unit. For example, x 96 with pixelsPerUnitX 96 gives
      // 1440.
      ld.getBounds().setBounds((int) (x*1440./owner.pixelsPerUnitX),
                   (int) (y*1440./owner.pixelsPerUnitY),
                   (int) (width*1440./owner.pixelsPerUnitX),
                   (int) (height*1440./owner.pixelsPerUnitY));
   }
   /**
    * Each painter is capped at 27% of the owner width when stacked and 80% otherwise, and at 50%
    * of the height either way. For example, an 800-wide stacked legend gives wp 216. Stacked means
    * one column with a row per painter. The grid case divides by mw, so at least one painter must
    * measure wider than zero.
    */
   private void layoutItems(Canvas b) {
      int wp, hp, mh, mw, i, wi;
      boolean st;
      st = isStacked();
      wp = owner.width*
         (st ? 27 : 80)/100;
      hp = owner.height*
         (st ? 50 : 50)/100;
      wi = items.size;
      for (i = 0; i < wi; i++) {
         ChartPainter h = (ChartPainter)
            items.items[i];
         h.measure(b, itemFormat, wp, hp);
      }
      mw = maxSize(false);
      mh = maxSize(true);
      if (st) {
         width = mw;
         height = mh*wi;
         columns = 1;
         rows = wi;
      } else {
         columns = wp/mw;
         // Uses the same ceiling scheme as arrangeGrid. The result is then capped at half the
         // owner height minus the y inset.
         if (columns > 0) rows = (wi+columns-1)/columns;
         else rows = wi;
         columns = (wi+rows-1)/rows;
         width = columns*mw;
         height = rows*mh;
         height = Math.min(height,
            owner.height/2-owner.insetY);
      }
   }
   /**
    * Stacked painters sit in one column at multiples of the tallest height; otherwise the grid is
    * rearranged without filling, using the largest sizes as cells.
    */
   private void positionItems() {
      int s, mh, i;
      if (isStacked()) {
         for (s = items.size,
            mh = maxSize(true), i = 0;
            i < s; i++) {
            ChartPainter h = (ChartPainter)
               items.items[i];
            h.moveTo(0, i*mh);
         }
      } else arrangeGrid(maxSize(false),
         maxSize(true), false);
   }
   /**
    * Flips the order only when there is more than one item, a single column and the model is
    * stacked, copying through a temporary list. Each call flips again, and the result tells the
    * caller whether to rearrange.
    */
   private boolean reverseItems() {
      int i, s1, s;
      if ((s = items.size) > 1 &&
            columns == 1 && createSizedCopy().isStacked()) {
         ObjArrayList m = new ObjArrayList();
         m.resize(s, true);
         for (i = 0; i < s;
               i++) m.items[i] = items.items[i];
         for (i = 0, s1 = s; s1-->0;
               i++) items.items[i] = m.items[s1];
         return true;
      } else return false;
   }
   /**
    * A null canvas means hit testing: mode zero offers this item to the tracker, and otherwise an
    * active item inside the owner takes the click. With a canvas, layout is refreshed before
    * painting.
    */
   void dispatchEvent(Canvas drawing, HoverTracker hi) {
      if (drawing == null) {
         if (hi.isModeZero()) hi.tryHit(this);
         else if (isActive2() &&
            owner.containsRect(this)) handleClick(hi);
      } else if (isActive2()) {
         paintDirty(drawing);
         if (owner.containsRect(this)) {
            paintFrame(drawing);
            owner.applyFill(drawing, createSizedCopy());
            drawing.beginDrawing();
            // Draws the outline one pixel up and x, then restores the position.
            translate(-1, -1);
            drawing.drawBounds(this);
            translate(1, 1);
            // Only painters overlapping this rectangle are drawn.
            for (int o = 0, i = items.size; o < i; o++) {
               ChartPainter h =
                  ((ChartPainter) items.items[o]);
               if (intersects(h)) {
                  h.paint(drawing, itemFormat);
               }
            }
            drawing.endDrawing();
         }
      }
   }
   public void applyFormat(Format f0) throws F1Exception {
      createSizedCopy().applyFormat(f0);
   }

   /**
    * Frame, layout, metrics, value and format all come from the owner's legend model on each call,
    * so nothing is cached here.
    */
   FormatSource getFrame() {
      return createSizedCopy();
   }
   ChartTitle getData() { return owner.getStyleCache(); }
   PlotArea getLayout() {
      return createSizedCopy();
   }
   ValueFormatFlags getMetrics() {
      return createSizedCopy().getValueFormat();
   }
   public Format getFormat() {
      return createSizedCopy().getFormat();
   }
   public Object getValue() {
      return createSizedCopy();
   }
   public String getText() {
      return owner.getResourceString(10);
   }
   public short getType() {
      return 4;
   }

   Legend createSizedCopy() {
      return owner.getLegendModel();
   }
   /**
    * Stacking is read from the model's isLegendVisible flag.
    */
   boolean isStacked() {
      return createSizedCopy().isLegendVisible();
   }
   /**
    * Turning the B flag off also turns stacking off; turning it on leaves stacking as it is.
    */
   void setReversed(boolean y) {
      super.setReversed(y);
      if (!y) {
         createSizedCopy().setLegendVisible(false);
      }
   }
   boolean isFixedSize() {
      return getMetrics().isBEnabled();
   }
   boolean isActive2() {
      return createSizedCopy().isLinked();
   }
}
