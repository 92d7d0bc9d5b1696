/*
 * Records one selected chart element as a type code plus up to two indices whose meaning depends
 * on the type, and moves it between itself and a HoverTracker. readFrom and applyTo use the same
 * mapping. Type 19 uses the trend-line series index, 11 and 12 use the data-point series index,
 * and 5 to 8 use the axis type, each paired with index; 9 and 10 use index alone.
 */
package com.elrevia.chart;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

public class Selection extends Obj
{
	private short type;
	private int axisType;
	private int dataPointSeriesIndex;
	private int trendLineSeriesIndex;
	private int index;
	
	public Selection()
	{
		reset();
	}
	public Selection(short type)
	{
		reset();
		setType(type);
	}
	public Selection(short type, int index)
	{
		reset();
		setType(type);
		setIndex(index);
	}
	public short getAxisType()
	{
		return (short)this.axisType;
	}
	public int getDataPointSeriesIndex()
	{
		return this.dataPointSeriesIndex;
	}
	public int getIndex()
	{
		return this.index;
	}
	public int getTrendLineSeriesIndex()
	{
		return this.trendLineSeriesIndex;
	}
	public short getType()
	{
		return (short)this.type;
	}
	// copies the tracker's current element type and indices into this selection
	void readFrom(HoverTracker ht)
	{
		int[] cell = ht.computeCell();
		int first = cell[0], second = cell[1];
		// Fields that the new type does not use keep their earlier values, since nothing is reset
		// here.
		switch(type = ht.getType())
		{
		case 19: 
			trendLineSeriesIndex = first; index = second;
			break;
		case 11: 
		case 12: 
			dataPointSeriesIndex = first; index = second;
			break;
		case 9: 
		case 10: 
			index = first;
			break;
		case 5: 
		case 6: 
		case 7: 
		case 8: 
			axisType = first; index = second;
			break;
		}
	}
	/**
	 * Every index starts at -1, the same value applyTo sends for slots that a type does not use.
	 */
	private void reset()
	{
		this.type = 0;
		this.index = -1;
		this.trendLineSeriesIndex = -1;
		this.dataPointSeriesIndex = -1;
		this.axisType = -1;
	}
	// hands this selection's type and indices to the tracker
	void applyTo(HoverTracker ht) throws F1Exception
	{
		// Only types from -1 to 19 get past this check. For example, type 11 with series 2 and
		// index 5 reaches activateWith(11, 2, 5, false).
		if (this.type < -1 || this.type > 19) {
			throw new F1Exception((short) 2);
		}
		int first = -1, second = -1;
		switch(type)
		{
		case 19:
			first = trendLineSeriesIndex; second = index;
			break;
		case 11: 
		case 12: 
			first = dataPointSeriesIndex; second = index;
			break;
		case 9: 
		case 10: 
			first = index;
			break;
		case 5: 
		case 6: 
		case 7: 
		case 8: 
			first = axisType; second = index;
			break;
		}
		ht.activateWith(type, first, second, false);
	}
	public void setAxisType(short axisType)
	{
		this.axisType = axisType;
	}
	public void setDataPointSeriesIndex(int dataPointSeriesIndex)
	{
		this.dataPointSeriesIndex = dataPointSeriesIndex;
	}
	public void setIndex(int index)
	{
		this.index = index;
	}
	public void setTrendLineSeriesIndex(int trendLineSeriesIndex)
	{
		this.trendLineSeriesIndex = trendLineSeriesIndex;
	}
	public void setType(short type)
	{
		this.type = type;
	}
}
