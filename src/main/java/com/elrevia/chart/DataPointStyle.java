package com.elrevia.chart;

import com.elrevia.util.Obj;

/**
 * Marker of a series or point. While indexed (automatic), shape and colours follow the series
 * index through ChartTables; otherwise shape, color (the border, drawn with the pen) and lineStyle
 * (the fill, drawn with the brush) hold the set values, -1 meaning none.
 */
public class DataPointStyle extends Obj {
   boolean indexed;
   short shape;
   int color;
   int lineStyle;
   int size;

   public void copyFrom(DataPointStyle other) {
      this.indexed = other.indexed;
      this.shape = other.shape;
      this.color = other.color;
      this.lineStyle = other.lineStyle;
      this.size = other.size;
   }

   /**
    * Automatic marker, 100 twips, with the fixed values set to what the series index would give.
    */
   /**
    * Sets the marker as a file stores it: the foreground colour is the border, the background the
    * fill (-1 for none), the size in twips. An automatic marker follows the series index again.
    */
   public void setMarker(int foreground, int background, int size, short type, boolean automatic) {
      this.indexed = automatic;
      this.shape = type;
      this.color = foreground;
      this.lineStyle = background;
      this.size = size;
   }

   void resetDefaults(int seriesIndex) {
      this.indexed = true;
      this.shape = ChartTables.getMarkerType(seriesIndex);
      this.color = ChartTables.getFillIndex(seriesIndex);
      this.lineStyle = ChartTables.getMarkerIndex(seriesIndex);
      this.size = 100;
   }

   boolean isDefault(int seriesIndex) {
      return this.indexed && this.size == 100;
   }

   short getShape(int seriesIndex) {
      return this.indexed ? ChartTables.getMarkerType(seriesIndex) : this.shape;
   }

   void importFrom(SeriesFormat format) {
      if (format.isDefined((short)502)) {
         this.shape = format.getMarkerStyle();
         this.indexed = false;
      }

      if (format.isDefined((short)503)) {
         this.lineStyle = format.getMarkerFillColor();
         this.indexed = false;
      }

      if (format.isDefined((short)504)) {
         this.color = format.getMarkerBorderColor();
         this.indexed = false;
      }

      if (format.isDefined((short)505)) {
         this.size = format.getMarkerSize();
      }

      // A defined auto flag has the last word: a format that also holds the style and colours
      // (as exportTo writes them) keeps an automatic marker automatic.
      if (format.isDefined((short)506)) {
         this.indexed = format.isMarkerAuto();
      }
   }

   void exportTo(SeriesFormat format) {
      format.setMarkerAuto(this.indexed);
      format.storeMarkerStyle(this.shape);
      format.setMarkerFillColor(this.lineStyle);
      format.setMarkerBorderColor(this.color);
      format.storeMarkerSize(this.size);
   }
}
