package com.quavivan.ui;

import com.elrevia.util.F1Exception;

/**
 * A view that can launch a wizard.
 */
public interface WizardView extends ViewControl {

	/**
	 * Returns whether this is the first wizard.
	 */
	boolean isFirstWizard();

	/**
	 * Launches the wizard for this view.
	 */
	void launchWizard(boolean forceDelete);

	/**
	 * Removes this object.
	 */
	void remove();

	/**
	 * Sets the view scale.
	 *
	 * @throws F1Exception if the scale is not accepted
	 */
	void setViewScale(int viewScaleId) throws F1Exception;

	/**
	 * Returns true if the view wants user input.
	 */
	boolean wantsUserInput();
}
