/*
 * Input-line panel for a view, holding a text area built by the owner's adapter and, in expanded
 * mode, a framed box on the left showing the anchor cell's reference. updateIfNeeded recomputes
 * the layout only when the base class flagged an update or the book's expanded state flipped.
 * paintFrame and refreshIfChanged both call it before using the rectangles. refreshIfChanged
 * rebuilds the reference text and repaints the box only when the text differs from what was last
 * drawn.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.View2;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.GridMetrics;
import com.quavivan.ui.TextComponent2;
import com.elrevia.util.Obj;
import com.elrevia.util.TextBuffer;

public class InputLinePanel extends View2 {

	private ViewState owner;
	private View view;
	private Bounds2 bounds;
	private Bounds editRect, clipRect;
	private TextBuffer savedText, currentText;
	private boolean initialized, expanded;
	TextComponent2 textArea;

	public InputLinePanel(ViewState owner) {
		this.setModelAndAdapter(owner.view.getModel(), owner.getAdapter().createPanel(this, null).getAdapter());
		this.owner = owner;
		view = owner.view;
		bounds = new Bounds2();
		editRect = new Bounds();
		clipRect = new Bounds();
		savedText = new TextBuffer();
		currentText = new TextBuffer();
		initialized = true;
		textArea = owner.getAdapter().createTextArea();
		owner.switchField(textArea);
		addItem(textArea, false);
	}

	public void updateIfNeeded() {
		boolean changed = super.needsUpdate;
		super.updateIfNeeded();
		// The local flag follows the book state, flipping once per change, and any flip forces a
		// relayout.
		if (expanded != view.getBookState().isExpanded()) {
			expanded = !expanded;
			changed = true;
		}
		getContentBounds(new Bounds2());
		if (changed) {
			getContentBounds(bounds);
			// The edit box starts 3 pixels below the top and is one text height minus 2 tall; it
			// has zero width unless expanded, when it spans x+3 to x+84.
			editRect.set(0, bounds.y + 2 + 1, 0,
					(bounds.y + 2 + 1) + (getTextHeight() - 2));
			if (expanded) {
				editRect.left = bounds.x + 3;
				editRect.right = bounds.x + 84;
			}
			// The text area starts 6 pixels right of the edit box and stops 3 short of the right
			// edge; for example, with x 0, width 300 and expanded, it spans 90 to 297.
			clipRect.set(editRect.right + 6, bounds.y + 2, bounds.x
					+ bounds.width - 3, bounds.y + 2 + getTextHeight());
			// An empty or inverted rectangle, as in a panel that is too narrow, leaves the text
			// area where it was.
			if (clipRect.right > clipRect.left && clipRect.bottom > clipRect.top) {
				textArea.setBounds(clipRect.left, clipRect.top, clipRect.getWidth(), clipRect.getHeight());
				owner.requestRefresh();
			}
		}
	}

	public int getPreferredHeight() {
		return getTextHeight() + 4 + 1 + 2;
	}
	
	public int getTextHeight() {
		return textArea.getPreferredSize().height;
	}

	public GridMetrics createLayout() {
		return view.getPalette();
	}

	public void paintFrame(Canvas g, int width, int height, int scrollX, int scrollY) {
		updateIfNeeded();
		g.draw3DRect(bounds.x, bounds.y, bounds.width, bounds.height, true);
		paintText(g);
	}

	private void paintText(Canvas g) {
		if (expanded) {
			g.setFont(Obj.statusFont);
			g.draw3DRect(editRect.left, editRect.top, editRect.getWidth(), editRect.getHeight(), false);
			g.setRotation(3);
			g.drawText(savedText, editRect, 1058);
		}
	}

	public void refreshIfChanged() {
		updateIfNeeded();
		if (expanded) {
			currentText.clear();
			int col = view.getAnchorCol();
			int row = view.getAnchorRow();
			TextBuffer buf = currentText;
			ColumnLabelWriter.write(col, buf);
			// The row is appended 1-based, so anchor row index 4 appends 5 after the column label.
			buf.appendInt(row + 1);
			if (!savedText.contentEquals(currentText)) {
				savedText.copyFrom(currentText);
				invalidateRect(editRect.left, editRect.top, editRect.getWidth(), editRect.getHeight());
			}
		}
	}

}
