/*
 * Extends BaseFormat with a font, a font colour index, a value number format, a link flag and
 * marker settings for one chart part. A null fill or a fontColorIndex of -1 means the value is
 * inherited from the document's own seriesFormat. resolveDefaults gives that document-wide format
 * the layout palette and index 0. applyTo and applyFillTo add these members to the SeriesFormat
 * exchange done by the base class.
 */
package com.elrevia.chart;

import com.elrevia.paint.CellValue2;
import com.elrevia.paint.Font2;
import com.elrevia.util.Group;
import com.elrevia.util.CellStyle;
import com.elrevia.util.ResettableCharBuffer;

/**
 * This class controls the appearance of a series.
 */

public class SeriesFormat2 extends BaseFormat implements PlotArea {

	public ValueFormatFlags valueFormat = new ValueFormatFlags();
	public CellStyle defaultBuffer;
	public CellValue2 markerFormat  = new CellValue2();
	private Font2 fill;
	private int fontColorIndex;
	public boolean linked;

	public SeriesFormat2(DefaultChartDocument owner) {
		super(owner);
	}

	public void copyFrom(SeriesFormat2 seriesFormat) {
		super.copyFrom(seriesFormat);
		valueFormat.copyFrom(seriesFormat.valueFormat);
		// Fill and number format are resolved again through this document's layout, since the
		// source may belong to another document; on any failure the source object is kept.
		fill = resolveFill(seriesFormat.fill);
		defaultBuffer = resolveBuffer(seriesFormat.defaultBuffer);
		linked = seriesFormat.linked;
		fontColorIndex = seriesFormat.fontColorIndex;
		markerFormat.copyFrom(seriesFormat.markerFormat);
	}

	private Font2 resolveFill(Font2 fill) {
		try {
			ChartLayout source = getDataSource();
			if (fill != null){
				if(source != null)
					fill = source.resolveFill(fill);
			}
		} catch (Throwable t) {
		
		}
		return fill;
	}

	private CellStyle resolveBuffer(CellStyle buffer) {
		try {
			ChartLayout source = getDataSource();
			if (source != null)
				buffer = source.resolveFormat(buffer);
		} catch (Throwable t) {

		}
		return buffer;
	}

	public boolean isEqualTo(SeriesFormat2 objectForCompare) {
		// fill and defaultBuffer are compared by reference, not by content.
		return super.isEqualTo(objectForCompare)
				&& fill == objectForCompare.fill
				&& defaultBuffer == objectForCompare.defaultBuffer
				&& linked == objectForCompare.linked
				&& fontColorIndex == objectForCompare.fontColorIndex
				&& markerFormat.isEqualTo(objectForCompare.markerFormat);
	}

	void resolveDefaults() {
		fill = (this == owner.seriesFormat) ? getDataSource().getPalette()
				: null;
		fontColorIndex = (this == owner.seriesFormat) ? 0 : -1;
	}

	
	ChartLayout getDataSource() {
		return owner.getLayout();
	}

	@Override
	public Font2 getFillFormat() {
		if (fill == null) {
			return owner.seriesFormat.getFillFormat();
		}
		return fill;
	}
	
	public int getFontColorIndex() {
		if (fontColorIndex == -1) {
			return owner.seriesFormat.getFontColorIndex();
		}
		return fontColorIndex;
	}

	void applyTo(SeriesFormat qh1) {
		super.applyTo(qh1);
		// The getters are used so the inherited font and colour, rather than null or -1, go into
		// the format.
		qh1.setFont(getFillFormat());
		qh1.setFontColorIndex(getFontColorIndex());
		// Any error from setChanged is ignored, so the remaining settings are still applied.
		try {
			qh1.setChanged((short) 6, false);
		} catch (Throwable er) {

		}
		qh1.readAlignment(markerFormat);
		applyValueFormat(qh1);
	}

	Group getGroup() {
		return owner.getGroup();
	}

	public ValueFormatFlags getValueFormat() {
		return valueFormat;
	}

	void applyValueFormat(SeriesFormat qh1) {
		qh1.setValueFormatObject(defaultBuffer);
		qh1.setValueFormatLinkedToDataSource(linked);
	}
	@Override
	public CellValue2 getMarkerFormat() {
		return markerFormat;
	}

	public void reset(boolean fromWorkbook) {
		super.reset(fromWorkbook);
		valueFormat.reset();
		resolveDefaults();
		// reset takes the layout's data format, so a layout must be set before it is called.
		defaultBuffer = getDataSource().getDataFormat();
		linked = true;
		markerFormat.setFormatA(2);
		markerFormat.setFormatB(1);
		markerFormat.setFlagEnabled(false);
		markerFormat.setFormatC(0);
	}

	@Override
	void onReset() {

	}

	
	boolean isDefault() {
		return super.isDefault(true) && fill == ((this == owner.seriesFormat) ? getDataSource().getPalette() : null)
				&& defaultBuffer == getDataSource().getDataFormat() && linked
				&& fontColorIndex == -1
				&& markerFormat.getFormatA() == 2
				&& markerFormat.getFormatB()== 1
				&& markerFormat.getFormatC() == 0;
	}

	public boolean isLinked() {
		return true;
	}

	public void setFill(Font2 fill) {
		this.fill = fill;

	}

	public void setFontColorIndex(int fontColorIndex) {
		this.fontColorIndex = fontColorIndex;

	}

	void applyFillTo(SeriesFormat qh1) {
		super.applyFillTo(qh1);
		// After the base pattern and line are handled, the format applies itself to this object,
		// and then the value format is read back.
		qh1.applyFormat(this);
		readFrom(qh1);
	}
	
	void readFrom(SeriesFormat qh1) {
		// Each value format part is taken only when the format marks it as defined; the other
		// parts keep their current values.
		if (qh1.hasValueFormat()) {
			if (qh1.isDefined((short) 16))
				defaultBuffer = qh1.getValueFormatObject();
			if (qh1.isDefined((short) 507))
				linked = qh1.isValueFormatLinkedToDataSource();
		}
	}

	public ResettableCharBuffer adjustBuffer(ResettableCharBuffer buffer) {
		return buffer;
	}

	
}
