/*
 * Holds the pattern, line and shadow settings of one chart element and moves them to and from a
 * SeriesFormat. getFormat fills a new SeriesFormat through applyTo and then converts its indexes
 * to values. applyFormat does the reverse: it converts values to indexes and takes back only the
 * parts the format marks as used. Subclasses extend applyTo and applyFillTo to carry more members
 * through the same exchange.
 */
package com.elrevia.chart;

import com.elrevia.paint.CellValue;
import com.elrevia.paint.ColorState;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

/**
 * Stores the paint and shape format of a chart element.
 */
public class BaseFormat extends Obj implements FormatSource {
	public CellValue paintFormat;
	public ColorState shapeFormat;
	public boolean fillShadow;
	DefaultChartDocument owner;

	BaseFormat(DefaultChartDocument owner) {
		this.owner = owner;

		paintFormat = new CellValue();
		shapeFormat = new ColorState();
	}

	public void copyFrom(BaseFormat baseFormat) {
		shapeFormat.copyFrom(baseFormat.shapeFormat);
		paintFormat.copyFrom(baseFormat.paintFormat);
		fillShadow = baseFormat.fillShadow;
	}

	public boolean isEqualTo(BaseFormat other) {
		return (shapeFormat.isEqualTo(other.shapeFormat)
				&& paintFormat.isEqualTo(other.paintFormat) && (fillShadow == other.fillShadow));
	}
	public CellValue getPaintFormat() {
		return paintFormat;
	}
	public Format getFormat() {
		SeriesFormat qh1 = new SeriesFormat(owner);
		applyTo(qh1);
		qh1.indexes2Values();
		return qh1;
	}

	void applyTo(SeriesFormat qh1) {
		qh1.readPattern(paintFormat);
		qh1.readLine(shapeFormat);
		qh1.setFillShadow(fillShadow);
	}
	public ColorState getShapeFormat() {
		return shapeFormat;
	}
	ChartDataModel getParentData() {
		return owner.seriesCollection;
	}
	 public void reset(boolean fromWorkbook){
		shapeFormat.reset(true);
		paintFormat.reset(true);
		// A workbook reset sets these two members as well, on top of the plain reset(true) of each
		// part.
		if (fromWorkbook) {
			shapeFormat.setColorB(255);
			paintFormat.setStyleB(0);
		}
		fillShadow = false;
	 }
	 void onReset(){

	 }
	 /**
	  * A set shadow always makes the format non-default; shapeMode chooses which pair of line and
	  * pattern states counts as default.
	  */
	 public boolean isDefault(boolean shapeMode){
		boolean result;
		if(fillShadow)
			result = false;
		else if(shapeMode)
			result = shapeFormat.isNone() && paintFormat.isBlank();
		else
			result = shapeFormat.isSolid() && paintFormat.isEmpty();
		return result;
	 } 
	 public void applyFormat(Format format) throws F1Exception{
		 SeriesFormat qh1 = (SeriesFormat)format;
		 // Values are turned into indexes before the copy, which is the reverse of what getFormat
		 // does.
		 qh1.values2Indexes();
		 applyFillTo(qh1);
		 onReset();
	 }
	 public boolean isFillShadow(){
			return fillShadow;
		}
	 void applyFillTo(SeriesFormat qh1){
		 if(qh1.isLineUsed())
			 qh1.writeLine(shapeFormat);
		if(qh1.hasFillFormat())
		 {
			 qh1.writePattern(paintFormat);
			 // The shadow flag is read only when the format marks that property as defined, so an
			 // unset one leaves fillShadow unchanged.
			 if(qh1.isDefined((short) 508))
				 fillShadow = qh1.isFillShadow();
		 }
	 }
}
