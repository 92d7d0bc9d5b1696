package com.elrevia.util;

import java.io.Serializable;

class FlagState extends Obj implements Serializable
{
	int	hint;

	boolean	enabled;

	boolean	visible;

	/**
	 * copyFrom and isSameAs cover the same three fields that clear resets.
	 */
	public void clear()
	{
		hint = 0;

		this.enabled = false;

		this.visible = false;
	}

	void copyFrom(FlagState p_state)
	{
		hint = p_state.hint;
		this.enabled = p_state.enabled;
		this.visible = p_state.visible;
	}

	boolean isSameAs(FlagState p_state)
	{
		return hint == p_state.hint
			&& this.enabled == p_state.enabled
			&& this.visible == p_state.visible;
	}
}
