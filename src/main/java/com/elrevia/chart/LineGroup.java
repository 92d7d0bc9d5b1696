/*
 * Series group with orientation code 3 that creates a new BarSeriesView for every element index.
 */
package com.elrevia.chart;

class LineGroup extends SeriesGroup2 {
   LineGroup(ChartItemView view) {
      super(view);
   }

   short getOrientation() {
      return 3;
   }

   AbstractSeries getElement(int index) {
      return new BarSeriesView(((ChartItem2)this).owner);
   }
}
