/*
 * Modal dialog that asks for a name and a format type, creates a user-defined format on the owning
 * page's chart model, and makes the page reload its list with the last entry selected.
 */
package com.f1j.swing.chart.wizard;

import com.menu.swing.tools.ScrollableTextArea;
import com.elrevia.util.F1Exception;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Dialog for creating a new user-defined chart format.
 */
class NewFormatDialog extends ChartSubDialogBase {
	
	private ScrollableTextArea formatTypeSelector;
	private JTextField nameField;
	private UserFormatPage parentPage;

	public NewFormatDialog(UserFormatPage p) throws F1Exception {
		super(((ChartWizardPageBase)p).chart,true,117);
		parentPage = p;
	}
	
	protected JComponent getFocusComponent() {
		return nameField;
	}

	protected void onBuild() {
		super.onBuild();

		// find components in UI
		nameField = getTextField(194);
		formatTypeSelector = getSpinField(208);
	}

	protected void onOk() throws Throwable {
		try {
			((ChartWizardPageBase)parentPage).chartModel.createUserDefinedFormat(nameField.getText(),formatTypeSelector.getText());
			// The list is reloaded selecting index count minus one, the last entry; any failure
			// while creating or reloading shows the message with resource id 118.
			parentPage.loadFormats(((ChartWizardPageBase)parentPage).chartModel.getUserDefinedFormatCount() - 1);
			parentPage.updateButtons();
		} catch (Throwable t) {
			showMessage(getString(118));
		}
	}
}
