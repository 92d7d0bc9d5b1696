package com.f1j.swing;

import com.f1j.awt.AwtGraphicsFactory;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.TextStyle;
import com.quavivan.ui.TextEditor;
import com.quavivan.ui.TextListener2;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A multi-font text edit pane component.
 * 
 * @see TextEditor
 */
public class MFTextArea extends JTextPane implements TextEditor,
		DocumentListener, CaretListener {
	public static final long serialVersionUID = 1L;
	/**
	 * True if this component has focus.
	 */
	private transient boolean focused;

	/**
	 * Cached scaled preferred size.
	 */
	private transient Dimension preferredSizeCache;

	private transient Rectangle clipBounds = new Rectangle();
	private transient SwingViewAdapter adapter;
	private transient Font2 defaultFont;
	private transient int scale = 100;
	private transient int screenResolution = -1;
	private transient Font2 baseFont; // locale default font
	/**
	 * Static, so it is shared by every instance. It is filled once, from the etched border insets
	 * of the first instance created.
	 */
	private static transient Bounds borderMargin = null;
	private transient Font2 inputFont;
	/**
	 * -79 marks a property that has not been specified. applyParagraphAttributes treats it as a
	 * top margin of 0 and left alignment.
	 */
	private transient int topMargin = -79;
	private transient int horzAlign = -79;
	private transient boolean mouseEventsWanted = true;
	private transient Object viewData;

	/**
	 * Listeners
	 */
	private transient Vector listeners;

	/**
	 * Creates the text area for the given adapter and background color.
	 */
	public MFTextArea(com.grid.mvc.Adapter adapter, int brushAttr) {
		javax.swing.border.Border p_border = javax.swing.BorderFactory
				.createEtchedBorder();
		setBorder(p_border);
		this.adapter = (SwingViewAdapter) adapter;
		this.adapter.initColors();

		// Only the first construction computes the margin; later instances reuse it.
		if (borderMargin == null) {
			borderMargin = new Bounds();
			Insets i = p_border.getBorderInsets(this);
			borderMargin.set(i.left, i.top, i.right, i.bottom);
		}

		// default font
		int n_lcid = adapter.getUILocale();
		// 200 twips is 10 points (20 twips per point).
		baseFont = new com.elrevia.paint.Font2(
				com.elrevia.util.LocaleUtil.factory.getDefaultFontName(n_lcid), 200, false, false); // 10pt
		baseFont.color = 0;

		this.setCharacterAttributes(toAttributes(baseFont), true);
		setFont(toFont(baseFont));

		// brush attributes
		setBackground(this.adapter.getColor(brushAttr));
	}

	/**
	 * Add a TextListener2. Event types are:
	 * <ul>
	 * <li>1: changed update,
	 * <li>2: insert update,
	 * <li>3: remove update,
	 * <li>4: caret update
	 * </ul>
	 */

	public void addListener(TextListener2 listener) {
		// Duplicates are found by identity and ignored. The document and caret hooks are attached
		// only when the first listener arrives, so no events are produced while there are no
		// listeners.
		if (indexOfListener(listener) < 0) {
			if (listeners == null) {
				getDocument().addDocumentListener(this);
				addCaretListener(this);
				listeners = new Vector();
			}

			listeners.addElement(listener);
		}

	}

	/**
	 * Add text to end of current text, using the given font. Returns true for
	 * success, false for failure.
	 */
	public boolean addTxt(String s, Font2 f) {
		return appendText(s, toAttributes(f));
	}

	private boolean appendText(String s, AttributeSet atr) {

		boolean ok = true;

		try {
			Document doc = getStyledDocument();
			// Appends at the current end. Any failure is reported as false rather than thrown.
			doc.insertString(doc.getLength(), s, atr);
		} catch (Exception e) {
			ok = false;
		}

		return ok;
	}

	/**
	 * Fire an event to the listeners. Event types are:
	 * <ul>
	 * <li>1: changed update,
	 * <li>2: insert update,
	 * <li>3: remove update,
	 * <li>4: caret update
	 * </ul>
	 */

	private void fireEvent(int e_type, int m_pos, int m_len) {

		if (listeners == null) {
			return;
		}

		// Listeners run while the adapter lock is held. The finally block releases it even if a
		// listener throws.
		adapter.getLock();

		try {
			for (int i = 0; i < listeners.size(); i++)
				((TextListener2) listeners.elementAt(i)).onEdit(this, m_pos, m_len,
						e_type);
		} finally {
			adapter.releaseLock();
		}

	}

	@Override
	public void caretUpdate(CaretEvent e) {
		// Caret events are forwarded only while focused. The length is mark minus dot, so it is
		// negative when the mark lies before the dot.
		if (isFocus()) {
			fireEvent(4, e.getDot(), e.getMark() - e.getDot());
		}
	}

	/**
	 * Gives notification that an attribute or set of attributes changed.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
		fireEvent(1, e.getOffset(), e.getLength());
	}

	/**
	 * Returns the character at a specified position in the document.
	 */
	public char charAt(int pos) {
		// An out-of-range position returns the char 0 instead of throwing.
		char c = 0;
		try {
			String s = getDocument().getText(pos, 1);
			c = s.charAt(0);
		} catch (javax.swing.text.BadLocationException ble) {
		}
		return c;
	}

	/**
	 * convert Font2 to swing Attributes
	 */
	@SuppressWarnings({"boxing"})
	private AttributeSet toAttributes(Font2 wFont) {
		// A null font falls back to defaultFont, then to baseFont.
		if (wFont == null) {
			wFont = defaultFont;
		}
		if (wFont == null) {
			wFont = baseFont;
		}

		SimpleAttributeSet atr = new SimpleAttributeSet();
		StyleConstants.setFontFamily(atr, wFont.getName());
		StyleConstants.setFontSize(atr, toPixels(wFont.getSize()));
		StyleConstants.setBold(atr, wFont.isBold());
		StyleConstants.setItalic(atr, wFont.isItalic());
		StyleConstants.setUnderline(atr, wFont.isUnderline());
		StyleConstants.setStrikeThrough(atr, wFont.isStrikeout());
		StyleConstants.setForeground(atr, adapter.getColor(wFont.getColor()));

		return atr;
	}

	/**
	 * Release resources on the component.
	 */
	public void destroy() {
		removeAllListeners();
	}

	private int indexOfListener(TextListener2 lis) {

		if (listeners == null)
			return -1;

		for (int i = 0; i < listeners.size(); i++) {
			if (lis == listeners.elementAt(i))
				return i;
		}

		return -1;
	}

	/**
	 * convert Font2 to awt Font
	 */
	private Font toFont(Font2 wFont) {
		if (wFont == null) {
			wFont = baseFont;
		}

		int iStyle = 0;
		if (wFont.isBold()) {
			iStyle |= Font.BOLD;
		}
		if (wFont.isItalic()) {
			iStyle |= Font.ITALIC;
		}

		return new Font(wFont.getName(), iStyle, toPixels(wFont.getSize()));
	}

	/**
	 * Converts twips to pixels, rounding to nearest. The screen resolution is read once and
	 * cached. At 96 dpi, 200 twips at scale 100 gives 200*96/1440 + 0.5 = 13.8, so 13 px. At scale
	 * 150: 200*96*150/144000 + 0.5 = 20.5, so 20 px.
	 */
	private int toPixels(int twips) {
		if (scale == 100) {
			double d = twips;
			if (screenResolution == -1) {
				screenResolution = getToolkit().getScreenResolution();
			}
			return (int) (d * screenResolution / 1440. + 0.5);
		}
		double d = twips;
		if (screenResolution == -1) {
			screenResolution = getToolkit().getScreenResolution();
		}
		return (int) (d * screenResolution * scale / 144000. + 0.5);
	}

	/**
	 * Get the border margin for multi-line edit controls.
	 */
	public Bounds getBorderMargin() {
		return borderMargin;
	}

	/**
	 * Get the bounds for this TextEditor.
	 */
	public void getBounds(Bounds2 b) {
		Rectangle bounds = super.getBounds();
		b.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	/**
	 * Return a drawing canvas for this text edit instance.
	 */
	public Canvas getDC() {
		Canvas dc = adapter.getDC(this, getGraphics(), true);
		dc.setScale(scale);
		return dc;
	}

	/**
	 * convert a set of Swing Attributes to a Font2
	 */
	private Font2 fromAttributes(AttributeSet a) {

		Font2 wFont = new Font2();

		// font name: take the spelling from the known font list if it
		// matches ignoring case, else keep the family as given
		String sFontFamily = StyleConstants.getFontFamily(a);
		String sWFontList[] = (AwtGraphicsFactory.getInstance())
				.getFontList2();
		// The family is matched without regard to case.
		for (int nWListPos = 0; nWListPos < sWFontList.length; nWListPos++) {
			if (sFontFamily.equalsIgnoreCase(sWFontList[nWListPos])) {
				sFontFamily = sWFontList[nWListPos];
				break;
			}
		}

		wFont.setName(sFontFamily);

		// font size
		double dPointSize = StyleConstants.getFontSize(a) * 72.0;
		if (screenResolution == -1) {
			screenResolution = getToolkit().getScreenResolution();
		}
		// Reverses toPixels, but rounds to whole points before multiplying by 20. At 96 dpi, 13 px
		// gives 13*72/96 = 9.75, rounded to 10 pt, which is 200 twips. At scale 150, 20 px gives
		// 15 pt = 300 twips, which the next step turns back into 200.
		int iTwipSize = (int) (dPointSize / screenResolution + 0.5) * 20;
		// adjust for my scale
		if (scale != 100) {
			iTwipSize = (int) (100.0 * iTwipSize / scale + 0.5);
		}
		// The size is narrowed to a short.
		wFont.setSize((short) iTwipSize);

		wFont.bold = StyleConstants.isBold(a);
		wFont.italic = StyleConstants.isItalic(a);
		wFont.strikeout = StyleConstants.isStrikeThrough(a);
		wFont.underline = StyleConstants.isUnderline(a);

		// font color
		wFont.color = adapter.getPalette().getColorIndex(
				StyleConstants.getForeground(a).getRGB(), -1);

		return wFont;
	}

	/**
	 * Get the horizontal alignment property for multi-line edit controls.
	 */
	public int getHorzAlign() {
		// An unspecified or negative value is reported as 1, which is left alignment.
		if (horzAlign < 0) {
			return 1;
		}
		return horzAlign;
	}

	/**
	 * Get the input font property for single-line edit controls.
	 */
	public Font2 getInputFont() {
		// if the input attributes have no font family, then return the last
		// Font2 recorded by replaceSelection()

		Object s = getInputAttributes().getAttribute(
				StyleConstants.FontFamily);

		// Without a font family, this returns the font last recorded by replaceSelection. That is
		// null if replaceSelection has never recorded one.
		if (s == null) {
			return inputFont;
		}

		return fromAttributes(getInputAttributes());
	}

	/**
	 * Return the preferred size, scaled by the current scale.
	 */

	public java.awt.Dimension getPreferredSize() {
		// The scaled size is computed once and cleared only by setScale. For example, 200x40 at
		// scale 150 is cached as 300x60.
		if (preferredSizeCache == null) {
			preferredSizeCache = new java.awt.Dimension(super
					.getPreferredSize());
			preferredSizeCache.setSize(
					(int) ((double) preferredSizeCache.width * scale / 100. + 0.5), // width
					(int) ((double) preferredSizeCache.height * scale / 100. + 0.5));// height
		}
		return preferredSizeCache;
	}

	/**
	 * Get the font runs of the text.
	 */

	public TextStyle getRuns() {

		StyledDocument sdoc = getStyledDocument();

		int n = sdoc.getLength();

		TextStyle tR = new TextStyle();
		// if 0-length string then empty runs and the default (or base) font
		if (n == 0) {
			tR.setUniformFont((defaultFont == null) ? baseFont : defaultFont);
			return tR;
		}

		// skip any leading <cr> or <lf> characters
		int si = 0;
		String s = getTxt();
		// Leading line breaks are skipped, so the first run takes its font from the first visible
		// character.
		for (; si < n && (s.charAt(si) == '\n' || s.charAt(si) == '\r'); si++)
			;

		// if the string is all <cr> and <lf> chars
		if (si >= n) {
			// Unlike the empty case above, this uses defaultFont with no baseFont fallback, so it
			// may be null.
			tR.setUniformFont(defaultFont);
			return tR;
		}

		AttributeSet a = sdoc.getCharacterElement(si).getAttributes();
		Font2 lastWFont = fromAttributes(a);
		tR.setUniformFont(lastWFont);

		Font2 newWFont;
		AttributeSet a2;

		// Line breaks never start a run. A new run is appended only when the converted Font2
		// differs. Attribute sets that differ only in properties Font2 does not carry therefore
		// stay in one run.
		for (int i = si; i < n; i++) {
			char c = s.charAt(i);
			if (!(c == '\n' || c == '\r')) {
				a2 = sdoc.getCharacterElement(i).getAttributes();
				if (a2 != a && !a2.isEqual(a)) {
					newWFont = fromAttributes(a2);
					if (!lastWFont.equals(newWFont)) {
						// `a` moves only when a run starts, so later characters are compared
						// against the current run's attributes.
						a = a2;
						lastWFont = newWFont;
						tR.append2(lastWFont, i);
					}
				}
			}
		}

		return tR;
	}

	/**
	 * returns the top margin for this edit control.
	 */
	public int getTopMargin() {
		if (topMargin == -79) {
			return getMargin().top;
		}
		return topMargin;
	}

	/**
	 * Get a copy of the control's text.
	 */
	public String getTxt() {
		try {
			return getStyledDocument()
					.getText(0, getStyledDocument().getLength());
		} catch (Exception e) {
		}
		// Returns null if the text cannot be read.
		return null;
	}

	/**
	 * Get the view-specific attached to this control.
	 */
	public Object getViewData() {
		return viewData;
	}

	/**
	 * Return the index of the first occurrence of 'c' in the textString.
	 */
	public int indexOf(char c) {
		return getText().indexOf(c);
	}

	/**
	 * Insert at position.
	 */
	public void insert(int position, String textString) {
		// Null or empty text is ignored. The text takes the current input attributes, and a bad
		// position is silently dropped.
		if (textString == null || textString.length() <= 0) {
			return;
		}

		try {
			getStyledDocument().insertString(position, textString,
					getInputAttributes());
		} catch (Exception e) {
		}
	}

	/**
	 * Insert text at the specified position. Returns true for success.
	 */
	public boolean insertTxt(String textString, int pos, Font2 wFont) {

		return insertAt(textString, toAttributes(wFont), pos);
	}

	/**
	 * Insert text at the specified position. Returns true for success.
	 */
	private boolean insertAt(String s, AttributeSet atr, int pos) {

		if (s == null || s.length() < 1) {
			return false;
		}

		boolean ok = true;
		try {
			getStyledDocument().insertString(pos, s, atr);
		} catch (Exception e) {
			ok = false;
		}

		return ok;
	}

	/**
	 * Gives notification that a document insert occurred.
	 */
	@Override
	public void insertUpdate(DocumentEvent e) {
		fireEvent(2, e.getOffset(), e.getLength());
	}

	/**
	 * Query whether the whether this control has focus.
	 */
	public boolean isFocus() {
		return focused;
	}

	/**
	 * Reports that this component manages its own focus.
	 */

	public boolean isManagingFocus() {
		return true;
	}

	/**
	 * Paint the text edit, clipping to clipBounds, if set.
	 */
	public void paint(Graphics g) {
		Shape s = null;
		// clip to the repaint region, if any
		if ((clipBounds.width != 0) && (clipBounds.height != 0)) {
			Rectangle bounds = getBounds(); // bounds
			if (bounds.intersects(clipBounds)
					&& !bounds.intersection(clipBounds).equals(bounds)) {
				s = g.getClip();
				g.setClip(clipBounds.x - bounds.x, clipBounds.y - bounds.y,
						clipBounds.width, clipBounds.height);
			}
		}
		super.paint(g);
		if (s != null) {
			g.setClip(s);
		}
	}

	/**
	 * Process focus events.
	 */
	protected void processEvent(java.awt.AWTEvent e) {

		switch (e.getID()) {
		case FocusEvent.FOCUS_GAINED: {
			// Focus is recorded before super.processEvent, so handlers reached through it already
			// see the new isFocus value. caretUpdate relies on this flag.
			focused = true;
			break;
		}

		case FocusEvent.FOCUS_LOST: {
			focused = false;
			break;
		}
		}
		
		super.processEvent(e);
	}

	/**
	 * Remove text at position, for specified length.
	 */
	public void remove(int position, int length) {
		try {
			getStyledDocument().remove(position, length);
		} catch (Exception e) {
		}
	}

	/**
	 * remove all listeners
	 */

	public void removeAllListeners() {

		if (listeners == null) {
			return;
		}

		while (listeners.size() > 0) {
			listeners.removeElementAt(0);
		}

		// Once listeners is null, addListener attaches the document and caret hooks again.
		getDocument().removeDocumentListener(this);
		removeCaretListener(this);
		listeners = null;
	}

	/**
	 * Remove a TextListener2
	 * 
	 * @see #addListener(TextListener2)
	 */
	public void removeListener(TextListener2 listener) {

		int i = indexOfListener(listener);

		if (i >= 0) {
			// When the last listener goes, the hooks are detached, so the next addListener
			// re-attaches them.
			listeners.removeElement(listener);

			if (listeners.size() < 1) {
				getDocument().removeDocumentListener(this);
				removeCaretListener(this);
				listeners = null;
			}
		}

	}

	/**
	 * Gives notification that text from the document has been removed.
	 */
	@Override
	public void removeUpdate(DocumentEvent e) {
		fireEvent(3, e.getOffset(), e.getLength());

		// restore input font to default when document made empty
		if (e.getOffset() == 0
				&& (getTxt() == null || getTxt().length() == 0)) {
			setCaretPosition(0);
			AttributeSet atr = toAttributes((Font2) null);
			setCharacterAttributes(atr, true);
		}

	}

	/**
	 * Replace the current selection with the string 's'
	 */

	public void replaceSelection(String s) {

		Object fontFam = getInputAttributes().getAttribute(
				StyleConstants.FontFamily);

		// If the input attributes carry no font family, inputFont is applied (falling back to the
		// default font when null). Otherwise the current input style is recorded as inputFont.
		if (fontFam == null) {
			AttributeSet atr = toAttributes(inputFont);
			setCharacterAttributes(atr, true);
		} else {
			inputFont = fromAttributes(getInputAttributes());
		}

		super.replaceSelection(s);

		// place the caret after what we added (ie, at selEnd)
		setCaretPosition(getSelectionEnd());
	}

	/**
	 * Place the caret at position, to make a selection.
	 */
	public void select(int pos1, int pos2) {
		// Swaps the arguments so that pos1 <= pos2.
		if (pos1 > pos2) {
			int tmp = pos2;
			pos2 = pos1;
			pos1 = tmp;
		}
		super.select(pos1, pos2);
	}

	/**
	 * Set the bounds for this TextEditor, with clipping to clipX/Y/W/H.
	 */

	public void setBoundsWithClip(int x, int y, int width, int height, int cx,
			int cy, int cw, int ch) {

		// A zero width or height disables clipping in paint.
		clipBounds.setBounds(cx, cy, cw, ch);
		setBounds(x, y, width, height);

	}

	/**
	 * Set the text, if it differs from the passed string.
	 */
	public void setCheckedText(String s) {
		// Calls setText only when the text differs, avoiding a remove and insert pair for
		// identical text.
		if (!s.equals(getText())) {
			setText(s);
		}
	}

	/**
	 * Set Style for character positions from pos to pos+n. A position of 0 sets
	 * the default font
	 */
	public boolean setFnt(Font2 f, int pos, int n) {

		boolean ok = true;
		try {
			// Position 0 also makes f the default font, the input attributes and the component
			// font.
			if (pos == 0) {
				defaultFont = f;
				AttributeSet atr = toAttributes(f);
				setCharacterAttributes(atr, true);

				setFont(toFont(f));
			}

			StyledDocument sdoc = getStyledDocument();
			// -1 means "to the end of the document".
			if (n == -1) {
				n = sdoc.getLength();
			}
			// replace=true drops any attributes the range had before.
			sdoc.setCharacterAttributes(pos, n, toAttributes(f), true);

		} catch (Exception e) {
			ok = false;
		}

		return ok;
	}

	/**
	 * replace=false merges this single attribute into the selection, or into the input attributes
	 * when nothing is selected.
	 */
	public void setFontBold(boolean bold) {
		MutableAttributeSet atr = new javax.swing.text.SimpleAttributeSet();
		StyleConstants.setBold(atr, bold);
		setCharacterAttributes(atr, false);
	}

	public void setFontColor(int iColor) {
		MutableAttributeSet atr = new javax.swing.text.SimpleAttributeSet();
		StyleConstants.setForeground(atr, adapter.getColor(iColor));
		setCharacterAttributes(atr, false);
	}

	/**
	 * Set the italic attribute of the TextRun at the caret position.
	 */
	public void setFontItalic(boolean italic) {
		MutableAttributeSet atr = new javax.swing.text.SimpleAttributeSet();
		StyleConstants.setItalic(atr, italic);
		setCharacterAttributes(atr, false);
	}

	/**
	 * Set the font name of the TextRun at the caret position.
	 */
	public void setFontName(String name) {
		if (null == name) {
			name = baseFont.getName();
		}
		MutableAttributeSet atr = new javax.swing.text.SimpleAttributeSet();
		StyleConstants.setFontFamily(atr, name);
		setCharacterAttributes(atr, false);
	}

	/**
	 * Set the font size of the TextRun at the caret position.
	 */
	public void setFontSize(int size) {
		// The size is in twips and is converted exactly as toPixels does. For example, 240 twips
		// at 96 dpi and scale 100 gives 16 px.
		MutableAttributeSet atr = new javax.swing.text.SimpleAttributeSet();
		if (scale == 100) {
			double d = size;
			if (screenResolution == -1) {
				screenResolution = getToolkit().getScreenResolution();
			}
			size = (int) (d * screenResolution / 1440. + 0.5);
		} else {
			double d = size;
			if (screenResolution == -1) {
				screenResolution = getToolkit().getScreenResolution();
			}
			size = (int) (d * screenResolution * scale / 144000. + 0.5);
		}
		StyleConstants.setFontSize(atr, size);
		setCharacterAttributes(atr, false);
	}

	public void setFontStrikeout(boolean strike) {
		MutableAttributeSet atr = new javax.swing.text.SimpleAttributeSet();
		StyleConstants.setStrikeThrough(atr, strike);
		setCharacterAttributes(atr, false);
	}

	public void setFontUnderline(boolean under) {
		MutableAttributeSet atr = new javax.swing.text.SimpleAttributeSet();
		StyleConstants.setUnderline(atr, under);
		setCharacterAttributes(atr, false);
	}

	/**
	 * set the horizontal alignment property for multi-line edit controls.
	 */
	public boolean setHorzAlign(int value) {

		// Returns false if the value is unchanged or not a supported alignment.
		if (value != horzAlign) {
			horzAlign = value;
			return applyParagraphAttributes();
		}

		return false;
	}

	/**
	 * Set the input font property for single-line edit controls.
	 */
	public void setInputFont(Font2 inputFont) {
		AttributeSet atr = toAttributes(inputFont);
		setCharacterAttributes(atr, true);
	}

	/**
	 * apply the current margin and alignment settings.
	 */
	private boolean applyParagraphAttributes() {

		// Reapplies the top margin and the alignment together over the whole document, replacing
		// existing paragraph attributes.
		try {

			SimpleAttributeSet paragraphAtr = new SimpleAttributeSet();

			// -79 marks an unspecified property
			StyleConstants.setSpaceAbove(paragraphAtr,
					(topMargin == -79) ? 0
							: topMargin);

			if (horzAlign == -79) {
				StyleConstants.setAlignment(paragraphAtr,
						StyleConstants.ALIGN_LEFT);
			} else {
				switch (horzAlign) {
				case 1: {
					StyleConstants.setAlignment(paragraphAtr,
							StyleConstants.ALIGN_LEFT);
					break;
				}

				case 2: {
					StyleConstants.setAlignment(paragraphAtr,
							StyleConstants.ALIGN_CENTER);
					break;
				}

				case 3: {
					StyleConstants.setAlignment(paragraphAtr,
							StyleConstants.ALIGN_RIGHT);
					break;
				}

				case 5: {
					StyleConstants.setAlignment(paragraphAtr,
							StyleConstants.ALIGN_JUSTIFIED);
					break;
				}

				// Only 1, 2, 3 and 5 are mapped. Any other value returns false and leaves the
				// document as it was.
				default: {
					return false; // has no effect
				}
				}
			}

			StyledDocument sdoc = getStyledDocument();

			sdoc.setParagraphAttributes(0, sdoc.getLength(), paragraphAtr, true);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Set the scale percentage by which to scale text sizes.
	 */
	public void setScale(int scale) {
		// Text already in the document keeps the pixel sizes it was given. Only later conversions
		// use the new scale.
		if (scale != this.scale) {
			this.scale = scale;
			preferredSizeCache = null;
		}
	}

	/**
	 * Set the control's text, using the default font.
	 */

	public void setText(String s) {
		// Routes through setTxt, so replaced text takes defaultFont.
		setTxt(s, defaultFont);
	}

	/**
	 * set the top margin for this edit control.
	 */
	public boolean setTopMargin(int value) {

		if (topMargin != value) {
			topMargin = value;
			return applyParagraphAttributes();
		}

		return false;
	}

	/**
	 * Set text, with the passed font. Returns true for success.
	 */
	public boolean setTxt(String s, Font2 wFont) {

		boolean ok = true;
		try {
			AttributeSet atr = toAttributes(wFont);

			// Removing fires removeUpdate, which on an emptied document resets the input
			// attributes to the old default. They are then set to wFont after the insert, and
			// wFont becomes the default.
			Document doc = getStyledDocument();
			int end = doc.getLength();
			if (end > 0) {
				doc.remove(0, end);
			}

			doc.insertString(0, s, atr);
			setCharacterAttributes(atr, true);
			defaultFont = wFont;

			setFont(toFont(wFont));

		} catch (Exception e) {
			ok = false;
		}

		return ok;
	}

	/**
	 * Set the view-specific data attached to this control.
	 */
	public void setViewData(Object data) {
		this.viewData = data;
	}

	/**
	 * Sets whether this component wants mouse events.
	 */

	public void setWantsMouseEvents(boolean b) {
		this.mouseEventsWanted = b;
	}

	/**
	 * Returns whether this component wants mouse events.
	 */
	public boolean wantsMouseEvents() {
		return mouseEventsWanted;
	}
}
