/*
 * Chart item listing the label boxes of a series view's visible data labels. Its format and value
 * come from the series model's shared data label.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.RectRegion;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ObjArrayList;

class ValueSeries extends ObjArrayList implements ChartItem {
   AbstractSeries owner;

   public void getCellPosition(int[] cell) {
      this.owner.getCellPosition(cell);
   }

   Bounds2 endUpdate(int index) {
      return (Bounds2)(index >= super.size ? null : super.items[index]);
   }

   public Format getFormat() {
      return ((AbstractSeries)this.owner).model.getDataLabel().getFormat();
   }

   public Object getValue() {
      return ((AbstractSeries)this.owner).model.getDataLabel();
   }

   public String getText() {
      return null;
   }

   public short getType() {
      return 10;
   }

   /**
    * Marks the left and right edges of each box, from last to first.
    */
   public void fillBuffer(RectRegion region) {
      int index = super.size;

      while(index-- > 0) {
         ChartItemView.markLeftRight(region, this.endUpdate(index));
      }

   }

   /**
    * Sized by countSelected, then filled in point order with each box whose label is visible.
    */
   void refreshChildren() {
      this.resize(this.owner.countSelected(), true);
      int next = 0;
      int count = ((ObjArrayList)this.owner).size;

      for(int i = 0; i < count; ++i) {
         PointLabelBox box = this.owner.getRenderer(i);
         if (box.isActive2()) {
            super.items[next++] = box;
         }
      }

   }

   public boolean isActive() {
      // Active only when countSelected is positive.
      return this.owner.countSelected() <= 0 ? false : true;
   }

   void setOwner(AbstractSeries owner) {
      this.owner = owner;
   }

   public void applyFormat(Format format) throws F1Exception {
      ((AbstractSeries)this.owner).model.getDataLabel().applyFormat(format);
   }
}
