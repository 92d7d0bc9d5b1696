package com.f1j.spreadsheet;

import com.elrevia.chart.ChartDataModel;
import com.elrevia.chart.DataLabelFormat;
import com.elrevia.chart.DefaultChartDocument;
import com.elrevia.chart.ValueFormatFlags;
import com.elrevia.paint.CellValue2;
import com.elrevia.paint.GridMetrics;
import com.elrevia.util.Obj;

/**
 * What a chart record reader writes into: the chart object, its document, the document's plot
 * (series, axes, plot-wide lines) and the palette the file's colours are matched against.
 */
abstract class ChartParserBase extends Obj {
   /** The chart being read. */
   GRChart chartObject;
   /** The chart's document: formats, titles, legend, page setup. */
   DefaultChartDocument document;
   /** The document's series collection, its axes and plot-wide lines. */
   ChartDataModel plot;
   /** The book palette; RGB colours of the file are mapped to its nearest index. */
   GridMetrics palette;
   /** Colours are stored as palette indexes (set by the reader). */
   boolean indexedColors;
   /** The stream is of the old chart format, whose codes are mapped on reading. */
   boolean legacyFormat;
   /** The chart is an object on a sheet; its stream ends with the object's end record. */
   boolean embedded;

   ChartParserBase(GRChart chart, boolean embedded) {
      this.chartObject = chart;
      this.embedded = embedded;
      this.document = chart.getChartCore();
      // The plot is the document's own series collection, so the reader writes straight into the
      // document.
      this.plot = this.document.seriesCollection;
      this.palette = chart.getSheet().book.getPalette();
   }

   /** A standalone data label of this document, reset to its defaults. */
   DataLabelFormat createLabel() {
      return new DataLabelFormat(this.document);
   }

   /**
    * Sets a text angle read from a chart record: degrees from -90 to 90, or 91 for letters
    * stacked top to bottom.
    */
   static void setTextAngle(CellValue2 text, int angle) {
      // Both branches set the stacked flag, so a reused text object never keeps stacking from
      // earlier.
      if (angle == 91) {
         text.setStacked(true);
      } else {
         text.setStacked(false);
         // Stacked text does not get a rotation; it keeps whatever rotation it had.
         text.setRotation(angle);
      }
   }

   /** A position (twips) with automatic placement. */
   ValueFormatFlags createPosition() {
      // A new object on every call, so no two items share one position.
      return new ValueFormatFlags();
   }
}
