package com.f1j.stdgui.tools;

import com.f1j.stdgui.Resources;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.Group;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.RscBase;
import com.elrevia.util.SortTable;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.TextParser;

/**
 * class UnitConverterBase-  converts values between centimeters, inches
 * and twips (1/1440 of an inch), and parses and formats values written
 * with a unit suffix.
 *
 */

public class UnitConverterBase{

/**
 * The associated group object
 */
	public Group group = null;

	private String unitName;
	private String unitSuffix;
	private char decimalSeparator;
	private short parsedUnit;
	private double parsedValue;
	
	public double convertedValue;

/**
 * A constructor
 * @param g The group object that should be used
 */
	public UnitConverterBase(Group g){
		group =  g;
                RscBase local = Resources.getResources(group, (group==null ? 0:group.getLcid()));
                unitName = local.getPlainText(0);
                unitSuffix = local.getPlainText(1);

                BorderFormat borderFormat = (BorderFormat) group.getFormatInfo();
                decimalSeparator = borderFormat.decimalSep;


	}

	private boolean parseValue(String str, short defaultUnits){
		boolean retval = false;
		TextBuffer tb = new TextBuffer(str);
		TextParser tp = new TextParser(SortTable.getSortTable(null, LocaleUtil.factory.defaultLcid()), tb);
		tp.skipWhitespace();
		if (tp.parseDecimal(decimalSeparator)){
			parsedValue = tp.parsedValue;
			tp.skipWhitespace();
			if (tp.matchChar('"') || tp.matchWord(unitName)){
				// inches
				parsedUnit = 2;
			}
			else if (tp.matchWord(unitSuffix)){
				// centimeters
				parsedUnit = 1;
			}
			else{
				parsedUnit = defaultUnits;
			}
			tp.skipWhitespace();
			retval = tp.isAtEnd();
		}
		return retval;
	}

/**
 * parses a numeric String given in <I>fromUnit</I>; if it carries no other unit,
 * the value is reformatted in <I>toUnit</I>
 *
 * @param svalue string containing the  numeric value
 * @param fromUnit the unit in which the input value is expected
 *
  *@param toUnit the unit in to which <I>value</I> has to be converted 
*  @return string of converted value with unit name, or <I>svalue</I> unchanged
 */

	public String convertString(String svalue, short fromUnit, short toUnit){
		String retval = svalue;
		if (parseAndConvert(svalue, fromUnit, fromUnit)){
			if (parsedUnit == fromUnit && parsedUnit != toUnit){
				retval = formatValue(parsedValue,toUnit,fromUnit);
			}
		}
		return retval;
	}

/**
 * convert <I>fromUnit</I> value <I>value</I> to <I>toUnit</I> unit 
 *
 * @param value value
 * @param fromUnit the unit in which <I>value</I> is provided
 *
 * @param toUnit the unit in to which <I>value</I> is converted 
 */

	public double convertValue(double value, short fromUnit, short toUnit){
		if (fromUnit == toUnit) return value;
		switch (toUnit) {
		case 1: // centimeters
			switch (fromUnit) {
			case 2:
				return value*2.54;
			case 3:
				return value/1440*2.54;
			}
			break;
		case 2: // inches
			switch (fromUnit) {
			case 1:
				return value/2.54;
			case 3:
				return value/1440;
			}
			break;
		case 3: // twips
			switch (fromUnit) {
			case 1:
				return value/2.54*1440+0.5;
			case 2:
				return value*1440+0.5;
			}
			break;
		}
		return value;
	}

/**
 * converts the numeric value  <I>value</I> expressed in *fromUnit* to *toUnit* 
 * and formats it with the unit name
 *
 * @param value the value
 * @param fromUnit the unit in which <I>value</I> is provided
 *
   *@param toUnit the unit in to which <I>value</I> has to be converted 
 */
	public String formatValue(double value, short toUnit, short fromUnit){
		value = convertValue(value,fromUnit,toUnit);
		TextBuffer buf = new TextBuffer();
		group.formatNumber(value,4,buf,decimalSeparator);
		switch(toUnit) {
		case 1:
			buf.append(' ');
			buf.append(unitSuffix);
			break;
		case 2:
			buf.append('\"');
			break;
		}
		return buf.toString();
	}

/**
 * returns the unit mode of the application
 * @return 1 if the group's unit flag is set, otherwise 2
 */
	public short getUnitMode(){
		if (group.useFlag) return 1;
		return 2;
	}

/**
 * parses a numeric String and converts its value to <I>toUnit</I> units;
 * the result is stored in the public member convertedValue
 * @param str the string to parse
 *
 * @param fromUnit the unit assumed when the string carries no unit
 *
   *@param toUnit the unit in to which <I>value</I> has to be converted 
 * @return true if the string was parsed
 */
	public boolean parseAndConvert(String str, short fromUnit, short toUnit) {
		boolean retval = parseValue(str,fromUnit);
		if (retval) {
			convertedValue = convertValue(parsedValue,parsedUnit,toUnit);
		}
		return retval;
	}

/**
 * sets the unit mode of the application
 * @param mode 1 sets the group's unit flag, 2 clears it
 */
	public void setUnitMode(short mode){
		switch (mode) {
			case 2:
			group.useFlag = false;
			break;
		case 1:
			group.useFlag = true;
			break;
		}
	}

} // UnitConverterBase
