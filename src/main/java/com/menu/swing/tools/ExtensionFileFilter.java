package com.menu.swing.tools;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This is a simple, concrete file filter for choosing files with specific extensions. 
 */
public class ExtensionFileFilter extends FileFilter {

	/**
	 * The set of extensions 
	 */
	private String[] extensions;

	/**
	 * The file chooser description for this filter
	 */
	private String description;

	/**
	 * The format channel type
	 */
	private short formatType;

	/**
	 * Creates a new extension file filter for a given extension.
	 * @param extension the extension
	 * @param description the description for the file chooser
	 * @param formatType the format channel type
	 */
	public ExtensionFileFilter(String extension, String description,
			short formatType) {
		this(new String[] { extension }, description, formatType);
	}

	/**
	 * Creates a new extension file filter for an array of extensions.
	 * @param extensions the extensions
	 * @param description the description for the file chooser
	 * @param formatType the format channel type
	 */
	public ExtensionFileFilter(String[] extensions, String description,
			short formatType) {
		super();
		this.extensions = extensions;
		// Example: {"txt","csv"} with "Text" gives "Text (*.txt; *.csv)"; with no extensions the
		// description is left unchanged.
		int count = this.extensions.length;
		if (count > 0) {
			description += " (";
			for (int i = 0; i < count; i++) {
				description += "*." + this.extensions[i];
				if (i < count - 1) {
					description += "; ";
				}
			}
			description += ")";
		}
		this.description = description;
		this.formatType = formatType;
	}

	/**
	 * Returns true if the given file has a matching extension.
	 * @param file the file
	 * @return true if the given file has a matching extension.
	 * @see FileFilter#accept
	 */
	public boolean accept(File file) {
		if (file != null) {
			// Directories are always accepted so the user can browse into them.
			if (file.isDirectory()) {
				return true;
			}
			return matchesExtension(getFileExtension(file));
		}
		return false;
	}

	/**
	 * Returns the description for this filter.
	 * @return the description for this filter.
	 * @see FileFilter#getDescription		
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the specified extension.
	 * @param index the index of the extension
	 * @return the specified extension.
	 */
	public String getExtension(int index) {
		// Must append a '.'
		String extension = "." + extensions[index];
		return extension;
	}

	/**
	 * Returns the given file extension.
	 * @param file the file
	 * @return the given file extension.
	 */
	private String getFileExtension(File file) {
		String extension = null;
		String filename = file.getName();
		int dot = filename.lastIndexOf('.');
		// A leading dot (".profile") or a trailing dot ("a.") gives no extension; otherwise the
		// text after the last dot, lowercased.
		extension = ((dot > 0) && (dot < filename.length() - 1)) ? filename
				.substring(dot + 1).toLowerCase() : null;
		return extension;
	}

	/**
	 * Returns the number of extensions in this filter.
	 * @return int the count
	 */
	public int getExtensionCount() {
		return extensions.length;
	}

	/**
	 * Returns the channel format type for this filter
	 * @return the channel format type for this filter
	 */
	public short getFormatType() {
		return formatType;
	}

	/**
	 * Returns true if the given extension matches one of this filter's extensions.
	 * @param filename the file extension, may be null
	 * @return true if the extension matches
	 */
	private boolean matchesExtension(String filename) {

		// Is not null ?
		boolean bNotNull = (filename != null);

		// Filter
		for (int i = 0; i < extensions.length; i++) {
			String ext = (String) extensions[i];
			// "*" matches any file, even one without an extension; other entries compare ignoring
			// case.
			if (ext.equals("*") || (bNotNull && ext.equalsIgnoreCase(filename))) {
				return true;
			}
		}
		return false;
	}
}
