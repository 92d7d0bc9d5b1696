/*
 * Binds a group box to the view and keeps a ControlBinding for each object inside it. attach
 * records the group rectangle and, if no control exists yet and the binding is showing, builds the
 * member bindings from each object's mapped cell span before attaching itself. detach tears the
 * members down before the group. A move or resize scales every member from the old group rectangle
 * to the new one and writes the new positions back to the objects. Invalidation, scaling, lookup
 * and bounds copying iterate the members, so they rely on attach having built the list.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.RectRegion;
import com.quavivan.ui.Control;

import java.util.Vector;

class ObjectGroup extends ControlBinding {

	private Vector members;
	private int groupX1, groupY1, groupX2, groupY2;

	ObjectGroup(SheetPainter ctx, GroupBoxObject object, int x1, int y1, int x2, int y2) {
		super(ctx, object, x1, y1, x2, y2);
	}

	protected void attach(int x1, int y1, int x2, int y2) {
		groupX1 = x1;
		groupY1 = y1;
		groupX2 = x2;
		groupY2 = y2;
		if (control == null && isShowing()) {
			GroupBoxObject bindingx = (GroupBoxObject) super.object;
			members = new Vector();
			Bounds bounds = new Bounds();
			for (int i = 0; i < bindingx.getNumObjects(); i++) {
				GRObject object = bindingx.getObject(i);
				ObjectAnchor pos = object.m_pos;
				view.mapSpanToRect(pos, bounds);
				// Member rectangles are exclusive on the right and bottom, hence the +1 on the
				// mapped span.
				members.addElement(object.newEntry(view, bounds.left, bounds.top, bounds.right + 1, bounds.bottom + 1));
			}

			super.attach(x1, y1, x2, y2);
		}
	}

	void detach() {
		if (members != null) {
			// Removes from the front, detaching each member before it leaves the list.
			while (members.size() > 0) {
				getMember(0).detach();
				members.removeElementAt(0);
			}
			members = null;
		}
		super.detach();
	}

	void addInvalidRegion(RectRegion x1) {
		for (int i = 0; i < members.size(); i++)
			getMember(i).addInvalidRegion(x1);
	}

	ControlBinding findByControl(Control control) {
		ControlBinding pos = super.findByControl(control);
		if (pos != null) return pos;
		for (int i = 0; i < members.size(); i++) {
			pos = getMember(i).findByControl(control);
			if (pos != null) return pos;
		}
		return null;
	}

	ControlBinding getMember(int index) {
		return (ControlBinding) members.elementAt(index);
	}

	boolean updateBounds(int x1, int y1, int x2, int y2) {
		// Example: a group going from (0,0)-(100,50) to (0,0)-(200,100) moves a member at left 10,
		// top 20 to 20, 40. Adding 0.5 before truncation rounds non-negative results to the
		// nearest pixel.
		if (x1 != groupX1 || y1 != groupY1 || x2 != groupX2 || y2 != groupY2) {
			int w = x2 - x1;
			int h = y2 - y1;
			int ow = groupX2 - groupX1;
			int oh = groupY2 - groupY1;
			int px1, py1, px2, py2;
			GRObjectPos cellPos = new GRObjectPos(0.0, 0.0, 0.0, 0.0);
			// scale each member from the old group rectangle into the new one
			for (int i = 0;i < members.size();i++) {
				ControlBinding control = getMember(i);
				px1 = (int)(x1 + (control.bounds.left - groupX1) * w / (double)ow + 0.5);
				py1 = (int)(y1 + (control.bounds.top - groupY1) * h / (double)oh + 0.5);
				px2 = (int)(x1 + (control.bounds.right - groupX1) * w / (double)ow + 0.5);
				py2 = (int)(y1 + (control.bounds.bottom - groupY1) * h / (double)oh + 0.5);
				control.updateBounds(px1, py1, px2, py2);
				// Converts the member's new pixel rectangle back to a cell-anchored position and
				// stores it on its object, so the model follows the resize.
				GroupBoxObject.setPosFromRect(this.view, cellPos, control.bounds.left, control.bounds.top,control.bounds.right, control.bounds.bottom);
				control.object.m_pos.setFromPoints(cellPos.getX1(), cellPos.getY1(), cellPos.getX2(), cellPos.getY2());
			}
			// The stored rectangle changes only after every member is scaled, because the loop
			// measures from the old one.
			groupX1 = x1;
			groupY1 = y1;
			groupX2 = x2;
			groupY2 = y2;
		}
		return super.updateBounds(x1, y1, x2, y2);
	}

	void setScale(int scale) {
		for (int i = 0;i < members.size();i++) getMember(i).setScale(scale);
		super.setScale(scale);
	}

	void copyBounds(Bounds bnds) {
		super.copyBounds(bnds);
		for (int i = 0;i < members.size();i++) {
			ControlBinding m = getMember(i);
			Bounds mb = m.getSavedBounds();
			// Recomputes each member's handle bounds into its saved bounds and copies that member
			// only when they overlap the given area.
			m.object.computeHandleBounds(this.view, m.bounds, mb);
			if (mb.intersectWith(bnds)) m.copyBounds(mb);
		}
	}

}
