package com.elrevia.chart;

import java.util.EventObject;

/**
 * An event object that represents a change in a chart component.
 * 
 * @see ChartListener
 */
public class ChartEvent extends EventObject {
   
   //flags to control which components get updated
   private int flags;
   /**
    * Holds -1 after setFlags, meaning the event names no particular series.
    */
   private int seriesIndex;
   /**
    * Holds -1 after setFlags or setSeriesIndex, meaning no particular data point.
    */
   private int dataPointIndex;
   
ChartEvent(Object source) {
   super(source);
}
public int getDataPointIndex() {
   return dataPointIndex;
}
public int getSeriesIndex() {
   return seriesIndex;
}
/**
 * Sets the update flags and clears the series and data point indices.
 */
void setFlags(int flags) {
   this.flags = flags;
   dataPointIndex = -1;
   seriesIndex = -1;
}
/**
 * Sets both indices and leaves the flags as they are, so call it after setFlags, which resets both
 * indices to -1.
 */
void setIndices(int seriesIndex, int dataPointIndex) {
   this.seriesIndex = seriesIndex;
   this.dataPointIndex = dataPointIndex;
}
/**
 * Sets the series index and clears the data point index.
 */
void setSeriesIndex(int seriesIndex) {
   this.seriesIndex = seriesIndex;
   this.dataPointIndex = -1;
}
public boolean isInitPlotLayout() {
   // Each query tests one bit of flags, so several may be true for one event; 0x800 is the highest
   // bit tested.
   if ((flags & 0x800) == 0 ) {
      return false;
   }
   return true;
}
public boolean isLayoutChart() {
   if ((flags & 0x400) == 0 ) {
      return false;
   }
   return true;
}
public boolean isLayoutDataPoint() {
   if ((flags & 0x80) == 0 ) {
      return false;
   }
   return true;
}
public boolean isLayoutLegend() {
   if ((flags & 8) == 0 ) {
      return false;
   }
   return true;
}
public boolean isLayoutPlot() {
   if ((flags & 2) == 0 ) {
      return false;
   }
   return true;
}
public boolean isLayoutSeries() {
   if ((flags & 0x20) == 0 ) {
      return false;
   }
   return true;
}
public boolean isRepaintChart() {
   if ((flags & 0x200) == 0 ) {
      return false;
   }
   return true;
}
public boolean isRepaintDataPoint() {
   if ((flags & 0x40) == 0 ) {
      return false;
   }
   return true;
}
public boolean isRepaintLegend() {
   if ((flags & 4) == 0 ) {
      return false;
   }
   return true;
}
public boolean isRepaintPlot() {
   if ((flags & 1) == 0 ) {
      return false;
   }
   return true;
}
public boolean isRepaintSeries() {
   if ((flags & 0x10) == 0 ) {
      return false;
   }
   return true;
}
public boolean isRepaintTitle() {
   if ((flags & 0x100) == 0 ) {
      return false;
   }
   return true;
}
   
}
