/*
 * Series group with orientation code 1 that creates a new LineSeriesView for every element index.
 */
package com.elrevia.chart;

class PieGroup extends SeriesGroup2 {
   PieGroup(ChartItemView view) {
      super(view);
   }

   short getOrientation() {
      return 1;
   }

   AbstractSeries getElement(int index) {
      return new LineSeriesView(((ChartItem2)this).owner);
   }
}
