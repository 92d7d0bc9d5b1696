/*
 * Connects a ChartModel2 to a view: when it has a host it registers as the model's chart listener,
 * forwards each chart event to a lazily created ChartItemView, and paints through that view.
 * Registered ChartViewListeners hear about view and selection changes through one shared
 * ChartSelectionEvent, which exists only while at least one listener does. Model-changing calls
 * such as execute, setLive and setViewScale hold the model lock and release it in finally.
 * onRefresh fits the chart to the content area and then carries out the work that requestUpdate
 * queued as bit flags.
 */
package com.elrevia.chart;

import com.grid.mvc.View2;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.GridMetrics;
import com.quavivan.ui.WizardView;
import com.elrevia.util.F1Exception;

import java.util.Vector;

public class ChartController extends View2
    implements ChartListener
{
    private ChartModel2 model;
    private ChartItemView chartModel;
    private HoverTracker tracker;
    /**
     * Null whenever no listeners are registered; ensureHelper creates it and removeSeries drops
     * it.
     */
    private ChartSelectionEvent notifier;
    private Vector series;
    private WizardView host;
    private boolean live;
    Canvas tip;
    /**
     * Bits queued by requestUpdate: 1 finishes the tracker's edit, 2 applies its pending target, 4
     * flushes the chart's repaint; onRefresh clears them all.
     */
    private int pendingFlags;
    /**
     * Set while onRefresh runs, so a refresh triggered from inside it is ignored.
     */
    private boolean refreshing;
    /**
     * Non-null exactly while tips are on; hasTip tests for it.
     */
    private HoverTracker tipTracker;

    ChartController(ChartModel2 model, WizardView host)
    {
        // Without a host the view gets no adapter and the controller never listens to the model.
        super(model, host == null ? null : host.getAdapter());
        this.host = host;
        this.model = model;
        live = true;
        if (this.host != null)
            this.model.addChartListener(this);
    }

    public void addSeries(ChartViewListener listener)
    {
        if (series == null)
            series = new Vector();

        series.addElement(listener);
    }

    public void axisChanged(ChartEvent chartEvent)
    {
        getChart().onChartEvent(chartEvent);
    }

    public void chartChanged(ChartEvent chartEvent)
    {
        getChart().onChartEvent(chartEvent);
    }

    /**
     * Follows the static View2.debugEnabled flag: returns at once when the tip state already
     * matches, otherwise creates or drops the tip tracker and tells the host, which must be
     * non-null here.
     */
    public void showTips()
    {
        if (hasTip() == View2.debugEnabled)
            return;

        tipTracker = View2.debugEnabled ? new HoverTracker(this) : null;
        host.showTips(View2.debugEnabled);
    }

    public void dataChanged(ChartEvent chartEvent)
    {
        getChart().onChartEvent(chartEvent);
    }

    public void dataPointChanged(ChartEvent chartEvent)
    {
        getChart().onChartEvent(chartEvent);
    }

    public void destroy()
    {
        // The listener is removed under the lock only when it was registered, which needs both
        // model and host.
        if (model != null && host != null)
        {
            lockModel();
            try
            {
                model.removeChartListener(this);
            }
            finally
            {
                unlockModel();
            }
        }

        host = null;
        model = null;
        chartModel = null;
        tracker = null;
        notifier = null;

        if (series != null)
        {
            series.removeAllElements();
            series = null;
        }

        super.destroy();
    }

    /**
     * Releases the tip canvas taken by ensureTip, so the next ensureTip fetches a fresh one at the
     * current zoom.
     */
    void flushPending()
    {
        if (tip != null)
        {
            releaseDC(tip);
            tip = null;
        }
    }

    void notifySelection()
    {
        if (ensureHelper())
        {
            int count = getSeriesCount();
            for (int i = 0; i < count; i++)
                getSeries(i).selectionChanged(notifier);
        }
    }

    void notifyView()
    {
        if (ensureHelper())
        {
            int count = getSeriesCount();

            for (int i = 0; i < count; i++)
                getSeries(i).viewChanged(notifier);
        }
    }

    /**
     * Created on first use and shared by every event handler, painting and layout call.
     */
    ChartItemView getChart() {
        if (chartModel == null) chartModel = new ChartItemView(model, this);
        return chartModel;
    }

    public GridMetrics createLayout()
    {
        return model.getLayout().getAnnotations();
    }

    public int getZoom()
    {
        return getChart().getZoom();
    }

    public HoverTracker getTracker() {
        if (tracker == null) tracker = new HoverTracker(this);
        return tracker;
    }

    /**
     * Hit tests at x,y in tracker mode 1 by running the view's drawing pass with a null canvas,
     * then promotes the hover and returns its text; with tips off it returns null.
     */
    public String getTipText(int x, int y)
    {
        if (hasTip())
        {
            HoverTracker hover = tipTracker;
            hover.setPosition(x, y, (short)1);
            getChart().drawWithTracker(null, hover);
            hover.promote();
            return hover.getText();
        }

        return null;
    }

    /**
     * The list is null when empty, so callers bound index with getSeriesCount first.
     */
    public ChartViewListener getSeries(int index)
    {
        return (ChartViewListener)series.elementAt(index);
    }

    public int getSeriesCount()
    {
        return series == null ? 0 : series.size();
    }

    /**
     * True when listeners exist, creating the shared event on the first such call.
     */
    private boolean ensureHelper() {
        if (getSeriesCount() > 0) {
            if (notifier == null) notifier = new ChartSelectionEvent(this);
            return true;
        }
        return false;
    }

    /**
     * With relayout the chart is laid out and the view invalidated first; listeners are notified
     * either way.
     */
    void refresh(boolean relayout)
    {
        if (relayout)
        {
            getChart().layoutAll();
            invalidateView();
        }

        notifyView();
    }

    public boolean isLive()
    {
        return live;
    }

    public boolean hasTip()
    {
        return tipTracker != null;
    }

    /**
     * The chart view becomes the view's data and is laid out before first use.
     */
    public void onPrepare()
    {
        super.onPrepare();
        ChartItemView chartView = getChart();
        setViewData(chartView);
        chartView.layoutAll();
    }

    public void legendChanged(ChartEvent chartEvent)
    {
        getChart().onChartEvent(chartEvent);
    }

    public void modified()
    {
    }

    /**
     * The host's first wizard draws the chart plainly; other hosts draw with the shared tracker.
     */
    public void paintFrame(Canvas canvas, int x, int y, int width, int height)
    {
        if (host.isFirstWizard()) {
            getChart().draw(canvas);
        } else {
            getChart().drawWithTracker(canvas, getTracker());
        }
    }

    public void plotChanged(ChartEvent chartEvent)
    {
        getChart().onChartEvent(chartEvent);
    }

    /**
     * The update runs under the model lock, which finally releases even when apply throws
     * F1Exception.
     */
    public void execute(boolean flag, Object target) throws F1Exception
    {
        lockModel();
        try
        {
             new ChartUpdate(model, getAdapter2(), target).apply(flag, true);
        }
        finally
        {
            unlockModel();
        }
    }

    /**
     * Once the last listener leaves, the list and the shared event are dropped so notifications
     * stop.
     */
    public void removeSeries(ChartViewListener listener)
    {
        if (series != null)
        {
            series.removeElement(listener);
            if (series.size() < 1)
            {
                series = null;
                notifier = null;
            }
        }
    }

    public void seriesChanged(ChartEvent chartEvent)
    {
        getChart().onChartEvent(chartEvent);
    }

    public void setLive(boolean value)
    {
        lockModel();
        try
        {
            if (live != value)
            {
                live = value;

                // Turning live off deactivates the tracker; any error from that is swallowed so
                // the flag change and the refresh still happen.
                if (value == false)
                {
                    try
                    {
                        getTracker().activate((short)0);
                    }
                    catch (Throwable ignored)
                    {
                    }
                }

                // Listeners are notified without a relayout.
                refresh(false);
            }
        }
        finally
        {
            unlockModel();
        }
    }

    public void setViewScale(int zoom) throws F1Exception
    {
        lockModel();
        try {
            // Accepts 10 to 400 inclusive; 5 or 401 throw F1Exception with code 2, and the lock is
            // still released through finally.
            if (zoom < 10 || zoom > 400) {
                throw new F1Exception((short) 2);
            }
            ChartItemView chartView = getChart();
            if (chartView.getZoom() != zoom) {
                chartView.setZoom(zoom);
                refresh(true);
            }
        } finally {
            unlockModel();
        }
    }

    /**
     * Fetches the view's draw context once and sets it to the chart's zoom; false when the view
     * has none.
     */
    boolean ensureTip()
    {
        if (tip == null)
        {
            tip = getDrawContext();
            if (tip != null)
                tip.setZoom(getZoom());
        }

        return tip != null;
    }

    public void titleChanged(ChartEvent chartEvent)
    {
        getChart().onChartEvent(chartEvent);
    }

    /**
     * Each ChartController among the model's listeners refreshes: the others lay out again, while
     * this one only notifies its own listeners.
     */
    void refreshOthers()
    {
        int count = model.getCount();
        for (int i = 0; i < count; i++)
        {
            ChartListener listener = model.getListener(i);
            if (listener instanceof ChartController)
                ((ChartController)listener).refresh(listener != this);
        }
    }

    public void onRefresh()
    {
        // Reentry guard; the flags are reset in finally, so a failing step does not leave them
        // queued.
        if (!refreshing)
        {
            refreshing = true;
            try
            {
                super.onRefresh();
                fitChart();
                if ((pendingFlags & 1) != 0)
                    getTracker().finishEdit(true);

                if ((pendingFlags & 2) != 0)
                    getTracker().applyPending();

                if ((pendingFlags & 4) !=0)
                    getChart().flushRepaint();
            }

            finally
            {
                refreshing = false;
                pendingFlags = 0;
            }
        }
    }

    /**
     * The chart fills the view's content area; the adapter refreshes the view when the window is
     * resized, and a new size lays the chart out again.
     */
    private void fitChart()
    {
        ChartItemView chartView = getChart();
        Bounds2 area = new Bounds2();
        getContentBounds(area);
        // Layout runs only when the content area actually changed.
        if (!chartView.sameAs(area))
        {
            chartView.copyFrom(area);
            chartView.layoutAll();
        }
    }

    /**
     * Flags are OR-ed, so requests made before the next refresh add up: 1 then 4 leaves 5.
     */
    void requestUpdate(int flags)
    {
        pendingFlags |= flags;
        super.markDirty();
    }

    boolean wantsInput()
    {
        return host.wantsUserInput();
    }
}
