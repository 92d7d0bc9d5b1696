package com.f1j.stdgui.ss;

import com.f1j.spreadsheet.BookModel;
import com.f1j.stdgui.tools.UnitConverterBase;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;

/**
 * A unit converter which additionally converts to and from character
 * width units, using the character width metrics of a book model.
 *
 * Other conversions are handled by the base class.
 *
 */

public class UnitConverter extends UnitConverterBase{

/**
 * The associated book model object
 */
	public BookModel book = null;

/**
 * A constructor used to construct an object with a book model.
 * @param bookmodel The book model object
 */
	public UnitConverter(BookModel bookmodel){
            this(bookmodel.getBook().getGroup());
            book = bookmodel;
	}


/**
 * A constructor used to construct an object without a reference to a book model
 */
	public UnitConverter(Group g){
            super(g);
	}

/**
 * convert <I>fromUnit</I> value <I>value</I> to <I>toUnit</I> unit 
 *
 * @param value value
 * @param fromUnit the unit in which <I>value</I> is provided
 *
 * @param toUnit the unit in to which <I>value</I> is converted 
 * @return the converted value, or 0 if the book model fails
 */
       

	public  double convertValue(double value,short fromUnit,short toUnit) {
		try{	
			if (fromUnit == toUnit) return value;
			switch (toUnit) {

			case 0:
				switch (fromUnit) {
				case 1:
					return book.twipsToCharWidth((int) (value / 2.54 * 1440.0 + 0.5)) / 256.0;
				case 2:
					return book.twipsToCharWidth((int) (value * 1440.0 + 0.5)) / 256.0;
				case 3:
					return book.twipsToCharWidth((int) value) / 256.0;
				case 4:
					return value / 256.0;
				}
				break;

			case 1:
				switch (fromUnit) {
				case 0:
					return book.charWidthToTwips((int) (value * 256.0 + 0.5)) / 1440.0 * 2.54;
				case 4:
					return book.charWidthToTwips((int) (value + 0.5)) / 1440.0 * 2.54;
				}
				break;

			case 2:
				switch (fromUnit) {
				case 0:
					return book.charWidthToTwips((int) (value * 256.0 + 0.5)) / 1440.0;
				case 4:
					return book.charWidthToTwips((int) (value + 0.5)) / 1440.0;
				}
				break;

			case 3:
				switch (fromUnit) {
				case 0:
					return book.charWidthToTwips((int) (value * 256.0 + 0.5));
				case 4:
					return book.charWidthToTwips((int) (value + 0.5));
				}
				break;

			case 4:
				switch (fromUnit) {
				case 0:
					return value * 256.0;
				case 1:
					return book.twipsToCharWidth((int) (value / 2.54 * 1440.0 + 0.5));
				case 2:
					return book.twipsToCharWidth((int) (value * 1440.0 + 0.5));
				case 3:
					return book.twipsToCharWidth((int) value);
				}
				break;
			}
			// other combinations are handled by the base class
			return super.convertValue(value,fromUnit,toUnit);
		}catch (F1Exception e) {
		return 0;
		}

	}

	

}
