package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.grid.mvc.BaseController;
import com.grid.mvc.InputHandler;
import com.grid.mvc.Model;
import com.grid.mvc.ScrollableRowView;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.RectRegion;
import com.elrevia.paint.TextPainter;
import com.elrevia.paint.TextStyle;
import com.quavivan.ui.Control;
import com.quavivan.ui.ScrollBar;
import com.quavivan.ui.TextComponent2;
import com.elrevia.util.FormatSample;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.ParseConstants;
import com.elrevia.util.FormatInfo;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.CellStyle;

/**
 * Visual representation of a {@link Book}. The view shows one sheet at a time and keeps its layout, scroll bars,
 * sheet tabs and selection painting in sync with the model.
 * <p>
 * Change notifications are collected by {@link #refreshArea(int, int, int, int, int, int, int, int) refreshArea()}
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
	 * Change flags collected by {@link #refreshArea(int, int, int, int, int, int, int, int) refreshArea()} until the next
	 * {@link #update()}.
	 */
	private int						pendingChanges;
	/**
	 * Detail flags collected by {@link #refreshArea(int, int, int, int, int, int, int, int) refreshArea()} until the next
	 * {@link #update()}.
	 */
	private int						pendingDetails;
	/**
	 * Collected sheet, row and column ranges of the pending changes.
	 */
	private int						dirtyMinA, dirtyMinB, dirtyMinC, dirtyMaxA, dirtyMaxB, dirtyMaxC;

	private Bounds2				bounds;
	/**
	 * Set while {@link #update()} runs.
	 */
	boolean							updating;
	/**
	 * Set while the layout part of {@link #refreshArea(int, int, int, int, int, int, int, int) refreshArea()} runs.
	 */
	public boolean					updatingLayout;
	/**
	 * Set while moved objects are being processed in {@link #refreshArea(int, int, int, int, int, int, int, int) refreshArea()}.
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
	transient RectRegion				invalidRegion, paintRegion, selectionRegion;
	transient Bounds				rowBand, colBand;
	transient Bounds[]				bands;
	transient InputLinePanel				scrollBar;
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

			setRepaint(true);

			bookState = null;
			resetViewInfo();

			if ( book.getSheetCount() > 0 )
				getBookState();

			book.addBookListener(this);
			modCount = book.getModifiedCount();
		} finally {
			if ( locked ) {
				book.releaseLock();
			}
		}
	}

	/**
	 * Passes an action of the given control to the object of the fragment that holds it.
	 *
	 * @param src
	 *            event emitting source
	 */
	public void controlChanged(Control src) {
		try {
			ControlBinding sel = getLayout().findOverlayAt(src);
			if ( sel == null )
				return;
			sel.object.applyControl(sel);
		} catch (F1Exception ex) {
			showException(ex);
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
		bounds = new Bounds2();

		bands = new Bounds[4];
		for (int i = 0; i < 4; i++)
			bands[i] = new Bounds();

		selectionRegion = new RectRegion();
		invalidRegion = new RectRegion();
		paintRegion = new RectRegion();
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
		int b = count == 0 ? axis.maxIndex : start + count - 1;
		axis.setViewLimit(b);
		axis.setTarget(start);

		axis.layout();
		// False means the axis could not show all requested entries at the current zoom.
		if ( count != 0 && axis.lastRowIndex < b )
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
			BorderSet bset = vi.borders;

			// Markers and the back color apply only to a single range. The back color also needs
			// dragging enabled and an unprotected sheet.
			computeSelectionRegion(bset, selectionRegion, bset.size() == 1,
					bset.size() == 1 && vi.isAllowMoveRange() && !sheet.isEnableProtection(), true);
		}
	}

	public void checkForInterrupt() throws InterruptedException {
		((BookImpl) book).getGroup().checkInterrupt();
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
					layout.colAxis.layoutDirty = true;

				if ( (pendingDetails & 4) != 0 )
					layout.rowAxis.layoutDirty = true;

				invalidateView();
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
				vl.invalidateDirty(this, mySheet, true, true);

				if ( vl.rowAxis.hiddenCount != 0 )
					vl.invalidateDirty(this, mySheet, false, true);

				if ( vl.colAxis.hiddenCount != 0 )
					vl.invalidateDirty(this, mySheet, true, false);

				if ( vl.rowAxis.hiddenCount != 0 && vl.colAxis.hiddenCount != 0 )
					vl.invalidateDirty(this, mySheet, false, false);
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
				if ( x <= vl.colAxis.lastIndex ) {
					scrollByStep(false, 1, 0, true);
				} else if ( x >= vl.clipRect.right ) {
					scrollByStep(false, 0, 0, true);
				}
			}

			if ( handler.canScrollVertically() ) {
				if ( y <= vl.rowAxis.lastIndex ) {
					scrollByStep(true, 1, 0, true);
					return;
				}
				if ( y >= vl.clipRect.bottom ) {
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

	/**
	 * The view's palette is the book's (the adapter draws with it).
	 */
	public GridMetrics createLayout() {
		return getPalette();
	}

	public TextPainter getDisplay() {
		return getAdapter().createTextLayout();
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

		// In-cell editing must be allowed and the sheet unprotected. Ending a running edit must also
		// succeed before a cell can be edited.
		if ( vi.isAllowInCellEditing() && vi.editable && !getSheet().isEnableProtection()
				&& ((ViewState) getController()).finishEdit(true, false) )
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

		vl.attachSheet(getSheet(), getBookState(), getViewInfoLazy(), this, getAdapter(), outlineOn, mediumLines);

		if ( layout.palette != null )
			vl.palette = layout.palette;

		vl.printing = printing;
		vl.zoomPercent = zoom;
		vl.invalidateAxes();
		vl.bindPainter(painter);
		vl.clipRect.right = vl.colAxis.viewLimit = width;
		vl.clipRect.bottom = vl.rowAxis.viewLimit = height;
		vl.rowAxis.startOffset = marginTop;
		vl.rowAxis.viewLimit -= marginBottom;
		vl.colAxis.startOffset = marginLeft;
		vl.colAxis.viewLimit -= marginRight;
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

			if ( vl.zoomPercent <= 10 || ok )
				break;

			vl.zoomPercent--;
			vl.recalcMetrics();
		}

		vl.applyPendingAxes();

		// The arrays return the number actually painted, which can be less than requested.
		rowsVisible[0] = vl.rowAxis.lastRowIndex - vl.rowAxis.firstRowIndex + 1;
		colsVisible[0] = vl.colAxis.lastRowIndex - vl.colAxis.firstRowIndex + 1;

		Bounds oldRect = new Bounds(0, 0, vl.colAxis.viewLimit + 1, vl.rowAxis.viewLimit + 1);
		int finalX = x;
		int finalY = y;
		if ( horzCenter ) {
			// Centering splits the free space evenly. For example, a width of 1000 and content of
			// 801 moves the origin right by 99.
			finalX += (vl.clipRect.right - oldRect.right) / 2;
		}
		if ( vertCenter ) {
			finalY += (vl.clipRect.bottom - oldRect.bottom) / 2;
		}

		painter.setOrigin(finalX, finalY);

		vl.paintCells(vl.clipRect.left, vl.clipRect.top, vl.clipRect.getWidth(), vl.clipRect.getHeight());

		if ( hasFrame ) {
			int relX = vl.cellGapX, deltaY = vl.cellGapY;
			// The four bars of the frame are centered on the content edges, each using the marker
			// thickness.
			painter.fillRect(oldRect.left - relX / 2, oldRect.top - deltaY / 2, oldRect.right - oldRect.left + relX, deltaY);
			painter.fillRect(oldRect.left - relX / 2, oldRect.bottom - deltaY / 2, oldRect.right - oldRect.left + relX, deltaY);
			painter.fillRect(oldRect.left - relX / 2, oldRect.top - deltaY / 2, relX, oldRect.bottom - oldRect.top + deltaY);
			painter.fillRect(oldRect.right - relX / 2, oldRect.top - deltaY / 2, relX, oldRect.bottom - oldRect.top + deltaY);
		}

		vl.detachPainter();
	}

	/**
	 * Ends a paint session started by {@link #beginPaint(Canvas, boolean)}. The outermost session releases the layout
	 * and, if this view obtained it, the painter.
	 */
	void endPaintSession() {
		// Layout and painter are released only when the outermost session ends. Calls without a
		// matching successful beginPaint would drive the depth below zero.
		if ( --paintDepth == 0 ) {
			getLayout().detachPainter();
			if ( ownsPainter ) {
				releaseDC(painter);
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
			if ( !bookState.endUpdate(sheetNum) )
				bookState.selectOnlySheet(sheetNum);

			bookState.activeSheet = sheetNum;
			bookState.resizeSelection(book.getSheetCount());
		}
	}

	private void clampSheet() {
		if ( book != null && book.getSheetCount() > 0 ) {
			// Without a current sheet, the book's stored current sheet is used. Either index is
			// limited to the last sheet.
			int num = sheet != null ? sheet.getSheetNumber() : book.getBookViewInfo().activeSheet;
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
		return getViewInfoLazy().borders.primaryCol();
	}

	/**
	 * Retrieves the row of the active cell.
	 */
	public int getAnchorRow() {
		return getViewInfoLazy().borders.primaryRow();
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
			setSheet(book.getSheet(bookState.getActiveSheet()));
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
			return getLayout().colAxis.getFirstVisible();
		} else
			return 0;
	}

	int getScrollRow() {
		if ( getLayout() != null ) {
			return getLayout().rowAxis.getFirstVisible();
		} else
			return 0;
	}

	int getScrollColEnd() {
		if ( getLayout() != null ) {
			return getLayout().colAxis.getLastCount();
		} else
			return 0;
	}

	int getCursorRowRaw() {
		return cursorRow;
	}

	public int getCursorCol() {
		if ( !useLayoutCache )
			return layout.getColPixelSize();
		return getViewInfoLazy().leftCol;
	}

	InputHandler getEventHandler() {
		BaseController vs = getController();
		return vs != null ? vs.getCurrentHandler() : null;
	}

	/** The number of selected sheets. */
	int getSheetLastRow() {
		return getBookState().countSelectedSheets();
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
			if ( layout.zoomPercent != 0 && layout.zoomPercent != srcViewInfo.zoom && srcSheet instanceof SheetImpl ) {
				((SheetImpl) srcSheet).refreshRows(0, 1073741823, false, true);
			}

			layout.attachSheet(srcSheet, getBookState(), getViewInfoLazy(), this, getAdapter(), false, false);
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

			invalidateView();
		}
		return null;
	}

	public GridMetrics getPalette() {
		return book.getPalette();
	}

	public RangeList getRegion(String name, FormatInfo type) throws F1Exception {
		return book.getRegion(name, sheet.getSheetNumber(), getAnchorRow(), getAnchorCol(), type);
	}

	void computeSelectionRegion(BorderSet bset, RectRegion result, boolean hasMarkers, boolean useBackColor, boolean isMouseHover) {
		Bounds rect = tempRect;
		int dL = 1;
		int dT = 1;
		int dR = -1;
		int dB = -1;
		SheetPainter vl = getLayout();
		AxisLayout rowAxis = vl.rowAxis, colAxis = vl.colAxis;
		RectRegion boxes = paintRegion;
		boxes.clear();

		int firstRow = bset.primary.getRow();
		int lastRow = firstRow;
		int firstCol = bset.primary.getCol();
		int lastCol = firstCol;

		Sheet srcSheet = getSheet();
		if ( srcSheet instanceof SheetImpl ) {
			CellRange mergedCell = ((SheetImpl) srcSheet).findMergedRange(firstRow, firstCol);
			if ( mergedCell != null ) {
				firstRow = mergedCell.firstCol;
				firstCol = mergedCell.firstRow;
				lastRow = mergedCell.lastCol;
				lastCol = mergedCell.lastRow;
			}
		}

		boolean moved = vl.hitTestRange(firstRow, firstCol, lastRow, lastCol, cachedRect, true, true);

		for (int i = 0; i < bset.size(); i++) {
			CellRange subRange = bset.endUpdate(i);
			if ( !vl.hitTestRange(subRange.firstCol, subRange.firstRow, subRange.lastCol, subRange.lastRow, rect, true, true) )
				continue;

			Bounds base = new Bounds(colAxis.startOffset, rowAxis.startOffset, colAxis.viewLimit, rowAxis.viewLimit);
			if ( !subRange.isFullRows() )
				base.left = colAxis.lastIndex + 1;

			if ( !subRange.isFullColumns() )
				base.top = rowAxis.lastIndex + 1;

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
				if ( top > 0 && top <= rowAxis.lastIndex && rowAxis.lastIndex != 0 )
					top = rowAxis.lastIndex + 1;

				int left = rect.left - 3;
				if ( left > 0 && left <= colAxis.lastIndex && colAxis.lastIndex != 0 )
					left = colAxis.lastIndex + 1;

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
					boxes.add(left, 0, rect.right + 3, rowAxis.lastIndex);

				if ( rect.left <= 0 )
					boxes.add(0, top, colAxis.lastIndex, rect.bottom + 3);
			} else {
				boxes.set(rect);
			}

			boxes.intersect(base);
			result.add(boxes);
		}

		// The header flags: corner box, column headers and row headers selected.
		if ( bset.isCellsChanged() && vl.getCellBounds(rect) )
			result.add(rect.left, rect.top, rect.right, rect.bottom);

		if ( bset.isColsChanged() && vl.getVisibleRect(rect) )
			result.add(rect.left, rect.top, rect.right, rect.bottom);

		if ( bset.isRowsChanged() && vl.getRowHeaderBounds(rect) )
			result.add(rect.left, rect.top, rect.right, rect.bottom);

		// The active cell, inset by the collected offsets, is XOR-ed out so it shows as a hole in
		// the selection (of cells: with only objects selected there is none).
		if ( moved && isMouseHover && bset.size() != 0 ) {
			cachedRect.left += dL;
			cachedRect.right += dR;
			cachedRect.top += dT;
			cachedRect.bottom += dB;

			result.xor(cachedRect);
		}

		for (ControlBinding handle = vl.overlays; handle != null; handle = handle.next)
			handle.addInvalidRegion(result);

		for (ObjectRenderer pt = bset.firstNode; pt != null; pt = pt.link) {
			ControlBinding frag = vl.findOverlayFor(pt.object);
			if ( frag == null )
				continue;

			frag.addInvalidRegion(result);
			pt.drawInto(this, boxes);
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
	 * Locks the book for a model call. The lock is the book group's, which the holding thread may
	 * take again while it holds it.
	 */
	public void acquireLock() {
		lockModel();
	}

	public void releaseLock() {
		unlockModel();
	}

	/**
	 * The controller of this view.
	 */
	public ViewState getState() {
		return (ViewState) getController();
	}

	/**
	 * Where the pointer last was, for the pop-up menu: 1003 with drawing objects selected, 1000 over
	 * the cells, 1001 over the column headers, 1002 over the row headers, 0 anywhere else.
	 */
	public int getPopupArea() {
		if (getSelectionModel().countObjects() > 0)
			return 1003;
		SheetPainter vl = getLayout();
		int x = getAdapter().getMouseX(), y = getAdapter().getMouseY();
		if (vl.getVisibleRect(tempRect) && tempRect.contains(x, y))
			return 1001;
		if (vl.getRowHeaderBounds(tempRect) && tempRect.contains(x, y))
			return 1002;
		tempRect.set(vl.colAxis.lastIndex, vl.rowAxis.lastIndex, vl.colAxis.lastRowStart, vl.rowAxis.lastRowStart);
		if (tempRect.contains(x, y))
			return 1000;
		return 0;
	}

	/**
	 * The palette this view offers the book (BookImpl.getPalette asks its listeners for one).
	 */
	public GridMetrics getPainter() {
		return createPalette();
	}

	public void setRedrawEnabled(boolean enabled) {
		setRepaint(enabled);
	}

	public void showMessage(String message) {
		showError(message);
	}

	public void repaint() {
		invalidateSheet();
	}

	/**
	 * Makes row, col the active cell and extends the active range from it to extendRow, extendCol.
	 * Without clearSelection the new range is added to the selection.
	 */
	public boolean moveSelection(int row, int col, int extendRow, int extendCol, boolean clearSelection) throws F1Exception {
		ViewState vs = getState();
		if ( vs == null )
			return false;
		if ( clearSelection )
			vs.selectCell(row, col, false, true);
		else
			getSelectionModel().addArea(row, col, row, col);
		vs.selectCell(extendRow, extendCol, true, true);
		return true;
	}

	public BorderSet getSelectionModel() {
		return getViewInfoLazy().borders;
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
			(viewInfo = getSheet().getViewInfo()).changeTracker = this;
		}

		return viewInfo;
	}

	protected short getScrollMode() {
		return getBookState().getTabs();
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
	/**
	 * A hidden sheet's tab is shown disabled.
	 */
	public boolean isRowEnabled(int rowIdx) {
		return book.getSheet(rowIdx).getHiddenState() == 0;
	}

	boolean isAttached() {
		return sheet != null;
	}

	public boolean getRowText(int rowIdx, TextBuffer text) {
		Sheet s = book.getSheet(rowIdx);
		boolean enabled = s.getHiddenState() == 0;
		// The tab bar hands in the same buffer for every tab.
		text.clear();
		text.append(enabled ? s.getName() : "");
		return enabled;
	}

	/**
	 * The end of the text selection in the field that edits the cell (BookModel's text selection);
	 * 0 when no cell is being edited.
	 */
	int getSelectionFirstRow() throws F1Exception {
		TextComponent2 field = getEditField();
		return field != null ? field.getSelectionEnd() : 0;
	}

	/**
	 * The start of the text selection in the field that edits the cell; 0 when no cell is being
	 * edited.
	 */
	int getSelectionLastRow() throws F1Exception {
		TextComponent2 field = getEditField();
		return field != null ? field.getSelectionStart() : 0;
	}

	/**
	 * Selects the characters from start to end in the field that edits the cell, if a cell is
	 * being edited.
	 */
	public void setEditSelection(int start, int end) {
		TextComponent2 field = getEditField();
		if (field != null)
			field.select(start, end);
	}

	private TextComponent2 getEditField() {
		ViewState vs = getState();
		return vs != null && vs.isEditing() ? vs.getFocusedField() : null;
	}

	public int getCursorRow() {
		if ( !useLayoutCache )
			return layout.getRowPixelSize();
		return getViewInfoLazy().topRow;
	}

	//
	// update
	//

	public void refreshAll() {
		invalidateSheet();

		markLayoutDirty(true);

		redrawSelection();

		invalidateView();

		invalidateRows();

		layout.invalidateAxes();

		invalidateBounds(bounds);
	}

	public void fireViewChanged() {
		if ( controller != null )
			((ViewState) controller).viewChanged();
	}

	public void updateObject(GRObject pv, boolean changeSize, boolean changePos) {
		if ( pv.sheet == this.sheet ) {
			// A selected object that moved redraws the selection.
			if ( changePos && viewInfo != null && viewInfo.borders.hasObject(pv) )
				viewInfo.borders.notifyChanged();

			SheetPainter vl = getLayoutIfShowing();
			if ( vl != null && pv.lockOwner != ((ViewState) getController()).getLayout() ) {
				if ( changeSize )
					vl.resetFragments();

				if ( changePos | changeSize )
					invalidateSheet();

				ObjectAnchor p = pv.m_pos;
				vl.mapSpanToRect(p, selectionRect);

				pv.computeHandleBounds(vl, selectionRect, selectionRect);

				invalidateDirty(selectionRect);
			}
		}
	}

	public void updateSheet(Sheet srcSheet, boolean fullChange, boolean posChange) {
		if ( sheet == srcSheet ) {
			if ( posChange && viewInfo != null )
				viewInfo.borders.clearObjects();

			SheetPainter vl = getLayout();
			if ( vl != null ) {
				if ( fullChange )
					vl.resetFragments();

				for (ControlBinding frag = vl.overlays; frag != null; frag = frag.next)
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
			if ( vl.rowAxis.updateRange(firstRow, lastRow, mainSheet) ) {
				int curY = vl.rowAxis.rangeStart;
				int curYe = vl.rowAxis.rangeEnd;

				curY -= 3;
				// The band is widened by 3 pixels each way and kept between the header and the
				// axis limit.
				if ( curY < vl.rowAxis.headerEnd + 1 )
					curY = vl.rowAxis.headerEnd + 1;

				curYe += 3;
				if ( curYe > vl.rowAxis.viewLimit )
					curYe = vl.rowAxis.viewLimit;

				int curX = includeHeader ? 0 : vl.colAxis.headerEnd + 1;

				invalidateRect(curX, curY, vl.colAxis.viewLimit + 2 - curX, curYe - curY);
			}

			// This loop runs at most twice: once for the main pane, and once more when rows are
			// split.
			if ( !mainSheet || vl.rowAxis.hiddenCount == 0 )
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
			invalidateRect(anchor[0] - 13, anchor[1] - 13, anchor[0] + 13, anchor[1] + 13);
		}

		scheduleUpdate();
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
			layout.rowAxis.layoutDirty = layout.colAxis.layoutDirty = true;
		}

		scheduleUpdate();
	}

	public void invalidateSheet() {
		fireViewChanged();
		needsRedraw = true;
		scheduleUpdate();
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
			return !bookState.isEmpty();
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
				return isViewActive();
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
				return isViewActive();
			default:
				return false;
		}
	}

	public boolean isSheetSelected(int sheet) {
		return getBookState().endUpdate(sheet);
	}

	public void checkLayout() {
		// The input line is laid out with the bars, so showing or hiding it lays them out again.
		if ( (scrollBar != null) != getBookState().isShowEditBar() )
			layoutScrollbars();
		super.checkLayout();
	}

	public void layoutScrollbars() {
		super.layoutScrollbars();
		super.getContentBounds(bounds);

		ViewState vs = (ViewState) getController();
		WorkbookSheets book = getBookState();
		// Tabs are shown only with a controller and a non-empty client area.
		boolean tabVisible = vs != null && bounds.width > 0 && bounds.height > 0 && book.isShowEditBar();

		if ( tabVisible ) {
			if ( scrollBar == null )
				addItem(scrollBar = new InputLinePanel(vs), false);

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
				vs.setEditField(null);
				removeItem(scrollBar, false);
				scrollBar = null;
			}
		}

		if ( getLayout() != null )
			getLayout().setViewBounds(bounds);
	}

	public void refreshCell(int col, int row) {
		// The col and row values travel as the id and detail flags. The range arguments equal the
		// reset values of the dirty range, so the collected range is never widened by this call.
		refreshArea(col, row, 32768, 1073741824, 32768, -2, -2, -2);
	}

	/**
	 * Informs the view of changes. The flags and ranges are collected and applied in {@link #update()}.
	 *
	 * @param id
	 *            change flags
	 * @param eventId
	 *            detail flags
	 */
	public void refreshArea(int id, int eventId, int minSheet, int minRow, int minCol, int maxSheet, int maxRow, int maxCol) {
		// A linked view showing the same sheet is kept in step only for plain notifications (no
		// detail flags). With id 8 it copies the sheet settings, with id 2 the book settings, then
		// passes the same id on through moveCursor.
		if ( linkedView != null && sheet == linkedView.sheet && eventId == 0 ) {
			if ( id == 8 && sheet == linkedView.sheet ) {
				linkedView.getViewInfoLazy().copyFrom(getViewInfoLazy());
				linkedView.refreshCell(id, 0);
			} else if ( id == 2 && getBook() == linkedView.getBook() ) {
				linkedView.getBookState().copyFrom(getBookState());
				linkedView.refreshCell(id, 0);
			}
		}

		if ( (id & 0x100) != 0 ) {
			// Guards against re-entry. Relocating objects and invalidating the sheet can lead back
			// into applyUpdate, and the moved objects must be processed only once per outer call.
			if ( !flushing ) {
				flushing = true;
				// objects moved; a layout not laid out yet (not showing, or waiting for its
				// configuration) places them when it is
				SheetPainter vl = getLayoutIfShowing();
				if ( vl != null ) {
					vl.rebuildOverlays();
				}

				if ( viewInfo != null ) {
					if ( viewInfo.borders.countObjects() > 0 )
						viewInfo.borders.notifyChanged();
				}
				invalidateSheet();
				notifyListenersReset();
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
						setBookAndSheet(book, true, book.getBookViewInfo().activeSheet, true);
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

			scheduleUpdate();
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
		return needsRedraw || layout.colAxis.isLayoutPending();
	}

	/**
	 * Returns true if the view needs a full repaint or the layout is dirty.
	 */
	boolean isLayoutDirty() {
		return needsRedraw || layout.isLayoutDirty();
	}

	boolean isColDirty() {
		return needsRedraw || layout.rowAxis.isLayoutPending();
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

	public void removeObject(GRObject obj) {
		if (viewInfo != null && viewInfo.borders.hasObject(obj))
			viewInfo.borders.removeObject(obj);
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

	/**
	 * A paging paint session fits the rows waiting for auto-fit, so row heights are current
	 * before they are measured.
	 */
	void updateRowHeights() {
		if ( beginPaint(null, true) )
			endPaintSession();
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

	/** Tells the listeners that the book starts recalculating. */
	public void fireStartRecalc() {
		for (int i = 0; i < listenerCount; i++) {
			listeners[i].onStartRecalc();
		}
	}

	/** Tells the listeners that the recalculation ended; calcOK is false when it was interrupted. */
	public void fireEndRecalc(boolean calcOK) {
		for (int i = 0; i < listenerCount; i++) {
			listeners[i].onEndRecalc(calcOK);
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
			ObjectAnchor layout = new ObjectAnchor();

			layout.setFromPoints(x1, y1, x2, y2);

			rc = this.layout.mapSpanToRect(layout, range);

			// convert pixels to twips
			range.left = range.left * 1440 / this.layout.pixelWidth;
			range.right = range.right * 1440 / this.layout.pixelWidth;
			range.top = range.top * 1440 / this.layout.pixelHeight;
			range.bottom = range.bottom * 1440 / this.layout.pixelHeight;

			return rc;
		} finally {
			endPaintSession();
		}
	}

	// ***************************************************

	public void notifyObjectAdded(GRObject pv) {
	}

	void clearSelection() {
		layout.invalidateAxes();
		if ( viewInfo != null ) {
			viewInfo.borders.clearObjects();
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

				if ( selectionRect.intersect(vl.clipRect) ) {
					canvas.setClip(selectionRect);
					try {
						vl.paintCells(x1, y1, width, height);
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

	public void paintChild(Canvas c, Control pv) {
		if ( beginPaint(c, false) ) {
			try {
				SheetPainter vl = getLayout();

				ControlBinding handle = vl.findOverlayAt(pv);
				if ( handle != null ) {
					int x = handle.getWidth(), y = handle.getHeight();
					Bounds visible = handle.object.boundsAt(c, x, y);

					if ( visible != null )
						c.translate(-visible.left, -visible.top);

					int saveZoom = c.getZoom();
					c.setZoom(viewInfo.getZoom());

					handle.object.drawShape(vl, handle, x, y, handle.getSavedBounds());

					c.setZoom(saveZoom);

					if ( visible != null )
						c.translate(visible.left, visible.top);
				}
			} finally {
				endPaintSession();
			}
		}
	}

	public void postPaint(Canvas c, int x, int y, int width, int height) {
		if ( beginPaint(c, true) ) {
			try {
				selectionRect.set(x, y, x + width, y + height);

				SheetPainter vl = getLayout();
				if ( selectionRect.intersect(vl.clipRect) ) {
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

				((BookImpl) book).getGroup().getPoolRef().execute((BookImpl) book);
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
			return this.layout.computeRangeRect(firstRow, firstCol, lastRow, lastCol, layout, true, true);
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
			layout.left = layout.left * 1440 / vl.pixelWidth;
			layout.right = layout.right * 1440 / vl.pixelWidth;
			layout.top = layout.top * 1440 / vl.pixelHeight;
			layout.bottom = layout.bottom * 1440 / vl.pixelHeight;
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
			GRObjectIterator it = new GRObjectIterator(((SheetImpl) sheet).grObjects);
			// clear the flags of all objects
			if ( it.first() ) {
				do {
					GRObject pv = (GRObject) it.current;
					pv.selected = false;
				} while (it.next());
			}
			// set the flags of the selected objects
			for (GRObject pv = viewInfo.borders.firstObject(); pv != null; pv = viewInfo.borders.nextObject()) {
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
		// through axis.targetIndex and the align flags.
		AxisLayout axis = yAxis ? getLayout().rowAxis : getLayout().colAxis;

		if ( getAdapter().isRepaint() ) {
			updateRowHeights();
		}

		int lastVal, val;
		lastVal = val = axis.getLastSize();
		int first = axis.getFirstVisible();
		int last = axis.lastCount;
		int ve = axis.getLastCount();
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
			axis.targetIndex = val;
			if ( up )
				axis.hidden = true;
			else
				axis.layoutDirty = true;
			if ( force ) {
				updateSelectionBounds();
			}
		}
	}

	void updateSelectionBounds() {
		if ( !isAttached() )
			return;

		SheetPainter vl = layout;

		if ( needsRedraw ) {
			invalidateBounds(bounds);
			return;
		}

		selectionRect.set(0, 0, vl.colAxis.viewLimit + 4, vl.rowAxis.viewLimit + 4);
		if ( selectionRect.right > vl.colAxis.viewLimit ) {
			selectionRect.right = vl.colAxis.viewLimit;
		}

		if ( selectionRect.bottom > vl.rowAxis.viewLimit ) {
			selectionRect.bottom = vl.rowAxis.viewLimit;
		}

		int colLft = 0;
		int rowTop = 0;

		boolean rowUpdated = false;
		boolean rp = vl.rowAxis.isLayoutPending();

		int[] tmp = new int[1];
		int[] coord = new int[2];

		if ( rp ) {
			rowUpdated = vl.rowAxis.computeChange(tmp, coord);
			rowTop = tmp[0];
			selectionRect.top = coord[0];
			selectionRect.bottom = coord[1];
		}

		boolean colUpdated = false;
		boolean cp = vl.colAxis.isLayoutPending();

		if ( cp ) {
			colUpdated = vl.colAxis.computeChange(tmp, coord);
			colLft = tmp[0];
			selectionRect.left = coord[0];
			selectionRect.right = coord[1];
		}

		// Pixels are scrolled only when getScrollDelta consumed the pending scrolls. Otherwise the
		// whole client area is repainted.
		if ( !needsRedraw && !vl.rowAxis.isLayoutPending() && !vl.colAxis.isLayoutPending() ) {
			if ( cp || rp ) {
				vl.applyPendingAxes();
			}

			if ( rp ) {
				if ( cp ) {
					// Scrolling both axes is done in one step only when both deltas are usable;
					// otherwise everything is repainted.
					if ( rowUpdated && colUpdated )
						scrollRegion(colLft, rowTop, selectionRect);
					else
						invalidateBounds(bounds);
				} else {
					if ( rowUpdated )
						scrollRegion(colLft, rowTop, selectionRect);
					else
						invalidateDirty(selectionRect);
				}
			} else {
				if ( cp ) {
					if ( colUpdated )
						scrollRegion(colLft, rowTop, selectionRect);
					else
						invalidateDirty(selectionRect);
				}
			}

			if ( cp || rp ) {
				ViewState vs = (ViewState) getController();
				if ( vs != null )
					vs.viewChanged();
			}
		} else {
			invalidateBounds(bounds);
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
				if ( axis.right > layout.colAxis.viewLimit )
					axis.right = layout.colAxis.viewLimit;

				if ( axis.top < layout.rowAxis.startOffset )
					axis.top = layout.rowAxis.startOffset;

				if ( axis.bottom > layout.rowAxis.viewLimit )
					axis.bottom = layout.rowAxis.viewLimit;

				scrollCanvas(painter, x1, y1, axis);

				InputHandler eh = getEventHandler();
				if ( eh != null ) {
					eh.scrolled(x1, y1);
				}

				int bandCount = 0;

				// When both axes scroll, the row and column header strips beside the area are
				// repainted, since their pixels cannot simply be shifted.
				if ( x1 != 0 && y1 != 0 ) {
					bands[0].set(0, axis.top, layout.colAxis.lastIndex + 1, axis.bottom);

					bands[1].set(axis.left, 0, axis.right, layout.rowAxis.lastIndex + 1);

					bandCount = 2;
				}

				RectRegion temp = invalidRegion;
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
					invalidateDirty(bands[i]);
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

			if ( ctrl == leftScrollbar ) {
				scrollByStep(false, eventOp, val, true);
				return;
			}
			if ( ctrl == rightScrollbar ) {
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
			state.setSheetSelected(i, i == sheet);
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
				scrollBar.lockModel();
				scrollBar.setModel(book);
				scrollBar.unlockModel();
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
			book.markModified(true);

			boolean rearrange = reset;
			HeaderSizer colWidths = layout.colSpans;
			HeaderSizer colXs = layout.colSpans;
			int pageZoom = vi.getZoom();
			int dpi = painter.getVerticalDpi();

			try {
				if ( rearrange )
					ss.colInfo.setOutline(firstCol, lastCol, ss.colInfo.getSize(), true, false);

				int charWid = colWidths.zoomFactor;
				Bounds rect = null;
				CellFormat2 cl = null;
				CellStyle format = null;
				TextStyle style = null;
				ResettableCharBuffer itrtr = new ResettableCharBuffer();

				for (int col = firstCol; col <= lastCol; col++) {
					CellRangeIterator ri = new CellRangeIterator(ss, firstRow, col, lastRow, col);
					// a whole column also measures the column's own text
					boolean colFormat = firstRow == 0 && lastRow == 1073741823;
					if ( !colFormat && !ri.reset() )
						continue;

					int maxWid = -1;
					while (true) {
						CellFormat2 cf = colFormat ? ss.book.getDefaultFormat() : ((Cell) ri.cell).format;
						int actWid = colXs.sizeInPixels(ri.col);
						// Columns of zero width and merged cells are never measured.
						if ( actWid > 0 && !cf.wrap ) {
							if ( cf != cl ) {
								cl = cf;
								format = cf.border;
								style = !colFormat ? ri.cell.getStyleList() : null;
								Font2 font = cf.font;
								painter.setFont(font, pageZoom, dpi);
							}

							short rotation = cl.formatCode;
							boolean simple;
							if ( colFormat ) {
								rotation = 0;
								itrtr.clear();
								String text = ss.getColText(col);
								if ( simple = text != null )
									itrtr.append(text);
							} else
								simple = format.formatValue(group, ri.cell, itrtr);

							if ( simple ) {
								int wid = 0;
								int ch = 0;
								if ( !colFormat ) {
									// hidden zero values
									if ( ((FormatSample) ri.cell).type == 1 && !vi.showZeroValues && ((FormatSample) ri.cell).number == 0.0 )
										itrtr.clear();

									if ( rotation == 0 && style == null ) {
										for (int l = 0; l < itrtr.tokenCount; l++) {
											// Text runs preceded by plain characters add the text
											// width; each run then adds its item width. ch ends at
											// the last run's offset, and the rest of the text is
											// measured below.
											if ( itrtr.tokens[l].position > ch ) {
												wid += painter.measureText(itrtr, ch, itrtr.tokens[l].position - ch);
											}
											wid += painter.measureChar(itrtr.tokens[l].character);
											ch = itrtr.tokens[l].position;
										}
									}
								}

								if ( rotation == 0 && style == null ) {
									if ( itrtr.length() > ch ) {
										int stop = itrtr.findLineEnd(ch);
										// Text with line breaks takes the width of its widest
										// line. Only the first line includes the run widths
										// measured above.
										if ( stop >= 0 ) {
											// widest line
											int width = 0;
											while (true) {
												int lineWid = wid + painter.measureText(itrtr, ch, (stop >= 0 ? stop : itrtr.length()) - ch);
												if ( lineWid > width ) {
													width = lineWid;
												}

												if ( stop < 0 ) {
													break;
												}

												wid = 0;
												ch = itrtr.nextLineStart(stop);
												stop = itrtr.findLineEnd(ch);
											}

											wid = width;
										} else {
											wid += painter.measureText(itrtr, ch, itrtr.length() - ch);
										}
									}
								} else {
									if ( rect == null )
										rect = new Bounds();

									rect.set(0, 0, 0, actWid - 1);
									int flags = 4096;
									if ( (colFormat || ((FormatSample) ri.cell).type == 2)
											&& (cl.useFont || itrtr.findLineEnd(0) >= 0 || cl.alignment == 5) ) {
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
									painter.drawTextStyled(itrtr, rect, flags | angle << 16, style);
									wid = rect.right;
								}

								int desiredX;
								if ( book.isColWidthInTwips() ) {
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
							if ( ri.reset() )
								continue;
						} else if ( ri.nextCell() )
							continue;

						// A column with nothing measurable keeps its width.
						if ( maxWid != -1 ) {
							rearrange = true;
							ss.colInfo.setOutline(col, col, maxWid, false, false);
						}
						break;
					}
				}
			} finally {
				// This runs in a finally block, so widths already set are announced and row layout
				// is reset even when measuring fails part way.
				if ( rearrange ) {
					// The change covers all rows and columns of this sheet.
					book.sendRangeChange(64, 8, ss.getSheetNumber(), 0, 0, ss.getSheetNumber(), 1073741823, 32767);

					ss.refreshRows(0, 1073741823, false, true);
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
		if ( !useLayoutCache && (layout.getColPixelSize() != col || isRowDirty()) ) {
			layout.colAxis.hidden = false;
			layout.colAxis.setTarget(col);
			refreshAll();
		}
	}

	void applyLayout(boolean revert) {
		layout.applyPendingAxes();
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

		HeaderSizer colWidths = layout.colSpans;
		try {
			BookImpl book = ss.book;
			Bounds rect = null;
			int pageZoom = getViewInfoLazy().getZoom();
			boolean changed = false;
			short minHeight = (short) ss.getDefaultRowHeight();
			int maxLineHeight = 0;
			int dpi = painter.getVerticalDpi();

			RowInfo colInfo;
			for (int col = firstCol; col <= lastCol; col = colInfo.rowNumber + 1) {
				colInfo = ss.getColInfo(col);
				Font2 colFont = colInfo.format.font;
				painter.setFont(colFont, pageZoom, dpi);
				int lineHeight = painter.getLineHeight();
				if ( lineHeight > maxLineHeight )
					maxLineHeight = lineHeight;
			}

			// lowest row height in twips at 100 percent zoom
			int startHeight = (((maxLineHeight + 1) * 1440 + dpi / 2) / dpi * 100 + pageZoom / 2) / pageZoom;

			Font2 lFont = null;
			CellFormat2 lFormat = null;
			CellStyle format = null;
			ResettableCharBuffer itrtr = new ResettableCharBuffer();
			int runStart = firstRow;
			int runHeight = -1;
			CellRange mc = null;
			// This is the last row that has stored cells, limited to lastRow. Rows beyond it
			// cannot hold cells, which lets the loop jump over whole table entries.
			int actRw = ss.size - 1;
			if ( actRw > lastRow )
				actRw = lastRow;

			int row = firstRow;
			for (; row <= lastRow; row++) {
				int height = 0;
				RowInfo rowInfo = ss.getRowInfo(row);
				CellColumn cells = null;
				// Hidden rows get height 0. Rows whose marked state differs from the requested one
				// keep their current size.
				measure: {
					if ( !rowInfo.hidden ) {
						if ( marked == rowInfo.heightSet ) {
							// Rows beyond the stored row count have no cells. For such a row only
							// the row format's line height is measured.
							cells = row < ss.size ? ss.rows[row] : null;
							int col = cells == null ? -1 : cells.size - 1;
							if ( col > lastCol )
								col = lastCol;

							CellFormat2 cellFormat = rowInfo.format;
							int width = (ss.getDefaultColWidth() * colWidths.zoomFactor + 128) / 256;
							Cell cell = null;
							// The first pass measures the row format with the default width and no
							// cell. Each further pass takes the next non-empty cell from right to
							// left, starting at lastCol, until firstCol is passed.
							nextCell: while (true) {
								if ( cellFormat != lFormat ) {
									lFormat = cellFormat;
									format = lFormat.border;
									Font2 font = lFormat.font;
									if ( font != lFont ) {
										lFont = font;
										painter.setFont(font, pageZoom, dpi);
									}
								}

								// merged cells count only if they cover one row and start in this column
								if ( width > 0 && (!lFormat.wrap
										|| (mc = ss.findMergedRange(row, col + 1)).colCount() == 1 && mc.firstRow == col + 1) ) {
									int cellHeight = painter.getLineHeight() + 1;
									if ( cell != null ) {
										TextStyle style = cell.getStyleList();
										short rotation = lFormat.formatCode;
										// Wrapping applies only to text cells (type 2) with
										// wrapping on, an embedded break, or horizontal alignment
										// 5.
										boolean wrap = ((FormatSample) cell).type == 2
												&& (lFormat.useFont || ((FormatSample) cell).text.findLineEnd(0) >= 0 || lFormat.alignment == 5);
										if ( (wrap || rotation != 0 || style != null) && format.formatValue(book.group, cell, itrtr) ) {
											if ( rect == null )
												rect = new Bounds();

											rect.set(0, 0, width - 3, 0);
											// A merged cell is measured across the widths of all
											// columns in its merged range.
											if ( lFormat.wrap ) {
												int mergedCol = mc.firstRow;
												while (true) {
													mergedCol++;
													if ( mergedCol > mc.lastRow )
														break;
													rect.right += colWidths.sizeInPixels(mergedCol);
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

												painter.drawTextStyled(itrtr, rect, flags, style);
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
										width = colWidths.sizeInPixels(col + 1);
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
						height = !rowInfo.hidden ? rowInfo.height : 0;
					}
				}

				// Consecutive rows with the same new height are collected into one run and written
				// with a single setSize. A run starts only at a visible row whose height actually
				// changes.
				if ( runHeight != height ) {
					if ( runHeight != -1 ) {
						ss.rowInfo.setOutline(runStart, row - 1, runHeight, ss.rowInfo.reversed && marked, marked);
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
						int end = rowInfo.rowNumber;
						if ( marked != rowInfo.heightSet ) {
							row = end;
						}

						for (; row < end; row++) {
							if ( row > actRw ) {
								row = end;
							} else {
								int next = row + 1;
								if ( (next < ss.size ? ss.rows[next] : null) != null )
									break;
							}
						}
					}
				} else if ( row > actRw ) {
					row = rowInfo.rowNumber;
				}
			}

			if ( runHeight != -1 ) {
				// After the loop, row is one past the last row examined, so the open run ends one
				// row earlier and never beyond lastRow.
				if ( --row > lastRow )
					row = lastRow;
				if ( marked ) {
					RowInfo lastInfo = ss.getRowInfo(row);
					// A marked fit does not extend the last run into an unmarked entry. It ends
					// before that entry starts.
					if ( !lastInfo.heightSet ) {
						row = lastInfo.index - 1;
					}
				}
				ss.rowInfo.setOutline(runStart, row, runHeight, ss.rowInfo.reversed && marked, marked);
			}

			// Listeners hear about the change once, after all runs are written, and only when some
			// height really changed.
			if ( changed )
				book.sendRangeChange(32, 4, ss.getSheetNumber(), 0, 0, ss.getSheetNumber(), 1073741823, 32767);
		} finally {
			if ( endPainting ) {
				endPaintSession();
			}
		}
	}

	void setSelectionBounds(int firstRow, int firstCol, int firstLo, int lastRow, int lastCol, int lastLo, int sheetWidth, int sheetHeight,
			boolean paint) {
		getViewInfoLazy().borders.updateFull(firstRow, firstCol, firstLo, lastRow, lastCol, lastLo, sheetWidth, sheetHeight);

		if ( !paint ) {
			updateLayoutFlagOnly();
		}
	}

	public void selectRegion(String name, FormatInfo type) throws F1Exception {
		RangeList list = getRegion(name, type);

		setSheet(list.sheet);
		getViewInfoLazy().borders.setFromRangeList(list);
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
		getBookState().tabRatio = getScrollRatio();
		notifyListenersChanged();
	}

	public void setRowSelected(int row, boolean selected) {
		getBookState().setSheetSelected(row, selected);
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
		getViewInfoLazy().borders.selectCell(row, col);
	}

	public void setCursorRow(int row) {
		getViewInfoLazy().topRow = row;
		if ( !useLayoutCache && (layout.getRowPixelSize() != row || isColDirty()) ) {
			layout.rowAxis.hidden = false;
			layout.rowAxis.setTarget(row);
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
				if ( vl.colAxis.retarget(col) | vl.rowAxis.retarget(row) )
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
					c = getDrawContext();
					if ( c == null ) {
						paintDepth--;
						return false;
					}

					// A canvas obtained here is released by endPaintSession, or right below if
					// attaching it fails.
					ownsPainter = true;
				}
				try {
					vl.bindPainter(c);
				} catch (Throwable ignore) {
					if ( ownsPainter ) {
						releaseDC(c);
						ownsPainter = false;
					}
					paintDepth--;
					return false;
				}

				painter = c;

				if ( paging ) {
					try {
						applyPendingUpdates();

						if ( getSheet() instanceof SheetImpl ) {
							SheetImpl ss = (SheetImpl) getSheet();
							if ( ss.minRow <= ss.maxRow ) {
								try {
									// Rows waiting for auto-fit are fitted before painting. A
									// failure leaves the range pending, so the next session tries
									// again.
									autoFitRows(ss.minRow, 0, ss.maxRow, 32767, true, true);
									ss.resetDirtyRange();
								} catch (Throwable ignore) {
									// painting goes on without the fitted rows
								}
							}
						}
						getLayout().applyPendingAxes();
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
	public void scrollToPoint(int tx, int ty, CellLocator state) {
		if ( beginPaint(null, true) ) {
			try {
				// Twips are converted to pixels rounded to nearest, since 720 is half of 1440. For
				// example, 1440 twips at 96 dpi gives 96.
				int x = (tx * layout.pixelWidth + 720) / 1440;

				int y = (ty * layout.pixelHeight + 720) / 1440;

				layout.markRangeDirty(x, y, state, true, true);

				// Points on or before a header edge report -1 for that axis.
				if ( x <= layout.colAxis.lastIndex )
					state.setCol(-1);
				if ( y <= layout.rowAxis.lastIndex )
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

				boolean active = isViewActive();

				// The toolbar and handler state are updated only when the modal state flips, not
				// on every update.
				if ( wasActive != active ) {
					wasActive = active;

					// On activation the handler is picked again for the pointer, since another view
					// may have had the input meanwhile.
					if ( active && vs != null )
						vs.getActiveHandler();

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
					scrollBar.refreshIfChanged();

				if ( vs != null && !vs.isDragging() )
					vs.getActiveHandler();

				if ( beginPaint(null, true) ) {
					try {
						if ( firstPaint ) {
							notifyListenersReset();
							if ( vs != null ) {
								vs.viewChanged();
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
				book.cache.getCalcEngine().checkInvokeLater(book);
			}
		}
	}

	/**
	 * A pending update (View2.updateIfNeeded, as the adapter asks before painting) runs update().
	 */
	public void onRefresh() {
		update();
	}

	/** Updates the scroll bars from the layout if the view is showing. */
	void updateScrollBars() {
		if ( !isShowing() )
			return;

		SheetPainter vl = getLayout();
		if ( vl == null )
			return;

		vl.rowAxis.applyPendingRefresh();
		vl.colAxis.applyPendingRefresh();
		needsLayoutUpdate = false;

		// The page size counts only non-split entries. A partly visible last entry is left out.
		int rowPage = vl.rowAxis.segmentsUsed - vl.rowAxis.hiddenCount;
		// a partly visible last row does not count
		if ( rowPage > 0 && vl.rowAxis.segments[vl.rowAxis.segmentsUsed - 1].end > vl.rowAxis.viewLimit )
			rowPage--;

		rightScrollbar.setValues(getCursorRow(), rowPage, getScrollRow(), getCursorRowRaw() + 1);

		int colPage = vl.colAxis.segmentsUsed - vl.colAxis.hiddenCount;
		// a partly visible last column does not count
		if ( colPage > 0 && vl.colAxis.segments[vl.colAxis.segmentsUsed - 1].end > vl.colAxis.viewLimit )
			colPage--;

		leftScrollbar.setValues(getCursorCol(), colPage, getScrollCol(), getScrollColEnd() + 1);
	}

	/**
	 * Repaints the parts of the selection that changed since the last paint.
	 */
	void flushPaint() {
		if ( beginPaint(null, true) ) {
			try {
				RectRegion invalidBox = invalidRegion;

				// old selection xor new selection
				invalidBox.copyFrom(selectionRegion);

				updateSelection();

				invalidBox.xor(selectionRegion);

				if ( !invalidBox.isEmpty() ) {
					// A control that repaints alone covers the handles over it, and inverting them
					// again would mark it: with objects on the sheet the region is repainted.
					if ( isViewActive() && layout.overlays == null ) {
						painter.repaintRegion(invalidBox, layout.clipRect);
					} else
						invalidateRegions(invalidBox);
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
		if ( vi.getBorderWidth() == 2 )
			paletteChanged = isViewActive();
		else
			paletteChanged = vi.getBorderWidth() != 0;

		if ( oldMode != paletteChanged ) {
			needsRedraw = true;

			scheduleUpdate();
		}
	}

	void clearRedraw() {
		needsRedraw = false;
	}

	public short resolveReference(Sheet curSheet, int sheetVersion, int header, short fontMetric, TextBuffer cellData, TextBuffer flagText) {
		return fontMetric;
	}
}
