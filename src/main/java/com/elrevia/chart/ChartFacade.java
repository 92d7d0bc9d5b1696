/*
 * Adapts a ChartModel2 document to the ChartModel interface: each call reads or writes one
 * property of the document's title, legend, style, layout, data set or the document itself. It
 * holds the document lock from getLock() until a finally block releases it. Overloads without
 * indexes act on the part the ChartController's HoverTracker has selected, checked by type code in
 * axis(), series(), chartGroup(), dataLabel() and trendLine() (code 35 on mismatch). Indexed
 * overloads resolve parts through axisAt(), dataPointAt(), trendLineAt() or inline bounds checks
 * (code 2). The document and a lazily built controller are the only state, and refresh() precedes
 * title, legend and style access.
 */
package com.elrevia.chart;

import com.grid.mvc.Command;
import com.quavivan.ui.WizardView;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;

public class ChartFacade extends Obj implements ChartModel {
  /**
   * Assigned only in the constructor and never null afterwards, because a null argument is
   * replaced by a new DefaultChartDocument; getLock() and releaseLock() delegate to it, so it also
   * supplies the only lock the facade uses.
   */
  private ChartModel2 document;
  /**
   * Null until the two-argument constructor or the first getChartView() call fills it; its
   * HoverTracker is what every selection-based overload consults.
   */
  private ChartController view;

  /**
   * A null argument makes the facade create and own a DefaultChartDocument. The ChartInitializer
   * data source is set before setEnabled(true), which reads its formats.
   */
  public ChartFacade(ChartModel2 chartModel2) {
    this.document = chartModel2;

    // A document passed in by the caller is used as given and is not enabled here; initChart()
    // enables such a document and also makes it read-only.
    if (this.document == null) {
      this.document = new DefaultChartDocument();
      this.document.setLayout(new ChartInitializer());
      // getLock() already works at this point because it goes through this.document, which was
      // assigned just above.
      getLock();

      try {
        this.document.setEnabled(true);
      } finally {
        releaseLock();
      }
    }
  }

  public ChartFacade(ChartModel2 chartModel2, WizardView chartHost) {
    // Chains to the one-argument constructor first so the controller is built on the final
    // document, including the default one created for a null argument.
    this(chartModel2);
    // Building the controller here with the host means getChartView() returns it instead of
    // creating one with a null host.
    this.view = new ChartController(this.document, chartHost);
  }

  @Override
  public void addChartListener(ChartListener listener) {
    getLock();

    try {
      // The listener is registered with the document itself; the facade keeps no listener list,
      // and removeChartListener() undoes the registration through the same document.
      this.document.addChartListener(listener);
    } finally {
      releaseLock();
    }
  }

  @Override
  public int addTrendLine() throws F1Exception {
    getLock();

    try {
      // Adds to the series currently selected in the tracker; with any other selection series()
      // throws code 35 before anything is added, and the int returned is whatever the series' own
      // addTrendLine() reports.
      return series().addTrendLine();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int addTrendLine(int seriesIndex) throws F1Exception {
    getLock();

    try {
      // The index is checked in two steps, negative first and then against getSeriesTotal() after
      // a refresh; with 3 series, index 2 reaches the series while index 3 or -1 falls through to
      // code 2.
      if (seriesIndex >= 0) {
        refresh();
        if (seriesIndex < this.document.getTitle().getSeriesTotal()) {
          refresh();
          return this.document.getTitle().getSeries(seriesIndex).addTrendLine();
        }
      }

      // Reached for both a negative and a too-large index; the finally block still releases the
      // lock as the exception leaves.
      throw new F1Exception((short) 2);
    } finally {
      releaseLock();
    }
  }

  /**
   * Treats the current selection as an axis: the tracker must report type 5, otherwise code 35 is
   * thrown, which keeps a selection mismatch apart from code 2 used for bad indexes. After the
   * check the tracker's value is cast to Axis. It takes no lock and does not refresh, and it is
   * only called from inside locked methods.
   */
  private Axis axis() throws F1Exception {
    HoverTracker hoverTracker = getChartView().getTracker();

    if (hoverTracker.getType() != 5) {
      throw new F1Exception((short) 35);
    }

    return (Axis)hoverTracker.getValue();
  }

  /**
   * Two tracker types, 12 and 10, are both accepted as a data label; every other type gives code
   * 35.
   */
  private DataLabel dataLabel() throws F1Exception {
    HoverTracker hoverTracker = getChartView().getTracker();

    if (hoverTracker.getType() != 12 && hoverTracker.getType() != 10) {
      throw new F1Exception((short) 35);
    } else {
      return (DataLabel)hoverTracker.getValue();
    }
  }

  /**
   * Accepts only tracker type 11 and returns its value as a ChartGroup, the same type
   * dataPointAt() returns, so selected and indexed data points are handled through one API.
   */
  private ChartGroup chartGroup() throws F1Exception {
    HoverTracker hoverTracker = getChartView().getTracker();

    if (hoverTracker.getType() != 11) {
      throw new F1Exception((short) 35);
    } else {
      return (ChartGroup)hoverTracker.getValue();
    }
  }

  /**
   * Accepts only tracker type 9; series-scoped no-index overloads such as addTrendLine(),
   * getTrendLineCount() and setSeriesType(short) all fail with code 35 through here when something
   * else is selected.
   */
  private Series series() throws F1Exception {
    HoverTracker hoverTracker = getChartView().getTracker();

    if (hoverTracker.getType() != 9) {
      throw new F1Exception((short) 35);
    } else {
      return (Series)hoverTracker.getValue();
    }
  }

  /**
   * Accepts only tracker type 19; every no-index trend-line getter and setter resolves its target
   * through this check.
   */
  private TrendLine trendLine() throws F1Exception {
    HoverTracker hoverTracker = getChartView().getTracker();

    if (hoverTracker.getType() != 19) {
      throw new F1Exception((short) 35);
    } else {
      return (TrendLine)hoverTracker.getValue();
    }
  }

  @Override
  public Format createFormat() {
    getLock();

    Format format;
    try {
      // The format is fetched while the lock is held and returned after release; the facade adds
      // nothing to what the document's getDefaultFormat() produces.
      format = this.document.getDefaultFormat();
    } finally {
      releaseLock();
    }

    return format;
  }

  @Override
  public Command createUndoableEdit(String string) throws F1Exception {
    getLock();

    Command edit;
    try {
      // The string is used as a name for the document's findByName(), and the command found is
      // returned unchanged; no edit object is built in the facade.
      edit = this.document.findByName(string);
    } finally {
      releaseLock();
    }

    return edit;
  }

  @Override
  public void createUserDefinedFormat(String string, String string1) throws F1Exception {
    getLock();

    try {
      // Both strings go to the layout's addFormat() in the order received, string first and
      // string1 second.
      this.document.getLayout().addFormat(string, string1);
    } finally {
      releaseLock();
    }
  }

  @Override
  public void deleteUserDefinedFormat(int integer) throws F1Exception {
    getLock();

    try {
      // The integer goes straight to the layout's removeFormat(); unlike the range-checked setters
      // further down, the facade makes no check of its own, so any F1Exception comes from the
      // layout.
      this.document.getLayout().removeFormat(integer);
    } finally {
      releaseLock();
    }
  }

  @Override
  public void endCustomDefinedFormatSession() {
    getLock();

    try {
      // The Custom* methods pass true and the UserDefined* methods pass false to the same layout
      // calls (startSession, endSession, getCount, getName, getDescription, applyDocument), so the
      // boolean is the only thing that differs between the two families.
      this.document.getLayout().endSession(true);
    } finally {
      releaseLock();
    }
  }

  @Override
  public void endUserDefinedFormatSession() {
    getLock();

    try {
      // Mirrors startUserDefinedFormatSession(), which passes the same false flag to
      // startSession().
      this.document.getLayout().endSession(false);
    } finally {
      releaseLock();
    }
  }

  @Override
  public int[] getAllSeriesDisplayOrder() {
    getLock();

    int[] ints;
    try {
      // Refresh runs before the title's index array is read; setAllSeriesDisplayOrder() writes the
      // same array through setIndexes().
      this.refresh();
      ints = this.document.getTitle().getIndexes();
    } finally {
      this.releaseLock();
    }

    return ints;
  }

  /**
   * Resolves an axis by type and position without consulting the selection. Type 0 has exactly one
   * axis, reached only as index 0 and taken from the title's getGroup(); type 1 accepts 0 up to
   * getAxisCount() - 1; anything else falls to code 2. It takes no lock, so each caller calls it
   * inside its own locked try block.
   */
  private Axis axisAt(short axisType, int axisIndex ) throws F1Exception {
    this.refresh();
    ChartTitle chartTitle = this.document.getTitle();
    switch( axisType ) {
    case 0:
        // With type 0, a call like axisAt(0, 1) skips the return and breaks out to the code 2
        // throw.
        if( axisIndex == 0 ) {
          return chartTitle.getGroup();
        }
      break;
    case 1:
        // With 2 axes, axisAt(1, 1) returns the second axis from getAxisAt(), while axisAt(1, 2)
        // and axisAt(1, -1) both fail the range test.
        if( axisIndex >= 0 && axisIndex < chartTitle.getAxisCount() ) {
          return chartTitle.getAxisAt( axisIndex );
        }
      break;
    default:
      break;
    }
    // Shared failure point for a bad index of either type and for any other type value, so callers
    // cannot tell these cases apart by code.
    throw new F1Exception((short) 2);
  }

  @Override
  public Format getAxisFormat(short axisType, int axisIndex) throws F1Exception {
    getLock();

    try {
        // The axis's own toFormat() supplies the result; setAxisFormat() writes back through
        // applyFormat() on the same axis.
        return axisAt( axisType, axisIndex ).toFormat();
    } finally {
        this.releaseLock();
    }
  }

  @Override
  public int getAxisLengthRatio() throws F1Exception {
      getLock();
      try {
          // The length ratio comes from the selected axis's getMinorUnit(), while
          // setAxisLengthRatio() writes it through setCount(); both overloads of each use the same
          // member.
          return axis().getMinorUnit();
      } finally {
          releaseLock();
      }
  }

  @Override
  public int getAxisLengthRatio( short axisType, int axisIndex ) throws F1Exception {
    getLock();

    try {
      // Indexed form: (1, 0) reads the first type-1 axis, (0, 0) the single type-0 axis from the
      // title's getGroup(), and anything out of range gives code 2 before any axis is read.
      return axisAt( axisType, axisIndex ).getMinorUnit();
    } finally {
      releaseLock();
    }
  }

  @Override
  public double getAxisScaleIntersection() throws F1Exception {
    getLock();
    try {
        // Scale settings of an axis live on its getTitleFormat() object; this and the other
        // getAxisScale* getters each read one field from it. Most matching setters write the same
        // object, but setAxisScaleType() writes setAxisType() on the axis itself.
        return axis().getTitleFormat().getNumericValue();
    } finally {
        releaseLock();
    }
  }

  @Override
  public double getAxisScaleIntersection( short axisType, int axisIndex) throws F1Exception {
    getLock();

    try {
      // The indexed form differs from the selection form only in how the axis is found: axisAt()
      // refreshes and bounds-checks, while axis() checks the tracker type and does not refresh.
      return axisAt( axisType, axisIndex ).getTitleFormat().getNumericValue();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int getAxisScaleMajorDivisions() throws F1Exception {
    getLock();
    try {
        // Major divisions are the title format's getMajorUnit(); setAxisScaleMajorDivisions()
        // writes setMajorUnit() on the same object.
        return axis().getTitleFormat().getMajorUnit();
    } finally {
        releaseLock();
    }
  }

  @Override
  public int getAxisScaleMajorDivisions( short axisType, int axisIndex ) throws F1Exception {
    getLock();

    try {
      return axisAt( axisType, axisIndex ).getTitleFormat().getMajorUnit();
    } finally {
      releaseLock();
    }
  }

  @Override
  public double getAxisScaleMaximum() throws F1Exception {
    getLock();
    try {
        // Maximum and minimum are read separately here but written together by
        // setAxisScaleValueRange() through one setRange(min, max) call.
        return axis().getTitleFormat().getMaximum();
    } finally {
        releaseLock();
    }
  }

  @Override
  public double getAxisScaleMaximum( short axisType, int axisIndex) throws F1Exception {
    getLock();

    try {
      return axisAt( axisType, axisIndex ).getTitleFormat().getMaximum();
    } finally {
      releaseLock();
    }
  }

  @Override
  public double getAxisScaleMinimum() throws F1Exception {
    getLock();
    try {
        return axis().getTitleFormat().getMinimum();
    } finally {
        releaseLock();
    }
  }

  @Override
  public double getAxisScaleMinimum( short axisType, int axisIndex) throws F1Exception {
    getLock();

    try {
      return axisAt( axisType, axisIndex ).getTitleFormat().getMinimum();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int getAxisScaleMinorDivisions() throws F1Exception {
    getLock();
    try {
        // Minor divisions read getMinorUnit() of the title format, not the axis's own
        // getMinorUnit() that getAxisLengthRatio() uses.
        return axis().getTitleFormat().getMinorUnit();
    } finally {
        releaseLock();
    }
  }

  @Override
  public int getAxisScaleMinorDivisions( short axisType, int axisIndex  ) throws F1Exception {
    getLock();

    try {
      return axisAt( axisType, axisIndex ).getTitleFormat().getMinorUnit();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int getAxisScaleTickFrequency() throws F1Exception {
    getLock();
    try {
        // Tick frequency maps to getTickInterval() on the title format, with setTickInterval() as
        // its setter.
        return axis().getTitleFormat().getTickInterval();
    } finally {
        releaseLock();
    }
  }

  @Override
  public int getAxisScaleTickFrequency( short axisType, int axisIndex  ) throws F1Exception {
    getLock();

    try {
      return axisAt( axisType, axisIndex ).getTitleFormat().getTickInterval();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int getAxisScaleTickLabelFrequency() throws F1Exception {
    getLock();
    try {
        // Tick-label frequency maps to getLabelInterval(), separate from the tick interval, with
        // setLabelInterval() as its setter.
        return axis().getTitleFormat().getLabelInterval();
    } finally {
        releaseLock();
    }
  }

  @Override
  public int getAxisScaleTickLabelFrequency( short axisType, int axisIndex  ) throws F1Exception {
    getLock();

    try {
      return axisAt( axisType, axisIndex ).getTitleFormat().getLabelInterval();
    } finally {
      releaseLock();
    }
  }

  @Override
  public short getAxisScaleType() throws F1Exception {
    getLock();
    try {
        // The scale type is read from the title format's getStyleKind(), while setAxisScaleType()
        // writes through the axis's setAxisType(); getAxisType() reads that axis member back.
        return axis().getTitleFormat().getStyleKind();
    } finally {
        releaseLock();
    }
  }

  @Override
  public short getAxisScaleType( short axisType, int axisIndex  ) throws F1Exception {
    getLock();

    try {
      return axisAt( axisType, axisIndex ).getTitleFormat().getStyleKind();
    } finally {
      releaseLock();
    }
  }

  @Override
  public short getAxisScaleUnit() throws F1Exception {
    getLock();
    try {
        // Unit and unit interval are read separately, from getUnitType() and getBaseUnit(), and
        // written together by setAxisScaleUnitAndInterval() through setBaseUnit(unit, interval).
        return axis().getTitleFormat().getUnitType();
    } finally {
        releaseLock();
    }
  }

  @Override
  public short getAxisScaleUnit( short axisType, int axisIndex  ) throws F1Exception {
    getLock();

    try {
      return axisAt( axisType, axisIndex ).getTitleFormat().getUnitType();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int getAxisScaleUnitInterval() throws F1Exception {
    getLock();
    try {
        // The interval is getBaseUnit() of the title format; no setter changes it on its own,
        // because setBaseUnit() always takes the unit as well.
        return axis().getTitleFormat().getBaseUnit();
    } finally {
        releaseLock();
    }
  }

  @Override
  public int getAxisScaleUnitInterval( short axisType, int axisIndex  ) throws F1Exception {
    getLock();

    try {
      return axisAt( axisType, axisIndex ).getTitleFormat().getBaseUnit();
    } finally {
      releaseLock();
    }
  }

  @Override
  public Format getAxisTitleFormat(short axisType, int axisIndex) throws F1Exception {
    getLock();

    Format format;
    try {
      // The axis title's format lives on the axis's getDataSource() object; setAxisTitleFormat()
      // applies to that same object.
      format = axisAt( axisType, axisIndex ).getDataSource().getFormat();
    } finally {
      releaseLock();
    }

    return format;
  }

  @Override
  public short getAxisType() throws F1Exception {
    getLock();
    try {
      // Only a selection-based form exists; the type is the axis's own getAxisType(), and a
      // non-axis selection gives code 35.
      return axis().getAxisType();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int getBarGapRatio() {
    getLock();

    int gapRatio;
    try {
      refresh();
      // After refresh the bar gap ratio is read from the title's getRowCount(); setBarGapRatio()
      // stores it with setRowCount() after checking -100 to 100.
      gapRatio = this.document.getTitle().getRowCount();
    } finally {
      releaseLock();
    }

    return gapRatio;
  }

  @Override
  public int getBarGapRatioBetweenCategories() {
    getLock();

    int gapRatio;
    try {
      this.refresh();
      // Read from the title's getFormatCount(); setBarGapRatioBetweenCategories() writes
      // setRedrawFlags() after checking 0 to 500.
      gapRatio = this.document.getTitle().getFormatCount();
    } finally {
      this.releaseLock();
    }

    return gapRatio;
  }

  @Override
  public int getBubbleSize() {
    getLock();

    int bubbleSize;
    try {
      refresh();
      // Read from the title's getRadius(); setBubbleSize() writes setRadius() after checking 0 to
      // 300.
      bubbleSize = this.document.getTitle().getRadius();
    } finally {
      this.releaseLock();
    }

    return bubbleSize;
  }

  @Override
  public Format getChartFormat() {
    getLock();

    try {
      // A document-level value, read without refresh(), unlike the title, legend and style reads.
      return document.getFormat();
    } finally {
      releaseLock();
    }
  }

  @Override
  public Format getChartTitleFormat() {
    getLock();

    try {
      this.refresh();
      // The chart title format comes from the document's style, read after refresh;
      // setChartTitleFormat() applies to the same style object.
      return this.document.getStyle().getFormat();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public short getChartType() {
    getLock();

    try {
      // The type is read from the document directly; setChartType() writes through
      // setSeriesVisible(type, true) after checking 0 to 9.
      return document.getChartType();
    } finally {
      releaseLock();
    }
  }

  @Override
  public ChartController getChartView() {
    // Takes no lock; the controller created here has no host, and later calls return the same one,
    // so all selection-based methods consult one controller.
    if (view == null) {
      view = new ChartController(document, null);
    }

    return view;
  }

  @Override
  public int getCustomDefinedFormatCount() {
    getLock();
    try {
      // The same getCount() serves getUserDefinedFormatCount(), which passes false instead of
      // true.
      return document.getLayout().getCount(true);
    } finally {
      releaseLock();
    }
  }

  @Override
  public String getCustomDefinedFormatDescription(int index ) throws F1Exception {
    getLock();

    try {
      // The index is passed unchecked; any F1Exception here can only come from the layout's
      // getDescription().
      return document.getLayout().getDescription( index, true );
    } finally {
      releaseLock();
    }
  }

  @Override
  public String getCustomDefinedFormatName(int index ) throws F1Exception {
    getLock();

    try {
      // Like the description, the name is looked up by the layout with the custom flag true and an
      // unchecked index.
      return document.getLayout().getName( index, true );
    } finally {
      releaseLock();
    }
  }

  @Override
  public Format getDataLabelFormat(int seriesIndex) throws F1Exception {
    getLock();

    try {
      // Series-level data label: a negative index is rejected before any refresh, and the upper
      // bound is checked against getSeriesTotal() after one.
      if (seriesIndex < 0) {
        throw new F1Exception((short) 2);
      }
      refresh();
      if (seriesIndex >= this.document.getTitle().getSeriesTotal()) {
        throw new F1Exception((short) 2);
      }
      refresh();
      Series series = document.getTitle().getSeries( seriesIndex );
      // This returns the label owned by the series; the two-index overload instead reaches the
      // label of a single data point through dataPointAt().
      return series.getDataLabel().getFormat();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public Format getDataLabelFormat(int seriesIndex, int pointIndex ) throws F1Exception {
    getLock();

    try {
        // dataPointAt() supplies both bounds checks; with 2 series of 5 points each, (1, 4)
        // returns the last point and (1, 5) throws code 2.
        ChartGroup point = dataPointAt( seriesIndex, pointIndex );
        return point.getDataLabel().getFormat();
    } finally {
      releaseLock();
    }
  }

  @Override
  public Format getDataLabelLinesFormat() {
    getLock();

    try {
      this.refresh();
      // Data label lines are the title's getFormat() object; its toFormat() gives this result,
      // isDataLabelLinesVisible() reads its isVisible(), and both setters write the same object.
      return this.document.getTitle().getFormat().toFormat();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public String getDataLabelText() throws F1Exception {
    getLock();
    try {
        // Works when the tracker's type is 12 or 10; any other selection gives code 35 from
        // dataLabel().
        return dataLabel().getLabelText();
    } finally {
      releaseLock();
    }
  }

  @Override
  public String getDataLabelText(int seriesIndex, int pointIndex ) throws F1Exception {
    getLock();
      try {
          ChartGroup point = dataPointAt( seriesIndex, pointIndex );
          return point.getDataLabel().getLabelText();
      } finally {
        releaseLock();
      }
  }

  /**
   * Resolves a data point by series and point index without the selection, refreshing before each
   * title access; every failed bound throws code 2 and no lock is taken here. Example: with one
   * series of 3 points, (0, 2) returns getDataPoint(2), (0, 3) fails the inner check and (1, 0)
   * fails the series check.
   */
  private ChartGroup dataPointAt( int seriesIndex, int pointIndex ) throws F1Exception {
    if ( seriesIndex >= 0 ) {
      refresh();

      if ( seriesIndex < document.getTitle().getSeriesTotal() ) {
        refresh();
        Series series = document.getTitle().getSeries( seriesIndex );

        if ( pointIndex >= 0 && pointIndex < series.getDataPointCount() ) {
          return series.getDataPoint( pointIndex );
        }

        // Inner failure for a point index out of range; a valid series with zero points rejects
        // every point index here.
        throw new F1Exception((short) 2);
      }
    }

    // Outer failure for a negative or too-large series index.
    throw new F1Exception((short) 2);
  }

  @Override
  public int getDataPointCount() throws F1Exception {
    getLock();
    try {
      // The refresh here precedes series(), which itself does not refresh.
      this.refresh();
      return this.series().getDataPointCount();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public int getDataPointCount(int seriesIndex) throws F1Exception {
    getLock();

    try {
        if (seriesIndex < 0) {
            throw new F1Exception((short) 2);
        }
        this.refresh();
        if (seriesIndex >= document.getTitle().getSeriesTotal()) {
            throw new F1Exception((short) 2);
        }

        this.refresh();

        // Same two-step series check as the other indexed series methods, then the count comes
        // straight from the series.
        return document.getTitle().getSeries( seriesIndex ).getDataPointCount();
    } finally {
        releaseLock();
    }
  }

  @Override
  public Format getDataPointFormat(int seriesIndex, int pointIndex
      ) throws F1Exception {
    getLock();

    try {
      ChartGroup point = dataPointAt(seriesIndex, pointIndex);
      // The data point's own toFormat() is the result; setDataPointFormat() writes back with
      // setFormat() on the same ChartGroup.
      return point.toFormat();
    } finally {
      releaseLock();
    }
  }

  @Override
  public String[] getDataPointNames(String seriesName) throws F1Exception {
    getLock();

    try {
        // The series is found by name through seriesNamed(), and the point names are that series'
        // getCategoryNames(); an unknown name gives code 2.
        return seriesNamed( seriesName ).getCategoryNames();
    } finally {
        releaseLock();
    }
  }

  @Override
  public ChartLayout getDataSource() {
    getLock();

    ChartLayout layout;
    try {
      // The layout is what the format-session and user-defined-format methods work on;
      // setDataSource() replaces it under the document group's lock instead of getLock().
      layout = document.getLayout();
    } finally {
      releaseLock();
    }

    return layout;
  }

  @Override
  public int getDoughnutPercent() {
    getLock();

    int percent;
    try {
      refresh();
      // The doughnut percent is read as an int from the title's getCategoryNames();
      // setDoughnutPercent() writes setVariant() after checking 10 to 90.
      percent = document.getTitle().getCategoryNames();
    } finally {
        releaseLock();
    }

    return percent;
  }

  @Override
  public Format getDownBarsFormat() {
    getLock();

    try {
        refresh();
        // Down bars use the title's getYValues() object and up bars its getRangeValues(); each
        // setter applies to the same object its getter reads.
        return document.getTitle().getYValues().getFormat();
    } finally {
        releaseLock();
    }
  }

  @Override
  public Format getDropLinesFormat() {
    getLock();
    try {
        refresh();
        // Drop lines are the title's getSeriesFormat(); this getter, isDropLinesVisible(),
        // setDropLinesFormat() and setDropLinesVisible() all use that object.
        return document.getTitle().getSeriesFormat().toFormat();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int getExplosion() {
    getLock();
    try {
      refresh();
      // Explosion is read from getValueCount() but written by setExplosion() through
      // setLineWidth() after checking 0 to 80.
      return document.getTitle().getValueCount();
    } finally {
      releaseLock();
    }
  }

  @Override
  public Format getHighLowLinesFormat() {
    getLock();
    try {
      refresh();
      // High-low lines are the title's getDataFormat() object, shared by the format and visibility
      // getters and setters.
      return document.getTitle().getDataFormat().toFormat();
    } finally {
      releaseLock();
    }
  }

  @Override
  public Format getLegendFormat() {
    getLock();
    try {
      refresh();
      // Legend reads refresh first, as title reads do; the legend object gives the format, names,
      // placement (getType) and visibility (isLinked).
      return document.getLegend().getFormat();
    } finally {
      releaseLock();
    }
  }

  @Override
  public String[] getLegendNames() {
    getLock();

    String[] names;
    try {
      refresh();
      // Names come from the legend's getSeriesNames(); this facade's getSeriesNames() reads the
      // title's getSeriesNameArray() instead.
      names = document.getLegend().getSeriesNames();
    } finally {
      releaseLock();
    }

    return names;
  }

  @Override
  public short getLegendPlacement() {
    getLock();

    try {
      refresh();
      // The placement is the legend's getType(); setLegendPlacement() accepts 0 to 4 before
      // writing setType().
      return document.getLegend().getType();
    } finally {
      releaseLock();
    }
  }

  @Override
  public void getLock() {
    // The facade's only lock is the document's; each getLock() call in this class is paired with
    // releaseLock() in a finally block, and the private helpers rely on their callers having taken
    // it.
    this.document.getLock();
  }

  @Override
  public Format getMajorGridFormat(short axisType, int axisIndex )
      throws F1Exception {
    getLock();

    Format format;
    try {
      // Major gridlines use the axis's getOwnerFormat(); minor gridlines use getTickFormat()
      // instead.
      format = axisAt( axisType, axisIndex ).getOwnerFormat().toFormat();
    } finally {
      releaseLock();
    }

    return format;
  }

  @Override
  public int getMajorTickLength() throws F1Exception {
    getLock();

    int length;
    try {
      // Major tick settings live on getLabelSettings(): its value is the length, its mode the
      // style and its unit the tick label position.
      length = axis().getLabelSettings().getValue();
    } finally {
      releaseLock();
    }

    return length;
  }

  @Override
  public int getMajorTickLength( short axisType, int axisIndex ) throws F1Exception {
    getLock();

    try {
      // Indexed form of the same label-settings value, with the axis found by axisAt().
      return axisAt( axisType, axisIndex ).getLabelSettings().getValue();
    } finally {
      releaseLock();
    }
  }

  @Override
  public short getMajorTickStyle() throws F1Exception {
    getLock();

    try {
      // Major tick style is the mode of the label settings; setMajorTickStyle() writes setMode()
      // on the same object.
      return axis().getLabelSettings().getMode();
    } finally {
      releaseLock();
    }
  }

  @Override
  public short getMajorTickStyle( short axisType, int axisIndex ) throws F1Exception {
    getLock();

    try {
      return axisAt( axisType, axisIndex ).getLabelSettings().getMode();
    } finally {
      releaseLock();
    }
  }

  @Override
  public Format getMinorGridFormat( short axisType, int axisIndex )
      throws F1Exception {
    getLock();

    Format format;
    try {
      // The minor grid format comes from the axis's getTickFormat(), the object
      // isMinorGridVisible() also reads.
      format = axisAt( axisType, axisIndex ).getTickFormat().toFormat();
    } finally {
      releaseLock();
    }

    return format;
  }

  @Override
  public int getMinorTickLength() throws F1Exception {
    getLock();

    int length;
    try {
      // Minor tick length and style come from getGridSettings(), the counterpart of the
      // getLabelSettings() object used for major ticks.
      length = axis().getGridSettings().getValue();
    } finally {
      releaseLock();
    }

    return length;
  }

  @Override
  public int getMinorTickLength( short axisType, int axisIndex ) throws F1Exception {
    getLock();

    try {
      return axisAt( axisType, axisIndex ).getGridSettings().getValue();
    } finally {
      releaseLock();
    }
  }

  @Override
  public short getMinorTickStyle() throws F1Exception {
    getLock();

    try {
      // Minor tick style is the grid settings' mode; both selection and indexed setters write
      // setMode() there.
      return axis().getGridSettings().getMode();
    } finally {
      releaseLock();
    }
  }

  @Override
  public short getMinorTickStyle( short axisType, int axisIndex ) throws F1Exception {
    getLock();

    try {
      return axisAt( axisType, axisIndex ).getGridSettings().getMode();
    } finally {
      releaseLock();
    }
  }

  @Override
  public Format getPlotFormat() {
    getLock();

    try {
      refresh();
      // The plot area format is the title's getXValues() object; setPlotFormat() applies to the
      // same one.
      return document.getTitle().getXValues().getFormat();
    } finally {
      releaseLock();
    }
  }

  @Override
  public double getPrintBottomMargin() {
    getLock();

    double margin;
    try {
      // Print settings live on the document's getDataSet() and are read and written without
      // refresh().
      margin = document.getDataSet().getBottomMargin();
    } finally {
      releaseLock();
    }

    return margin;
  }

  @Override
  public double getPrintLeftMargin() {
    getLock();

    double margin;
    try {
      // Each margin has its own getter on the data set; all four are doubles passed through
      // unchanged.
      margin = document.getDataSet().getLeftMargin();
    } finally {
        releaseLock();
    }

    return margin;
  }

  @Override
  public short getPrintPaperSize() {
    getLock();

    try {
      // The data set's paper size is narrowed by a (short) cast, so only its low 16 bits reach the
      // caller.
      return (short) document.getDataSet().getPaperSize();
    } finally {
      releaseLock();
    }
  }

  @Override
  public double getPrintRightMargin() {
    getLock();

    double margin;
    try {
      margin = document.getDataSet().getRightMargin();
    } finally {
      releaseLock();
    }

    return margin;
  }

  @Override
  public int getPrintScale() {
    getLock();

    int scale;
    try {
      // The scale comes back as stored; setPrintScale() only accepts 10 to 400.
      scale = document.getDataSet().getScale();
    } finally {
      releaseLock();
    }

    return scale;
  }

  @Override
  public double getPrintTopMargin() {
    getLock();

    double margin;
    try {
      margin = document.getDataSet().getTopMargin();
    } finally {
      releaseLock();
    }

    return margin;
  }

  @Override
  public Selection getSelection() {
    getLock();

    Selection selection;
    try {
      // A new Selection is built on each call and filled by readFrom(); setSelection() goes the
      // other way with applyTo() on the same tracker.
      selection = new Selection();
      selection.readFrom(this.getChartView().getTracker());
    } finally {
      releaseLock();
    }

    return selection;
  }

  @Override
  public Format getSelectionFormat() throws F1Exception {
    getLock();

    Format format;
    try {
      HoverTracker hoverTracker = getChartView().getTracker();

      // Tracker type 0 is refused with code 35; any other type supplies its format through the
      // tracker's getFormat(), so no per-type helper is needed here.
      if (hoverTracker.getType() == 0) {
        throw new F1Exception((short) 35);
      }

      format = hoverTracker.getFormat();
    } finally {
      releaseLock();
    }

    return format;
  }

  /**
   * Finds a series by name after a refresh; a null result from findByName() becomes code 2, the
   * same code as a bad series index. No lock is taken here.
   */
  private Series seriesNamed(String seriesName) throws F1Exception {
    refresh();
    Series series = document.getTitle().findByName( seriesName );
    if ( series == null ) {
        throw new F1Exception((short) 2);
    }
    return series;
  }

  @Override
  public int getSeriesCount() {
    getLock();

    int seriesCount;
    try {
      refresh();
      // Counted from the title's getSeriesTotal(), the same bound the indexed series methods check
      // against.
      seriesCount = document.getTitle().getSeriesTotal();
    } finally {
        releaseLock();
    }

    return seriesCount;
  }

  @Override
  public int getSeriesDisplayOrder() throws F1Exception {
    getLock();

    int displayOrder;
    try {
      // Display order is the series' getPlotOrder(); setSeriesDisplayOrder() writes
      // setPlotOrder(), while getAllSeriesDisplayOrder() reads the whole order at once from the
      // title.
      displayOrder = series().getPlotOrder();
    } finally {
      releaseLock();
    }

    return displayOrder;
  }

  @Override
  public int getSeriesDisplayOrder( int seriesIndex ) throws F1Exception {
    getLock();

    int displayOrder;
    try {
      if (seriesIndex < 0) {
        throw new F1Exception((short) 2);
      }
      refresh();
      if (seriesIndex >= document.getTitle().getSeriesTotal()) {
        throw new F1Exception((short) 2);
      }

      refresh();

      // Read only after both bounds checks pass, so a bad index never reaches getSeries().
      displayOrder = document.getTitle().getSeries( seriesIndex ).getPlotOrder();
    } finally {
      releaseLock();
    }

    return displayOrder;
  }

  @Override
  public Format getSeriesFormat( int seriesIndex ) throws F1Exception {
    getLock();

    Format format;
    try {
      if (seriesIndex < 0) {
          throw new F1Exception((short) 2);
      }
      refresh();
      if (seriesIndex >= document.getTitle().getSeriesTotal()) {
          throw new F1Exception((short) 2);
      }
      refresh();
      // The format is built by the series' toFormat(); setSeriesFormat() writes back through
      // setFormat().
      format = document.getTitle().getSeries(seriesIndex).toFormat();
    } finally {
      releaseLock();
    }

    return format;
  }


  @Override
  public int getSeriesIndex() throws F1Exception {
    getLock();

    try {
      // The selection may be a series, a data point or a trend line.
      try {
        // Each probe throws code 35 on a type mismatch; the first two are caught and ignored so
        // the next probe runs, and only the trend-line probe's exception reaches the caller.
        return this.series().getSeriesIndex();
      } catch (F1Exception notSeries) {
      }

      try {
        // For a selected data point the ChartGroup's getIndex() is returned.
        return this.chartGroup().getIndex();
      } catch (F1Exception notPoint) {
      }

      // A selected trend line reports the series it belongs to; a selection of any other kind
      // throws code 35 here.
      return this.trendLine().getSeriesIndex();
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public Format getSeriesLinesFormat() {
    getLock();

    try {
      refresh();
      // Series lines are the title's getMarkerFormat() object, shared by this getter,
      // isSeriesLinesVisible() and both setters.
      return document.getTitle().getMarkerFormat().toFormat();
    } finally {
      releaseLock();
    }
  }

  @Override
  public String getSeriesName(int seriesIndex) throws F1Exception {
    getLock();

    String name;
    try {
        if (seriesIndex < 0) {
            throw new F1Exception((short) 2);
        }
        refresh();
        if (seriesIndex >= document.getTitle().getSeriesTotal()) {
            throw new F1Exception((short) 2);
        }
        refresh();
        // The name is read from the series at that index; getSeriesNames() returns all names at
        // once from getSeriesNameArray().
        name = document.getTitle().getSeries( seriesIndex ).getName();
    } finally {
        releaseLock();
    }

    return name;
  }

  @Override
  public String[] getSeriesNames() {
    getLock();

    String[] names;
    try {
        refresh();
        names = document.getTitle().getSeriesNameArray();
    } finally {
        releaseLock();
    }

    return names;
  }

  @Override
  public short getSeriesType() throws F1Exception {
    getLock();

    try {
      try {
          // Type lookup falls back in order: series, then data point, then data label; the first
          // two failures are swallowed and a failed data-label lookup is what the caller sees.
          return series().getType();
      } catch (F1Exception ex) {
      }

      try {
          return chartGroup().getType();
      } catch (F1Exception ex) {
      }

      return dataLabel().getType();
    } finally {
      releaseLock();
    }
  }

  @Override
  public short getSeriesType( int seriesIndex ) throws F1Exception {
      getLock();

      short type;
      try {
          if (seriesIndex < 0) {
              throw new F1Exception((short) 2);
          }
          refresh();
          if (seriesIndex >= document.getTitle().getSeriesTotal()) {
              throw new F1Exception((short) 2);
          }
          refresh();
          // The indexed form reads only series types; it never falls back to points or labels as
          // the no-index form does.
          type = document.getTitle().getSeries( seriesIndex ).getType();
      } finally {
          releaseLock();
      }

      return type;
  }

  @Override
  public int getSeriesYAxisIndex() throws F1Exception {
    getLock();

    int yAxisIndex;
    try {
      // The y-axis index is the series' getAxisGroup(); both setters limit it to 0 to 99.
      yAxisIndex = series().getAxisGroup();
    } finally {
      releaseLock();
    }

    return yAxisIndex;
  }

  @Override
  public int getSeriesYAxisIndex( int seriesIndex ) throws F1Exception {
    getLock();

    int yAxisIndex;
    try {
        if (seriesIndex < 0) {
            throw new F1Exception((short) 2);
        }
        refresh();
        if (seriesIndex >= document.getTitle().getSeriesTotal()) {
            throw new F1Exception((short) 2);
        }
        refresh();
        yAxisIndex = document.getTitle().getSeries( seriesIndex ).getAxisGroup();
    } finally {
      releaseLock();
    }

    return yAxisIndex;
  }

  @Override
  public int getStartAngle() {
    getLock();

    int startAngle;
    try {
      refresh();
      // The start angle is read from the title's getSeriesLength(); setStartAngle() writes
      // setSeriesLimit() after checking 0 to 360.
      startAngle = document.getTitle().getSeriesLength();
    } finally {
      releaseLock();
    }

    return startAngle;
  }

  @Override
  public short getTickLabelPosition() throws F1Exception {
    getLock();

    try {
      // The tick label position is the unit of the axis's label settings, the object that also
      // holds major tick length and style.
      return axis().getLabelSettings().getUnit();
    } finally {
      releaseLock();
    }
  }

  @Override
  public short getTickLabelPosition( short axisType, int axisIndex ) throws F1Exception {
    getLock();

    try {
      return axisAt( axisType, axisIndex ).getLabelSettings().getUnit();
    } finally {
      releaseLock();
    }
  }

  /**
   * Mirrors dataPointAt() for trend lines: a two-step series check with a refresh before each
   * title access, then a trend-line index check against getTrendLineCount(); every failure is code
   * 2. Example: a series with 2 trend lines accepts 0 and 1, rejects 2, and a series with none
   * rejects every index.
   */
  private TrendLine trendLineAt( int seriesIndex, int trendLineIndex) throws F1Exception {
    if ( seriesIndex >= 0 ) {
        refresh();

        if ( seriesIndex < document.getTitle().getSeriesTotal() ) {
            refresh();
            Series series = document.getTitle().getSeries( seriesIndex );

            if ( trendLineIndex >= 0 && trendLineIndex < series.getTrendLineCount() ) {
                return series.getTrendLine( trendLineIndex );
            }

            throw new F1Exception((short) 2);
        }
    }

    throw new F1Exception((short) 2);
  }

  @Override
  public int getTrendLineCount() throws F1Exception {
    getLock();

    try {
      // Counts the trend lines of the selected series; a selected trend line or data point is not
      // accepted here and gives code 35.
      return series().getTrendLineCount();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int getTrendLineCount( int seriesIndex) throws F1Exception {
    getLock();

    int count;
    try {
      if (seriesIndex < 0) {
        throw new F1Exception((short) 2);
      }
      refresh();
      if (seriesIndex >= document.getTitle().getSeriesTotal()) {
        throw new F1Exception((short) 2);
      }

      refresh();

      Series series = document.getTitle().getSeries( seriesIndex );
      count = series.getTrendLineCount();
    } finally {
      releaseLock();
    }

    return count;
  }

  @Override
  public double getTrendLineForecastBackward() throws F1Exception {
    getLock();

    try {
      // Forecast values are read from the trend line itself, backward and forward separately, and
      // written through the matching setForecast* members.
      return trendLine().getForecastBackward();
    } finally {
      releaseLock();
    }
  }

  @Override
  public double getTrendLineForecastBackward( int seriesIndex, int trendLineIndex) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      // trendLineAt() does all bounds checks before the value is read.
      return trendLine.getForecastBackward();
    } finally {
      releaseLock();
    }
  }

  @Override
  public double getTrendLineForecastForward() throws F1Exception {
    getLock();

    try {
      return trendLine().getForecastForward();
    } finally {
      releaseLock();
    }
  }

  @Override
  public double getTrendLineForecastForward( int seriesIndex, int trendLineIndex) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      return trendLine.getForecastForward();
    } finally {
      releaseLock();
    }
  }

  @Override
  public Format getTrendLineFormat( int seriesIndex, int trendLineIndex) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      // Trend line formats are only reached by index: neither this getter nor setTrendLineFormat()
      // has a selection-based overload.
      return trendLine.toFormat();
    } finally {
      releaseLock();
    }
  }

  @Override
  public double getTrendLineIntercept() throws F1Exception {
    getLock();

    try {
      // The intercept value is returned whether or not one was set;
      // isTrendLineAutomaticIntercept() tells the two cases apart through isInterceptSet().
      return trendLine().getIntercept();
    } finally {
      releaseLock();
    }
  }

  @Override
  public double getTrendLineIntercept( int seriesIndex, int trendLineIndex) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      return trendLine.getIntercept();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int getTrendLineOrder() throws F1Exception {
    getLock();

    try {
      // Order and period are separate trend-line members, each with a matching setter that passes
      // the value on unchecked.
      return trendLine().getOrder();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int getTrendLineOrder(int seriesIndex, int trendLineIndex) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      return trendLine.getOrder();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int getTrendLinePeriod() throws F1Exception {
    getLock();

    try {
      return trendLine().getPeriod();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int getTrendLinePeriod( int seriesIndex, int trendLineIndex) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      return trendLine.getPeriod();
    } finally {
      releaseLock();
    }
  }

  @Override
  public String getTrendLineText() throws F1Exception {
    getLock();

    try {
      // The text is the trend line's getLabel(); setTrendLineText() passes text and the automatic
      // flag together to setLabel().
      return trendLine().getLabel();
    } finally {
      releaseLock();
    }
  }

  @Override
  public String getTrendLineText( int seriesIndex, int trendLineIndex) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      return trendLine.getLabel();
    } finally {
      releaseLock();
    }
  }

  @Override
  public short getTrendLineType() throws F1Exception {
    getLock();

    try {
      // The type is stored as the trend line's shape, read by getShape() and written by
      // setShape().
      return trendLine().getShape();
    } finally {
      releaseLock();
    }
  }

  @Override
  public short getTrendLineType( int seriesIndex, int trendLineIndex) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      return trendLine.getShape();
    } finally {
      releaseLock();
    }
  }

  @Override
  public Format getUpBarsFormat() {
    getLock();

    try {
      refresh();
      // Up bars use getRangeValues(); down bars use getYValues().
      return document.getTitle().getRangeValues().getFormat();
    } finally {
      releaseLock();
    }
  }

  @Override
  public int getUserDefinedFormatCount() {
    getLock();
    try {
      // Same layout call as getCustomDefinedFormatCount() but with false.
      return document.getLayout().getCount(false);
    } finally {
      releaseLock();
    }
  }

  @Override
  public String getUserDefinedFormatDescription(int index)
      throws F1Exception {
    getLock();

    try {
      // Description lookup with the user-defined flag false; the index is unchecked here.
      return document.getLayout().getDescription( index, false );
    } finally {
      releaseLock();
    }
  }

  @Override
  public String getUserDefinedFormatName( int index) throws F1Exception {
    getLock();

    try {
      return document.getLayout().getName( index, false );
    } finally {
      releaseLock();
    }
  }

  @Override
  public String[] getValueFormats( int valueFormat,
      BorderFormat borderFormat ) {
    getLock();

    String[] valueFormats;
    try {
      // Both arguments go straight to the document's getLabels(), which produces the array
      // returned.
      valueFormats = document.getLabels( valueFormat, borderFormat );
    } finally {
      releaseLock();
    }

    return valueFormats;
  }

  @Override
  public int getYAxisCount() {
    getLock();

    int count;
    try {
      refresh();
      // Counts axes from getAxisCount(), the same bound axisAt() uses for type 1; setYAxisCount()
      // accepts 1 to 100 and resizes through resizeSeries(count, true, true).
      count = document.getTitle().getAxisCount();
    } finally {
      releaseLock();
    }

    return count;
  }

  @Override
  public void initChart() {
    getLock();

    try {
        // The document is enabled first and then made read-only; the one-argument constructor only
        // enables the default document it creates.
        document.setEnabled(true);
        document.setReadOnly(true);
    } finally {
        releaseLock();
    }
  }

  @Override
  public void invalidateData() {
    getLock();

    try {
      // Calls the document's own refresh(), a different call from this facade's refresh(), which
      // only calls isPrinting().
      document.refresh();
    } finally {
      releaseLock();
    }
  }

  @Override
  public boolean isAutomaticLayout() {
    getLock();

    boolean automatic;
    try {
      // Automatic layout is reported from isLoaded() and set through setLocked().
      automatic = document.isLoaded();
    } finally {
      releaseLock();
    }

    return automatic;
  }

  @Override
  public boolean isAxisAdjacentVisible() throws F1Exception {
    getLock();

    boolean visible;
    try {
      // Adjacent visibility is read from isCrossing() and set through setAutoScale().
      visible = axis().isCrossing();
    } finally {
      releaseLock();
    }

    return visible;
  }

  @Override
  public boolean isAxisAdjacentVisible( short axisType, int axisIndex) throws F1Exception {
    getLock();

    boolean visible;
    try {
      visible = axisAt( axisType, axisIndex ).isCrossing();
    } finally {
      releaseLock();
    }

    return visible;
  }

  @Override
  public boolean isAxisScaleAutomatic() throws F1Exception {
    getLock();

    boolean automatic;
    try {
      // Automatic scale reads isAutoMaximum() of the title format, and both setters write
      // setAutoMaximum() with the same flag.
      automatic = axis().getTitleFormat().isAutoMaximum();
    } finally {
      releaseLock();
    }

    return automatic;
  }

  @Override
  public boolean isAxisScaleAutomatic( short axisType, int axisIndex) throws F1Exception {
    getLock();

    boolean automatic;
    try {
      automatic = axisAt( axisType, axisIndex ).getTitleFormat().isAutoMaximum();
    } finally {
      releaseLock();
    }

    return automatic;
  }

  @Override
  public boolean isAxisScaleAutomaticIntersection() throws F1Exception {
    getLock();

    boolean automatic;
    try {
      // Automatic intersection reads isAutoValue(); there is no setter for this flag alone, since
      // setAxisScaleIntersection() passes the value and the flag together to setNumericValue().
      automatic = axis().getTitleFormat().isAutoValue();
    } finally {
      releaseLock();
    }

    return automatic;
  }

  @Override
  public boolean isAxisScaleAutomaticIntersection( short axisType, int axisIndex) throws F1Exception {
    getLock();

    boolean automatic;
    try {
      automatic = axisAt( axisType, axisIndex ).getTitleFormat().isAutoValue();
    } finally {
      releaseLock();
    }

    return automatic;
  }

  @Override
  public boolean isAxisScaleCrossBetween() throws F1Exception {
    getLock();

    boolean crossBetween;
    try {
      // Cross-between is the title format's enabled flag, written with setEnabled().
      crossBetween = axis().getTitleFormat().isEnabled();
    } finally {
      releaseLock();
    }

    return crossBetween;
  }

  @Override
  public boolean isAxisScaleCrossBetween( short axisType, int axisIndex) throws F1Exception {
    getLock();

    boolean crossBetween;
    try {
      crossBetween = axisAt( axisType, axisIndex ).getTitleFormat().isEnabled();
    } finally {
      releaseLock();
    }

    return crossBetween;
  }

  @Override
  public boolean isAxisScaleCrossMax() throws F1Exception {
    getLock();

    boolean crossMax;
    try {
      // Cross-at-maximum is the title format's isCrossAtMaximum() flag, written with
      // setCrossAtMaximum().
      crossMax = axis().getTitleFormat().isCrossAtMaximum();
    } finally {
      releaseLock();
    }

    return crossMax;
  }

  @Override
  public boolean isAxisScaleCrossMax( short axisType, int axisIndex) throws F1Exception {
    getLock();

    boolean crossMax;
    try {
      crossMax = axisAt( axisType, axisIndex ).getTitleFormat().isCrossAtMaximum();
    } finally {
      releaseLock();
    }

    return crossMax;
  }

  @Override
  public boolean isAxisScaleLogarithmic() throws F1Exception {
    getLock();

    boolean logarithmic;
    try {
      // Logarithmic scaling is a title-format flag written by setLogarithmic().
      logarithmic = axis().getTitleFormat().isLogarithmic();
    } finally {
      releaseLock();
    }

    return logarithmic;
  }

  @Override
  public boolean isAxisScaleLogarithmic( short axisType, int axisIndex) throws F1Exception {
    getLock();

    boolean logarithmic;
    try {
      logarithmic = axisAt( axisType, axisIndex ).getTitleFormat().isLogarithmic();
    } finally {
      releaseLock();
    }

    return logarithmic;
  }

  @Override
  public boolean isAxisScaleReversed() throws F1Exception {
    getLock();

    boolean reversed;
    try {
      // Reversal is a title-format flag written by setReversed(), for both selection and indexed
      // forms.
      reversed = axis().getTitleFormat().isReversed();
    } finally {
      releaseLock();
    }

    return reversed;
  }

  @Override
  public boolean isAxisScaleReversed( short axisType, int axisIndex) throws F1Exception {
    getLock();

    boolean reversed;
    try {
      reversed = axisAt( axisType, axisIndex ).getTitleFormat().isReversed();
    } finally {
      releaseLock();
    }

    return reversed;
  }

  @Override
  public boolean isAxisVisible() throws F1Exception {
    getLock();

    boolean visible;
    try {
      // Axis visibility is the axis's own isVisible(), not a title-format flag.
      visible = axis().isVisible();
    } finally {
      releaseLock();
    }

    return visible;
  }

  @Override
  public boolean isAxisVisible( short axisType, int axisIndex) throws F1Exception {
    getLock();

    boolean visible;
    try {
      visible = axisAt( axisType, axisIndex ).isVisible();
    } finally {
      releaseLock();
    }

    return visible;
  }

  @Override
  public boolean isDataLabelAutomaticText() throws F1Exception {
    getLock();

    boolean automaticText;
    try {
      // Uses dataLabel(), so it accepts tracker types 12 and 10.
      automaticText = this.dataLabel().isAutomaticText();
    } finally {
      this.releaseLock();
    }

    return automaticText;
  }

  @Override
  public boolean isDataLabelAutomaticText( int seriesIndex, int stringIndex ) throws F1Exception {
    getLock();

    boolean automaticText;
    try {
      // The second index is a point index passed to dataPointAt(); the label checked belongs to
      // that point.
      ChartGroup point = dataPointAt( seriesIndex, stringIndex );
      automaticText = point.getDataLabel().isAutomaticText();
    } finally {
      releaseLock();
    }

    return automaticText;
  }

  @Override
  public boolean isDataLabelLinesVisible() {
    getLock();

    boolean visible;
    try {
        refresh();
        // Visibility of data label lines comes from the same title getFormat() object used for
        // their format.
        visible = document.getTitle().getFormat().isVisible();
    } finally {
        releaseLock();
    }

    return visible;
  }

  @Override
  public boolean isDropLinesVisible() {
    getLock();

    boolean visible;
    try {
        refresh();
        visible = document.getTitle().getSeriesFormat().isVisible();
    } finally {
        releaseLock();
    }

    return visible;
  }

  @Override
  public boolean isHighLowLinesVisible() {
    getLock();

    boolean visible;
    try {
      refresh();
      visible = document.getTitle().getDataFormat().isVisible();
    } finally {
      releaseLock();
    }

    return visible;
  }

  @Override
  public boolean isInvertNegative() throws F1Exception {
    getLock();

    try {
      try {
          // Tries the selected series first; when series() throws, the catch retries as a data
          // point, and that lookup's code 35 reaches the caller when neither matches.
          return series().isInvertNegative();
      } catch (F1Exception e) {
          return chartGroup().isInvertNegative();
      }
    } finally {
      releaseLock();
    }
  }

  @Override
  public boolean isInvertNegative( int seriesIndex ) throws F1Exception {
    getLock();

    boolean invertNegative;
    try {
      if (seriesIndex < 0) {
          throw new F1Exception((short) 2);
      }
      refresh();
      if (seriesIndex >= document.getTitle().getSeriesTotal()) {
          throw new F1Exception((short) 2);
      }

      refresh();

      invertNegative = document.getTitle().getSeries(seriesIndex).isInvertNegative();
    } finally {
        releaseLock();
    }

    return invertNegative;
  }

  @Override
  public boolean isInvertNegative( int seriesIndex, int stringIndex ) throws F1Exception {
    getLock();

    boolean invertNegative;
    try {
      ChartGroup point = dataPointAt( seriesIndex, stringIndex );
      // Point-level flag, held by the ChartGroup rather than the series that owns it.
      invertNegative = point.isInvertNegative();
    } finally {
      releaseLock();
    }

    return invertNegative;
  }

  @Override
  public boolean isLegendVisible() {
    getLock();

    boolean visible;
    try {
        refresh();
        // Legend visibility reads the legend's isLinked(); setLegendVisible() writes setStacked().
        visible = document.getLegend().isLinked();
    } finally {
        releaseLock();
    }

    return visible;
  }

  @Override
  public boolean isMajorGridVisible() throws F1Exception {
    getLock();

    boolean visible;
    try {
      // Major grid visibility is the owner format's isVisible(); the minor grid uses the tick
      // format instead.
      visible = axis().getOwnerFormat().isVisible();
    } finally {
      releaseLock();
    }

    return visible;
  }

  @Override
  public boolean isMajorGridVisible( short axisType, int axisIndex) throws F1Exception {
    getLock();

    boolean visible;
    try {
      visible = axisAt( axisType, axisIndex ).getOwnerFormat().isVisible();
    } finally {
      releaseLock();
    }

    return visible;
  }

  @Override
  public boolean isMinorGridVisible() throws F1Exception {
    getLock();

    boolean visible;
    try {
      // Minor grid visibility is read from the axis's tick format.
      visible = axis().getTickFormat().isVisible();
    } finally {
      releaseLock();
    }

    return visible;
  }

  @Override
  public boolean isMinorGridVisible( short axisType, int axisIndex) throws F1Exception {
    getLock();

    boolean visible;
    try {
      visible = axisAt( axisType, axisIndex ).getTickFormat().isVisible();
    } finally {
      releaseLock();
    }

    return visible;
  }


  @Override
  public boolean isOpenCloseBarsVisible() {
    getLock();

    boolean visible;
    try {
      refresh();
      // Open-close bars are read from isAutoRange() and set through setRowsInverted().
      visible = document.getTitle().isAutoRange();
    } finally {
      releaseLock();
    }

    return visible;
  }

  @Override
  public boolean isPiesWeighted() {
    getLock();

    boolean weighted;
    try {
      refresh();
      // Weighted pies are read from the title's isDirty() and set through setSmoothing().
      weighted = document.getTitle().isDirty();
    } finally {
      releaseLock();
    }

    return weighted;
  }

  @Override
  public boolean isPlotPercent() {
    getLock();

    boolean percent;
    try {
      refresh();
      // Percent plotting is read from isLocked() and set through setDirtyFlag().
      percent = document.getTitle().isLocked();
    } finally {
      releaseLock();
    }

    return percent;
  }

  @Override
  public boolean isPlotStacked() {
    getLock();

    boolean stacked;
    try {
      refresh();
      // Stacking is read from isVisibleSeries() and set through setAutoUpdate().
      stacked = document.getTitle().isVisibleSeries();
    } finally {
      releaseLock();
    }

    return stacked;
  }

  @Override
  public boolean isPrintLandscape() {
    getLock();

    boolean landscape;
    try {
      // Landscape and no-color flags are data-set members read and written without refresh().
      landscape = document.getDataSet().isLandscape();
    } finally {
      releaseLock();
    }

    return landscape;
  }

  @Override
  public boolean isPrintNoColor() {
    getLock();

    boolean noColor;
    try {
      noColor = document.getDataSet().isNoColor();
    } finally {
      releaseLock();
    }

    return noColor;
  }

  @Override
  public boolean isSeriesDrawBarsAsLines() throws F1Exception {
    getLock();

    boolean drawBarsAsLines;
    try {
        // Selected-series form; the indexed form below uses the usual two-step bounds check.
        drawBarsAsLines = series().isDrawBarsAsLines();
    } finally {
        releaseLock();
    }

    return drawBarsAsLines;
  }

  @Override
  public boolean isSeriesDrawBarsAsLines( int seriesIndex ) throws F1Exception {
    getLock();

    boolean drawBarsAsLines;
    try {
        if (seriesIndex < 0) {
            throw new F1Exception((short) 2);
        }
        refresh();
        if (seriesIndex >= document.getTitle().getSeriesTotal()) {
            throw new F1Exception((short) 2);
        }
        refresh();

        drawBarsAsLines = document.getTitle().getSeries( seriesIndex ).isDrawBarsAsLines();
    } finally {
        releaseLock();
    }

    return drawBarsAsLines;
  }

  @Override
  public boolean isSeriesLinesVisible() {
    getLock();

    boolean visible;
    try {
        refresh();
        visible = document.getTitle().getMarkerFormat().isVisible();
    } finally {
        releaseLock();
    }

    return visible;
  }

  @Override
  public boolean isTrendLineAutomaticIntercept() throws F1Exception {
    getLock();

    boolean automaticIntercept;
    try {
      // The intercept counts as automatic exactly when the trend line reports no intercept set, so
      // this returns the negation of isInterceptSet().
      automaticIntercept = !trendLine().isInterceptSet();
    } finally {
        releaseLock();
    }

    return automaticIntercept;
  }

  @Override
  public boolean isTrendLineAutomaticIntercept( int seriesIndex, int stringIndex )  throws F1Exception {
    getLock();

    boolean automaticIntercept;
    try {
      TrendLine trendLine = trendLineAt( seriesIndex, stringIndex );
      automaticIntercept = !trendLine.isInterceptSet();
    } finally {
        releaseLock();
    }

    return automaticIntercept;
  }

  @Override
  public boolean isTrendLineAutomaticText() throws F1Exception {
    getLock();

    boolean automaticText;
    try {
      // Automatic text is the trend line's isAutoLabel(); setTrendLineText() sets it with the
      // label through setLabel(text, flag).
      automaticText = trendLine().isAutoLabel();
    } finally {
        releaseLock();
    }

    return automaticText;
  }

  @Override
  public boolean isTrendLineAutomaticText( int seriesIndex, int stringIndex )  throws F1Exception {
    getLock();

    boolean automaticText;
    try {
      TrendLine trendLine = trendLineAt( seriesIndex, stringIndex );
      automaticText = trendLine.isAutoLabel();
    } finally {
        releaseLock();
    }

    return automaticText;
  }

  @Override
  public boolean isTrendLineDisplayEquation() throws F1Exception {
    getLock();

    boolean displayEquation;
    try {
      // The equation flag is read with isEquationShown() and written with setEquationShown().
      displayEquation = trendLine().isEquationShown();
    } finally {
        releaseLock();
    }

    return displayEquation;
  }

  @Override
  public boolean isTrendLineDisplayEquation( int seriesIndex, int stringIndex )  throws F1Exception {
    getLock();

    boolean displayEquation;
    try {
      TrendLine trendLine = trendLineAt( seriesIndex, stringIndex );
      displayEquation = trendLine.isEquationShown();
    } finally {
        releaseLock();
    }

    return displayEquation;
  }

  @Override
  public boolean isTrendLineDisplayRSquared() throws F1Exception {
    getLock();

    boolean displayRSquared;
    try {
      // The R-squared flag is read with isRSquaredShown() and written with setRSquaredShown().
      displayRSquared = trendLine().isRSquaredShown();
    } finally {
        releaseLock();
    }

    return displayRSquared;
  }

  @Override
  public boolean isTrendLineDisplayRSquared( int seriesIndex, int stringIndex )  throws F1Exception {
    getLock();

    boolean displayRSquared;
    try {
      TrendLine trendLine = trendLineAt( seriesIndex, stringIndex );
      displayRSquared = trendLine.isRSquaredShown();
    } finally {
        releaseLock();
    }

    return displayRSquared;
  }

  @Override
  public boolean isUserDefinedFormattingAvailable() {
    getLock();

    boolean available;
    try {
      // Asks the layout directly; the facade keeps no session state of its own.
      available = document.getLayout().isAvailable();
    } finally {
        releaseLock();
    }

    return available;
  }

  @Override
  public boolean isVarySeriesColors() {
    getLock();

    boolean varySeriesColors;
    try {
      refresh();
      // Varying series colours is read from the title's isEnabled() and set through
      // setLegendHidden().
      varySeriesColors = document.getTitle().isEnabled();
    } finally {
        releaseLock();
    }

    return varySeriesColors;
  }

  @Override
  public void releaseLock() {
    // In this class every release sits in a finally block, so an exception from the document still
    // reaches this call.
    this.document.releaseLock();
  }

  @Override
  public void removeChartListener(ChartListener chartListener) {
    getLock();

    try {
      document.removeChartListener(chartListener);
    } finally {
      releaseLock();
    }
  }

  @Override
  public void removeTrendLine() throws F1Exception {
    getLock();

    try {
        // Removes the selected trend line: its getSeriesIndex() names the series and getIndex()
        // its position there, and the series index is rechecked against the current series total
        // before removal.
        TrendLine trendLine = trendLine();
        int seriesIndex = trendLine.getSeriesIndex();

        if (seriesIndex < 0) {
            throw new F1Exception((short) 2);
        }
        refresh();
        if (seriesIndex >= document.getTitle().getSeriesTotal()) {
            throw new F1Exception((short) 2);
        }
        refresh();

        Series series = document.getTitle().getSeries( seriesIndex );
        series.removeTrendLine( trendLine.getIndex() );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void removeTrendLine(int trendLineIndex ) throws F1Exception {
    getLock();

    try {
      // The trend-line index is passed unchecked to the selected series' removeTrendLine().
      series().removeTrendLine( trendLineIndex );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void removeTrendLine( int seriesIndex, int trendLineIndex ) throws F1Exception {
      getLock();

      try {
          if (seriesIndex < 0) {
              throw new F1Exception((short) 2);
          }
          refresh();
          if (seriesIndex >= document.getTitle().getSeriesTotal()) {
              throw new F1Exception((short) 2);
          }
          refresh();

          Series series = document.getTitle().getSeries( seriesIndex );
          // Only the series index is checked here; the trend-line index goes to removeTrendLine()
          // as given.
          series.removeTrendLine( trendLineIndex );
      } finally {
          releaseLock();
      }
  }

  @Override
  public void saveUserDefinedFormats() throws F1Exception {
    getLock();

    try {
      // Any F1Exception here comes from the layout's save().
      document.getLayout().save();
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAllSeriesDisplayOrder(int[] integer ) throws F1Exception {
    getLock();

    try {
      this.refresh();
      // setIndexes() receives the caller's array as passed.
      this.document.getTitle().setIndexes( integer );
    } catch ( Throwable e ) {
        // Any Throwable from refresh() or setIndexes(), runtime ones included, is rethrown as code
        // 2, so a rejected order array reports like a bad index; the finally block still releases
        // the lock.
        throw new F1Exception((short) 2);
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public void setAutomaticLayout( boolean isAutomatic ) {
    getLock();

    try {
      // The flag goes to setLocked(); isAutomaticLayout() reads isLoaded() instead.
      document.setLocked( isAutomatic );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisAdjacentVisible(short axisType, int axisIndex,
      boolean boolASAxis ) throws F1Exception {
    getLock();

    try {
      // Adjacent visibility is written through setAutoScale() on the axis chosen by axisAt().
      axisAt( axisType, axisIndex ).setAutoScale( boolASAxis );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisAdjacentVisible( boolean boolASAxis )
      throws F1Exception {
    getLock();

    try {
      axis().setAutoScale( boolASAxis );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisFormat(short axisType, int axisIndex, Format format
      ) throws F1Exception {
    getLock();

    try {
      // The axis's applyFormat() receives the format; getAxisFormat() reads it back with
      // toFormat().
      axisAt(axisType, axisIndex).applyFormat( format );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisLengthRatio( int axisLengthRatio )
      throws F1Exception {
    getLock();

    try {
      // The ratio is written with setCount() on the selected axis; a non-axis selection gives code
      // 35 first.
      axis().setCount( axisLengthRatio );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisLengthRatio( short axisType, int axisIndex, int axisLengthRatio )
      throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).setCount( axisLengthRatio );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleAutomatic(short axisType, int axisIndex, boolean boolIsAutomatic
      ) throws F1Exception {
    getLock();

    try {
      // Writes the title format's automatic flag; isAxisScaleAutomatic() reads it back with
      // isAutoMaximum().
      axisAt( axisType, axisIndex ).getTitleFormat().setAutoMaximum( boolIsAutomatic );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleAutomatic( boolean boolIsAutomatic )
      throws F1Exception {
    getLock();

    try {
      axis().getTitleFormat().setAutoMaximum( boolIsAutomatic );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleCrossBetween(short axisType, int axisIndex,
      boolean boolCrossBetween ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getTitleFormat().setEnabled( boolCrossBetween );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleCrossBetween( boolean boolCrossBetween )
      throws F1Exception {
    getLock();

    try {
      axis().getTitleFormat().setEnabled( boolCrossBetween );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleCrossMax(short axisType, int axisIndex, boolean boolCrossMax
      ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getTitleFormat().setCrossAtMaximum( boolCrossMax );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleCrossMax( boolean boolCrossMax )
      throws F1Exception {
    getLock();

    try {
      axis().getTitleFormat().setCrossAtMaximum( boolCrossMax );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleIntersection( double axisScaleIntersection,
      boolean boolIsAutomatic ) throws F1Exception {
    getLock();

    try {
      // The value and its automatic flag are written together by setNumericValue();
      // isAxisScaleAutomaticIntersection() reads the flag back with isAutoValue().
      axis().getTitleFormat().setNumericValue( axisScaleIntersection, boolIsAutomatic );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleIntersection(short axisType, int axisIndex,
      double axisScaleIntersection, boolean boolIsAutomatic ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getTitleFormat().setNumericValue( axisScaleIntersection, boolIsAutomatic );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleLogarithmic(short axisType, int axisIndex,
      boolean boolLogarithmic ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getTitleFormat().setLogarithmic( boolLogarithmic );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleLogarithmic( boolean boolLogarithmic )
      throws F1Exception {
    getLock();

    try {
      axis().getTitleFormat().setLogarithmic( boolLogarithmic );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleMajorDivisions( int axisScaleMajorDivisions )
      throws F1Exception {
    getLock();

    try {
      axis().getTitleFormat().setMajorUnit( axisScaleMajorDivisions );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleMajorDivisions(short axisType, int axisIndex,
      int axisScaleMajorDivisions ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getTitleFormat().setMajorUnit( axisScaleMajorDivisions );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleMinorDivisions( int axisScaleMinorDivisions )
      throws F1Exception {
    getLock();

    try {
      axis().getTitleFormat().setMinorUnit( axisScaleMinorDivisions );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleMinorDivisions( short axisType, int axisIndex,
      int axisScaleMinorDivisions ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getTitleFormat().setMinorUnit( axisScaleMinorDivisions );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleReversed( short axisType, int axisIndex, boolean boolReversed ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getTitleFormat().setReversed( boolReversed );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleReversed(boolean boolReversed) throws F1Exception {
    getLock();

    try {
      axis().getTitleFormat().setReversed(boolReversed);
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleTickFrequency( int axisScaleTickFrequency )
      throws F1Exception {
    getLock();

    try {
      axis().getTitleFormat().setTickInterval( axisScaleTickFrequency );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleTickFrequency( short axisType, int axisIndex,
      int axisScaleTickFrequency ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getTitleFormat().setTickInterval( axisScaleTickFrequency );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleTickLabelFrequency( int axisScaleTickLabelFrequency )
      throws F1Exception {
    getLock();

    try {
      axis().getTitleFormat().setLabelInterval( axisScaleTickLabelFrequency );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleTickLabelFrequency( short axisType, int axisIndex,
      int axisScaleTickLabelFrequency ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getTitleFormat().setLabelInterval( axisScaleTickLabelFrequency );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleType( short axisScaleType ) throws F1Exception {
    getLock();

    try {
      // Unlike the other scale setters, the type goes to the axis's setAxisType() rather than to
      // its title format.
      axis().setAxisType( axisScaleType );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleType(short axisType, int axisIndex, short axisScaleType
      ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).setAxisType( axisScaleType );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleUnitAndInterval( short axisScaleUnit,
      int axisScaleUnitInterval ) throws F1Exception {
    getLock();

    try {
      // Unit and interval are stored in one setBaseUnit() call, so a caller changing either must
      // supply both.
      axis().getTitleFormat().setBaseUnit( axisScaleUnit, axisScaleUnitInterval );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleUnitAndInterval( short axisType, int axisIndex,
      short axisScaleUnit, int axisScaleUnitInterval ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getTitleFormat().setBaseUnit( axisScaleUnit, axisScaleUnitInterval );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleValueRange( double axisScaleMinimum,
      double axisScaleMaximum) throws F1Exception {
    getLock();

    try {
      // Minimum and maximum go together to setRange(), in that order.
      axis().getTitleFormat().setRange( axisScaleMinimum, axisScaleMaximum );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisScaleValueRange( short axisType, int axisIndex,
      double axisScaleMinimum, double axisScaleMaximum) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getTitleFormat().setRange( axisScaleMinimum, axisScaleMaximum );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisTitleFormat(short axisType, int axisIndex,
      Format format) throws F1Exception {
    getLock();

    try {
      // The title format is applied to the axis's getDataSource() object.
      axisAt( axisType, axisIndex ).getDataSource().applyFormat( format );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisVisible(short axisType, int axisIndex, boolean boolIsVisible
      ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).setVisible( boolIsVisible );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setAxisVisible( boolean boolIsVisible )
      throws F1Exception {
    getLock();

    try {
      axis().setVisible( boolIsVisible );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setBarGapRatio( int integer ) throws F1Exception {
    // The range -100 to 100 is checked before the lock is taken, so a rejected value throws code 2
    // without touching the document; 100 is accepted and 101 is not.
    if ( integer >= -100 && integer <= 100 ) {
      getLock();

      try {
        this.refresh();
        document.getTitle().setRowCount( integer );
      } finally {
        this.releaseLock();
      }
    } else {
      throw new F1Exception((short) 2);
    }
  }

  @Override
  public void setBarGapRatioBetweenCategories( int integer )
      throws F1Exception {
    // Accepted range is 0 to 500 inclusive, checked before locking; the value is stored through
    // setRedrawFlags().
    if ( integer >= 0 && integer <= 500 ) {
      getLock();

      try {
        this.refresh();
        this.document.getTitle().setRedrawFlags( integer );
      } finally {
        this.releaseLock();
      }
    } else {
      throw new F1Exception((short) 2);
    }
  }

  @Override
  public void setBubbleSize(int integer) throws F1Exception {
    // Accepted range is 0 to 300 inclusive, checked before locking.
    if ( integer >= 0 && integer <= 300 ) {
      getLock();

      try {
        refresh();
        document.getTitle().setRadius( integer );
      } finally {
        this.releaseLock();
      }
    } else {
        throw new F1Exception((short) 2);
    }
  }

  @Override
  public void setChartFormat(Format chartFormat) throws F1Exception {
    getLock();

    try {
      // A document-level write, made without refresh().
      document.setFormat( chartFormat );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setChartTitleFormat( Format chartTitleFormat )
      throws F1Exception {
    getLock();

    try {
      this.refresh();
      document.getStyle().applyFormat( chartTitleFormat );
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public void setChartType( short integer ) throws F1Exception {
    // Types 0 to 9 are accepted; the chosen type is passed to setSeriesVisible() together with
    // true.
    if ( integer >= 0 && integer <= 9 ) {
      this.getLock();

      try {
        document.setSeriesVisible( integer, true );
      } finally {
        this.releaseLock();
      }
    } else {
      throw new F1Exception((short) 2);
    }
  }

  @Override
  public void setChartWizardFormat( int chartWizardFormat )
      throws F1Exception {
    getLock();

    try {
      // The wizard format is stored as the document's active index; no range check is made here.
      document.setActiveIndex( chartWizardFormat );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setCustomDefinedFormat( int index ) throws F1Exception {
    getLock();

    try {
      // The layout applies the custom-defined format at index to this document;
      // setUserDefinedFormat() makes the same call with false.
      document.getLayout().applyDocument( document, index, true );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setDataLabelFormat(int seriesIndex, int stringIndex, Format format ) throws F1Exception {
    getLock();

    try {
      ChartGroup point = dataPointAt( seriesIndex, stringIndex );
      point.getDataLabel().applyFormat( format );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setDataLabelFormat(int seriesIndex, Format format ) throws F1Exception {
    getLock();

    try {
        if (seriesIndex < 0) {
            throw new F1Exception((short) 2);
        }
        refresh();
        if (seriesIndex >= document.getTitle().getSeriesTotal()) {
            throw new F1Exception((short) 2);
        }
        refresh();
        // Series-level label format; the two-index overload targets a single point's label
        // instead.
        document.getTitle().getSeries( seriesIndex ).getDataLabel().applyFormat( format );
    } finally {
        this.releaseLock();
    }
  }

  @Override
  public void setDataLabelLinesFormat( Format dataLabelLinesFormat )
      throws F1Exception {
    getLock();

    try {
      refresh();
      document.getTitle().getFormat().applyFormat( dataLabelLinesFormat );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setDataLabelLinesVisible( boolean boolIsVisible ) {
    getLock();

    try {
        refresh();
        document.getTitle().getFormat().setVisible( boolIsVisible );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setDataLabelText( int seriesIndex, int stringIndex,  String text, boolean boolIsAutomatic ) throws F1Exception {
    getLock();

    try {
      ChartGroup point = dataPointAt( seriesIndex, stringIndex );
      // The text and the automatic flag are passed together to the point label's setLabelText().
      point.getDataLabel().setLabelText( text, boolIsAutomatic );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setDataLabelText( String text, boolean boolIsAutomatic ) throws F1Exception {
    getLock();

    try {
        dataLabel().setLabelText( text, boolIsAutomatic );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setDataPointFormat( int seriesIndex, int stringIndex, Format dataPointFormat ) throws F1Exception {
    getLock();

    try {
      ChartGroup point = dataPointAt( seriesIndex, stringIndex );
      point.setFormat( dataPointFormat );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setDataSource( ChartLayout chartLayout ) {
    // The one public setter that does not use getLock(): it locks the document's group and
    // releases it with unlock() in the finally block, with the layout swap in between.
    Group group = document.getGroup();
    group.getLock();

    try {
      document.setLayout( chartLayout );
    } finally {
      group.unlock();
    }
  }

  @Override
  public void setDoughnutPercent( int percent ) throws F1Exception {
    // 10 to 90 inclusive; 9 or 91 give code 2 before any lock is taken.
    if ( percent >= 10 && percent <= 90 ) {
      getLock();

      try {
        refresh();
        document.getTitle().setVariant(percent);
      } finally {
        releaseLock();
      }
    } else {
      throw new F1Exception((short) 2);
    }
  }

  @Override
  public void setDownBarsFormat( Format downBarsFormat )
      throws F1Exception {
    getLock();

    try {
        refresh();
        document.getTitle().getYValues().applyFormat( downBarsFormat );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setDropLinesFormat( Format dropLinesFormat )
      throws F1Exception {
    getLock();

    try {
        refresh();
        document.getTitle().getSeriesFormat().applyFormat( dropLinesFormat );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setDropLinesVisible( boolean boolShowDropLines ) {
    getLock();

    try {
        refresh();
        document.getTitle().getSeriesFormat().setVisible( boolShowDropLines );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setExplosion( int explosion ) throws F1Exception {
    // 0 to 80 inclusive, checked before locking; the value is stored through setLineWidth().
    if ( explosion >= 0 && explosion <= 80 ) {
      getLock();

      try {
        refresh();
        document.getTitle().setLineWidth(explosion);
      } finally {
        releaseLock();
      }
    } else {
        throw new F1Exception((short) 2);
    }
  }

  @Override
  public void setHighLowLinesFormat( Format highLowLinesFormat )
      throws F1Exception {
    getLock();

    try {
        refresh();
        document.getTitle().getDataFormat().applyFormat( highLowLinesFormat );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setHighLowLinesVisible( boolean boolIsVisible ) {
    getLock();

    try {
        refresh();
        document.getTitle().getDataFormat().setVisible( boolIsVisible );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setInvertNegative(int seriesIndex, int stringIndex, boolean boolInvertNegative ) throws F1Exception {
    getLock();

    try {
      ChartGroup point = dataPointAt( seriesIndex, stringIndex );
      point.setInvertNegative( boolInvertNegative );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setInvertNegative(int seriesIndex, boolean boolInvertNegative ) throws F1Exception {
    getLock();

    try {
        if (seriesIndex < 0) {
            throw new F1Exception((short) 2);
        }
        refresh();
        if (seriesIndex >= document.getTitle().getSeriesTotal()) {
            throw new F1Exception((short) 2);
        }
        refresh();
        document.getTitle().getSeries( seriesIndex ).setInvertNegative( boolInvertNegative );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setInvertNegative( boolean boolInvertNegative )
      throws F1Exception {
    getLock();

    try {
      // When series() throws code 35 the catch applies the flag to the selected data point
      // instead; an F1Exception from the series' own setInvertNegative() leads to the same
      // fallback.
      Series series = series();
      series.setInvertNegative( boolInvertNegative );
    } catch ( F1Exception e ) {
        // If this lookup also fails, its code 35 leaves the method, and finally still releases the
        // lock.
        chartGroup().setInvertNegative( boolInvertNegative );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setLegendFormat( Format legendFormat )
      throws F1Exception {
    getLock();

    try {
        refresh();
        document.getLegend().applyFormat( legendFormat );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setLegendPlacement( short integer ) throws F1Exception {
    // Placements 0 to 4 inclusive, checked before locking.
    if ( integer >= 0 && integer <= 4 ) {
      getLock();

      try {
        refresh();
        document.getLegend().setType( integer );
      } finally {
        releaseLock();
      }
    } else {
        throw new F1Exception((short) 2);
    }
  }

  @Override
  public void setLegendVisible( boolean boolShowLegend ) {
    getLock();

    try {
        refresh();
        // Visibility is written as setStacked(); isLegendVisible() reads isLinked().
        document.getLegend().setStacked( boolShowLegend );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setMajorGridFormat(short axisType, int axisIndex, Format format
      ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getOwnerFormat().applyFormat( format );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setMajorGridVisible(short axisType, int axisIndex, boolean boolIsVisible
      ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getOwnerFormat().setVisible( boolIsVisible );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setMajorGridVisible( boolean boolIsVisible ) throws F1Exception {
    getLock();

    try {
        axis().getOwnerFormat().setVisible(boolIsVisible);
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setMajorTickLength( int length ) throws F1Exception {
    getLock();

    try {
        axis().getLabelSettings().setValue(length);
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setMajorTickLength(short axisType, int axisIndex, int length
      ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getLabelSettings().setValue( length );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setMajorTickStyle( short style ) throws F1Exception {
    getLock();

    try {
        axis().getLabelSettings().setMode(style);
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setMajorTickStyle(short axisType, int axisIndex, short style
      ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getLabelSettings().setMode( style );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setMinorGridFormat(short axisType, int axisIndex, Format format
      ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getTickFormat().applyFormat( format );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setMinorGridVisible(short axisType, int axisIndex, boolean boolIsVisible
      ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getTickFormat().setVisible( boolIsVisible );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setMinorGridVisible( boolean boolIsVisible ) throws F1Exception {
    getLock();

    try {
        axis().getTickFormat().setVisible(boolIsVisible);
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setMinorTickLength( int length ) throws F1Exception {
    getLock();

    try {
        axis().getGridSettings().setValue(length);
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setMinorTickLength(short axisType, int axisIndex, int length
      ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getGridSettings().setValue( length );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setMinorTickStyle( short style ) throws F1Exception {
    getLock();

    try {
        axis().getGridSettings().setMode(style);
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setMinorTickStyle(short axisType, int axisIndex, short style
      ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getGridSettings().setMode( style );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setOpenCloseBarsVisible( boolean boolIsVisible ) {
    getLock();

    try {
        refresh();
        document.getTitle().setRowsInverted( boolIsVisible );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setPiesWeighted( boolean boolWeighted ) {
    getLock();

    try {
        refresh();
        document.getTitle().setSmoothing( boolWeighted );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setPlotFormat( Format format ) throws F1Exception {
    getLock();

    try {
        refresh();
        document.getTitle().getXValues().applyFormat( format );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setPlotPercent( boolean boolPercent ) {
    getLock();

    try {
        refresh();
        document.getTitle().setDirtyFlag( boolPercent );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setPlotStacked( boolean boolStacked ) {
    getLock();

    try {
        refresh();
        document.getTitle().setAutoUpdate( boolStacked );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setPrintBottomMargin( double margin ) {
    getLock();

    try {
        document.getDataSet().setBottomMargin( margin );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setPrintLandscape( boolean boolLandscape ) {
    getLock();

    try {
        document.getDataSet().setLandscape( boolLandscape );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setPrintLeftMargin( double margin ) {
    getLock();

    try {
        document.getDataSet().setLeftMargin( margin );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setPrintNoColor( boolean boolNoColor ) {
    getLock();

    try {
        document.getDataSet().setNoColor( boolNoColor );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setPrintPaperSize( short paperSize ) throws F1Exception {
    getLock();

    try {
      document.getDataSet().setPaperSize( paperSize );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setPrintRightMargin( double margin ) {
    getLock();

    try {
        document.getDataSet().setRightMargin( margin );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setPrintScale( int scale ) throws F1Exception {
    // The print scale must be 10 to 400 inclusive; the margins and paper size are passed through
    // without range checks.
    if ( scale >= 10 && scale <= 400 ) {
      getLock();

      try {
        document.getDataSet().setScale( scale );
      } finally {
        releaseLock();
      }
    } else {
      throw new F1Exception((short) 2);
    }
  }

  @Override
  public void setPrintTopMargin( double margin ) {
    getLock();

    try {
        document.getDataSet().setTopMargin( margin );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setSelection( Selection selection ) throws F1Exception {
    getLock();

    try {
        HoverTracker ht = getChartView().getTracker();
        // Selection.applyTo() writes into the controller's tracker, the same tracker the
        // selection-based overloads read.
        selection.applyTo(ht);
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setSelectionFormat( Format format ) throws F1Exception {
    getLock();

    try {
      HoverTracker tracker = this.getChartView().getTracker();
      // Type 0 is refused with code 35, the same rule as getSelectionFormat(); any other type
      // takes the format through the tracker's apply().
      if (tracker.getType() == 0) {
          throw new F1Exception((short) 35);
      } else {
          tracker.apply( format );
      }
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setSeriesDisplayOrder( int displayOrder ) throws F1Exception {
    getLock();

    try {
      series().setPlotOrder(displayOrder);
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setSeriesDisplayOrder( int index, int displayOrder )
      throws F1Exception {
    getLock();

    try {
      if ( index < 0 ) {
          throw new F1Exception((short) 2);
      }
      this.refresh();
      if ( index >= document.getTitle().getSeriesTotal() ) {
          throw new F1Exception((short) 2);
      } else {
        this.refresh();
        document.getTitle().getSeries( index ).setPlotOrder( displayOrder );
      }
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setSeriesDrawBarsAsLines( int seriesIndex, boolean boolDrawBarsAsLines ) throws F1Exception {
    getLock();

    try {
      if ( seriesIndex < 0 ) {
        throw new F1Exception((short) 2);
      }
      refresh();
      if ( seriesIndex >= document.getTitle().getSeriesTotal() ) {
        throw new F1Exception((short) 2);
      }

      refresh();

      document.getTitle().getSeries(seriesIndex).setDrawBarsAsLines(boolDrawBarsAsLines);
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setSeriesDrawBarsAsLines( boolean boolDrawBarsAsLines ) throws F1Exception {
    getLock();

    try {
      series().setDrawBarsAsLines(boolDrawBarsAsLines);
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setSeriesFormat( int seriesIndex,
      Format format ) throws F1Exception {
    getLock();

    try {
      if ( seriesIndex < 0 ) {
          throw new F1Exception((short) 2);
      }
      refresh();
      if ( seriesIndex >= document.getTitle().getSeriesTotal() ) {
          throw new F1Exception((short) 2);
      } else {
        refresh();
        document.getTitle().getSeries(seriesIndex).setFormat(format);
      }
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setSeriesLinesFormat( Format format ) throws F1Exception {
    getLock();

    try {
        refresh();
        document.getTitle().getMarkerFormat().applyFormat(format);
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setSeriesLinesVisible( boolean boolIsVisible ) {
    getLock();

    try {
      refresh();

      document.getTitle().getMarkerFormat().setVisible( boolIsVisible );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setSeriesType( int seriesIndex, short type ) throws F1Exception {
    getLock();

    try {
      if ( seriesIndex < 0 ) {
        throw new F1Exception((short) 2);
      }
      refresh();
      if ( seriesIndex >= document.getTitle().getSeriesTotal() ) {
        throw new F1Exception((short) 2);
      }
      refresh();
      Series series = document.getTitle().getSeries( seriesIndex );
      // The series is asked whether it supports the type before setType(); an unsupported type
      // gives code 2 and setType() is not called.
      if ( series.supportsType( type ) == false ) {
        throw new F1Exception((short) 2);
      }
      series.setType( type );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setSeriesType( short type ) throws F1Exception {
    getLock();

    try {
      Series series = series();
      // Same support check for the selected series; a non-series selection fails earlier with code
      // 35.
      if ( series.supportsType( type ) == false ) {
        throw new F1Exception((short) 2);
      }
      series.setType( type );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setSeriesYAxisIndex( int yAxisIndex ) throws F1Exception {
    // The y-axis index must lie in 0 to 99, checked before locking; setSeriesYAxisIndex(100)
    // throws code 2 without reading the selection.
    if ( yAxisIndex >= 0 && yAxisIndex < 100 ) {
      getLock();

      try {
        series().setAxisGroup(yAxisIndex);
      } finally {
        releaseLock();
      }
    } else {
        throw new F1Exception((short) 2);
    }
  }

  @Override
  public void setSeriesYAxisIndex( int seriesIndex, int yAxisIndex ) throws F1Exception {
    // The y-axis range is checked first, outside the lock, and the series index only afterwards
    // inside it, so (-1, 100) fails on the y-axis check; both failures use code 2.
    if ( yAxisIndex >= 0 && yAxisIndex < 100 ) {
      getLock();
      try {
        if ( seriesIndex < 0 ) {
            throw new F1Exception((short) 2);
        }
        this.refresh();
        if ( seriesIndex >= document.getTitle().getSeriesTotal() ) {
            throw new F1Exception((short) 2);
        }
        this.refresh();

        document.getTitle().getSeries( seriesIndex ).setAxisGroup( yAxisIndex );
      } finally {
        releaseLock();
      }
    } else {
        throw new F1Exception((short) 2);
    }
  }

  @Override
  public void setStartAngle( int startAngle ) throws F1Exception {
    // 0 to 360 inclusive, so both 0 and 360 are accepted; the value is stored through
    // setSeriesLimit().
    if ( startAngle >= 0 && startAngle <= 360 ) {
      getLock();

      try {
        refresh();
        document.getTitle().setSeriesLimit( startAngle );
      } finally {
        releaseLock();
      }
    } else {
        throw new F1Exception((short) 2);
    }
  }

  @Override
  public void setTickLabelPosition( short position ) throws F1Exception {
    getLock();

    try {
      axis().getLabelSettings().setUnit( position );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTickLabelPosition(short axisType, int axisIndex, short position
      ) throws F1Exception {
    getLock();

    try {
      axisAt( axisType, axisIndex ).getLabelSettings().setUnit( position );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineDisplayEquation( int seriesIndex, int trendLineIndex, boolean boolDisplayEquation ) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      trendLine.setEquationShown( boolDisplayEquation );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineDisplayEquation( boolean boolDisplayEquation )
      throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLine();
      trendLine.setEquationShown( boolDisplayEquation );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineDisplayRSquared( int seriesIndex, int trendLineIndex,  boolean boolDisplayRSquared )
      throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      trendLine.setRSquaredShown( boolDisplayRSquared );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineDisplayRSquared( boolean boolDisplayRSquared )
      throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLine();
      trendLine.setRSquaredShown( boolDisplayRSquared );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineForecastBackward( double d ) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLine();
      trendLine.setForecastBackward( d );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineForecastBackward( int seriesIndex, int trendLineIndex,  double d )
      throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      trendLine.setForecastBackward( d );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineForecastForward( double d )
              throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLine();
      trendLine.setForecastForward( d );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineForecastForward( int seriesIndex, int trendLineIndex, double d ) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      trendLine.setForecastForward( d );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineFormat( int seriesIndex, int trendLineIndex, Format format ) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      trendLine.applyFormat( format );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineIntercept( double d,
      boolean boolIsAutomatic ) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLine();
      // The intercept and its automatic flag are written in one setIntercept() call;
      // isTrendLineAutomaticIntercept() later reports automatic when isInterceptSet() is false.
      trendLine.setIntercept( d, boolIsAutomatic );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineIntercept( int seriesIndex, int trendLineIndex, double d,
                                     boolean boolIsAutomatic)
          throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      trendLine.setIntercept( d, boolIsAutomatic );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineOrder( int order ) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLine();
      trendLine.setOrder( order );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineOrder( int seriesIndex, int trendLineIndex, int order ) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      trendLine.setOrder( order );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLinePeriod( int period ) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLine();
      trendLine.setPeriod( period );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLinePeriod( int seriesIndex, int trendLineIndex,  int period )
          throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      trendLine.setPeriod( period );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineText( int seriesIndex, int trendLineIndex,
      String text, boolean boolIsAutomatic ) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      trendLine.setLabel( text, boolIsAutomatic );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineText( String text,
      boolean boolIsAutomatic ) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLine();
      trendLine.setLabel( text, boolIsAutomatic );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineType( int seriesIndex, int trendLineIndex, short type
      ) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLineAt( seriesIndex, trendLineIndex );
      trendLine.setShape( type );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setTrendLineType( short type ) throws F1Exception {
    getLock();

    try {
      TrendLine trendLine = trendLine();
      trendLine.setShape( type );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setUpBarsFormat( Format format ) throws F1Exception {
    getLock();

    try {
        refresh();
        document.getTitle().getRangeValues().applyFormat( format );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setUserDefinedFormat( int userDefinedFormat )
      throws F1Exception {
    getLock();

    try {
      // Same layout call as setCustomDefinedFormat() with the flag false.
      document.getLayout().applyDocument( document, userDefinedFormat, false );
    } finally {
      releaseLock();
    }
  }

  @Override
  public void setVarySeriesColors( boolean boolVaryColors ) {
    getLock();

    try {
      refresh();
      // Written through setLegendHidden(); isVarySeriesColors() reads the title's isEnabled().
      document.getTitle().setLegendHidden( boolVaryColors );
    } finally {
        releaseLock();
    }
  }

  @Override
  public void setYAxisCount( int count ) throws F1Exception {
    // Between 1 and 100 y axes are accepted; resizeSeries(count, true, true) does the resizing
    // after refresh.
    if ( count >= 1 && count <= 100 ) {
      getLock();

      try {
        refresh();
        document.getTitle().resizeSeries( count, true, true );
      } finally {
        releaseLock();
      }
    } else {
        throw new F1Exception((short) 2);
    }
  }

  @Override
  public void startCustomDefinedFormatSession() throws F1Exception {
    getLock();

    try {
      // Opens the custom-defined session with true; startUserDefinedFormatSession() passes false.
      this.document.getLayout().startSession( true );
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public void startUserDefinedFormatSession() throws F1Exception {
    getLock();

    try {
      this.document.getLayout().startSession( false );
    } finally {
      this.releaseLock();
    }
  }

  @Override
  public boolean usesAxes() {
    getLock();

    boolean uses;
    try {
      // The uses* queries each report one document flag: axes from isValid(), cross-between from
      // isSelected(), series lines from isZoomed(), size values from isBusy(), stacking from
      // isGridVisible(), stock options from isLegendVisible(), trend lines from isTitleVisible(),
      // vary colours from isAutoScale() and x values from isDirty().
      uses = document.isValid();
    } finally {
      releaseLock();
    }

    return uses;
  }

  @Override
  public boolean usesBarOptions() {
    getLock();

    boolean uses;
    try {
      // Bar options are the one uses* query backed by a document method of the same name.
      uses = document.usesBarOptions();
    } finally {
      releaseLock();
    }

    return uses;
  }

  @Override
  public boolean usesCrossBetween() {
    getLock();

    boolean uses;
    try {
      uses = document.isSelected();
    } finally {
      releaseLock();
    }

    return uses;
  }

  @Override
  public boolean usesSeriesLines() {
    getLock();

    boolean uses;
    try {
      uses = document.isZoomed();
    } finally {
      releaseLock();
    }

    return uses;
  }

  @Override
  public boolean usesSizeValues() {
    getLock();

    boolean uses;
    try {
      uses = document.isBusy();
    } finally {
      releaseLock();
    }

    return uses;
  }

  @Override
  public boolean usesStacking() {
    getLock();

    boolean uses;
    try {
      uses = document.isGridVisible();
    } finally {
      releaseLock();
    }

    return uses;
  }

  @Override
  public boolean usesStockOptions() {
    getLock();

    boolean uses;
    try {
      uses = document.isLegendVisible();
    } finally {
      releaseLock();
    }

    return uses;
  }

  @Override
  public boolean usesTrendLines() {
    getLock();

    boolean uses;
    try {
      uses = document.isTitleVisible();
    } finally {
      releaseLock();
    }

    return uses;
  }

  @Override
  public boolean usesVaryColors() {
    getLock();

    boolean uses;
    try {
      uses = document.isAutoScale();
    } finally {
      releaseLock();
    }

    return uses;
  }

  @Override
  public boolean usesXValues() {
    getLock();

    boolean uses;
    try {
      uses = document.isDirty();
    } finally {
      releaseLock();
    }

    return uses;
  }

  /**
   * Public and unlocked; inside this class it is only called after a lock has been taken. Its only
   * action is document.isPrinting(), whose boolean result is discarded, and it differs from
   * invalidateData(), which calls the document's refresh().
   */
  public void refresh() {
    this.document.isPrinting();
  }
}
