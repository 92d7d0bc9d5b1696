package com.elrevia.chart;

import com.elrevia.util.CellStyle;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Obj;
import com.elrevia.util.RefCounted;
import com.elrevia.util.ResettableCharBuffer;

/**
 * One point of a ChartSeries: the samples read from the chart's data source (slot 0 the value, slot
 * 1 the x value, slot 2 the bubble size) and the point's own fill, marker and label formats.
 */
public class DataPoint extends Obj implements ChartGroup {
   public BaseFormat markers;
   public DataLabelFormat label;
   public DataPointStyle fillFormat;
   ChartSeries owner;
   boolean highlighted;
   short chartType;
   private int index;
   private RefCounted values = new RefCounted();

   DataPoint(ChartSeries owner, int index) {
      this.owner = owner;
      this.index = index;
      this.markers = new BaseFormat(owner.getChartFormat());
      this.label = new DataLabelFormat(owner, this);
      this.fillFormat = new DataPointStyle();
      this.values.resize(3, true);
   }

   /**
    * The formats start as the series' own, so a new point looks like the rest of its series.
    */
   void init() {
      this.markers.copyFrom(this.owner.markers);
      this.label.copyFrom(this.owner.lineFormat);
      this.fillFormat.copyFrom(this.owner.fillFormat);
      this.highlighted = this.owner.highlighted;
      this.chartType = this.owner.chartType;
   }

   public void copy(Obj source, CopyInfo info) throws F1Exception {
      DataPoint other = (DataPoint)source;
      this.markers.copyFrom(other.markers);
      this.label.copyFrom(other.label);
      this.fillFormat.copyFrom(other.fillFormat);
      this.highlighted = other.highlighted;
      this.chartType = other.chartType;
   }

   public Obj clone(CopyInfo info) throws F1Exception {
      // The copy belongs to the copy context's sink series and keeps this index. Its samples are
      // not copied; loadFromStyle fills them.
      DataPoint copy = new DataPoint(((CopyContext)info).sink, this.index);
      copy.copy(this, info);
      return copy;
   }

   void applyGroupType() {
      this.chartType = this.owner.chartType;
   }

   /**
    * Reads the samples of this point from the data source; a slot the source leaves null reads as
    * empty.
    */
   void loadFromStyle() {
      // Every slot is cleared first, so a slot the source does not set reads as null and never as
      // the previous load.
      for(int i = 0; i < this.values.size; ++i) {
         this.values.items[i] = null;
      }

      this.owner.getStyleSet().setPoint(this.owner.getSeriesIndex(), this.index, this.values);
   }

   FormatSample getSample(int slot) {
      // A slot past the size reads as null.
      return (FormatSample)(slot >= this.values.size ? null : this.values.items[slot]);
   }

   private static double numberOf(FormatSample sample) {
      // A missing or non-numeric sample counts as 0.
      return sample != null && sample.isNumber() ? sample.getNumber() : 0.0D;
   }

   public double getValue() {
      return numberOf(this.getSample(0));
   }

   /**
    * Where the point sits along the X axis: on a chart with X values (scatter, bubble) its x
    * sample, or its 1-based position when it has none; otherwise its 0-based slot on the category
    * axis (the date's step on a time scale).
    */
   public double getXValue() {
      if (this.owner.getChartFormat().isDirty()) {
         FormatSample sample = this.getSample(1);
         // Worked example: the point at index 4 with a text x sample sits at 5.
         return sample != null && sample.isNumber() ? sample.getNumber() : (double)(this.index + 1);
      }

      return (double)this.owner.owner.getFirstGroupAxis().mapIndex(this.index);
   }

   public double getSizeValue() {
      return numberOf(this.getSample(2));
   }

   /**
    * With stacked true on a chart that stacks, the value is the top of the stack: the sum of this
    * point over the series of the same group up to this one, as a share of the group sum in percent
    * mode. Otherwise it is the point's own value.
    */
   public double getPlotValue(boolean stacked) {
      ChartDataModel model = this.owner.owner;
      if (!stacked || !model.canRender()) {
         return this.getValue();
      }

      double sum = 0.0D;
      // Series are taken in model order up to and including the owner. The break comes after the
      // add, so the owner's own value counts. Only series of the same group and the same
      // stackability add in. Worked example: values 2, 3 and 5 in one group with this point on the
      // second series give 5.
      for(int i = 0; i < model.size; ++i) {
         ChartSeries series = model.seriesAt(i);
         if (series.groupIndex == this.owner.groupIndex && series.isStackable() == this.owner.isStackable()) {
            sum += series.pointAt(this.index).getValue();
         }

         if (series == this.owner) {
            break;
         }
      }

      // Only when model.locked is set is the sum divided by the group total: 5 of a total of 10
      // gives 0.5.
      if (!model.locked) {
         return sum;
      }

      double total = this.owner.sumGroupValue(this.index);
      // A total of 0 gives 0 instead of a division by zero.
      return total == 0.0D ? 0.0D : sum / total;
   }

   /**
    * Points off a time axis are never plotted; with includeEmpty false only points holding a number
    * are.
    */
   boolean isPlottable(boolean numeric, boolean includeEmpty) {
      if (!this.owner.owner.getFirstGroupAxis().isItemShown(this.index)) {
         return false;
      }

      FormatSample sample = this.getSample(0);
      // With includeEmpty true even a null sample is plotted. With numeric false any non-null
      // sample counts.
      return includeEmpty || (sample != null && (!numeric || sample.isNumber()));
   }

   public CellStyle getValueStyle() {
      FormatSample sample = this.getSample(0);
      return sample == null ? null : sample.getFormat();
   }

   public CellStyle getCategoryStyle() {
      FormatSample sample = this.owner.getStyleSet().getSeriesAt(this.index);
      return sample == null ? null : sample.getFormat();
   }

   /**
    * The category name of the point, empty when the source has none.
    */
   public ResettableCharBuffer getName(ResettableCharBuffer buffer) {
      FormatSample sample = this.owner.getStyleSet().getSeriesAt(this.index);
      // A failed write clears the buffer, so no part of a name remains.
      if (sample == null || !sample.writeTo(buffer, this.owner.getChartFormat().getGroup())) {
         buffer.clear();
      }

      return buffer;
   }

   public String getName() {
      // The chart's scratch buffer is shared, so the name is taken as a String before another call
      // reuses it.
      return this.getName(this.owner.getChartFormat().getScratchBuffer()).toString();
   }

   /**
    * The value as the label shows it: in the label's number format, or the sample's own one while
    * the label is linked to the source.
    */
   public ResettableCharBuffer getValue(ResettableCharBuffer buffer) {
      return this.label.formatSample(this.getSample(0), buffer);
   }

   public boolean isAutoFormat() {
      return this.markers.isDefault(false);
   }

   public FormatSource getFormat() {
      return this.markers;
   }

   public Format toFormat() {
      SeriesFormat format = new SeriesFormat(this.owner.getChartFormat());
      this.markers.applyTo(format);
      this.fillFormat.exportTo(format);
      this.label.exportTo(format);
      format.indexes2Values();
      return format;
   }

   public void setFormat(Format format) throws F1Exception {
      SeriesFormat seriesFormat = (SeriesFormat)format;
      seriesFormat.values2Indexes();
      this.markers.applyFillTo(seriesFormat);
      this.fillFormat.importFrom(seriesFormat);
      this.label.importFrom(seriesFormat);
      // The change is announced only after the marker, fill and label have all taken the format.
      this.owner.getChartFormat().fireDataPointChanged(1536, this.owner.getSeriesIndex(), this.index);
   }

   public int getIndex() {
      return this.index;
   }

   /**
    * The point's position, the colour index used when colours vary by point.
    */
   public int getIndexA() {
      return this.index;
   }

   public int getIndexB() {
      return this.owner.getSeriesIndex();
   }

   public DataLabel getDataLabel() {
      return this.label;
   }

   public Object getDataRef() {
      return this.label;
   }

   public Format getNumberFormat() {
      return this.label.getFormat();
   }

   public void setNumberFormat(Format format) throws F1Exception {
      this.label.applyFormat(format);
   }

   public int getMarkerStyle() {
      return this.fillFormat.getShape(this.owner.getSeriesIndex());
   }

   public int getMarkerSize() {
      return this.fillFormat.size;
   }

   public DataPointStyle getPointStyle() {
      return this.fillFormat;
   }

   public short getType() {
      return this.chartType;
   }

   public boolean hasShadow() {
      return this.markers.fillShadow;
   }

   public void setShadow(boolean shadow) {
      // Only a real change marks the series. Shadow marks it for repainting; invertNegative below
      // marks its layout.
      if (this.markers.fillShadow != shadow) {
         this.markers.fillShadow = shadow;
         this.owner.setRenderDirty(false);
      }
   }

   public boolean isInvertNegative() {
      return this.highlighted;
   }

   public void setInvertNegative(boolean invert) {
      if (this.highlighted != invert) {
         this.highlighted = invert;
         this.owner.setLayoutDirty(false);
      }
   }

   /**
    * A negative value drawn inverted.
    */
   public boolean isReversed() {
      return this.highlighted && this.getValue() < 0.0D;
   }

   public ResettableCharBuffer getLabelText(ResettableCharBuffer buffer) {
      return this.label.adjustBuffer(buffer);
   }

   public ResettableCharBuffer getLegendText(ResettableCharBuffer buffer) {
      return this.getName(buffer);
   }
}
