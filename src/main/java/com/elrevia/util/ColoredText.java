package com.elrevia.util;

import com.elrevia.paint.TextStyle;

/**
 * A group of characters that are to be displayed with a particular painter.
 */

public class ColoredText extends TextBuffer
{
	/**
	 * Applies to every character in the buffer; null after the empty constructor.
	 */
	public TextStyle paint;

	/**
	 * Create an empty ColoredText.
	 */	
	public ColoredText()
	{
	}
	
	/**
	 * Create a ColoredText using the p_buf and p_painter input parameters.
	 */	
	public ColoredText(CharBuffer p_buf,TextStyle p_painter)
	{
		// Characters come through CharBuffer's copy constructor; the style is kept by reference.
		super(p_buf);
		paint = p_painter;
	}
	
	/**
	 * Get the painter.
	 * @return the TextStyle.
	 */	
	public TextStyle getPainter()
	{
		return paint;
	}
	
	/**
	 * Set the painter to the p_painter input parameter.
	 */	
	public void setPainter(TextStyle p_painter)
	{
		paint = p_painter;
	}
}
