/*
 * The primary axis group of a ChartDataModel, always reporting index 0 and axis type 0. Its style
 * kind moves between 0, 1 and 2 depending on the model's dirty flag and setAxisType.
 */
package com.elrevia.chart;

import com.elrevia.util.F1Exception;

public class ChartSeriesGroup extends ChartElement {

   ChartSeriesGroup(ChartDataModel owner) {
      super(owner);
   }

   /**
    * Replaces state with a fresh ScaleBase unless state exists with style kind 0.
    */
   public void initDefaults() {
      if (state == null || state.getStyleKind() != 0) {
         state = new ScaleBase(this);
      }
   }

   public int getAxisIndex() {
      return 0;
   }

   public short getAxisType() {
      return 0;
   }

   public boolean isAuto() {
      return owner.isLinked()? false: true;
   }

   /**
    * Rejected with code 37 while the model is dirty. Only 0 and 2 are accepted, and other values
    * throw code 2. An unchanged kind does nothing; otherwise the kind is set, state is
    * re-initialised, the groups are refreshed and a layout is requested.
    */
   public void setAxisType(short type) throws F1Exception {
      if (getOwner().isDirty()) {
         throw new F1Exception((short) 37);
      } else if (type == 0 || type == 2) {
         if (state.getStyleKind() != type) {
            setStyleKind(type);
            state.init();
            owner.refreshGroups();
            setNeedsLayout(true);
         }
      } else {
         throw new F1Exception((short) 2);
      }
   }

   /**
    * While the model is dirty this forces kind 1. Otherwise it turns kind 1 back to 0 and leaves
    * any other kind alone.
    */
   public void resetGroupType() {
      if (getOwner().isDirty()) {
         setStyleKind((short) 1);
      } else if (state.getStyleKind() == 1) {
         setStyleKind((short) 0);
      }
   }
}
