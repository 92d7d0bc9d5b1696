package com.menu.swing.tools;

import javax.swing.JInternalFrame;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Extends the standard Swing undo manager so that the FrameUndoableEdits of
 * a frame can be removed.
 */
 public class FrameUndoManager extends UndoManager {

	/**
	 * Removes the undoable edits associated with the given frame.
	 */
	 public void removeEditsFor(JInternalFrame frame) {
		// Every edit is cast, so the manager must only hold FrameUndoableEdits.
		for (int i = 0; i < edits.size(); i++) {
			FrameUndoableEdit edit = (FrameUndoableEdit)edits.elementAt(i);
			if (edit.getFrame() == frame) {
				trimEdits(i, i);
				// trimEdits removes the entry, so the index steps back to look at the element that
				// moved into its place.
				i--;
			}
		}
	}

	/**
	 * Returns the next redo name.
	 */
	 public synchronized String getRedoName() {
		// Names are returned only while the manager is still in progress; once it has ended, both
		// return null.
		if (isInProgress() && canRedo()) {
			UndoableEdit edit = editToBeRedone();
			return edit.getPresentationName();
		} else {
			return null;
		}
	}

	/**
	 * Returns the next undo name.
	 */
	 public synchronized String getUndoName() {
		if (isInProgress() && canUndo()) {
			UndoableEdit edit = editToBeUndone();
			return edit.getPresentationName();
		} else {
			return null;
		}
	}
}
