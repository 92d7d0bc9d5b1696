/*
 * Series group with orientation code 8 that creates a new ScatterSeriesView for every element
 * index.
 */
package com.elrevia.chart;

class BubbleGroup extends SeriesGroup2 {
   BubbleGroup(ChartItemView view) {
      super(view);
   }

   short getOrientation() {
      return 8;
   }

   AbstractSeries getElement(int index) {
      return new ScatterSeriesView(((ChartItem2)this).owner);
   }
}
