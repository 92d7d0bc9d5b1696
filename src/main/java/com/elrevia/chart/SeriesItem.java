/*
 * A chart item that is also a list of HitRect shapes. It either stands alone with its own style or
 * acts for a linked parent and reports the parent's text, type and hit identity. paint draws the
 * rectangles or, with a null canvas, hit-tests them, and fillBuffer marks them into a RectRegion.
 * The list is filled in one of two ways: sized with setChildCount and then setChildBounds, or
 * collected from a series group through refreshFromChart or refreshFromPoints.
 */
package com.elrevia.chart;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.RectRegion;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ObjArrayList;

class SeriesItem extends ObjArrayList implements ChartItem {
   ChartItemView chart;
   private short kind;
   /**
    * Once set by linkTo, text, type and hit results report this item instead of this one.
    */
   private ChartItem parent;
   /**
    * Receives getCellPosition calls; it differs from parent when linkTo keeps the old parent.
    */
   private ChartItem linked;
   private int index;
   private ChartFormat style;
   private boolean filled;
   private boolean outlined;

   SeriesItem(ChartItemView chart) {
      this.chart = chart;
   }

   SeriesItem(ChartItemView chart, int index, short kind, boolean filled, boolean outlined) {
      this(chart);
      this.index = index;
      this.kind = kind;
      this.filled = filled;
      this.outlined = outlined;
   }

   /**
    * A null canvas means hit testing. In mode zero the item, or its parent, is offered to the
    * tracker at once. Otherwise, if the style is visible, the first rectangle that contains the
    * tracker marks it pending and ends the scan.
    */
   void paint(Canvas canvas, HoverTracker tracker) {
      int i;
      if (canvas == null) {
         if (tracker.isModeZero()) {
            tracker.tryHit(this.parent == null ? this : this.parent);
            return;
         }

         if (!this.isEnabled()) {
            return;
         }

         for(i = 0; i < super.size; ++i) {
            if (this.endUpdate(i).contains(tracker)) {
               tracker.setPending(this.parent == null ? this : this.parent);
               return;
            }
         }
      } else if (this.isEnabled()) {
         this.paintFormat(canvas);

         // The border pen is set once before all rectangles are drawn.
         for(i = 0; i < super.size; ++i) {
            this.endUpdate(i).draw(canvas);
         }

      }
   }

   public void getCellPosition(int[] cell) {
      if (this.linked != null) {
         this.linked.getCellPosition(cell);
      }

   }

   ChartFormat getStyle() {
      return this.style;
   }

   /**
    * Returns the HitRect at index, or null at or past the size.
    */
   HitRect endUpdate(int index) {
      return (HitRect)(index >= super.size ? null : super.items[index]);
   }

   public Format getFormat() {
      return this.getStyle().toFormat();
   }

   public Object getValue() {
      return this.getStyle();
   }

   /**
    * Without a parent, the text is the chart resource string at this item's index.
    */
   public String getText() {
      return this.parent == null ? this.chart.getResourceString(this.index) : this.parent.getText();
   }

   public short getType() {
      return this.parent == null ? this.kind : this.parent.getType();
   }

   public void fillBuffer(RectRegion region) {
      int remaining = super.size;

      while(remaining-- > 0) {
         HitRect rect = this.endUpdate(remaining);
         ChartItemView.markRect(region, rect.left, rect.top, rect.right, rect.bottom, this.filled, this.outlined);
      }

   }

   /**
    * Growing fills the new slots with empty HitRects.
    */
   void setChildCount(int count) {
      int oldCount = super.size;
      if (oldCount != count) {
         this.resize(count, true);

         for(int i = oldCount; i < count; ++i) {
            super.items[i] = new HitRect();
         }

      }
   }

   /**
    * Sized to the group's totalSize, then filled in element and point order with each non-null
    * connector from the points' label boxes.
    */
   void refreshFromChart(SeriesGroup group) {
      this.resize(group.totalSize(), true);
      int next = 0;
      int elementCount = group.getElementCount();

      for(int i = 0; i < elementCount; ++i) {
         AbstractSeries series = group.getElementAt(i);
         int pointCount = ((ObjArrayList)series).size;

         for(int j = 0; j < pointCount; ++j) {
            HitRect rect = series.getRenderer(j).getPoint();
            if (rect != null) {
               super.items[next++] = rect;
            }
         }
      }

   }

   /**
    * Sized to the group's totalExtent, then filled with every extra bounds of every element, in
    * order.
    */
   void refreshFromPoints(SeriesGroup group) {
      this.resize(group.totalExtent(), true);
      int next = 0;
      int elementCount = group.getElementCount();

      for(int i = 0; i < elementCount; ++i) {
         AbstractSeries series = group.getElementAt(i);
         int extraCount = series.getExtraCount();

         for(int j = 0; j < extraCount; ++j) {
            super.items[next++] = series.getBoundsAt(j);
         }
      }

   }

   public boolean isActive() {
      return this.isEnabled();
   }

   boolean isEnabled() {
      return this.getStyle().isVisible();
   }

   void setStyle(ChartFormat style) {
      this.style = style;
   }

   void paintFormat(Canvas canvas) {
      canvas.setPen(this.getStyle().getBorderFormat());
   }

   void setChildBounds(int index, int left, int top, int right, int bottom) {
      this.endUpdate(index).set(left, top, right, bottom);
   }

   /**
    * keepParent true only redirects cell lookups; false also makes the item report the linked
    * item's text, type and hit identity.
    */
   void linkTo(ChartItem item, boolean keepParent) {
      this.linked = item;
      if (!keepParent) {
         this.parent = this.linked;
      }

   }

   public void applyFormat(Format format) throws F1Exception {
      this.getStyle().applyFormat(format);
   }
}
