/*
 * Plain series group with orientation code 4 and no other behaviour of its own.
 */
package com.elrevia.chart;

class RadarGroup extends PlainSeriesGroup {
   RadarGroup(ChartItemView view) {
      super(view);
   }

   short getOrientation() {
      return 4;
   }
}
