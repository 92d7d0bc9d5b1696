/*
 * Base dialog for chart property dialogs: it holds a JChart and its ChartModel, and offers helpers
 * that create and add each kind of tab. resetTabs fetches a Format through syncSelection and hands
 * that same object to every tab, whose apply methods edit it. beforeRun then writes it back
 * through setFormat if anything changed and clears the change flags. Subclasses override
 * syncSelection and setFormat to target another format, and acceptsSeriesType to restrict which
 * selections may open the dialog.
 */
package com.f1j.swing.chart;

import com.elrevia.chart.ChartModel;
import com.elrevia.chart.Constants;
import com.elrevia.chart.Format;
import com.grid.mvc.Command;
import com.elrevia.paint.CellValue;
import com.elrevia.paint.ColorState;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.menu.swing.tools.TabbedDialog;
import com.elrevia.util.F1Exception;

import java.awt.event.WindowEvent;

abstract class ChartPageBase
    extends TabbedDialog
    implements Constants {
  private JChart chart;
  ChartModel chartModel;
  /**
   * The one Format object shared with all tabs; edits from any tab collect here until beforeRun
   * writes it back.
   */
  private Format selectionFormat;

  /**
   * chartModel is set here and read by every OptionsPageBase constructor, so tabs can only be
   * added after this constructor returns, as subclass constructors do.
   */
  public ChartPageBase (JChart chart, boolean modal, int i) {
    super(chart, chart.getAdapter(),
          Resources.getResources(chart.getAdapter().getGroup()),
          modal, i);
    this.chart = chart;
    chartModel = this.chart.getChartModel();
  }

  JChart getChart() {
    return chart;
  }

  void addTopicPage (int helpIndex) {
    addTab(new WrappedComponentPanel(this, helpIndex));
  }

  /**
   * Adds a fill page whose pattern is replaced by the given CellValue each time it is populated.
   */
  FillOptionsPage addFillPageWithFormat (CellValue pattern, boolean border) {
    FillOptionsPage page = new FillOptionsPage(this, border, pattern);
    addTab(page);
    return page;
  }

  /**
   * Adds a fill page without a fixed pattern; border is passed through to it.
   */
  FillOptionsPage enableTabs (boolean border) {
    FillOptionsPage page = new FillOptionsPage(this, border);
    addTab(page);
    return page;
  }

  void addFontPage() {
    addTab(new ListPage(this));
  }

  void addScalePage() {
    addTab(new DataLabelsPanel(this));
  }

  /**
   * Adds a legend page; titled chooses whether it shows its own title.
   */
  void lockTabs (boolean titled) {
    LegendPage legend = new LegendPage(this);
    legend.setUseOwnTitle(titled);
    addTab(legend);
  }

  MarkerTab addListPage (int index) {
    MarkerTab tab = new MarkerTab(this, index);
    addTab(tab);
    return tab;
  }

  void addDataLabelPage() {
    addTab(new ValueFormatPanel(this));
  }

  RangePage addRangePage() {
    RangePage rangePage = new RangePage(this);
    addTab(rangePage);
    return rangePage;
  }

  RangePage addRangePage (ColorState color) {
    RangePage rangePage = new RangePage(this, color);
    addTab(rangePage);
    return rangePage;
  }

  void addSeriesPage (boolean titled) {
    SeriesOptionsPage page = new SeriesOptionsPage(this);
    page.setUseOwnTitle(titled);
    addTab(page);
  }

  /**
   * Nothing is written when no tab changed the format. If setFormat throws, the error is swallowed
   * and the change flags stay set.
   */
  protected void beforeRun() {
    if (selectionFormat == null || !selectionFormat.isAnythingChanged()) {
      return;
    }

    try {
      setFormat(selectionFormat);
      selectionFormat.setAllChanged(false);
    }
    catch (Throwable e) {

    }

  }

  /**
   * Throws F1Exception code 35 when the subclass rejects the selection's type. The base version
   * accepts every type.
   */
  void checkSelectionType() throws F1Exception {
    if (!acceptsSeriesType(chartModel.getSelection().getType())) {
      throw new F1Exception((short) 35);
    }

  }

  boolean acceptsSeriesType (short type) {
    return true;
  }

  /**
   * The undo command is labelled with the dialog's title.
   */
  protected Command createPageData() throws F1Exception {
    return chartModel.createUndoableEdit(getTitle());

  }

  Format syncSelection() throws Throwable {
    return chartModel.getSelectionFormat();

  }

  /**
   * Series types 1 and 8 count as special.
   */
  boolean isSpecialSeriesType() throws F1Exception {
    short type = chartModel.getSeriesType();
    return (type == 1 || type == 8);
  }

  /**
   * Every tab is cast to OptionsPageBase. A failure while fetching or distributing the format is
   * swallowed, leaving later tabs with their previous format, and the base reset still runs.
   */
  protected void resetTabs() {
    try {
      selectionFormat = syncSelection();

      for (int i = 0, count = getTabCount(); i < count; i++) {
        ( (OptionsPageBase) getTab(i)).setFormat(selectionFormat);

      }
    }
    catch (Throwable e) {

    }
    super.resetTabs();
  }

  void setFormat (Format format) throws Throwable {
    chartModel.setSelectionFormat(format);

  }

  /**
   * The chart, model and format references are dropped once the window closes.
   */
  public void windowClosed (WindowEvent evt) {
    super.windowClosed(evt);
    chart = null;
    chartModel = null;
    selectionFormat = null;
  }

  /**
   * If the chart was destroyed before the dialog opened, the dialog disposes itself at once.
   */
  public void windowOpened (WindowEvent evt) {
    super.windowOpened(evt);
    if (chart.isDestroyed()) {
      dispose();
    }
  }

}
