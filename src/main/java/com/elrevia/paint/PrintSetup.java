package com.elrevia.paint;

import com.grid.mvc.Adapter;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;

/**
 * Base class for print and preview jobs. A job is created by an
 * {@link Adapter} for a {@link RenderSettings} owner and a {@link Group}
 * that provides the content.
 */
public abstract class PrintSetup extends Obj {

    protected Adapter adapter;
    protected int columns;
    protected int copies;
    protected Group group;
    protected Canvas page;
    protected int pageIndex;
    protected int pageTotal;

    protected RenderSettings owner;
    protected int rows;

    /**
     * Constructor. Creates a new {@link PrintSetup}.
     * 
     * @param owner the settings of this job.
     * @param gui the {@link Adapter} that created this job.
     * @param source the model which provides the content.
     */
    public PrintSetup( RenderSettings owner, Adapter gui,
                       Group source ) {
        // -1 marks counts that layout has not yet computed.
        this.pageIndex = -1;
        this.pageTotal = -1;
        this.copies = -1;
        this.columns = -1;
        this.rows = -1;
        this.owner = owner;
        this.adapter = gui;
        this.group = source;
    }

    /**
     * Reports an error from within the job.
     * 
     * @param code the error code.
     */
    protected abstract void reportError( int code ) throws F1Exception;

    /**
     * Executes the job.
     * 
     * @throws F1Exception if the job cannot be executed.
     */
    public abstract void execute( boolean synchronous,
                                  boolean completion ) throws F1Exception;

    /**
     * Fills every setting of the owner that is still unset (negative) with the
     * given default, checks the margins against the page size and computes the
     * page and copy counts.
     */
    protected void layout( double paperWidth, double paperHeight, double left,
                           double top, double right, double bottom,
                           int pageIndex, int direction, int copies, int collated )
            throws F1Exception {

        // Captured before any defaults are applied. If visibility turns on during layout, it is
        // switched back off at the end.
        boolean visible = owner.isVisible();

        // set missing parameters at this point

        if( owner.getPaperWidth() < 0d ) {
            owner.setPaperWidth( paperWidth );
        }
        if( owner.getPaperHeight() < 0d ) {
            owner.setPaperHeight( paperHeight );
        }
        if( owner.getLeftMargin() < 0d ) {
            owner.setLeftMargin( left );
        }
        if( owner.getTopMargin() < 0d ) {
            owner.setTopMargin( top );
        }
        if( owner.getRightMargin() < 0d ) {
            owner.setRightMargin( right );
        }
        if( owner.getBottomMargin() < 0d ) {
            owner.setBottomMargin( bottom );
        }
        if( owner.getPageIndex() < 0 ) {
            owner.setPageIndex( pageIndex );
        }
        if( owner.getDirection() < 0 ) {
            owner.setDirection( direction );
        }
        if( owner.getCopies() < 0 ) {
            owner.setCopies( copies );
        }
        if( owner.getCollated() < 0 ) {
            owner.setCollated( collated );
        }
        // Error 22 when the left and right margins together reach the paper width, or the top and
        // bottom margins reach the paper height. If reportError returns instead of throwing,
        // layout carries on.
        if( ( owner.getLeftMargin() + owner.getRightMargin() >= owner
                .getPaperWidth() )
                || ( ( owner.getTopMargin() + owner.getBottomMargin() >= owner
                        .getPaperHeight() ) ) ) {
            reportError( 22 );
        }

        // parameters are set at this point; compute page and copy count

        try {
            this.pageTotal = countPages();
        } catch( F1Exception e ) {
            // A failure in countPages is passed on through reportError with its own error code.
            reportError( e.getError() );
        }

        if( pageTotal <= 0 ) {
            // A job with no pages reports error 21.
            reportError( 21 );
        }

        // The copy count comes from the settings. Zero or a negative value is raised to 1.
        this.copies = owner.getCopies();
        if( this.copies <= 0 ) {
            // at least one copy
            this.copies = 1;
        }

        if( !visible && owner.isVisible() ) {
            owner.setEnabled( false );
        }
    }

    /**
     * Counts the number of pages involved in this job.
     * 
     * @return pages the number of pages in the job.
     * @throws F1Exception when the job cannot be performed.
     */
    protected abstract int countPages() throws F1Exception;
}
