/*
 * Undoable command that holds a copy of a chart document taken at construction. execute and undo
 * both swap contents between the live document and the copy while holding its lock, so each call
 * reverses the previous one.
 */
package com.elrevia.chart;

import com.grid.mvc.Command;
import com.elrevia.util.F1Exception;

public class SheetSnapshot implements Command {
	private DefaultChartDocument snapshot;
	private DefaultChartDocument source;
	private String name;

	public SheetSnapshot(DefaultChartDocument grid, String name) throws F1Exception {
		this.source = grid;
		snapshot = new DefaultChartDocument();
		snapshot.copyFrom(source);
		this.name = name;
	}

	@Override
	public void cancel() {
		snapshot = null;
		source = null;
	}

	public String getName() {
		return name;
	}

	@Override
	public void execute() throws F1Exception {
		syncUnderLock();
	}

	private void syncUnderLock() throws F1Exception {
		// The lock is released in finally even if a copy fails partway.
		source.getLock();
		try {
			/* saves the current sheet for redo later */
			DefaultChartDocument redoGrid = new DefaultChartDocument();
			redoGrid.copyFrom(source);
			/* put the cached one back */
			source.copyFrom(snapshot);
			snapshot.copyFrom(redoGrid);
		} finally {
			source.releaseLock();
		}
	}

	@Override
	public void undo() throws F1Exception {
		syncUnderLock();
	}

}
