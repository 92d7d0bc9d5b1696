package com.quavivan.ui;

import com.elrevia.paint.Bounds2;

/**
 * Instances of classes that implement this interface are used to validate
 * candidate bounds for a view.
 */
public interface BoundsValidator {

	/**
	 * Are the bounds valid?
	 */
	boolean isValid(Bounds2 bounds);

}
