/*
 * Series group with orientation code 5 that picks each element's view from its series type, so one
 * chart can hold several view kinds.
 */
package com.elrevia.chart;

class MixedGroup extends SeriesGroup2 {
   MixedGroup(ChartItemView view) {
      super(view);
   }

   short getOrientation() {
      return 5;
   }

   /**
    * Series type 1 gives LineSeriesView, 2 AreaSeriesView, 3 BarSeriesView, and any other type
    * BarLayout.
    */
   AbstractSeries getElement(int index) {
      switch(this.getData().getSeries(index).getType()) {
      case 1:
         return new LineSeriesView(((ChartItem2)this).owner);
      case 2:
         return new AreaSeriesView(((ChartItem2)this).owner);
      case 3:
         return new BarSeriesView(((ChartItem2)this).owner);
      default:
         return new BarLayout(((ChartItem2)this).owner);
      }
   }

   void rebuildElements() {
      super.rebuildElements();
      int count = this.getElementCount();

      for(int i = 0; i < count; ++i) {
         AbstractSeries element = this.getElementAt(i);
         Series series = element.model;
         // replace views whose type no longer matches their series
         if (element.getType2() != series.getType()) {
            AbstractSeries replacement = this.getElement(i);
            this.setElement(i, replacement);
            // The new view is attached to the series the old view held, so the replacement keeps
            // the same data.
            replacement.attach(series);
         }
      }

   }
}
