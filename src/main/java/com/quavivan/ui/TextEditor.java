package com.quavivan.ui;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.TextStyle;

/**
 * A visual component enabling a user to enter or edit a text.
 * <p>
 * If both the text and the text format are being updated, 
 * setTxt() should be called first.
 */
public interface TextEditor extends TextComponent2 {
	
	/**
	 * Each canvas obtained here is handed back through the adapter after measuring.
	 */
	public Canvas getDC();
	/**
	 * Returns the margins inside the edit box
	 * @return the margins
	 */
	public Bounds getBorderMargin();

	/**
	 * Returns the horizontal alignment
	 * @return the horizontal text alignment
	 */
	public int getHorzAlign();
	/**
	 * Returns the current font editing attributes of the editor.
	 * @return the input font
	 */
	public Font2 getInputFont();

	/**
	 * Returns the font runs of the edited text.
	 * @return the font runs
	 */
	public TextStyle getRuns();
	/**
	 * Returns the text being edited.
	 * @return the text
	 */
	public String getTxt();
	
	/**
	 * Applies a font to a range of the editor's text.
	 * @param	f	Font2 to apply
	 * @param	pos Beginning char index where the font will apply.
	 * @param	len #of chars to apply the font to.
	 * @return true if the text's format has changed.
	 **/

	public boolean setFnt(Font2 f, int pos, int len);
	public void setFontColor(int index);
	public void setFontName	(String name);
	public void setFontSize	(int pts);
	public void setFontBold	(boolean on);
	public void setFontItalic(boolean on);
	public void setFontUnderline(boolean on);
	/**
	 * Returns true if the alignment actually changed.
	 */
	public boolean setHorzAlign (int align);
	
	/**
	 * Sets the editing attributes of the editor.
	 * @param a the input font
	 */
	public void setInputFont(Font2 a);
	public void setScale(int scale);
	/**
	 * The offset of the text from the top of the box, used for vertical alignment.
	 */
	public boolean setTopMargin(int topMarg);
	/**
	 * Sets the text of the editor to a given value,
	 * using the specified font (attr).
	 */
	public boolean setTxt(String s, Font2 attr); 
}
