/*
 * Builds a dialog's controls from a resource list of records and keeps them in a singly linked
 * chain of DialogItem entries keyed by record id. The first pass of layout creates one component
 * per record according to its type code. In that pass a label with a mnemonic is tied to the next
 * focusable control, and radio buttons are grouped. The second pass rewinds the same records and
 * places each component through GridBagHelper, either into the owner's inner panel or into the
 * panel of the record's parent. After layout, the typed getters, setItems, selectRadio and
 * getSelectedIndex find controls by walking the chain from firstItem. getString depends on the
 * resources that layout sets.
 */
package com.menu.swing.tools;

import com.f1j.stdgui.Resources;
import com.f1j.swing.EnterKeyButton;
import com.f1j.swing.GridBagHelper;
import com.elrevia.util.Lookup;
import com.elrevia.util.Obj;
import com.elrevia.util.StyleRecordReader;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Insets;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * The main purpose of this class is to create the labels and text boxes to populate a Dialog.
 * This class takes a dialog box resource and creates a dialog box accordingly.
 */
public class DialogBuilder extends Obj implements Lookup {
	/**
	 * Together with dialogIndex it selects the definition in getFormatEntries; it is also the
	 * string id used as the fallback title.
	 */
	private int dialogId;
	private int dialogIndex;
	/**
	 * Null until layout runs, so getString and the resource-id setItems overloads need layout
	 * first.
	 */
	private Resources resources;
	private StyleRecordReader definition;
	private DialogView owner;
	/**
	 * Head of the item chain in record order; it stays null before layout, so every lookup returns
	 * null then.
	 */
	private DialogItem firstItem;

	protected DialogBuilder(DialogView owner, int dialogId, int dialogIndex) {
		this.dialogId = dialogId;
		this.dialogIndex = dialogIndex;
		this.owner = owner;
		this.firstItem = null;
	}

	/**
	 * Add strings from resources to a list.
	 */
	public void setItems(int id, int resourceId) {
		// The resource string is split on ';' into one item per token.
		setItems(id, getString(resourceId));
	}

	/**
	 * Add strings to a list.
	 */
	public void setItems(int id, String value) {
		// The id must name a JComboBox, or the cast fails.
		setItems((JComboBox) getComponent(id), value);
	}

	public void setItems(JComboBox comboBox, int resourceId) {
		setItems(comboBox, getString(resourceId));
	}

	/**
	 * For example, "Left;Center;Right" gives three items. StringTokenizer skips empty tokens, so
	 * "a;;b" gives two.
	 */
	public void setItems(JComboBox comboBox, String text) {
		setItems(comboBox, split(text));
	}

	public void setItems(JComboBox comboBox, String[] items) {
		// Replaces the whole model, so earlier items and any selection are lost.
		comboBox.setModel(new DefaultComboBoxModel<String>(items));
	}

	public void setItems(SortableList list, int resourceId) {
		setItems(list, getString(resourceId));
	}

	public void setItems(SortableList list, String text) {
		setItems(list, split(text));
	}

	public void setItems(SortableList list, String[] items) {
		list.setItemArray(items);
	}

	/**
	 * Get check box state.
	 */
	public boolean endUpdate(int id) {
		// Returns the check box's selection state; the id must name a JCheckBox.
		return ((JCheckBox) getComponent(id)).isSelected();
	}

	public TriStateCheckBox getButton(int id) {
		return (TriStateCheckBox) getComponent(id);
	}

	public ColorGrid getSpinnerAt(int id) {
		return (ColorGrid) getComponent(id);
	}

	/**
	 * Linear scan from firstItem. If ids repeat, the first match wins; the result is null when no
	 * item has the id.
	 */
	public JComponent getComponent(int id) {
		for (DialogItem item = firstItem; item != null; item = item.next) {
			if (item.index == id) {
				return item.component;
			}
		}
		return null;
	}

	/**
	 * Same scan as getComponent, but it returns the item so callers can reach its panel and flags.
	 */
	protected DialogItem findItem(int index) {
		for (DialogItem item = firstItem; item != null; item = item.next) {
			if (item.index == index) {
				return item;
			}
		}
		return null;
	}

	public EnterKeyButton getCustomButton(int id) {
		return (EnterKeyButton) getComponent(id);
	}

	public JCheckBox getCheckBox(int id) {
		return (JCheckBox) getComponent(id);
	}

	public JComboBox getComboBox(int id) {
		return (JComboBox) getComponent(id);
	}

	public JLabel getLabel(int id) {
		return (JLabel) getComponent(id);
	}

	public JPanel getPanel(int id) {
		return (JPanel) getComponent(id);
	}

	public JRadioButton getRadioButton(int id) {
		return (JRadioButton) getComponent(id);
	}

	/**
	 * Get slider.
	 */
	public JSlider getSlider(int id) {
		return (JSlider) getComponent(id);
	}

	public JTextField getTextField(int id) {
		return (JTextField) getComponent(id);
	}

	public RotationField getSpinner(int id) {
		return (RotationField) getComponent(id);
	}

	/**
	 * Get the index of the selected radio button.
	 */
	public int getSelectedIndex(int id) {
		DialogItem item;
		for (item = firstItem; item != null; item = item.next) {
			if (item.index == id) {
				break;
			}
		}

		int grouping = 0;
		// Counts every item from the starting one, not only radio buttons. The walk stops at the
		// next item with flag bit 2, which starts a new group; the first item may carry that bit
		// itself. For example, with ids 30 (bit 2), 31, 32 (selected) and 33 (bit 2),
		// getSelectedIndex(30) returns 2. The result is -1 when no radio is selected or the id is
		// absent.
		for (; (item != null) && ((grouping <= 0) || ((item.flags & 2) == 0)); item = item.next, grouping++) {
			if ((item.type == 8) && ((JRadioButton) item.component).isSelected()) {
				return grouping;
			}
		}
		return -1;
	}

	protected String getString(int resourceId) {
		return resources.getString(resourceId);
	}

	public SortableList getList(int id) {
		return (SortableList) getComponent(id);
	}

	public ScrollableTextArea getPair(int id) {
		return (ScrollableTextArea) getComponent(id);
	}

	public TitledPanel getCustomPanel(int id) {
		return (TitledPanel) getComponent(id);
	}

	public void hideControl(int id) {
		getComponent(id).setVisible(false);
	}

	/**
	 * Default margins; relayout in the panel uses -8 for the top instead of -3.
	 */
	public void build() { layout(new Insets(-3, -5, -2, -5)); }

	public void layout(Insets margins) {
		// Resources and the definition are fetched again on every call, from the owner's group.
		resources = Resources.getResources(owner.getGroup2());
		definition = resources.getFormatEntries(dialogId, dialogIndex);
		DialogItem previousItem = null;
		ButtonGroup buttonGroup = null;
		JLabel dialogLabel = null;
		// Positions the reader at the first record; it is called again below to rewind for the
		// second pass.
		definition.parseHeader();
		String title = definition.label;
		// The title comes from the header label, or else from string dialogId, and is set only
		// when not empty.
		if ((title == null) || (title.length() == 0)) {
			title = getString(dialogId);
		}
		if ((title != null) && (title.length() != 0)) {
			owner.setTitle(title);
		}
		GridBagHelper gridBag = new ListenerBinder();
		// Insets for the inner panel placed inside each titled group.
		Insets groupInsets = new Insets(-3, 0, 3, 0);
		while (definition.parseRecord()) {
			DialogItem item = new DialogItem();

			// Record fields map onto the item: alignment is the type, attributes are the flags,
			// fontIndex is the id, and lineCount is the parent id.
			item.type = definition.alignment;
			item.flags = definition.attributes;
			item.index = definition.fontIndex;
			item.parentIndex = definition.lineCount;
			if (previousItem == null) {
				firstItem = item;
			} else {
				previousItem.next = item;
			}
			switch (definition.alignment) {
			case 1:
				AbstractButton button = new EnterKeyButton(definition.resourceName);
				// A nonzero resourceType is the control's own mnemonic. Otherwise a pending label
				// with a mnemonic is attached so that its mnemonic focuses this button.
				if (definition.resourceType != 0) {
					button.setMnemonic(definition.resourceType);
				} else if (dialogLabel != null) {
					dialogLabel.setLabelFor(button);
				}
				// The pending label is cleared so that it binds to this control at most, never to
				// a later one.
				dialogLabel = null;
				item.component = button;
				break;
			case 2:
				item.component = owner.getDialogPanel();
				dialogLabel = null;
				break;
			case 3:
				button = new TriStateCheckBox(definition.resourceName);
				if (definition.resourceType != 0) {
					button.setMnemonic(definition.resourceType);
				} else if (dialogLabel != null) {
					dialogLabel.setLabelFor(button);
				}
				dialogLabel = null;
				item.component = button;
				break;
			case 4:
				item.component = owner.getPage(definition);
				if (dialogLabel != null) {
					dialogLabel.setLabelFor(item.component);
					dialogLabel = null;
				}
				break;
			case 5:
				JComboBox comboBox = new JComboBox();
				// Attribute bit 0x80 makes the combo box editable; only editable ones get the text
				// cursor (predefined cursor 2).
				boolean editable = (definition.attributes & 0x80) != 0;
				comboBox.setEditable(editable);
				if (editable) {
					comboBox.setCursor(Cursor.getPredefinedCursor(2));
				}
				// The first extra value is a string resource id whose ';'-separated text becomes
				// the items.
				if ((definition.extraValues != null) && (definition.extraValues.length > 0)) {
					setItems(comboBox, getString(definition.extraValues[0]));
				}
				if (dialogLabel != null) {
					dialogLabel.setLabelFor(comboBox);
					dialogLabel = null;
				}
				item.component = comboBox;
				break;
			case 6:
				item.component = owner.getMainPanel();
				dialogLabel = null;
				break;
			case 7:
				// A titled group gets an inner JPanel filling it; records naming this one as
				// parent are placed in that inner panel in the second pass.
				item.component = new TitledPanel(definition.resourceName);
				item.panel = new JPanel();
				gridBag.addToGrid(owner.getListener(), item.component, item.panel, 0, 0, 1, 1, 100, 100, 0, 0,
						groupInsets, 1, 18);
				break;
			case 8:
				button = new JRadioButton(definition.resourceName);
				if (definition.resourceType != 0) {
					button.setMnemonic(definition.resourceType);
				} else if (dialogLabel != null) {
					dialogLabel.setLabelFor(button);
				}
				dialogLabel = null;
				item.component = button;
				// A radio button starts a new ButtonGroup when it has attribute bit 0x2 or no
				// group exists yet. Otherwise it joins the current group, even if other record
				// types came in between.
				if (((definition.attributes & 0x2) != 0) || (buttonGroup == null)) {
					buttonGroup = new ButtonGroup();
				}
				buttonGroup.add(button);
				break;
			case 9:
			case 15:
				// Attribute 0x100 gives SwingConstants.CENTER (0), otherwise LEFT (2).
				int alignment = (definition.attributes & 0x100) != 0 ? 0 : 2;
				JLabel label = new JLabel(definition.resourceName, alignment);
				// Only a label with a mnemonic becomes pending. A plain label leaves any earlier
				// pending label in place.
				if (definition.resourceType != 0) {
					label.setDisplayedMnemonic(definition.resourceType);
					dialogLabel = label;
				}
				item.component = label;
				break;
			case 10:
				TextChangeField textField = new TextChangeField(definition.valueAt(0, 1));
				textField.setCursor(Cursor.getPredefinedCursor(2));
				if (dialogLabel != null) {
					dialogLabel.setLabelFor(textField);
					dialogLabel = null;
				}
				item.component = textField;
				break;
			case 11:
				ScrollableTextArea textArea = new ScrollableTextArea(definition.valueAt(0, 1),
						definition.valueAt(1, 1));
				textArea.setCursor(Cursor.getPredefinedCursor(2));
				if (dialogLabel != null) {
					dialogLabel.setLabelFor(textArea);
					dialogLabel = null;
				}
				item.component = textArea;
				break;
			case 12:
				JComponent slider;
				// The constructor depends on the count of extra values: 1 is the orientation; 2
				// are min and max; 3 are min, max and value; 4 or more are orientation, min, max
				// and value, with the rest ignored.
				if (definition.extraValues == null) {
					slider = new JSlider();
				} else {
					switch (definition.extraValues.length) {
					case 0:
						slider = new JSlider();
						break;
					case 1:
						slider = new JSlider(definition.extraValues[0]);
						break;
					case 2:
						slider = new JSlider(definition.extraValues[0], definition.extraValues[1]);
						break;
					case 3:
						slider = new JSlider(definition.extraValues[0], definition.extraValues[1],
								definition.extraValues[2]);
						break;
					default:
						slider = new JSlider(definition.extraValues[0], definition.extraValues[1],
								definition.extraValues[2], definition.extraValues[3]);
					}

				}
				// Client property read by the Metal look and feel to fill the track up to the
				// thumb.
				slider.putClientProperty("JSlider.isFilled", Boolean.TRUE);
				if (dialogLabel != null) {
					dialogLabel.setLabelFor(slider);
					dialogLabel = null;
				}
				item.component = slider;
				break;
			case 13:
				NumericField numericField;
				// The two range arguments are used only when at least two extra values exist.
				if ((definition.extraValues != null) && (definition.extraValues.length >= 2)) {
					numericField = new NumericField(owner.getGroup2(), definition.extraValues[0],
							definition.extraValues[1]);
				} else {
					numericField = new NumericField(owner.getGroup2());
				}
				numericField.setCursor(Cursor.getPredefinedCursor(2));
				if (dialogLabel != null) {
					dialogLabel.setLabelFor(numericField);
					dialogLabel = null;
				}
				item.component = numericField;
				break;
			case 14:
				SortableList list = new SortableList();
				if ((definition.extraValues != null) && (definition.extraValues.length > 0)) {
					// With one value, only the visible row count is set; with two or more, the
					// second value also fixes the cell width.
					switch (definition.extraValues.length) {
					case 1:
						break;
					default:
						list.getList().setFixedCellWidth(definition.extraValues[1]);
					}
					list.getList().setVisibleRowCount(definition.extraValues[0]);
				}
				if (dialogLabel != null) {
					dialogLabel.setLabelFor(list);
					dialogLabel = null;
				}
				item.component = list;
				break;
			case 16:
				item.component = new JPanel();
				break;
			case 17:
				item.component = owner.getActionButton();
				dialogLabel = null;
				break;
			case 18:
				ColorGrid colorGrid = new ColorGrid(owner.getAdapter());
				if ((definition.extraValues != null) && (definition.extraValues.length > 0)) {
					colorGrid.setFirstColor(definition.extraValues[0]);
				}
				if (dialogLabel != null) {
					dialogLabel.setLabelFor(colorGrid);
					dialogLabel = null;
				}
				item.component = colorGrid;
				break;
			case 19:
				// Needs at least two extra values, and the first is passed twice. The last
				// argument is v2 * 10^v3 with four or more values (5 and -1 give 0.5), v2 with
				// three, and 1 with two.
				RotationField rotationField = new RotationField(owner.getGroup2(), definition.extraValues[0],
						definition.extraValues[0], definition.extraValues[1],
						(definition.extraValues.length >= 4) ? definition.extraValues[2]
								* Math.pow(10.0D, definition.extraValues[3])
								: (definition.extraValues.length == 3) ? definition.extraValues[2] : 1);
				if (dialogLabel != null) {
					dialogLabel.setLabelFor(rotationField);
					dialogLabel = null;
				}
				item.component = rotationField;
				break;
			case 20:
				// The first extra value is an image resource id.
				item.component = new JLabel(new ImageIcon(
						ImageLoader.loadImage(resources, definition.extraValues[0])));
				break;
			default:
				// Unknown type codes keep an item with a null component in the chain.
				item.component = null;
			}

			previousItem = item;
		}
		// Requires at least one record; with none, previousItem is still null here.
		previousItem.next = null;

		Container outerPanel = owner.getContentPane();
		JPanel innerPanel = new JPanel();
		// The inner panel fills the owner's content pane using the given margins.
		gridBag.addToGrid(owner.getListener(), outerPanel, innerPanel, 0, 0, 1, 1, 100, 100, 0, 0, margins, 1, 18);
		// Rewinds so that each record can find its component again by fontIndex and be placed.
		definition.parseHeader();
		while (definition.parseRecord()) {
			JComponent component = getComponent(definition.fontIndex);
			int fill = 0;
			int anchor = 10;
			// Bits 0x04 and 0x20 give the GridBag fill: 0x04 gives HORIZONTAL (2), 0x20 gives
			// VERTICAL (3), both give BOTH (1), and neither gives NONE (0).
			switch (definition.attributes & 0x24) {
			case 0:
			default:
				break;
			case 4:
				fill = 2;
				break;
			case 32:
				fill = 3;
				break;
			case 36:
				fill = 1;
			}
			// Bits 0x01 (east), 0x08 (north), 0x10 (south) and 0x40 (west) give the GridBag
			// anchor, for example 0x09 gives NORTHEAST (12) and 0x50 gives SOUTHWEST (16).
			// Combinations not listed, such as 0x41, stay CENTER (10).
			switch (definition.attributes & 0x59) {
			case 0:
			default:
				break;
			case 1:
				anchor = 13;
				break;
			case 8:
				anchor = 11;
				break;
			case 9:
				anchor = 12;
				break;
			case 16:
				anchor = 15;
				break;
			case 17:
				anchor = 14;
				break;
			case 80:
				anchor = 16;
				break;
			case 64:
				anchor = 17;
				break;
			case 72:
				anchor = 18;
			}

			JComponent parentPanel;
			// A non-negative lineCount is the parent's id, which must exist in the chain. A titled
			// group's inner panel is preferred over its outer component, and a negative value
			// places the component in the inner panel.
			if (definition.lineCount >= 0) {
				DialogItem subItem = findItem(definition.lineCount);
				parentPanel = (subItem.panel == null) ? subItem.component : subItem.panel;
			} else {
				parentPanel = innerPanel;
			}
			switch (definition.alignment) {
			case 7:
				definition.verticalAlign += 1;
			}

			// The arguments follow the order of the earlier calls: grid position, span, weights,
			// two further ints, insets, fill and anchor.
			gridBag.addToGrid(owner.getListener(), parentPanel, component, definition.numFormatIndex,
					definition.rotation, definition.lineSpacing, definition.columnSpan, definition.wrapFlag,
					definition.shrinkFlag, definition.indentWidth, definition.verticalAlign, definition.margins, fill,
					anchor);
		}
	}

	public void setChecked(int id, boolean checked) {
		((JCheckBox) getComponent(id)).setSelected(checked);
	}

	/**
	 * Select the nth radio button in a group.
	 */
	public void selectRadio(int id, int value) {
		DialogItem item;
		for (item = firstItem; item != null; item = item.next) {
			if (item.index == id) {
				break;
			}
		}
		int grouping = 0;
		// Advances value items past the one with the given id, counting every item and ignoring
		// group boundaries, so selectRadio(30, 2) targets the second item after id 30. That item
		// must be a JRadioButton, and ButtonGroup deselects the others in its group.
		for (; (item != null) && (grouping < value); item = item.next, grouping++) {
		}
		if (item != null) {
			((JRadioButton) item.component).setSelected(true);
		}
	}

	public String[] split(String input) {
		// Null input gives an empty array, so the combo box or list is cleared.
		if (input != null) {
			StringTokenizer tokenizer = new StringTokenizer(input, ";");
			int tokenCount = tokenizer.countTokens();
			String[] tokens = new String[tokenCount];
			for (int i = 0; i < tokenCount; i++) {
				tokens[i] = tokenizer.nextToken();
			}
			return tokens;
		}
		return new String[0];
	}

	/**
	 * One control read from the dialog definition, chained to the next one.
	 */
	protected class DialogItem implements Lookup {
		/**
		 * Type is the record code, and flags bit 2 marks the start of a radio group. Panel is set
		 * only for titled groups, and next is null on the last item.
		 */
		public short type;
		public int flags;
		public int index;
		public int parentIndex;
		public JComponent component;
		public JPanel panel;
		public DialogItem next;
	}
}
