package com.f1j.swing.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.data.XSLTDocument;
import com.f1j.swing.JBook;
import com.menu.swing.tools.ExtensionFileFilter;
import com.menu.swing.tools.ScrollableTextArea;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A concrete subclass of <code>BaseDialog</code> for performing the tasks
 * required to specify an XSLT DataRange filter's settings.
 *
 */
class XsltSettingsDialog extends BaseDialog
{
	//
	// Creation methods
	//

	/**
	 * Creates an <code>XsltSettingsDialog</code> object.
	 * @param book  the <code>JBook</code> object with the Spreadsheet.
	 * @param range  the <code>DataRange</code> whose XSLT settings are edited.
	 */
	XsltSettingsDialog(JBook book, DataRange range)
	{
		super(book, true,
				526);
		this.dataRange = range;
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
		if (action.getSource()
				== this.browseButton)
		{
			// Slot 1 stays null; filters go in slots 0 and 2.
			ExtensionFileFilter allFilters[] = new ExtensionFileFilter[3];

			allFilters[0] = createEntry(new String[]
					{
							"xsl", "xslt"
					}, 626, (short) 0);
			allFilters[2] = createEntry("*",
					12, (short) 1);
			String path = this.chooseFile(this.xslPathField.getText(), allFilters, 0);
			this.xslPathField.setText(path);
			this.xslPathField.requestFocus();
		}
		else
		{
			// Enabled states are refreshed on every other action so radio and checkbox changes
			// take effect at once.
			updateEnabledState();
			super.actionPerformed(action);
		}
	}

	/**
	 * Updates the enabled and disabled states of the dialog's fields.
	 */
	protected void updateEnabledState()
	{
		boolean enabled = this.pathRadio.isSelected();

		this.xslPathField.setEnabled(enabled);
		this.browseButton.setEnabled(enabled);
		// The inline editor is active exactly when the path option is off.
		this.documentEditor.setEnabled(enabled == false);
		this.logPathField.setEnabled(this.logCheckBox.isSelected());
	}

	/**
	 * Loads this dialog's settings.
	 */
	protected void onShow()
	{
		XSLTDocument document = this.dataRange.getXSLTDocument();

		// Source type 1 is an inline document and 2 a path; anything else selects no XSLT.
		switch (document.getSourceType())
		{
			case 1:
				StringBuffer buffer = document.getDocument();
				if (buffer != null)
				{
					this.documentEditor.setText(buffer.toString());
				}
				this.documentRadio.setSelected(true);
				break;
			case 2:
				this.xslPathField.setText(document.getDocumentPath());
				this.pathRadio.setSelected(true);
				break;
			default:
				this.noXsltRadio.setSelected(true);
				break;
		}
		String path = document.getLogFilePath();
		// A null log path means logging is off.
		this.logCheckBox.setSelected(path != null);
		this.logPathField.setText(path);
	}

	/**
	 * Performs component initialization.
	 */
	protected void initOnce()
	{
		super.initOnce();
		this.xslPathField = getTextField(572);
		this.browseButton = getPanelField(269);
		this.documentEditor = getSpinField(575);
		this.noXsltRadio = getRadioButton(622);
		this.pathRadio = getRadioButton(571);
		this.documentRadio = getRadioButton(574);
		this.logCheckBox = getCheckBox(577);
		this.logPathField = getTextField(578);
	}

	/**
	 * Save the settings made though the interface.
	 */
	protected void onOk()
			throws Throwable
	{
		XSLTDocument document = this.dataRange.getXSLTDocument();

		if (this.pathRadio.isSelected())
		{
			document.setDocumentPath(this.xslPathField.getText());
		}
		else if (this.documentRadio.isSelected())
		{
			// Surrounding whitespace is trimmed off the inline document before it is stored.
			document.setDocument(new StringBuffer(this.documentEditor.getText().trim()));
		}
		else
		{
			// Choosing no XSLT only sets the type to 0; a stored path or document is left as is.
			document.setSourceType((short) 0);
		}

		if (this.logCheckBox.isSelected())
		{
			document.setLogFilePath(this.logPathField.getText());
		}
		else
		{
			// Null turns logging off, matching how onShow reads it.
			document.setLogFilePath(null);
		}
	}

	//
	// Instance variables
	//
	private DataRange dataRange;
	private JTextField xslPathField;
	private JRadioButton noXsltRadio;
	private JRadioButton pathRadio;
	private JRadioButton documentRadio;
	private JCheckBox logCheckBox;
	private JTextField logPathField;
	private JButton browseButton;
	private ScrollableTextArea documentEditor;
}
