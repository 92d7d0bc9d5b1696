/*
 * An abstract chart child that is itself a rectangle (x, y, width, height) owned by a
 * ChartItemView, which supplies sizes, insets and drawing helpers. Its position is stored as
 * metrics relative to the owner's size: updateScale writes them from the pixel rectangle and
 * updateBounds reads them back. paintLayout sizes the item by measuring its text within a share of
 * the owner and then adding padding. paintFrame and paintTranslated draw the frame, then the text
 * inside that padding, and handleClick registers a hit with the HoverTracker.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.CellValue2;
import com.elrevia.paint.RectRegion;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ResettableCharBuffer;

/**
 * Paintable, layout-aware chart child. Combines interaction (HoverTracker)
 * with painting (Canvas) and positioning (Bounds2).
 */
abstract class ChartItem2 extends Bounds2
   implements ChartItem {
   /**
    * The owner is dereferenced without a null check everywhere except paintWithBorder, so it must
    * be set before layout, scaling or painting.
    */
   ChartItemView owner;
   ChartItem2(ChartItemView o) { owner = o; }

   abstract ValueFormatFlags getMetrics();

   /**
    * Only an active item overwrites bounds, using the frame-expanded copy; an inactive item leaves
    * bounds unchanged.
    */
   void layoutInto(Bounds2 bounds) {
      if (isActive2()) {
         bounds.copyFrom(copyOfSizedCopy());
      }
   }

   /**
    * The tracker's anchor point is tested against this rectangle; on a hit, this item becomes the
    * pending target and true is returned.
    */
   boolean handleClick(HoverTracker hi) {
      if (contains(hi.anchorX, hi.anchorY)) {
         hi.setPending(this);
         return true;
      }
      return false;
   }

   abstract FormatSource getFrame();

   abstract PlotArea getLayout();

   public abstract Format getFormat();
   public abstract Object getValue();

   public abstract String getText();

   public abstract short getType();
   public abstract void applyFormat(Format x) throws F1Exception;

   /**
    * w and h are percentages of the owner's size. For example, an owner width of 800 with w 75
    * gives wp 600. width and height are set to those caps before measuring so the measurement sees
    * the limit.
    */
   void paintLayout(Canvas b, PlotArea drawing, int w, int h) {
      CellValue2 m = drawing.getMarkerFormat();
      if (m.isScaled()) m.setScale(0);
      int wp = owner.width*w/100,
          hp = owner.height*h/100;
      width = wp;
      height = hp;
      int flags;
      boolean wrap;
      // Mode 0 picks flags 32768 with wrapping, modes 2 and 3 pick 8192 with wrapping, and any
      // other mode picks 8192 without wrapping.
      switch (m.getMode()) {
      case 0: {
         flags = 32768;
         wrap = true;
         break;
      }
      case 2: case 3: {
         flags = 8192;
         wrap = true; break;
      }
      default: {
         flags = 8192;
         wrap = false;
         break;
      }}
      m.setWrap(wrap);
      ResettableCharBuffer b0 = drawing.adjustBuffer(owner.getClipBuffer());
      b.applyFillStyle(drawing.getFillFormat());
      b.measureCellBoundsAt(b0, this, m, flags);
      // The text is measured with this item as its bounds. The size is capped again afterwards so the
      // item never ends up larger than wp by hp.
      width = Math.min(width, wp);
      height = Math.min(height, hp);
      // The item is its text with a padding of insetX72 and insetY72 on each side.
      grow(owner.insetX72, owner.insetY72);
   }

   /**
    * The frame's line weight, given in twips, is converted to pixels per axis and added on every
    * side. With a fill shadow, the growth is at least the shadow inset.
    */
   private Bounds2 copyOfSizedCopy() {
      Bounds2 out = owner.getDrawRect();
      out.copyFrom(this);
      FormatSource fd = getFrame();
      int mode = fd.getShapeFormat().getWeight(),
         wt = owner.twipsToPixelsX(mode), ht = owner.twipsToPixelsY(mode);
      if (fd.isFillShadow()) {
         wt = Math.max(wt, owner.insetX36);
         ht = Math.max(ht, owner.insetY36);
      }
      out.grow(wt, ht);
      return out;
   }

   /**
    * Clamping comes first so the stored metrics describe the on-screen position. Position goes
    * through the overridable scaleMetrics, while size always uses this rounding: width 150 with wp
    * 600 gives (600000+300)/600 = 1000.
    */
   void updateScale() {
      ValueFormatFlags df = getMetrics();
      owner.clampToBounds(this);
      int wp = owner.width, hp = owner.height;
      scaleMetrics(df, wp, hp);
      df.width = (width*4000+wp/2)/wp;
      df.height = (height*4000+hp/2)/hp;
   }

   // Metrics are kept in 1/4000ths of the owner's size.
   void scaleMetrics(ValueFormatFlags df, int wp, int hp) {
      df.x = (x*4000+wp/2)/wp;
      df.y = (y*4000+hp/2)/hp;
   }

   void paintFrame(Canvas drawing) {
      paintWithBorder(drawing, x, y, width, height);
   }
   /**
    * With a fill shadow, two strips are drawn first, one to the right shifted down by yy0 and one
    * below shifted right by xy0. The frame drawn next covers its own area, and paintBody runs only
    * when the canvas has a clip.
    */
   void paintWithBorder(Canvas drawing, int x, int y, int w, int h) {
      FormatSource d = getFrame();
      if (owner != null && d.isFillShadow()) {
         int xy0 = owner.insetX36,
             yy0 = owner.insetY36;
         drawing.drawRect(x+w, y+yy0, xy0, h);
         drawing.drawRect(x+xy0, y+h, w, yy0);
      }
      drawing.setPen(d.getShapeFormat());
      drawing.setBrush(d.getPaintFormat());
      ChartItemView.drawScaledRect(drawing, x, y, w, h, false);
      if (drawing.hasClip()) {
         paintBody(drawing);
      }
   }

   void paintTranslated(Canvas drawing) {
      paintFrame(drawing);
      // The layout's fill is applied before the text is drawn.
      PlotArea db = getLayout();
      ChartItemView ho = owner;
      ho.applyFill(drawing, db);
      // The text is drawn inside the item's padding; the two changes must stay paired, or the
      // item's bounds drift.
      grow(-ho.insetX72, -ho.insetY72);
      ChartItemView.drawCell(drawing,
         db.adjustBuffer(ho.getClipBuffer()),
         this, db.getMarkerFormat());
      grow(ho.insetX72, ho.insetY72);
   }

   public void getCellPosition(int[] pos) {}
   public boolean isActive() { return isActive2(); }
   /**
    * Marks the corners, then the top and bottom edges, then the left and right edges of this item
    * into x0.
    */
   public void fillBuffer(RectRegion x0) {
      ChartItem2 item = this;
      ChartItemView.markCorners(x0, item);
      ChartItemView.markTopBottom(x0, item);
      ChartItemView.markLeftRight(x0, item);
   }
   /**
    * By default an item is always active and fixed in size, so updateBounds restores only its
    * position; subclasses override both.
    */
   boolean isActive2() { return true; }
   boolean isFixedSize() { return true; }

   void paintBody(Canvas drawing) {}

   void updateBounds() {
      int xp = owner.width, yp = owner.height;
      ValueFormatFlags df = getMetrics();
      // This is the inverse of scaleMetrics, rounding half up. For example, df.x 1000 with xp
      // 600 gives (600000+2000)/4000 = 150.
      x = (df.x*xp+2000)/4000;
      y = (df.y*yp+2000)/4000;
      // Only items that are not fixed in size restore width and height, and the clamp then applies
      // to the full rectangle.
      if (!isFixedSize()) {
         width = (df.width*xp+2000)/4000;
         height = (df.height*yp+2000)/4000;
      }
      owner.clampToBounds(this);
   }

   Bounds2 getSizedCopy() {
      return copyOfSizedCopy();
   }

   void setSmoothing(boolean y) {
      getMetrics().setAEnabled(y);
   }

   /**
    * ItemGrid.isFixedSize reads back the B flag set here.
    */
   void setReversed(boolean y) {
      getMetrics().setBEnabled(y);
   }
}
