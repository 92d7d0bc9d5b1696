/*
 * Tile group with orientation code 7 that makes DoughnutSeriesView elements, computes no grid, and
 * has content once its bounds exceed twice the inset and maxValue is positive.
 */
package com.elrevia.chart;

class TreemapGroup extends TileGroup {
   TreemapGroup(ChartItemView view) {
      super(view);
   }

   short getOrientation() {
      return 7;
   }

   boolean hasContent() {
      return super.width > ((ChartItem2)this).owner.insetX * 2 && super.height > ((ChartItem2)this).owner.insetY * 2 && this.maxValue > 0.0;
   }

   void computeGrid() {
   }

   AbstractSeries getElement(int index) {
      return new DoughnutSeriesView(((ChartItem2)this).owner);
   }
}
