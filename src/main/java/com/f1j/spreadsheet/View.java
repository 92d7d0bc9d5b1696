package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.grid.mvc.BaseController;
import com.grid.mvc.InputHandler;
import com.grid.mvc.Model;
import com.grid.mvc.ScrollableRowView;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.ClientRect;
import com.elrevia.paint.FontSpec;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.RectSet;
import com.elrevia.paint.TextPainter;
import com.elrevia.paint.TextStyle;
import com.quavivan.ui.Control;
import com.quavivan.ui.ScrollBar;
import com.quavivan.ui.Widget;
import com.elrevia.util.CellValue;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.ParseConstants;
import com.elrevia.util.ParseContext;
import com.elrevia.util.RichTextBuffer;
import com.elrevia.util.RowStore;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.ValueFormatter;

/**
 * Visual representation of a {@link Book}. The view shows one sheet at a time and keeps its layout, scroll bars,
 * sheet tabs and selection painting in sync with the model.
 * <p>
 * Change notifications are collected by {@link #applyUpdate(int, int, int, int, int, int, int, int) applyUpdate()}
 * and applied during {@link #update()}.
 */
public class View extends ScrollableRowView implements ChangeTracker, ParseConstants {

	// ***************************************************
	// fields
	private WorkbookSheets			bookState;
	private Sheet					sheet;
	private SheetOptions			viewInfo;
	/**
	 * Layout of the cells of the current sheet.
	 */
	private SheetPainter				layout					= new SheetPainter();
	/**
	 * Canvas of the current paint session, set in {@link #beginPaint(Canvas, boolean) beginPaint()} and cleared in
	 * {@link #endPaintSession()}.
	 */
	private Canvas					painter;
	/**
	 * Set if the painter was obtained by this view and has to be released at the end of the paint session.
	 */
	private boolean					ownsPainter;
	/**
	 * Set while {@link #layout} has to be configured again before use.
	 */
	boolean							useLayoutCache			= true;
	/**
	 * Nesting depth of paint sessions.
	 */
	private int						paintDepth;

	// ***************************************************
	// fields - affecting view
	public View						linkedView;
	private int						offset;
	private int						step;
	private int						remainder;
	public boolean					dragging				= false;
	private int[]					anchor					= new int[2];
	/**
	 * Change flags collected by {@link #applyUpdate(int, int, int, int, int, int, int, int) applyUpdate()} until the next
	 * {@link #update()}.
	 */
	private int						pendingChanges;
	/**
	 * Detail flags collected by {@link #applyUpdate(int, int, int, int, int, int, int, int) applyUpdate()} until the next
	 * {@link #update()}.
	 */
	private int						pendingDetails;
	/**
	 * Collected sheet, row and column ranges of the pending changes.
	 */
	private int						dirtyMinA, dirtyMinB, dirtyMinC, dirtyMaxA, dirtyMaxB, dirtyMaxC;

	private ClientRect				bounds;
	/**
	 * Set while {@link #update()} runs.
	 */
	boolean							updating;
	/**
	 * Set while the layout part of {@link #applyUpdate(int, int, int, int, int, int, int, int) applyUpdate()} runs.
	 */
	public boolean					updatingLayout;
	/**
	 * Set while moved objects are being processed in {@link #applyUpdate(int, int, int, int, int, int, int, int) applyUpdate()}.
	 */
	public boolean					flushing;

	// ***************************************************
	// fields - listeners
	private int						listenerCount;
	private BookEventAdapter[]			listeners				= new BookEventAdapter[2];

	private boolean					activeChanged;
	private boolean					wasActive;
	static boolean					bookInitialized;
	private Bounds					cachedRect				= new Bounds();
	private Bounds					tempRect				= new Bounds();
	private transient Bounds		selectionRect;
	transient boolean				needsRedraw, needsBind, needsLayoutUpdate, firstPaint, paletteChanged;
	transient int					cursorRow;
	transient RectSet				invalidRegion, paintRegion, selectionRegion;
	transient Bounds				rowBand, colBand;
	transient Bounds[]				bands;
	transient HeaderBar				scrollBar;
	transient long					modCount;
	protected Book					book;

	// ***************************************************

	/**
	 * Creates a view of the given book. If no book is given, a new one is created.
	 *
	 * @param book
	 *            model to show, or {@code null}
	 * @param ad
	 *            adapter for events handling
	 */
	public View(Book book, Adapter ad) {
		super(book == null ? new BookImpl() : book, ad);
		boolean locked = false;

		// A book created here is locked during setup and released in the finally block, even if
		// setup fails.
		if ( book == null ) {
			book = (Book) getModel();
			book.getLock();
			locked = true;
		}
		try {
			this.book = book;

			initBuffers();
			needsRedraw = true;
			firstPaint = true;

			setScrollable(true);

			bookState = null;
			resetViewInfo();

			if ( book.getSheetCount() > 0 )
				getBookState();

			book.addBookListener(this);
			modCount = book.getModifiedCount();
		} finally {
			if ( locked ) {
				releaseBook();
			}
		}
	}

	/**
	 * Passes an action of the given control to the object of the fragment that holds it.
	 *
	 * @param src
	 *            event emitting source
	 */
	public void dispatchAction(Control src) {
		try {
			Fragment sel = getLayout().fragmentAt(src);
			if ( sel == null )
				return;
			sel.object.activate(sel);
		} catch (F1Exception ex) {
			reportError(ex);
		}
	}

	/**
	 * Adds a {@link BookEventAdapter} to the list.
	 *
	 * @param listener
	 *            listener to be added
	 */
	public void addListener(BookEventAdapter listener) {
		if ( listenerCount == listeners.length ) {
			// Capacity doubles when full. It starts at 2, so adding is amortized constant time.
			BookEventAdapter[] newList = new BookEventAdapter[listeners.length * 2];
			System.arraycopy(listeners, 0, newList, 0, listenerCount);
			listeners = newList;
		}

		listeners[listenerCount++] = listener;
	}

	private void initBuffers() {
		selectionRect = new Bounds();
		rowBand = new Bounds();
		colBand = new Bounds();
		bounds = new ClientRect();

		bands = new Bounds[4];
		for (int i = 0; i < 4; i++)
			bands[i] = new Bounds();

		selectionRegion = new RectSet();
		invalidRegion = new RectSet();
		paintRegion = new RectSet();
	}

	/**
	 * Shows the first sheet of the given book.
	 *
	 * @param model
	 */
	public void openBook(Book model) {
		setBookAndSheet(model, true, 0, false);
	}

	/**
	 * Shows the book and sheet of another view.
	 *
	 * @param model
	 */
	public void attach(View model) {
		setBookAndSheet(model.book, true, model.sheet.getSheetNumber(), false);
	}

	/**
	 * Opens a {@link Book} found by its name.
	 *
	 * @param name
	 *            of the book to open
	 * @throws F1Exception
	 */
	public void openBookByName(String name) throws F1Exception {
		Book book = getBook().findBook(name);
		if ( book == null )
			throw new F1Exception((short) 6);
		openBook(book);
	}

	boolean checkRange(AxisLayout axis, int start, int count) {
		// A count of 0 means open-ended and uses the axis default end. In that case the check
		// always passes.
		int b = count == 0 ? axis.defaultEnd : start + count - 1;
		axis.setEnd(b);
		axis.setStart(start);

		axis.recalc();
		// False means the axis could not show all requested entries at the current zoom.
		if ( count != 0 && axis.lastIndex < b )
			return false;

		return true;
	}

	/**
	 * Recomputes {@link #selectionRegion} from the selection of the current sheet.
	 */
	void updateSelection() {
		selectionRegion.set(0, 0, 0, 0);

		if ( paletteChanged && isAttached() ) {
			SheetOptions vi = getViewInfoLazy();
			BorderSet bset = vi.selection;

			// Markers and the back color apply only to a single range. The back color also needs
			// dragging enabled and an unprotected sheet.
			computeSelectionRegion(bset, selectionRegion, bset.getRangeCount() == 1,
					bset.getRangeCount() == 1 && vi.isDragEnabled() && !sheet.isEnableProtection(), true);
		}
	}

	public void checkForInterrupt() throws InterruptedException {
		getSession().checkAbort();
	}

	private void applyPendingUpdates() {
		ViewState vs = (ViewState) getController();

		if ( pendingChanges != 0 ) {
			// Bit 0x800 forces a full sheet repaint in addition to whatever else is pending.
			if ( (pendingChanges & 0x800) != 0 )
				invalidateSheet();

			if ( vs != null ) {
				vs.flushPending();
			}
			// Structural changes (low four bits) rebuild the whole layout. Only when there are
			// none does the code look at axis resets or a row-range repaint. The branches are
			// exclusive, so at most one of them runs.
			if ( (pendingChanges & 0xf) != 0 ) {
				if ( (pendingChanges & 4) != 0 ) {
					clampSheet();
				}

				updateLayout();
			} else if ( (pendingDetails & 0xc) != 0 ) {
				if ( (pendingDetails & 8) != 0 )
					layout.colAxis.reset();

				if ( (pendingDetails & 4) != 0 )
					layout.rowAxis.reset();

				repaintAll();
			} else if ( (pendingChanges & 0xe0) != 0 && sheet != null ) {
				int sheetNum = getSheet().getSheetNumber();
				// The row range is repainted only if the current sheet lies within the collected
				// sheet range.
				if ( sheetNum >= dirtyMinA && sheetNum <= dirtyMaxA ) {
					scrollIntoView(dirtyMinB, dirtyMaxB, (pendingDetails & 0x10) != 0);
				}
			}

			// Clear pending changes
			pendingChanges = 0;
			pendingDetails = 0;
			// These reset values lie outside every valid index (minimums above the largest,
			// maximums at -2). The first range merged in by applyUpdate therefore always replaces
			// them.
			dirtyMinA = 32768;
			dirtyMaxA = -2;
			dirtyMinB = 1073741824;
			dirtyMaxB = -2;
			dirtyMinC = 32768;
			dirtyMaxC = -2;
		}
	}

	void adjustLayout(boolean mySheet) {
		if ( isAttached() ) {
			SheetPainter vl = getLayoutIfShowing();

			if ( vl != null ) {
				vl.updateRange(this, mySheet, true, true);

				if ( vl.rowAxis.splitCount != 0 )
					vl.updateRange(this, mySheet, false, true);

				if ( vl.colAxis.splitCount != 0 )
					vl.updateRange(this, mySheet, true, false);

				if ( vl.rowAxis.splitCount != 0 && vl.colAxis.splitCount != 0 )
					vl.updateRange(this, mySheet, false, false);
			}
		}
	}

	/** Scrolls one step when the point (x,y) lies on or beyond the edge of the cell area. */
	public void moveCursorByWheel(InputHandler handler, int x, int y) {
		SheetPainter vl = getLayout();

		if ( vl != null ) {
			if ( handler.canScrollHorizontally() ) {
				// Points on or left of the header scroll back, points at or right of the visible
				// edge scroll forward. A vertical scroll back returns early.
				if ( x <= vl.colAxis.headerSize ) {
					scrollByStep(false, 1, 0, true);
				} else if ( x >= vl.visibleArea.right ) {
					scrollByStep(false, 0, 0, true);
				}
			}

			if ( handler.canScrollVertically() ) {
				if ( y <= vl.rowAxis.headerSize ) {
					scrollByStep(true, 1, 0, true);
					return;
				}
				if ( y >= vl.visibleArea.bottom ) {
					scrollByStep(true, 0, 0, true);
				}
			}
		}
	}

	void flushIfDirty() {
		if ( needsRedraw )
			flushPaint();
	}

	/**
	 * Copies the whole book of another view into this view's book.
	 */
	public void copyFrom(View src) throws F1Exception {
		if ( this != src && book != null && book != src.book ) {
			try {
				book.copyAll(src.book);
				getBookState();
			} catch (OutOfMemoryError oe) {
				book.initBook();
				throw oe;
			}
		}
	}

	public GridMetrics createPalette() {
		return new GridMetrics();
	}

	public TextPainter getTextLayout() {
		return toolkit.createTextLayout();
	}

	// ***************************************************
	/**
	 * Disconnects the {@link Book} from the {@link View}.
	 */
	public void destroy() {
		if ( book != null ) {
			try {
				ViewState vs = (ViewState) getController();
				if ( vs != null ) {
					vs.finishEdit(false, false);
					vs.flushPending();
				}

				clearSelection();

				book.removeBookListener(this);
			} finally {
				book = null;
			}
		}

		super.destroy();
	}

	// ***************************************************

	public boolean canEditCell() {
		SheetOptions vi = getViewInfoLazy();

		// Edit mode must be on and the sheet unprotected. Ending a running edit must also succeed
		// before a cell can be edited.
		if ( vi.isInCellEditing() && vi.getEditMode() != 0 && vi.isEditEnabled() && !getSheet().isEnableProtection()
				&& ((ViewState) getController()).endEdit(true, false) )
			return true;

		return false;
	}

	/**
	 * Paints a cell range onto the given canvas, reducing the zoom down to 10 percent until the requested rows and
	 * columns fit. On return the arrays hold the number of rows and columns that were painted.
	 */
	public void printRange(Canvas painter, int x, int y, int width, int height, int firstRow, int firstCol, int[] rowsVisible,
			int[] colsVisible, int marginTop, int marginBottom, int marginLeft, int marginRight, boolean outlineOn, boolean mediumLines,
			boolean printing, int zoom, boolean horzCenter, boolean vertCenter, boolean hasFrame) throws F1Exception {
		int rowCount = rowsVisible[0], colCount = colsVisible[0];
		SheetPainter vl = new SheetPainter();

		vl.configure(getSheet(), getBookState(), getViewInfoLazy(), this, getControl(), outlineOn, mediumLines);

		if ( layout.palette != null )
			vl.palette = layout.palette;

		vl.printing = printing;
		vl.zoom = zoom;
		vl.prepare();
		vl.attachCanvas(painter);
		vl.visibleArea.right = vl.colAxis.limit = width;
		vl.visibleArea.bottom = vl.rowAxis.limit = height;
		vl.rowAxis.setMargins(marginTop, marginBottom);
		vl.colAxis.setMargins(marginLeft, marginRight);
		// With a count of 0 the range reaches to the last row or column.
		CellRange range = new CellRange(firstRow, firstCol, firstRow + rowCount - 1, firstCol + colCount - 1);
		if ( rowCount == 0 )
			range.setLastRow(1073741823);

		if ( colCount == 0 )
			range.setLastCol(32767);

		// The zoom drops one percent at a time until rows and columns both fit. Below 10 percent
		// it stops and prints whatever fits.
		while (true) {
			boolean ok = true;

			ok &= checkRange(vl.rowAxis, firstRow, rowCount);
			ok &= checkRange(vl.colAxis, firstCol, colCount);

			if ( vl.zoom <= 10 || ok )
				break;

			vl.zoom--;
			vl.shrink();
		}

		vl.finish();

		// The arrays return the number actually painted, which can be less than requested.
		rowsVisible[0] = vl.rowAxis.lastIndex - vl.rowAxis.firstIndex + 1;
		colsVisible[0] = vl.colAxis.lastIndex - vl.colAxis.firstIndex + 1;

		Bounds oldRect = new Bounds(0, 0, vl.colAxis.extent + 1, vl.rowAxis.extent + 1);
		int finalX = x;
		int finalY = y;
		if ( horzCenter ) {
			// Centering splits the free space evenly. For example, a width of 1000 and content of
			// 801 moves the origin right by 99.
			finalX += (vl.visibleArea.right - oldRect.right) / 2;
		}
		if ( vertCenter ) {
			finalY += (vl.visibleArea.bottom - oldRect.bottom) / 2;
		}

		painter.setOrigin(finalX, finalY);

		vl.paint(vl.visibleArea.left, vl.visibleArea.top, vl.visibleArea.getWidth(), vl.visibleArea.getHeight());

		if ( hasFrame ) {
			int relX = vl.markerWidth, deltaY = vl.markerHeight;
			// The four bars of the frame are centered on the content edges, each using the marker
			// thickness.
			painter.fillRect(oldRect.left - relX / 2, oldRect.top - deltaY / 2, oldRect.right - oldRect.left + relX, deltaY);
			painter.fillRect(oldRect.left - relX / 2, oldRect.bottom - deltaY / 2, oldRect.right - oldRect.left + relX, deltaY);
			painter.fillRect(oldRect.left - relX / 2, oldRect.top - deltaY / 2, relX, oldRect.bottom - oldRect.top + deltaY);
			painter.fillRect(oldRect.right - relX / 2, oldRect.top - deltaY / 2, relX, oldRect.bottom - oldRect.top + deltaY);
		}

		vl.release();
	}

	/**
	 * Ends a paint session started by {@link #beginPaint(Canvas, boolean)}. The outermost session releases the layout
	 * and, if this view obtained it, the painter.
	 */
	void endPaintSession() {
		// Layout and painter are released only when the outermost session ends. Calls without a
		// matching successful beginPaint would drive the depth below zero.
		if ( --paintDepth == 0 ) {
			getLayout().release();
			if ( ownsPainter ) {
				endPaint(painter);
				ownsPainter = false;
			}

			painter = null;
		}
	}

	public void relayout(boolean grow) {
		adjustLayout(true);
	}

	private void syncSheetState() {
		if ( sheet != null && bookState != null ) {
			// a hidden sheet is replaced by the nearest visible one
			if ( sheet.getHiddenState() != 0 ) {
				int sheetNum = sheet.getSheetNumber();
				int count = book.getSheetCount();
				// The search alternates outwards and checks the next sheet before the previous one
				// at each distance. If no other sheet is visible, the hidden sheet stays current.
				for (int i = 1; i < count; i++) {
					int next;
					Sheet s;
					int prev;
					if ( (next = sheetNum + i) < count && (s = book.getSheet(next)).getHiddenState() == 0
							|| (prev = sheetNum - i) >= 0 && (s = book.getSheet(prev)).getHiddenState() == 0 ) {
						setSheet(s);
						break;
					}
				}
			}
			int sheetNum = sheet.getSheetNumber();

			// The current sheet is always made part of the selected sheets.
			if ( !bookState.isSelected(sheetNum) )
				bookState.select(sheetNum);

			bookState.currentSheet = sheetNum;
			bookState.setSheetCount(book.getSheetCount());
		}
	}

	private void clampSheet() {
		if ( book != null && book.getSheetCount() > 0 ) {
			// Without a current sheet, the book's stored current sheet is used. Either index is
			// limited to the last sheet.
			int num = sheet != null ? sheet.getSheetNumber() : book.getBookViewInfo().currentSheet;
			int sheetCount = book.getSheetCount();
			if ( num >= sheetCount )
				num = sheetCount - 1;

			setSelectedSheet(num);

			setBookAndSheet(book, true, num, false);
		}
	}

	/**
	 * Notifies the listeners if the book was modified since the last call.
	 */
	public void refreshView() {
		long mod = book.getModifiedCount();
		if ( modCount != mod ) {
			notifyListenersChanged();
			modCount = mod;
		}
	}

	/**
	 * Retrieves the column of the active cell.
	 */
	public int getAnchorCol() {
		return getViewInfoLazy().selection.anchor.getCol();
	}

	/**
	 * Retrieves the row of the active cell.
	 */
	public int getAnchorRow() {
		return getViewInfoLazy().selection.anchor.getRow();
	}

	public Book getBook() {
		return this.book;
	}

	public WorkbookSheets getBookState() {
		if ( bookState == null ) {
			Book book = getBook();
			bookState = new WorkbookSheets(book, this);
			bookState.copyFrom(book.getBookViewInfo());
			updateLayout();
			setSheet(book.getSheet(bookState.getCurrentSheet()));
		}

		return bookState;
	}

	/**
	 * Returns the position of the current sheet within the book, or 0 if there is no current sheet.
	 */
	public int getSelectedIndex() {
		if ( sheet != null ) {
			return sheet.getSheetNumber();
		} else
			return 0;
	}

	int getScrollCol() {
		if ( getLayout() != null ) {
			return getLayout().colAxis.getFirst();
		} else
			return 0;
	}

	int getScrollRow() {
		if ( getLayout() != null ) {
			return getLayout().rowAxis.getFirst();
		} else
			return 0;
	}

	int getScrollColEnd() {
		if ( getLayout() != null ) {
			return getLayout().colAxis.getLast();
		} else
			return 0;
	}

	int getCursorRowRaw() {
		return cursorRow;
	}

	public int getCursorCol() {
		if ( !useLayoutCache )
			return layout.getCursorColIndex();
		return getViewInfoLazy().leftCol;
	}

	InputHandler getEventHandler() {
		BaseController vs = getController();
		return vs != null ? vs.getCurrentHandler() : null;
	}

	int getSheetLastRow() {
		return getBookState().getLastRow();
	}

	/**
	 * Returns {@link #layout}, configuring it again first if {@link #useLayoutCache} is set.
	 */
	public SheetPainter getLayout() {
		if ( useLayoutCache ) {
			Sheet srcSheet = getSheet();
			if ( srcSheet == null )
				return null;

			SheetOptions srcViewInfo = getViewInfoLazy();
			// A zoom different from the sheet's layout zoom invalidates all row layouts before the
			// layout is configured again.
			if ( layout.zoom != 0 && layout.zoom != srcViewInfo.layoutZoom && srcSheet instanceof SheetImpl ) {
				((SheetImpl) srcSheet).resetRowLayout(0, 1073741823);
			}

			layout.configure(srcSheet, getBookState(), getViewInfoLazy(), this, getControl(), false, false);
			useLayoutCache = false;
		}
		return layout;
	}

	SheetPainter getLayoutIfShowing() {
		if ( isShowing() && isAttached() ) {
			// A layout that is not configured or is dirty is not returned. A full repaint is
			// requested instead, and the caller gets null.
			if ( !useLayoutCache && !isLayoutDirty() )
				return getLayout();

			repaintAll();
		}
		return null;
	}

	public GridMetrics getPalette() {
		return book.getPalette();
	}

	public RangeList getRegion(String name, ParseContext type) throws F1Exception {
		return book.getRegion(name, sheet.getSheetNumber(), getAnchorRow(), getAnchorCol(), type);
	}

	void computeSelectionRegion(BorderSet bset, RectSet result, boolean hasMarkers, boolean useBackColor, boolean isMouseHover) {
		Bounds rect = tempRect;
		int dL = 1;
		int dT = 1;
		int dR = -1;
		int dB = -1;
		SheetPainter vl = getLayout();
		AxisLayout rowAxis = vl.rowAxis, colAxis = vl.colAxis;
		RectSet boxes = paintRegion;
		boxes.clear();

		int firstRow = bset.anchor.getRow();
		int lastRow = firstRow;
		int firstCol = bset.anchor.getCol();
		int lastCol = firstCol;

		Sheet srcSheet = getSheet();
		if ( srcSheet instanceof SheetImpl ) {
			CellRange mergedCell = ((SheetImpl) srcSheet).getMergedRange(firstRow, firstCol);
			if ( mergedCell != null ) {
				firstRow = mergedCell.firstRow;
				firstCol = mergedCell.firstCol;
				lastRow = mergedCell.lastRow;
				lastCol = mergedCell.lastCol;
			}
		}

		boolean moved = vl.getRangeBounds(firstRow, firstCol, lastRow, lastCol, cachedRect, true, true);

		for (int i = 0; i < bset.getRangeCount(); i++) {
			CellRange subRange = bset.getRange(i);
			if ( !vl.getRangeBounds(subRange.firstRow, subRange.firstCol, subRange.lastRow, subRange.lastCol, rect, true, true) )
				continue;

			Bounds base = new Bounds(colAxis.origin, rowAxis.origin, colAxis.limit, rowAxis.limit);
			if ( !subRange.isEntireRow() )
				base.left = colAxis.headerSize + 1;

			if ( !subRange.isEntireColumn() )
				base.top = rowAxis.headerSize + 1;

			// the active cell lies inside this range: keep the edges that touch the range border
			if ( rect.left <= cachedRect.left && rect.right >= cachedRect.right && rect.top <= cachedRect.top && rect.bottom >= cachedRect.bottom ) {
				if ( rect.left < cachedRect.left )
					dL = 0;

				if ( rect.right > cachedRect.right )
					dR = 0;

				if ( rect.top < cachedRect.top )
					dT = 0;

				if ( rect.bottom > cachedRect.bottom )
					dB = 0;
			}

			if ( hasMarkers ) {
				int top = rect.top - 3;
				if ( top > 0 && top <= rowAxis.headerSize && rowAxis.headerSize != 0 )
					top = rowAxis.headerSize + 1;

				int left = rect.left - 3;
				if ( left > 0 && left <= colAxis.headerSize && colAxis.headerSize != 0 )
					left = colAxis.headerSize + 1;

				// With a background color, the right and bottom bars are shortened. This leaves
				// room for the extra box added just below.
				int marginWidth = useBackColor ? -2 : 3;

				boxes.set(left, top, rect.right + 3, rect.top);
				boxes.add(left, rect.bottom, rect.right + marginWidth, rect.bottom + 3);
				boxes.add(left, top, rect.left, rect.bottom);
				boxes.add(rect.right, top, rect.right + 3, rect.bottom + marginWidth);
				boxes.add(rect.left + 1, rect.top + 1, rect.right - 1, rect.bottom - 1);
				if ( useBackColor ) {
					boxes.add(rect.right - 1, rect.bottom - 1, rect.right + 4, rect.bottom + 4);
				}

				if ( rect.top <= 0 )
					boxes.add(left, 0, rect.right + 3, rowAxis.headerSize);

				if ( rect.left <= 0 )
					boxes.add(0, top, colAxis.headerSize, rect.bottom + 3);
			} else {
				boxes.set(rect);
			}

			boxes.intersect(base);
			result.add(boxes);
		}

		if ( bset.isAllSelected() && vl.getCornerBounds(rect) )
			result.add(rect.left, rect.top, rect.right, rect.bottom);

		if ( bset.hasWholeColumns() && vl.getColumnHeaderBounds(rect) )
			result.add(rect.left, rect.top, rect.right, rect.bottom);

		if ( bset.hasWholeRows() && vl.getRowHeaderBounds(rect) )
			result.add(rect.left, rect.top, rect.right, rect.bottom);

		// The active cell, inset by the collected offsets, is XOR-ed out so it shows as a hole in
		// the selection.
		if ( moved && isMouseHover ) {
			cachedRect.left += dL;
			cachedRect.right += dR;
			cachedRect.top += dT;
			cachedRect.bottom += dB;

			result.xor(cachedRect);
		}

		for (Fragment handle = vl.fragments; handle != null; handle = handle.next)
			handle.addBounds(result);

		for (ListNode pt = bset.handles; pt != null; pt = pt.next) {
			Fragment frag = vl.findFragment(pt.item);
			if ( frag == null )
				continue;

			frag.addBounds(result);
			pt.getBounds(this, boxes);
			result.add(boxes);
		}

		// The editor area is cut out and given a one-pixel frame.
		if ( ((ViewState) getController()).fillBounds(rect) ) {
			result.xor(rect);
			result.add(rect.left - 1, rect.top - 1, rect.right + 1, rect.top);
			result.add(rect.left - 1, rect.top, rect.left, rect.bottom);
			result.add(rect.right, rect.top, rect.right + 1, rect.bottom);
			result.add(rect.left - 1, rect.bottom, rect.right + 1, rect.bottom + 1);
		}
	}

	/**
	 * The controller of this view.
	 */
	public ViewState getState() {
		return (ViewState) getController();
	}

	public BorderSet getSelectionModel() {
		return getViewInfoLazy().selection;
	}

	public Sheet getSheet() {
		return sheet;
	}

	/**
	 * Returns the view settings of the current sheet, fetching them from the sheet on first use.
	 */
	public SheetOptions getViewInfoLazy() {
		if ( viewInfo == null ) {
			getBookState();
			(viewInfo = getSheet().getViewInfo()).view = this;
		}

		return viewInfo;
	}

	protected short getScrollMode() {
		return getBookState().getScrollMode();
	}

	/**
	 * @return the number of sheets in the current book
	 */
	public int getRowCount() {
		return book == null ? 0 : book.getSheetCount();
	}

	/**
	 * Puts the name of the given sheet into the buffer, or an empty text if the sheet is hidden.
	 *
	 * @param rowIdx
	 *            sheet index
	 * @param text
	 *            receives the sheet name
	 * @return <b>true</b> if the sheet is visible
	 */
	public boolean getRowText(int rowIdx, TextBuffer text) {
		Sheet s = book.getSheet(rowIdx);
		boolean enabled = s.getHiddenState() == 0;
		text.append(enabled ? s.getName() : "");
		return enabled;
	}

	int getSelectionFirstRow() throws F1Exception {
		return getViewInfoLazy().selection.getFirstRow(sheet);
	}

	int getSelectionLastRow() throws F1Exception {
		return getViewInfoLazy().selection.getLastRow(sheet);
	}

	public int getCursorRow() {
		if ( !useLayoutCache )
			return layout.getCursorRowIndex();
		return getViewInfoLazy().topRow;
	}

	//
	// update
	//

	public void refreshAll() {
		invalidateSheet();

		markLayoutDirty(true);

		redrawSelection();

		invalidateHeaders();

		invalidateTabs();

		layout.reset();

		invalidate(bounds);
	}

	public void fireViewChanged() {
		if ( controller != null )
			((ViewState) controller).requestRefresh();
	}

	public void updateObject(GRObject pv, boolean changeSize, boolean changePos) {
		if ( pv.sheet == this.sheet ) {
			if ( changePos && viewInfo != null )
				viewInfo.selection.updateObject(pv);

			SheetPainter vl = getLayoutIfShowing();
			if ( vl != null && (!pv.inPlace || !pv.isEditedBy((ViewState) getController())) ) {
				if ( changeSize )
					vl.resetFragments();

				if ( changePos | changeSize )
					invalidateSheet();

				ObjectPosition p = pv.m_pos;
				vl.getObjectBounds(p.firstRow, p.firstRowOffset, p.firstCol, p.firstColOffset, p.lastRow, p.lastRowOffset, p.lastCol,
						p.lastColOffset, selectionRect);

				int b = pv.getBorderWidth();
				selectionRect.inflate(b, b);

				invalidate(selectionRect);
			}
		}
	}

	public void updateSheetObjects(Sheet srcSheet, boolean fullChange, boolean posChange) {
		if ( sheet == srcSheet ) {
			if ( posChange && viewInfo != null )
				viewInfo.selection.clearObjects();

			SheetPainter vl = getLayout();
			if ( vl != null ) {
				if ( fullChange )
					vl.resetFragments();

				for (Fragment frag = vl.fragments; frag != null; frag = frag.next)
					updateObject(frag.object, fullChange, posChange);

				if ( posChange | fullChange )
					invalidateSheet();
			}
		}
	}

	void updateLayout() {
		// Before the layout is dropped, its scroll position is written back to the view settings
		// so it survives reconfiguration.
		if ( !useLayoutCache ) {
			if ( viewInfo != null ) {
				viewInfo.topRow = getCursorRow();
				viewInfo.leftCol = getCursorCol();
			}
			useLayoutCache = true;
			refreshAll();
		}
	}

	/**
	 * Invalidates the visible part of the given rows in each row pane.
	 */
	void scrollIntoView(int firstRow, int lastRow, boolean includeHeader) {
		if ( !isShowing() )
			return;

		boolean mainSheet = true;
		SheetPainter vl = getLayoutIfShowing();
		while (vl != null) {
			if ( vl.rowAxis.getRangeExtent(firstRow, lastRow, mainSheet) ) {
				int curY = vl.rowAxis.rangeStart;
				int curYe = vl.rowAxis.rangeEnd;

				curY -= 3;
				// The band is widened by 3 pixels each way and kept between the header and the
				// axis limit.
				if ( curY < vl.rowAxis.headerEnd + 1 )
					curY = vl.rowAxis.headerEnd + 1;

				curYe += 3;
				if ( curYe > vl.rowAxis.limit )
					curYe = vl.rowAxis.limit;

				int curX = includeHeader ? 0 : vl.colAxis.headerEnd + 1;

				invalidate(curX, curY, vl.colAxis.extent + 2 - curX, curYe - curY);
			}

			// This loop runs at most twice: once for the main pane, and once more when rows are
			// split.
			if ( !mainSheet || vl.rowAxis.splitCount == 0 )
				break;
			mainSheet = false;
		}

		int actRow = getAnchorRow();
		if ( actRow >= firstRow && actRow <= lastRow )
			fireViewChanged();
	}

	public void redrawSelection() {
		if ( dragging ) {
			// While dragging, the area around the anchor point is repainted as well.
			invalidate(anchor[0] - 13, anchor[1] - 13, anchor[0] + 13, anchor[1] + 13);
		}

		requestUpdate();
	}

	/**
	 * Sets {@link #needsLayoutUpdate} and, if the layout is configured, marks both axes dirty.
	 *
	 * @param includeAxes
	 *            whether the axes are marked too
	 */
	public void markLayoutDirty(boolean includeAxes) {
		needsLayoutUpdate = true;
		if ( includeAxes && !useLayoutCache ) {
			layout.rowAxis.dirty = layout.colAxis.dirty = true;
		}

		requestUpdate();
	}

	public void invalidateSheet() {
		fireViewChanged();
		needsRedraw = true;
		requestUpdate();
	}

	/**
	 * Drops the cached view settings of the sheet.
	 */
	public void resetViewInfo() {
		needsBind = true;
		viewInfo = null;
		updateLayout();
	}

	public boolean isLayoutValid() {
		if ( bookState != null ) {
			return bookState.isValid();
		}

		return true;
	}

	/**
	 * Mode 1 always shows the bar, mode 2 only while modal, and any other mode hides it.
	 */
	protected boolean hasLeftScroll() {
		// chart sheets have no scroll bars
		if ( getSheet().getSheetType() == 1 )
			return false;
		switch (getViewInfoLazy().getVScrollMode()) {
			case 1:
				return true;
			case 2:
				return isModal();
			default:
				return false;
		}
	}

	protected boolean hasRightScroll() {
		// chart sheets have no scroll bars
		if ( getSheet().getSheetType() == 1 )
			return false;

		switch (getViewInfoLazy().getHScrollMode()) {
			case 1:
				return true;
			case 2:
				return isModal();
			default:
				return false;
		}
	}

	public boolean isSheetSelected(int sheet) {
		return getBookState().isSelected(sheet);
	}

	public void layoutScrollbars() {
		super.layoutScrollbars();
		super.fillClientRect(bounds);

		ViewState vs = (ViewState) getController();
		WorkbookSheets book = getBookState();
		// Tabs are shown only with a controller and a non-empty client area.
		boolean tabVisible = vs != null && bounds.width > 0 && bounds.height > 0 && book.isTabsVisible();

		if ( tabVisible ) {
			if ( scrollBar == null )
				addChild(scrollBar = new HeaderBar(vs), false);

			int height = scrollBar.getPreferredHeight();
			scrollBar.setBounds(bounds.x, bounds.y, bounds.width, height);
			bounds.y += height;
			bounds.height -= height;

			// The tab bar never makes the height negative; the cell area can shrink to zero.
			if ( bounds.height < 0 )
				bounds.height = 0;
		} else {
			if ( scrollBar != null ) {
				// When the tab bar is removed, the controller's reference to it is cleared first.
				vs.setTabBar((Widget) null);
				removeChild(scrollBar, false);
				scrollBar = null;
			}
		}

		if ( getLayout() != null )
			getLayout().setClientRect(bounds);
	}

	public void moveCursor(int col, int row) {
		// The col and row values travel as the id and detail flags. The range arguments equal the
		// reset values of the dirty range, so the collected range is never widened by this call.
		applyUpdate(col, row, 32768, 1073741824, 32768, -2, -2, -2);
	}

	/**
	 * Informs the view of changes. The flags and ranges are collected and applied in {@link #update()}.
	 *
	 * @param id
	 *            change flags
	 * @param eventId
	 *            detail flags
	 */
	public void applyUpdate(int id, int eventId, int minSheet, int minRow, int minCol, int maxSheet, int maxRow, int maxCol) {
		// A linked view showing the same sheet is kept in step only for plain notifications (no
		// detail flags). With id 8 it copies the sheet settings, with id 2 the book settings, then
		// passes the same id on through moveCursor.
		if ( linkedView != null && sheet == linkedView.sheet && eventId == 0 ) {
			if ( id == 8 && sheet == linkedView.sheet ) {
				linkedView.getViewInfoLazy().copyFrom(getViewInfoLazy());
				linkedView.moveCursor(id, 0);
			} else if ( id == 2 && getBook() == linkedView.getBook() ) {
				linkedView.getBookState().copyFrom(getBookState());
				linkedView.moveCursor(id, 0);
			}
		}

		if ( (id & 0x100) != 0 ) {
			// Guards against re-entry. Relocating objects and invalidating the sheet can lead back
			// into applyUpdate, and the moved objects must be processed only once per outer call.
			if ( !flushing ) {
				flushing = true;
				if ( layout != null ) {
					// objects moved
					for (Fragment en = layout.fragments; en != null; en = en.next) {
						en.object.relocate(en.savedPosition);
					}
				}

				if ( viewInfo != null ) {
					viewInfo.selection.objectsMoved();
				}
				invalidateSheet();
				// A controller that is not bound makes the next update notify listeners again.
				if ( !((ViewState) getController()).isBound() ) {
					needsBind = true;
				}
				flushing = false;
			}
			// Bit 0x100 is handled completely here, so it is removed before the flags are
			// collected into pendingChanges.
			id &= ~0x100;
		}

		// Guards against re-entry. setBookAndSheet, clampSheet and resetViewInfo below can trigger
		// further notifications while this block runs. Those nested calls still collect their
		// flags and ranges below.
		if ( !updatingLayout ) {
			updatingLayout = true;
			if ( (id & 0xf) != 0 ) {
				if ( (eventId & 0x80) != 0 ) {
					resetViewInfo();
				}

				if ( book != null && book.getSheetCount() > 0 ) {
					if ( (id & 1) != 0 ) {
						setBookAndSheet(book, true, book.getBookViewInfo().currentSheet, true);
					} else if ( (id & 4) != 0 && (eventId & 0x300) != 0 ) {
						clampSheet();
					}
					// Bits 1 and 4 have just been acted on, so they are cleared. This keeps
					// applyPendingUpdates from clamping the sheet a second time. When the book is
					// null or empty they stay set.
					id &= ~5;
				}

				if ( (eventId & 0x40) != 0 ) {
					// The book settings are built again from the book on the next getBookState().
					bookState = null;
					resetViewInfo();
				}
				updateLayout();
			}

			requestUpdate();
			updatingLayout = false;
		}

		// Flags are OR-ed and ranges are widened until update() applies and resets them. Several
		// notifications between two updates therefore merge into one bounding range per axis.
		pendingChanges |= id;
		pendingDetails |= eventId;
		if ( minSheet < dirtyMinA )
			dirtyMinA = minSheet;

		if ( minRow < dirtyMinB )
			dirtyMinB = minRow;

		if ( minCol < dirtyMinC )
			dirtyMinC = minCol;

		if ( maxSheet > dirtyMaxA )
			dirtyMaxA = maxSheet;

		if ( maxRow > dirtyMaxB )
			dirtyMaxB = maxRow;

		if ( maxCol > dirtyMaxC )
			dirtyMaxC = maxCol;
	}

	boolean isRowDirty() {
		return fullRepaint || layout.colAxis.isScrollPending();
	}

	/**
	 * Returns true if the view needs a full repaint or the layout is dirty.
	 */
	boolean isLayoutDirty() {
		return fullRepaint || layout.isDirty();
	}

	boolean isColDirty() {
		return fullRepaint || layout.rowAxis.isScrollPending();
	}

	void notifyListenersChanged() {
		for (int i = 0; i < listenerCount; i++) {
			listeners[i].onModified();
		}
	}

	void notifyObjectUpdated(GRObject obj) {
		for (int i = 0; i < listenerCount; i++) {
			listeners[i].onObjectValueChanged(obj);
		}
	}

	void notifyObjectRemoved(GRObject obj) {
		for (int i = 0; i < listenerCount; i++) {
			listeners[i].onObjectRemoved(obj);
		}
	}

	void notifyListenersReady() {
		for (int i = 0; i < listenerCount; i++) {
			listeners[i].onViewChanged();
		}
	}

	void notifyListenersReset() {
		for (int i = 0; i < listenerCount; i++) {
			listeners[i].onSelectionChanged();
		}
	}

	void onControlFocus(GRObject obj) {
		for (int i = 0; i < listenerCount; i++) {
			listeners[i].onObjectGotFocus(obj);
		}
	}

	void onControlBlur(GRObject obj) {
		for (int i = 0; i < listenerCount; i++) {
			listeners[i].onObjectLostFocus(obj);
		}
	}

	void notifyListenersStop() {
		for (int i = 0; i < listenerCount; i++) {
			listeners[i].onUpdate();
		}
	}

	// ***************************************************

	/**
	 * Measures an object position and returns its bounds in twips.
	 */
	public int pickRange(double x1, double y1, double x2, double y2, Bounds range) throws F1Exception {
		if ( !beginPaint(null, true) )
			throw new F1Exception((short) 1);

		try {
			int rc;
			// Measuring needs an open paint session, so a failed beginPaint raises an error.
			ObjectPosition layout = new ObjectPosition();

			layout.set(x1, y1, x2, y2);

			rc = this.layout.measureObject(layout, range);

			// convert pixels to twips
			range.left = range.left * 1440 / this.layout.dpiX;
			range.right = range.right * 1440 / this.layout.dpiX;
			range.top = range.top * 1440 / this.layout.dpiY;
			range.bottom = range.bottom * 1440 / this.layout.dpiY;

			return rc;
		} finally {
			endPaintSession();
		}
	}

	// ***************************************************

	public void notifyObjectAdded(GRObject pv) {
	}

	void clearSelection() {
		layout.clearCache();
		if ( viewInfo != null ) {
			viewInfo.selection.clearObjects();
		}
	}

	/**
	 * Paints the cells inside the given area, then lets the base class paint.
	 */
	public void paintFrame(Canvas canvas, int x1, int y1, int width, int height) {
		if ( beginPaint(canvas, true) ) {
			SheetPainter vl = getLayout();

			try {
				selectionRect.set(x1, y1, x1 + width, y1 + height);

				if ( selectionRect.intersect(vl.visibleArea) ) {
					canvas.setClip(selectionRect);
					try {
						vl.paint(x1, y1, width, height);
					} finally {
						canvas.restoreClip();
					}
				}
			} finally {
				endPaintSession();
			}
		}

		super.paintFrame(canvas, x1, y1, width, height);
	}

	public void paintCellObject(Canvas c, Control pv) {
		if ( beginPaint(c, false) ) {
			try {
				SheetPainter vl = getLayout();

				Fragment handle = vl.fragmentAt(pv);
				if ( handle != null ) {
					int x = handle.getX(), y = handle.getY();
					Bounds visible = handle.object.getPaintOffset(c, x, y);

					if ( visible != null )
						c.translate(-visible.left, -visible.top);

					int saveZoom = c.getZoom();
					c.setZoom(viewInfo.getZoom());

					handle.object.paint(vl, handle, x, y, handle.getFlags());

					c.setZoom(saveZoom);

					if ( visible != null )
						c.translate(visible.left, visible.top);
				}
			} finally {
				endPaintSession();
			}
		}
	}

	public void drawCellGrid(Canvas c, int x, int y, int width, int height) {
		if ( beginPaint(c, true) ) {
			try {
				selectionRect.set(x, y, x + width, y + height);

				SheetPainter vl = getLayout();
				if ( selectionRect.intersect(vl.visibleArea) ) {
					c.setClip(selectionRect);
					try {
						c.drawSelection(selectionRegion, x, y, width, height);

						((ViewState) getController()).attachOverlay(c);
					} finally {
						c.restoreClip();
					}
				}
			} finally {
				endPaintSession();
			}
		}
		// done once, only for BookImpl; failures are ignored
		if ( !bookInitialized ) {
			bookInitialized = true;
			try {
				if ( !(book instanceof BookImpl) )
					return;

				getSession().getMonitor().register((BookImpl) book);
				return;
			} catch (Throwable ex) {
				return;
			}
		}
	}

	// ***************************************************

	public int measureCellRect(int firstRow, int firstCol, int lastRow, int lastCol, Bounds layout) throws F1Exception {
		if ( !beginPaint(null, true) )
			throw new F1Exception((short) 1);

		try {
			return this.layout.measureRange(firstRow, firstCol, lastRow, lastCol, layout, true, true);
		} finally {
			endPaintSession();
		}
	}

	// ***************************************************
	public int measureCellRectTwips(int firstRow, int firstCol, int lastRow, int lastCol, Bounds layout) throws F1Exception {
		SheetPainter vl = getLayout();
		int ret;
		ret = measureCellRect(firstRow, firstCol, lastRow, lastCol, layout);
		if ( vl != null ) {
			layout.left = layout.left * 1440 / vl.dpiX;
			layout.right = layout.right * 1440 / vl.dpiX;
			layout.top = layout.top * 1440 / vl.dpiY;
			layout.bottom = layout.bottom * 1440 / vl.dpiY;
		}
		return ret;
	}

	// ***************************************************

	/**
	 * Removes a {@link BookEventAdapter} from {@link View#listeners}.
	 *
	 * @param listener
	 *            listener to be removed
	 */
	public void removeListener(BookEventAdapter listener) {
		// Every occurrence of the listener is removed in place, and the order of the rest is kept.
		int newCount = 0;

		for (int i = 0; i < listenerCount; i++)
			if ( listeners[i] != listener )
				listeners[newCount++] = listeners[i];

		listenerCount = newCount;
	}

	void updateObjectFlags() {
		if ( sheet instanceof SheetImpl ) {
			ObjectIterator it = new ObjectIterator(((SheetImpl) sheet).objects);
			// clear the flags of all objects
			if ( it.first() ) {
				do {
					GRObject pv = (GRObject) it.current;
					pv.selected = false;
				} while (it.next());
			}
			// set the flags of the selected objects
			for (GRObject pv = viewInfo.selection.firstObject(); pv != null; pv = viewInfo.selection.nextObject()) {
				pv.selected = true;
			}
		}
	}

	/**
	 * Stores the window bounds in twips (1/1440 inch) and the scroll positions into the view settings of the sheet
	 * and the book.
	 */
	public void saveViewBounds() {
		if ( bookState != null ) {
			if ( isShowing() ) {
				// The window bounds are stored in twips from screen pixels. Scroll positions are
				// stored even when the view is not showing.
				bookState.left = bounds.x * 1440 / Obj.SCREEN_XPI;
				bookState.top = bounds.y * 1440 / Obj.SCREEN_YPI;
				bookState.right = bookState.left + bounds.width * 1440 / Obj.SCREEN_XPI;
				bookState.bottom = bookState.top + bounds.height * 1440 / Obj.SCREEN_YPI;
			}

			if ( viewInfo != null ) {
				viewInfo.topRow = getCursorRow();
				viewInfo.leftCol = getCursorCol();

				sheet.setViewInfo(viewInfo);

				updateObjectFlags();
			}

			book.setViewInfo(bookState);
		}
	}

	/**
	 * Scrolls one axis according to a scroll bar operation.
	 *
	 * @param yAxis
	 *            scroll rows instead of columns
	 * @param op
	 *            scroll operation
	 * @param param
	 *            target position for absolute operations
	 * @param force
	 *            apply the scroll at once
	 */
	void scrollByStep(boolean yAxis, int op, int param, boolean force) {
		// The scroll position is computed from the current axis state. It takes effect only
		// through axis.target and the align flags.
		AxisLayout axis = yAxis ? getLayout().rowAxis : getLayout().colAxis;

		if ( getControl().isRepaint() ) {
			updateRowHeights();
		}

		int lastVal, val;
		lastVal = val = axis.getScrollPos();
		int first = axis.getFirst();
		int last = axis.maxScroll;
		int ve = axis.getLastVisible();
		int incVal = 0;
		boolean up = false;
		boolean forward = false;
		boolean backward = false;
		boolean dragStep = false;

		switch (op) {
			case 0:
				forward = true;
				break;
			case 1:
				backward = true;
				break;
			case 2:
				val = ve + 1;
				break;
			case 3:
				val--;
				up = true;
				break;
			case 4:
			case 5:
				val = param;
				break;
			case 6:
				offset = -offset;
				// Whole steps are taken out of the magnitude of the negated offset. The leftover
				// is restored with its original sign, so partial distances accumulate across
				// calls.
				while (offset >= step) {
					offset -= step;
					incVal++;
				}
				offset = -offset;
				dragStep = true;
				forward = true;
				break;
			case 7:
				while (offset >= step) {
					offset -= step;
					incVal++;
				}
				dragStep = true;
				backward = true;
				break;
			case 8:
				dragStep = true;
				forward = true;
				break;
			case 9:
				dragStep = true;
				backward = true;
				break;
			default:
				break;
		}

		// while dragging, one step per 10 units of accumulated distance
		if ( dragStep && dragging ) {
			incVal = 0;
			while (remainder >= 10) {
				remainder -= 10;
				incVal++;
			}
		}

		// Backward and forward always move by at least one step.
		if ( backward ) {
			if ( incVal == 0 )
				incVal = 1;

			val -= incVal;
		} else if ( forward ) {
			if ( incVal == 0 )
				incVal = 1;

			// Once the last visible entry is at the maximum, the position moves by steps. Before
			// that, it jumps to just past the last visible entry and aligns the view to its end.
			if ( ve >= last ) {
				val += incVal;
			} else {
				val = ve + incVal;
				up = true;
			}
		}

		if ( dragging && val != lastVal && lastVal != 0 ) {
			redrawSelection();
		}

		// The result is clamped to the scrollable range.
		if ( val < first )
			val = first;
		else if ( val > last )
			val = last;

		// Nothing is scheduled when the target equals the current position (or the last visible
		// entry for end-aligned moves).
		if ( val != (up ? ve : lastVal) ) {
			axis.target = val;
			if ( up )
				axis.alignEnd = true;
			else
				axis.alignStart = true;
			if ( force ) {
				updateSelectionBounds();
			}
		}
	}

	void updateSelectionBounds() {
		if ( !isAttached() )
			return;

		SheetPainter vl = layout;

		if ( fullRepaint ) {
			invalidate(bounds);
			return;
		}

		selectionRect.set(0, 0, vl.colAxis.extent + 4, vl.rowAxis.extent + 4);
		if ( selectionRect.right > vl.colAxis.limit ) {
			selectionRect.right = vl.colAxis.limit;
		}

		if ( selectionRect.bottom > vl.rowAxis.limit ) {
			selectionRect.bottom = vl.rowAxis.limit;
		}

		int colLft = 0;
		int rowTop = 0;

		boolean rowUpdated = false;
		boolean rp = vl.rowAxis.isScrollPending();

		int[] tmp = new int[1];
		int[] coord = new int[2];

		if ( rp ) {
			rowUpdated = vl.rowAxis.getScrollDelta(tmp, coord);
			rowTop = tmp[0];
			selectionRect.top = coord[0];
			selectionRect.bottom = coord[1];
		}

		boolean colUpdated = false;
		boolean cp = vl.colAxis.isScrollPending();

		if ( cp ) {
			colUpdated = vl.colAxis.getScrollDelta(tmp, coord);
			colLft = tmp[0];
			selectionRect.left = coord[0];
			selectionRect.right = coord[1];
		}

		// Pixels are scrolled only when getScrollDelta consumed the pending scrolls. Otherwise the
		// whole client area is repainted.
		if ( !fullRepaint && !vl.rowAxis.isScrollPending() && !vl.colAxis.isScrollPending() ) {
			if ( cp || rp ) {
				vl.syncScroll();
			}

			if ( rp ) {
				if ( cp ) {
					// Scrolling both axes is done in one step only when both deltas are usable;
					// otherwise everything is repainted.
					if ( rowUpdated && colUpdated )
						scrollRegion(colLft, rowTop, selectionRect);
					else
						invalidate(bounds);
				} else {
					if ( rowUpdated )
						scrollRegion(colLft, rowTop, selectionRect);
					else
						invalidate(selectionRect);
				}
			} else {
				if ( cp ) {
					if ( colUpdated )
						scrollRegion(colLft, rowTop, selectionRect);
					else
						invalidate(selectionRect);
				}
			}

			if ( cp || rp ) {
				ViewState vs = (ViewState) getController();
				if ( vs != null )
					vs.requestRefresh();
			}
		} else {
			invalidate(bounds);
		}

		applyLayout(true);
	}

	/**
	 * Scrolls the screen contents of the given area by (x1,y1) and invalidates the uncovered bands and the changed
	 * selection.
	 */
	void scrollRegion(int x1, int y1, Bounds axis) {
		if ( (x1 | y1) != 0 && beginPaint(null, false) ) {
			try {
				// Inclusive right and bottom edges become exclusive, then the area is clipped to
				// the axis limits.
				++axis.right;
				++axis.bottom;
				if ( axis.right > layout.colAxis.limit )
					axis.right = layout.colAxis.limit;

				if ( axis.top < layout.rowAxis.minPos )
					axis.top = layout.rowAxis.minPos;

				if ( axis.bottom > layout.rowAxis.limit )
					axis.bottom = layout.rowAxis.limit;

				scrollCanvas(painter, x1, y1, axis);

				InputHandler eh = getEventHandler();
				if ( eh != null ) {
					eh.scrolled(x1, y1);
				}

				int bandCount = 0;

				// When both axes scroll, the row and column header strips beside the area are
				// repainted, since their pixels cannot simply be shifted.
				if ( x1 != 0 && y1 != 0 ) {
					bands[0].set(0, axis.top, layout.colAxis.headerSize + 1, axis.bottom);

					bands[1].set(axis.left, 0, axis.right, layout.rowAxis.headerSize + 1);

					bandCount = 2;
				}

				RectSet temp = invalidRegion;
				temp.set(axis);
				// The old selection is shifted with the pixels. XOR with the new selection then
				// leaves only what changed.
				selectionRegion.offset(x1, y1);
				temp.intersect(selectionRegion);

				rowBand.copyFrom(axis);
				colBand.copyFrom(axis);

				// The strip uncovered by the shift becomes a band, and the area shrinks to the
				// part that was really moved.
				if ( x1 != 0 ) {
					if ( x1 > 0 ) {
						colBand.right = axis.left + x1;

						axis.left += x1;
					} else {
						colBand.left = axis.right + x1;

						axis.right += x1;
					}
				}

				if ( y1 != 0 ) {
					if ( y1 > 0 ) {
						rowBand.bottom = axis.top + y1;

						axis.top += y1;
					} else {
						rowBand.top = axis.bottom + y1;

						axis.bottom += y1;
					}
				}

				if ( x1 != 0 ) {
					if ( y1 != 0 ) {
						if ( y1 > 0 ) {
							// With diagonal scrolling, the column band is trimmed so it does not
							// overlap the row band.
							colBand.top = rowBand.bottom;
						} else {
							colBand.bottom = rowBand.top;
						}

						bands[bandCount++].copyFrom(rowBand);

						bands[bandCount++].copyFrom(colBand);
					} else {
						bands[bandCount++].copyFrom(colBand);
					}
				} else {
					if ( y1 != 0 ) {
						bands[bandCount++].copyFrom(rowBand);
					}
				}

				updateSelection();

				temp.xor(selectionRegion);

				painter.repaintRegion(temp, axis);

				clearRedraw();

				for (int i = 0; i < bandCount; i++)
					invalidate(bands[i]);
			} finally {
				endPaintSession();
			}
		}
	}

	void scrollCanvas(Canvas canvas, int x, int y, Bounds area) {
		redrawSelection();

		canvas.setClip(area);
		canvas.scrollArea(area.left, area.top, area.getWidth(), area.getHeight(), x, y);
		canvas.restoreClip();
	}

	/**
	 * Routes events of the view's own scroll bars to {@link #scrollByStep(boolean, int, int, boolean)}.
	 *
	 * @param ctrl
	 *            scroll bar that emitted the event
	 * @param eventOp
	 *            scrolling operation
	 */
	public void onScroll(ScrollBar ctrl, int eventOp) {
		if ( !updating ) {
			int val = ctrl.getValue();

			if ( ctrl == hScrollBar ) {
				scrollByStep(false, eventOp, val, true);
				return;
			}
			if ( ctrl == vScrollBar ) {
				scrollByStep(true, eventOp, val, true);
				return;
			}
			super.onScroll(ctrl, eventOp);
		}
	}

	//
	// public methods
	//
	/**
	 * Selects the given sheet and deselects all others.
	 *
	 * @param sheet
	 */
	void setSelectedSheet(int sheet) {
		WorkbookSheets state = getBookState();

		for (int i = 0; i < book.getSheetCount(); i++)
			state.setSelected(i, i == sheet);
	}

	void setBookAndSheet(Book book, boolean startAction, int sheet, boolean noUnderlying) {
		Book oldBook = this.book;
		Sheet oldSheet = this.sheet;

		boolean bookChanged = book != oldBook;
		if ( bookChanged ) {
			// The old book stops notifying this view before the model is replaced.
			oldBook.removeBookListener(this);
			setModel((Model) book);

			if ( scrollBar != null ) {
				scrollBar.beginUpdate();
				scrollBar.setBook(book);
				scrollBar.endUpdate();
			}
		}

		Sheet newSheet = book.getSheet(sheet);
		// if sheet does not exist get last sheet
		if ( newSheet == null ) {
			int num = book.getSheetCount() - 1;
			newSheet = book.getSheet(num);
		}

		if ( newSheet != oldSheet ) {
			clearSelection();

			this.sheet = newSheet;
			if ( bookChanged ) {
				// The listener and the book field change only together with the sheet. Both happen
				// before the layout is pointed at the new book.
				book.addBookListener(this);
				this.book = book;
			}

			layout.book = book;
			layout.palette = book.getPalette();
			layout.sheet = newSheet;

			resetViewInfo();

			// A new book, or a forced refresh, makes the book settings be read again from the
			// book.
			if ( bookChanged | noUnderlying ) {
				bookState = null;
				resetViewInfo();
			}
		}
		syncSheetState();
	}

	/**
	 * Adjusts column widths to the widest cell contents.
	 *
	 * @param firstRow
	 *            first row
	 * @param firstCol
	 *            first column
	 * @param lastRow
	 *            last row
	 * @param lastCol
	 *            last column
	 * @param reset
	 *            if set, the columns are set to the default width first
	 * @exception F1Exception
	 *                for any error
	 */
	void autoFitColumns(int firstRow, int firstCol, int lastRow, int lastCol, boolean reset) throws F1Exception {
		SheetOptions vi = getViewInfoLazy();

		if ( !(getSheet() instanceof SheetImpl) )
			return;

		SheetImpl ss = (SheetImpl) getSheet();

		boolean endPainting = false;

		// Auto-fit reuses a running paint session's painter. It opens and closes its own session
		// only when none is active, and does nothing if one cannot be opened.
		if ( painter == null ) {
			if ( !beginPaint(null, false) )
				return;

			endPainting = true;
		}
		try {
			BookImpl book = ss.book;

			Group group = book.group;
			book.setBatchMode(true);

			boolean rearrange = reset;
			SizeTable colWidths = layout.columnWidths;
			SizeTable colXs = layout.columnExtents;
			int pageZoom = vi.getZoom();
			int dpi = painter.getVerticalDpi();

			try {
				if ( rearrange )
					ss.colTable.setSize(firstCol, lastCol, ss.colTable.getDefaultSize(), true, false);

				int charWid = colWidths.charWidth;
				Bounds rect = null;
				CellFormat cl = null;
				ValueFormatter format = null;
				TextStyle style = null;
				RichTextBuffer itrtr = new RichTextBuffer();

				for (int col = firstCol; col <= lastCol; col++) {
					CellsIterator ri = new CellsIterator(ss, firstRow, col, lastRow, col);
					// a whole column also measures the column's own text
					boolean colFormat = firstRow == 0 && lastRow == 1073741823;
					if ( !colFormat && !ri.first() )
						continue;

					int maxWid = -1;
					while (true) {
						CellFormat cf = colFormat ? ss.defaultFormat : ((Cell) ri.cell).format;
						int actWid = colXs.getWidth(ri.col);
						// Columns of zero width and merged cells are never measured.
						if ( actWid > 0 && !cf.merged ) {
							if ( cf != cl ) {
								cl = cf;
								format = cf.formatter;
								style = !colFormat ? ri.cell.getTextStyle() : null;
								FontSpec font = cf.font;
								painter.setFont(font, pageZoom, dpi);
							}

							short rotation = cl.rotation;
							boolean simple;
							if ( colFormat ) {
								rotation = 0;
								itrtr.clear();
								String text = ss.getColText(col);
								if ( simple = text != null )
									itrtr.append(text);
							} else
								simple = format.format(group, ri.cell, itrtr);

							if ( simple ) {
								int wid = 0;
								int ch = 0;
								if ( !colFormat ) {
									// hidden zero values
									if ( ((CellValue) ri.cell).type == 1 && !vi.showZeroValues && ((CellValue) ri.cell).number == 0.0 )
										itrtr.clear();

									if ( rotation == 0 && style == null ) {
										for (int l = 0; l < itrtr.runCount; l++) {
											// Text runs preceded by plain characters add the text
											// width; each run then adds its item width. ch ends at
											// the last run's offset, and the rest of the text is
											// measured below.
											if ( itrtr.runs[l].offset > ch ) {
												wid += painter.getTextWidth(itrtr.chars, 0, itrtr.count);
											}
											wid += painter.getItemWidth(itrtr.runs[l].item);
											ch = itrtr.runs[l].offset;
										}
									}
								}

								if ( rotation == 0 && style == null ) {
									if ( itrtr.length() > ch ) {
										int stop = itrtr.indexOfBreak(ch);
										// Text with line breaks takes the width of its widest
										// line. Only the first line includes the run widths
										// measured above.
										if ( stop >= 0 ) {
											// widest line
											int width = 0;
											while (true) {
												int lineWid = wid + painter.getTextWidth(itrtr.chars, ch, (stop >= 0 ? stop : itrtr.length()) - ch);
												if ( lineWid > width ) {
													width = lineWid;
												}

												if ( stop < 0 ) {
													break;
												}

												wid = 0;
												ch = itrtr.skipBreak(stop);
												stop = itrtr.indexOfBreak(ch);
											}

											wid = width;
										} else {
											wid += painter.getTextWidth(itrtr.chars, ch, itrtr.length() - ch);
										}
									}
								} else {
									if ( rect == null )
										rect = new Bounds();

									rect.set(0, 0, 0, actWid - 1);
									int flags = 4096;
									if ( (colFormat || ((CellValue) ri.cell).type == 2)
											&& (cl.wrapText || itrtr.indexOfBreak(0) >= 0 || cl.horizontalAlign == 5) ) {
										flags |= 0x100;
									}

									int angle = rotation;
									// Same angle mapping as in autoFitRows: 91 stays, others are
									// clamped to -90..90, then shifted by 91 into the upper flag
									// bits.
									if ( angle != 91 ) {
										if ( angle < -90 ) {
											angle = -90;
										} else if ( angle > 90 ) {
											angle = 90;
										}
									}
									angle += 91;
									painter.measureText(itrtr, rect, flags | angle << 16, style);
									wid = rect.right;
								}

								int desiredX;
								if ( book.useTwipWidths ) {
									// twips
									desiredX = (wid + charWid) * 1440 / painter.getHorizontalDpi();
									if ( pageZoom != 100 )
										desiredX = (int) (desiredX * 100.0 / pageZoom + 0.5);
								} else {
									// 1/256 of a character width
									desiredX = wid * 256 / charWid + 256;
								}

								// This caps the width at 255 characters in 1/256 units. The same
								// cap also applies to twip widths.
								if ( desiredX > 65280 )
									desiredX = 65280;

								if ( maxWid == -1 || desiredX > maxWid ) {
									maxWid = desiredX;
								}
							}
						}

						// After the column text, the pass switches to the cells. If the column has
						// no cells, the loop ends with what the text gave.
						if ( colFormat ) {
							colFormat = false;
							if ( ri.first() )
								continue;
						} else if ( ri.next() )
							continue;

						// A column with nothing measurable keeps its width.
						if ( maxWid != -1 ) {
							rearrange = true;
							ss.colTable.setSize(col, col, maxWid, false, false);
						}
						break;
					}
				}
			} finally {
				// This runs in a finally block, so widths already set are announced and row layout
				// is reset even when measuring fails part way.
				if ( rearrange ) {
					// The change covers all rows and columns of this sheet.
					book.fireChange(64, 8, ss.getSheetNumber(), 0, 0, ss.getSheetNumber(), 1073741823, 32767);

					ss.resetRowLayout(0, 1073741823);
				}
			}
		} finally {
			if ( endPainting ) {
				endPaintSession();
			}
		}
	}

	public boolean autoFitColumnsOk(int firstRow, int firstCol, int lastRow, int lastCol, boolean reset) throws F1Exception {
		autoFitColumns(firstRow, firstCol, lastRow, lastCol, reset);
		return true;
	}

	public void onChange(int sheetIdx) {
		// The tab change selects the sheet first, then lets the base class handle the change.
		setSheet(book.getSheet(sheetIdx));

		super.onChange(sheetIdx);
	}

	public void setCursorCol(int col) {
		getViewInfoLazy().leftCol = col;
		// The layout scrolls only when it is configured and either the column differs or a column
		// scroll is still pending.
		if ( !useLayoutCache && (layout.getCursorColIndex() != col || isRowDirty()) ) {
			layout.colAxis.alignEnd = false;
			layout.colAxis.setStart(col);
			refreshAll();
		}
	}

	void applyLayout(boolean revert) {
		layout.apply(revert);
	}

	/**
	 * Adjusts row heights to the highest cell contents.
	 *
	 * @param firstRow
	 *            first row
	 * @param firstCol
	 *            first column
	 * @param lastRow
	 *            last row
	 * @param lastCol
	 *            last column
	 * @param keepMinimum
	 *            if set, rows do not get lower than the default row height
	 * @param marked
	 *            only rows whose marked state equals this value are measured
	 */
	public void autoFitRows(int firstRow, int firstCol, int lastRow, int lastCol, boolean keepMinimum, boolean marked) throws F1Exception {
		if ( !(getSheet() instanceof SheetImpl) )
			return;

		SheetImpl ss = (SheetImpl) getSheet();
		boolean endPainting = false;

		// Same rule as in autoFitColumns. A session opened here is closed in the finally block
		// below.
		if ( painter == null ) {
			if ( !beginPaint(null, false) ) {
				return;
			}
			endPainting = true;
		}

		SizeTable colWidths = layout.columnWidths;
		try {
			BookImpl book = ss.book;
			Bounds rect = null;
			int pageZoom = getViewInfoLazy().getZoom();
			boolean changed = false;
			short minHeight = ss.rowTable.getDefaultSize();
			int maxLineHeight = 0;
			int dpi = painter.getVerticalDpi();

			RowColInfo colInfo;
			for (int col = firstCol; col <= lastCol; col = colInfo.end + 1) {
				colInfo = ss.colTable.getEntry(col);
				FontSpec colFont = colInfo.format.resolveFont();
				painter.setFont(colFont, pageZoom, dpi);
				int lineHeight = painter.getLineHeight();
				if ( lineHeight > maxLineHeight )
					maxLineHeight = lineHeight;
			}

			// lowest row height in twips at 100 percent zoom
			int startHeight = (((maxLineHeight + 1) * 1440 + dpi / 2) / dpi * 100 + pageZoom / 2) / pageZoom;

			FontSpec lFont = null;
			CellFormat lFormat = null;
			ValueFormatter format = null;
			RichTextBuffer itrtr = new RichTextBuffer();
			int runStart = firstRow;
			int runHeight = -1;
			CellRange mc = null;
			// This is the last row that has stored cells, limited to lastRow. Rows beyond it
			// cannot hold cells, which lets the loop jump over whole table entries.
			int actRw = ((RowStore) ss).rowCount - 1;
			if ( actRw > lastRow )
				actRw = lastRow;

			int row = firstRow;
			for (; row <= lastRow; row++) {
				int height = 0;
				RowColInfo rowInfo = ss.rowTable.getEntry(row);
				CellRow cells = null;
				// Hidden rows get height 0. Rows whose marked state differs from the requested one
				// keep their current size.
				measure: {
					if ( !rowInfo.hidden ) {
						if ( marked == rowInfo.marked ) {
							// Rows beyond the stored row count have no cells. For such a row only
							// the row format's line height is measured.
							cells = row < ((RowStore) ss).rowCount ? ss.rows[row] : null;
							int col = cells == null ? -1 : cells.cellCount - 1;
							if ( col > lastCol )
								col = lastCol;

							CellFormat cellFormat = rowInfo.format;
							int width = colWidths.getDefaultWidth();
							Cell cell = null;
							// The first pass measures the row format with the default width and no
							// cell. Each further pass takes the next non-empty cell from right to
							// left, starting at lastCol, until firstCol is passed.
							nextCell: while (true) {
								if ( cellFormat != lFormat ) {
									lFormat = cellFormat;
									format = lFormat.formatter;
									FontSpec font = lFormat.font;
									if ( font != lFont ) {
										lFont = font;
										painter.setFont(font, pageZoom, dpi);
									}
								}

								// merged cells count only if they cover one row and start in this column
								if ( width > 0 && (!lFormat.merged
										|| (mc = ss.getMergedRange(row, col + 1)).getRowCount() == 1 && mc.firstCol == col + 1) ) {
									int cellHeight = painter.getLineHeight() + 1;
									if ( cell != null ) {
										TextStyle style = cell.getTextStyle();
										short rotation = lFormat.rotation;
										// Wrapping applies only to text cells (type 2) with
										// wrapping on, an embedded break, or horizontal alignment
										// 5.
										boolean wrap = ((CellValue) cell).type == 2
												&& (lFormat.wrapText || ((CellValue) cell).text.indexOfBreak(0) >= 0 || lFormat.horizontalAlign == 5);
										if ( (wrap || rotation != 0 || style != null) && format.format(book.group, cell, itrtr) ) {
											if ( rect == null )
												rect = new Bounds();

											rect.set(0, 0, width - 3, 0);
											// A merged cell is measured across the widths of all
											// columns in its merged range.
											if ( lFormat.merged ) {
												int mergedCol = mc.firstCol;
												while (true) {
													mergedCol++;
													if ( mergedCol > mc.lastCol )
														break;
													rect.right += colWidths.getWidth(mergedCol);
												}
											}

											if ( rect.right > 0 ) {
												int flags = 16384;
												if ( wrap )
													flags |= 0x100;

												if ( rotation != 0 ) {
													int angle = rotation;
													// Angles other than 91 are clamped to -90..90.
													// Adding 91 then maps them to 1..181, and the result
													// is packed above bit 16 of the flags.
													if ( angle != 91 ) {
														if ( angle < -90 ) {
															angle = -90;
														} else if ( angle > 90 ) {
															angle = 90;
														}
													}
													angle += 91;
													flags = flags | angle << 16;
												}

												painter.measureText(itrtr, rect, flags, style);
												if ( rect.bottom + 1 > cellHeight )
													cellHeight = rect.bottom + 1;
											}
										}
									}

									if ( cellHeight > height )
										height = cellHeight;
								}

								while (col >= firstCol) {
									if ( (cell = cells.cells[col--]) != null ) {
										cellFormat = cell.format;
										width = colWidths.getWidth(col + 1);
										continue nextCell;
									}
								}

								// Heights are capped before conversion. Even large text cannot
								// produce a row taller than this many pixels.
								if ( height > 28800 )
									height = 28800;

								// pixels to twips
								height = (height * 1440 + Obj.SCREEN_YPI / 2) / Obj.SCREEN_YPI;
								if ( pageZoom != 100 )
									height = (int) (height * 100.0 / pageZoom + 0.5);

								if ( height < startHeight )
									height = startHeight;

								if ( keepMinimum && height < minHeight )
									height = minHeight;

								break measure;
							}
						}
						height = !rowInfo.hidden ? rowInfo.size : 0;
					}
				}

				// Consecutive rows with the same new height are collected into one run and written
				// with a single setSize. A run starts only at a visible row whose height actually
				// changes.
				if ( runHeight != height ) {
					if ( runHeight != -1 ) {
						ss.rowTable.setSize(runStart, row - 1, runHeight, ss.rowTable.outlineMode && marked, marked);
						runHeight = -1;
					}

					if ( !rowInfo.hidden && height != ss.getRowHeight(row) ) {
						changed = true;
						runHeight = height;
						runStart = row;
					}

					// An empty row lets the loop jump ahead. It skips to the end of the row table
					// entry when the entry is unmarked, or past the stored rows; otherwise it
					// stops before the next row with cells.
					if ( cells == null ) {
						// skip empty rows of the same entry
						int end = rowInfo.end;
						if ( marked != rowInfo.marked ) {
							row = end;
						}

						for (; row < end; row++) {
							if ( row > actRw ) {
								row = end;
							} else {
								int next = row + 1;
								if ( (next < ((RowStore) ss).rowCount ? ss.rows[next] : null) != null )
									break;
							}
						}
					}
				} else if ( row > actRw ) {
					row = rowInfo.end;
				}
			}

			if ( runHeight != -1 ) {
				// After the loop, row is one past the last row examined, so the open run ends one
				// row earlier and never beyond lastRow.
				if ( --row > lastRow )
					row = lastRow;
				if ( marked ) {
					RowColInfo lastInfo = ss.rowTable.getEntry(row);
					// A marked fit does not extend the last run into an unmarked entry. It ends
					// before that entry starts.
					if ( !lastInfo.marked ) {
						row = lastInfo.start - 1;
					}
				}
				ss.rowTable.setSize(runStart, row, runHeight, ss.rowTable.outlineMode && marked, marked);
			}

			// Listeners hear about the change once, after all runs are written, and only when some
			// height really changed.
			if ( changed )
				book.fireChange(32, 4, ss.getSheetNumber(), 0, 0, ss.getSheetNumber(), 1073741823, 32767);
		} finally {
			if ( endPainting ) {
				endPaintSession();
			}
		}
	}

	void setSelectionBounds(int firstRow, int firstCol, int firstLo, int lastRow, int lastCol, int lastLo, int sheetWidth, int sheetHeight,
			boolean paint) {
		getViewInfoLazy().selection.setRange(firstRow, firstCol, firstLo, lastRow, lastCol, lastLo, sheetWidth, sheetHeight);

		if ( !paint ) {
			updateLayoutFlagOnly();
		}
	}

	public void selectRegion(String name, ParseContext type) throws F1Exception {
		RangeList list = getRegion(name, type);

		setSheet(list.sheet);
		getViewInfoLazy().selection.select(list);
	}

	/**
	 * Makes the given sheet the current one. The settings of the previous sheet are saved first.
	 */
	public void setSheet(Sheet sheet) {
		if ( this.sheet != sheet ) {
			if ( this.sheet != null ) {
				// The outgoing sheet's settings and scroll positions are saved before the view
				// settings are dropped.
				saveViewBounds();
				this.sheet = null;
			}
			resetViewInfo();

			this.sheet = sheet;
		}

		syncSheetState();
	}

	/** Sets the scroll ratio, stores it in the book settings and notifies the listeners. */
	public void setScrollRatio(int p) {
		super.setScrollRatio(p);
		getBookState().scrollRatio = getScrollRatio();
		notifyListenersChanged();
	}

	public void setRowSelected(int row, boolean selected) {
		getBookState().setSelected(row, selected);
	}

	/**
	 * Renames a sheet.
	 *
	 * @param rowIdx
	 *            sheet index
	 * @param val
	 *            new sheet name
	 */
	public void setRowText(int rowIdx, String val) throws F1Exception {
		book.getSheet(rowIdx).setName(val);
	}

	void selectCellRow(int row, int col) throws F1Exception {
		getViewInfoLazy().selection.selectCell(sheet, row, col);
	}

	public void setCursorRow(int row) {
		getViewInfoLazy().topRow = row;
		if ( !useLayoutCache && (layout.getCursorRowIndex() != row || isColDirty()) ) {
			layout.rowAxis.alignEnd = false;
			layout.rowAxis.setStart(row);
			refreshAll();
		}
	}

	public void showActiveCell() {
		ensureCellVisible(getAnchorRow(), getAnchorCol());
	}

	void updateLayoutFlagOnly() {
		ensureCellVisible(getAnchorRow(), getAnchorCol());
	}

	public void ensureCellVisible(int row, int col) {
		updateRowHeights();

		if ( beginPaint(null, true) ) {
			SheetPainter vl = getLayout();
			try {
				// A non-short-circuit OR is used so both axes are always adjusted.
				if ( vl.colAxis.ensureVisible(col) | vl.rowAxis.ensureVisible(row) )
					updateSelectionBounds();
			} finally {
				endPaintSession();
			}
		}
	}

	/**
	 * Starts a paint session. The outermost session attaches the canvas (or a new one if none is given) to the layout
	 * and, if requested, fits the rows that wait for it and prepares the layout.
	 * <p>
	 * Every successful call must be matched by {@link #endPaintSession()}.
	 *
	 * @return <b>false</b> if painting is not possible
	 */
	boolean beginPaint(Canvas c, boolean paging) {
		// The depth is raised first. Every path that returns false without calling endPaintSession
		// lowers it again, so a failed call leaves the depth unchanged.
		paintDepth++;

		SheetPainter vl;
		if ( isAttached() && (vl = getLayout()) != null ) {
			// Only the outermost session attaches a canvas. Nested sessions reuse the painter that
			// is already attached, even if a different canvas is passed.
			if ( paintDepth == 1 ) {
				if ( c == null ) {
					c = getFontMetrics();
					if ( c == null ) {
						paintDepth--;
						return false;
					}

					// A canvas obtained here is released by endPaintSession, or right below if
					// attaching it fails.
					ownsPainter = true;
				}
				try {
					vl.attachCanvas(c);
				} catch (Throwable ignore) {
					if ( ownsPainter ) {
						endPaint(c);
						ownsPainter = false;
					}
					paintDepth--;
					return false;
				}

				painter = c;

				if ( paging ) {
					try {
						beginPaintSession();

						if ( getSheet() instanceof SheetImpl ) {
							SheetImpl ss = (SheetImpl) getSheet();
							if ( ss.autoFitFirstRow <= ss.autoFitLastRow ) {
								try {
									// Rows waiting for auto-fit are fitted before painting. A
									// failure leaves the range pending, so the next session tries
									// again.
									autoFitRows(ss.autoFitFirstRow, 0, ss.autoFitLastRow, 32767, true, true);
									ss.clearAutoFitRange();
								} catch (Throwable ignore) {
									// painting goes on without the fitted rows
								}
							}
						}
						getLayout().finish();
					} catch (Throwable ex) {
						// On failure the session is closed here, which also lowers the depth. The
						// caller therefore must not call endPaintSession when false is returned.
						endPaintSession();
						return false;
					}
				}
			}

			return true;
		}

		paintDepth--;
		return false;
	}

	public void adjustLayoutDefault() {
		adjustLayout(false);
	}

	/** Finds the cell at a point given in twips; header areas give -1. */
	public void scrollToPoint(int tx, int ty, ScrollBarState state) {
		if ( beginPaint(null, true) ) {
			try {
				// Twips are converted to pixels rounded to nearest, since 720 is half of 1440. For
				// example, 1440 twips at 96 dpi gives 96.
				int x = (tx * layout.dpiX + 720) / 1440;

				int y = (ty * layout.dpiY + 720) / 1440;

				layout.hitTest(x, y, state, true, true);

				// Points on or before a header edge report -1 for that axis.
				if ( x <= layout.colAxis.headerSize )
					state.setCol(-1);
				if ( y <= layout.rowAxis.headerSize )
					state.setRow(-1);
			} finally {
				endPaintSession();
			}
		}
	}

	/**
	 * Applies the pending changes, updates the toolbar state on activation changes, the scroll bars and tabs, and
	 * repaints what is invalid.
	 */
	public void update() {
		if ( !updating ) {
			// The flag stops re-entry. It also makes onScroll ignore scroll bar events raised
			// while the bars are being set.
			updating = true;

			try {
				super.update();

				ViewState vs = (ViewState) getController();

				// Pending changes are applied before painting so the layout matches the model.
				applyPendingUpdates();

				boolean active = isModal();

				// The toolbar and handler state are updated only when the modal state flips, not
				// on every update.
				if ( wasActive != active ) {
					wasActive = active;

					if ( active ) {
						Handler hndlr;

						if ( vs != null && (hndlr = vs.handler) != null ) {
							BaseController lastC = hndlr.getSource();
							// When the previously active controller belongs to a shared context,
							// its handler becomes the active one. Otherwise the current handler's
							// saved state, or else its current state, is applied again.
							if ( lastC != null && lastC != this && lastC.getController() != null
									&& ((ViewState) lastC.getController()).getContext().isShared() ) {
								vs.activeHandler = ((ViewState) lastC.getController()).handler;
							} else if ( vs.activeHandler != null ) {
								vs.applyState(hndlr.hasSavedState() && vs.handler.savedState != null ? hndlr.savedState : hndlr.getState());
							}
						}
					} else if ( vs != null && vs.activeHandler != vs.handler )
						vs.activeHandler = null;

					activeChanged = true;

					if ( vs != null )
						vs.notifyUpdate();
				}

				if ( needsBind ) {
					notifyListenersReady();
					needsBind = false;
				}

				updatePaletteState();

				if ( scrollBar != null )
					scrollBar.refresh();

				if ( vs != null )
					vs.getActiveHandler();

				if ( beginPaint(null, true) ) {
					try {
						if ( firstPaint ) {
							notifyListenersReset();
							if ( vs != null ) {
								vs.requestRefresh();
							}

							firstPaint = false;
						}

						updateScrollBars();

						flushIfDirty();

						GRObject.updateObjs();
					} finally {
						endPaintSession();
					}
				}

				// They are applied a second time because painting and listener callbacks above can
				// post new changes through applyUpdate.
				applyPendingUpdates();

				refreshView();
				notifyListenersStop();
				syncSheetState();
			} finally {
				updating = false;
			}

			// This runs after the updating flag is cleared, so work it triggers can start a new
			// update.
			if ( getBook() instanceof BookImpl ) {
				BookImpl book = (BookImpl) getBook();
				book.getSession().checkInvokeLater(book);
			}
		}
	}

	/** Updates the scroll bars from the layout if the view is showing. */
	void updateScrollBars() {
		if ( !isShowing() )
			return;

		SheetPainter vl = getLayout();
		if ( vl == null )
			return;

		vl.rowAxis.commit();
		vl.colAxis.commit();
		needsLayoutUpdate = false;

		// The page size counts only non-split entries. A partly visible last entry is left out.
		int rowPage = vl.rowAxis.entryCount - vl.rowAxis.splitCount;
		// a partly visible last row does not count
		if ( rowPage > 0 && vl.rowAxis.entries[vl.rowAxis.entryCount - 1].end > vl.rowAxis.limit )
			rowPage--;

		vScrollBar.setValues(getCursorRow(), rowPage, getScrollRow(), getCursorRowRaw() + 1);

		int colPage = vl.colAxis.entryCount - vl.colAxis.splitCount;
		// a partly visible last column does not count
		if ( colPage > 0 && vl.colAxis.entries[vl.colAxis.entryCount - 1].end > vl.colAxis.limit )
			colPage--;

		hScrollBar.setValues(getCursorCol(), colPage, getScrollCol(), getScrollColEnd() + 1);
	}

	/**
	 * Repaints the parts of the selection that changed since the last paint.
	 */
	void flushPaint() {
		if ( beginPaint(null, true) ) {
			try {
				RectSet invalidBox = invalidRegion;

				// old selection xor new selection
				invalidBox.copyFrom(selectionRegion);

				updateSelection();

				invalidBox.xor(selectionRegion);

				if ( !invalidBox.isEmpty() ) {
					if ( isModal() ) {
						painter.repaintRegion(invalidBox, layout.visibleArea);
					} else
						invalidate(invalidBox);
				}

				clearRedraw();
			} finally {
				endPaintSession();
			}
		}
	}

	/** Updates {@link #paletteChanged} from the sheet's highlight mode and repaints when it changes. */
	void updatePaletteState() {
		boolean oldMode = paletteChanged;

		paletteChanged = false;
		SheetOptions vi = getViewInfoLazy();

		// Highlight mode 2 highlights only while the view is modal. Any other non-zero mode always
		// highlights.
		if ( vi.highlightMode == 2 )
			paletteChanged = isModal();
		else
			paletteChanged = vi.highlightMode != 0;

		if ( oldMode != paletteChanged ) {
			needsRedraw = true;

			requestUpdate();
		}
	}

	void clearRedraw() {
		needsRedraw = false;
	}

	public short hasFlag(Sheet curSheet, int sheetVersion, int header, short fontMetric, TextBuffer cellData, TextBuffer flagText) {
		return fontMetric;
	}
}
