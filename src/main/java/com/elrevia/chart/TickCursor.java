/*
 * Holds one tick walk's position and running values; AxisScale resets it, then advances it tick by
 * tick.
 */
package com.elrevia.chart;

import com.elrevia.util.Obj;

class TickCursor extends Obj {
   double value;
   double limit;
   double step;
   double upper;
   double increment;
   double offset;
   int count;
   int index;

   void reset() {
      this.offset = this.increment = this.upper = this.step = this.limit = this.value = 0.0D;
      this.index = this.count = 0;
   }
}
