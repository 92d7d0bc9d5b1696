package com.menu.swing.tools;

import java.awt.Color;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A titled panel.
 */
public class TitledPanel extends JPanel {

	private TitledBorder titledBorder;
	private Color enabledTitleColor;
	private Color disabledTitleColor;

	/**
	 * Creates a new titled panel.
	 * @param title the title
	 */
	public TitledPanel(String title) {

		// Construct the titled border
		titledBorder = new TitledBorder(title);
		// The title colour from construction is kept, so enabling again restores it.
		enabledTitleColor = titledBorder.getTitleColor();
		disabledTitleColor = SystemColor.textInactiveText;
		setBorder(titledBorder);
	}

	/**
	 * @see java.awt.Container#getInsets()
	 */
	public Insets getInsets() {
		// Fixed insets: 20 at the top leaves room for the title, 10 on the other sides.
		return new Insets(20, 10, 10, 10);
	}

	/**
	 * Enables/disables the panel.
	 * Changes the color of the title.
	 * @param enabled whether the panel is enabled
	 */
	public void setEnabled(boolean enabled) {

		// Set the enabled status
		super.setEnabled(enabled);

		// Set the border's colour
		titledBorder.setTitleColor(enabled ? enabledTitleColor
				: disabledTitleColor);

		// Repaint
		repaint();
	}

	/**
	 * Sets the title.
	 * @param title the new title
	 */
	public void setTitle(String title) {
		titledBorder.setTitle(title);
		repaint();
	}
}
