package com.f1j.swing.spreadsheet;

import com.f1j.data.handler.DelimitedText;
import com.f1j.data.source.Source;
import com.f1j.io.BufferedByteReader;
import com.f1j.io.ConvertingCharSource;
import com.f1j.swing.JBook;
import com.menu.swing.tools.InvalidValueException;
import com.elrevia.util.StyleRecordReader;
import com.elrevia.util.F1Exception;
import com.elrevia.util.TextBuffer;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A concrete subclass of <code>BaseDialog</code> for choosing the delimiter
 * of a delimited text import and previewing the result.
 *
 */
class DelimitedImportDialog extends BaseDialog
{
	//
	// Creation methods
	//

	/**
	 * Creates an <code>DelimitedImportDialog</code> object.
	 * 
	 * @param book
	 *            the <code>JBook</code> object Spreadsheet.
	 * @param source
	 *            a <code>Source</code> representing the data source being
	 *            imported.
	 * @param fileName
	 *            a <code>String</code> representing the path to the input
	 *            file.
	 * @param existing
	 *            whether the Source existed before this import.
	 */
	DelimitedImportDialog(JBook book, Source source, String fileName,
			boolean existing)
	{
		// The third argument is the resource id of this dialog's layout; 349 in getPage is
		// the preview grid inside it.
		super(book, true, 439);
		beginBusy();
		try
		{
			this.source = source;
			this.filePath = fileName;
			this.sourceExists = existing;
			if (this.filePath != null)
			{
				// Lines are read before the preview grid exists, so onShow can fill the
				// preview from this.lines.
				readLines();
			}
		}
		catch (java.io.FileNotFoundException ex)
		{
			showError(ex);
		}
		catch (java.io.IOException ex)
		{
			showError(ex);
		}
		finally
		{
			endBusy();
		}
	}

	//
	// Public methods
	//

	/**
	 * Handles actions received by the dialog.
	 * @param action  an <code>ActionEvent</code> object.
	 */
	public void actionPerformed(ActionEvent action)
	{
		Object source = action.getSource();
		if (source == nextButton)
		{
			beginBusy();
			try
			{
				applySettings();
				dispose();
				// The next dialog shows at least 6 columns, or one past the last filled column;
				// e.g. last column 8 gives a maximum of 9.
				if (this.book.getLastCol() < 6)
				{
					this.book.setMaxCol(6);
				}
				else
				{
					this.book
							.setMaxCol(this.book.getLastCol() + 1);
				}
				// The same preview book is passed on so the next dialog can name the columns
				// already split here.
				new TextImportDialog(bookView, this.source,
						this.filePath, this.book, sourceExists)
						.setVisible(true);
			}
			catch (InvalidValueException ex)
			{
				showError(ex);
				// Focus moves to the component that held the bad value, such as the empty "other"
				// field.
				ex.component.requestFocus();
			}
			catch (Throwable ex)
			{
				showError(ex);
				getInputComponent().requestFocus();
			}
			finally
			{
				endBusy();
			}
		}
		else if (source == this.helpButton)
		{
			// no help stands for this step
		}
		else if (source == this.backButton)
		{
			dispose();
			new DataHandlerDialog(bookView, this.source, filePath,
					sourceExists).setVisible(true);
		}
		else if (source == this.commaRadio)
		{
			this.delimiter = ',';
			this.useDelimiter = true;
			updatePreview();
		}
		else if (source == this.tabRadio)
		{
			this.delimiter = '\t';
			this.useDelimiter = true;
			updatePreview();
		}
		else if (source == this.semicolonRadio)
		{
			this.delimiter = ';';
			this.useDelimiter = true;
			updatePreview();
		}
		else if (source == this.spaceRadio)
		{
			this.delimiter = ' ';
			this.useDelimiter = true;
			updatePreview();
		}
		else if (source == this.otherRadio)
		{
			onOtherDelimiterChanged();
		}
		else if (source == cancelButton)
		{
			// A source created for this import is deleted on cancel and an existing one kept.
			if (!sourceExists)
			{
				bookModel.getBook().getDataSourceCollection().delete(
						this.source);
			}
			cancelAction();
		}
		else
		{
			super.actionPerformed(action);
		}
	}

	/**
	 * Occurs when the user types into the "other" delimiter field.
	 */
	private void onOtherDelimiterChanged()
	{
		String text = this.otherDelimiterField.getText();
		// An empty field turns the delimiter off but keeps the last character, so the preview
		// shows each line in one cell.
		if ((this.useDelimiter = text.length() > 0))
		{
			this.delimiter = text.charAt(0);
		}
		updatePreview();
	}

	/**
	 * Builds the component associated with the given
	 * <code>ComponentDescription</code> object.
	 * @param description  a component description.
	 * @return a <code>JComponent</code> object.
	 */
	public JComponent getPage(StyleRecordReader description)
	{
		int id = description.fontIndex;
		JComponent result;

		switch (id)
		{
			case 349:
				this.book = createPreviewBook();
				result = this.book;
				break;
			default:
				result = super.getPage(description);
				break;
		}
		return result;
	}

	/**
	 * Returns the initial focus setting for this dialog.
	 * 
	 * @return a <code>JComponent</code> object.
	 */
	protected JComponent getInputComponent()
	{
		return this.helpButton;
	}

	/**
	 * Loads this dialog's settings.
	 */
	protected void onShow()
	{
		this.book.setShowColHeading(false);
		// The handler is assumed to be DelimitedText; any other type throws ClassCastException
		// here.
		this.delimiter = ((DelimitedText) this.source.getDataHandler())
				.getDelimiter();
		this.useDelimiter = true;

		// A stored delimiter with no radio of its own selects "other" and is written into its
		// field.
		switch (this.delimiter)
		{
			case '\t':
				this.tabRadio.setSelected(true);
				break;
			case ';':
				this.semicolonRadio.setSelected(true);
				break;
			case ',':
				this.commaRadio.setSelected(true);
				break;
			case ' ':
				this.spaceRadio.setSelected(true);
				break;
			default:
				this.otherRadio.setSelected(true);
				this.otherDelimiterField.setText(String
						.valueOf(this.delimiter));
				break;
		}
		updatePreview();
	}

	/**
	 * Performs additional initialization of components.
	 */
	protected void initOnce()
	{
		super.initOnce();
		this.backButton = getPanelField(350);
		this.nextButton = getPanelField(351);
		this.helpButton = getPanelField(352);
		this.tabRadio = getRadioButton(342);
		this.semicolonRadio = getRadioButton(343);
		this.commaRadio = getRadioButton(344);
		this.spaceRadio = getRadioButton(345);
		this.otherRadio = getRadioButton(346);
		this.otherDelimiterField = getTextField(347);
	}

	/**
	 * Previews the delimited text actions taken.
	 */
	private void updatePreview()
	{
		int lineIndex;
		int charIndex = 0;
		int row = 0;
		int col = 0;
		int suffixToRemove =0;
		char c;
		boolean bEOL = false;
		TextBuffer line = new TextBuffer();
		TextBuffer buffer = new TextBuffer();

		try
		{
			// Clears a fixed area before redrawing, so a preview wider or longer than this leaves
			// old cells behind.
			this.book.clearRange(0, 0, 200, 50, (short) 3);
			for (lineIndex = 0; lineIndex < this.lines.size(); lineIndex++)
			{
				col = 0;
				bEOL = false; /*First find the line endings*/
				line.clear();
				line.appendString(((String) this.lines
						.elementAt(lineIndex)));
				for (charIndex = 0; charIndex < line.count;
					charIndex++)
				{
					c = line.chars[charIndex];
					// Every stored line ends with its terminator plus one more character, so
					// reading charIndex + 1 stays inside the array.
					if (c == '\r' || c == '\n')
					{
						char c1 = c;
						c = line.chars[++charIndex];
						if (c1 == '\r' && c == '\n')
						{
							bEOL = true;
							// A CRLF is turned into the delimiter so the last field is written and
							// the rest of the line skipped.
							c = delimiter;
						}
					}
					if (this.useDelimiter && c == this.delimiter)
					{
						this.book.setText(0, row, col++, buffer.toString());
						buffer.clear();
					}
					else
					{
						buffer.append3(c);
					}
					if (bEOL == true)
					{
						// Jumps past the end so the loop stops once the line terminator has been
						// handled.
						charIndex = line.chars.length;
					}
				}
				// Writes a trailing field that had no delimiter or terminator after it, as on a
				// last unfinished line.
				if (buffer.count > 0)
				{
					this.book.setText(0, row, col++, buffer.toString());
					buffer.clear();
				}
				row++;
			}
		}
		catch (F1Exception ex)
		{
		}
	}

	/**
	 * Reads lines from input file.
	 * @throws IOException if the file cannot be read.
	 */
	private void readLines() throws IOException
	{
		// Lines are counted from 1, so a start row of 1 skips nothing.
		int startrow = 1;
		int startRow = ((DelimitedText) this.source.
				getDataHandler()).getStartRow();
		TextBuffer buffer = new TextBuffer();
		RandomAccessFile raf = null;
		try
		{

			raf = new RandomAccessFile(this.filePath, "r");
			BufferedByteReader reader = new BufferedByteReader(raf);
			reader.rewind();
			ConvertingCharSource source = new ConvertingCharSource();
			source.open(reader, bookView.getBook().getGroup().getCharset());
			char c = source.read();
			// Only CRLF counts as a skipped line; a lone CR or LF is consumed without raising
			// startrow.
			while (startrow < startRow)
			{
				while (c != '\r' && c != '\n')
				{
					c = source.read();
					// A read of 0 is taken as end of input.
					if (c == 0)
					{
						break;
					}
				}
				if (c == '\r' || c == '\n')
				{
					char c1 = c;
					c = source.read();
					if (c1 == '\r' && c == '\n')
					{
						startrow++;
						c = source.read();
					}
				}
				else
					break;
			}

			// The preview reads at most 10 lines after the start row.
			for (int lineCount = 0; (c != 0) && (lineCount < 10); lineCount++)
			{
				while (c != 0 &&
						c != '\r' && c != '\n')
				{
					buffer.append3(c);
					c = source.read();
					if (c == 0)
					{
						break;
					}
				
				}
				if (c == '\r' || c == '\n')
				{
					buffer.append3(c); // Include the line terminator
					char c1 = c;
					c = source.read();
					// The character after the terminator is kept even if it is not LF, so
					// updatePreview can always look one past the terminator.
					buffer.append3(c); // Copy the extra for possible /r/n
					this.lines.addElement(buffer.toString());
					buffer.clear();
					if (c1 == '\r' && c == '\n')
					{
						c = source.read();
					}
				}
				else
					break;
			}
			// A final line with no terminator is still stored for the preview.
			if (buffer.count > 0)
			{ // This means we don't have a complete line yet
				this.lines.addElement(buffer.toString());
			}
		}
		catch (java.io.FileNotFoundException ex)
		{
			showError(ex);
		}
		finally
		{
			try
			{
				if (raf != null)
				{
					raf.close();
				}
			}
			catch (java.io.IOException ignored)
			{
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.f1j.swing.spreadsheet.BaseDialog#applySettings()
	 */
	protected void applySettings() throws Throwable
	{
		DelimitedText textHandler = (DelimitedText) this.source
				.getDataHandler();
		if (this.useDelimiter)
		{
			textHandler.setDelimiter(this.delimiter);
		}
		else
		{
			// No delimiter is set, so the import is refused and focus goes to the "other" field.
			failWith(this.otherDelimiterField);
		}
	}

	/**
	 * Selects the "other" delimiter and refreshes the preview.
	 */
	protected void fieldChanged()
	{
		// Typing in the field picks "other" and updates the preview at once.
		this.otherRadio.setSelected(true);
		onOtherDelimiterChanged();
	}
	private Source source; // Current source
	private JBook book;
	private JButton backButton;
	private JButton nextButton;
	private JButton helpButton;
	private JRadioButton tabRadio;
	private JRadioButton semicolonRadio;
	private JRadioButton commaRadio;
	private JRadioButton spaceRadio;
	private JRadioButton otherRadio;
	private JTextField otherDelimiterField;
	private Vector lines = new Vector();
	private char delimiter;
	private String filePath;
	private boolean sourceExists;
	private boolean useDelimiter;
}
