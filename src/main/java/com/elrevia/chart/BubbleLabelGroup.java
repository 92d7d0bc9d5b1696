/*
 * Narrows the bubble group to orientation code 9 and creates a new BubbleSeriesView for every
 * element index.
 */
package com.elrevia.chart;

class BubbleLabelGroup extends BubbleGroup {
   BubbleLabelGroup(ChartItemView view) {
      super(view);
   }

   short getOrientation() {
      return 9;
   }

   AbstractSeries getElement(int index) {
      return new BubbleSeriesView(((ChartItem2)this).owner);
   }
}
