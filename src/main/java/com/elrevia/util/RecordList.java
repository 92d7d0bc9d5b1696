/*
 * Keeps a list of ListEntry records in which each entry's state holds its own position. Lookups
 * reuse an equal entry before adding one, deletion works by marking, and what remains can be
 * compacted and renumbered.
 */
package com.elrevia.util;

/**
 * List of ListEntry records; each entry keeps its own index in the list.
 */


public class RecordList extends ObjArrayList
{
	public RecordList()
	{
	}	
	
	public RecordList(int p_nDelta)
	{
	}	
	
	public Obj clone(CopyInfo ci)
	throws F1Exception
	{
		ObjArrayList list = new RecordList();
	
		list.copy(this, ci);
		
		return list;
	}

	public void endUpdate(int first)
	{
		int i;
		int j;
		ListEntry e;

		j = first;
		i = first;

		// Live entries slide down to close the gaps from first on and every vacated slot is
		// nulled; moved entries keep their old state until reindexAll or renumber runs.
		while (i < size)
		{
			e = (ListEntry) items[i];

			items[i++] = null;

			if (e != null && !e.isDeleted())
 				items[j++] = e;
 		}

	 	shrink();
 	}
 	
	public Obj resolveEntry(RecordList l, ListEntry e, CopyInfo ci)
	throws F1Exception
	{
		// A live entry's state is its index, so it is used directly; a deleted one is matched by
		// equality or cloned in.
		if (e.isDeleted())
			return findOrAdd(e, ci);
		else
			return items[e.getState()];
	}

	public Obj findOrAdd(ListEntry e, CopyInfo ci)
	throws F1Exception
	{
		int i = size;
		Obj o;
		
		do
		{
			if (--i < 0)
			{
				// record not in list
				
				o = e.clone(ci);

				i = add(o);
				
				break;
			}

			o = items[i];
		}
		while (o == null || !o.equals(e, ci));
		
		e.setState(i);
		
		return o;
 	}

	public Obj getEntry(ListEntry p_obj)
	{
		int index = indexOrAdd(p_obj);
		
		return items[index];
 	}
 	
	public int indexOrAdd(ListEntry p_obj)
	{
		int freeindex = -1;
		int index;
		Obj obj;
		
		index = size;
		
		// Scanning from the end, freeindex ends at the lowest null slot, which is reused only when
		// no equal entry exists.
		while (--index >= 0)
		{
			obj = items[index];
			
			if (obj == null)
			{
				freeindex = index;
			}
			else
			{
				if (obj.equals(p_obj))
					break;
			}
		}
		
		if (index == - 1)
		{
			if (freeindex == -1)
			{
				index = add(p_obj);
			}
			else
			{
				index = freeindex;
				
				items[freeindex] = p_obj;
			}
		}
		
		return index;
 	}
	
	public boolean hasSpaceFor(int newSize)
	{
		int size = renumber(newSize);
		
		if (size >= this.size)
			return false;
		else
			return true;
	}
		
	public void keepFirst(int n)
	{
		reindexRange(0, n);
		markRangeDeleted(n, size);
	}
	
	public void reindexAll()
	{
		reindexRange(0, size);
	}
	
	private void reindexRange(int from, int end)
	{
		int i;
		
		for (i = from; i < end; ++i)
		{
			ListEntry e = (ListEntry) items[i];
			
			if (e != null)
				e.setState(i);
		}
	}

	public void resetAll()
	{
		int index = size;

		// Unlike reindexRange this has no null check, so every slot below size must hold an entry.
		while (index-- > 0)
			((ListEntry) items[index]).reset();
	}

	public void markAllDeleted()
	{
		markRangeDeleted(0, size);
	}
	
	private void markRangeDeleted(int from, int end)
	{
		int i;
		
		for (i = from; i < end; ++i)
		{
			ListEntry e = (ListEntry) items[i];
			
			if (e != null)
				e.markDeleted();
		}
	}

	public int renumber(int newSize)
	{
		int n = newSize;
		int i;

		// Example: newSize 2, size 5, entry 3 deleted: entries 0 to 2 get states 0, 1, 2, entry 3
		// is skipped, entry 4 gets 3, and 4 is returned.
		for (i = 0; i < n; ++i)
			((ListEntry) items[i]).setState(i);

		int size = this.size;
		
		for (; i < size; ++i)
		{
			ListEntry e = (ListEntry) items[i];
				
			if (e != null && !e.isDeleted())
				e.setState(n++);
		}
		
		return n;
	}
}
