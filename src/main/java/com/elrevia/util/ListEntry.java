package com.elrevia.util;

/**
	Entry of a list whose position in the list is also used to reference the item.
	A negative state marks the entry as deleted (-1), moved (-2) or unset (-3).

	@see com.elrevia.util.RecordList */

public class ListEntry extends Obj
{
	/* List index, or one of the negative states. */
	private int state;

	public ListEntry()
	{
		// New entries start unset, not at index 0.
		state = -3;
	}

	/** Returns the list index or the negative state.
	*/
	public int getState()
	{
		return state;
	}

	/** True when the entry holds a list index.
	*/
	public boolean hasIndex()
	{
		// Every negative value counts as no index, including unset and moved.
		if	(state < 0)
			return false;
		else
			return true;
	}

	public boolean isUnset()
	{
		if	(state != -3)
			return false;
		else
			return true;
	}

	public boolean isDeleted()
	{
		if	(state != -1)
			return false;
		else
			return true;
	}

	public boolean isMoved()
	{
		if	(state != -2)
			return false;
		else
			return true;
	}

	/**
	 * Any value is accepted; -1, -2 and -3 then read as deleted, moved and unset.
	 */
	public void setState(int p_state)
	{
		state = p_state;
	}

	public void reset()
	{
		state = -3;
	}

	public void markDeleted()
	{
		state = -1;
	}

	/** Turns a deleted entry into a moved one.
	*/
	public void markMoved()
	{
		// Only a deleted entry changes; every other state is kept.
		if	(state == -1)
			state = -2;
	}

	/**
		Hook for subclasses; by default calls markMoved().
	*/
	public void updateMoved()
	{
		markMoved();
	}
}
