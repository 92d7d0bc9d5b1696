/*
 * Text field for numbers. Its document rejects unsuitable characters as they are typed, and
 * getValue parses the text with the group's decimal separator and enforces the range. setValue
 * formats a number back into text. The column count follows from the range, and the group's lock
 * surrounds each parse and format.
 */
package com.menu.swing.tools;

import com.f1j.stdgui.Resources;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.Group;
import com.elrevia.util.TextParser;
import com.elrevia.util.RscBase;
import com.elrevia.util.TextBuffer;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Numeric entry
 */

public class NumericField extends TextChangeField {
    double minValue = Double.NEGATIVE_INFINITY;
    double maxValue = Double.POSITIVE_INFINITY;
    boolean integerOnly = false;
    public Group group;
    public char decimalSeparator;

    public NumericField (Group group) {
	this (group, false, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    public NumericField (Group group, double minValue, double maxValue) {
	this (group, false, minValue, maxValue);
    }

    public NumericField (Group group, boolean integerOnly,
			 double minValue, double maxValue) {
	this.group = group;
     	BorderFormat bf = (BorderFormat) group.getFormatInfo();
	// The separator is read once at construction; it drives both the typing filter and parsing.
	decimalSeparator = bf.decimalSep;
	setHorizontalAlignment (RIGHT);
	// Both setters recompute the columns; setRange runs last, so the final width uses the given
	// range.
	setIntegerOnly (integerOnly);
	setRange (minValue, maxValue);
	setHorizontalAlignment (RIGHT);
    }

    protected Document createDefaultModel() {
	return new PlainDocument() {
		private NumericField ownerCopy = NumericField.this;

		public void insertString (int offset, String s, AttributeSet attributeset)
		    throws BadLocationException {
		    for (int i = 0; i < s.length(); i++) {
			char c = s.charAt (i);

			// The whole insert beeps and is dropped if any character is not a digit. Exceptions
			// are '-' when minValue is below zero, and the separator, 'e' or 'E' unless
			// integer-only. With minValue 0, "-5" is refused. Characters are checked one by one,
			// so order is left to getValue.
			if (  (c < '0' || c > '9')
			   && (c != '-' || ownerCopy.minValue >= 0.0)
			   && (c != ownerCopy.decimalSeparator && c != 'e' && c != 'E' || ownerCopy.isIntegerOnly())) {
			    Toolkit.getDefaultToolkit().beep();
			    return;
			}
		    }
		    super.insertString (offset, s, attributeset);
		}

	    };
    }

    public double getValue() throws InvalidValueException {
	// The lock is released in finally, also when the exception is thrown.
	group.getLock();
	try {
	    TextParser S = new TextParser (
		    group, new TextBuffer (getText()));
	    S.skipWhitespace();
	    // Succeeds only if a decimal parses, lies within the inclusive range, and nothing but
	    // whitespace follows; "12 x" falls through to the throw.
	    if (S.parseDecimal (decimalSeparator)
	     && S.parsedValue >= minValue && S.parsedValue <= maxValue) {
		S.skipWhitespace();
		if (S.isAtEnd())
		    return S.parsedValue;
	    }
	    RscBase r = Resources.getResources (group, group == null ? 0 : group.getFormatLcid());
	    throw new InvalidValueException (this, r.getString (24));
	} finally {
	    group.releaseLock();
	}
    }

    int computeColumns() {
	String s;
	String s1;

	// Columns come from the longer text of min and max: integer-only 0 to 100 gives 3. The default
	// infinite range gives "-Infinity", 9 characters, and longer texts are capped at 9.
	if (integerOnly) {
	    int l = (int) minValue;
	    int i1 = (int) maxValue;
	    s = String.valueOf (l);
	    s1 = String.valueOf (i1);
	} else {
	    s = String.valueOf (minValue);
	    s1 = String.valueOf (maxValue);
	}
	int i = Math.max (s.length(), s1.length());
	if (i > 9)
	    return 9;
	else
	    return i;
    }

    public boolean isIntegerOnly() {
	return integerOnly;
    }

    public void setValue (double value) {
	group.getLock();
	try{
	    TextBuffer b = new TextBuffer();
	    group.formatNumber (value, b, decimalSeparator);
	    setText (b.toString());
	} finally {
	    group.releaseLock();
	}
    }

    public void setIntegerOnly (boolean integerOnly) {
	this.integerOnly = integerOnly;
	setColumns (computeColumns());
    }

    public void setRange (double minValue, double maxValue) {
	this.minValue = minValue;
	this.maxValue = maxValue;
	setColumns (computeColumns());
    }
}
