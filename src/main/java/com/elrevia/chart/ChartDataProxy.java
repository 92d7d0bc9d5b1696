/*
 * A BaseFormat tied to a ChartDataModel; its reset asks that model for a layout change.
 */
package com.elrevia.chart;

public class ChartDataProxy extends BaseFormat {

   private ChartDataModel model;

   ChartDataProxy(ChartDataModel owner) {
      super(owner.owner);
      this.model = owner;
   }

   void onReset() {
      model.requestLayout();
   }
}
