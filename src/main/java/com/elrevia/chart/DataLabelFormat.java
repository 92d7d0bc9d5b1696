package com.elrevia.chart;

import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.ResettableCharBuffer;

/**
 * Data label of a series or, when point is set, of one point: its type (Constants.eDataLabel*), its
 * position, an optional custom text and the text format it inherits from SeriesFormat2.
 */
public class DataLabelFormat extends SeriesFormat2 implements DataLabel {
   public short labelType;
   public short position;
   private String text;
   private ChartSeries series;
   private DataPoint point;

   DataLabelFormat(ChartSeries series, DataPoint point) {
      super(series.getChartFormat());
      this.series = series;
      this.point = point;
   }

   DataLabelFormat(ChartSeries series) {
      this(series, null);
   }

   /**
    * A label of no series: a file reader fills it and copies it to a title or a point label. It
    * starts from the defaults, so the document's layout must be set first.
    */
   public DataLabelFormat(DefaultChartDocument owner) {
      super(owner);
      // Done after super, so type, position and text start at none.
      this.resetLabel();
   }

   public void copyFrom(DataLabelFormat other) {
      super.copyFrom(other);
      this.labelType = other.labelType;
      this.position = other.position;
      this.text = other.text;
   }

   void resetLabel() {
      this.reset(false);
      this.labelType = 0;
      this.position = 0;
      this.text = null;
   }

   void clearCache() {
      this.resolveDefaults();
   }

   ValueFormatFlags getTextFormat() {
      return this.valueFormat;
   }

   void exportTo(SeriesFormat format) {
      this.applyTo(format);
      format.storeDataLabelType(this.labelType);
      format.storeDataLabelPosition(this.position);
   }

   void importFrom(SeriesFormat format) {
      this.applyFillTo(format);
      // Only what the format defines overwrites the label. Everything else keeps its current
      // value.
      if (format.isDefined((short)500)) {
         this.labelType = format.getDataLabelType();
      }

      if (format.isDefined((short)501)) {
         this.position = format.getDataLabelPosition();
      }
   }

   /**
    * The label's text format with its type and position.
    */
   public Format getFormat() {
      // Each call builds a new format, so a caller can change it without touching the label.
      SeriesFormat format = new SeriesFormat(this.owner);
      this.exportTo(format);
      // Values go out here and values2Indexes in applyFormat turns them back into indexes.
      format.indexes2Values();
      return format;
   }

   /**
    * A series' label passes the format on to the labels of all its points, as the series format
    * does; a point's label takes it alone.
    */
   public void applyFormat(Format format) throws F1Exception {
      SeriesFormat seriesFormat = (SeriesFormat)format;
      seriesFormat.values2Indexes();
      // A label with neither point nor series, such as one built for the document, takes the
      // format itself.
      if (this.point == null && this.series != null) {
         this.series.writeFillFormat(seriesFormat);
      } else {
         this.importFrom(seriesFormat);
      }

      // Marks the series for repainting so the new format shows. A label with no series only
      // stores it.
      this.onReset();
   }

   void onReset() {
      if (this.series != null) {
         this.series.setRenderDirty(false);
      }
   }

   public short getLabelPlacement() {
      return this.position;
   }

   public short getLabelAlignment() {
      return 0;
   }

   public short getLabelRotation() {
      return 0;
   }

   public String getLabelText() {
      return this.text;
   }

   public short getType() {
      return this.labelType;
   }

   public boolean isAutomaticText() {
      return this.text == null;
   }

   public boolean isLabelVisible() {
      // A label shows when it has a type or a custom text.
      return this.labelType != 0 || this.text != null;
   }

   public void setLabelText(String text, boolean custom) {
      this.text = custom ? text : null;
      this.onReset();
   }

   /**
    * In the label's number format, or in the sample's own one while the label is linked to the
    * source.
    */
   ResettableCharBuffer formatSample(FormatSample sample, ResettableCharBuffer buffer) {
      boolean written = false;
      if (sample != null) {
         // The sample is written in its own format when the label is linked or has no format of
         // its own.
         if (this.linked || this.defaultBuffer == null) {
            written = sample.writeTo(buffer, this.getGroup());
         } else {
            written = this.defaultBuffer.formatValue(this.getGroup(), sample, buffer);
         }
      }

      // A failed write leaves the buffer empty, never with part of a text.
      if (!written) {
         buffer.clear();
      }

      return buffer;
   }

   private ResettableCharBuffer formatPercent(ResettableCharBuffer buffer) {
      double total = this.series.getTotalValue();
      // Called only from the point branch of adjustBuffer, where point is set. Worked example: a
      // value of 25 in a series totalling 200 gives 0.125. A total of 0 gives 0 rather than
      // dividing by zero.
      FormatSample sample = this.owner.getScalar(total == 0.0D ? 0.0D : this.point.getValue() / total);
      if (!this.owner.getDefaultFormat2().formatValue(this.getGroup(), sample, buffer)) {
         buffer.clear();
      }

      return buffer;
   }

   /**
    * The label text: the custom text, or what the label type shows of its point. A series label
    * shows the series name.
    */
   public ResettableCharBuffer adjustBuffer(ResettableCharBuffer buffer) {
      buffer.clear();
      if (this.text != null) {
         buffer.appendString(this.text);
      } else if (this.point == null) {
         // With no custom text, a series label shows the series' legend text.
         this.series.getLegendText(buffer);
      } else {
         // A type other than 1 to 5 leaves the buffer empty.
         switch(this.labelType) {
         case 1:
            this.formatSample(this.point.getSample(0), buffer);
            break;
         case 2:
            this.formatPercent(buffer);
            break;
         case 3:
            this.point.getName(buffer);
            break;
         case 4:
            // Both parts use the same buffer, so each is taken as a String before the next write.
            // The result is the name, a space, then the percent text.
            String name = this.point.getName(buffer).toString();
            String percent = this.formatPercent(buffer).toString();
            buffer.clear();
            buffer.appendString(name);
            buffer.appendString(" ");
            buffer.appendString(percent);
            break;
         case 5:
            // Type 5 shows slot 2, the bubble size.
            this.formatSample(this.point.getSample(2), buffer);
         }
      }

      return buffer;
   }
}
