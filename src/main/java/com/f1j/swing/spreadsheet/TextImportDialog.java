package com.f1j.swing.spreadsheet;

import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Text;
import com.f1j.data.source.Source;
import com.f1j.swing.JBook;
import com.f1j.swing.SelectionChangedEvent;
import com.f1j.swing.SelectionChangedListener;
import com.elrevia.util.StyleRecordReader;
import com.elrevia.util.F1Exception;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A concrete subclass of <code>BaseDialog</code> for performing the tasks
 * required to specify Spreadsheet's column's name.
 * 
 */
class TextImportDialog extends BaseDialog implements SelectionChangedListener
{
	//
	// Creation methods
	//

	/**
	 * Creates an <code>TextImportDialog</code> object.
	 * 
	 * @param book
	 *            the <code>JBook</code> object Spreadsheet.
	 * @param source
	 *            a <code>Source</code> representing the data source being
	 *            imported.
	 * @param fileName
	 *            a <code>String</code> representing the path to the input
	 *            file.
	 * @param updatedBook
	 *            a <code>JBook</code> object since the previous dialog could
	 *            modify the book.
	 * @param existing
	 *            <code>boolean</code> whether the Source existed before this import.
	 */
	TextImportDialog(JBook book, Source source, String fileName,
			JBook updatedBook, boolean existing)
	{
		super(book, true, 525);
		this.source = source;
		this.filePath = fileName;
		this.sourceExists = existing;
		// The preview book from the previous dialog is shown again here, so the split columns stay
		// visible.
		this.book = updatedBook;
	}

	//
	// Public methods
	//

	public void actionPerformed(ActionEvent action)
	{

		Object source = action.getSource();
		if (source == this.helpButton)
		{
			// no help stands for this step
		}
		else if (source == this.nextButton)
		{
			// Going back picks the dialog that matches the handler type, delimited or positional.
			dispose();
			Text dh = (Text) this.source.getDataHandler();
			if (dh instanceof DelimitedText)
			{
				new DelimitedImportDialog(bookView, this.source, this.filePath,
						this.sourceExists).setVisible(true);
			}
			else
			{
				new PositionalImportDialog(bookView, this.source,
						this.filePath, this.sourceExists).setVisible(true);
			}
		}
		else if (source == this.setColumnNameButton)
		{
			try
			{
				int column = this.book.getActiveCol();
				String name = this.columnNameField.getText();

				((Text) this.source.getDataHandler()).setColumnName(column,
						name);
				// The name goes to both the handler and the heading so the two stay in step.
				this.book.setColText(column, name);
			}
			catch (F1Exception ex)
			{
				showError(ex);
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
	 * Builds the component associated with the given
	 * <code>ComponentDescription</code> object.
	 * 
	 * @param description
	 *            a component description.
	 * @return a <code>JComponent</code> object.
	 */
	public JComponent getPage(StyleRecordReader description)
	{
		final int id = description.fontIndex;
		JComponent result;

		switch (id)
		{
			case 349:
				// The book is reused, not created, so the preview made earlier is kept.
				result = this.book;
				break;
			default:
				result = super.getPage(description);
				break;
		}
		return result;
	}

	protected JComponent getInputComponent()
	{
		return this.helpButton;
	}

	/**
	 * Loads this dialog's settings.
	 */
	protected void onShow()
	{
		this.book.setShowColHeading(true);

		try
		{
			Text handler = (Text) this.source.getDataHandler();

			for (int col = 0; col <= this.book.getLastCol(); col++)
			{
				// Only names longer than one character are kept; others get a 1-based default,
				// e.g. column 0 becomes "column1".
				if (handler.getColumnName(col).length() > 1)
				{
					this.book.setColText(col, handler.getColumnName(col));
				}
				else
				{
					this.book.setColText(col, new StringBuffer("column")
							.append(col + 1).toString());
				}
			}
		}
		catch (F1Exception ex)
		{
		}
	}

	/**
	 * Performs additional initialization of components.
	 */
	protected void initOnce()
	{
		super.initOnce();
		this.nextButton = getPanelField(350);
		this.helpButton = getPanelField(352);
		this.columnNameField = getTextField(567);
		this.setColumnNameButton = getPanelField(568);
	}

	public void selectionChanged(SelectionChangedEvent event)
	{
		int col = this.book.getActiveCol();

		// The field is reloaded only when the active column changes, so typing is not lost while
		// the selection moves inside one column.
		if (col != this.activeColumn)
		{
			JTextComponent field = this.columnNameField;
			Text dh = (Text) this.source.getDataHandler();
			this.activeColumn = col;
			field.setText(dh.getColumnName(col));
		}
	}

	public void windowClosed(WindowEvent event)
	{
		// The listener is removed on close so the shared book stops calling a closed dialog.
		this.book.removeSelectionChangedListener(this);
		super.windowClosed(event);
	}

	public void windowOpened(WindowEvent event)
	{
		super.windowOpened(event);
		// Registered only after opening, so selection events never arrive before the field exists.
		this.book.addSelectionChangedListener(this);
	}
	private Source source;
	private JButton nextButton;
	private JButton setColumnNameButton;
	private JButton helpButton;
	private JTextField columnNameField;
	private JBook book;
	private String filePath;
	private boolean sourceExists;
	private int activeColumn;
}
