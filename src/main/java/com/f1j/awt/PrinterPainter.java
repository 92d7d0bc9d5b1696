package com.f1j.awt;

import com.elrevia.paint.PrintSetup;
import com.elrevia.paint.RenderSettings;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints a job through java.awt.print, in points (72 to the inch). A printer is a device: where no
 * printer is installed and the caller handed in no job, the pages are painted through the same
 * print method onto images of the page size instead.
 */
public class PrinterPainter extends PrintSetup implements Printable {

    private java.awt.Component destination;

    private PrinterJob job;

    public PrinterPainter(RenderSettings settings, Object destination, com.grid.mvc.Adapter adapter, Group group,
            Object job) {
        super(settings, adapter, group);
        this.destination = (java.awt.Component) destination;
        this.job = (PrinterJob) job;
    }

    protected void reportError(int code) throws F1Exception {
        throw new F1Exception((short) code);
    }

    protected int countPages() throws F1Exception {
        return owner.countPages(page);
    }

    public void execute(boolean prompt, boolean wait) throws F1Exception {
        // A job handed in is always treated as a device. A job made here is a device only when a
        // print service exists.
        boolean device = job != null;
        if (job == null) {
            job = PrinterJob.getPrinterJob();
            device = job.getPrintService() != null;
        }
        PageFormat format = job.defaultPage();
        // The pages are laid out for a canvas of the same resolution as the one they print on.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics g = scratch.getGraphics();
        page = acquire(g);
        try {
            // Right and bottom margins are what the imageable area leaves. For example, 612 - 72 -
            // 468 gives a 72-point right margin.
            layout(format.getWidth(), format.getHeight(), format.getImageableX(), format.getImageableY(),
                    format.getWidth() - format.getImageableX() - format.getImageableWidth(),
                    format.getHeight() - format.getImageableY() - format.getImageableHeight(), 0, 0, 1, 0);
        } finally {
            // The scratch canvas is freed here; print acquires a fresh one for each page.
            release(page);
            g.dispose();
        }
        // The job paints the margins itself, so the whole sheet of paper is handed to it.
        Paper paper = new Paper();
        paper.setSize(owner.getPaperWidth(), owner.getPaperHeight());
        paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
        // With portrait orientation, the paper's width and height are used as given and not
        // swapped.
        format.setOrientation(PageFormat.PORTRAIT);
        format.setPaper(paper);
        // Without a device, each page is painted through print onto a white image of the paper
        // size, which is then dropped.
        if (!device) {
            for (pageIndex = 0; pageIndex < pageTotal; pageIndex++) {
                BufferedImage image = new BufferedImage((int) paper.getWidth(), (int) paper.getHeight(),
                        BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = image.createGraphics();
                g2.setColor(Color.white);
                g2.fillRect(0, 0, image.getWidth(), image.getHeight());
                print(g2, format, pageIndex);
                g2.dispose();
            }
            return;
        }
        job.setPrintable(this, format);
        job.setCopies(copies);
        try {
            // With no prompt the job prints at once. A cancelled dialog prints nothing and reports
            // no error.
            if (!prompt || job.printDialog()) {
                job.print();
            }
        } catch (PrinterException e) {
            // Every PrinterException becomes error code 1.
            reportError(1);
        }
    }

    public int print(Graphics graphics, PageFormat format, int index) {
        // The print system calls with rising indices until NO_SUCH_PAGE and may repeat an index,
        // so every call paints the whole page.
        if (index >= pageTotal) {
            return NO_SUCH_PAGE;
        }
        // The canvas is released even when painting throws.
        page = acquire(graphics);
        try {
            owner.paintPage(page, index);
        } finally {
            release(page);
        }
        return PAGE_EXISTS;
    }

    private com.elrevia.paint.Canvas acquire(Graphics graphics) {
        com.elrevia.paint.Canvas canvas = AwtGraphicsFactory.getInstance().acquireContext(destination, graphics,
                adapter, false, group);
        canvas.setLogicalSize(72, 72);
        return canvas;
    }

    private void release(com.elrevia.paint.Canvas canvas) {
        AwtGraphicsFactory.getInstance().releaseContext(canvas);
    }
}
