/*
 * A base panel for dialog pages that listens to its own controls and forwards control creation,
 * focus, key presses and string lookups to its FloatingDialog. Any action, change, list selection,
 * or document insert or remove sets the changed flag, and setting it to true enables the dialog's
 * action button. The first init call runs the subclass populate and then setup, clears the changed
 * flag and restores the action button's earlier enabled state, so values filled in by code do not
 * count as edits. A subclass calls createBuilder and has the builder lay out before it uses the
 * id-based control getters. After release the panel holds no dialog, builder or focus target.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.elrevia.paint.GridMetrics;
import com.f1j.swing.Dialog;
import com.f1j.swing.EnterKeyButton;
import com.elrevia.util.Group;
import com.elrevia.util.StyleRecordReader;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.EventListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 
 * Base class for dialog panels.
 * 
 */
public abstract class AbstractDialogPanel extends JPanel
		implements ActionListener, FocusListener, KeyListener, DocumentListener, ListSelectionListener, ChangeListener,
		DialogView {

	/**
	 * Reference to associated FloatingDialog
	 */
	public FloatingDialog dialog;
	/**
	 * Set to the field that parseField last read, so reportError can return focus to the input
	 * that failed; when null, focus goes to the dialog.
	 */
	protected JComponent focusTarget;
	/**
	 * True once a control reports an edit; init clears it after populating.
	 */
	private boolean changed;
	protected DialogBuilder builder;
	/**
	 * Guards init so that populate and setup run only once unless a subclass resets it through
	 * setInitialized.
	 */
	private boolean initialized;
	protected String title;
	protected String helpText;

	public AbstractDialogPanel(FloatingDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Got an update from the view.
	 */
	public void actionPerformed(ActionEvent actionEvent) {
		setChanged(true);
	}

	/**
	 * Populate the controls on first use.
	 */
	protected void init() {
		if (!initialized) {
			initialized = true;

			// Keep the action button's enabled state across populating.
			JComponent actionButton = dialog.getActionButton();
			// Read before populate, because populate and setup may fire this panel's listeners,
			// which call setChanged(true) and would enable the button.
			boolean enabled = actionButton.isEnabled();
			runPopulate();
			setup();
			changed = false;
			actionButton.setEnabled(enabled);
		}
	}

	public void changedUpdate(DocumentEvent documentEvent) {
		// Do nothing
	}

	protected AlignmentPanel getCell(int first, int second, int third) {
		return dialog.createNumericField(first, second, third);
	}

	protected PatternPanel getListModel(int colType) {
		return dialog.createTextField(colType);
	}

	protected PatternPanel getModel(boolean noStyle) {
		return dialog.createFormatField(noStyle);
	}

	protected ColorGrid getEditor(int first, int second, int third, int fourth) {
		return dialog.createColorGrid(first, second, third, fourth);
	}

	protected ColorGrid getEditor(GridMetrics metrics) {
		return dialog.createColorGrid(metrics);
	}

	/**
	 * Returns null here; DialogBuilder asks for this component for type 4 records, so a subclass
	 * overrides it to supply that control.
	 */
	public JComponent getPage(StyleRecordReader definition) {
		return null;
	}

	protected FontPanel getRange(int length) {
		return dialog.createFontPanel(length);
	}

	protected ListenerBinder getConstraints() {
		return dialog.createValueHolder();
	}

	protected NumberFormatEditor formatString(int sec, Object[] parts) {
		return dialog.createFormatEditor(sec, parts);
	}

	protected LineStylePanel getLineStylePanel() {
		return dialog.createDateField();
	}

	protected void setup() {
		// Do nothing
	}

	protected static void setEnabledRecursive(Container container, boolean enabled) {
		FloatingDialog.setEnabledRecursive(container, enabled);
	}

	public void focusGained(FocusEvent focusEvent) {
		dialog.focusGained(focusEvent);
	}

	public void focusLost(FocusEvent focusEvent) {
		dialog.focusLost(focusEvent);
	}

	public Adapter getAdapter() {
		return dialog.getAdapter();
	}

	/**
	 * DialogBuilder places this component for type 17 records; it is null unless a subclass
	 * overrides it.
	 */
	public JComponent getActionButton() {
		return null;
	}

	/**
	 * DialogBuilder places this component for type 2 records; it is null unless a subclass
	 * overrides it.
	 */
	public JComponent getDialogPanel() {
		return null;
	}

	protected ColorGrid getEditorAt(int index) {
		return this.builder.getSpinnerAt(index);
	}

	/**
	 * DialogBuilder.layout adds its inner panel to this container, so the built controls sit
	 * directly on this panel.
	 */
	public Container getContentPane() {
		return this;
	}

	protected JComponent getDialogComponent() {
		return ((Dialog) dialog).component;
	}

	public Group getGroup2() {
		return dialog.getGroup2();
	}

	/**
	 * Fixed 10-pixel padding on every side, whatever border the panel has.
	 */
	public Insets getInsets() {
		return new Insets(10, 10, 10, 10);
	}

	protected EnterKeyButton getButton(int id) {
		return this.builder.getCustomButton(id);
	}

	protected JCheckBox getCheckBox(int id) {
		return this.builder.getCheckBox(id);
	}

	protected JComboBox getComboBox(int id) {
		return this.builder.getComboBox(id);
	}

	protected JLabel getLabel(int id) {
		return this.builder.getLabel(id);
	}

	protected JPanel getPanel(int id) {
		return this.builder.getPanel(id);
	}

	protected JRadioButton getRadioButton(int id) {
		return this.builder.getRadioButton(id);
	}

	public JSlider getSlider(int id) {
		return this.builder.getSlider(id);
	}

	protected JTextField getTextField(int id) {
		return this.builder.getTextField(id);
	}

	/**
	 * DialogBuilder passes this panel to every addToGrid call during layout.
	 */
	public EventListener getListener() { return this; }

	protected void refresh() {
		dialog.lock();
	}

	protected RotationField getSpinner(int id) {
		return this.builder.getSpinner(id);
	}

	/**
	 * DialogBuilder places this component for type 6 records; it is null unless a subclass
	 * overrides it.
	 */
	public JComponent getMainPanel() {
		return null;
	}

	protected String getString(int id) {
		return this.dialog.getString(id);
	}

	protected SortableList getList(int id) {
		return this.builder.getList(id);
	}

	protected ScrollableTextArea getPair(int id) {
		return this.builder.getPair(id);
	}

	public String getHelpText() {

		return helpText;
	}

	public String getTitle() {
		return title;
	}

	protected TitledPanel getCustomPanel(int id) {
		return this.builder.getCustomPanel(id);
	}

	/**
	 * Populate the controls.
	 */
	protected abstract void populate() throws Throwable;

	protected void relayout() {
		if (builder != null) {
			// Uses tighter top margins than build (-8 instead of -3). layout re-reads the
			// definition and creates every control again, so references taken earlier point to the
			// old controls.
			builder.layout(new Insets(-8, -5, -2, -5));
		}
	}

	/**
	 * Any Throwable from populate is discarded, so init still goes on to setup, and a failure
	 * while filling the controls raises no error.
	 */
	void runPopulate() {
		try {
			populate();
		} catch (Throwable local) {
			return;
		}
	}

	public void insertUpdate(DocumentEvent event) {
		markChanged();
	}

	protected boolean isInitialized() {
		return initialized;
	}

	public boolean isChanged() {
		return changed;
	}

	public void keyPressed(KeyEvent event) {
		dialog.keyPressed(event);
	}

	public void keyReleased(KeyEvent event) {
		// do nothing
	}

	public void keyTyped(KeyEvent event) {
		// do nothing
	}

	/**
	 * The cast requires the dialog to be a TabbedDialog.
	 */
	protected void ok() {
		((TabbedDialog) dialog).resetTabs();
	}

	protected void cancel() {
		dialog.unlock();
	}

	public void removeUpdate(DocumentEvent event) {
		markChanged();
	}

	protected abstract void apply() throws Throwable;

	protected void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	protected void setChanged(boolean changed) {
		this.changed = changed;
		if (changed) {
			dialog.getActionButton().setEnabled(true);
		}
	}

	protected void createBuilder(int dialogId, int dialogIndex) {
		// helpText comes from the dialog string table at dialogIndex, the same index the builder
		// uses to select its definition.
		helpText = getString(dialogIndex);
		builder = new DialogBuilder(this, dialogId, dialogIndex);
	}

	public void setTitle(String s) {
		title = s;
	}

	protected int lookupIndex(String table) {
		return dialog.confirm(table);
	}

	protected void reportError(Throwable error) {
		dialog.showError(error);

		// The focus target is the field last read by parseField, which is normally the one whose
		// parsing failed.
		if (focusTarget == null) {
			dialog.requestFocus();
		} else {
			focusTarget.requestFocus();
		}
	}

	/**
	 * Got an update from the view.
	 */
	public void stateChanged(ChangeEvent event) {
		setChanged(true);
	}

	protected double parseField(JTextField field) throws Exception {
		try {
			// Set before parsing so that a failure leaves focus pointing at this field. For
			// example, the text "abc" makes Double.valueOf throw, and that is rethrown as an
			// Exception whose message is dialog string 24.
			focusTarget = field;
			return Double.valueOf(field.getText());
		} catch (Throwable ex) {
			throw new Exception(getString(24));
		}
	}

	/**
	 * Get the integer value from an Edit control.
	 */
	protected int parseInt(JTextField field) throws Exception {
		// The cast truncates toward zero, so "3.9" gives 3 and "-2.7" gives -2; values beyond the
		// int range clamp to Integer.MAX_VALUE or MIN_VALUE.
		return (int) parseField(field);
	}

	protected void markChanged() {
		setChanged(true);
	}

	protected void setSelected(int id) throws Exception {
		dialog.failWithException(id);
	}

	public void valueChanged(ListSelectionEvent event) {
		setChanged(true);
	}

	protected void release() {
		// After this call, any method that uses the dialog or the builder throws a
		// NullPointerException.
		dialog = null;
		focusTarget = null;
		builder = null;
	}
}
