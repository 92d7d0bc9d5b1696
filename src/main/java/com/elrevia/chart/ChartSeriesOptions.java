/*
 * Holds a chart's legend settings: type, visibility, stacking and bounds, with entries drawn from
 * the parent data model. In custom mode the entries are every series name followed by each series'
 * trend line labels; otherwise they are series 0's category names. Changes to type or stacking
 * notify the owner's legend listeners through onReset.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds;

public class ChartSeriesOptions extends SeriesFormat2 implements Legend {

   private Bounds bounds = new Bounds(0, 0, 1440, 1440);
   private short type;

   boolean stacked;
   boolean legendVisible;

   ChartSeriesOptions(DefaultChartDocument owner) {
      super(owner);
   }

   /**
    * The legend is shown unless the type is 0 or 2. setType and setAutoScale recompute it,
    * replacing whatever setLegendVisible stored.
    */
   void updateLegendFlag() {
      legendVisible = type != 2
              && type != 0;
   }

   public void copyFrom(ChartSeriesOptions s) {
      super.copyFrom(s);
      stacked = s.stacked;
      legendVisible = s.legendVisible;
      type = s.type;
      bounds.copyFrom(s.bounds);
   }

   /**
    * The custom count is series plus getPointTotal, which drops to 0 while the owner's title is
    * hidden. The non-custom count comes from series 0.
    */
   public int getPointCount() {
      ChartDataModel m = getParentData();
      if (isCustom()) {
         return m.getSeriesTotal() + m.getPointTotal();
      } else {
         return m.getSeries(0).getDataPointCount();
      }
   }

   /**
    * In custom mode the series names fill the array first, then the trend line labels series by
    * series.
    */
   public String[] getSeriesNames() {
      ChartTitle d = getParentData();
      if (isCustom()) {
         String[] ln = new String[getPointCount()];
         int i = 0;
         int st = d.getSeriesTotal();
         for (int s = 0; s < st; s++) {
            ln[i++] = d.getSeries(s).getName();
         }
         for (int s = 0; s < st; s++) {
            Series series = d.getSeries(s);
            int pc = series.getTrendLineCount();
            for (int p = 0; p < pc; p++) {
               ln[i++] = series.getTrendLine(p).getLabel();
            }
         }
         return ln;
      } else {
         return d.getSeries(0).getCategoryNames();
      }
   }

   public short getType() {
      return type;
   }

   public Bounds getBounds() {
      return bounds;
   }

   /**
    * Resets the base settings without the reset hook, then sets type 3, shown and unstacked.
    */
   void resetDefaults() {
      super.reset(false);
      type = 3;
      legendVisible = true;
      stacked = false;
   }

   void onReset() {
      owner.fireLegendChanged(1536);
   }

   /**
    * Always false for a non-custom legend. When the model is linked it equals canRender; otherwise
    * it is true only when the first group axis is disabled and the model cannot render.
    */
   public boolean isStacked() {
      ChartDataModel model = getParentData();
      if (isCustom()) {
         boolean canRender = model.canRender();
         return model.isLinked()? canRender: 
           !model.getFirstGroupAxis().isEnabled() && !canRender;
      } else {
         return false;
      }
   }

    /**
     * With a valid owner it is custom when there is more than one series, the model is not dirty,
     * or trend lines are counted; for example, one series, dirty, with no trend lines gives false.
     * Otherwise it is custom only for several series on a non-dirty model.
     */
    public boolean isCustom()
    {
        ChartDataModel d = getParentData();
        int st = d.getSeriesTotal();
        boolean isD = d.isDirty();
        if (owner.isValid()) {
            return st > 1 || !isD || d.getPointTotal() > 0;
        } else {
            return st > 1? !isD: false;
        }
    }

   public boolean isLegendVisible() {
      return legendVisible;
   }

   public boolean isLinked() {
      return stacked;
   }

   public void setAutoScale(boolean value) {
      super.valueFormat.setEnabled(value);
      updateLegendFlag();
   }

   /**
    * Values outside 0..4 become 3 before comparing, so 7 stores 3. Listeners are notified only
    * when the type changes.
    */
   public void setType(short value) {
      if (value < 0 || value > 4) {
         value = 3;
      }

      if (type != value) {
         type = value;
         updateLegendFlag();
         onReset();
      }
   }

   public void setLegendVisible(boolean value) {
      legendVisible = value;
   }

   /**
    * Turning stacking on also forces type 3; turning it off leaves the type as it was.
    */
   public void setStacked(boolean value) {
      if (stacked != value) {
         stacked = value;
         if (value) {
            type = 3;
         }
         onReset();
      }
   }
}
