package com.elrevia.chart;

import com.grid.mvc.BaseView;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.GridMetrics;
import com.quavivan.ui.ChartHost;
import com.elrevia.util.F1Exception;

import java.util.Vector;

public class ChartController extends BaseView
    implements ChartListener
{
    private ChartModel2 model;
    private ChartItemView chartModel;
    private HoverTracker tracker;
    private ChartViewEvent notifier;
    private Vector series;
    private ChartHost host;
    private boolean live;
    Canvas tip;
    private int pendingFlags;
    private boolean refreshing;
    private HoverTracker tipTracker;

    /**
     * Only registers as a chart listener when there is a host; destroy uses the same check before
     * removing it.
     */
    ChartController(ChartModel2 model, ChartHost host)
    {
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
     * Does nothing when the tip state already matches the global setting; otherwise creates or
     * drops the tip tracker and tells the host.
     */
    public void showTips()
    {
        // Assumes host is non-null; a host-less controller fails here when tips change.
        if (hasTip() == BaseView.tipsEnabled)
            return;

        tipTracker = BaseView.tipsEnabled ? new HoverTracker(this) : null;
        host.showTips(BaseView.tipsEnabled);
    }

    public void dataChanged(ChartEvent chartEvent)
    {
        getChart().onChartEvent(chartEvent);
    }

    public void dataPointChanged(ChartEvent chartEvent)
    {
        getChart().onChartEvent(chartEvent);
    }

    /**
     * Removing the listener is done inside an update bracket; fields are then cleared so later
     * calls on this controller fail quickly.
     */
    public void destroy()
    {
        if (model != null && host != null)
        {
            beginUpdate();
            try
            {
                model.removeChartListener(this);
            }
            finally
            {
                endUpdate();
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
     * Releases the canvas used for drag feedback; ensureTip creates a new one on next use.
     */
    void flushPending()
    {
        if (tip != null)
        {
            releaseCanvas(tip);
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
     * The chart view is created on first use and then cached until destroy.
     */
    ChartItemView getChart() {
        if (chartModel == null) chartModel = new ChartItemView(model, this);
        return chartModel;
    }

    public GridMetrics getRenderModel()
    {
        return getChart().getLayoutModel().getMetrics();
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
     * Runs a hit pass without drawing (null canvas) at the given point and returns the text of the
     * promoted item, or null when tips are off.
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

    public ChartViewListener getSeries(int index)
    {
        return (ChartViewListener)series.elementAt(index);
    }

    public int getSeriesCount()
    {
        return series == null ? 0 : series.size();
    }

    /**
     * Creates the shared event only when listeners exist; false means there is no one to notify.
     */
    private boolean ensureHelper() {
        if (getSeriesCount() > 0) {
            if (notifier == null) notifier = new ChartViewEvent(this);
            return true;
        }
        return false;
    }

    /**
     * Only a relayout invalidates; listeners are told in both cases.
     */
    void refresh(boolean relayout)
    {
        if (relayout)
        {
            getChart().layoutAll();
            invalidate();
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

    public void initialize()
    {
        super.initialize();
        ChartItemView chartView = getChart();
        setContent(chartView);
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
     * Assumes host is non-null.
     */
    public void paint(Canvas canvas, int x, int y, int width, int height)
    {
        if (host.isFirstWizard()) {
            getChart().drawPreview(canvas);
        } else {
            getChart().drawWithTracker(canvas, getTracker());
        }
    }

    public void plotChanged(ChartEvent chartEvent)
    {
        getChart().onChartEvent(chartEvent);
    }

    public void execute(boolean flag, Object target) throws F1Exception
    {
        beginUpdate();
        try
        {
             new ChartUpdate(model, getViewContext(), target).apply(flag, true);
        }
        finally
        {
            endUpdate();
        }
    }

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
        beginUpdate();
        try
        {
            if (live != value)
            {
                live = value;

                // Turning live off clears the active selection; any failure there is ignored so
                // the state change and refresh still happen.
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

                refresh(false);
            }
        }
        finally
        {
            endUpdate();
        }
    }

    public void setZoom(int zoom) throws F1Exception
    {
        beginUpdate();
        try {
            // Zoom is a percentage from 10 to 400 inclusive; outside values throw before anything
            // changes.
            if (zoom < 10 || zoom > 400) {
                throw new F1Exception((short) 2);
            }
            ChartItemView chartView = getChart();
            if (chartView.getZoom() != zoom) {
                chartView.setZoom(zoom);
                refresh(true);
            }
        } finally {
            endUpdate();
        }
    }

    /**
     * Returns false when no canvas is available; callers then skip drawing feedback.
     */
    boolean ensureTip()
    {
        if (tip == null)
        {
            tip = acquireCanvas();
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
     * Other controllers on the same model get a full relayout, while this one only notifies its
     * listeners.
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

    /**
     * The refreshing flag stops a nested call from this method from running again, and the pending
     * flags are always cleared, even after a failure.
     */
    public void processUpdate()
    {
        if (!refreshing)
        {
            refreshing = true;
            try
            {
                super.processUpdate();
                // Bit 1 finishes the edit, bit 2 applies the pending hit, bit 4 flushes repaint;
                // they run in that order.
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
     * Flags from several calls are combined until the next processUpdate handles them.
     */
    void requestUpdate(int flags)
    {
        pendingFlags |= flags;
        super.scheduleUpdate();
    }

    boolean wantsInput()
    {
        return host.wantsUserInput();
    }
}
