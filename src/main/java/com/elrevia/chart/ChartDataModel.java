/*
 * Holds a chart's series and axis groups and forwards every effective change to the owner
 * document. The list itself (items) stores ChartSeries by series index. seriesList holds the same
 * objects in display order, groupList holds CountedElement groups, and axisGroup is a separate
 * primary group. Setters store a value only when it differs, then call notifyChange; layout
 * requests add bit 0x800 to the mask. resetModel restores defaults with one group. updateStructure
 * then sizes the series to the owner layout and binds the label sources.
 */
package com.elrevia.chart;

import com.elrevia.paint.CellValue;
import com.elrevia.paint.ColorState;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.DoubleList;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;

public class ChartDataModel extends ObjArrayList implements ChartTitle {

   public BaseFormat fillFormat;
   public ValueFormatFlags valueFormat;

   public ChartSeriesGroup axisGroup;
   public ModelBorderFormat labelFormat, markerFormat, lineFormat, trendFormat;
   public ChartDataProxy xFormat, yFormat;

   DefaultChartDocument owner;
   /**
    * Entry i is the series shown at display position i. setSeriesCount grows it together with
    * items.
    */
   ObjArrayList seriesList;
   ObjArrayList groupList;

   /**
    * Written by setRowsInverted and read by isAutoRange.
    */
   boolean autoRange;
   /**
    * Written by setDirtyFlag; canRender accepts it in place of visibleSeries.
    */
   boolean locked;
   /**
    * Written by setAutoUpdate.
    */
   boolean visibleSeries;
   /**
    * Written by setSmoothing and read by isDirty; ChartSeriesGroup and ChartSeriesOptions branch
    * on it.
    */
   boolean dirty;
   /**
    * Written by setLegendHidden and read by isEnabled.
    */
   boolean enabled;
   int radius;
   int seriesMax;
   private int lineWidth;
   private int groupCount;
   private int variant;
   int redrawFlags;

   ChartDataModel(DefaultChartDocument owner) {
      this.owner = owner;
      this.valueFormat = new ValueFormatFlags();
      this.fillFormat = new BaseFormat(owner);
      this.xFormat = new ChartDataProxy(this);
      this.yFormat = new ChartDataProxy(this);
      this.labelFormat = new ModelBorderFormat(this);
      this.markerFormat = new ModelBorderFormat(this);
      this.lineFormat = new ModelBorderFormat(this);
      this.trendFormat = new ModelBorderFormat(this);
      this.axisGroup = new ChartSeriesGroup(this);
      this.groupList = new ObjArrayList();
      this.seriesList = new ObjArrayList();
   }

   /**
    * Touches only odd-indexed series (1, 3, 5, …), setting chartType to 2 when stepped and to 1
    * otherwise; even-indexed series keep their type.
    */
   void updateGroups(boolean stepped) {
      int def = stepped ? 2 : 1;
      for (int i = 0; i < size; i++) {
         if ((i & 1) != 0) {
            getOrCreateSeries(i).chartType = (short) def;
         }
      }
   }

   /**
    * super.copy copies the series list first; the nested formats and scalar settings follow.
    */
   public void copy(Obj source, CopyInfo i) throws F1Exception {
      super.copy(source, i);
      ChartDataModel g = (ChartDataModel) source;
      axisGroup.copy(g.axisGroup, i);
      groupList.copy(g.groupList, i);
      labelFormat.copyFrom(g.labelFormat);
      markerFormat.copyFrom(g.markerFormat);
      lineFormat.copyFrom(g.lineFormat);
      trendFormat.copyFrom(g.trendFormat);
      xFormat.copyFrom(g.xFormat);
      yFormat.copyFrom(g.yFormat);
      fillFormat.copyFrom(g.fillFormat);
      valueFormat.copyFrom(g.valueFormat);
      locked = g.locked;
      visibleSeries = g.visibleSeries;
      enabled = g.enabled;
      autoRange = g.autoRange;
      dirty = g.dirty;
      radius = g.radius;
      seriesMax = g.seriesMax;
      redrawFlags = g.redrawFlags;
      groupCount = g.groupCount;
      variant = g.variant;
      lineWidth = g.lineWidth;
      // seriesList cannot take the source's references. Each display slot gets this model's series
      // whose index matches the source's series at that slot. For example, a source order of 2, 0,
      // 1 yields this model's series 2, 0, 1.
      seriesList.resize(size, true);
      for (int a = 0; a < size; a++) { //map to this model's own series
         seriesList.items[a] = getOrCreateSeries(g.seriesAt(a).getSeriesIndex());
      }
   }

   /**
    * Each new series is reset before use; setSeriesCount relies on this for every slot it adds.
    */
   public ChartSeries createSeries(int index) {
      ChartSeries s = new ChartSeries(this, index);
      s.resetState();
      return s;
   }

   public CountedElement createGroup() {
      CountedElement g = new CountedElement(this);
      g.resetBorder();
      return g;
   }

   /**
    * Drops null slots and renumbers the rest so each series' index equals its position. The i--
    * re-examines the slot that shifted down. For example, [A, null, B] becomes [A, B], with B's
    * index set to 1.
    */
   public void removeEmptySeries() {
      for (int i = 0; i < size; i++) {
         ChartSeries s = getOrCreateSeries(i);
         if (s == null) {
            removeRange(i--, 1);
         } else {
            s.setSeriesIndex(i);
         }
      }
   }

   /**
    * Needs locked or visibleSeries set, and the owner's grid to be visible as well.
    */
   public boolean canRender() {
      return (locked || visibleSeries) && owner.isGridVisible();
   }

   void refreshAll() {
      axisGroup.dispose();
      for (int g = 0; g < groupList.size; g++) {
         getGroupSafe(g).dispose();
      }
      for (int i = 0; i < size; i++) {
         getOrCreateSeries(i).clearLabelCaches();
      }
   }

   /**
    * Lists, for each display position, the index of the series shown there; setIndexes takes the
    * same form. Every display slot below size must hold a series, because seriesAt returns null
    * past seriesList.
    */
   public int[] getIndexes() {
      int[] ind = new int[size];
      for (int i = 0; i < size; i++) {
         ind[i] = seriesAt(i).getSeriesIndex();
      }
      return ind;
   }

   public FormatSource getXValues() {
      return fillFormat;
   }

   public int getRowCount() {
      return seriesMax;
   }

   public int getFormatCount() {
      return redrawFlags;
   }

   public ChartFormat getFormat() {
      return labelFormat;
   }

   ChartLayout getOwnerChart() {
      return owner.getLayout();
   }

   public int getCategoryNames() {
      return variant;
   }

   public FormatSource getYValues() {
      return yFormat;
   }

   public ChartFormat getSeriesFormat() {
      return lineFormat;
   }

   public int getValueCount() {
      return lineWidth;
   }

   /**
    * Builds a SeriesFormat from the fill format and takes the label type of series 0's first point
    * when one exists. Key 500 is marked defined only if no series varies it across its points and
    * every adjacent pair of series shares lineFormat.labelType. For example, two series with label
    * types 1 and 2 leave it undefined.
    */
   public Format toFormat() {
      SeriesFormat f = new SeriesFormat(owner);
      fillFormat.applyTo(f);
      if (size > 0 && getOrCreateSeries(0).getPointCount() > 0) {
         f.storeDataLabelType(getOrCreateSeries(0).pointAt(0).label.labelType);
      }
      //determine based on the series settings

      boolean state = true;
      for (int i = 0; i < size; i++) {
         ChartSeries s = getOrCreateSeries(i);
         if (s.differsAcrossPoints((short) 500)) {
            state = false;
            break;
         } else if (i > 0) { //multiple series; compare
            if (s.lineFormat.labelType != getOrCreateSeries(i - 1).lineFormat.labelType) {
               state = false;
               break;
            }
         }
      }
      f.markDefined((short) 500, state);
      f.indexes2Values();
      return f;
   }

   public ChartFormat getDataFormat() {
      return markerFormat;
   }

   public ValueFormatFlags getLabelFormat() {
      return valueFormat;
   }

   public Series getSeries(int i) {
      return seriesAt(i);
   }

   /**
    * Lookup by display position; returns null past seriesList and never creates a series.
    */
   public ChartSeries seriesAt(int index) {
      return (ChartSeries) (index >= seriesList.size ? null : seriesList.items[index]);
   }

   public Series getRawSeries(int i) {
      return getOrCreateSeries(i);
   }

   /**
    * Grows the series list to i + 1 through setSeriesCount, so index 5 on a 3-series model creates
    * series 3, 4 and 5. Below size it returns the stored slot, which can be null after addSeries
    * has left gaps.
    */
   public ChartSeries getOrCreateSeries(int i) {
      if (i >= size) {
         setSeriesCount(i + 1);
      }
      return (ChartSeries) (i >= size ? null : items[i]);
   }

   /**
    * Scans in index order and returns the first series whose name equals the argument; a null
    * argument matches nothing and yields null.
    */
   public Series findByName(String name) {
      for (int i = 0; i < size; i++) {
         ChartSeries s = getOrCreateSeries(i);
         if (s.getName().equals(name)) {
            return s;
         }
      }
      return null;
   }

   public int getSeriesTotal() {

      return size;
   }

   public ChartFormat getMarkerFormat() {
      return trendFormat;
   }

   public String[] getSeriesNameArray() {
      String[] ln = new String[size];
      for (int i = 0; i < size; i++) {
         ln[i] = getOrCreateSeries(i).getName();
      }
      return ln;
   }

   public int getSeriesLength() {
      return groupCount;
   }

   /**
    * Sums the trend line counts of all series.
    */
   public int countPoints() {
      int c = 0;
      for (int i = size; i-- > 0;) {
         c += getOrCreateSeries(i).getTrendLineCount();
      }
      return c;
   }

   /**
    * Starts from 0, so the result is never negative. The flag only selects which forecast amount
    * each trend line entry reports.
    */
   double getTotalExtreme(boolean max) {
      double val = 0;
      for (int i = size; i-- > 0;) {
         ChartSeries s = getOrCreateSeries(i);
         for (int b = 0, total = s.getTrendLineCount(); b < total; b++) {
            val = Math.max(val, s.getPointEntry(b).getForecastAmount(max));
         }
      }
      return val;
   }

   public FormatSource getRangeValues() {
      return xFormat;
   }

   /**
    * Returns 0 while the owner's title is hidden. ChartSeriesOptions adds this to the series total
    * for custom legends.
    */
   public int getPointTotal() {
      return owner.isTitleVisible() ? countPoints() : 0;
   }

   public Axis getGroup() {
      return axisGroup;
   }

   ElementProperties getFirstGroupAxis() {
      return axisGroup.state;
   }

   public int getRadius() {
      return radius;
   }

   /**
    * Folds each series' own extremeValue together with the first coefficient list (dt[0]) under
    * key 0x14 of each trend line entry. If v never leaves its start value, for example when there
    * are no series, the result is 0.
    */
   double getExtremeValue(boolean min) {
      double v = min ? Double.MAX_VALUE : -Double.MAX_VALUE;
      for (int i = 0; i < size; i++) {
         ChartSeries s = getOrCreateSeries(i);
         double d = s.extremeValue(min);
         v = min ? Math.min(d, v) : Math.max(d, v);
         for (int p = 0, total = s.getTrendLineCount(); p < total; p++) {
            DoubleList[] dt = s.getPointEntry(p).getCoefficients(0x14);
            if (dt != null) {
               DoubleList dtC = dt[0];
               for (int y = 0, max = dtC.getSize(); y < max; y++) {
                  d = dtC.get(y);
                  v = min ? Math.min(d, v) : Math.max(d, v);
               }
            }
         }
      }
      return (v == Double.MAX_VALUE || v == -Double.MAX_VALUE) ? 0 : v;
   }

   public Axis getAxisAt(int i) {
      return getGroupSafe(i);
   }

   public int getAxisCount() {
      return groupList.size;
   }

   /**
    * Returns null past the end of groupList.
    */
   public CountedElement getGroupSafe(int index) {
      return (CountedElement) (index >= groupList.size ? null : groupList.items[index]);
   }

   /**
    * Counts only series whose groupIndex equals axisIndex. It reads each point's plot value and
    * the second coefficient list (dt[1]). A group with no series gives 0.
    */
   double getSeriesExtreme(int axisIndex, boolean min) {
      double v = min ? Double.MAX_VALUE : -Double.MAX_VALUE;
      for (int i = 0; i < size; i++) {
         ChartSeries s = getOrCreateSeries(i);
         if (s.groupIndex == axisIndex) {
            for (int r = 0, pc = s.getPointCount(); r < pc; r++) {
               double d = s.pointAt(r).getPlotValue(true);
               v = min ? Math.min(d, v) : Math.max(d, v);
            }
            for (int p = 0, total = s.getTrendLineCount(); p < total; p++) {
               DoubleList[] dt = s.getPointEntry(p).getCoefficients(0x14);
               if (dt != null) {
                  DoubleList dtC = dt[1];
                  for (int y = 0, max = dtC.getSize(); y < max; y++) {
                     double d = dtC.get(y);
                     v = min ? Math.min(d, v) : Math.max(d, v);
                  }
               }
            }
         }
      }
      return (v == Double.MAX_VALUE || v == -Double.MAX_VALUE) ? 0 : v;
   }

    /**
     * The start value Double.MIN_VALUE is the smallest positive double. Size values that are all
     * zero or negative therefore give 0, so the result is never negative.
     */
    double getMaxValue()
    {
        double v = Double.MIN_VALUE;
        for (int i = 0; i < size; i++) {
            ChartSeries s = getOrCreateSeries(i);
            for (int r = 0, pc = s.getPointCount(); r < pc; r++) {
                v = Math.max(s.pointAt(r).getSizeValue(), v);
            }
        }
        if (v == Double.MIN_VALUE) {
            v = 0;
        }
        return v;
    }

   /**
    * Restores the defaults: radius 100, redrawFlags 100, variant 50 and enabled true, with every
    * other scalar at zero or false. It empties both series lists, leaves exactly one fresh group
    * in groupList and resets every nested format. It sends no change notification.
    */
   void resetModel() {
      groupCount = 0;
      radius = 100;
      seriesMax = 0;
      redrawFlags = 100;
      variant = 50;
      lineWidth = 0;
      enabled = true;
      autoRange = false;
      dirty = false;
      visibleSeries = false;
      locked = false;

      clear();
      seriesList.clear();
      axisGroup.resetBorder();
      groupList.resize(1, true);
      groupList.items[0] = createGroup();
      fillFormat.reset(true);
      valueFormat.reset();
      labelFormat.resetBorder();
      markerFormat.resetBorder();
      lineFormat.resetBorder();
      trendFormat.resetBorder();
      xFormat.reset(false);
      yFormat.reset(false);
   }

   /**
    * Every change notification passes through here. For example, requestRedraw(true) sends 3 |
    * 0x800 = 0x803.
    */
   void notifyChange(int mask, boolean layout) {
      if (layout) {
         mask |= 0x800;
      }
      owner.fireChartChanged(mask);
   }

   void requestRedraw(boolean layout) {
      notifyChange(3, layout);
   }

   void requestRedrawFormat(boolean layout) {
      notifyChange(1536, layout);
   }

   /**
    * True when no series has a point.
    */
   boolean isEmptyData() {
      for (int i = 0; i < size; i++) {
         if (getOrCreateSeries(i).getPointCount() > 0) {
            return false;
         }
      }
      return true;
   }

   public boolean isReadOnly() {
      return false;
   }

   /**
    * The pattern, foreground, type and color values checked here are the ones applyDefaultFormat
    * writes for the same owner validity. The fill must also be non-empty and the border not solid.
    * Change both methods together.
    */
   boolean isDefaultFormat() {
      CellValue fs = fillFormat.paintFormat;
      ColorState cs = fillFormat.shapeFormat;
      if (owner.isValid()) {
         return !(fs.getPattern() != 1 || fs.getForeground() != 22
                 || fs.getBackground() != 0 || fs.isEmpty() || cs.getType() != 1
                 || cs.getColor() != 23 || cs.getWeight() != 0
                 || cs.isSolid());
      }
      return !(fs.getPattern() != 0 || fs.getForeground() != 1
              || fs.getBackground() != 0 || fs.isEmpty() || cs.getType() != 0xFF
              || cs.getColor() != 0 || cs.getWeight() != 0 || cs.isSolid());
   }

   public boolean isAutoRange() {
      return autoRange;
   }

   public boolean isVisibleSeries() {
      return visibleSeries;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean isLocked() {
      return locked;
   }

   public boolean isDirty() {
      return dirty;
   }

   /**
    * False only when the owner's chart type is 4. ChartSeriesGroup.isAuto and
    * ChartSeriesOptions.isStacked branch on it.
    */
   public boolean isLinked() {
      return !(owner.getChartType() == 4);

   }

   void requestLayout() {
      owner.fireChartChanged(1);
   }

   /**
    * Writes the formats directly without notifying; the values must stay in step with
    * isDefaultFormat.
    */
   void applyDefaultFormat() {
      if (owner.isValid()) {
         fillFormat.paintFormat.set(1, 22, 0, false);
         fillFormat.shapeFormat.set(1, 23, 0, false);
      } else { //as default
         fillFormat.paintFormat.set(0, 1, 0, false);
         fillFormat.shapeFormat.set(255, 0, 0, false);
      }
   }

   /**
    * Before a legacy (Excel 5/97) file's plot records are read, the plot area takes the default
    * format for the chart type; the frame records that follow replace it.
    */
   public void prepareLegacyPlot() {
      applyDefaultFormat();
   }

   /**
    * data[i] is the series index to show at display position i, and the first size entries are
    * read. An index at or past size grows the model through getOrCreateSeries. A redraw with
    * layout is sent only if some slot actually changed.
    */
   public void setIndexes(int[] data) throws Throwable {
      boolean changed = false;
      //this does not change the number of series, only their display order
      for (int i = 0; i < size; i++) {
         ChartSeries s = getOrCreateSeries(data[i]);
         if ((i >= seriesList.size ? null : seriesList.items[i]) != s) {
            seriesList.items[i] = s;
            changed = true;
         }
      }
      if (changed) {
         requestRedrawFormat(true);
      }
   }

   /**
    * This and the setters that follow store a value only when it differs and then notify; an equal
    * value sends nothing.
    */
   public void setRowCount(int rows) {
      if (seriesMax != rows) {
         seriesMax = rows;
         requestRedraw(false);
      }
   }

   public void setRedrawFlags(int flags) {
      if (redrawFlags != flags) {
         redrawFlags = flags;
         requestRedraw(false);
      }
   }

   public void setVariant(int flags) {
      if (variant != flags) {
         variant = flags;
         requestRedraw(false);
      }
   }

   /**
    * Clamps to 0..80 before comparing, so -5 stores 0 and 120 stores 80. If the clamped value
    * equals the current one, nothing is sent.
    */
   public void setLineWidth(int w) {
      if (w < 0) {
         w = 0;
      } else if (w > 80) {
         w = 80;
      }
      if (lineWidth != w) {
         lineWidth = w;
         requestRedraw(false);
      }
   }

   /**
    * Refreshes the layout of axisGroup and of every group, then resets the label styles of each
    * series.
    */
   void refreshFormats() {
      axisGroup.refreshLayout();
      for (int i = 0; i < groupList.size; i++) {
         getGroupSafe(i).refreshLayout();
      }
      for (int i = 0; i < size; i++) {
         getOrCreateSeries(i).resetLabelStyles();
      }
   }

   /**
    * values2Indexes must run before the format is read. The format then goes to
    * fillFormat.applyFillTo and to every series' writeFillFormat, followed by a redraw
    * notification without layout.
    */
   public void applyFormat(Format f) throws F1Exception {
      SeriesFormat sf = (SeriesFormat) f;
      sf.values2Indexes();
      fillFormat.applyFillTo(sf);
      writeFormat(sf);
      requestRedrawFormat(false);
   }

   /**
    * Hands the format to every series' writeLineFormat, from the last series down.
    */
   void applyFormatTo(SeriesFormat f) {
      for (int i = size; i-- > 0;) {
         getOrCreateSeries(i).writeLineFormat(f);
      }
   }

   public void setRowsInverted(boolean setting) {
      if (autoRange != setting) {
         autoRange = setting;
         requestRedraw(true);
      }
   }

   /**
    * Grows seriesList as needed so any index can be written; items is not grown here.
    */
   public void setGroupSeries(ChartSeries s, int index) {
      if (index >= seriesList.size) {
         seriesList.resize(index + 1, true);
      }
      seriesList.items[index] = s;
   }

   /**
    * refreshGroups runs before the notification so the groups are re-initialised first.
    */
   public void setAutoUpdate(boolean set) {
      if (visibleSeries != set) {
         visibleSeries = set;
         refreshGroups();
         requestRedrawFormat(true);
      }
   }

   public void setLegendHidden(boolean b) {
      if (enabled != b) {
         enabled = b;
         requestRedraw(false);
      }
   }

   /**
    * Past the end, it grows the list and places s at index, leaving any skipped slots null. A null
    * slot is filled directly. An occupied slot sends s to the end instead, so adding at 1 to [A,
    * B] gives [A, B, s].
    */
   public void addSeries(ChartSeries s, int index) {
      if (index >= size) {
         resize(index + 1, true);
         items[index] = s;
      } else if (getOrCreateSeries(index) == null) {
         items[index] = s;
      } else {
         addSeries(s, size);
      }
   }

   /**
    * Passes the format to every series' setFormat, from the last series down; the first series'
    * failure stops the rest.
    */
   void readFormat(SeriesFormat f) throws F1Exception {
      for (int i = size; i-- > 0;) {
         getOrCreateSeries(i).setFormat(f);
      }
   }

   void writeFormat(SeriesFormat f) {
      for (int i = size; i-- > 0;) {
         getOrCreateSeries(i).writeFillFormat(f);
      }
   }

   /**
    * Resets axisGroup's style kind first, then lets each series apply the group type.
    */
   void clearFormats() {
      axisGroup.resetGroupType();
      for (int i = size; i-- > 0;) {
         getOrCreateSeries(i).applyGroupType();
      }
   }

   /**
    * The order matters. The series count first follows the owner layout, then each series loads
    * its style. The first group's state is initialised here only for a non-default style, because
    * refreshGroups covers the default case when the owner is valid. Last, every group's label
    * helper binds its source so CategoryLabel text can resolve.
    */
   void updateStructure() {
      setSeriesCount(getOwnerChart().getSeriesCount());
      for (int i = size; i-- > 0;) {
         getOrCreateSeries(i).loadFromStyle();
      }
      if (!axisGroup.isDefaultStyle()) {
         getFirstGroupAxis().init();
      }
      refreshGroups();
      axisGroup.layoutHelper.bindSource();
      for (int i = 0, total = getAxisCount(); i < total; i++) {
         getGroupSafe(i).layoutHelper.bindSource();
      }
   }

   /**
    * Does nothing while the owner is not valid.
    */
   void refreshGroups() {
      if (owner.isValid()) {
         for (int i = 0, total = getAxisCount(); i < total; i++) {
            getGroupSafe(i).state.init();
         }
         if (axisGroup.isDefaultStyle()) {
            getFirstGroupAxis().init();
         }
      }
   }

   /**
    * Only slots from the old size upward get new series. Each new slot in items and in seriesList
    * receives the same fresh series, so new series appear in index order; going from 2 to 4
    * creates series 2 and 3.
    */
   public void setSeriesCount(int count) {
      int tot = size;
      if (tot != count) {
         resize(count, true);
         seriesList.resize(count, true);
         ChartSeries s;
         for (int i = tot; i < count; i++) {
            s = createSeries(i);
            items[i] = s;
            seriesList.items[i] = s;
         }
      }
   }

   public void setDirtyFlag(boolean b) {
      if (locked != b) {
         locked = b;
         refreshGroups();
         requestRedrawFormat(true);
      }
   }

   public void setSeriesLimit(int v) {
      if (groupCount != v) {
         groupCount = v;
         requestRedraw(false);
      }
   }

   public void setSmoothing(boolean b) {
      if (dirty != b) {
         dirty = b;
         requestRedrawFormat(false);
      }
   }

   public void setRadius(int v) {
      if (radius != v) {
         radius = v;
         requestRedraw(false);
      }
   }

   /**
    * Resizes groupList, not the series.
    */
   public void resizeSeries(int newCount, boolean copyTemplate, boolean preserve) {
      int tot = groupList.size;
      if (tot != newCount) {
         if (newCount < tot) { //series of removed groups fall back to the first group
            for (int i = 0, total = size; i < total; i++) {
               ChartSeries s = getOrCreateSeries(i);
               if (s.groupIndex >= newCount) {
                  s.groupIndex = 0;
               }
            }
         }
         // templ is read before the resize. With copyTemplate it must exist, which resetModel
         // ensures by always leaving one group.
         ChartElement templ = getGroupSafe(0);
         groupList.resize(newCount, true);

         for (int i = tot; i < newCount; i++) {
            ChartElement g = createGroup();

            // Every new group except index 1 copies group 0's bindings and sizes; group 1 stays
            // fresh.
            if (copyTemplate && i != 1) {
               g.xBinding.copyFrom(templ.xBinding);
               g.widthSpec.copyFrom(templ.widthSpec);
               g.yBinding.copyFrom(templ.yBinding);
               g.heightSpec.copyFrom(templ.heightSpec);
            }
            groupList.items[i] = g;
         }
         refreshGroups();
         // The group change is signalled only when preserve is set.
         if (preserve) {
            requestRedraw(true);
         }
      }
   }
}
