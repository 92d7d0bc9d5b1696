/*
 * Holds a chart's formats, series collection and chart type, and tells registered listeners about
 * each change. Data comes from the ChartLayout given to setLayout. The dirty flag marks that the
 * series structure must be rebuilt, and isPrinting does that rebuild lazily after checking series
 * and point limits. Type changes reset or adjust formats, mark the document dirty and end with
 * setReadOnly, which fires chartChanged. Buffers, legend lists, style sets and the scalar sample
 * are made on first use and then reused, so a caller must be done with one before asking for it
 * again.
 */
package com.elrevia.chart;

import com.quavivan.calc.CalcFunction;
import com.quavivan.calc.Operand;
import com.grid.mvc.Command;
import com.grid.mvc.LockedModel;
import com.elrevia.paint.Bounds2;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.CellStyle;
import com.elrevia.util.DoubleList;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatInfo;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.RefCounted;
import com.elrevia.util.RscBase;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.TextCursor;

import java.util.Vector;

/**
 * Default chart document implementation.
 */
public class DefaultChartDocument extends LockedModel implements ChartModel2,
		Constants {

	public SeriesFormat2 seriesFormat = new SeriesFormat2(this);
	public CategoryLabel axisFormat = new CategoryLabel(this);
	public ChartSeriesOptions plotFormat = new ChartSeriesOptions(this);
	public ChartDataModel seriesCollection = new ChartDataModel(this);
	public DataSet titleFormat = new DataSet();
	/**
	 * Set by every change that alters the series structure; isPrinting clears it when it runs.
	 */
	private boolean dirty;
	/**
	 * Result of the last rebuild; isPrinting returns it until dirty is set again.
	 */
	private boolean valid;
	private short chartType;
	private ChartLayout chartData;
	private Vector listeners;
	/**
	 * One event is reused for all notifications; shouldFire creates it and sets its flags before
	 * each round.
	 */
	private ChartEvent chartEvent;
	private CopyContext refresher = new CopyContext(this);
	private Bounds2 bounds = new Bounds2(0, 0, 13600, 9300);
	private FormatSample scalarValue;
	private ResettableCharBuffer scratchBuffer;
	private CellStyle defaultFormat;
	private DoubleList[] legendEntries;
	private RefCounted auxList;
	/**
	 * Shared by all documents; getSharedItem grows it on demand.
	 */
	private static RefCounted sharedList = new RefCounted();
	private CalcFunction primaryAxisBuffer;
	private CalcFunction secondaryAxisBuffer;
	private Operand[] styleSets;

	public void addChartListener(ChartListener listener) {
		if (listeners == null)
			listeners = new Vector();
		listeners.addElement(listener);

	}

	/**
	 * Sets the Chart Type and Chart options according with the Chart type
	 * specified as argument.
	 */
	public void setActiveIndex(int option) throws F1Exception {
		// The low 8 bits give the type, and the higher bits are flags. For example, option 1029
		// gives type 5 with bit 1024 set. The whole value must fit in 24 bits, and the type must
		// be from 0 to 9.
		short type = (short) (option & 255);
		if ((option < 0 || option > 16777215) || type < 0 || type > 9)
			throw new F1Exception((short) 2);
		// The series count is read before the reset below; connectY later uses it to pick the last
		// series.
		int i = chartData.getSeriesCount();
		// These exact option values are accepted only with the series count each one needs (3, 4,
		// 4 or 5); any other value passes this check.
		switch (option) {
		case 2953217:
			if (i != 3)
				throw new F1Exception((short) 1);
			break;

		case 7147521:
		case 11341825:
			if (i != 4)
				throw new F1Exception((short) 1);
			break;

		case 15536129:
			if (i != 5)
				throw new F1Exception((short) 1);
			break;
		}
		boolean stack100 = (type == 5);
		boolean hasSeriesNames = (option & 1024) != 0;
		boolean hasValues = (option & 4096) != 0;
		boolean thickLines = (option & 32768) != 0;
		boolean noLine = (option & 65536) != 0;
		boolean noPaint = (option & 524288) != 0;
		boolean lightBg = (option & 131072) != 0;
		boolean darkBg = (option & 262144) != 0;
		boolean logarithmic = (option & 1048576) != 0;
		boolean changeColors = (option & 256) != 0;
		boolean multY = (option & 512) != 0;
		boolean showTable = (option & 2048) != 0;
		boolean doughnut = (option & 8192) != 0;
		boolean showBestFit = (option & 4194304) != 0;
		boolean connectY = (option & 2097152) != 0;
		boolean dontWrap = (option & 8388608) != 0;
		// This resets every format, sets chartType to 0 and sets dirty, so the type has to be
		// stored after this call.
		setEnabled(false);
		chartType = type;

		seriesCollection.clearFormats();
		// Called for its side effect: with dirty set, it rebuilds the series structure from the
		// layout, when the limits pass, before the groups below are changed.
		isPrinting();
		plotFormat.stacked = true;
		seriesCollection.axisGroup.widthSpec.mode = 2;
		seriesCollection.getGroupSafe(0).widthSpec.mode = 2;
		seriesCollection.visibleSeries = changeColors;
		seriesCollection.locked = multY;
		seriesCollection.enabled = logarithmic;

		if (noPaint) {
			((BaseFormat) seriesCollection.fillFormat).paintFormat.setStyle(1,
					22, 0, false);
			((BaseFormat) seriesCollection.fillFormat).shapeFormat.setStyle(1,
					23, 0, false);
		}
		if (lightBg) {
			((ChartFormatBase) seriesCollection.axisGroup.xBinding).borderFormat
					.setVisible(true);
		}
		if (darkBg) {
			((ChartFormatBase) seriesCollection.getGroupSafe(0).xBinding).borderFormat
					.setVisible(true);
		}
		if (showTable) {
			((ScaleBase) seriesCollection.axisGroup.getStyle()).enabled = false;
		}

		if (doughnut) {
			ChartElement group = seriesCollection.getGroupSafe(0);
			group.getAxisScale().logScale = true;
			group.heightSpec.mode = 2;
			((ChartFormatBase) group.yBinding).borderFormat.setVisible(true);
			// isDirty reads the type stored above, so this second group is changed only for types
			// 8 and 9.
			if (isDirty()) {
				group = seriesCollection.axisGroup;
				group.getAxisScale().logScale = true;
				group.heightSpec.mode = 2;
				((ChartFormatBase) group.yBinding).borderFormat
						.setVisible(true);
			}
		}

		if (stack100)
			seriesCollection.updateGroups((option & 16384) != 0);
		if (changeColors)
			seriesCollection.seriesMax = -100;
		if (multY) {
			seriesCollection.seriesMax = -100;
			SeriesFormat qh1 = new SeriesFormat(this);
			qh1.setValueFormatLinkedToDataSource(false);
			qh1.setValueFormat("0%");
			qh1.values2Indexes();
			ChartElement group = seriesCollection.getGroupSafe(0);
			group.dataSettings.applyFormat(qh1);
		}

		if (hasSeriesNames) {
			SeriesFormat qh1 = new SeriesFormat(this);
			qh1.setDataLabelType((short) 1);
			qh1.setDataLabelPosition((short) 0);
			qh1.values2Indexes();
			seriesCollection.writeFormat(qh1);
		}

		if (hasValues) {
			SeriesFormat qh1 = new SeriesFormat(this);
			qh1.setMarkerAuto(false);
			qh1.setMarkerStyle((short) 0);
			qh1.values2Indexes();
			seriesCollection.applyFormatTo(qh1);
		}

		if (thickLines)
			seriesCollection.setLineWidth(20);

		if (noLine) {
			SeriesFormat qh1 = new SeriesFormat(this);
			qh1.setLineStyle((short) 255);
			qh1.values2Indexes();
			seriesCollection.readFormat(qh1);
		}

		if (connectY) {
			SeriesFormat qh1 = new SeriesFormat(this);
			// Without showBestFit, the last series (index i - 1, from the count read before the
			// reset) first gets the marker settings. The same qh1 then also carries the line
			// settings to markerFormat.
			if (!showBestFit) {
				qh1.setMarkerAuto(false);
				qh1.setMarkerStyle((short) 6);
				qh1.setMarkerFillColor(0);
				qh1.setMarkerBorderColor(0);
				qh1.values2Indexes();
				seriesCollection.seriesAt(i - 1).writeLineFormat(qh1);
			}
			qh1.setLineStyle((short) 1);
			qh1.setLineColorIndex(0);
			qh1.values2Indexes();
			seriesCollection.markerFormat.applyFormat(qh1);
		}

		if (showBestFit) {
			seriesCollection.redrawFlags = 150;
			seriesCollection.autoRange = true;
		}

		if (dontWrap) {
			// This overrides the type set earlier. The first series is made type 0 in group 2,
			// then resizeSeries(3, true, false) runs and groups 0 to 2 get their counts and
			// visibility.
			chartType = 5;
			ChartSeries firstSeries = seriesCollection.seriesAt(0);
			SeriesFormat qh1 = new SeriesFormat(this);
			qh1.setLineStyle((short) 1);
			qh1.values2Indexes();
			firstSeries.writeFormat(qh1);
			firstSeries.chartType = 0;

			seriesCollection.resizeSeries(3, true, false);
			firstSeries.groupIndex = 2;
			seriesCollection.getGroupSafe(0).enabled = false;
			seriesCollection.getGroupSafe(0).count = 4;
			seriesCollection.getGroupSafe(1).visible = false;
			seriesCollection.getGroupSafe(2).count = 3;
		}
		// Dirty makes the next isPrinting rebuild; setReadOnly(true) then fires chartChanged with
		// the read-only bit.
		dirty = true;
		setReadOnly(true);
	}

	/**
	 * Releases some temporal data cached
	 */
	void clearCaches() {
		if (styleSets != null) {
			// The bound of 6 matches the array size that getStyleSets allocates.
			for (int i = 0; i < 6; i++) {
				styleSets[i].clear();
				styleSets[i] = null;
			}

			styleSets = null;
		}

		primaryAxisBuffer = null;
		secondaryAxisBuffer = null;
	}

	public void copyFrom(ChartModel2 chart) throws F1Exception {
		copyFrom((DefaultChartDocument) chart);
	}

	public void copyFrom(DefaultChartDocument chart) throws F1Exception {
		super.copy(chart, refresher);
		seriesCollection.copy(chart.seriesCollection, refresher);
		seriesFormat.copyFrom(chart.seriesFormat);
		axisFormat.copyFrom(chart.axisFormat);
		plotFormat.copyFrom(chart.plotFormat);
		titleFormat.copyFrom(chart.titleFormat);
		bounds.copyFrom(chart.bounds);
		// Marking dirty makes the next isPrinting rebuild the copied structure against this
		// document's own layout.
		dirty = true;
		chartType = chart.chartType;
		setReadOnly(true);
	}

	/**
	 * Returns a default format associated to this chart document.
	 */
	public Format getDefaultFormat() {
		return new SeriesFormat(this);
	}

	public Command findByName(String name) throws F1Exception {
		return new SheetSnapshot(this, name);
	}

	/**
	 * Notify to listeners that axis has changed, if there are listeners,
	 * tagging the event with the specified mask.
	 */
	void fireAxisChanged(int mask) {
		// shouldFire returns false when there are no listeners, so no event is made and
		// notifyModified is skipped as well.
		if (!shouldFire(mask)) {
			return;
		}
		int listenersCount = getCount();
		for (int i = 0; i < listenersCount; i++)
			getListener(i).axisChanged(chartEvent);

		notifyModified();
	}

	/**
	 * Notify to listeners that chart has changed, if there are listeners,
	 * tagging the event with the specified mask.
	 */
	void fireChartChanged(int mask) {
		if (!shouldFire(mask)) {
			return;
		}
		int listenersCount = getCount();
		for (int i = 0; i < listenersCount; i++)
			getListener(i).chartChanged(chartEvent);

		notifyModified();
	}

	/**
	 * Notify to listeners that work book data has changed, if there are
	 * listeners, tagging the event with the specified mask.
	 */
	void fireDataChanged(int mask) {
		if (!shouldFire(mask)) {
			return;
		}
		int listenersCount = getCount();
		for (int i = 0; i < listenersCount; i++)
			getListener(i).dataChanged(chartEvent);

	}

	/**
	 * Notify to listeners that data point has changed, if there are
	 * listeners, tagging the event with the specified mask.
	 */
	void fireDataPointChanged(int mask, int seriesIndex, int fill) {
		if (!shouldFire(mask)) {
			return;
		}
		// The indexes stay on the shared event until a later fire sets them again.
		chartEvent.setIndices(seriesIndex, fill);

		int listenersCount = getCount();
		for (int i = 0; i < listenersCount; i++)
			getListener(i).dataPointChanged(chartEvent);

		notifyModified();
	}

	/**
	 * Notify to listeners that legend has changed, if there are listeners,
	 * tagging the event with the specified mask.
	 */
	void fireLegendChanged(int mask) {
		if (!shouldFire(mask)) {
			return;
		}
		int listenersCount = getCount();
		for (int i = 0; i < listenersCount; i++)
			getListener(i).legendChanged(chartEvent);

		notifyModified();
	}

	/**
	 * Notify to listeners that chart has been modified.
	 */
	public void notifyModified() {
		int listenersCount = getCount();
		for (int i = 0; i < listenersCount; i++) {
			getListener(i).modified();
		}
	}

	/**
	 * Notify to listeners that plot has changed, if there are listeners,
	 * tagging the event with the specified mask.
	 */
	void firePlotChanged(int mask) {
		if (!shouldFire(mask)) {
			return;
		}
		int listenersCount = getCount();
		for (int i = 0; i < listenersCount; i++)
			getListener(i).plotChanged(chartEvent);

		notifyModified();
	}

	/**
	 * Notify to listeners that series has changed, if there are listeners,
	 * tagging the event with the specified mask.
	 */
	void fireSeriesChanged(int mask, int fill) {
		if (!shouldFire(mask)) {
			return;
		}
		chartEvent.setSeriesIndex(fill);
		int listenersCount = getCount();
		for (int i = 0; i < listenersCount; i++)
			getListener(i).seriesChanged(chartEvent);

		notifyModified();
	}

	/**
	 * Notify to listeners that title has changed, if there are listeners,
	 * tagging the event with the specified mask.
	 */
	void fireTitleChanged(int mask) {
		if (!shouldFire(mask)) {
			return;
		}
		int listenersCount = getCount();
		for (int i = 0; i < listenersCount; i++)
			getListener(i).titleChanged(chartEvent);

		notifyModified();
	}

	/**
	 * Gets the string for a resource from string base keys.
	 */
	String getResourceString(int resType, int keyId, String arg) {
		Group group = getGroup();
		// Without a group, the resources are looked up with locale id 0.
		RscBase resources = Resources.getResources(group, group == null ? 0 : group.getLcid());
		String sep = resources.getPlainText(keyId);
		return resources.formatWithTwoArgs(resType, sep, arg);
	}

	/**
	 * Creates the auxiliary RefToken arrays.
	 */
	Operand[] getStyleSets() {
		if (styleSets == null) {
			styleSets = new Operand[6];
			for (int i = 0; i < 6; i++)
				styleSets[i] = new Operand(null, null);

		}
		return styleSets;
	}// end getStyleSets

	public ChartListener getListener(int index) {
		// Valid only for an index below getCount; listeners is null until a listener is added.
		return (ChartListener) listeners.elementAt(index);
	}

	public int getCount() {
		return listeners != null ? listeners.size() : 0;
	}

	public short getChartType() {
		return chartType;
	}

	public ChartLayout getLayout() {
		return chartData;
	}

	public static FormatSample getSharedItem(int index) {
		// The list grows to index + 1 items, and each new sample is numbered one past its slot.
		// For example, with size 2 and index 4, items 2 to 4 are added holding 3, 4 and 5.
		int size = sharedList.size;
		if (index >= size) {
			int last = index + 1;
			sharedList.resize(last, true);

			for (int i = size; i < last; i++) {
				FormatSample newItem = new FormatSample();
				newItem.setNumber(i + 1);
				sharedList.items[i] = newItem;
			}

		}
		return (FormatSample) ((index < sharedList.size) ? sharedList.items[index] : null);
	}

	public Format getFormat() {
		return seriesFormat.getFormat();
	}

	RefCounted getAuxList() {
		if (auxList == null)
			auxList = new RefCounted();
		return auxList;
	}

	ResettableCharBuffer getScratchBuffer() {
		if (scratchBuffer == null)
			scratchBuffer = new ResettableCharBuffer();
		// Cleared on every call, so an earlier caller's text is lost as soon as another caller
		// asks for the buffer.
		scratchBuffer.clear();
		return scratchBuffer;
	}

	DoubleList[] getLegendEntries() {
		if (legendEntries == null) {
			legendEntries = new DoubleList[3];

			for (int i = 0; i < legendEntries.length; i++)
				legendEntries[i] = new DoubleList();

		}
		return legendEntries;
	}

	CellStyle getDefaultFormat2() {
		if (defaultFormat == null)
			defaultFormat = createCellStyle("0%", getGroup());
		return defaultFormat;
	}

	FormatSample getScalar(double fill) {
		if (scalarValue == null) {
			scalarValue = new FormatSample();
		}
		// Every call overwrites the same sample, so a sample returned earlier changes as well.
		scalarValue.type = 1;
		scalarValue.number = fill;
		return scalarValue;

	}

	public Group getGroup() {
		// Needs a layout set by setLayout.
		return chartData.getGroup();
	}

	CalcFunction getSecondaryAxisBuffer() {
		if (secondaryAxisBuffer == null)
			secondaryAxisBuffer = new CalcFunction((short) 52, (byte) 3);
		return secondaryAxisBuffer;
	}

	public PlotArea getPlotArea() {
		return seriesFormat;
	}

	public Legend getLegend() {
		return plotFormat;
	}

	public int getMaxValue() {
		// Returns the length of the longest series in the layout, or 0 when there are no series.
		int m = 0;
		int i = chartData.getSeriesCount();
		while (i-- > 0)
			m = Math.max(m, chartData.getSeriesSize(i));

		return m;
	}

	public int getMaxCellCount() {
		// A read-only series collection lowers the per-series point limit that isPrinting checks.
		return seriesCollection.isReadOnly() ? 4000 : 32000;
	}

	public ChartTitle getTitle() {
		return seriesCollection;
	}

	public DataSet getDataSet() {
		return titleFormat;
	}

	public ChartStyle getStyle() {
		return axisFormat;
	}

	CalcFunction getPrimaryAxisBuffer() {
		if (primaryAxisBuffer == null) {
			primaryAxisBuffer = new CalcFunction((short) 50, (byte) 1);
		}
		return primaryAxisBuffer;
	}

	public Bounds2 getPainter() {
		return bounds;
	}

	public String[] getLabels(int index, BorderFormat format) {
		return chartData.getSeriesNames(index, format);
	}

	public void setEnabled(boolean enabled) {
		dirty = true;
		chartType = 0;
		seriesCollection.resetModel();
		plotFormat.resetDefaults();
		axisFormat.reset(true);
		seriesFormat.reset(true);
		if (enabled) {
			// The flag only decides whether the data set takes the group's print format;
			// everything else is reset either way.
			titleFormat.setPrintFormat(getGroup().getFormatInfo());
		}
		// Runs after the reset(true) above, so the document-wide series format ends in the
		// reset(false) state with colour C set to 20.
		resetFormats();
		clearCaches();
	}

	private boolean shouldFire(int mask) {
		if (getCount() > 0) {
			if (chartEvent == null) {
				chartEvent = new ChartEvent(this);
			}
			chartEvent.setFlags(mask);
			return true;
		}
		return false;
	}

	static CellStyle createCellStyle(String format, Group group) {
		CellStyle ret = new CellStyle(0, false);

		fillCellStyle(ret, group, format);
		return ret;
	}

	static void fillCellStyle(CellStyle buffer, Group group, String string) {

		TextCursor parser = group.allocRefFrom(string);
		buffer.parseTokens(group, parser, null, LocaleUtil.factory.createFormat(
				group, 1610612736, 1610612736));
		group.freeRef(parser);
	}

	public void setReadOnly(boolean readOnly) {
		// Every call fires chartChanged; readOnly only adds one more bit to the flags.
		int flags = 1536;
		if (readOnly) {
			flags |= 2048;
		}
		fireChartChanged(flags);
	}

	public void refresh() {
		dirty = true;
		// Marks the document for a rebuild and fires dataChanged; the rebuild itself waits for
		// isPrinting.
		fireDataChanged(3584);
	}

	public boolean isLoaded() {
		// True only when the value formats of the plot, the axis and the series collection all
		// have both flags on; setLocked compares against this.
		if (((SeriesFormat2) plotFormat).valueFormat.isBothEnabled()
				&& ((SeriesFormat2) axisFormat).valueFormat.isBothEnabled()
				&& seriesCollection.valueFormat.isBothEnabled())
			return true;
		return false;

	}

	public void removeChartListener(ChartListener listener) {
		if (listeners != null) {
			listeners.removeElement(listener);
			// Removing the last listener also drops the event, so the next shouldFire starts a new
			// one.
			if (listeners.size() < 1) {
				listeners = null;
				chartEvent = null;
			}
		}
	}

	static int roundToInt(double value) {
		int ret = (int) value;
		// Rounds halves down: 2.6 gives 3 and 2.5 gives 2. For negatives the cast truncates toward
		// zero and the fraction is never above 0.5, so -2.7 gives -2.
		if ((value - ret) > 0.5) {
			ret++;
		}
		return ret;
	}

	public void setLocked(boolean locked) {
		// Acts only on a change. The series collection and axis flags are set together, the plot
		// format through setAutoScale, and then chartChanged fires without the read-only bit.
		if (isLoaded() != locked) {
			seriesCollection.valueFormat.setEnabled(locked);
			((SeriesFormat2) axisFormat).valueFormat.setEnabled(locked);
			plotFormat.setAutoScale(locked);
			setReadOnly(false);
		}
	}

	public void setSeriesVisible(short type, boolean visible) {
		if (chartType != type) {
			// Read before the type changes, so it reflects the format under the old type.
			boolean hasDefault = seriesCollection.isDefaultFormat();
			chartType = type;
			if (visible) {
				if (hasDefault) {
					seriesCollection.applyDefaultFormat();
				}
				// Reached with one series or an invalid type; smoothing is turned on only for
				// types 6 and 7.
				if (isAutoScale())
					seriesCollection.setSmoothing(!isValid());
			}
			seriesCollection.clearFormats();
			dirty = true;
			setReadOnly(true);
		}
	}

	public void setLayout(ChartLayout chartData) {
		// Setting the same layout again does nothing. A new layout is refreshed under the model
		// lock, and the lock is released even if refresh throws.
		if (this.chartData != chartData) {
			this.chartData = chartData;
			getLock();
			try {
				refresh();
			} finally {
				releaseLock();
			}
		}
	}

	public void resetFormats() {
		seriesFormat.reset(false);
		seriesFormat.shapeFormat.setColorC(20);
	}

	public void clearSeriesFormats() {
		seriesFormat.resolveDefaults();
		axisFormat.resolveDefaults();
		plotFormat.resolveDefaults();
		seriesCollection.refreshFormats();
	}

	public void setFormat(Format format) throws F1Exception {
		SeriesFormat qh1 = (SeriesFormat) format;
		seriesFormat.applyFormat(qh1);

		// A font change also re-resolves the plot and axis defaults and refreshes the series
		// collection, so inherited fonts follow the new one.
		if (qh1.isFontUsed()) {
			plotFormat.resolveDefaults();
			axisFormat.resolveDefaults();
			seriesCollection.refreshAll();
		}
		setReadOnly(false);
	}

	public boolean isValid() {
		return !(chartType == 6 || chartType == 7);
	}

	public boolean usesBarOptions() {
		if (chartType == 0 || chartType == 4 || chartType == 1)
			return true;
		// Type 5 mixes types per series, so it uses bar options if any series is of type 0, 1 or
		// 4.
		if (chartType == 5) {
			for (int i = seriesCollection.size; i-- > 0;) {
				short type = seriesCollection.seriesAt(i).getType();
				if (type == 0 || type == 4 || type == 1)
					return true;
			}

		}
		return false;
	}

	/**
	 * True when the points sit at x values of their own rather than at category numbers: a chart
	 * with X values (scatter, bubble) or a time scale category axis. Trend lines are fitted on them.
	 */
	boolean isDateAxis() {
		return isDirty() || seriesCollection.axisGroup.state.getStyleKind() == 2;
	}

	public boolean isActive() {
		return isDirty() ? false : true;
	}

	public boolean isSelected() {
		if (chartType != 2 && chartType != 1)
			return false;
		if (seriesCollection.isEmptyData())
			return false;
		return true;
	}

	public boolean isZoomed() {
		if (!(seriesCollection.visibleSeries || seriesCollection.locked))
			return false;
		if (chartType == 0 || chartType == 4)
			return true;
		return false;
	}

	public boolean isGridVisible() {
		if (chartType != 0 && chartType != 4 && chartType != 1
				&& chartType != 2 && chartType != 3)
			return false;
		return true;
	}

	public boolean isLegendVisible() {
		if (chartType == 1)
			return true;
		if (chartType == 5) {
			for (int i = seriesCollection.size; i-- > 0;) {
				if (seriesCollection.seriesAt(i).getType() == 1)
					return true;
			}

		}
		return false;
	}

	public boolean isTitleVisible() {
		if (!isValid())
			return false;
		else
			return !((seriesCollection.visibleSeries || seriesCollection.locked) && isGridVisible());
	}

	public boolean isAutoScale() {
		if (isValid() && seriesCollection.size != 1)
			return false;
		return true;
	}

	public boolean isDirty() {
		return chartType == 8 | chartType == 9;
	}

	public boolean isBusy() {
		if (chartType != 9)
			return false;
		return true;
	}

	public boolean isPrinting() {
		if (dirty) {
			chartData.clearData();
			valid = false;
			dirty = false;
			int count = chartData.getSeriesCount();
			// Only 1 to 255 series are rebuilt. Outside that range valid stays false and dirty is
			// cleared, so later calls return false until something marks the document dirty again.
			if (count > 0 && count <= 255) {
				int max = 0;
				int points = 0;
				for (int i = count; i-- > 0;) {
					int value = chartData.getSeriesSize(i);
					max = Math.max(max, value);
					points += value;
				}

				// Fails when there are more than 256000 points in all, or when the longest series
				// has 0 points or more than getMaxCellCount. For example, 100 series of 3000
				// points fail on the total.
				if (points > 256000
						|| (max <= 0 || max > getMaxCellCount()))
					return false;
				valid = true;
				// The series structure and the axis source are rebuilt only after the limits pass.
				this.seriesCollection.updateStructure();
				axisFormat.bindSource();
			}
		}
		return valid;
	}
}
