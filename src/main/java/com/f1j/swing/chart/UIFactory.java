/*
 * Drives the chart's right-click menu and the dialogs behind it. showPopupMenu maps the selection
 * type to popupCommand, builds the popup once, and shows it. The menu then calls back
 * updateItemState to set each item's visibility, enabling and label from popupCommand, endUpdate
 * to keep the menu on screen, and onItemAction to open a dialog or run an action. clear tears down
 * the popup and undo handler and nulls the chart, so the factory cannot be used afterwards.
 */
package com.f1j.swing.chart;

import com.elrevia.chart.ChartModel;
import com.elrevia.chart.Constants;
import com.elrevia.chart.Selection;
import com.grid.mvc.Command;
import com.grid.mvc.HandlerList;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.f1j.swing.Panel;
import com.menu.swing.tools.AcceleratorMap;
import com.menu.swing.tools.ActionState;
import com.menu.swing.tools.ContextMenu;
import com.menu.swing.tools.FloatingDialog;
import com.menu.swing.tools.MenuBuilder;
import com.menu.swing.tools.MenuCallback;
import com.menu.swing.tools.TabbedDialog;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Mapper;
import com.elrevia.util.Obj;
import com.elrevia.util.RscBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.lang.reflect.Constructor;

public class UIFactory extends Obj implements MenuCallback, Constants {
	/**
	 * The chart's undoable-edit listener is added when the popup is first created and removed in
	 * clear.
	 */
	private HandlerList undoSupport;
	private JChart chart;
	private ContextMenu popupMenu;
	/**
	 * Resource id chosen from the selection type in showPopupMenu, where -1000 means no recognised
	 * selection. updateItemState reads it for visibility and for the label of item 334.
	 */
	private int popupCommand;
	private boolean wizardAvailable;
	private boolean hasLineDialog;
	private boolean hasFormatDialog;
	/**
	 * Limits for the popup's right and bottom edges: the screen size less 10 percent. A 1920 by
	 * 1080 screen gives 1728 by 972.
	 */
	private int maxPopupWidth;
	private int maxPopupHeight;
	private Point popupLocation;

	public UIFactory(JChart chart) {
		this.chart = chart;
		this.undoSupport = new HandlerList();
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		this.maxPopupWidth = screenSize.width;
		this.maxPopupHeight = screenSize.height;
		this.maxPopupWidth -= (int)Math.floor((double)this.maxPopupWidth * 0.1D);
		this.maxPopupHeight -= (int)Math.floor((double)this.maxPopupHeight * 0.1D);
	}

	@Override
	public void endUpdate(int depth) {
		// popupLocation holds the chart-relative click point. It is flipped left or up by the menu
		// size if the menu would pass a limit, then made absolute. Example: chart at screen x
		// 1500, click at 200, menu 100 wide gives 1800, which is over 1728, so x becomes 100 and
		// finally 1600.
		Point screenLocation = this.chart.getLocationOnScreen();
		Dimension menuSize = this.popupMenu.getPreferredSize();
		if(screenLocation.x + this.popupLocation.x + menuSize.width > this.maxPopupWidth) {
			this.popupLocation.x -= menuSize.width;
		}

		if(screenLocation.y + this.popupLocation.y + menuSize.height > this.maxPopupHeight) {
			this.popupLocation.y -= menuSize.height;
		}

		this.popupLocation.x += screenLocation.x;
		this.popupLocation.y += screenLocation.y;
		this.popupMenu.setLocation(this.popupLocation);
	}

	public void clear() {
		// Works whether or not the popup was ever built; the undo handler is removed either way.
		if(this.popupMenu != null) {
			this.popupMenu.setVisible(false);
			this.popupMenu.removeAll();
			this.popupMenu.setInvoker(null);
			this.popupMenu = null;
		}

		// Other methods dereference chart and undoSupport, so after these are nulled the factory
		// must not be called again.
		this.undoSupport.removeHandler(this.chart.findUndoableEditListener());
		this.undoSupport = null;
		this.chart = null;
	}

	public int countItems(int itemId) {
		return 0;
	}

	public AcceleratorMap getKeyMap() {
		return null;
	}

	private void createPopupMenu() {
		// The popup is built from resource 347, and the wizard and dialog flags are cached once
		// here rather than rechecked each time the menu opens.
		MenuBuilder builder = new MenuBuilder(this.chart.getAdapter().getGroup());
		this.popupMenu = builder.buildPopupMenu(this, 347, 347);
		this.wizardAvailable = this.chart.isWizardAvailable();
		this.hasLineDialog = this.isDialogAvailable((short)39);
		this.hasFormatDialog = this.isDialogAvailable((short)42);
		this.undoSupport.addHandler(this.chart.findUndoableEditListener());
	}

	private boolean isDialogAvailable(short mapIndex) {
		try {
			// A dialog counts as available only when the data source's class name equals map entry
			// 21 and the class named by the given entry loads. Any exception means unavailable.
			if(this.chart.getChartModel().getDataSource().getClass().getName().equals(Mapper.m_strMap[21])) {
				Class.forName(Mapper.m_strMap[mapIndex]);
				return true;
			}
		} catch (Throwable e) {
			;
		}

		return false;
	}

	private void showDialog(short mapIndex) {
		try {
			Container parent = this.chart.getParent();
			// The dialog is created by reflection through a public constructor taking the parent's
			// exact runtime class and the type named by entry 40. If no constructor matches or
			// anything throws, nothing is shown.
			Class[] paramTypes = new Class[]{parent.getClass(), Class.forName(Mapper.m_strMap[40])};
			Object[] args = new Object[]{parent, this.chart.getChartModel().getDataSource()};
			Class dialogClass = Class.forName(Mapper.m_strMap[mapIndex]);
			Constructor constructor = dialogClass.getConstructor(paramTypes);
			FloatingDialog dialog = (FloatingDialog)constructor.newInstance(args);
			// Entry 39 opens on its tab 1.
			if(mapIndex == 39) {
				((TabbedDialog)dialog).selectTab(1);
			}

			dialog.setVisible(true);
		} catch (Throwable e) {
			;
		}

	}

	public boolean onItemAction(int itemId, int flags, Component source) {
		JChart chart = this.chart;
		// Everything thrown in the switch is caught, so releaseLock runs after both success and
		// failure.
		chart.getLock();

		try {
			switch(itemId) {
				case 335:
					new ChartGeneralPage(chart).setVisible(true);
					break;
				case 336:
					new PlotOptionsPage(chart).setVisible(true);
					break;
				case 337:
					new LegendDialog(chart).setVisible(true);
					break;
				case 338:
					new SeriesListDialog(chart).setVisible(true);
					break;
				case 339:
					chart.launchWizard(false);
					break;
				case 340:
					new ChartTypeDialog(chart).setVisible(true);
					break;
				case 341:
					this.showDialog((short)39);
					break;
				case 342:
					this.showDialog((short)42);
					break;
				case 343: {
					// The edit is taken before the model changes, and the new trend line (type 19)
					// is selected so the dialog edits it. The chart's listener is removed from the
					// dialog, so only this combined edit is dispatched. On cancel, the series
					// selection is restored and the trend line removed.
					Command edit = this.createUndoableEdit2(itemId);
					ChartModel chartModel = this.chart.getChartModel();
					int seriesIndex = chartModel.getSeriesIndex();
					int trendLine = chartModel.addTrendLine(seriesIndex);
					Selection selection = new Selection((short)19, trendLine);
					selection.setTrendLineSeriesIndex(seriesIndex);
					chartModel.setSelection(selection);
					TrendLineDialog dialog = new TrendLineDialog(chart);
					dialog.selectTab(1);
					dialog.removeListener(chart.findUndoableEditListener());
					dialog.setVisible(true);
					if(dialog.wasCanceled()) {
						selection.setType((short)9);
						selection.setIndex(seriesIndex);
						chartModel.setSelection(selection);
						chartModel.removeTrendLine(trendLine);
					} else {
						this.undoSupport.dispatch(edit);
					}
					break;
				}
				case 344: {
					// The edit is created and dispatched before the trend line is removed; the
					// owning series (type 9) is then reselected.
					this.undoSupport.dispatch(this.createUndoableEdit2(itemId));
					ChartModel chartModel = this.chart.getChartModel();
					int seriesIndex = chartModel.getSeriesIndex();
					chartModel.removeTrendLine();
					chartModel.setSelection(new Selection((short)9, seriesIndex));
					break;
				}
				case 345:
					new PrintDialog(chart).setVisible(true);
					break;
				case 346:
					chart.print(false, null);
					break;
				default:
					// Any other item, including 334, opens the dialog for the current selection.
					this.showSelectionDialog();
			}
		} catch (Throwable e) {
			;
		}

		chart.releaseLock();
		return true;
	}

	private Command createUndoableEdit2(int itemId) throws F1Exception {
		// With no active handler no snapshot is taken and null is returned. The edit's label is
		// the resource text for itemId.
		if(this.undoSupport.anyHandlerActive()) {
			RscBase resources = Resources.getGroupResources(this.chart.getAdapter().getGroup());
			return this.chart.getChartModel().createUndoableEdit(resources.getPlainText(itemId));
		} else {
			return null;
		}
	}

	public void beginUpdate(int depth) {
	}

	public void showPopupMenu(Point point) {
		// Types 7 and 8 share a command, as do 10 and 12 and 17 and 18. Any unlisted type gives
		// -1000.
		switch(this.chart.getChartModel().getSelection().getType()) {
			case 1:
				this.popupCommand = 348;
				break;
			case 2:
				this.popupCommand = 356;
				break;
			case 3:
				this.popupCommand = 349;
				break;
			case 4:
				this.popupCommand = 355;
				break;
			case 5:
				this.popupCommand = 351;
				break;
			case 6:
				this.popupCommand = 352;
				break;
			case 7:
			case 8:
				this.popupCommand = 350;
				break;
			case 9:
				this.popupCommand = 353;
				break;
			case 10:
			case 12:
				this.popupCommand = 358;
				break;
			case 11:
				this.popupCommand = 357;
				break;
			case 13:
				this.popupCommand = 359;
				break;
			case 14:
				this.popupCommand = 361;
				break;
			case 15:
				this.popupCommand = 354;
				break;
			case 16:
				this.popupCommand = 360;
				break;
			case 17:
			case 18:
				this.popupCommand = 362;
				break;
			case 19:
				this.popupCommand = 363;
				break;
			default:
				this.popupCommand = -1000;
		}

		// Kept for endUpdate, which repositions the menu after show.
		this.popupLocation = point;
		if(this.popupMenu == null) {
			this.createPopupMenu();
		}

		this.popupMenu.show(this.chart, point.x, point.y);
	}

	public void showSelectionDialog() throws F1Exception {
		// Each type opens its own dialog. An unlisted type throws F1Exception 35, which
		// onItemAction catches silently.
		switch(this.chart.getChartModel().getSelection().getType()) {
			case 1:
				new ChartGeneralPage(this.chart).setVisible(true);
				break;
			case 2:
			case 6:
				new ChartItemDialog(this.chart).setVisible(true);
				break;
			case 3:
				new PlotOptionsPage(this.chart).setVisible(true);
				break;
			case 4:
				new LegendDialog(this.chart).setVisible(true);
				break;
			case 5:
				new AxisScaleDialog(this.chart).setVisible(true);
				break;
			case 7:
			case 8:
			case 13:
			case 14:
			case 15:
			case 16:
				new CategorySeriesPage(this.chart).setVisible(true);
				break;
			case 9:
				new PieSeriesPage(this.chart).setVisible(true);
				break;
			case 10:
			case 12:
				new DataLabelDialog(this.chart).setVisible(true);
				break;
			case 11:
				new SeriesDialog(this.chart).setVisible(true);
				break;
			case 17:
			case 18:
				new SpecialSeriesPage(this.chart).setVisible(true);
				break;
			case 19:
				new TrendLineDialog(this.chart).setVisible(true);
				break;
			default:
				throw new F1Exception((short)35);
		}

	}

	@Override
	public boolean updateItemState(ActionState item, Component evtSource) {
		Panel chartPanel = this.chart;
		chartPanel.getLock();

		try {
			// Each flag compares popupCommand with the id that showPopupMenu assigns to one
			// selection type.
			boolean noSelection = this.popupCommand == -1000;
			boolean plotSelected = this.popupCommand == 349;
			boolean chartSelected = this.popupCommand == 348;
			boolean legendSelected = this.popupCommand == 355;
			boolean seriesSelected = this.popupCommand == 353;
			boolean type11Selected = this.popupCommand == 357;
			boolean type6Selected = this.popupCommand == 352;
			boolean type2Selected = this.popupCommand == 356;
			switch(item.id) {
				case 334:
					if(noSelection) {
						item.visible = false;
					} else {
						item.enabled = item.visible = true;
						Group group = this.chart.getAdapter().getGroup();
						RscBase resources = Resources.getResources(group, group != null?group.getLcid():0);
						// The label's placeholder is filled with the first line of the
						// popupCommand resource. The language comes from the group's locale id, or
						// 0 when there is no group.
						item.label = RscBase.substitutePlaceholders(item.label, resources.getFirstLine(this.popupCommand), (String)null, (String)null);
					}
					break;
				case 335:
					item.visible = item.enabled = !chartSelected;
					break;
				case 336:
					item.visible = item.enabled = !plotSelected;
					break;
				case 337:
					item.visible = item.enabled = !legendSelected;
					break;
				case 338:
					// Item 338 is visible for chart, plot, legend or no selection, and in that case
					// it is enabled only when the chart has series.
					item.visible = chartSelected || noSelection || plotSelected || legendSelected;
					if(item.visible) {
						item.enabled = this.chart.getChartModel().getSeriesCount() > 0;
					}
					break;
				case 339:
					item.visible = item.enabled = this.wizardAvailable && (chartSelected || noSelection || plotSelected);
					break;
				case 340:
					item.visible = item.enabled = chartSelected || noSelection || plotSelected;
					break;
				case 341:
					item.visible = item.enabled = this.hasLineDialog && (chartSelected || noSelection || plotSelected || legendSelected || seriesSelected || type11Selected || type2Selected || type6Selected);
					break;
				case 342:
					item.visible = item.enabled = this.hasFormatDialog && (chartSelected || noSelection);
					break;
				case 343:
					// Shown only for a series. It is enabled only when the chart uses trend lines
					// and has more than one data point.
					item.visible = seriesSelected;
					if(seriesSelected) {
						ChartModel chartModel = this.chart.getChartModel();
						item.enabled = chartModel.usesTrendLines() && chartModel.getDataPointCount() > 1;
					}
					break;
				case 344:
					// Shown only when a trend line (command 363) is selected.
					item.visible = item.enabled = this.popupCommand == 363;
					break;
				case 345:
				case 346:
					item.visible = item.enabled = chartSelected || noSelection;
			}
		} catch (Throwable e) {
			;
		}

		chartPanel.releaseLock();
		return true;
	}
}
