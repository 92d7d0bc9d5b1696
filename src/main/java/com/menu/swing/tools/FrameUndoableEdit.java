package com.menu.swing.tools;

import com.grid.mvc.Command;

import javax.swing.JInternalFrame;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class FrameUndoableEdit extends AbstractUndoableEdit {

	private Command action;
	private JInternalFrame frame;

	/**
	 * Creates an undoable edit that is associated with a frame.
	 * @param action the command to wrap in this edit
	 * @param frame the frame
	 */
	public FrameUndoableEdit(Command action, JInternalFrame frame) {
		this.action = action;
		this.frame = frame;
	}

	/**
	 * Selects the underlying frame if possible.
	 */
	private void selectFrame() {
		// Try to select the frame
		try {
			// The frame may be null after die().
			if (frame == null) {
				return;
			}
			if (!frame.isSelected()) {
				frame.setSelected(true);
			}
		} 
		// Failed, but don't throw an exception
		catch (Throwable e) {
		}
	}

	/**
	 * Performs cleanup in addition to the standard UndoableEdit cleanup.
	 * @see javax.swing.undo.AbstractUndoableEdit#die
	 */
	public void die() {
		// The command is cancelled before the references are cleared; after die() the name, undo
		// and redo can no longer be used.
		action.cancel();
		action = null;
		frame = null;
		super.die();
	}

	/**
	 * Returns the frame.
	 * @return the frame
	 */
	JInternalFrame getFrame() {
		return frame;
	}

	/**
	 * Returns the presentation name of this edit.
	 * Delegates to the wrapped command.
	 * @see javax.swing.undo.AbstractUndoableEdit#getPresentationName()
	 */
	public String getPresentationName() {
		return action.getName();
	}

	/**
	 * Redoes the last redone action.
	 * Delegates to the wrapped commannd.
	 * @see Command#execute
	 */
	public void redo() throws CannotRedoException {
		// Redoes the operation
		try {
			// The command runs first; if it throws, the state kept by the superclass is left as it
			// was, and redo can be tried again.
			action.execute();
		} 
		// Failed, report it as a CannotRedoException
		catch (Throwable e) {
			throw new CannotRedoException();
		}
		// Perform standard redo logic
		selectFrame();
		super.redo();
	}

	/**
	 * Undoes the last action.
	 * Delegates to the wrapped commannd.
	 * @see Command#undo
	 */
	public void undo() throws CannotUndoException {
		// Undoes the operation
		try {
			// Same order as redo: a failed command leaves the edit's undo state as it was.
			action.undo();
		} 
		// Failed, report it as a CannotUndoException
		catch (Throwable e) {
			throw new CannotUndoException();
		}
		// Perform standard undo logic
		selectFrame();
		super.undo();
	}
}
