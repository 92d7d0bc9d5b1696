/*
 * Lays out the label box of one data point beside a target rectangle, around a point, or along a
 * segment, and then applies the user's saved offset. Each placement method sizes the box with
 * paintLayout and stores that first position as the anchor. It moves the box for the configured
 * alignment when automatic placement (isAEnabled) is on; otherwise updateBounds adds the saved
 * offsets. scaleMetrics does the reverse and turns the box's distance from the anchor back into
 * thousandths of the plot size. When point exists, it spans from the target to the box centre.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.util.F1Exception;

class PointLabelBox extends ChartItem2 {
   /**
    * Connector rectangle that is null unless setSeries was called with withPoint true.
    */
   HitRect point;
   DataLabel series;
   PointLabel owner;
   /**
    * Position before any alignment or offset; scaleMetrics measures how far the box was moved from
    * it.
    */
   private int anchorX;
   private int anchorY;
   /**
    * Set by placeRelativeTo; it flips the sign of the offsets in both updateBounds and
    * scaleMetrics.
    */
   private boolean onRight;

   PointLabelBox(ChartItemView view, PointLabel owner) {
      super(view);
      this.owner = owner;
   }

   /**
    * Has no view and is parked off-screen at -1000,-1000 with zero size until it is placed.
    */
   PointLabelBox() {
      super((ChartItemView)null);
      super.setBounds(-1000, -1000, 0, 0);
   }

   /**
    * Grows bounds by the connector's filled rectangle within the view's draw rect; with no
    * connector the bounds stay unchanged.
    */
   void placeLabel(Bounds2 bounds) {
      if (this.point != null) {
         bounds.union(this.point.fillRect(super.owner.getDrawRect()));
      }

   }

   /**
    * Keeps the connector's stored left/top end and moves its other end to the box's current
    * centre.
    */
   void createSizedCopy() {
      if (this.point != null) {
         this.anchorAt(this.point.left, this.point.top);
      }

   }

   void paintLabel(Canvas canvas) {
      if (this.isActive2()) {
         super.paintTranslated(canvas);
      }
   }

   public void getCellPosition(int[] cell) {
      this.owner.getCellPosition(cell);
   }

   FormatSource getFrame() {
      return this.series;
   }

   /**
    * Label alignment wins, and placement is used only when the alignment is 0.
    */
   private short getPosition() {
      short position = this.series.getLabelAlignment();
      if (position == 0) {
         position = this.series.getLabelPlacement();
      }

      return position;
   }

   PlotArea getLayout() {
      return this.series;
   }

   /**
    * Hidden labels report no connector, so SeriesItem.refreshFromChart skips them.
    */
   HitRect getPoint() {
      return this.isActive2() ? this.point : null;
   }

   ValueFormatFlags getMetrics() {
      return this.series.getValueFormat();
   }

   public Format getFormat() {
      return this.series.getFormat();
   }

   public Object getValue() {
      return this.series;
   }

   public String getText() {
      return super.owner.getString(5, this.owner.buildText(false));
   }

   public short getType() {
      return 12;
   }

   void setSeries(DataLabel series, boolean withPoint) {
      this.series = series;
      if (withPoint) {
         if (this.point == null) {
            this.point = new HitRect();
         }
      } else {
         this.point = null;
      }

   }

   void init(PointLabel owner, DataLabel series) {
      this.owner = owner;
      this.series = series;
   }

   boolean isActive2() {
      return this.series.isLabelVisible();
   }

   /**
    * With an unlinked style, the box sits left of the target when onRight is true and right of it
    * otherwise, centred vertically. With a linked style, it sits below when onRight is true and
    * above otherwise, centred horizontally. Example, linked: target x 100, width 40 and box width
    * 20 give x = 100 + 20 - 10 = 110.
    */
   void placeRelativeTo(Canvas canvas, Bounds2 target, boolean onRight) {
      if (this.isActive2()) {
         this.onRight = onRight;
         boolean sideways = !super.owner.getStyleCache().isLinked();
         this.paintLayout(canvas, this.series, 25, 50);
         if (sideways) {
            super.x = onRight ? target.x - super.width - super.owner.insetX72 : target.x + target.width + super.owner.insetX72;
            super.y = target.y + target.height / 2 - super.height / 2;
            this.anchorX = super.x;
            this.anchorY = super.y;
         } else {
            super.x = target.x + target.width / 2 - super.width / 2;
            super.y = onRight ? target.y + target.height + super.owner.insetY72 : target.y - super.height - super.owner.insetY72;
            this.anchorX = super.x;
            this.anchorY = super.y;
         }

         if (this.getMetrics().isAEnabled()) {
            // Alignment 2 moves the box just inside the target on the side it sat next to, 3
            // centres it on the target along that axis, and 4 puts it just inside the opposite
            // edge. Any other value keeps the outside position.
            switch(this.getPosition()) {
            case 2:
               if (sideways) {
                  super.x = onRight ? target.x + super.owner.insetX72 : target.x + target.width - super.width - super.owner.insetX72;
               } else {
                  super.y = onRight ? target.y + target.height - super.height - super.owner.insetY72 : target.y + super.owner.insetY72;
               }
               break;
            case 3:
               if (sideways) {
                  super.x = target.x + target.width / 2 - super.width / 2;
               } else {
                  super.y = target.y + target.height / 2 - super.height / 2;
               }
               break;
            case 4:
               if (sideways) {
                  super.x = onRight ? target.x + target.width - super.width - super.owner.insetX72 : target.x + super.owner.insetX72;
               } else {
                  super.y = onRight ? target.y + super.owner.insetY72 : target.y + target.height - super.height - super.owner.insetY72;
               }
            }

            this.updateScale();
         } else {
            // Saved offsets apply only when automatic placement is off.
            this.updateBounds();
         }

         if (this.point != null) {
            if (sideways) {
               // The connector starts 3 units outside the target's edge that faces the label, at
               // the middle of that edge.
               this.anchorAt(onRight ? target.x - 3 : target.x + target.width + 3, target.y + target.height / 2);
            } else {
               this.anchorAt(target.x + target.width / 2, onRight ? target.y + target.height + 3 : target.y - 3);
            }
         }

      }
   }

   /**
    * By default the box sits to the right of (x,y) and is centred vertically. Alignment 3 centres
    * it on the point, 5 puts it above, 6 below and 7 left; 2, 4 and other values keep the default.
    * Example: x 50, insetX72 4 and gap 2 put the left edge at 56.
    */
   void placeAt(Canvas canvas, int x, int y, int gap) {
      if (this.isActive2()) {
         this.paintLayout(canvas, this.series, 25, 50);
         super.x = x + super.owner.insetX72 + gap;
         super.y = y - super.height / 2;
         this.anchorX = super.x;
         this.anchorY = super.y;
         if (this.getMetrics().isAEnabled()) {
            switch(this.getPosition()) {
            case 2:
            case 4:
            default:
               break;
            case 3:
               super.x = x - super.width / 2;
               super.y = y - super.height / 2;
               break;
            case 5:
               super.x = x - super.width / 2;
               super.y = y - super.height - super.owner.insetY72 - gap;
               break;
            case 6:
               super.x = x - super.width / 2;
               super.y = y + super.owner.insetY72 + gap;
               break;
            case 7:
               super.x = x - super.width - super.owner.insetX72 - gap;
               super.y = y - super.height / 2;
            }

            this.updateScale();
         } else {
            this.updateBounds();
         }

         if (this.point != null) {
            // With no gap, the connector starts 3 units above the point.
            this.anchorAt(x, gap > 0 ? y : y - 3);
         }

      }
   }

   /**
    * By default the box is centred on (endX,endY). Alignment 2 centres it 75% of the way from
    * start to end, and 3 at the midpoint. Example: start (0,0) and end (100,40) with alignment 2
    * give centre (75,30).
    */
   void placeInRect(Canvas canvas, int startX, int startY, int endX, int endY) {
      if (this.isActive2()) {
         this.paintLayout(canvas, this.series, 25, 50);
         super.x = endX - super.width / 2;
         super.y = endY - super.height / 2;
         this.anchorX = super.x;
         this.anchorY = super.y;
         if (this.getMetrics().isAEnabled()) {
            switch(this.getPosition()) {
            case 2:
               super.x = startX + (endX - startX) * 75 / 100 - super.width / 2;
               super.y = startY + (endY - startY) * 75 / 100 - super.height / 2;
               break;
            case 3:
               super.x = startX + (endX - startX) / 2 - super.width / 2;
               super.y = startY + (endY - startY) / 2 - super.height / 2;
            }

            this.updateScale();
         } else {
            this.updateBounds();
         }

         if (this.point != null) {
            this.anchorAt(endX, endY);
         }

      }
   }

   private void anchorAt(int x, int y) {
      this.point.set(x, y, super.x + super.width / 2, super.y + super.height / 2);
   }

   void updateBounds() {
      ValueFormatFlags offsets = this.getMetrics();
      int drawHeight = super.owner.getPlotHeight();
      int drawWidth = super.owner.getPlotWidth();
      // offsets are stored in thousandths of the drawing size, rounded half away from zero
      int offsetX = (offsets.x * drawHeight + (offsets.x < 0 ? -1000 : 1000) / 2) / 1000;
      // Example: offsets.x 50 with plot height 400 gives (20000+500)/1000 = 20, and offsets.y -25
      // with width 400 gives (-10000-500)/1000 = -10.
      int offsetY = (offsets.y * drawWidth + (offsets.y < 0 ? -1000 : 1000) / 2) / 1000;
      // An unlinked style swaps the axes: offset y moves the box sideways (with the sign set by
      // onRight), and offset x moves it upward.
      if (!super.owner.getStyleCache().isLinked()) {
         super.x += this.onRight ? offsetY : -offsetY;
         super.y += -offsetX;
      } else {
         super.x += offsetX;
         super.y += this.onRight ? -offsetY : offsetY;
      }

      super.owner.clampToBounds(this);
   }

   public void applyFormat(Format format) throws F1Exception {
      this.series.applyFormat(format);
   }

   /**
    * Undoes updateBounds for the same style and side; with automatic placement on, both offsets
    * are reset to 0 instead.
    */
   void scaleMetrics(ValueFormatFlags offsets, int x, int y) {
      if (offsets.isAEnabled()) {
         offsets.x = 0;
         offsets.y = 0;
      } else {
         int dx = super.x - this.anchorX;
         int dy = super.y - this.anchorY;
         int along;
         if (!super.owner.getStyleCache().isLinked()) {
            int shift = dx;
            dx = -dy;
            along = this.onRight ? shift : -shift;
         } else {
            along = this.onRight ? -dy : dy;
         }

         int drawHeight = super.owner.getPlotHeight();
         int drawWidth = super.owner.getPlotWidth();
         // Example, linked style with onRight false: dy 20 and plot width 400 give offsets.y =
         // (20000+200)/400 = 50. A zero plot width or height makes these divisions throw
         // ArithmeticException.
         offsets.x = (dx * 1000 + (dx < 0 ? -drawHeight : drawHeight) / 2) / drawHeight;
         offsets.y = (along * 1000 + (along < 0 ? -drawWidth : drawWidth) / 2) / drawWidth;
      }

   }
}
