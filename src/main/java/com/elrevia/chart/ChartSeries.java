/*
 * Represents one chart data series as a list of DataPoint items, plus three series-wide formats
 * and a separate points list of TrendLine2 entries. Points are created on demand: pointAt and
 * ensurePointCount grow the list with initialised points, so reading past the end adds points.
 * Setters store the new state and push it into each point where the point keeps a matching format.
 * They then report the change to the document through setFlag, with layout or render bits and an
 * optional propagate bit. getValueLists fills the document's reusable value lists from the
 * plottable points.
 */
package com.elrevia.chart;

import com.elrevia.util.CopyInfo;
import com.elrevia.util.DoubleList;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.RefCounted;
import com.elrevia.util.ResettableCharBuffer;

public class ChartSeries extends ObjArrayList implements Series {
   /**
    * Series-wide formats; setFormat writes each one and the matching format of every point.
    */
   public BaseFormat markers;
   public DataLabelFormat lineFormat;
   public DataPointStyle fillFormat;
   /**
    * Model holding every series; its size is the series count, and seriesAt reaches sibling
    * series.
    */
   ChartDataModel owner;
   /**
    * Trend line entries, capped at 255 by addTrendLine.
    */
   ObjArrayList points;
   /**
    * Axis group; sumGroupValue adds up series with equal groupIndex.
    */
   int groupIndex;
   private int seriesIndex;
   /**
    * Plot type, tied to the document's type by applyGroupType.
    */
   short chartType;
   boolean highlighted;
   /**
    * Backs the draw-bars-as-lines setting.
    */
   private boolean hidden;
   private boolean smooth;
   /**
    * Name source loaded from the layout; while null the name is empty.
    */
   private FormatSample dataFilter;

   /**
    * owner must be set first, because the markers format is built from getChartFormat, which reads
    * owner.owner.
    */
   ChartSeries(ChartDataModel owner, int seriesIndex) {
      this.owner = owner;
      this.seriesIndex = seriesIndex;
      this.markers = new BaseFormat(this.getChartFormat());
      this.lineFormat = new DataLabelFormat(this);
      this.points = new ObjArrayList();
      this.fillFormat = new DataPointStyle();
   }

   /**
    * Once 255 trend lines exist, adding throws F1Exception code 1.
    */
   public int addTrendLine() throws F1Exception {
      if(this.getTrendLineCount() >= 255) {
         throw new F1Exception((short)1);
      } else {
         return this.appendTrendLine();
      }
   }

   /**
    * Adds a reset entry without the limit check, marks render dirty with propagation and returns
    * the new last index, e.g. 0 for the first.
    */
   public int appendTrendLine() {
      TrendLine2 entry = new TrendLine2(this);
      entry.resetDefaults();
      this.points.add(entry);
      this.points.shrink();
      this.setRenderDirty(true);
      return this.getTrendLineCount() - 1;
   }

   /**
    * Checks a position among the model's series, not among this series' points; setPlotOrder
    * relies on that.
    */
   public boolean isValidPointIndex(int index) {
      return index >= 0 && index < ((ObjArrayList)this.owner).size;
   }

   /**
    * Per-series types are accepted only in a document of type 5, and then only types 0 to 3.
    */
   public boolean supportsType(short type) {
      return this.getChartFormat().getChartType() == 5 && (type == 0 || type == 1 || type == 2 || type == 3);
   }

   /**
    * Returns true at the first point that differs from the one before it. Fewer than two points,
    * or any other mode, give false.
    */
   boolean differsAcrossPoints(short mode) {
      short previousType = 0;
      short previousStyle = 0;

      for(int i = 0; i < super.size; ++i) {
         DataLabelFormat label = this.pointAt(i).label;
         short type = label.labelType;
         short style = label.getLabelPlacement();
         if(i != 0) {
            // mode 500 compares type and style, mode 501 only the style
            switch(mode) {
            case 500:
               if(type != previousType) {
                  return true;
               }
            case 501:
               if(style != previousStyle) {
                  return true;
               }
            }
         }

         previousType = type;
         previousStyle = style;
      }

      return false;
   }

   /**
    * The copy is made in the document's series collection with index 0; copy then takes the
    * source's index.
    */
   public Obj clone(CopyInfo info) throws F1Exception {
      ChartSeries copy = new ChartSeries(((CopyContext)info).document.seriesCollection, 0);
      copy.copy(this, info);
      return copy;
   }

   /**
    * The sink is set before the inherited copy runs, so it is in place while points and trend
    * lines are copied.
    */
   public void copy(Obj source, CopyInfo info) throws F1Exception {
      ChartSeries other = (ChartSeries)source;
      ((CopyContext)info).sink = this;
      super.copy(source, info);
      this.points.copy(other.points, info);
      this.lineFormat.copyFrom(other.lineFormat);
      this.markers.copyFrom(other.markers);
      this.fillFormat.copyFrom(other.fillFormat);
      this.groupIndex = other.groupIndex;
      this.seriesIndex = other.seriesIndex;
      this.chartType = other.chartType;
      this.hidden = other.hidden;
      this.highlighted = other.highlighted;
      this.smooth = other.smooth;
   }

   public DataPoint createPoint(int index) {
      DataPoint point = new DataPoint(this, index);
      point.init();
      return point;
   }

   /**
    * Writes each visible point's X value, from the last index down.
    */
   private void fillPointCounts(ObjArrayList visible, DoubleList values) {
      int count = visible.size;
      values.setSize(count, false);

      for(int i = count; i-- > 0; values.setValue(i, ((DataPoint)(i >= visible.size ? null : visible.items[i])).getXValue())) {
         ;
      }

   }

   /**
    * raw writes stored values; otherwise getPlotValue(true).
    */
   private void fillPointOffsets(ObjArrayList visible, DoubleList values, boolean raw) {
      int count = visible.size;
      values.setSize(count, false);
      if(raw) {
         int i = count;

         while(i-- > 0) {
            values.setValue(i, ((DataPoint)(i >= visible.size ? null : visible.items[i])).getValue());
         }
      } else {
         int i = count;

         while(i-- > 0) {
            values.setValue(i, ((DataPoint)(i >= visible.size ? null : visible.items[i])).getPlotValue(true));
         }
      }

   }

   /**
    * Each delta is totals.get(i) minus the point's plot value. When the owner cannot render,
    * every delta is instead the group scale's raw maximum.
    */
   private void fillPointDeltas(ObjArrayList visible, DoubleList totals, DoubleList deltas) {
      int count = visible.size;
      deltas.setSize(count, false);
      if(this.owner.canRender()) {
         boolean percent = this.owner.locked;
         int i = count;

         while(i-- > 0) {
            DataPoint point = (DataPoint)(i >= visible.size ? null : visible.items[i]);
            double value = point.getPlotValue(false);
            if(percent) {
               // In percent mode the value becomes a share of its group: 20 over a group sum of 80
               // gives 0.25. A group sum of 0 gives 0, as in DataPoint.getPlotValue.
               double total = this.sumGroupValue(this.indexOf(point));
               value = total == 0.0D ? 0.0D : value / total;
            }

            // totals is arrays[1], which getValueLists has just filled with getPlotValue(true), so
            // this subtracts getPlotValue(false) from it.
            deltas.setValue(i, totals.get(i) - value);
         }

      } else {
         double base = this.getGroupScale().getDefaultValue();
         int i = count;

         while(i-- > 0) {
            deltas.setValue(i, base);
         }

      }
   }

   /**
    * Scales each size value by the model maximum, e.g. 30 over 60 gives 0.5.
    */
   private void fillNormalizedValues(ObjArrayList visible, DoubleList values) {
      int count = visible.size;
      double maxValue = this.owner.getMaxValue();
      values.setSize(count, false);
      int i = count;

      while(i-- > 0) {
         values.setValue(i, ((DataPoint)(i >= visible.size ? null : visible.items[i])).getSizeValue() / maxValue);
      }

   }

   void clearLabelCaches() {
      this.lineFormat.clearCache();

      for(int i = 0; i < super.size; ++i) {
         this.pointAt(i).label.clearCache();
      }

   }

   /**
    * Adds the value at pointIndex across every series in the model with this groupIndex, this one
    * included, e.g. 20 + 60 = 80 for two series in group 0. pointAt grows a shorter series to
    * reach the index, so the sum can add points to other series.
    */
   public double sumGroupValue(int pointIndex) {
      double sum = 0.0D;
      int i = ((ObjArrayList)this.owner).size;

      while(i-- > 0) {
         ChartSeries series = this.owner.seriesAt(i);
         if(this.groupIndex == series.groupIndex) {
            sum += series.pointAt(pointIndex).getValue();
         }
      }

      return sum;
   }

   /**
    * Sum of this series' own point values; 0 when there are none.
    */
   public double getTotalValue() {
      double sum = 0.0D;
      int i = super.size;

      while(i-- > 0) {
         sum += this.pointAt(i).getValue();
      }

      return sum;
   }

   public FormatSource getFormat() {
      return this.markers;
   }

   DefaultChartDocument getChartFormat() {
      return this.owner.owner;
   }

   public DataLabel getDataLabel() {
      return this.lineFormat;
   }

   public ChartGroup getDataPoint(int index) {
      return this.pointAt(index);
   }

   public int getPointCount() {
      return super.size;
   }

   /**
    * Grows the series to index + 1 points when needed, so reading past the end adds points rather
    * than returning null.
    */
   public DataPoint pointAt(int index) {
      if(index >= super.size) {
         this.ensurePointCount(index + 1);
      }

      return (DataPoint)(index >= super.size ? null : super.items[index]);
   }

   public String[] getCategoryNames() {
      String[] names = new String[super.size];

      for(int i = 0; i < super.size; ++i) {
         names[i] = this.pointAt(i).getName();
      }

      return names;
   }

   ChartLayout getStyleSet() {
      return this.getChartFormat().getLayout();
   }

   public int getPatternIndex() {
      return ChartTables.getColorIndex(this.getSeriesIndex());
   }

   /**
    * Builds a format from the three series formats, then turns its indexes into values; setFormat
    * does the reverse conversion before writing.
    */
   public Format toFormat() {
      SeriesFormat format = new SeriesFormat(this.getChartFormat());
      this.markers.applyTo(format);
      this.fillFormat.exportTo(format);
      this.lineFormat.exportTo(format);
      format.indexes2Values();
      return format;
   }

   public int getSeriesIndex() {
      return this.seriesIndex;
   }

   /**
    * Renders the data filter into the document's scratch buffer and returns it as a String; empty
    * when there is no filter.
    */
   public String getName() {
      return this.filterSelection(this.getChartFormat().getScratchBuffer()).toString();
   }

   public int getPlotOrder() {
      return this.owner.seriesList.indexOf(this);
   }

   /**
    * Fills the document's legend-entry lists. In a valid document, [0] gets X values and [1] plot
    * values. [2] then gets normalized sizes while the document is busy, or otherwise deltas from
    * [1] for line-like types. An invalid document gets only raw values in [1]. [1] must be filled
    * before fillPointDeltas reads it.
    */
   public DoubleList[] getValueLists() {
      DefaultChartDocument document = this.getChartFormat();
      ObjArrayList visible = this.getValues();
      DoubleList[] arrays = document.getLegendEntries();
      if(document.isValid()) {
         this.fillPointCounts(visible, arrays[0]);
         this.fillPointOffsets(visible, arrays[1], false);
         if(document.isBusy()) {
            this.fillNormalizedValues(visible, arrays[2]);
         } else if(this.isLineLike()) {
            this.fillPointDeltas(visible, arrays[1], arrays[2]);
         }
      } else {
         this.fillPointOffsets(visible, arrays[1], true);
      }

      return arrays;
   }

   /**
    * Empties the document's aux list and refills it with plottable points; empty points are kept
    * only for types that do not stack.
    */
   public RefCounted getValues() {
      boolean includeEmpty = !this.isStackable();
      RefCounted visible = this.getChartFormat().getAuxList();
      visible.resize(0, false);

      for(int i = 0; i < super.size; ++i) {
         DataPoint point = this.pointAt(i);
         if(point.isPlottable(true, includeEmpty)) {
            visible.add(point);
         }
      }

      return visible;
   }

   public short getType() {
      return this.chartType;
   }

   public TrendLine getTrendLine(int index) {
      return this.getPointEntry(index);
   }

   public int getTrendLineCount() {
      return this.points.size;
   }

   /**
    * null for an index past the last entry.
    */
   public TrendLine2 getPointEntry(int index) {
      ObjArrayList entries = this.points;
      return (TrendLine2)(index >= entries.size ? null : entries.items[index]);
   }

   /**
    * Gives the trend line count only while the document title is visible, else 0.
    */
   public int getVisiblePointCount() {
      return this.getChartFormat().isTitleVisible()?this.getTrendLineCount():0;
   }

   /**
    * Smallest or largest X value; an empty series gives Double.MAX_VALUE or -Double.MAX_VALUE,
    * which any real value beats.
    */
   double extremeValue(boolean minimum) {
      double result = minimum?Double.MAX_VALUE:-Double.MAX_VALUE;

      for(int i = 0; i < super.size; ++i) {
         double value = this.pointAt(i).getXValue();
         if(minimum) {
            result = Math.min(value, result);
         } else {
            result = Math.max(value, result);
         }
      }

      return result;
   }

   CountedElement getGroupRecord() {
      return this.owner.getGroupSafe(this.groupIndex);
   }

   public int getAxisGroup() {
      return this.groupIndex;
   }

   /**
    * Scale settings of this series' axis group; refreshGroup re-inits it.
    */
   ElementProperties getGroupScale() {
      return this.getGroupRecord().state;
   }

   /**
    * Restores defaults and drops every trend line, then reapplies the document's chart type to the
    * series and its points.
    */
   void resetState() {
      this.groupIndex = 0;
      this.hidden = false;
      this.highlighted = false;
      this.points.resize(0, true);
      this.fillFormat.resetDefaults(this.seriesIndex);
      this.markers.reset(false);
      this.lineFormat.resetLabel();
      this.applyGroupType();
   }

   /**
    * True only when all three formats are default, the label type is 0 and neither flag is set.
    */
   public boolean isDefault() {
      return this.markers.isDefault(false) && this.fillFormat.isDefault(this.seriesIndex) && this.lineFormat.labelType == 0 && !this.hidden && !this.highlighted;
   }

   void resetLabelStyles() {
      this.lineFormat.getTextFormat().reset();

      for(int i = 0; i < super.size; ++i) {
         this.pointAt(i).label.getTextFormat().reset();
      }

   }

   /**
    * Indexes are resolved before the writes, and each write also reaches every point; render dirty
    * is set without propagation.
    */
   public void setFormat(Format format) throws F1Exception {
      SeriesFormat seriesFormat = (SeriesFormat)format;
      seriesFormat.values2Indexes();
      this.writeFormat(seriesFormat);
      this.writeLineFormat(seriesFormat);
      this.writeFillFormat(seriesFormat);
      this.setRenderDirty(false);
   }

   void setSeriesIndex(int seriesIndex) {
      this.seriesIndex = seriesIndex;
   }

   /**
    * Copies the flag to every point too, then marks layout dirty.
    */
   public void setInvertNegative(boolean highlighted) {
      this.highlighted = highlighted;

      for(int i = super.size; i-- > 0; this.pointAt(i).highlighted = highlighted) {
         ;
      }

      this.setLayoutDirty(false);
   }

   /**
    * Imports into fillFormat of the series and of each point.
    */
   public void writeLineFormat(SeriesFormat format) {
      this.fillFormat.importFrom(format);

      for(int i = super.size; i-- > 0; this.pointAt(i).fillFormat.importFrom(format)) {
         ;
      }

   }

   /**
    * order is a position among the model's series; out of range throws F1Exception code 2. The
    * series is removed, then a one-slot gap is opened at order and filled with it. Moving the
    * first of three series to 2 thus places it last.
    */
   public void setPlotOrder(int order) throws F1Exception {
      if(!this.isValidPointIndex(order)) {
         throw new F1Exception((short)2);
      } else {
         if(this.getPlotOrder() != order) {
            this.owner.seriesList.remove(this);
            this.owner.seriesList.insertGap(order, 1);
            ((ObjArrayList)this.owner.seriesList).items[order] = this;
            this.owner.seriesList.shrink();
            this.setRenderDirty(true);
         }

      }
   }

   /**
    * Unsupported types are ignored without error.
    */
   public void setType(short type) {
      if(this.supportsType(type)) {
         if(this.chartType != type) {
            this.chartType = type;
            this.setRenderDirty(true);
         }

      }
   }

   /**
    * Imports into the label format of the series and of each point.
    */
   void writeFillFormat(SeriesFormat format) {
      this.lineFormat.importFrom(format);

      for(int i = super.size; i-- > 0; this.pointAt(i).label.importFrom(format)) {
         ;
      }

   }

   /**
    * A group index at or beyond the model's axis count calls resizeSeries with groupIndex + 1;
    * otherwise the existing groups are refreshed. Layout dirty is propagated.
    */
   public void setAxisGroup(int groupIndex) {
      if(this.groupIndex != groupIndex) {
         this.groupIndex = groupIndex;
         if(groupIndex >= this.owner.getAxisCount()) {
            this.owner.resizeSeries(groupIndex + 1, true, false);
         } else {
            this.owner.refreshGroups();
         }

         this.setLayoutDirty(true);
      }

   }

   /**
    * In a type-5 document the series keeps types 0 to 3 and falls back to 0 otherwise. Any other
    * document type is forced onto the series. Every point then reapplies its own type.
    */
   void applyGroupType() {
      short documentType = this.getChartFormat().getChartType();
      if(documentType == 5) {
         boolean allowed = this.chartType == 0 || this.chartType == 1 || this.chartType == 2 || this.chartType == 3;
         allowed = allowed || 0 != 0;
         if(!allowed) {
            this.chartType = 0;
         }
      } else {
         this.chartType = documentType;
      }

      int i = super.size;

      while(i-- > 0) {
         this.pointAt(i).applyGroupType();
      }

   }

   /**
    * Re-inits this group's scale first, then the first group's axis.
    */
   void refreshGroup() {
      this.getGroupScale().init();
      this.owner.getFirstGroupAxis().init();
   }

   /**
    * Takes the data filter and point count for seriesIndex from the layout, which can grow or
    * shrink the series, then has every point load its own style.
    */
   void loadFromStyle() {
      ChartLayout layout = this.getStyleSet();
      this.dataFilter = layout.getSeriesValues(this.seriesIndex);
      this.ensurePointCount(layout.getSeriesSize(this.seriesIndex));

      for(int i = super.size; i-- > 0; this.pointAt(i).loadFromStyle()) {
         ;
      }

   }

   /**
    * Types 0, 2, 3 and 4; getValueLists gives them deltas.
    */
   boolean isLineLike() {
      return this.chartType == 2 || this.chartType == 3 || this.chartType == 4 || this.chartType == 0;
   }

   /**
    * Types 2 and 3; getValues leaves their empty points out.
    */
   boolean isStackable() {
      return this.chartType == 2 || this.chartType == 3;
   }

   /**
    * Clears the buffer when there is no filter or writeTo returns false, so no earlier text is
    * left in it.
    */
   public ResettableCharBuffer filterSelection(ResettableCharBuffer buffer) {
      boolean filled = this.dataFilter != null && this.dataFilter.writeTo(buffer, this.getChartFormat().getGroup());
      if(!filled) {
         buffer.clear();
      }

      return buffer;
   }

   /**
    * index must fall within the trend lines, else F1Exception code 2. When the model has no points
    * left the document caches are cleared, and group scales are then re-initialised.
    */
   public void removeTrendLine(int index) throws F1Exception {
      if(index >= 0 && index < this.getTrendLineCount()) {
         this.points.removeRange(index, 1);
         this.points.shrink();
         if(this.owner.countPoints() == 0) {
            this.getChartFormat().clearCaches();
         }

         this.refreshGroup();
         this.setRenderDirty(true);
      } else {
         throw new F1Exception((short)2);
      }
   }

   /**
    * Calls applyFillTo with the format on the series markers and on each point's markers.
    */
   void writeFormat(SeriesFormat format) {
      this.markers.applyFillTo(format);

      for(int i = super.size; i-- > 0; this.pointAt(i).markers.applyFillTo(format)) {
         ;
      }

   }

   /**
    * Stored in hidden; layout dirty without propagation.
    */
   public void setDrawBarsAsLines(boolean hidden) {
      if(this.hidden != hidden) {
         this.hidden = hidden;
         this.setLayoutDirty(false);
      }

   }

   /**
    * Resizes to exactly count. Slots from the old size up get fresh initialised points carrying
    * their index; a smaller count creates nothing.
    */
   public void ensurePointCount(int count) {
      int oldCount = super.size;
      if(oldCount != count) {
         this.resize(count, true);

         for(int i = oldCount; i < count; ++i) {
            DataPoint point = this.createPoint(i);
            super.items[i] = point;
         }

      }
   }

   /**
    * propagate adds bit 2048 before the document is told which series changed.
    */
   void setFlag(int flags, boolean propagate) {
      if(propagate) {
         flags |= 2048;
      }

      this.getChartFormat().fireSeriesChanged(flags, this.seriesIndex);
   }

   /**
    * setLayoutDirty and setRenderDirty differ only in the flag bits they send.
    */
   void setLayoutDirty(boolean propagate) {
      this.setFlag(48, propagate);
   }

   void setRenderDirty(boolean propagate) {
      this.setFlag(1536, propagate);
   }

   public boolean isDrawBarsAsLines() {
      return this.hidden;
   }

   public int getDataPointCount() {
      return super.size;
   }

   /**
    * The chart-wide pie explosion, in percent of the radius.
    */
   public double getExplosion() {
      return (double)this.owner.getValueCount();
   }

   public Format getNumberFormat() {
      return this.lineFormat.getFormat();
   }

   public void setNumberFormat(Format format) throws F1Exception {
      this.lineFormat.applyFormat(format);
   }

   public int getMarkerStyle() {
      return this.fillFormat.getShape(this.seriesIndex);
   }

   /**
    * indexed is cleared along with storing the explicit shape.
    */
   public void setMarkerStyle(int style) {
      this.fillFormat.shape = (short)style;
      this.fillFormat.indexed = false;
      this.setRenderDirty(false);
   }

   public int getMarkerSize() {
      return this.fillFormat.size;
   }

   public int getLineWidth() {
      return this.markers.shapeFormat.getWeight();
   }

   public boolean isSmooth() {
      return this.smooth;
   }

   public void setSmooth(boolean smooth) {
      if(this.smooth != smooth) {
         this.smooth = smooth;
         this.setRenderDirty(false);
      }
   }

   public boolean hasShadow() {
      return this.markers.fillShadow;
   }

   public void setShadow(boolean shadow) {
      if(this.markers.fillShadow != shadow) {
         this.markers.fillShadow = shadow;
         this.setRenderDirty(false);
      }
   }

   public boolean isVaryColors() {
      return this.owner.isEnabled();
   }

   public ResettableCharBuffer getLegendText(ResettableCharBuffer buffer) {
      return this.filterSelection(buffer);
   }

   /**
    * Only types 0 and 4.
    */
   public boolean isVisibleType() {
      return this.chartType == 0 || this.chartType == 4;
   }

   public boolean isInvertNegative() {
      return this.highlighted;
   }
}
