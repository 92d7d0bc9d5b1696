/*
 * Adapts a PrintFormat to the RenderSettings interface used by print and preview jobs, converting
 * units on the way: margins are held in inches and paper size in twips, while callers see points.
 * The constructor asks the Adapter for a preview or print job, and execute hands control to that
 * job. Every getter and setter that touches settings brackets the access with the subclass's lock
 * and unlock, releasing in a finally block so an exception still unlocks. The values behind
 * getDirection and getPageIndex live only in this object and start at -1, which PrintSetup.layout
 * treats as unset and fills with its defaults.
 */
package com.elrevia.paint;

import com.grid.mvc.Adapter;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

/**
 * Base implementation of {@link RenderSettings} for print and preview jobs.
 * The job itself is created through an {@link Adapter}; the settings are kept
 * in a {@link PrintFormat} instance that is accessed between {@link #lock()}
 * and {@link #unlock()}.
 */
public abstract class PrintJobBase extends Obj implements RenderSettings {

    /**
     * Read and written only between lock() and unlock(), except in the constructor. The margin,
     * paper, copies and collated getters and setters below map onto its settings of those names.
     */
    protected PrintFormat settings;

    /**
     * Reported by isVisible and written only by setEnabled, which stores its inverse in
     * settings.disabled.
     */
    private boolean autoScale;
    private int currentPage;

    /**
     * Returned by getDirection and written by setDirection; it is never passed to settings.
     */
    private int pageCount;

    private PrintSetup job;

    public PrintJobBase( Adapter adapter, PrintFormat settings, boolean preview,
                        Object device ) {

        // create the implementation specific job for printing or previewing

        if( preview ) {
            // A preview job receives only this object, while a print job also receives the target
            // device.
            job = adapter.createPreviewJob( this );
        } else {
            job = adapter.createPrintJob( this, device );
        }
        // -1 marks both values as unset, so PrintSetup.layout replaces them with the defaults it
        // is given.
        pageCount = -1;
        currentPage = -1;
        this.settings = settings;
    }

    public double inchesToPoints( double n ) {
        // 72 points per inch, so an 8.5 inch margin value becomes 612 points.
        return n * 72d;
    }

    public double pointsToInches( double n ) {
        return n / 72d;
    }

    public int pointsToTwips( double n ) {
        // Adding 0.5 before the int cast rounds non-negative values to the nearest twip: 612.3
        // points gives 12246.5, stored as 12246.
        return (int) ( n * 20d + .5d );
    }

    public double twipsToPoints( double n ) {
        // 20 twips per point, so a 15840 twip paper height reads as 792 points.
        return n / 20d;
    }

    public void execute( boolean async, boolean blocking )
            throws F1Exception {

        // When the adapter supplied no job, the call fails with error code 1 instead of
        // dereferencing null.
        if( job == null ) {
            throw new F1Exception( (short) 1 );
        }
        job.execute( async, blocking );
    }

    public void setAlignment( int direction ) {

    }

    public double getBottomMargin() {
        // Each settings accessor follows this lock, try, finally unlock pattern, so the unlock
        // runs even if settings throws.
        lock();
        try {
            return inchesToPoints( settings.getBottomMargin() );
        } finally {
            unlock();
        }
    }

    public int getDirection() {
        return pageCount;
    }

    public double getLeftMargin() {
        lock();
        try {
            return inchesToPoints( settings.getLeftMargin() );
        } finally {
            unlock();
        }
    }

    public abstract void lock();

    public int getCopies() {
        lock();
        try {
            return settings.getCopies();
        } finally {
            unlock();
        }
    }

    public abstract int countPages( Canvas printCanvas );

    public int getCollated() {
        lock();
        try {
            // The boolean collated setting is exposed as 1 or 0, matching the int that setCollated
            // accepts.
            return settings.isCollated() ? 1 : 0;
        } finally {
            unlock();
        }
    }

    public double getPaperHeight() {
        lock();
        try {
            // Paper size is stored in twips, unlike the margins, which are stored in inches.
            return twipsToPoints( settings.getPaperHeight() );
        } finally {
            unlock();
        }
    }

    public double getPaperWidth() {
        lock();
        try {
            return twipsToPoints( settings.getPaperWidth() );
        } finally {
            unlock();
        }
    }

    public double getRightMargin() {
        lock();
        try {
            return inchesToPoints( settings.getRightMargin() );
        } finally {
            unlock();
        }
    }

    public int getPageIndex() {
        return currentPage;
    }

    public double getTopMargin() {
        lock();
        try {
            return inchesToPoints( settings.getTopMargin() );
        } finally {
            unlock();
        }
    }

    public int getScaledWidth( Canvas printCanvas, double scale ) {
        return (int) ( ( printCanvas.getLogicalWidth() * scale ) + .5d );
    }

    public int getScaledHeight( Canvas printCanvas, double scale ) {
        return (int) ( ( printCanvas.getLogicalHeight() * scale ) + .5d );
    }

    public boolean isVisible() {
        return autoScale;
    }

    public abstract void paintPage( Canvas canvas, int page );

    public int scaleToPixels( int points, double screenScale ) {
        // Converts points to pixels at screenScale dots per inch, rounded: 144 points at 96 gives
        // 13824 / 72 = 192 pixels.
        return (int) ( ( ( points * screenScale ) / 72d ) + .5d );
    }

    public int getPixelWidth( Canvas printCanvas, double scale ) {
        return scaleToPixels( printCanvas.getLogicalWidth(), scale );
    }

    public int getPixelHeight( Canvas printCanvas, double scale ) {
        return scaleToPixels( printCanvas.getLogicalHeight(), scale );
    }

    public abstract void unlock();

    public void setBottomMargin( double points ) {
        lock();
        try {
            settings.setBottomMargin( pointsToInches( points ) );
        } finally {
            unlock();
        }
    }

    public void setDirection( int i ) {
        pageCount = i;
    }

    public void setLeftMargin( double points ) {
        lock();
        try {
            settings.setLeftMargin( pointsToInches( points ) );
        } finally {
            unlock();
        }
    }

    public void setEnabled( boolean enable ) {
        lock();
        try {
            autoScale = enable;
            // Both flags are written inside one locked section, so the stored disabled flag is
            // always the inverse of the local flag after this call.
            settings.disabled = !enable;
        } finally {
            unlock();
        }
    }

    public void setCopies( int i ) {
        lock();
        try {
            settings.setNumberOfCopies( i );
        } finally {
            unlock();
        }
    }

    public void setCollated( int i ) {
        lock();
        try {
            // Only 1 means collated; any other value, including -1, clears the setting.
            settings.setCollated( i == 1 );
        } finally {
            unlock();
        }
    }

    public void setPaperHeight( double points ) {
        lock();
        try {
            // setPaperSize takes both dimensions, so the current width is read back and passed
            // unchanged, with the read and the write under the same lock.
            settings.setPaperSize( settings.getPaperWidth(), pointsToTwips( points ) );
        } finally {
            unlock();
        }
    }

    public void setPaperWidth( double points ) {
        lock();
        try {
            // Same as setPaperHeight, keeping the stored height while replacing the width.
            settings.setPaperSize( pointsToTwips( points ), settings.getPaperHeight() );
        } finally {
            unlock();
        }
    }

    public void setPageIndex( int i ) {
        currentPage = i;
    }

    public void setRightMargin( double points ) {
        lock();
        try {
            settings.setRightMargin( pointsToInches( points ) );
        } finally {
            unlock();
        }
    }

    public void setTopMargin( double points ) {
        lock();
        try {
            settings.setTopMargin( pointsToInches( points ) );
        } finally {
            unlock();
        }
    }
}
