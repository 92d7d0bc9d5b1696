package com.f1j.spreadsheet;

import com.elrevia.chart.ChartDataModel;
import com.elrevia.chart.ChartItemView;
import com.elrevia.chart.ChartLayout;
import com.elrevia.chart.ChartModel2;
import com.elrevia.chart.DefaultChartDocument;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.GridMetrics;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.CellStyle;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.ListEntry;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.RefCounted;
import com.elrevia.util.TextBuffer;
import com.grid.mvc.Adapter;
import com.quavivan.ui.Control;

import java.io.IOException;

/**
 * A chart on a sheet (drawing object type 5), or the chart of a chart sheet. The chart's formats
 * live in its DefaultChartDocument; its data comes from the sheet through formulas: per series a
 * name, values, x values and bubble sizes, a category range shared by the series, and the chart
 * and axis titles. The object is the document's ChartLayout, so the document reads series,
 * points, labels and titles from here.
 */
public class GRChart extends GRObject implements ChartLayout {
	/** Series link slots: name, values, x values (scatter, bubble), bubble sizes. */
	static final int NAME = 0, VALUES = 1, X_VALUES = 2, SIZES = 3;

	/** The chart document: formats, titles, axes, legend and the series collection. */
	DefaultChartDocument document;
	/** The document's series collection (the plot ChartRenderContext draws from). */
	public ChartDataModel chartEngine;
	/** The data of each series, in data-source order (the document's series index). */
	ObjArrayList seriesData = new ObjArrayList();
	/** The category labels shared by the series. */
	FormulaLink categories = new FormulaLink();
	/** The chart title and the category axis title. */
	public FormulaLink chartTitle = new FormulaLink(), categoryAxisTitle = new FormulaLink();
	/** The value axis titles, by axis group. */
	ObjArrayList valueAxisTitles = new ObjArrayList();
	/** The range the series were laid out from, if any, and whether each series is a row. */
	FormulaLink linkRange = new FormulaLink();
	/**
	 * Set by setLinkRangeLocal; setLabels and rebuild lay the series out again in the same
	 * direction.
	 */
	boolean seriesInRows;
	/** The links the engine fixes up, gathered by getFormulaCount. */
	private FormulaLink[] fixupLinks;

	public GRChart(SheetImpl sheet) {
		super(sheet);
		this.document = new DefaultChartDocument();
		// The document reads its series, points and titles through this object.
		this.document.setLayout(this);
		this.document.setEnabled(true);
		// This is the same object as the document's seriesCollection at construction.
		this.chartEngine = this.document.seriesCollection;
	}

	public short getType() {
		// Type 5, the chart drawing object named in the class comment.
		return 5;
	}

	/** The chart document, which a JChart can show and edit. */
	public DefaultChartDocument getChartCore() {
		return this.document;
	}

	GRObject copyTo(SheetImpl target, CopyInfo info) throws F1Exception {
		GRChart chart = new GRChart(target);
		chart.copyFrom(this, info);
		return chart;
	}

	/** A copy of this chart on the sheet (the copy context maps this chart's sheet to it). */
	public GRObject duplicate(SheetImpl target, CopyContext context) throws F1Exception {
		// A context with no sheets of its own is given the two sheets, so the copied links are
		// mapped to the copy's sheet.
		if (context.fromSheet == null && context.toSheet == null)
			context.setSheets(target, this.sheet);
		return copyTo(target, context);
	}

	/** Copies the object settings, the formats and the data links of another chart. */
	public void copyFrom(GRObject object, CopyInfo info) throws F1Exception {
		super.copyFrom(object, info);
		GRChart from = (GRChart) object;
		CopyContext context = info instanceof CopyContext ? (CopyContext) info : null;
		this.document.copyFrom(from.document);
		// The lists are emptied first so the copy has exactly the source's series and titles, not
		// extras left from before.
		this.seriesData.clear();
		for (int i = 0; i < from.seriesData.size; i++)
			this.seriesData.add(from.getSeriesData(i).copyFor(this, context));
		this.categories.copyFrom(from.categories, context);
		this.chartTitle.copyFrom(from.chartTitle, context);
		this.categoryAxisTitle.copyFrom(from.categoryAxisTitle, context);
		this.valueAxisTitles.clear();
		for (int i = 0; i < from.valueAxisTitles.size; i++)
			getValueAxisTitle(i).copyFrom(from.getValueAxisTitle(i), context);
		this.linkRange.copyFrom(from.linkRange, context);
		this.seriesInRows = from.seriesInRows;
		// Last, so the document reads the copied links and not the old ones.
		refreshData();
	}

	/** The chart's control: the adapter's chart view over the document (ControlBinding's case 5). */
	Control createControl(Adapter adapter) {
		return adapter.createChart(this.document);
	}

	/**
	 * Draws the chart over the object's client area; the painter's origin is the object's top
	 * left corner.
	 */
	void drawShape(SheetPainter painter, ControlBinding binding, int width, int height, Bounds clip) {
		// A zero or negative size draws nothing.
		if (width <= 0 || height <= 0)
			return;
		// A new view per draw, sized to the client area.
		ChartItemView view = new ChartItemView(this.document);
		view.setBounds(0, 0, width, height);
		view.draw(painter.painter);
	}

	/**
	 * Draws the chart over width by height from the canvas origin (the image encoder's path; the
	 * canvas may carry an image map, where the chart adds its areas).
	 */
	public void draw(Canvas canvas, int width, int height) {
		if (width <= 0 || height <= 0)
			return;
		ChartItemView view = new ChartItemView(this.document);
		view.setBounds(0, 0, width, height);
		view.draw(canvas);
	}

	/** The sheet's data may have changed: the document reads it again before the next draw. */
	void invalidate() {
		refreshData();
		super.invalidate();
	}

	/** Marks the link formulas in use (the book's formula gc). */
	void finishLayout() {
		int count = getFormulaCount();
		// Walks from count - 1 down to 0.
		while (count-- > 0)
			getFormula(count).reset();
	}

	public int getFormulaCount() {
		// Only links that hold a formula are collected, in this order: series links, the
		// categories, the chart title, the category axis title, the link range, then the value
		// axis titles.
		ObjArrayList links = new ObjArrayList();
		for (int i = 0; i < this.seriesData.size; i++) {
			SeriesData data = getSeriesData(i);
			for (int k = 0; k < data.links.length; k++)
				if (data.links[k].link != null)
					links.add(data.links[k]);
		}
		FormulaLink[] shared = {this.categories, this.chartTitle, this.categoryAxisTitle, this.linkRange};
		for (int k = 0; k < shared.length; k++)
			if (shared[k].link != null)
				links.add(shared[k]);
		for (int i = 0; i < this.valueAxisTitles.size; i++)
			if (getValueAxisTitle(i).link != null)
				links.add(getValueAxisTitle(i));
		this.fixupLinks = new FormulaLink[links.size];
		for (int i = 0; i < links.size; i++)
			this.fixupLinks[i] = (FormulaLink) links.items[i];
		return links.size;
	}

	public SheetView getFormula(int index) {
		// A missing or too short array is rebuilt first; an index still past the end gives null.
		if (this.fixupLinks == null || index >= this.fixupLinks.length)
			getFormulaCount();
		return index < this.fixupLinks.length ? this.fixupLinks[index].link : null;
	}

	public SheetAccess getFormulaContainer(int index) {
		if (this.fixupLinks == null || index >= this.fixupLinks.length)
			getFormulaCount();
		return index < this.fixupLinks.length ? this.fixupLinks[index] : null;
	}

	// ---- reading and writing --------------------------------------------------------------------

	/**
	 * The records of a chart's stream: the chart records (0x10nn), the dimensions record that
	 * ends them, and a chart sheet's page setup. A chart's stream has full record headers in every
	 * file layout (RecordSource.skipRecords reads it so).
	 */
	static final OpcodeTable chartRecords = new OpcodeTable();

	static {
		// Every chart record opcode, 0x1000 to 0x10FF.
		for (int i = 0; i < 256; i++)
			chartRecords.setPrefix((short) (0x1000 | i));
		// 512 is the dimensions record that writeChart puts at the end of the chart.
		chartRecords.setPrefix((short) 512);
		chartRecords.setPrefix((short) 161);
		chartRecords.setPrefix((short) 40);
		chartRecords.setPrefix((short) 41);
	}

	/** An embedded chart: its chart records follow the object record, up to the end record. */
	int readHeader(RecordSource reader) throws IOException {
		int length = super.readHeader(reader);
		boolean shortHeaders = reader.shortHeaders;
		// Forced to full headers for the chart's records and restored in finally, even when
		// reading throws.
		reader.shortHeaders = false;
		try {
			readChart(reader, true);
			// Records after the chart, up to opcode 10, are skipped, so the reader stops on the
			// end record.
			while (reader.opcode != 10)
				reader.nextRecord();
		} finally {
			reader.shortHeaders = shortHeaders;
		}
		return length;
	}

	/** The chart of a chart sheet: its records run to the dimensions record. */
	void readChart(RecordSource reader) throws IOException {
		boolean shortHeaders = reader.shortHeaders;
		reader.shortHeaders = false;
		try {
			readChart(reader, false);
		} finally {
			reader.shortHeaders = shortHeaders;
		}
	}

	private void readChart(RecordSource reader, boolean embedded) throws IOException {
		OpcodeTable table = reader.opcodeTable;
		// The chart's opcode table replaces the reader's for the parse and is restored in finally.
		reader.opcodeTable = chartRecords;
		// The document lock covers the parse and the category move, and is released even on
		// failure.
		this.document.getLock();
		try {
			new ChartRecordParser(this, reader, embedded).parseRecords();
			// The categories come as each series' link 2; a chart without x values shares them.
			if (!hasXValues() && this.seriesData.size > 0) {
				// Only series 0's link becomes the categories; the other series' links are
				// dropped, so all series show series 0's categories.
				this.categories.setTitleLink(getSeriesData(0).getLink(X_VALUES));
				for (int i = 0; i < this.seriesData.size; i++)
					getSeriesData(i).setLink(X_VALUES, null);
			}
			refreshData();
		} finally {
			this.document.releaseLock();
			reader.opcodeTable = table;
		}
	}

	/**
	 * An old-format (Excel 5/97) chart: its series format records carry no smoothing flag (it is
	 * read only from the native layouts), so its lines are straight.
	 */
	void prepareLegacyChart() {
		// Every series of the plot is made straight, whatever was read.
		for (int i = 0; i < this.chartEngine.size; i++)
			this.chartEngine.getOrCreateSeries(i).setSmooth(false);
	}

	/** The object record, then the chart's records with full headers. */
	public boolean writeObj(BiffWriter writer) throws IOException {
		if (!super.writeObj(writer))
			return false;
		boolean shortHeaders = writer.shortHeaders;
		// Full headers for the chart's records, restored in finally.
		writer.shortHeaders = false;
		try {
			writeChart(writer);
		} finally {
			writer.shortHeaders = shortHeaders;
		}
		return true;
	}

	/**
	 * The records ChartRecordParser reads: the chart's size; each series with its links (name,
	 * values, categories or x values, sizes) bound to the chart group of its type; each group's
	 * axis group and type; the titles; then the dimensions and end records.
	 */
	void writeChart(BiffWriter writer) throws IOException {
		ChartDataModel plot = this.chartEngine;
		short type = this.document.getChartType();
		writer.startRecord((short) 4098);
		writer.writeInt(0);
		writer.writeInt(0);
		// The division binds before the shift: a width of 2000 writes (2000 / 20) << 16 = 6553600,
		// the quotient in the high 16 bits.
		writer.writeInt(this.document.getPainter().width / 20 << 16);
		writer.writeInt(this.document.getPainter().height / 20 << 16);
		writer.flushRecord();
		// One flag per chart group index, 0 to 9; only groups that some series uses get group
		// records.
		boolean[] groups = new boolean[10];
		for (int i = 0; i < this.seriesData.size; i++) {
			SeriesData data = getSeriesData(i);
			writer.startRecord((short) 4099);
			writer.flushRecord();
			for (int k = 0; k < data.links.length; k++)
				writeLink(writer, k, k == X_VALUES && !hasXValues() ? this.categories.link : data.links[k].link);
			// A name that is plain text gets a text record after the links.
			if (data.links[NAME].link == null && data.links[NAME].text != null)
				writeText(writer, data.links[NAME].text);
			writer.startRecord((short) 4102);
			writer.writeShort((short) -1);
			writer.writeShort((short) i);
			writer.writeShort((short) i);
			writer.flushRecord();
			// a combination chart keeps a chart group for each series type
			int group = type == 5 ? plot.getOrCreateSeries(i).getType() : 0;
			groups[group] = true;
			writer.startRecord((short) 4165);
			writer.writeShort((short) group);
			writer.flushRecord();
		}
		for (int group = 0; group < groups.length; group++) {
			if (!groups[group])
				continue;
			// In a combination chart the group index is the series type; otherwise every group
			// takes the chart's type.
			short groupType = type == 5 ? (short) group : type;
			writer.startRecord((short) 4161);
			writer.writeShort((short) 0);
			writer.flushRecord();
			writer.startRecord((short) 4116);
			writer.writeZeros(16);
			writer.writeShort((short) (plot.isEnabled() ? 1 : 0));
			writer.writeShort((short) group);
			writer.flushRecord();
			int flags = (plot.isVisibleSeries() ? 1 : 0) | (plot.isLocked() ? 2 : 0);
			switch (groupType) {
			case 1:
				writer.startRecord((short) 4120);
				writer.writeShort((short) flags);
				break;
			case 2:
			case 3:
				writer.startRecord((short) 4122);
				writer.writeShort((short) flags);
				if (writer.recordType != 4 && writer.recordType != 11)
					writer.writeShort(groupType);
				break;
			case 6:
			case 7:
				writer.startRecord((short) 4121);
				writer.writeShort((short) plot.getSeriesLength());
				// Category names are written only for type 7; type 6 writes 0.
				writer.writeShort((short) (groupType == 6 ? 0 : plot.getCategoryNames()));
				writer.writeShort((short) (plot.labelFormat.isVisible() ? 2 : 0));
				break;
			case 8:
			case 9:
				writer.startRecord((short) 4123);
				// Other layouts get this record with no fields.
				if (writer.bigFormat || writer.extendedIndex) {
					writer.writeShort((short) plot.getRadius());
					writer.writeShort((short) 0);
					writer.writeShort((short) (groupType == 9 ? 1 : 0));
				}
				break;
			default:
				writer.startRecord((short) 4119);
				writer.writeShort((short) plot.getRowCount());
				writer.writeShort((short) plot.getFormatCount());
				// Bit 0 marks type 4 and the flags move up one bit: type 4 with both flags gives 1
				// | 3 << 1 = 7.
				writer.writeShort((short) ((groupType == 4 ? 1 : 0) | flags << 1));
				break;
			}
			writer.flushRecord();
		}
		writeTitle(writer, 1, this.chartTitle);
		writeTitle(writer, 3, this.categoryAxisTitle);
		for (int i = 0; i < this.valueAxisTitles.size; i++) {
			// Each value axis title is preceded by this record holding its axis group index.
			writer.startRecord((short) 4161);
			writer.writeShort((short) i);
			writer.flushRecord();
			writeTitle(writer, 2, getValueAxisTitle(i));
		}
		writer.startRecord((short) 512);
		writer.writeZeros(14);
		writer.flushRecord();
		writer.writeEof();
	}

	/** A link record: index (0 name, 1 values, 2 categories, 3 sizes) and formula. */
	private void writeLink(BiffWriter writer, int index, SheetView formula) throws IOException {
		if (formula == null)
			return;
		// The extendedIndex layout writes the formula's list state (or -1) and no formula bytes.
		// Other layouts encode the formula first; its bytes go out after the length.
		int length = writer.extendedIndex ? 0 : writer.writeFormula(formula, 0, 0, 0);
		writer.startRecord((short) 4177);
		writer.writeByte((byte) index);
		writer.writeByte((byte) 2);
		writer.writeShort((short) 0);
		writer.writeShort((short) 0);
		if (writer.extendedIndex) {
			writer.writeInt(formula instanceof ListEntry ? ((ListEntry) formula).getState() : -1);
		} else {
			writer.writeShort((short) length);
			writer.flushFormulaResult();
		}
		writer.flushRecord();
	}

	private void writeText(BiffWriter writer, String text) throws IOException {
		writer.startRecord((short) 4109);
		writer.writeShort((short) 0);
		writer.writeByte((byte) writer.writeString(text));
		writer.writeStringData();
		writer.flushRecord();
	}

	/** A title (1 chart, 2 value axis, 3 category axis): a text record, its link or text, its target. */
	private void writeTitle(BiffWriter writer, int target, FormulaLink title) throws IOException {
		// A title with neither a link nor text writes nothing.
		if (title.link == null && title.text == null)
			return;
		writer.startRecord((short) 4133);
		writer.writeByte((byte) 2);
		writer.writeByte((byte) 2);
		writer.writeZeros(22);
		writer.writeShort((short) 0x41);
		// Six more zero bytes in the bigFormat and extendedIndex layouts.
		if (writer.bigFormat || writer.extendedIndex)
			writer.writeZeros(6);
		writer.flushRecord();
		if (title.link != null)
			writeLink(writer, 0, title.link);
		else
			writeText(writer, title.text);
		writer.startRecord((short) 4135);
		writer.writeShort((short) target);
		writer.flushRecord();
	}

	/** A new series' data, not yet in the chart (the reader adds it with insertSeriesData). */
	SeriesData createSeries() {
		return new SeriesData(this);
	}

	void insertSeriesData(SeriesData data, int position) {
		// An out-of-range position appends.
		if (position < 0 || position > this.seriesData.size)
			position = this.seriesData.size;
		this.seriesData.insertGap(position, 1);
		this.seriesData.items[position] = data;
	}

	SeriesData getSeriesData(int index) {
		// null for any index outside the list; checkSeries turns that into an F1Exception.
		return (SeriesData) (index >= 0 && index < this.seriesData.size ? this.seriesData.items[index] : null);
	}

	/** The title of value axis group index, made on first use. */
	FormulaLink getValueAxisTitle(int index) {
		// The list grows with empty titles up to index, so asking for index 3 makes slots 0 to 3.
		while (this.valueAxisTitles.size <= index)
			this.valueAxisTitles.add(new FormulaLink());
		return (FormulaLink) this.valueAxisTitles.items[index];
	}

	// ---- the series editor's calls ------------------------------------------------------------

	public int getSeriesCount() {
		return this.seriesData.size;
	}

	/** Appends an empty series (a chart holds at most 255). */
	public void addSeries() throws F1Exception {
		// A 256th series throws.
		if (this.seriesData.size >= 255)
			throw new F1Exception((short) 2);
		this.seriesData.add(new SeriesData(this));
		refreshData();
	}

	/** Removes a series; the last one stays. */
	public void removeSeries(int index) throws F1Exception {
		// Refused when the index is out of range or only one series is left.
		if (index < 0 || index >= this.seriesData.size || this.seriesData.size < 2)
			throw new F1Exception((short) 2);
		this.seriesData.removeRange(index, 1);
		refreshData();
	}

	/** Scatter and bubble series have x values of their own instead of the shared categories. */
	public boolean hasXValues() {
		short type = this.document.getChartType();
		return type == 8 || type == 9;
	}

	/** Bubble series have bubble sizes. */
	public boolean hasSizeValues() {
		return this.document.getChartType() == 9;
	}

	public String getSeriesNameLocal(int index) throws F1Exception {
		return checkSeries(index).links[NAME].getText(true);
	}

	public void setSeriesNameLocal(int index, String text) throws F1Exception {
		checkSeries(index).links[NAME].setText(text, true);
		refreshData();
	}

	public String getSeriesYValueFormulaLocal(int index) throws F1Exception {
		return checkSeries(index).links[VALUES].getFormulaText(true);
	}

	public void setSeriesYValueFormulaLocal(int index, String text) throws F1Exception {
		checkSeries(index).links[VALUES].setFormula(text, true);
		refreshData();
	}

	public String getSeriesXValueFormulaLocal(int index) throws F1Exception {
		return checkSeries(index).links[X_VALUES].getFormulaText(true);
	}

	public void setSeriesXValueFormulaLocal(int index, String text) throws F1Exception {
		checkSeries(index).links[X_VALUES].setFormula(text, true);
		refreshData();
	}

	public String getSeriesSizeValueFormulaLocal(int index) throws F1Exception {
		return checkSeries(index).links[SIZES].getFormulaText(true);
	}

	public void setSeriesSizeValueFormulaLocal(int index, String text) throws F1Exception {
		checkSeries(index).links[SIZES].setFormula(text, true);
		refreshData();
	}

	public String getCategoryFormulaLocal() {
		return this.categories.getFormulaText(true);
	}

	public void setCategoryFormulaLocal(String text) throws F1Exception {
		this.categories.setFormula(text, true);
		refreshData();
	}

	public String getTitleLocal() {
		return this.chartTitle.getText(true);
	}

	public void setTitleLocal(String text) throws F1Exception {
		this.chartTitle.setText(text, true);
		refreshData();
	}

	/** axisType 0 is the category axis, 1 a value axis of group index. */
	public String getAxisTitleLocal(short axisType, int index) {
		return (axisType == 0 ? this.categoryAxisTitle : getValueAxisTitle(index)).getText(true);
	}

	public void setAxisTitleLocal(short axisType, int index, String text) throws F1Exception {
		(axisType == 0 ? this.categoryAxisTitle : getValueAxisTitle(index)).setText(text, true);
		refreshData();
	}

	/** The range the series come from, null when the series were set one by one. */
	public String getLinkRangeLocal() {
		// null tells apart "no link range" from a range whose text is empty.
		return this.linkRange.link == null ? null : this.linkRange.getFormulaText(true);
	}

	public boolean isSeriesInRows() {
		return this.seriesInRows;
	}

	/**
	 * Lays the series out from a range: each row (byRows) or column is a series. When the first
	 * row/column holds text it gives the series names, and the other leading line (text or
	 * empty corner) gives the categories.
	 */
	public void setLinkRangeLocal(String text, boolean byRows) throws F1Exception {
		FormulaLink range = new FormulaLink();
		range.setFormula(text, true);
		RangeList ranges = range.getRanges();
		// The text must name exactly one range on a known sheet, else error 4.
		if (ranges == null || ranges.size() != 1 || ranges.sheet == null)
			throw new F1Exception((short) 4);
		CellRange area = ranges.endUpdate(0);
		SheetImpl source = ranges.sheet;
		// CellRange keeps the sheet row in firstCol/lastCol and the column in firstRow/lastRow.
		int r1 = area.firstCol, r2 = area.lastCol, c1 = area.firstRow, c2 = area.lastRow;
		// Clipped to the sheet's last used row and column, but never above the start. Example:
		// rows 2 to 1000 on a sheet whose last row is 9 become rows 2 to 9. With last row 0 they
		// become row 2 alone.
		if (r2 > source.getLastRow())
			r2 = Math.max(r1, source.getLastRow());
		if (c2 > source.getLastCol())
			c2 = Math.max(c1, source.getLastCol());
		// The head row skips the corner cell and needs at least one text cell and no other values.
		// A range of one row has none.
		boolean headRow = r2 > r1 && isTextLine(source, r1, c1 + 1, r1, c2);
		boolean headCol = c2 > c1 && isTextLine(source, r1 + 1, c1, r2, c1);
		int dataR1 = headRow ? r1 + 1 : r1, dataC1 = headCol ? c1 + 1 : c1;
		// Example: B2:E5 with text in C2:E2 and B3:B5, by columns: three series from C to E, named
		// from row 2, values in rows 3 to 5, categories B3:B5.
		int count = byRows ? r2 - dataR1 + 1 : c2 - dataC1 + 1;
		// Checked before the series are cleared, so a count out of range leaves the old series in
		// place.
		if (count < 1 || count > 255)
			throw new F1Exception((short) 2);
		this.seriesData.clear();
		for (int i = 0; i < count; i++) {
			SeriesData data = new SeriesData(this);
			if (byRows) {
				int row = dataR1 + i;
				if (headCol)
					data.links[NAME].setReference(source, row, c1, row, c1);
				data.links[VALUES].setReference(source, row, dataC1, row, c2);
			} else {
				int col = dataC1 + i;
				if (headRow)
					data.links[NAME].setReference(source, r1, col, r1, col);
				data.links[VALUES].setReference(source, dataR1, col, r2, col);
			}
			this.seriesData.add(data);
		}
		this.categories.clear();
		// Categories come from the head line across from the series; without it they are cleared,
		// and getSeriesAt falls back to point numbers.
		if (byRows && headRow)
			this.categories.setReference(source, r1, dataC1, r1, c2);
		else if (!byRows && headCol)
			this.categories.setReference(source, dataR1, c1, r2, c1);
		this.linkRange.copyFrom(range, null);
		this.seriesInRows = byRows;
		refreshData();
	}

	private static boolean isTextLine(SheetImpl sheet, int r1, int c1, int r2, int c2) {
		boolean any = false;
		// Empty cells are skipped; any non-text value means the line is no head.
		for (int row = r1; row <= r2; row++)
			for (int col = c1; col <= c2; col++) {
				Cell cell = sheet.getCell(row, col);
				if (cell == null || cell.isEmpty())
					continue;
				if (!cell.isText())
					return false;
				any = true;
			}
		return any;
	}

	private SeriesData checkSeries(int index) throws F1Exception {
		SeriesData data = getSeriesData(index);
		if (data == null)
			throw new F1Exception((short) 2);
		return data;
	}

	/** The document reads the data again on its next validation. */
	void refreshData() {
		this.document.refresh();
	}

	BookImpl getBookImpl() {
		return this.sheet.book;
	}

	// ---- ChartLayout: what the document reads ---------------------------------------------------

	/** Sets the link range (series in columns) and, when given, the categories. */
	public void setLabels(String range, String categoryRange) throws F1Exception {
		// The current seriesInRows is kept, whichever direction the series were laid out in.
		setLinkRangeLocal(range, this.seriesInRows);
		if (categoryRange != null)
			setCategoryFormulaLocal(categoryRange);
	}

	/** Grows or shrinks the series list to count series. */
	public void setCount(int count) throws F1Exception {
		if (count < 1 || count > 255)
			throw new F1Exception((short) 2);
		while (this.seriesData.size < count)
			this.seriesData.add(new SeriesData(this));
		// Shrinking drops series from the end.
		if (this.seriesData.size > count)
			this.seriesData.removeRange(count, this.seriesData.size - count);
		refreshData();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		update(true);
	}

	public FormatSample getAxis(short axisId, int axisType) {
		// axisId 0 is the category axis title; otherwise axisType picks the value axis group.
		return (axisId == 0 ? this.categoryAxisTitle : getValueAxisTitle(axisType)).getValue();
	}

	/** The category label of point index: from the categories, else the point's number. */
	public FormatSample getSeriesAt(int index) {
		FormatSample label = this.categories.getItem(index);
		// Without a category at index, the document's shared item for that index stands in.
		return label != null ? label : DefaultChartDocument.getSharedItem(index);
	}

	public void setPoint(int series, int point, RefCounted samples) {
		SeriesData data = getSeriesData(series);
		if (data == null)
			return;
		int slots = samples.size;
		// Only as many slots as samples holds are filled: slot 0 values, 1 x values, 2 sizes.
		if (slots > 0)
			samples.items[0] = data.links[VALUES].getItem(point);
		if (slots > 1)
			samples.items[1] = data.links[X_VALUES].getItem(point);
		if (slots > 2)
			samples.items[2] = data.links[SIZES].getItem(point);
	}

	public int getSeriesSize(int index) {
		SeriesData data = getSeriesData(index);
		// The point count is the number of value items; x values and sizes do not count.
		return data == null ? 0 : data.links[VALUES].getItemCount();
	}

	public Font2 getPalette() {
		return getBookImpl().getDefaultFont();
	}

	/** The number format of the first value of the first series, else General. */
	public CellStyle getDataFormat() {
		SeriesData data = getSeriesData(0);
		if (data != null) {
			FormatSample first = data.links[VALUES].getItem(0);
			// Only a cell carries a number format; a constant value gives the book's default.
			if (first instanceof Cell && ((Cell) first).format != null && ((Cell) first).format.border != null)
				return ((Cell) first).format.border;
		}
		return getBookImpl().getDefaultNumberFormat();
	}

	/** The book's own entry for the font (the chart shares the book's font table). */
	public Font2 resolveFill(Font2 fill) throws F1Exception {
		return fill == null ? null : (Font2) getBookImpl().fonts.getEntry(fill);
	}

	public Group getGroup() {
		return getBookImpl().getGroup();
	}

	public GridMetrics getAnnotations() {
		return getBookImpl().getPalette();
	}

	/** The series name (legend text) of series index. */
	public FormatSample getSeriesValues(int index) {
		SeriesData data = getSeriesData(index);
		return data == null ? null : data.links[NAME].getValue();
	}

	public FormatSample getDefaults() {
		return this.chartTitle.getValue();
	}

	/** The number of points (true) or series (false). */
	public int getPointCount(boolean points) {
		if (!points)
			return this.seriesData.size;
		// The longest series sets the point count: series of 3 and 5 values give 5.
		int max = 0;
		for (int i = 0; i < this.seriesData.size; i++)
			max = Math.max(max, getSeriesSize(i));
		return max;
	}

	/** The formula text of a series' values (true) or name (false), in the file's syntax. */
	public String getLabel(int index, boolean values) throws F1Exception {
		FormulaLink link = checkSeries(index).links[values ? VALUES : NAME];
		return link.getFormulaText(false);
	}

	/** The same text in the user's syntax. */
	public String getLabelText(int index, boolean values) throws F1Exception {
		FormulaLink link = checkSeries(index).links[values ? VALUES : NAME];
		return link.getFormulaText(true);
	}

	/** The book's own entry for the number format. */
	public CellStyle resolveFormat(CellStyle style) throws F1Exception {
		return style == null ? null : (CellStyle) getBookImpl().numberFormats.getEntry(style);
	}

	/** The book's number formats of one category (see CellStyle.getCategory), as text. */
	public String[] getSeriesNames(int category, BorderFormat format) {
		BookImpl book = getBookImpl();
		ObjArrayList names = new ObjArrayList();
		java.util.Vector list = new java.util.Vector();
		TextBuffer buffer = new TextBuffer();
		for (int i = 0; i < book.getNumberFormatCount(); i++) {
			CellStyle style = book.getNumberFormatAt(i);
			if (style != null && !style.isHidden() && style.getCategory() == category) {
				style.toFormatString(book.getGroup(), format, buffer);
				list.addElement(buffer.toString());
			}
		}
		String[] result = new String[list.size()];
		list.copyInto(result);
		return result;
	}

	/** True once the chart has data to show. */
	public boolean isReady() {
		return this.seriesData.size > 0;
	}

	public Font2 resolveFillNoThrow(Font2 fill) {
		try {
			return resolveFill(fill);
		} catch (F1Exception e) {
			// On failure the given font is returned unchanged.
			return fill;
		}
	}

	public CellStyle resolveFormatNoThrow(CellStyle style) {
		try {
			return resolveFormat(style);
		} catch (F1Exception e) {
			// On failure the given format is returned unchanged.
			return style;
		}
	}

	/** Lays the series out again from the link range, if there is one. */
	public void rebuild() throws F1Exception {
		if (this.linkRange.link != null)
			setLinkRangeLocal(this.linkRange.getFormulaText(true), this.seriesInRows);
		else
			refreshData();
	}

	/** A sheet chart has no format gallery. */
	public void applyDocument(ChartModel2 chart, int index, boolean custom) throws F1Exception {
		throw new F1Exception((short) 2);
	}

	/** Resets every format of the document to its default. */
	public void setEnabled(boolean enable) throws F1Exception {
		this.document.setEnabled(enable);
	}

	/** Drops the values read in the last validation (the document reads them again). */
	public void clearData() {
		// Only cached values are dropped; the links themselves stay.
		this.categories.clearCache();
		this.chartTitle.clearCache();
		this.categoryAxisTitle.clearCache();
		for (int i = 0; i < this.valueAxisTitles.size; i++)
			getValueAxisTitle(i).clearCache();
		for (int i = 0; i < this.seriesData.size; i++) {
			SeriesData data = getSeriesData(i);
			for (int k = 0; k < data.links.length; k++)
				data.links[k].clearCache();
		}
	}

	public int getCount(boolean custom) {
		return 0;
	}

	public String getName(int index, boolean custom) {
		return null;
	}

	public String getDescription(int index, boolean custom) {
		return null;
	}

	public boolean isAvailable() {
		return false;
	}

	public void startSession(boolean custom) throws F1Exception {
	}

	public void endSession(boolean custom) {
	}

	public void addFormat(String name, String description) throws F1Exception {
		throw new F1Exception((short) 37);
	}

	public void removeFormat(int index) throws F1Exception {
		throw new F1Exception((short) 37);
	}

	public void save() throws F1Exception {
	}

	// ---- data links ----------------------------------------------------------------------------

	/**
	 * One piece of a chart's data: a formula on the chart's sheet (a reference, or a constant),
	 * or, for names and titles, plain text. Its values are read once per validation.
	 */
	class FormulaLink extends Obj implements SheetAccess {
		SheetView link;
		String text;
		private RangeList cachedRanges;
		private FormatSample[] cachedItems;
		private FormatSample cachedValue;
		/**
		 * True once load has run, even when it found nothing; every setter resets it through
		 * clearCache.
		 */
		private boolean cached;

		public SheetView resolve(SheetView view) {
			SheetView old = this.link;
			this.link = view;
			clearCache();
			return old;
		}

		public SheetView getRange() {
			return this.link;
		}

		public SheetImpl getSheet() {
			return GRChart.this.sheet;
		}

		public void clear() {
			this.link = null;
			this.text = null;
			clearCache();
		}

		void clearCache() {
			this.cached = false;
			this.cachedRanges = null;
			this.cachedItems = null;
			this.cachedValue = null;
		}

		void copyFrom(FormulaLink from, CopyContext context) {
			// Without a context the formula object is shared, not copied.
			this.link = from.link == null ? null : (context != null ? from.link.copyFor(context) : from.link);
			this.text = from.text;
			clearCache();
		}

		void setTitleLink(SheetView view) {
			this.link = view;
			this.text = null;
			clearCache();
		}

		void setTitleText(String value) {
			this.link = null;
			this.text = value;
			clearCache();
		}

		private BorderFormat syntax(boolean local) {
			Group group = getGroup();
			return local ? group.getFormatInfo() : group.getFormatInfo(0x20000000);
		}

		/** The formula text, without "=", or "" without a formula. */
		String getFormulaText(boolean local) {
			if (this.link == null)
				return "";
			BookImpl book = getBookImpl();
			return book.calcEngine().unparse(this.link, book, GRChart.this.sheet, 0, 0, syntax(local)).toString();
		}

		/** A formula (an optional leading "=" is dropped); empty text removes it. */
		void setFormula(String formula, boolean local) throws F1Exception {
			// Text of only spaces removes both the formula and the text.
			if (formula == null || formula.trim().length() == 0) {
				clear();
				return;
			}
			if (formula.startsWith("="))
				formula = formula.substring(1);
			BookImpl book = getBookImpl();
			SheetView parsed;
			// The engine's parse state is shared with the recalc thread, which holds the book's lock.
			lock();
			try {
				parsed = book.calcEngine().parse(formula, book, GRChart.this.sheet, 0, 0, 1, syntax(local));
			} finally {
				unlock();
			}
			// A parse that yields nothing is error 4.
			if (parsed == null)
				throw new F1Exception((short) 4);
			this.link = parsed;
			this.text = null;
			clearCache();
		}

		/** A name or title: a formula when the text parses as a reference, else plain text. */
		String getText(boolean local) {
			return this.link != null ? getFormulaText(local) : (this.text != null ? this.text : "");
		}

		void setText(String value, boolean local) {
			try {
				// The text stays a link only when it parses and resolves to ranges. Otherwise it
				// is kept as plain text, and empty text leaves neither.
				setFormula(value, local);
				if (this.link != null && getRanges() != null)
					return;
			} catch (F1Exception e) {
			}
			clear();
			if (value != null && value.length() > 0)
				this.text = value;
		}

		/** A reference to a block of the sheet, written as a formula. */
		void setReference(SheetImpl source, int r1, int c1, int r2, int c2) throws F1Exception {
			TextBuffer ref = new TextBuffer();
			String name = source.getName();
			boolean quote = false;
			// Any character other than a letter, digit or '_' makes the sheet name quoted: "My
			// Sheet" becomes 'My Sheet'.
			for (int i = 0; i < name.length(); i++)
				if (!Character.isLetterOrDigit(name.charAt(i)) && name.charAt(i) != '_')
					quote = true;
			if (quote)
				ref.appendString("'" + name + "'");
			else
				ref.appendString(name);
			ref.append3('!');
			appendCell(ref, r1, c1);
			// A single cell is written without ":", for example Sheet1!$B$3.
			if (r1 != r2 || c1 != c2) {
				ref.append3(':');
				appendCell(ref, r2, c2);
			}
			// Parsed with local false: the text built here is in the file's syntax, whatever the
			// user's settings.
			setFormula(ref.toString(), false);
		}

		private void appendCell(TextBuffer ref, int row, int col) {
			ref.append3('$');
			ColumnLabelWriter.appendColumnLabel(col, ref);
			ref.append3('$');
			// Rows are zero-based, so row 2, column 1 writes $B$3.
			ref.appendInt(row + 1);
		}

		/** The ranges the formula refers to, or null when it is no reference. */
		RangeList getRanges() {
			load();
			return this.cachedRanges;
		}

		/** The value of a name or title: its text, or the formula's value. */
		FormatSample getValue() {
			load();
			return this.cachedValue;
		}

		int getItemCount() {
			load();
			return this.cachedItems == null ? 0 : this.cachedItems.length;
		}

		/** Value index of the formula's cells (row by row) or constants; null past the end. */
		FormatSample getItem(int index) {
			load();
			return this.cachedItems != null && index >= 0 && index < this.cachedItems.length ? this.cachedItems[index] : null;
		}

		private void load() {
			if (this.cached)
				return;
			// Marked first, so a link that yields nothing is not evaluated again until clearCache.
			this.cached = true;
			if (this.link == null) {
				// A text link has a value but no items or ranges.
				if (this.text != null) {
					this.cachedValue = new FormatSample();
					this.cachedValue.setText(this.text);
				}
				return;
			}
			CalcEngine engine = getBookImpl().calcEngine();
			RangeList ranges = new RangeList();
			Operand ref = engine.evaluate(this.link, GRChart.this.sheet, 0, 0, false);
			// A reference's items are its cells row by row, clipped to the sheet's last row and
			// column: A1:B2 gives A1, B1, A2, B2.
			if (ref != null && ref.toRangeList(ranges) && ranges.sheet != null) {
				this.cachedRanges = ranges;
				ObjArrayList items = new ObjArrayList();
				for (int i = 0; i < ranges.size(); i++) {
					CellRange area = ranges.endUpdate(i);
					int lastRow = Math.min(area.lastCol, ranges.sheet.getLastRow());
					int lastCol = Math.min(area.lastRow, ranges.sheet.getLastCol());
					for (int row = area.firstCol; row <= lastRow; row++)
						for (int col = area.firstRow; col <= lastCol; col++) {
							// the cell itself keeps its number format (dates, currency) for labels and getDataFormat
							Cell cell = ranges.sheet.getCell(row, col);
							// A blank sample stands in for a missing cell, so later items keep
							// their indexes.
							items.add(cell != null ? cell : new FormatSample());
						}
				}
				this.cachedItems = toArray(items);
				// The first item is also the link's value, which series names and titles read.
				this.cachedValue = this.cachedItems.length > 0 ? this.cachedItems[0] : null;
				return;
			}
			// Not a reference: the formula's value is used, with rows times columns items for an
			// array ({1,2,3;4,5,6} gives 6) and one for a single value.
			Operand value = engine.evaluate(this.link, GRChart.this.sheet, 0, 0, true);
			if (value == null)
				return;
			int count = value.isArrayValue() ? value.getRowCount() * value.getColCount() : 1;
			ObjArrayList items = new ObjArrayList();
			for (int i = 0; i < count; i++) {
				FormatSample sample = new FormatSample();
				// Each item is copied into a new sample.
				sample.assignFrom(value.getItem(i));
				items.add(sample);
			}
			this.cachedItems = toArray(items);
			this.cachedValue = this.cachedItems.length > 0 ? this.cachedItems[0] : null;
		}

		private FormatSample[] toArray(ObjArrayList items) {
			FormatSample[] array = new FormatSample[items.size];
			for (int i = 0; i < items.size; i++)
				array[i] = (FormatSample) items.items[i];
			return array;
		}
	}

	/** The data of one series: its name, values, x values and bubble sizes. */
	static class SeriesData extends Obj {
		final FormulaLink[] links;

		SeriesData(GRChart chart) {
			// One link per slot, NAME to SIZES, each bound to the given chart.
			this.links = new FormulaLink[4];
			for (int i = 0; i < 4; i++)
				this.links[i] = chart.new FormulaLink();
		}

		SheetView getLink(int index) {
			return index >= 0 && index < this.links.length ? this.links[index].link : null;
		}

		void setLink(int index, SheetView formula) {
			if (index >= 0 && index < this.links.length)
				this.links[index].setTitleLink(formula);
		}

		String getName() {
			FormatSample value = this.links[NAME].getValue();
			// Only a value with text gives a name; a numeric value or no value gives null.
			return value == null || value.text == null ? null : value.text.toString();
		}

		void setName(String name) {
			this.links[NAME].setTitleText(name);
		}

		SeriesData copyFor(GRChart chart, CopyContext context) {
			SeriesData copy = new SeriesData(chart);
			for (int i = 0; i < this.links.length; i++)
				copy.links[i].copyFrom(this.links[i], context);
			return copy;
		}
	}
}
