/*
 * Series group with orientation code 2 that creates a new AreaSeriesView for every element index.
 */
package com.elrevia.chart;

class BarGroup extends SeriesGroup2 {
   BarGroup(ChartItemView view) {
      super(view);
   }

   short getOrientation() {
      return 2;
   }

   AbstractSeries getElement(int index) {
      return new AreaSeriesView(((ChartItem2)this).owner);
   }
}
