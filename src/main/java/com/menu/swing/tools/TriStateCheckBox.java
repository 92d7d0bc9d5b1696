package com.menu.swing.tools;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

/**
 * This class adds the functionality of a three-stated check box to the
 * normal Swing JCheckBox, using a static checksign drawn over the checkmark.
 * Three-state check boxes have no button model of there own. Rather, they
 * use the default button model and set the superclass's button state.
 */
public class TriStateCheckBox extends JCheckBox implements ActionListener {
	// Is this check box tri-stated?
	private boolean tristate = false;

	// The current state
	private int state = 0;

	// The icon displayed over the check mark
	private ImageIcon stateIcon;

	// The location of the icon
	private int iconX;
	private int iconY;

	/**
	 * Default constructor.
	 */
	public TriStateCheckBox() {

		// Super
		this(null, null, false);
	}

	/**
	 * Text constructor.
	 * @param text the text
	 */
	public TriStateCheckBox(String text) {

		// Super
		this(text, null, false);
	}

	/**
	 * Base constructor.
	 * @param text the text
	 * @param icon the swing icon
	 * @param selected whether it's automatically selected
	 */
	public TriStateCheckBox(String text, Icon icon, boolean selected) {

		// Super
		super(text, icon, selected);

		// Init
		setTriStateEnabled(false);
		// State 0 is unchecked, 1 checked, 2 the third state shown with the drawn icon.
		setState(selected ? 1 : 0);
	}

	/**
	 * Implementation of the action listener interface.
	 * Cycles to the next state.
	 * @param actionEvent the event
	 */
	public void actionPerformed(ActionEvent actionEvent) {

		// Only cycle if we're three stated
		if (tristate) {

			// Cycle
			int nextState = state + 1;
			// Cycles 0, 1, 2, 0.
			if (nextState > 2) {
				nextState = 0;
			}
			setState(nextState);
		}
	}

	/**
	 * Converts a usual icon pixel to a brightened pixel
	 * @param pixel the pixel
	 * @return int the new pixel
	 */
	private int brightenPixel(int pixel) {

		// Get pixel color
		Color pcolor = new Color((pixel >> 16) & 255, (pixel >> 8) & 255, pixel
				& 255);

		// Brighter color
		Color brighter;

		// Create brigher or darker
		if (pcolor.equals(getForeground())) {
			// Pixels in the foreground colour become a darker background, so the check mark looks
			// faded.
			brighter = getBackground().darker();
		} else {
			brighter = brighterColor(pcolor);
		}

		// Create the color
		Color icolor = brighter;

		// Return the brightened pixel
		return 0xff000000 | (icolor.getRed() << 16) | (icolor.getGreen() << 8)
				| (icolor.getBlue());
	}

	/**
	 * Returns a suitable brighter color for the given color.
	 * @param color the color
	 * @return Color the brighter color
	 */
	private Color brighterColor(Color color) {
		// The fixed steps up, and white going down to light gray, keep a visible change where
		// brighter() would give little or none.
		if (color.equals(Color.darkGray)) {
			return Color.gray;
		}
		if (color.equals(Color.gray)) {
			return Color.lightGray;
		}
		if (color.equals(Color.lightGray)) {
			return Color.white;
		}
		if (color.equals(Color.white)) {
			return Color.lightGray;
		} else {
			return color.brighter();
		}
	}

	/**
	 * Creates a suitable state icon, using a hidden swing component to capture the
	 * true icon size and location values for this component.
	 */
	private void createStateIcon() {
		try {

			// Hidden checkbox
			JCheckBox hidden = new JCheckBox(" ", false);

			// Get the size
			int width = hidden.getPreferredSize().width;
			int height = hidden.getPreferredSize().height;

			// Get an image
			Image rawIcon = createImage(width, height);
			Graphics graphics = rawIcon.getGraphics();

			// Paint the hidden checkbox
			hidden.setBounds(0, 0, width, height);
			hidden.paint(graphics);

			// Grab the pixels
			PixelGrabber pixelGrabber = new PixelGrabber(rawIcon, 0, 0, -1, -1,
					true);
			if (!pixelGrabber.grabPixels()) {
				return;
			}

			// Pixels
			width = pixelGrabber.getWidth();
			height = pixelGrabber.getHeight();
			int[] pixels = (int[]) pixelGrabber.getPixels();

			// Background color
			int background = pixels[(height - 1) * width + (width - 1)];

			// Icon bounds
			int x1 = -1;
			int y1 = -1;
			int x2 = -1;
			int y2 = -1;

			// Pixel indices
			int i, j, pixel;

			// Edging
			for (i = 0; i < height; i++) {
				for (j = 0; j < width; j++) {

					// Non background pixel ?
					pixel = pixels[j + i * width];
					if (pixel != background) {

						// Does it edge ?
						if ((x1 == -1) || (j < x1)) {
							x1 = j;
						}
						if ((x2 == -1) || (j > x2)) {
							x2 = j;
						}
						if ((y1 == -1) || (i < y1)) {
							y1 = i;
						}
						if ((y2 == -1) || (i > y2)) {
							y2 = i;
						}
					}
				}
			}

			// Check mark color
			int checkColor = pixels[((y1 + y2) / 2) * width + (x1 + x2) / 2];

			// Find edges of the check mark
			int iconLeft = (x1 + x2) / 2;
			// The scans walk out from that centre until the colour changes, giving the area to
			// draw over.
			while (pixels[((y1 + y2) / 2) * width + iconLeft] == checkColor) {
				iconLeft--;
			}
			iconLeft++;
			int iconRight = (x1 + x2) / 2;
			while (pixels[((y1 + y2) / 2) * width + iconRight] == checkColor) {
				iconRight++;
			}
			iconRight--;
			int iconTop = (y1 + y2) / 2;
			while (pixels[iconTop * width + ((x1 + x2) / 2)] == checkColor) {
				iconTop--;
			}
			iconTop++;
			int iconBottom = (y1 + y2) / 2;
			while (pixels[iconBottom * width + ((x1 + x2) / 2)] == checkColor) {
				iconBottom++;
			}
			iconBottom--;

			// Location of the icon
			iconX = iconLeft;
			iconY = iconTop;

			// Now paint the state
			hidden.setSelected(true);
			hidden.paint(graphics);

			// Fresh pixels
			pixelGrabber = new PixelGrabber(rawIcon, 0, 0, -1, -1, true);
			if (!pixelGrabber.grabPixels()) {
				return;
			}
			int[] checkedPixels = (int[]) pixelGrabber.getPixels();

			// Brightened pixel, based on the check color
			int brightenedPixel = brightenPixel(checkColor);

			// Size of the state icon
			int iconWidth = iconRight - iconLeft + 1;
			int iconHeight = iconBottom - iconTop + 1;
			// Space for one extra row is allocated, more than the image needs.
			int[] iconPixels = new int[iconWidth * iconHeight + iconWidth];

			// Construct the icon, replacing each checkmark pixel with a
			// checkerboard of the check mark and the brigthened color
			int index = 0;
			boolean rowFlip = true;
			for (i = iconTop; i <= iconBottom; i++) {
				boolean flip = true;
				for (j = iconLeft; j <= iconRight; j++) {
					// The pixel
					pixel = checkedPixels[j + i * width];

					// Checkmark ?
					if (pixel == checkColor) {
						index = (i - iconTop) * iconWidth + (j - iconLeft);
						// Alternating both per column and per row gives a checkerboard.
						iconPixels[index] = (flip == rowFlip ? brightenedPixel : checkColor);
					} else {
						index = (i - iconTop) * iconWidth + (j - iconLeft);
						iconPixels[index] = brightenPixel(pixel);
					}

					// Flip
					flip = !flip;
				}

				// Flip
				rowFlip = !rowFlip;
			}

			// Generate an image, and make it an icon
			Image stateImage = createImage(new MemoryImageSource(iconWidth, iconHeight,
					iconPixels, 0, iconWidth));
			stateIcon = new ImageIcon(stateImage);
		} catch (InterruptedException interrupted) {
			// Interrupted, the icon is left unset
		}
	}

	/**
	 * Returns true if we're selectable.
	 * @return whether we're selectable, based on the state
	 */
	public boolean isSelectable() {
		if (tristate) {
			// In state 2 the box cannot be selected.
			return (state != 2);
		} else {
			return true;
		}
	}

	/**
	 * Returns true if we're selected state.
	 * @return whether we're selected 
	 */
	public boolean isSelected() {
		if (tristate) {
			return (state == 1);
		} else {
			return super.isSelected();
		}
	}

	/**
	 * Paints the checkbox.
	 * @param graphics
	 */
	public void paint(Graphics graphics) {
		super.paint(graphics);
		if (tristate && (state == 2)) {
			// The icon is built on the first paint in state 2, when the component can create
			// images; if pixel grabbing fails, stateIcon stays null.
			if (stateIcon == null) {
				createStateIcon();
			}
			stateIcon.paintIcon(this, graphics, iconX, iconY);
		}
	}

	/**
	 * Sets us into tri-state mode.
	 * @param enabled whether we're enabled.
	 */
	public void setTriStateEnabled(boolean enabled) {
		if (enabled != tristate) {

			// State
			if (enabled) {
				addActionListener(this);
				// Entering tri-state keeps the current check mark as state 0 or 1.
				state = (super.isSelected() ? 1 : 0);
			} else {
				removeActionListener(this);
			}

			// Set tristate now
			tristate = enabled;
		}
	}

	/**
	 * Sets the current state
	 * @param state the new state
	 */
	public void setState(int state) {
		if (this.state != state) {

			// Set the state now
			this.state = state;

			// Now paint ourselves in the new state
			switch (state) {
			case 0:
				setSelected(false);
				break;
			case 1:
				setSelected(true);
				break;
			case 2:
				// Entering state 2 also turns tri-state mode on.
				setTriStateEnabled(true);
				setSelected(true);
				// Could have been implicitly set to state 0 from the above
				this.state = 2;
				break;
			}

			// Repaint
			repaint();
		}
	}
}
