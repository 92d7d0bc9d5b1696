/*
 * Holds an index and two flags; clear, copyFrom and isSameAs reset, copy and compare all three
 * together.
 */
package com.elrevia.util;

import java.io.Serializable;

class FlagState extends Obj implements Serializable
{
	int	index;

	boolean	enabled;

	boolean	visible;

	public void clear()
	{
		index = 0;

		this.enabled = false;

		this.visible = false;
	}

	void copyFrom(FlagState p_state)
	{
		index = p_state.index;
		this.enabled = p_state.enabled;
		this.visible = p_state.visible;
	}

	boolean isSameAs(FlagState p_state)
	{
		return index == p_state.index
			&& this.enabled == p_state.enabled
			&& this.visible == p_state.visible;
	}
}
