/*
 * Hosts a chart in a Panel. The constructor wraps the given model in a ChartFacade tied to this
 * panel and takes its chart view. It attaches a ChartDragHandler as the view's controller,
 * initialises the inherited adapter with that view and handler, and creates the HvyWgtCtrlBase
 * that receives mouse events, removal and clipped bounds. The chart starts not live.
 * wantsUserInput reports the view's live flag, and view scaling goes straight to the view.
 */
package com.f1j.awt;

import com.elrevia.chart.ChartModel;
import com.elrevia.chart.ChartModel2;
import com.elrevia.chart.ChartFacade;
import com.elrevia.chart.ChartController;
import com.elrevia.chart.ChartDragHandler;
import com.grid.mvc.Model;
import com.elrevia.paint.Bounds2;
import com.quavivan.ui.Control;
import com.quavivan.ui.WizardView;
import com.elrevia.util.F1Exception;
import com.elrevia.util.LocaleUtil;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

public class Chart extends Panel implements WizardView, MouseEventHost {
    private transient HvyWgtCtrlBase control;

    private transient ChartModel model;

    public static final long serialVersionUID = 1L;

    public Chart() {
        // Both the no-argument and the Model constructor lead into the ChartModel2 constructor; a
        // Model that is not a ChartModel2 fails the cast with ClassCastException.
        this((ChartModel2)null);
    }

    public Chart(Model chartmodel) {
        this((ChartModel2)chartmodel);
    }

    public Chart(ChartModel2 chartmodel2) {
        LocaleUtil.initFactory();
        model = new ChartFacade(chartmodel2, this);
        view = model.getChartView();
        ChartDragHandler chartdraghandler = new ChartDragHandler(getChartView());
        getChartView().setController(chartdraghandler);
        // The adapter gets the same drag handler that was just set as the view's controller, so
        // both share one handler.
        adapter.init(view, chartdraghandler);
        control = new HvyWgtCtrlBase(this);
        // Until the view is made live, wantsUserInput returns false.
        getChartView().setLive(false);
    }

    public void destroy() {
        // The model reference is dropped before the superclass's teardown runs.
        model = null;
        super.destroy();
    }

    /**
     * Reports the component's own AWT bounds instead of asking the helper.
     */
    public void getBounds(Bounds2 bounds) {
        Rectangle rectangle = getBounds();
        bounds.setRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    public ChartController getChartView() {
        return (ChartController)view;
    }

    public Control getThis() {
        return this;
    }

    public boolean isFirstWizard() {
        return false;
    }

    public void launchWizard(boolean flag) {}

    protected void processMouseEvent(MouseEvent mouseevent) {
        control.processMouseEvent(mouseevent);
    }

    public void remove() {
        control.remove();
    }

    public void setBoundsWithClip(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        control.setBoundsWithClip(i, j, k, l, i1, j1, k1, l1);
    }

    public void setViewScale(int i) throws F1Exception {
        getChartView().setViewScale(i);
    }

    public void superProcessMouseEvent(MouseEvent mouseevent) {
        super.processMouseEvent(mouseevent);
    }

    public boolean wantsUserInput() {
        return getChartView().isLive();
    }
}
