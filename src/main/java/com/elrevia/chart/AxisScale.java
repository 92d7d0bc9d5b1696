/*
 * Computes a numeric chart axis scale: its minimum, maximum, major step and tick counts. The scale
 * can be fitted to the data, set by hand, or laid out in whole exponent units on a log scale. init
 * loads the data extremes from the chart model into userMin and userMax. refreshScale then runs
 * endUpdate, computeLogRange or computeStep, and updateTicks walks the ticks through the single
 * shared TickCursor to fill the label samples and the minor tick list. On a log scale minValue and
 * maxValue hold exponents of 10^logRange, which the minimum and maximum getters raise back to
 * plain values.
 */
package com.elrevia.chart;

import com.f1j.math.Numeric;
import com.elrevia.util.CellStyle;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.DoubleList;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.ResettableCharBuffer;

/**
 * List of FormatSample items, one per major tick label, as filled by updateTicks.
 */
public class AxisScale extends ElementProperties {
   /**
    * Distance between major ticks on a linear scale; on a log scale, the lowest unit's real value
    * times the minor count per unit.
    */
   private double step;
   /**
    * Computed bounds: plain values on a linear scale, exponents of 10^logRange on a log scale.
    */
   private double minValue;
   private double maxValue;
   /**
    * Data extremes loaded by init; endUpdate and computeLogRange derive the scale from these, not
    * from the current bounds.
    */
   private double userMin;
   private double userMax;
   /**
    * On a log scale advanceTick grows each unit by logBase^logStep; reset sets these to 10 and 1.
    */
   private int logStep;
   private int logBase;
   /**
    * Stored log values are exponents of 10^logRange, so with 1 they are plain base-10 exponents.
    */
   private double logRange;
   /**
    * One cursor reused by every tick walk; updateTicks resets it before each pass, so two walks
    * cannot run at once.
    */
   private TickCursor tickState = new TickCursor();
   /**
    * Number of major intervals; a walk yields tickCount + 1 major ticks.
    */
   public int tickCount;
   /**
    * Subdivisions per major interval, giving minorCount - 1 minor ticks between two majors.
    */
   public int minorCount;
   /**
    * While true the range comes from the data, and setRange, setMajorUnit and setMinorUnit are
    * ignored.
    */
   public boolean automatic;
   public boolean logScale;
   /**
    * True once refreshScale has computed the scale; notifyChange, copyFrom, reset and init clear
    * it so the next refreshScale recomputes.
    */
   private boolean dirty;
   /**
    * Minor tick values only; major ticks live in the FormatSample items.
    */
   private DoubleList tickValues = new DoubleList();
   /**
    * endUpdate picks one of these step mantissas by comparing the interval's mantissa against
    * ROOT_THRESHOLDS, e.g. 3.0 reaches 1.414214 but not 3.162278, so it picks 2.
    */
   private static final double[] NICE_STEPS = new double[]{1.0D, 2.0D, 5.0D, 10.0D};
   private static final double[] ROOT_THRESHOLDS = new double[]{1.414214D, 3.162278D, 7.071068D};

   AxisScale(ChartElement owner) {
      super(owner);
   }

   /**
    * Fits a linear scale to userMin..userMax with at most count major intervals of five minors
    * each, rounding the step to 1, 2, 5 or 10 times a power of ten. Example with data 0..87,
    * growth on and count 10: the maximum grows to 91.35 and the interval is 9.135. A mantissa
    * above 7.071068 selects step 10, giving low 0 and high 100. That is 10 steps, which fits, so
    * the axis runs 0..100 in ten steps.
    */
   public void endUpdate(int count) {
      this.tickCount = count;
      this.minorCount = 5;
      this.minValue = this.userMin;
      this.maxValue = this.userMax;
      // The roughly 5% growth applies unless the model is locked and can render.
      boolean grow = !this.getModel().locked || !this.getModel().canRender();
      // A positive minimum is pulled to zero so the axis starts at zero; only a non-positive
      // minimum grows outward, e.g. -20 becomes about -21.
      if(this.minValue > 0.0D) {
         this.minValue = 0.0D;
      } else if(grow) {
         this.minValue *= 1.04999999999999D;
      }

      // Likewise a negative maximum is raised to zero, and only a non-negative one grows.
      if(this.maxValue < 0.0D) {
         this.maxValue = 0.0D;
      } else if(grow) {
         this.maxValue *= 1.04999999999999D;
      }

      // Keeps the range non-empty for the divisions below, e.g. all data at 0 gives 0..1.
      if(this.minValue == this.maxValue) {
         this.maxValue = this.minValue + 1.0D;
      }

      double low = 0.0D;
      double high = 0.0D;

      int divisions;
      for(divisions = this.tickCount; divisions > 0; --divisions) {
         double interval = (this.maxValue - this.minValue) / (double)divisions;
         // Treats a vanishing interval as zero.
         if(interval < 1.0E-31D) {
            interval = 0.0D;
         }

         // The cast truncates toward zero, so for intervals below 1 the exponent is lowered once
         // more: 0.03 has a log of about -1.52, the cast gives -1 and the decrement -2, leaving
         // mantissa 3.
         int exponent = (int)Numeric.log10(interval);
         if(interval < 1.0D) {
            --exponent;
         }

         double mantissa = interval / Math.pow(10.0D, (double)exponent);

         int niceIndex;
         // Counts the thresholds the mantissa reaches; index 3 selects 10, the next power of ten.
         for(niceIndex = 0; niceIndex < 3 && mantissa >= ROOT_THRESHOLDS[niceIndex]; ++niceIndex) {
            ;
         }

         this.step = NICE_STEPS[niceIndex] * Math.pow(10.0D, (double)exponent);
         // low is minValue rounded down to a step multiple. The cast truncates, and the decrement
         // turns that into a floor for negatives. A ratio within 2e-5 below the next integer snaps
         // up to it, so -2.0 ends at -2 rather than -3.
         double ratio = this.minValue / this.step;
         int steps = (int)ratio;
         if(ratio < 0.0D) {
            --steps;
         }

         if(Math.abs((double)(steps + 1) - ratio) < 2.0E-5D) {
            ++steps;
         }

         low = this.step * (double)steps;
         // high is maxValue rounded up with the same tolerance: 3.2 gives 4, while an exact 3.0
         // gives 4 and then snaps back to 3. Ratios below -1 are decremented because the cast
         // truncates toward zero, so -2.5 gives -2.
         ratio = this.maxValue / this.step;
         steps = (int)(ratio + 1.0D);
         if(ratio < -1.0D) {
            --steps;
         }

         if(Math.abs(ratio + 1.0D - (double)steps) < 2.0E-5D) {
            --steps;
         }

         high = this.step * (double)steps;
         // Keeps the data inside the rounded range.
         if(low > this.minValue) {
            low = this.minValue;
         }

         if(high < this.maxValue) {
            high = this.maxValue;
         }

         // Stops at the first division count whose rounded range needs no more than tickCount
         // steps; fewer divisions mean a larger step.
         if((high - low) / this.step <= (double)this.tickCount) {
            break;
         }
      }

      this.minValue = low;
      this.maxValue = high;
      // If the loop ends at one division, or runs out without fitting, the whole range becomes a
      // single step.
      if(divisions <= 1) {
         this.step = this.maxValue - this.minValue;
         this.tickCount = 1;
      } else {
         // The small addition keeps a quotient such as 9.99999 from truncating to 9.
         this.tickCount = (int)((high - low) / this.step + 2.0E-5D);
      }

   }

   /**
    * Lays out a log scale in whole exponent units, one major tick per unit with 10^logRange minor
    * steps each. Both extremes become exponents, and a non-positive one becomes the current
    * minimum. The range starts from 0..0, so it always includes exponent 0. Example with logRange
    * 1 and data 3..450: the exponents 0.48 and 2.65 give 0..2.65 before rounding. A rounded 0..3
    * then gives 3 majors, 10 minors per unit and step 1 * 10 = 10.
    */
   private void computeLogRange() {
      this.maxValue = 0.0D;
      this.minValue = 0.0D;
      double value = this.userMin;
      if(this.logScale) {
         if(value > 0.0D) {
            value = Numeric.log10(value) / this.logRange;
         } else {
            value = this.minValue;
         }
      }

      if(value < this.minValue) {
         this.minValue = value;
      } else if(value > this.maxValue) {
         this.maxValue = value;
      }

      value = this.userMax;
      if(this.logScale) {
         if(value > 0.0D) {
            value = Numeric.log10(value) / this.logRange;
         } else {
            value = this.minValue;
         }
      }

      if(value < this.minValue) {
         this.minValue = value;
      } else if(value > this.maxValue) {
         this.maxValue = value;
      }

      // If the rounded ends meet, one unit is added so the scale is never empty.
      this.minValue = Numeric.floorTol(this.minValue);
      this.maxValue = Numeric.ceilTol(this.maxValue);
      if(this.minValue == this.maxValue) {
         this.maxValue = this.minValue + 1.0D;
      }

      int decades = (int)(this.maxValue - this.minValue);
      if(decades < 1) {
         decades = 1;
      }

      // The 1e-5 keeps a result such as 9.99999 from truncating to 9.
      int perDecade = (int)(Math.pow(10.0D, this.logRange) + 1.0E-5D);
      double start = this.minValue;
      if(this.logScale) {
         start = Math.pow(Math.pow(10.0D, this.logRange), start);
      }

      // The real value of the lowest unit times the per-unit count, e.g. 10^0 * 10 = 10.
      this.step = start * (double)perDecade;
      this.tickCount = decades;
      this.minorCount = perDecade;
      this.logStep = 1;
   }

   public boolean isValidValue(double value) {
      return true;
   }

   /**
    * Builds the copy on the owner element carried in the CopyContext, then copies every setting
    * into it.
    */
   public Obj clone(CopyInfo info) throws F1Exception {
      AxisScale copy = new AxisScale(((CopyContext)info).owner);
      copy.copy(this, info);
      return copy;
   }

   /**
    * Copies settings and computed bounds but not the tick cursor or tick lists; clearing dirty
    * makes the next refreshScale rebuild those for the copy.
    */
   public void copyFrom(AxisScale other) {
      super.copyFrom(other);
      this.minorCount = other.minorCount;
      this.tickCount = other.tickCount;
      this.logStep = other.logStep;
      this.logBase = other.logBase;
      this.logRange = other.logRange;
      this.step = other.step;
      this.minValue = other.minValue;
      this.maxValue = other.maxValue;
      this.userMin = other.userMin;
      this.userMax = other.userMax;
      this.automatic = other.automatic;
      this.logScale = other.logScale;
      this.dirty = false;
   }

   public void copy(Obj source, CopyInfo info) throws F1Exception {
      this.copyFrom((AxisScale)source);
   }

   /**
    * The scale's maximum, as getMinimum gives its minimum (getMaximumRaw is where the other axis
    * crosses).
    */
   public double getMaximum() {
      double value = this.maxValue;
      if(this.logScale) {
         value = Math.pow(Math.pow(10.0D, this.logRange), value);
      }

      return value;
   }

   /**
    * Value where the crossing axis meets this one. It is the scale maximum when crossAtMaximum is
    * set. In auto mode it is 0, or on a log scale the scale minimum, just as toScale maps
    * non-positive values to the minimum. Otherwise it is numericValue.
    */
   public double getMaximumRaw() {
      double value = 0.0D;
      if(super.crossAtMaximum) {
         value = this.maxValue;
         if(this.logScale) {
            value = Math.pow(Math.pow(10.0D, this.logRange), value);
         }
      } else if(super.autoValue) {
         value = this.logScale ? Math.pow(Math.pow(10.0D, this.logRange), this.minValue) : 0.0D;
      } else {
         value = super.numericValue;
      }

      return value;
   }

   /**
    * ChartSeries.fillPointDeltas uses this crossing value for every point when the model cannot
    * render.
    */
   public double getDefaultValue() {
      return this.getMaximumRaw();
   }

   /**
    * One label per major tick, as updateTicks sizes the sample list.
    */
   public int getLabelCount() {
      return super.size;
   }

   public int getPrecision() {
      return 1;
   }

   public int getMajorUnit() throws F1Exception {
      return this.tickCount;
   }

   public int getTickTotal() {
      return this.tickCount;
   }

   public double getMaxValue() throws F1Exception {
      double value = this.maxValue;
      if(this.logScale) {
         value = Math.pow(Math.pow(10.0D, this.logRange), value);
      }

      return value;
   }

   public double getMinimum() throws F1Exception {
      double value = this.minValue;
      if(this.logScale) {
         value = Math.pow(Math.pow(10.0D, this.logRange), value);
      }

      return value;
   }

   public int getMinorUnit() throws F1Exception {
      return this.minorCount;
   }

   public DoubleList getValues() {
      return this.tickValues;
   }

   /**
    * Moves the shared cursor on and returns it, or null after the last tick. Without minors each
    * major interval has one position. With minors it has minorCount positions numbered by index,
    * except the final major, which has only index 0. Example: tickCount 2 and minorCount 5 give 5
    * + 5 + 1 = 11 positions, 8 of them minor.
    */
   private TickCursor nextTick(boolean withMinor) {
      TickCursor cursor = null;
      int perMajor = 1;
      if(withMinor && this.tickState.count < this.tickCount) {
         perMajor = this.minorCount;
      }

      if(++this.tickState.index < perMajor) {
         cursor = this.tickState;
      } else if(++this.tickState.count <= this.tickCount) {
         this.tickState.index = 0;
         cursor = this.tickState;
      }

      // advanceTick computes the value for the position just reached.
      if(cursor != null) {
         this.advanceTick();
      }

      return cursor;
   }

   /**
    * Maps a value to its fraction along the axis, 0 at the minimum and 1 at the maximum, e.g. 25
    * on 0..100 gives 0.25. On a log scale the value is first turned into an exponent, with
    * non-positive values taken as the minimum. An empty or inverted range gives 0.
    */
   public double toScale(double value) {
      double range = this.maxValue - this.minValue;
      if(range <= 0.0D) {
         return 0.0D;
      } else {
         if(this.logScale) {
            if(value > 0.0D) {
               value = Numeric.log10(value) / this.logRange;
            } else {
               value = this.minValue;
            }
         }

         return (value - this.minValue) / range;
      }
   }

   public int getLabelStep() {
      return 1;
   }

   public short getStyleKind() {
      return 1;
   }

   /**
    * Sets tickState.value for the position nextTick has just moved to. A linear scale splits each
    * major interval into minorCount equal steps. On a log scale minors step by a fixed increment
    * that grows by logBase^logStep at each unit boundary: between 1 and 10 they step by 1, between
    * 10 and 100 by 10.
    */
   private void advanceTick() {
      if(this.logScale) {
         // base is a tenth of the lowest unit's real value. It is added to value in every boundary
         // test below, so a value at or just short of a boundary counts as reaching it.
         double base = Numeric.floorTol(this.minValue);
         if(this.logScale) {
            base = Math.pow(Math.pow(10.0D, this.logRange), base);
         }

         base /= 10.0D;
         // The first minor after a major takes the precomputed offset; later ones add increment.
         if(this.tickState.index != 0) {
            if(this.tickState.offset > 0.0D) {
               this.tickState.value = this.tickState.offset;
               this.tickState.offset = 0.0D;
            } else {
               this.tickState.value += this.tickState.increment;
            }

            // When the next increment would reach the interval top, index jumps to minorCount so
            // the next nextTick moves to the next major.
            if(this.tickState.value + base + this.tickState.increment >= this.tickState.upper) {
               this.tickState.index = this.minorCount;
               return;
            }
         } else {
            // The first major starts at the scale minimum and sets the first unit boundary, one
            // unit higher when the minimum already sits on it. The increment is step / minorCount,
            // e.g. 10 / 10 = 1.
            if(this.tickState.count == 0) {
               this.tickState.value = this.minValue;
               if(this.logScale) {
                  this.tickState.value = Math.pow(Math.pow(10.0D, this.logRange), this.tickState.value);
               }

               this.tickState.limit = Numeric.ceilTol(this.minValue);
               if(this.tickState.limit == this.minValue) {
                  this.tickState.limit += 1.0D;
               }

               if(this.logScale) {
                  this.tickState.limit = Math.pow(Math.pow(10.0D, this.logRange), this.tickState.limit);
               }

               this.tickState.step = this.step;
               this.tickState.increment = this.step / (double)this.minorCount;
            } else {
               // Later majors start where the previous interval ended. At the unit boundary,
               // limit, step and increment all grow by logBase^logStep, e.g. tenfold for base 10.
               this.tickState.value = this.tickState.upper;
               if(this.tickState.value + base >= this.tickState.limit) {
                  double factor = Math.pow((double)this.logBase, (double)this.logStep);
                  this.tickState.limit *= factor;
                  this.tickState.step *= factor;
                  this.tickState.increment *= factor;
               }
            }

            // offset is value rounded down to a step multiple, and upper is the next multiple,
            // capped at the real maximum.
            this.tickState.offset = this.tickState.step * (double)((int)((this.tickState.value + base) / this.tickState.step));
            this.tickState.upper = this.tickState.offset + this.tickState.step;
            double top = this.maxValue;
            if(this.logScale) {
               top = Math.pow(Math.pow(10.0D, this.logRange), top);
            }

            if(this.tickState.upper > top) {
               this.tickState.upper = top;
               // If the capped last interval still lies above the current value, count steps back
               // so one more major is produced at the maximum.
               if(this.tickState.count == this.tickCount && this.tickState.value + base < this.tickState.upper) {
                  --this.tickState.count;
               }
            }

            // Moves offset to the first increment multiple above value, capped at upper, e.g.
            // value 1 with increment 1 puts the first minor at 2.
            this.tickState.offset += (double)(1 + (int)((this.tickState.value - this.tickState.offset) / this.tickState.increment)) * this.tickState.increment;
            if(this.tickState.offset > this.tickState.upper) {
               this.tickState.offset = this.tickState.upper;
            }
         }
      } else {
         // Linear minor position: add the even minor step.
         if(this.tickState.index != 0) {
            this.tickState.value += this.tickState.step;
            return;
         }

         // A linear major continues from the previous interval's end, or from the minimum for the
         // first. E.g. minimum 0, step 10 and minorCount 5 give limit 10 and minors 2, 4, 6, 8.
         if(this.tickState.count != 0) {
            this.tickState.value = this.tickState.limit;
         } else {
            this.tickState.value = this.minValue;
            if(this.logScale) {
               this.tickState.value = Math.pow(Math.pow(10.0D, this.logRange), this.tickState.value);
            }
         }

         // The final major has no interval after it, so limit and the minor step stay as they are.
         if(this.tickState.count < this.tickCount) {
            this.tickState.limit = this.minValue + this.step * (double)(this.tickState.count + 1);
            if(this.logScale) {
               this.tickState.limit = Math.pow(Math.pow(10.0D, this.logRange), this.tickState.limit);
            }

            this.tickState.step = (this.tickState.limit - this.tickState.value) / (double)this.minorCount;
         }
      }

   }

   /**
    * Defaults to a linear automatic scale of 0..1 with one major interval, five minors and base-10
    * log settings.
    */
   void reset() {
      super.reset();
      this.userMin = 0.0D;
      this.minValue = 0.0D;
      this.userMax = 1.0D;
      this.maxValue = 1.0D;
      this.tickCount = 1;
      this.minorCount = 5;
      this.step = 1.0D;
      this.logStep = 1;
      this.logBase = 10;
      this.logRange = 1.0D;
      this.dirty = false;
      this.logScale = false;
      this.automatic = true;
   }

   /**
    * Clears dirty before notifying so the next refreshScale recomputes.
    */
   void notifyChange(boolean propagate) {
      this.dirty = false;
      super.notifyChange(propagate);
   }

   public boolean isAutoMaximum() throws F1Exception {
      return this.automatic;
   }

   public boolean isAutomaticSafe() {
      return this.automatic;
   }

   public boolean isLogScale() throws F1Exception {
      return this.logScale;
   }

   public boolean isLogarithmic() {
      return this.logScale;
   }

   /**
    * A manual scale keeps its set bounds and divides them evenly, e.g. 0..50 with 5 ticks gives
    * 10. An empty range or zero ticks falls back to step 1.
    */
   private void computeStep() {
      if(this.maxValue > this.minValue && this.tickCount > 0) {
         this.step = (this.maxValue - this.minValue) / (double)this.tickCount;
      } else {
         this.step = 1.0D;
      }

   }

   /**
    * Ignored on a log scale. Turning automatic on reloads the data extremes and refreshes; turning
    * it off keeps the current bounds for manual edits.
    */
   public void setAutoMaximum(boolean automatic) throws F1Exception {
      if(!this.logScale && this.automatic != automatic) {
         this.automatic = automatic;
         if(automatic) {
            this.init();
            this.notifyChange(false);
         }

      }
   }

   public void setLogarithmic(boolean logScale) throws F1Exception {
      if(this.logScale != logScale) {
         // Automatic is forced on before logScale changes, because setAutoMaximum ignores requests
         // once the scale is logarithmic.
         if(logScale) {
            this.setAutoMaximum(true);
         }

         this.logScale = logScale;
         this.notifyChange(false);
      }

   }

   /**
    * Counts outside 1..1000 throw F1Exception code 2. Valid counts are ignored in automatic mode,
    * where endUpdate sets tickCount itself.
    */
   public void setMajorUnit(int count) throws F1Exception {
      if(count >= 1 && count <= 1000) {
         if(!this.automatic && this.tickCount != count) {
            this.tickCount = count;
            this.notifyChange(false);
         }

      } else {
         throw new F1Exception((short)2);
      }
   }

   /**
    * Stores the bound without notifying and reports whether it changed, so setRange notifies once
    * for both ends. On a log scale the value is stored as an exponent, and a non-positive one
    * becomes the current minimum.
    */
   public boolean setMaximum(double value) {
      if(this.logScale) {
         if(value > 0.0D) {
            value = Numeric.log10(value) / this.logRange;
         } else {
            value = this.minValue;
         }
      }

      if(this.maxValue != value) {
         this.maxValue = value;
         return true;
      } else {
         return false;
      }
   }

   /**
    * min must be strictly below max, checked on the plain values before any log conversion; in
    * automatic mode the call does nothing further.
    */
   public void setRange(double min, double max) throws F1Exception {
      if(min >= max) {
         throw new F1Exception((short)2);
      } else {
         if(!this.automatic) {
            boolean changed = false;
            if(this.setMinimum(min)) {
               changed = true;
            }

            if(this.setMaximum(max)) {
               changed = true;
            }

            if(changed) {
               this.notifyChange(false);
            }
         }

      }
   }

   /**
    * Same conversion and change test as setMaximum.
    */
   public boolean setMinimum(double value) {
      if(this.logScale) {
         if(value > 0.0D) {
            value = Numeric.log10(value) / this.logRange;
         } else {
            value = this.minValue;
         }
      }

      if(this.minValue != value) {
         this.minValue = value;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same limits and automatic-mode rule as setMajorUnit.
    */
   public void setMinorUnit(int count) throws F1Exception {
      if(count >= 1 && count <= 1000) {
         if(!this.automatic && this.minorCount != count) {
            this.minorCount = count;
            this.notifyChange(false);
         }

      } else {
         throw new F1Exception((short)2);
      }
   }

   /**
    * Runs only in automatic mode. Axis type 0 takes the whole model's extremes; other axes take
    * those for their own axis index. dirty is cleared first so refreshScale recomputes.
    */
   void init() {
      if(this.automatic) {
         ChartDataModel model = this.getModel();
         boolean primary = super.owner.getAxisType() == 0;
         if(primary) {
            this.userMin = model.getExtremeValue(true);
            this.userMax = model.getExtremeValue(false);
         } else {
            int axisIndex = super.owner.getAxisIndex();
            this.userMin = model.getSeriesExtreme(axisIndex, true);
            this.userMax = model.getSeriesExtreme(axisIndex, false);
         }

         this.dirty = false;
         this.refreshScale();
      }

   }

   /**
    * Walks the major ticks into FormatSample items, reusing existing ones and appending as needed,
    * then trims the list to the count walked. Minor values are collected only when the owner's
    * yBinding is visible or its heightSpec is set; otherwise the list is emptied.
    */
   public void updateTicks() {
      int count = 0;
      this.tickState.reset();
      this.advanceTick();

      for(TickCursor cursor = this.tickState; cursor != null; cursor = this.nextTick(false)) {
         if(count == super.size) {
            this.add(new FormatSample());
         }

         FormatSample sample = this.getItem(count++);
         double value = cursor.value;
         sample.type = 1;
         sample.number = value;
      }

      this.resize(count, false);
      if(super.owner.yBinding.isVisible() || super.owner.heightSpec.isSet()) {
         // tickCount * (minorCount - 1) minor values are expected, e.g. 2 majors with 5 minors
         // give 8.
         this.tickValues.resetTo(this.tickCount * (this.minorCount - 1));
         if(this.minorCount > 1) {
            this.tickState.reset();
            this.advanceTick();

            for(TickCursor cursor = this.tickState; cursor != null; cursor = this.nextTick(true)) {
               // Index 0 positions are majors, already kept as labels.
               if(cursor.index != 0) {
                  this.tickValues.add(cursor.value);
               }
            }
         }

      } else {
         this.tickValues.clear();
      }
   }

   /**
    * A log scale takes precedence over automatic and manual modes; automatic fitting aims at 10
    * major intervals.
    */
   public void refreshScale() {
      if(!this.dirty) {
         if(this.logScale) {
            this.computeLogRange();
         } else if(this.automatic) {
            this.endUpdate(10);
         } else {
            this.computeStep();
         }

         this.updateTicks();
         this.dirty = true;
      }

   }

   /**
    * Formats one tick sample with the first point of the first series: its category style for axis
    * type 0, its value style otherwise. Without any series or points the sample writes itself and
    * the result is true.
    */
   boolean applyLabels(FormatSample sample, ResettableCharBuffer buffer, Group group) {
      CellStyle style = null;
      ChartDataModel model = this.getModel();
      if(model.getSeriesTotal() > 0) {
         ChartSeries series = model.seriesAt(0);
         if(series.getPointCount() > 0) {
            DataPoint point = series.pointAt(0);
            style = super.owner.getAxisType() == 0?point.getCategoryStyle():point.getValueStyle();
         }
      }

      boolean formatted;
      if(style != null) {
         formatted = style.formatValue(group, sample, buffer);
      } else {
         sample.writeTo(buffer, group);
         formatted = true;
      }

      return formatted;
   }
}
