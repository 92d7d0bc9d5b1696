/*
 * Wraps a TextEditor, mostly by delegation, and keeps any added text components as mirrors of it.
 * Edits that the editor or a mirror report to onEdit are copied to every other one through
 * propagateTo, and a selection is held back until the target text is long enough to take it. While
 * layout is on, relayout measures the text on the editor's canvas and grows, shrinks or moves the
 * editor bounds to fit. It follows the alignment and stays within the limit rectangle, the clip
 * rectangle and an optional BoundsValidator. createFormat and applyFontFormat pass font settings
 * out and back through a CellFormat2 owned by this object, while applyRequest and applyFormat load
 * text and runs with relayout put off to the end.
 */
package com.quavivan.ui;

import com.grid.mvc.Adapter;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.CellValue2;
import com.elrevia.paint.Font2;
import com.elrevia.paint.FormattedText;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.Rect;
import com.elrevia.paint.TextStyle;
import com.elrevia.util.Format;
import com.elrevia.util.CellFormat2;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;

import java.awt.Dimension;
import java.util.Vector;

/**
 * Wraps a text editor and keeps further text components in sync with it.
 */
public class CellTextField extends Obj 
    implements TextComponent2, TextListener2
{
    /**
     * The wrapped editor; most calls are passed straight to it, and it is also one of the targets
     * that edits are copied to.
     */
    private TextEditor      editor;
    /**
     * relayout does work only while this is true; setLayoutEnabled sets it, and applyRequest and
     * applyFormat clear it for a moment.
     */
    private boolean         suppressLayout = false;
    private Rect            clipRect;				//initialized when need be
    /**
     * Area the bounds may grow into; a zero width or height counts as unlimited in relayout.
     */
    private Rect            limitRect;		//initialized when need be
    private Adapter        adapter;
    private BoundsValidator validator;
    private GridMetrics        palette;
    private Rect            tmpRect;				//initialized when need be
    /**
     * Vertical alignment as relayout reads it: 1 centres, 2 aligns to the bottom, any other value
     * aligns to the top.
     */
    private int             alignment = 0;
	/**
	 * Mirrored components added by addComponent; this stays null until the first one is added.
	 */
	private Vector					listeners;  					//initialized when need be
    /**
     * A selection waiting for the target text to grow long enough, with -1 meaning none; it is
     * shared across all targets.
     */
    private int             savedSelStart = -1;
    private int             savedSelLength = -1;
    /**
     * Set by checkRuns and read-and-cleared by consumeRunsChanged.
     */
    private boolean         runsChanged = false;
    /**
     * Re-entry guard for onEdit, so that edits made while propagating do not start a second round
     * of propagation.
     */
    private boolean         inNotify = false;
    private FormattedText	layoutRequest;			//initialized when need be
    private Rect            currentBounds;		//initialized when need be
    /**
     * Reused in relayout, first as the box handed to measure and then as the new
     * left/top/right/bottom bounds.
     */
    private Bounds          margins;								//initialized when need be
    /**
     * Text width and height measured at the last layout, compared in relayout to spot a shrink or
     * a repeat.
     */
    private int         lastX = -1;
    private int         lastY = -1;

    public CellTextField(Adapter ua, TextEditor tc, GridMetrics p)
    {
        adapter = ua;
        editor = tc;
        palette = p;
        // Registering here sends the editor's own edits to onEdit, which copies them to the
        // mirrored components.
        editor.addListener(this);
    }

    public void addListener(TextListener2 tl)
    {
        // These listeners are attached to the editor only, not to the mirrored components.
        editor.addListener(tl);
    }

    public void addComponent(TextComponent2 tc) 
    {
        if(listeners == null)
            listeners = new Vector();
        // This object listens to the component, so the component's edits also pass through onEdit
        // and reach the editor and the other mirrors.
        tc.addListener(this);
        listeners.addElement(tc);
    }

    public char charAt(int pos)
    {
        return editor.charAt(pos);
    }

    public void destroy()
    {
        editor.destroy();
    }

    public TextComponent2 getFocusedComponent()
    {
        // The editor is checked first, then the mirrors in the order they were added; the result
        // is null when none has focus.
        if(isFocus())
            return this;
        if(listeners != null) {
            for(int i = 0; i < listeners.size(); i++) {
                TextComponent2 tc = (TextComponent2) listeners.elementAt(i);
                if(tc.isFocus()) 
                    return tc;
            }
            return null;
        } else
            return null;
    }

    public void populateRequest(FormattedText ftr)
    {
        ftr.setPlainText(getText());
        writeFormat(ftr.getFormat());
    }

    public void writeFormat(CellValue2 fp)
    {
        fp.setHorzAlign(editor.getHorzAlign());
        // The vertical alignment comes from this object's field, not from the editor.
        fp.setVertAlign(alignment);
        fp.setRuns(editor.getRuns());
    }

    public Bounds getMargin()
    {
        return editor.getBorderMargin();
    }

    public void getBounds(Bounds2 r)
    {
        editor.getBounds(r);
    }

    /**
     * Builds a format for the font of the current selection, or for the input font when nothing
     * usable is selected; the anonymous subclass returns the adapter's group and palette as they
     * were when the format was created.
     */
    public Format createFormat()
    {
    	final GridMetrics p = palette;
    	final Group group = adapter.getGroup();
    	
    	//create internal instance of CellFormat2
        CellFormat2   f = 
			new CellFormat2() {
				public Group getGroup()
		    	{
		    		return group;
		    	}
		    	public GridMetrics getPalette()
		    	{
		    		return p;
		    	}
        	};
        
        
        // The owner mark lets applyFontFormat accept only formats that this object created.
        f.setOwner(this);
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if(start == end)						//if there is no selection
        {
            f.setFont(editor.getInputFont());//use the input font of the editor
        } else
        {
            int l = editor.getTxt().length();	//get the text length
            // A selection that starts at or past the end of the text has no runs under it, so the
            // input font is used.
            if(start >= l || l <= 0)			//use the input font of the editor
            {
                f.setFont(editor.getInputFont());
            } else
            {
                TextStyle fr = editor.getRuns();
                if(fr.getRunCount() == 1)					//if there is only one run
                {
                    f.setFont(fr.getRunFont(0));	//copy the format of that run
                } else
                {
                    // When the whole text is selected, the fonts of all runs are merged, starting
                    // from run 0.
                    if(start <= 0 && end >= l)			//if all text is selected
                    {
                        f.setFont(fr.getRunFont(0));		// copy the format of the first run
                        int i;
                        for(i = 1; i < fr.getRunCount(); i++)					// add formats for the rest of the runs
                            f.applyFontSpec(fr.getRunFont(i));
                    } else						// add formats for selected runs
                    {
                        // The loop walks character positions with end excluded. For example, a
                        // selection of 2..5 sets the font of the run holding position 2, then
                        // applies the runs at positions 3 and 4.
                        f.setFont(fr.getRunFont(fr.getRunIndex(start)));
                        for(int i = start + 1; i < end; i++)
                            f.applyFontSpec(fr.getRunFont(fr.getRunIndex(i)));
                    }
                }
            }
        }
        f.indexes2Values();
        return f;
    }

    /**
     * Takes the adapter lock; each call should be paired with unlock.
     */
    public void lock()
    {
    	adapter.getLock();
    }

    private int getMaxRight()
    {
    	// With no limit rectangle or a zero width, a very large edge is returned so that nothing
    	// is clamped.
    	if(limitRect == null || limitRect.width == 0)
    		return 1073741823;
    	return limitRect.x + limitRect.width;
    }
    
    private int getMaxBottom()
    {
    	if(limitRect == null || limitRect.height == 0)
    		return 1073741823;
    	return limitRect.y + limitRect.height;
    }
    public TextComponent2 getEditor()
    {
        return editor;
    }

    public Dimension getPreferredSize()
    {
        return editor.getPreferredSize();
    }

    public TextStyle getRuns()
    {
        return editor.getRuns();
    }

    public int getSelectionEnd()
    {
        return editor.getSelectionEnd();
    }

    public int getSelectionStart()
    {
        return editor.getSelectionStart();
    }

    public String getText()
    {
        return editor.getTxt();
    }

    public Object getViewData()
    {
        return editor.getViewData();
    }

    /**
     * The search runs on the editor text; a missing char gives -1.
     */
    public int indexOf(char ch)
    {
        return getText().indexOf(ch);
    }

    public void insert(int start, String st)
    {
        editor.insert(start, st);
    }

    public boolean isFocus()
    {
        return editor.isFocus();
    }

    /**
     * Returns whether the editor has had several runs since the last call, and resets the flag.
     */
    public boolean consumeRunsChanged()
    {
        boolean r = runsChanged;
        runsChanged = false;
        return r;
    }

    public boolean isFormula()
    {
        String tx = editor.getTxt();
        if(tx == null || tx.length() < 1)
            return false;
        // Text counts as a formula only when its first character is '='; null or empty text does
        // not.
        return tx.charAt(0) == '=';
    }

    public boolean isShowing()
    {
        return editor.isShowing();
    }

    public void unlock()
    {
    	adapter.releaseLock();
    }

    public void remove(int start, int lgh)
    {
        editor.remove(start, lgh);
    }

    /**
     * Detaches this object from every mirror and from the editor, so that no further edits reach
     * onEdit.
     */
    public void release()
    {
        clearListeners();
        editor.removeListener(this);
    }

    public void clearListeners()
    {
        if(listeners != null) {
            for(int i = 0; i < listeners.size(); i++)
                ((TextComponent2)listeners.elementAt(i)).removeListener(this);
            listeners.removeAllElements();
            listeners = null;
        }
    }

    public void removeListener(TextListener2 tl)
    {
        editor.removeListener(tl);
    }

    public void replaceSelection(String str)
    {
        editor.replaceSelection(str);
    }

    public void requestFocus()
    {
        editor.requestFocus();
    }

    /**
     * Fits the editor bounds to the measured text. If the text fits the clip rectangle, it only
     * sets the top margin. Otherwise it caps the size at the limit, moves the edges according to
     * alignment and clamps them to the limit rectangle. After a clamp it measures again with the
     * narrower box.
     */
    private void relayout() // fix bounds of the edited text
    {
        // Layout runs only while suppressLayout is true, which setLayoutEnabled(true) sets.
        if(!suppressLayout)
			return;
		
		if(currentBounds == null)
			currentBounds = new Rect();
	    editor.getBounds(currentBounds);
        // An editor with no area yet is left alone.
        if(currentBounds.width <= 0 || currentBounds.height <= 0)
			return;
		
		if(layoutRequest == null)
			layoutRequest = new FormattedText();
        populateRequest(layoutRequest);						//copy attributes from the field
        layoutRequest.setAutoFit(true);										//and set new values
        layoutRequest.setJustified(true);
        if(margins == null)
        	margins = new Bounds();
        Canvas c = editor.getDC();
    
    	// The measure box is the size of the limit rectangle, with missing or zero sides treated
    	// as unbounded; measure writes the measured extent back into margins.
    	margins.set(0, 0, 
    		limitRect == null || limitRect.width == 0 ? 1073741823 : limitRect.width, 
            limitRect == null || limitRect.height == 0 ? 1073741823 : limitRect.height);
        c.measure(layoutRequest, margins, 2560);	//measure the text
        // Each canvas taken from the editor goes back to the adapter straight after measuring.
        adapter.release(c);															//release the canvas
        int xMargins = getMargin().left + getMargin().right;		//calculate margin sizes
        int yMargins = getMargin().top + getMargin().bottom;
        // The border margins are added to the text size. For example, text 80 wide with left and
        // right margins of 2 gives 84.
        int cur_width = margins.width() + xMargins;//measured text plus margins
        int cur_height = margins.height() + yMargins;
        boolean bx, by;			//set once the bounds were readjusted to the limit bounds
        bx = by = false;
        while(true)
        {
            // A missing clip rectangle counts as zero size, so it never fits and the code goes on
            // to resize the bounds.
            if((clipRect == null ? 0 : clipRect.width) > 0 &&
                    cur_width <= (clipRect == null ? 0 : clipRect.width) &&
                    (clipRect == null ? 0 : clipRect.height) > 0 && //see if our bounds fit the clipping bounds
                    cur_height <= (clipRect == null ? 0 : clipRect.height))
            {
                //the text fits, only align it vertically
                int padding = (clipRect == null ? 0 : clipRect.height) - cur_height;
                // Only the top margin changes here, not the bounds. For example, a clip height of
                // 40 and a text height of 30 leave 10 of padding, which gives a top margin of 5
                // when centred and 10 at the bottom.
                switch(alignment)
                {
                    case 1:
                        setTopMargin(padding / 2);
                        break;
                    case 2:
                        setTopMargin(padding);
                        break;
                    default:
                        setTopMargin(0);
                        break;
                }
                lastX = cur_width;
                lastY = cur_height;
                return;
            }
            int maxWidth = limitRect == null || limitRect.width == 0 ? 1073741823 : limitRect.width;
            if(maxWidth > 0 && cur_width > maxWidth)
                cur_width = maxWidth;
            int maxHeight = limitRect == null || limitRect.height == 0 ? 1073741823 : limitRect.height;
            if(maxHeight > 0 && cur_height > maxHeight)
                cur_height = maxHeight;
            // When the capped size already equals the bounds, nothing is moved and lastX and lastY
            // keep their values.
            if(cur_width == currentBounds.width && cur_height == currentBounds.height)
                return;		//if nothing will change, return
            boolean moveX = false;		//the left edge moves
            boolean moveY = false;		//the top edge moves
            boolean newX = false;		//the right edge moves
            boolean newY = false;		//the bottom edge moves
            //start from the current bounds
            margins.set(currentBounds.x, currentBounds.y, currentBounds.x + currentBounds.width, currentBounds.y + currentBounds.height);
            // Bounds react to a width that grows past the current width or that shrinks below the
            // last measured width.
            if(cur_width > currentBounds.width || cur_width < lastX)	//did the new width grow or shrink?
            {
                // Horizontal alignment 2 moves both edges, 3 moves only the left edge and any
                // other value moves only the right edge. For example, width 100 growing to 140
                // while centred moves the left edge 20 to the left.
                switch(layoutRequest.getFormat().getHorzAlign())
                {
                    case 2:                        //align text to the center
                        margins.left -= (cur_width - currentBounds.width) / 2;
                        newX = true;
                        moveX = true;
                        break;
                    case 3:                        //align to the right
                        margins.left -= cur_width - currentBounds.width;
                        moveX = true;
                        break;
                    default:
                        newX = true;
                        break;
                }
                margins.right = margins.left + cur_width;
            }
            // Height changes only when it differs from both the current height and the last
            // measured height.
            if(cur_height != currentBounds.height && cur_height != lastY)
            {
                switch(alignment)
                {
                    case 1:
                        //vertically align to the center
                        margins.top -= (cur_height - currentBounds.height) / 2;
                        margins.bottom = margins.top + cur_height;
                        newY = true;
                        moveY = true;
                        break;
                    case 2:
                        //align to the bottom
                        margins.top -= cur_height - currentBounds.height;
                        moveY = true;
                        break;
                    default:
                        //align to the top
                        margins.bottom = margins.top + cur_height;
                        newY = true;
                        break;
                }
            }
            // Without a limit rectangle no clamping is done, and the loop ends with the new edges.
            if(limitRect == null)		//is there a visible rectangle
                break;
            // The horizontal clamp happens at most once, through bx. The smaller left edge and the
            // larger right edge of the limit and the current bounds are used, so bounds that are
            // already outside the limit are not pulled in.
            if(!bx && (moveX || newX))
            {
                int minLeft = Math.min(limitRect == null ? 0 : limitRect.x, currentBounds.x);
                int maxRight = Math.max(getMaxRight(), currentBounds.x + currentBounds.width);
                // The left edge is pinned to minLeft; if the right edge also moved, it is capped
                // at maxRight or else pulled in by the distance the left edge overshot.
                if(moveX && margins.left < minLeft)
                {
                    bx = true;
                    if(newX)
                    {
                        if(margins.right > maxRight)
                            margins.right = maxRight;
                        else
                            margins.right -= minLeft - margins.left;
                    }
                    margins.left = minLeft;									//readjust the position
                } else
                if(newX && margins.right > maxRight)
                {
                    bx = true;
                    // When the left edge moves as well, it is shifted in by the same amount the
                    // right edge overshot.
                    if(moveX)
                        margins.left += margins.right - maxRight;
                    margins.right = maxRight;
                }
                // The text is measured again with the clamped width minus the border margins, and
                // the loop starts over. Because bx and by each switch on only once, there is at
                // most one extra measure per axis before the loop ends.
                if(bx) //measure again with the restricted width
                {
                    margins.set(0, 0, margins.width() - xMargins, limitRect == null || limitRect.height == 0 ? 1073741823 : limitRect.height);
                    c = editor.getDC();
                    c.measure(layoutRequest, margins, 32768);
                    adapter.release(c);
                    cur_width = margins.width() + xMargins;
                    cur_height = margins.height() + yMargins;
                    continue;
                }
            }
            // The vertical clamp is skipped when it has already been done or when neither vertical
            // edge moves.
            if(by || !moveY && !newY)
                break;
            int minTop = Math.min(limitRect == null ? 0 : limitRect.y, currentBounds.y);
            int maxBottom = Math.max(getMaxBottom(), currentBounds.y + currentBounds.height);
            if(moveY && margins.top < minTop)
            {
                by = true;
                if(newY)
                {
                    if(margins.bottom > maxBottom)
                        margins.bottom = maxBottom;
                    else
                        margins.bottom -= minTop - margins.top;
                }
                margins.top = minTop;									//readjust the position
            } else
            if(newY && margins.bottom > maxBottom)
            {
                by = true;
                if(moveY)
                    margins.top += margins.bottom - maxBottom;
                margins.bottom = maxBottom;
            }
            // The height is measured again only when the vertical clamp happened and the
            // horizontal one did not.
            if(!by || bx)
                break;
            //measure again with the restricted height
            margins.set(0, 0, limitRect == null || limitRect.width == 0 ? 1073741823 : limitRect.width, margins.height() - yMargins);
            c = editor.getDC();
            c.measure(layoutRequest, margins, 8192);
            adapter.release(c);
            cur_width = margins.width() + xMargins;
            cur_height = margins.height() + yMargins;
        }
		// The validator may change margins; whether it did is not checked.
		adjustBounds(margins);					//let the validator restrict the bounds
		
		//now adjust the text to the vertical alignment
		if(cur_height < margins.height())
		{
			int padding = margins.height() - cur_height;
			switch(alignment)
			{
				case 1:
					setTopMargin(padding / 2); //keep it centered
				break;
				
				case 2:
					setTopMargin(padding);
				break;
				
				default:
					setTopMargin(0);
				break;
			}
		}else
		{
			setTopMargin(0);
		}
				
		editor.setBounds(margins.left, margins.top, margins.width(), margins.height());
		
        // These values feed the shrink and repeat checks of the next layout.
        lastX = cur_width;
        lastY = cur_height;
    }

    public void select(int start, int end) {
    	editor.select(start, end);
    }
    	
    /**
     * Layout is held off while the text and format are applied, so relayout() runs once at the end
     * instead of per change. The format is applied even when setText reports no change.
     */
    public boolean applyRequest(FormattedText req)
    {
        boolean temp_suppressLayout = suppressLayout;   //save old value of layout flag
        // The saved flag is restored afterwards, so if layout was off before, the relayout below
        // returns at once.
        suppressLayout = false;						//temporary turn off layouts
        boolean b = setText(req.getPlainText().toString()) | applyFormat(req.getFormat());//set new plain text and format
        suppressLayout = temp_suppressLayout;				//restore the layout flag
        if(b)
            relayout();													//layout if there were changes
        return b;
    }

    /**
     * Applies the alignments and then each font run. Run i spans from its start to the next run's
     * start, and the last run runs to the end of the text. For example, starts 0 and 4 on text of
     * length 10 give setFont(f0,0,4) and setFont(f1,4,6).
     */
    public boolean applyFormat(CellValue2 fp)
    {
        boolean temp_suppressLayout = suppressLayout;
        // With the flag cleared, setAlignment does not lay out again for each change; one relayout
        // happens at the end when anything changed.
        suppressLayout = false;
        boolean b = setHorzAlign(fp.getHorzAlign());
        b |= setAlignment(fp.getVertAlign());
        int cnt = fp.getFontCount();
        
        for(int i = 0; i < cnt; i++)
        {
            int ll;
            int l;
			if(i < (cnt - 1))
			{
				ll = fp.getFontStart((i+1));
				l = fp.getFontStart(i);
			}
			else
			{
				ll = getText().length();
				l = fp.getFontStart(i);
			}
            b |= setFont(fp.getFont(i), l, ll - l);
        }

        suppressLayout = temp_suppressLayout;
        if(b)
            relayout();
        return b;
    }

    

    public void setLayoutEnabled(boolean flag)
    {
        suppressLayout = flag;
        // Runs a layout straight away, which does nothing when the flag is false.
        relayout();
    }

    public void setBounds(int x, int y, int width, int height)
    {
        editor.setBounds(x, y, width, height);
    }

    public void setBoundsWithClip(int x, int y, int width, int height, int clx, int cly, int clwidth, int clheight)
    {
        editor.setBoundsWithClip(x, y, width, height, clx, cly, clwidth, clheight);
    }

    

    public void setCaretPosition(int i)
    {
        editor.setCaretPosition(i);
    }

    public void setCheckedText(String text)
    {
        String old = getText();
        // Text must not be null; equal text is not set again, so no edit is raised.
        if(!text.equals(old))
            setText(text);
    }

    public boolean setFont(Font2 f, int l, int lgh)
    {
        return editor.setFnt(f, l, lgh);
    }

    /**
     * Sets the flag once the editor's text has more than one run; it stays set until
     * consumeRunsChanged clears it.
     */
    private void checkRuns(int l, int endPos)
    {
        if(!runsChanged)
        {
            TextStyle runs = editor.getRuns();
            if(runs.getRunCount() > 1)
                runsChanged = true;
        }
    }

    public void applyFontFormat(Format f)
    {
        try
        {			
			CellFormat2 fmt = (CellFormat2)f;
            fmt.values2Indexes();
            // Formats from other owners and formats with nothing changed are ignored.
            if(!fmt.isOwner(this))
                return;
            if(!fmt.isAnythingChanged())
                return;
            // When name, size, colour, bold, italic and underline are all defined, the whole input
            // font is replaced at once; otherwise each attribute for which isDefinedAndSame holds
            // is set on its own.
            if(fmt.isDefined((short)0) && fmt.isDefined((short)1) && fmt.isDefined((short)6) && fmt.isDefined((short)2) && fmt.isDefined((short)3) && fmt.isDefined((short)4))
            {
                Font2 tmp = new Font2();
                fmt.copyFontTo(tmp);
                editor.setInputFont(tmp);
            } else
            {
                if(fmt.isDefinedAndSame((short)0, this))
                    editor.setFontName(fmt.getFontName());
                if(fmt.isDefinedAndSame((short)1, this))
                    editor.setFontSize(fmt.getFontSize());
                if(fmt.isDefinedAndSame((short)6, this))
                    editor.setFontColor(fmt.getFontColorIndex());
                if(fmt.isDefinedAndSame((short)2, this))
                    editor.setFontBold(fmt.isFontBold());
                if(fmt.isDefinedAndSame((short)3, this))
                    editor.setFontItalic(fmt.isFontItalic());
                if(fmt.isDefinedAndSame((short)4, this))
                    editor.setFontUnderline(fmt.isFontUnderline());
            }
        }
        catch(Throwable t)
		{
			
        }
    }

    

    public boolean setHorzAlign(int align)
    {
        return editor.setHorzAlign(align);
    }

    /**
     * Takes edges and stores width and height; a zero result makes that side unlimited in
     * relayout.
     */
    public void setLimitBounds(int x, int y, int right, int bottom)
    {
        if(limitRect == null)
            limitRect = new Rect();
        limitRect.setBounds(x, y, right - x, bottom - y);
    }

    public void setClipBounds(int x, int y, int right, int bottom)
    {
        if(clipRect == null)
            clipRect = new Rect();
        clipRect.setBounds(x, y, right - x, bottom - y);
    }

    public void setScale(int a)
    {
        editor.setScale(a);
    }

    public void setValidator(BoundsValidator validator)
    {
        this.validator = validator;
    }

    public boolean setText(String txt)
    {
        return editor.setTxt(txt, null);
    }

    public void setTopMargin(int  i)
    {
        editor.setTopMargin(i);
    }

    public boolean setAlignment(int a)
    {
        // Changing the vertical alignment triggers relayout, which honours the layout flag;
        // setting the same value again returns false.
        if(a != alignment)
        {
			alignment = a;
            relayout(); //re-layout, if change has actually occured
			return true;
        }
		return false;
    }

    public void setViewData(Object b)
    {
        editor.setViewData(b);
    }

    public void setVisible(boolean b)
    {
        editor.setVisible(b);
    }

    public void setWantsMouseEvents(boolean b)
    {
        editor.setWantsMouseEvents(b);
    }

    /** Lets the validator restrict the given bounds.
	Returns true if the bounds have been adjusted. */
    private boolean adjustBounds(Bounds value)
    {
        if (validator != null)
		{
			// tmpRect remembers the last rectangle handled, so a request identical to it returns
			// false without asking the validator again.
			if(tmpRect == null)
				tmpRect = new Rect();
			else
				if(value.left == tmpRect.x	&&
					value.top == tmpRect.y	&&
					value.width() == tmpRect.width &&
					value.height() == tmpRect.height)
					return false;
			tmpRect.setBounds(value.left, value.top, value.width(), value.height());
            // The validator may change tmpRect; if it accepts, the possibly changed rectangle is
            // copied back into value.
            if (validator.isValid (tmpRect))
            {
				value.set(tmpRect.x, tmpRect.y, tmpRect.x+tmpRect.width, tmpRect.y+tmpRect.height);
                return true;
            }
			// When the validator rejects, value is left unchanged and tmpRect is reset to it.
			tmpRect.setBounds(value.left, value.top, value.width(), value.height()); 
        }
		return false;
    }

    /**
     * Edits of the attached fields are passed on while the adapter lock is held.
     */
    public void onActivate() {
        // Each activation takes the adapter lock, and onDeactivate releases it.
        adapter.getLock();
    }

    public void onDeactivate() {
        adapter.releaseLock();
    }

    public void onEdit(TextComponent2 source, int start, int l, int action) {
        // Edits that arrive while a propagation is running are ignored, so changes do not bounce
        // between components.
        if(!inNotify) {
            inNotify = true;
            // The editor is updated first and then each mirror; propagateTo skips the component
            // the edit came from.
            propagateTo(source, editor, action, start, l);
            if(listeners != null) {
                for(int i = 0; i < listeners.size(); i++) {
                    propagateTo(source, (TextComponent2) listeners.elementAt(i), action, start, l);
                }
            }
			// Action 4 is handled as a selection change, so it does not start a layout.
			if(suppressLayout && action != 4)
				relayout();
            inNotify = false;
        }        
    }

    private void propagateTo(TextComponent2 source, TextComponent2 target, 
    int action, int start, int l) 
    {
        if(source == target) return;
        String t = target.getText();
        // A selection is applied only if it lies within the target text; otherwise it is saved
        // until a later edit makes the text long enough.
        if(action == 4) {
            int len = t.length();
            int end = start + l;
            if(start <= len && end <= len) 
            {
                savedSelStart = savedSelLength = -1;
                target.select(start, end);
                checkRuns(start, end);
            } else 
            {
                //remember the selection until the text is long enough
                savedSelStart = start;
                savedSelLength = l;
            }
        } else {
            String s = source.getText();
            // The cheap reference test comes first; the text is edited only when the target and
            // source strings really differ.
            if(s != t && ! s.equals(t)) 
            {
                switch(action) {
                case 2:
                    // For action 2, the inserted characters are copied out of the source text at
                    // the same position.
                    target.insert(start, s.substring(start, start + l));
                    break;
                case 3:
                    target.remove(start, l);
                    break;
                case 1:
                    // For action 1, TextEditor targets receive only the changed middle part, and
                    // other targets get the whole text through setCheckedText.
                    if(target instanceof TextEditor) {
                        //only replace the part of the text that differs
                        int end, len, _len;
                        len = t.length();
                        _len = s.length();
                        if(len < 1) {
                            target.insert(0, s);
                        } else
                        {
                            // This scan finds the common prefix. For example, target "ab" and
                            // source "abc" give start 2, which equals the target length, so only
                            // "c" is inserted at 2.
                            for(start = 0; start < len && start < _len; start++) {
                                if(t.charAt(start) != s.charAt(start)) break;
                            }
                            if(start >= len) {
                                target.insert(len, s.substring(len));
                            } else if(start >= _len) {
                                target.remove(_len, len - _len);
                            } else {
                                // This scan finds the common suffix. For example, target "abcd"
                                // and source "abXd" give start 2, and the loop stops with end 2
                                // and _len 2. That removes 1 character at 2 ("c") and inserts "X".
                                end = len-1;
                                _len -= 1;
                                while(end > start && _len > start) {
                                    if(s.charAt(_len) != t.charAt(end)) break;
                                    end --;
                                    _len --;
                                }
                                if(end >= start) {
                                    target.remove(start, end - start + 1);
                                }
                                target.insert(start, s.substring(start, _len+1));
                            }
                        }
                    } else {
                        target.setCheckedText(s);
                    }
                    break;
                default:
                    break;
                }
            }
            // After each text edit, a pending selection is tried again and cleared once it fits.
            if(savedSelStart != -1) {
                int len = target.getText().length();
                if(savedSelStart <= len && 
                    (savedSelStart + savedSelLength) <= len) 
                {
                    target.select(savedSelStart, savedSelStart + savedSelLength);
                    checkRuns(savedSelStart, savedSelStart + savedSelLength);
                    savedSelStart = savedSelLength = -1;
                } 
            }
        }       
    }

	public boolean wantsMouseEvents()
	{
		return this.editor.wantsMouseEvents();
	}
}
