/*
 * Lets the user edit the four outer and two inside borders of the selected cells, held as six
 * slots in parallel arrays of style, palette color and an unset flag. populate reads the cell
 * format into the slots and apply writes back each slot that is not flagged unset. Toggle buttons,
 * the outline, inside and clear buttons, and clicks in BorderPreview all change slots using the
 * style and color chosen in the pickers, then call refreshState to re-sync the buttons and
 * repaint. The buttons are created in getPage and colorPicker is looked up in relayout, so both
 * must run before populate or any action event.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.awt.Adapter;
import com.elrevia.paint.BorderPainter;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.GridMetrics;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.stdgui.Resources;
import com.menu.swing.tools.ColorGrid;
import com.menu.swing.tools.ImageLoader;
import com.menu.swing.tools.TextCell;
import com.elrevia.util.StyleRecordReader;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

class BorderPanel extends BasePanel implements ActionListener {

	/**
	 * Palette from the adapter; it converts between cell colors and the palette indices stored in
	 * borderColors, and the preview painter uses it too.
	 */
	private GridMetrics colorConverter;
	/**
	 * Assigned only when getPage builds their controls, so they stay null until the page is laid
	 * out.
	 */
	private JButton outlineButton, clearButton, insideButton;
	private BorderPreview preview;
	/**
	 * Looked up in relayout; its selected palette index is the color that toggles, outline and
	 * inside apply.
	 */
	private ColorGrid colorPicker;
	/**
	 * Its selected index is the style that toggles, outline and inside apply; a style of 0 means
	 * no border.
	 */
	private TextCell stylePicker;

	// state; border slots are 0 left, 1 top, 2 right, 3 bottom,
	// 4 horizontal inside, 5 vertical inside
	private boolean[] unsetFlags = new boolean[6];
	/**
	 * Style per slot; 0 means no border, which toggleBorder, updateButtons and populate's picker
	 * anchoring all test for.
	 */
	private short[] borderStyles = new short[6];
	/**
	 * Palette index per slot, kept as int but handed out as a byte by getBorderColor.
	 */
	private int[] borderColors = new int[6];
	/**
	 * Filled by createToggleButton at the slot index of each toggle; an entry stays null if
	 * getPage never built it, which updateToggle checks.
	 */
	private JToggleButton[] borderToggles = new JToggleButton[6];
	/**
	 * Recomputed in populate from the first selected range; they decide whether the inside slots 4
	 * and 5 can be edited, clicked or drawn.
	 */
	private boolean multiRow = false, multiCol = false;

	/**
	 * Draws the selection as one, two or four sample cells with the current borders, and maps
	 * mouse clicks near a border line to the owner's toggleBorder.
	 */
	class BorderPreview extends JPanel implements MouseListener {
		Adapter view;
		BorderPanel owner; // Back pointer to the owning panel
		/**
		 * Never reassigned once set, so hit testing uses the size from the first paint;
		 * mouseClicked needs a paint to have happened first.
		 */
		Rectangle bounds; // Preview cell area, set on first paint
		private BorderPainter previewPainter;
		private String label;
		/**
		 * -1 means not yet measured; paint fills it once from the canvas and it then sets the
		 * half-thickness of hit bands and of hatched unset bands.
		 */
		int cellHalfWidth = -1;
		int cellHalfHeight = -1;
		/**
		 * Reused for every hit test so a click does not allocate rectangles.
		 */
		Rectangle hitArea;

		/**
		 * The painter is sized 3x3 because the preview has three line positions in each direction:
		 * the two outer edges and the midpoint.
		 */
		BorderPreview(BorderPanel owner, Adapter view) {
			this.owner = owner;
			this.view = view;
			previewPainter = new BorderPainter();
			previewPainter.ensureCapacity(3, 3);
			addMouseListener(this);
			label = Resources.getResources(view.getGroup()).getString(479);
		}

		/**
		 * Centers the label in the given box. Example: width 100 and a string 40 wide start it at
		 * x+30; the baseline sits halfway plus half the font height, lifted by the descent.
		 */
		private void drawLabel(Graphics g, int x, int y, int width, int height) {
			if (label != null) {
				FontMetrics fontMetrics = g.getFontMetrics();
				g.drawString(label, x
						+ (width - fontMetrics.stringWidth(label)) / 2, y
						+ (height + fontMetrics.getHeight()) / 2
						- fontMetrics.getDescent());
			}
		}

		/**
		 * Each hit helper fills the reused rectangle with a band of 2*half+6 pixels around one
		 * line. Example: bounds.x 10 and cellHalfWidth 1 give a left band from x 6 to 14.
		 */
		private void bottomHitArea(Rectangle hitArea1) {
			hitArea1.setBounds(bounds.x, bounds.y + bounds.height
					- cellHalfHeight - 3, bounds.width, cellHalfWidth * 2 + 6);
		}

		private void horizontalCenterHitArea(Rectangle hitArea1) {
			hitArea1.setBounds(bounds.x, bounds.y + bounds.height / 2
					- cellHalfHeight - 3, bounds.width, cellHalfHeight * 2 + 6);
		}

		private void leftHitArea(Rectangle hitArea1) {
			hitArea1.setBounds(bounds.x - cellHalfWidth - 3, bounds.y,
					cellHalfWidth * 2 + 6, bounds.height);
		}

		private void rightHitArea(Rectangle hitArea1) {
			hitArea1.setBounds(bounds.x + bounds.width - cellHalfWidth - 3,
					bounds.y, cellHalfWidth * 2 + 6, bounds.height);
		}

		private void topHitArea(Rectangle hitArea1) {
			hitArea1.setBounds(bounds.x, bounds.y - cellHalfHeight - 3,
					bounds.width, cellHalfWidth * 2 + 6);
		}

		private void verticalCenterHitArea(Rectangle hitArea1) {
			hitArea1.setBounds(bounds.x + bounds.width / 2 - cellHalfWidth - 3,
					bounds.x, cellHalfWidth * 2 + 6, bounds.height);
		}

		/**
		 * Tests left, right, top, bottom in that order and stops at the first match, so where
		 * bands overlap at corners the earlier edge wins. The inside bands are tested only when
		 * the selection spans several rows or columns.
		 */
		public void mouseClicked(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			if (hitArea == null) {
				hitArea = new Rectangle();
			}
			leftHitArea(hitArea);
			if (hitArea.contains(x, y)) {
				owner.toggleBorder(0);
				return;
			}
			rightHitArea(hitArea);
			if (hitArea.contains(x, y)) {
				owner.toggleBorder(2);
				return;
			}
			topHitArea(hitArea);
			if (hitArea.contains(x, y)) {
				owner.toggleBorder(1);
				return;
			}
			bottomHitArea(hitArea);
			if (hitArea.contains(x, y)) {
				owner.toggleBorder(3);
				return;
			}
			if (owner.hasMultiRow()) {
				horizontalCenterHitArea(hitArea);
				if (hitArea.contains(x, y)) {
					owner.toggleBorder(4);
					return;
				}
			}
			if (owner.hasMultiCol()) {
				verticalCenterHitArea(hitArea);
				if (hitArea.contains(x, y)) {
					owner.toggleBorder(5);
					return;
				}
			}
		}

		public void mouseEntered(MouseEvent e) {
		}

		public void mouseExited(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}

		/**
		 * The view lock is held while the canvas is in use and is released in finally, so an
		 * exception while painting does not leave the view locked.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			view.getLock();
			try {
				Canvas canvas = view.getDC(this, g, view, false);
				// Measured once on the first paint and reused by later paints and by hit testing.
				if (cellHalfWidth == -1) {
					cellHalfWidth = canvas.getScreenWidth();
				}
				if (cellHalfHeight == -1) {
					cellHalfHeight = canvas.getScreenHeight();
				}
				canvas.setPattern(5);
				canvas.setColor(4);
				Dimension size = getSize();
				canvas.fillRect(0, 0, size.width,
						size.height);
				// width and height are the right and bottom grid lines, 10 pixels in from the
				// panel edges. Example: a 120x80 panel gives lines at 110 and 70 and a 100x60 grid
				// starting at (10,10).
				int width = size.width - 10;
				int height = size.height - 10;

				if (label != null) {
					int innerWidth = width - 10;
					int innerHeight = height - 10;
					int halfWidth = innerWidth / 2;
					int halfHeight = innerHeight / 2;
					// One label per sample cell: four when both rows and columns are multiple, two
					// when only one is, one otherwise.
					if (owner.hasMultiCol() && owner.hasMultiRow()) {
						drawLabel(g, 10, 10, halfWidth, halfHeight);
						drawLabel(g, 10 + halfWidth, 10, halfWidth, halfHeight);
						drawLabel(g, 10, 10 + halfHeight, halfWidth, halfHeight);
						drawLabel(g, 10 + halfWidth, 10 + halfHeight,
								halfWidth, halfHeight);
					} else if (owner.hasMultiCol()) {
						drawLabel(g, 10, 10, halfWidth, innerHeight);
						drawLabel(g, 10 + halfWidth, 10, halfWidth, innerHeight);
					} else if (owner.hasMultiRow()) {
						drawLabel(g, 10, 10, innerWidth, halfHeight);
						drawLabel(g, 10, 10 + halfHeight, innerWidth, halfHeight);
					} else {
						drawLabel(g, 10, 10, innerWidth, innerHeight);
					}
				}
				// Short tick marks extend each grid line into the 10-pixel margin on both sides.
				canvas.setColor(66);
				canvas.drawLine(10, 0, 10, 10);
				canvas.drawLine(10, height, 10, size.height);
				canvas.drawLine(0, 10, 10, 10);
				canvas.drawLine(0, height, 10, height);
				canvas.drawLine(width, 0, width, 10);
				canvas.drawLine(width, height, width, size.height);
				canvas.drawLine(size.width, 10,
						width, 10);
				canvas.drawLine(
						size.width, height, width, height);
				// Midpoint ticks for the inside line, e.g. (10+110)/2 = 60; an unset inside border
				// is hatched as a band of 2*cellHalfWidth around it.
				if (owner.hasMultiCol()) {
					int midX = (10 + width) / 2;
					canvas.setColor(
							66);
					canvas.drawLine(midX, 0, midX, 10);
					canvas.drawLine(midX, size.height,
							midX, height);
					if (owner.isUnset(5)) {
						canvas.resetFillStyle();
						canvas.setPattern(2, 66, 5);
						canvas.fillRect(midX
								- cellHalfWidth, 10, cellHalfWidth * 2, height
								- 10);
					}
				}
				if (owner.hasMultiRow()) {
					int midY = (10 + height) / 2;
					canvas.setColor(
							66);
					canvas.drawLine(0, midY, 10, midY);
					canvas.drawLine(width, midY,
							size.width, midY);
					if (owner.isUnset(4)) {
						canvas.resetFillStyle();
						canvas.setPattern(2, 66, 5);
						canvas.fillRect(
								10, midY - cellHalfHeight, width - 10,
								cellHalfHeight * 2);
					}
				}
				// Each outer edge that is unset, meaning its value was undefined when loaded, is
				// hatched as a band centered on its line.
				if (owner.isUnset(0)) {
					canvas.resetFillStyle();
					canvas.setPattern(2, 66, 5);
					canvas.fillRect(10
							- cellHalfWidth, 10, cellHalfWidth * 2, height - 10);
				}
				if (owner.isUnset(2)) {
					canvas.resetFillStyle();
					canvas.setPattern(2, 66, 5);
					canvas.fillRect(width
							- cellHalfWidth, 10, cellHalfWidth * 2, height - 10);
				}
				if (owner.isUnset(1)) {
					canvas.resetFillStyle();
					canvas.setPattern(2, 66, 5);
					canvas.fillRect(
							10, 10 - cellHalfHeight, width - 10,
							cellHalfHeight * 2);
				}
				if (owner.isUnset(3)) {
					canvas.resetFillStyle();
					canvas.setPattern(2, 66, 5);
					canvas.fillRect(
							10, height
									- cellHalfHeight, width - 10,
							cellHalfHeight * 2);
				}
				// hStyles and hColors index 0, 1, 2 on their second dimension take slots 0, 5 and
				// 2 (left, vertical inside, right) for both first-dimension rows; vStyles and
				// vColors index 0, 1, 2 on their first dimension take slots 1, 4 and 3 (top,
				// horizontal inside, bottom).
				previewPainter.hStyles[0][0] = owner
						.getBorderStyle(0);
				previewPainter.hColors[0][0] = owner
						.getBorderColor(0);
				previewPainter.hStyles[1][0] = owner
						.getBorderStyle(0);
				previewPainter.hColors[1][0] = owner
						.getBorderColor(0);
				previewPainter.hStyles[0][1] = owner
						.getBorderStyle(5);
				previewPainter.hColors[0][1] = owner
						.getBorderColor(5);
				previewPainter.hStyles[1][1] = owner
						.getBorderStyle(5);
				previewPainter.hColors[1][1] = owner
						.getBorderColor(5);
				previewPainter.hStyles[0][2] = owner
						.getBorderStyle(2);
				previewPainter.hColors[0][2] = owner
						.getBorderColor(2);
				previewPainter.hStyles[1][2] = owner
						.getBorderStyle(2);
				previewPainter.hColors[1][2] = owner
						.getBorderColor(2);
				previewPainter.vStyles[0][0] = owner
						.getBorderStyle(1);
				previewPainter.vColors[0][0] = owner
						.getBorderColor(1);
				previewPainter.vStyles[0][1] = owner
						.getBorderStyle(1);
				previewPainter.vColors[0][1] = owner
						.getBorderColor(1);
				previewPainter.vStyles[1][0] = owner
						.getBorderStyle(4);
				previewPainter.vColors[1][0] = owner
						.getBorderColor(4);
				previewPainter.vStyles[1][1] = owner
						.getBorderStyle(4);
				previewPainter.vColors[1][1] = owner
						.getBorderColor(4);
				previewPainter.vStyles[2][0] = owner
						.getBorderStyle(3);
				previewPainter.vColors[2][0] = owner
						.getBorderColor(3);
				previewPainter.vStyles[2][1] = owner
						.getBorderStyle(3);
				previewPainter.vColors[2][1] = owner
						.getBorderColor(3);

				// Line positions match the ticks drawn above, and paintBorders covers indices 0 to
				// 2 in both directions.
				previewPainter.colWidths[0] = 10;
				previewPainter.colWidths[1] = (10 + width) / 2;
				previewPainter.colWidths[2] = width;
				previewPainter.rowHeights[0] = 10;
				previewPainter.rowHeights[1] = (10 + height) / 2;
				previewPainter.rowHeights[2] = height;
				previewPainter.paintBorders(canvas, owner.getColorConverter(),
						0, 0, 2, 2);
				view.release(canvas);
				// Captured after the first paint as the grid rectangle, e.g. (10,10,100,60) for a
				// 120x80 panel.
				if (bounds == null) {
					bounds = new Rectangle(10, 10, width - 10, height - 10);
				}
			} finally {
				view.releaseLock();
			}

		}
	}

	/**
	 * The style picker reports to actionPerformed so that changing the style re-syncs the toggle
	 * states.
	 */
	BorderPanel(PanelOwner owner) {
		super(owner, 477);
		colorConverter = owner.getAdapter().getPalette();
		preview = new BorderPreview(this, owner.getAdapter());
		stylePicker = new TextCell(owner.getAdapter());
		stylePicker.addChooserListener(this);
	}

	/**
	 * Clear sets every slot to style 0 and color 0 and marks it as set, so apply writes empty
	 * borders. Outline fills slots 0 to 3 and inside fills slots 4 and 5 with the current style
	 * and color. A picker change only re-syncs the buttons, and any other source is matched
	 * against the toggles by slot. super.actionPerformed runs after every branch.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == clearButton) {
			for (int i = 0; i < borderStyles.length; i++) {
				borderStyles[i] = 0;
				borderColors[i] = 0;
				unsetFlags[i] = false;
			}
			refreshState();
		} else if (event.getSource() == outlineButton) {
			for (int i = 0; i < 4; i++) {
				borderStyles[i] = (short) currentStyle();
				borderColors[i] = currentColor();
				unsetFlags[i] = false;
			}
			refreshState();
		} else if (event.getSource() == insideButton) {
			borderStyles[4] = (short) currentStyle();
			borderColors[4] = currentColor();
			unsetFlags[4] = false;
			borderStyles[5] = (short) currentStyle();
			borderColors[5] = currentColor();
			unsetFlags[5] = false;
			refreshState();
		} else if (event.getSource() == colorPicker) {
			updateButtons();
		} else if (event.getSource() == stylePicker) {
			updateButtons();
		} else {
			for (int i = 0; i < borderToggles.length; i++) {
				if (borderToggles[i] == event.getSource()) {
					toggleBorder(i);
					break;
				}
			}
		}
		super.actionPerformed(event);
	}

	/**
	 * Maps each control id in spec.fontIndex to its component and records the buttons in fields.
	 * Each toggle is created with its slot, e.g. 72 gives the slot 0 (left) toggle.
	 */
	public JComponent getPage(StyleRecordReader spec) {
		switch (spec.fontIndex) {
		case 62:
			clearButton = createButton(spec, 480);
			return clearButton;
		case 68:
			return createToggleButton(spec, 485, 3);
		case 70:
			return createToggleButton(spec, 481, 1);
		case 71:
			return createToggleButton(spec, 488, 2);
		case 72:
			return createToggleButton(spec, 486, 0);
		case 339:
			return createToggleButton(spec, 487, 5);
		case 429:
			return stylePicker;
		case 433:
			return preview;
		case 435:
			outlineButton = createButton(spec, 482);
			return outlineButton;
		case 436:
			insideButton = createButton(spec, 484);
			return insideButton;
		case 437:
			return createToggleButton(spec, 483, 4);
		default:
			return super.getPage(spec);
		}
	}

	/**
	 * Narrowed to a byte to match getBorderColor's type.
	 */
	byte currentColor() {
		return (byte) colorPicker.getSelectedPaletteIndex();
	}

	byte currentStyle() {
		return (byte) stylePicker.getSelectedIndex();
	}

	/**
	 * Makes the button square by setting its preferred width to its preferred height.
	 */
	private JButton createButton(StyleRecordReader spec, int imageId) {
		JButton button = new JButton(ImageLoader.loadIcon(
				dialog.resources, imageId));
		Dimension size = button.getPreferredSize();
		size.width = size.height;
		button.setPreferredSize(size);
		return button;
	}

	byte getBorderColor(int border) {
		return (byte) borderColors[border];
	}

	// Color keys: 26 top, 27 left, 28 bottom, 29 right,
	// 30 vertical inside, 31 horizontal inside
	private int readBorderColor(CellFormat cellFormat, short key)
			throws Throwable {
		if (cellFormat.isUndefined(key)) {
			return 0;
		}
		switch (key) {
		case 27:
			return colorConverter.getPaletteIndex(
					cellFormat.getLeftBorderColor(), 0);
		case 26:
			return colorConverter.getPaletteIndex(
					cellFormat.getTopBorderColor(), 0);
		case 29:
			return colorConverter.getPaletteIndex(
					cellFormat.getRightBorderColor(), 0);
		case 28:
			return colorConverter.getPaletteIndex(
					cellFormat.getBottomBorderColor(), 0);
		case 31:
			return colorConverter.getPaletteIndex(
					cellFormat.getHorizontalInsideBorderColor(), 0);
		case 30:
			return colorConverter.getPaletteIndex(
					cellFormat.getVerticalInsideBorderColor(), 0);
		default:
			return 0;
		}
	}

	GridMetrics getColorConverter() {
		return colorConverter;
	}

	byte getBorderStyle(int border) {
		return (byte) borderStyles[border];
	}

	// Style keys: 20 top, 21 left, 22 bottom, 23 right,
	// 24 vertical inside, 25 horizontal inside
	private short readBorderStyle(CellFormat cellFormat, short key)
			throws Throwable {
		if (cellFormat.isUndefined(key)) {
			return 0;
		}
		switch (key) {
		case 21:
			return cellFormat.getLeftBorder();
		case 20:
			return cellFormat.getTopBorder();
		case 23:
			return cellFormat.getRightBorder();
		case 22:
			return cellFormat.getBottomBorder();
		case 25:
			return cellFormat.getHorizontalInsideBorder();
		case 24:
			return cellFormat.getVerticalInsideBorder();
		default:
			return 0;
		}
	}

	/**
	 * Stores the toggle at borderToggles[type], so the enabling, syncing and click lookup code
	 * finds it by slot.
	 */
	private JToggleButton createToggleButton(StyleRecordReader spec, int imageId,
			int type) {
		JToggleButton button = borderToggles[type] = new JToggleButton(
				ImageLoader.loadIcon(dialog.resources, imageId));
		Dimension size = button.getPreferredSize();
		size.width = size.height;
		button.setPreferredSize(size);
		return button;
	}

	boolean hasMultiCol() {
		return multiCol;
	}

	boolean hasMultiRow() {
		return multiRow;
	}

	/**
	 * The four outer slots are always loaded. The inside slots are cleared and reloaded only when
	 * the first selected range spans several rows or columns; with no selection both flags stay
	 * false.
	 */
	protected void populate() throws Throwable {
		CellFormat cellFormat = getCellFormat();
		loadBorder(cellFormat, (short) 21, (short) 27, 0);
		loadBorder(cellFormat, (short) 20, (short) 26, 1);
		loadBorder(cellFormat, (short) 23, (short) 29, 2);
		loadBorder(cellFormat, (short) 22, (short) 28, 3);
		multiRow = false;
		multiCol = false;
		if (super.bookModel.getSelectionCount() > 0) {
			RangeRef range = super.bookModel.getSelection(0);
			multiRow = range.getRow1() != range.getRow2();
			multiCol = range.getCol1() != range.getCol2();
		}
		// Inside applies to both inside lines, so it is enabled only when both apply.
		insideButton.setEnabled(multiRow && multiCol);
		borderToggles[5].setEnabled(multiCol);
		borderToggles[4]
				.setEnabled(multiRow);
		unsetFlags[4] = false;
		borderStyles[4] = 0;
		borderColors[4] = 0;
		if (multiRow) {
			loadBorder(cellFormat, (short) 25, (short) 31, 4);
		}
		unsetFlags[5] = false;
		borderStyles[5] = 0;
		borderColors[5] = 0;
		if (multiCol) {
			loadBorder(cellFormat, (short) 24, (short) 30, 5);
		}
		// The pickers default to style 1 and color 0, then take the value of the last slot with a
		// nonzero entry. Example: left style 2 and bottom style 5 anchor the style picker on 5.
		stylePicker.setAnchorIndex(1);
		for (int i = 0; i < borderStyles.length; i++) {
			if (borderStyles[i] != 0) {
				stylePicker.setAnchorIndex(borderStyles[i]);
			}
		}
		colorPicker.selectIndex(0);
		for (int i = 0; i < borderColors.length; i++) {
			if (borderColors[i] != 0) {
				colorPicker.selectIndex(borderColors[i]);
			}
		}
		refreshState();
	}

	/**
	 * colorPicker is only available after layout, and populate and updateButtons use it.
	 */
	protected void relayout() {
		super.relayout();
		colorPicker = getEditorAt(431);
	}

	boolean isUnset(int border) {
		return unsetFlags[border];
	}

	/**
	 * Any failure while writing stops the loop, so later slots are not written, and the failure is
	 * dropped without being reported.
	 */
	protected void apply() throws Throwable {
		CellFormat cellFormat = getCellFormat();
		try {
			for (int i = 0; i < borderStyles.length; i++) {
				applyBorder(cellFormat, i);
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Unset slots are skipped so the cells keep their existing values; the stored palette index is
	 * turned back into a color before it is written.
	 */
	private void applyBorder(CellFormat cellFormat, int border)
			throws Throwable {
		if (!unsetFlags[border]) {
			short style = borderStyles[border];
			int color = colorConverter.getPaletteColor(borderColors[border]);
			switch (border) {
			case 0:
				cellFormat.setLeftBorder(style);
				cellFormat.setLeftBorderColor(color);
				break;
			case 1:
				cellFormat.setTopBorder(style);
				cellFormat.setTopBorderColor(color);
				break;
			case 2:
				cellFormat.setRightBorder(style);
				cellFormat.setRightBorderColor(color);
				break;
			case 3:
				cellFormat.setBottomBorder(style);
				cellFormat.setBottomBorderColor(color);
				break;
			case 4:
				cellFormat.setHorizontalInsideBorder(style);
				cellFormat.setHorizontalInsideBorderColor(color);
				break;
			case 5:
				cellFormat.setVerticalInsideBorder(style);
				cellFormat.setVerticalInsideBorderColor(color);
				break;
			}
		}
	}

	/**
	 * A slot is unset when either its style or its color is undefined; both are still read, and
	 * each reads as 0 when undefined.
	 */
	private void loadBorder(CellFormat cellFormat, short styleKey,
			short colorKey, int slot) throws Throwable {
		unsetFlags[slot] = cellFormat.isUndefined(styleKey)
				|| cellFormat.isUndefined(colorKey);
		borderStyles[slot] = readBorderStyle(cellFormat, styleKey);
		borderColors[slot] = readBorderColor(cellFormat, colorKey);
	}

	/**
	 * A toggle shows selected only when its slot is set and matches the current style and color
	 * exactly; disabled or unbuilt toggles are left alone.
	 */
	private void updateToggle(int index) {
		if ((borderToggles[index] != null)
				&& borderToggles[index].isEnabled()) {
			borderToggles[index]
					.setSelected((!unsetFlags[index])
							&& (currentStyle() == borderStyles[index])
							&& (currentColor() == borderColors[index]));
		}
	}

	/**
	 * Choosing the style the slot already has clears it to 0 and keeps the old color; any other
	 * style sets both style and color. Either way the slot is marked set so apply writes it.
	 */
	void toggleBorder(int border) {
		byte style = currentStyle();
		if (borderStyles[border] == style) {
			borderStyles[border] = 0;
		} else {
			borderStyles[border] = style;
			borderColors[border] = currentColor();
		}
		unsetFlags[border] = false;
		refreshState();
	}

	void refreshState() {
		updateButtons();
		preview.repaint();
	}

	/**
	 * The color picker is enabled only for a nonzero style. Clear is enabled when any slot has a
	 * style. Outline stays enabled until all four outer toggles are selected. Inside is updated
	 * only when both inside slots apply.
	 */
	private void updateButtons() {
		byte currentStyle = currentStyle();
		currentColor();
		colorPicker.setEnabled(currentStyle != 0);
		boolean anyBorder = false;
		for (int i = 0; i < borderToggles.length; i++) {
			if (borderStyles[i] != 0) {
				anyBorder = true;
			}
			updateToggle(i);
		}
		if (multiCol && multiRow) {
			insideButton.setEnabled((!borderToggles[4].isSelected())
					|| (!borderToggles[5].isSelected()));
		}
		clearButton.setEnabled(anyBorder);
		outlineButton
				.setEnabled((!borderToggles[0]
						.isSelected())
						|| (!borderToggles[1].isSelected())
						|| (!borderToggles[2]
								.isSelected()) || (!borderToggles[3]
						.isSelected()));
	}

}
