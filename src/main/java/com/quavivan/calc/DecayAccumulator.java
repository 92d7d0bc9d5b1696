/*
 * Sums negative values, as magnitudes, divided by decay, and other values divided by growth, then
 * multiplies both factors by their rates. After resetState with a rate of 1.1, the first value is
 * divided by 1.1 and the second by 1.21.
 */
package com.quavivan.calc;

final class DecayAccumulator extends NumericAggregate {
   double decayRate;
   double decay;
   double negSum;
   double growthRate;
   double growth;
   double posSum;
   int count;

   void accumulate(double value) {
      if (value < 0.0D) {
         this.negSum -= value / this.decay;
      } else {
         this.posSum += value / this.growth;
      }

      this.decay *= this.decayRate;
      this.growth *= this.growthRate;
      ++this.count;
   }

   void result(Operand operand) {
   }

   void resetState() {
      this.decay = this.decayRate;
      this.growth = this.growthRate;
      this.posSum = 0.0D;
      this.negSum = 0.0D;
      this.count = 0;
   }
}
