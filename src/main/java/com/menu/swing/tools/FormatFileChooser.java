package com.menu.swing.tools;

import com.f1j.stdgui.Resources;
import com.f1j.swing.MessageDialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

/**
 * A JFileChooser with format filters that confirms overwriting files in save mode.
 */
public class FormatFileChooser extends JFileChooser implements KeyListener {

	/**
	 * In save mode, overwriting an existing file must be confirmed.
	 */
	private boolean saveMode;
	/**
	 * Set by setFile: true when the name given there ended in one of the listed extensions, which
	 * lets that extension be replaced.
	 */
	private boolean textFormat;

	// Resources
	private Resources resources;

	/**
	 * Creates a new FormatFileChooser.
	 * @param resources the resources for the texts
	 * @param currentDirectory the initial directory
	 * @param saveMode true in save mode
	 */
	public FormatFileChooser(Resources resources, File currentDirectory,
			boolean saveMode) {
		super(currentDirectory);
		// Save resources
		this.resources = resources;
		this.saveMode = saveMode;
		int titleID;
		if (saveMode) {
			titleID = 548;
		} else {
			titleID = 549;
		}
		setDialogTitle(this.resources.getString(titleID));
		// Added once, at construction, to the chooser and every child that exists then; children
		// added later get no listener.
		addKeyListenerRecursively(this);
	}

	/**
	 * Adds the given extension filter to this chooser.
	 * @param filter the extension filter
	 */
	public void addFormatFilter(ExtensionFileFilter filter) {
		addChoosableFileFilter(filter);
	}

	/**
	 * Overridden method that issues a warning message if a file exists and current mode is save
	 */
	public void approveSelection() {
		if (saveMode) {
			// Checks the file name as it will be saved, with the filter's extension added, not the
			// raw name typed.
			File selectedFile = getFileWithExtension();
			if (selectedFile != null) {
				if (selectedFile.exists()) {
					Toolkit.getDefaultToolkit().beep();
					int result = MessageDialogs.showConfirmDialog(this,
							resources.getString(547),
							resources.getString(548),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					// Anything but Yes, including closing the dialog, keeps the chooser open.
					if (result != JOptionPane.YES_OPTION) {
						return;
					}
				}
			}
		}
		super.approveSelection();
	}

	/**
	 * Returns null so that there is no "All Files" file filter.
	 * @return null
	 */
	public FileFilter getAcceptAllFileFilter() {
		// Returning null leaves the chooser with no "All Files" filter.
		return null;
	}

	/**
	 * Returns the normalized selected file.
	 * @return File the normalized selected file, or null if no file selected
	 */
	public File getSelectedFile() {
		File file = super.getSelectedFile();
		if (file != null) {
			try {
				// If the canonical path cannot be found, the file is returned as selected.
				file = new File(file.getCanonicalPath());
			} catch (IOException promoted) {
				// Ignore it
			}
		}
		return file;
	}

	/**
	 * Returns the currently directory with the selected file name and the currently selected extension.
	 * @return File the selected file
	 */
	public File getFileWithExtension() {
		File selectedFile = getSelectedFile();
		if (selectedFile != null) {
			String name = selectedFile.getName();
			// Add the filter's first extension, unless the name ends with a '.'.
			if (name.endsWith(".")) {
				String path = selectedFile.getPath();
				// Remove the last '.'.
				selectedFile = new File(path.substring(0, path.length() - 1));
			} 
			// No '.' at the end, so append an extension if the selected name
			// does not already have one.
			else {
				// Determine if the file name matches any of the extensions
				// in this filter.
				boolean found = false;
				// Assumes the current filter is an ExtensionFileFilter; any other filter makes the
				// cast fail.
				ExtensionFileFilter filter = getExtensionFilter();
				int count = filter.getExtensionCount();
				for (int i = 0; i < count; i++) {
					if (name.endsWith(filter.getExtension(i))) {
						found = true;
						break;
					}
				}
				// If the file name does not have a matching extension, then
				// automatically append the first extension for this filter.
				if (!found) { 
					String path = selectedFile.getPath();
					// The name has a dot in it.
					if (name.lastIndexOf(".") != -1) {
						if (textFormat) {
							String temp = path.substring(0,
									path.lastIndexOf("."));
							temp += getExtensionAt(0);
							path = temp; 
						}
					}
					// The name has no dot in it.
					else {
						path += getExtensionAt(0);
					}
					selectedFile = new File(path);
				}
			}
		}
		return selectedFile;
	}

	/**
	 * Returns the currently selected extension filter.
	 * @return ExtensionFileFilter the currently selected extension filter
	 */
	public ExtensionFileFilter getExtensionFilter() {
		return (ExtensionFileFilter) getFileFilter();
	}

	/**
	 * Returns the extension at the given index.
	 * @param index the index
	 * @return String the extension at the given index
	 */
	public String getExtensionAt(int index) {
		return getExtensionFilter().getExtension(index);
	}

	/**
	 * Returns the currently selected format type.
	 * @return the currently selected format type
	 */
	public short getFormatType() {
		return getExtensionFilter().getFormatType();
	}

	public void keyPressed(KeyEvent keyEvent) {
		int key = keyEvent.getKeyCode();
		if (key == KeyEvent.VK_ESCAPE) {
			cancelSelection();
			return;
		}
		if (key == KeyEvent.VK_BACK_SPACE) {
			// Backspace goes up a directory only when it was not typed into a text field, where it
			// must delete a character.
			if (!(keyEvent.getSource() instanceof JTextComponent)) {
				changeToParentDirectory();
			}
		}
	}

	public void keyReleased(KeyEvent event) {
	}

	public void keyTyped(KeyEvent event) {
	}

	/**
	 * Adds the given listener and all its children as key listeners.
	 * @param component the component to add
	 */
	private void addKeyListenerRecursively(Component component) {
		component.addKeyListener(this);
		if (component instanceof Container) {
			Container container = (Container) component;
			int count = container.getComponentCount();
			for (int i = 0; i < count; i++) {
				addKeyListenerRecursively(container.getComponent(i));
			}
		}
	}

	/**
	 * Selects the given file and notes whether its extension may be replaced
	 * by the one of the current filter.
	 * @param file the file
	 */
	public void setFile(File file) {
		if (file != null) {
			String name = file.getName();
			textFormat = name.endsWith(".vts") || name.endsWith(".xls")
					|| name.endsWith(".txt") || name.endsWith(".htm")
					|| name.endsWith(".html");
		}
		setSelectedFile(file);
	}

	public void selectFilterByType(short formatType) {
		FileFilter[] filters = getChoosableFileFilters();
		for (int count = 0; count < filters.length; count++) {
			if (filters[count] instanceof ExtensionFileFilter) {
				ExtensionFileFilter filter = (ExtensionFileFilter) filters[count];
				if (filter.getFormatType() == formatType) {
					setFileFilter(filter);
					break;
				}
			}
		}
		// If no filter has the type and none is selected yet, the first filter is chosen.
		if (getFileFilter() == null && filters.length > 0) {
			setFileFilter(filters[0]);
		}
	}

}
