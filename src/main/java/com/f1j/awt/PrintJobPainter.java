package com.f1j.awt;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.PrintSetup;
import com.elrevia.paint.RenderSettings;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.JobAttributes;
import java.awt.PageAttributes;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.print.PrintServiceLookup;

/**
 * Prints a job through a java.awt.PrintJob, one Graphics a page at the job's resolution. A printer
 * is a device: where no printer is installed and the caller handed in no job, the pages are
 * painted through the same code onto images of the page size, at the screen's resolution.
 */
public class PrintJobPainter extends PrintSetup {

    private java.awt.Component destination;

    private PrintJob job;

    private int resolution;

    public PrintJobPainter(RenderSettings settings, Object destination, com.grid.mvc.Adapter adapter, Group group,
            Object job) {
        super(settings, adapter, group);
        this.destination = (java.awt.Component) destination;
        this.job = (PrintJob) job;
    }

    protected void reportError(int code) throws F1Exception {
        throw new F1Exception((short) code);
    }

    protected int countPages() throws F1Exception {
        return owner.countPages(page);
    }

    public void execute(boolean prompt, boolean wait) throws F1Exception {
        // A job is requested only when none was handed in and a default printer exists. Otherwise
        // job stays null and the pages go to images.
        if (job == null && PrintServiceLookup.lookupDefaultPrintService() != null) {
            JobAttributes attributes = new JobAttributes();
            attributes.setDialog(prompt ? JobAttributes.DialogType.NATIVE : JobAttributes.DialogType.NONE);
            job = Toolkit.getDefaultToolkit().getPrintJob(((Adapter) adapter).getParentFrame(destination), "",
                    attributes, new PageAttributes());
            // getPrintJob returns null when the user cancels the dialog, and then nothing is
            // printed.
            if (job == null) {
                return;
            }
        }
        Dimension size;
        if (job != null) {
            resolution = job.getPageResolution();
            size = job.getPageDimension();
        } else {
            // No printer: a letter page at the screen's resolution.
            resolution = Toolkit.getDefaultToolkit().getScreenResolution();
            // Letter paper is 8.5 by 11 inches, so at 96 dpi the page is 816 by 1056 pixels.
            size = new Dimension(resolution * 17 / 2, resolution * 11);
        }
        // This gives points per device pixel. At 300 dpi it is 0.24, so a page 2550 pixels wide
        // lays out as 612 points.
        double points = 72.0 / resolution;
        Graphics g = pageGraphics(size);
        // countPages measures on page, so a canvas must exist before layout.
        page = acquire(g);
        try {
            // A PrintJob leaves the margins to the content, so the defaults are 0.
            layout(size.width * points, size.height * points, 0, 0, 0, 0, 0, 0, 1, 0);
            for (pageIndex = 0; pageIndex < pageTotal; pageIndex++) {
                // A PrintJob gives one Graphics per page, so the previous canvas and Graphics are
                // released before the next page's are taken.
                if (pageIndex > 0) {
                    release(page);
                    g.dispose();
                    g = pageGraphics(size);
                    page = acquire(g);
                }
                owner.paintPage(page, pageIndex);
            }
        } finally {
            // The last page is released and the job ended even when painting throws; ending the
            // job is what sends it to the printer.
            release(page);
            g.dispose();
            if (job != null) {
                job.end();
            }
        }
    }

    /**
     * The Graphics of the next page: the job's, or a white image of the page size.
     */
    private Graphics pageGraphics(Dimension size) {
        if (job != null) {
            return job.getGraphics();
        }
        Graphics g = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB).getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, size.width, size.height);
        return g;
    }

    private Canvas acquire(Graphics graphics) {
        Canvas canvas = AwtGraphicsFactory.getInstance().acquireContext(destination, graphics, adapter, false, group);
        // Both axes get the device resolution, to match the page size in pixels computed above.
        canvas.setLogicalSize(resolution, resolution);
        return canvas;
    }

    private void release(Canvas canvas) {
        AwtGraphicsFactory.getInstance().releaseContext(canvas);
    }
}
