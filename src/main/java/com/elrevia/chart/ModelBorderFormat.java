/*
 * A border format owned by a ChartDataModel; applying a format or changing visibility requests a
 * redraw with layout.
 */
package com.elrevia.chart;

public class ModelBorderFormat extends ChartFormatBase {

   private ChartDataModel owner;

   ModelBorderFormat(ChartDataModel owner) {
      this.owner = owner;
   }

   DefaultChartDocument getOwner() {
      return owner.owner;
   }

   void notifyChanged() {
      owner.requestRedraw(true);
   }
}
