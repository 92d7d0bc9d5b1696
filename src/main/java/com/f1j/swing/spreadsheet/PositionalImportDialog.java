package com.f1j.swing.spreadsheet;

import com.f1j.data.handler.PositionalText;
import com.f1j.data.source.Source;
import com.f1j.io.BufferedByteReader;
import com.f1j.io.ConvertingCharSource;
import com.f1j.swing.JBook;
import com.elrevia.util.StyleRecordReader;
import com.elrevia.util.F1Exception;
import com.elrevia.util.TextBuffer;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A concrete subclass of <code>BaseDialog</code> for specifying the column
 * positions of a fixed width text import and previewing the result.
 *
 */
class PositionalImportDialog extends BaseDialog
{
	//
	// Creation methods
	//

	/**
	 * Creates an <code>PositionalImportDialog</code> object.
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
	PositionalImportDialog(JBook book, Source source, String fileName,
			boolean existing)
	{
		// The third argument is the resource id of this dialog's layout; 349 in getPage is
		// the preview grid.
		super(book, true, 465);
		beginBusy();
		try
		{
			this.source = source;
			this.filePath = fileName;
			this.sourceExists = existing;
			if (this.filePath != null)
			{
				readLines();
			}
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
		
		if (source == this.helpButton)
		{
			// no help stands for this step
		}
		else if (source == this.backButton)
		{
			dispose();
			new DataHandlerDialog(bookView, this.source, filePath,
					sourceExists).setVisible(true);
		}
		else if (source == this.nextButton)
		{
			beginBusy();
			try
			{
				applySettings();
				dispose();
				// The next dialog shows at least 6 columns, or one past the last filled column.
				if (this.book.getLastCol() < 6)
				{
					this.book.setMaxCol(6);
				}
				else
				{
					this.book
							.setMaxCol(this.book.getLastCol() + 1);
				}
				new TextImportDialog(bookView, this.source,
						this.filePath, this.book, sourceExists)
						.setVisible(true);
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
		else if (source == cancelButton)
		{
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
	 * Always returns true, even when the positions could not be parsed; the error is shown
	 * instead.
	 */
	protected boolean commit()
	{
		beginBusy();
		try
		{
			applySettings();
			getActionButton().setEnabled(false);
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
		return true;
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
	 * Positions are 1-based character counts, so 0 or a negative number never matches.
	 */
	private boolean containsPosition(int[] dataPositions, int charNumber)
	{
		if (dataPositions == null || charNumber <= 0)
		{
			return false;
		}
		for (int i = 0; i < dataPositions.length; i++)
		{
			if (dataPositions[i] == charNumber)
			{
				return true;
			}
		}
		return false;
	}

	protected JComponent getInputComponent()
	{
		return this.positionsField;
	}

	/**
	 * Loads this dialog's settings.
	 */
	protected void onShow()
	{
		this.book.setShowColHeading(false);
		this.getActionButton().setEnabled(false);
		int[] positions = ((PositionalText) this.source.getDataHandler())
				.getDataPositions();
		
		if (positions != null)
		{
			// The separator between positions is a resource character and must match the one
			// applySettings splits on.
			char delimiter = super.resources.getMnemonic(466);
			StringBuffer buffer = new StringBuffer();
			
			for (int index = 0; index < positions.length; index++)
			{
				buffer.append(positions[index]);
				buffer.append(delimiter);
			}
			String result = buffer.toString();
			
			// Drops the trailing separator; e.g. positions 5 and 12 give "5,12" when the separator
			// is a comma.
			if (result.endsWith(String.valueOf(delimiter)))
			{
				result = result.substring(0, result.length() - 1);
			}
			this.positionsField.setText(result);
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
		this.positionsField = getTextField(413);
	}

	/**
	 * Previews the positional text actions taken.
	 */
	private void updatePreview()
	{
		int lineIndex;
		int charIndex = 0;
		int currCharIndex = 0;
		int row = 0;
		int col = 0;
		char c;
		boolean bEOL = false;
		boolean bSkip = false;
		
		TextBuffer line = new TextBuffer();
		TextBuffer buffer = new TextBuffer();
		// Uses positions saved in the handler, not the text still in the field, so edits show only
		// after apply.
		int[] dataPositions = ((PositionalText) this.source
				.getDataHandler()).getDataPositions();

		try
		{
			this.book.clearRange(0, 0, 200, 50, (short) 3);
			for (lineIndex = 0; lineIndex < this.lines.size(); lineIndex++)
			{
				col = 0;
				bEOL = false; /*First find the line endings*/
				line.clear();
				line.appendString(((String) this.lines
						.elementAt(lineIndex)));
				for (currCharIndex = 0; currCharIndex < line.count;
					currCharIndex++)
				{
					c = line.chars[currCharIndex];
					// charIndex counts from 1 per line and is reset after each line, so a position
					// of 5 cuts after the fifth character.
					charIndex++;
					if (c == '\r' || c == '\n')
					{
						char c1 = c;
						// Safe because every stored line keeps one character after its terminator.
						c = line.chars[++currCharIndex];
						if (c1 == '\r' && c == '\n')
						{
							bEOL = true;
							currCharIndex = line.chars.length; 
						}
					}
					else
						buffer.append3(c);
					// A cell is written at each listed position and at the CRLF that ends the
					// line.
					if (bEOL || this.containsPosition(dataPositions, 
							charIndex))
					{
						this.book.setText(0, row, col++, buffer.toString());
						buffer.clear();
						bEOL = false;
					}
					
				}
				// Writes a trailing field that had no position or CRLF after it, as on a last
				// unfinished line.
				if (buffer.count > 0)
				{
					this.book.setText(0, row, col++, buffer.toString());
					buffer.clear();
				}
				row++;
				charIndex = 0;
			}
		}
		catch (F1Exception ex)
		{
		}
	}

	/**
	 * Reads lines from input file.
	 */
	private void readLines() throws IOException
	{
		int startrow = 1;
		int startRow = ((PositionalText) this.source
				.getDataHandler()).getStartRow();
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
			while (startrow < startRow)
			{
				while (c != '\r' && c != '\n')
				{
					c = source.read();
					if (c == 0)
						break;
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
				while (c != 0 && c != '\r' && c != '\n')
				{
					buffer.append3(c);
					c = source.read();
					if (c == 0)
						break;
				}
				if (c == '\r' || c == '\n')
				{
					buffer.append3(c); // Include the line terminator
					char c1 = c;
					c = source.read();
					// The character after the terminator is kept so updatePreview can always look
					// one past it.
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
			if (buffer.count > 0)
			{ // This means we don't have a complete line yet
				this.lines.addElement(buffer.toString());
			}
		}
		catch (FileNotFoundException ex)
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
			catch (java.io.IOException ex1)
			{
				ex1.printStackTrace();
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
		// Splits the field on the resource separator; empty parts are dropped, so "5,,12" gives
		// two positions.
		String delimiter = String.valueOf(super.resources.getMnemonic(466));
		StringTokenizer tokens = new StringTokenizer(this.positionsField
				.getText(), delimiter);
		int size = tokens.countTokens();
		int[] positions = new int[size];
		for (int index = 0; index < size; index++)
		{
			try
			{
				positions[index] = Integer.valueOf(tokens.nextToken())
						.intValue();
			}
			catch (Throwable ex)
			{
				// Any token that is not an integer stops the whole apply with a resource message;
				// no positions are saved.
				throw new Exception(getString(24));
			}
		}
		((PositionalText) this.source.getDataHandler())
				.setDataPositions(positions);
		updatePreview();
	}

	/**
	 * Enables the apply button while a text field has the focus.
	 */
	protected void fieldChanged()
	{
		// Apply is enabled only for edits typed into a text field.
		if(this.getFocusOwner() instanceof JTextField)
		{
			getActionButton().setEnabled(true);
		}
	}
	private Source source; // Current source
	private JBook book;
	private JButton backButton;
	private JButton nextButton;
	private JButton helpButton;
	private JTextField positionsField;
	private Vector lines = new Vector();
	private String filePath;
	private boolean sourceExists;
}
