/*
 * Keeps the group's BookImpl objects in the inherited ObjArrayList storage and lazily picks the
 * CalcEngine that does formula work. getCalcEngine tries each class name in m_calcEngines,
 * instantiates the first that loads, and otherwise falls back to this object, whose own CalcEngine
 * methods are empty, return null or throw. checkSupBooks and invalidateSupBooks forward to the
 * engine only when it is set and is not this. update forwards whenever an engine is set. findBook
 * searches the listed books by name in two passes.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.RectRegion;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Mapper;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.TextCursor;
import com.elrevia.util.TextBuffer;

// The default 'calculation engine' used by all workbooks for cell caching.

public class Cache extends ObjArrayList implements CalcEngine
{
	ChangeTracker 	currentBookListener;
	/**
	 * Volatile so the unlocked fast path in getCalcEngine sees an engine assigned inside the lock
	 * by another thread. It stays null until getCalcEngine first runs.
	 */
	volatile CalcEngine	m_calcEngine;
	/**
	 * Static, so the class lookup is resolved once and shared by every Cache. It is set to Cache's
	 * own class when no listed name loads.
	 */
	static Class m_calcEngineClass;
	static String[] m_calcEngines={Mapper.m_strMap[12],
														Mapper.m_strMap[13] };
	Group group;	

	RectRegion tmpRgn=new RectRegion(); 
	RectRegion tmpRgn2=new RectRegion(); 

	public void checkInvokeLater(BookImpl book)
	{
	}

	public void checkRecalc(BookImpl book, boolean invokeLater, boolean syncUpdate)
		throws InterruptedException
	{
	}
	
	/**
	 * Skipping when the engine is this object avoids this method calling itself without end.
	 */
	public void checkSupBooks()
	{
		if(m_calcEngine!=null && m_calcEngine!=this)
		{
			m_calcEngine.checkSupBooks();
		}
	}

	public boolean contains(BookImpl book)
	{
		// Compares by identity, scanning from the last entry back to the first.
		for(int i=size; i-->0;)
		{
			if(book==getBook(i)){
				return true;
			}
		}
		return false;
	}

	public Operand evaluate(SheetView formula, SheetImpl sheet, int row, int column, boolean numOnly)
	{
		return null;
	}

	public Operand evaluate(String formula, SheetImpl sheet, int row, int column, boolean numOnly, BorderFormat nullError)
		throws F1Exception
	{
		return null;
	}

	public BookImpl findBook(TextCursor name)
	{
		boolean checkPrefixID=true;
		// The outer loop runs at most twice: first with checkPrefixID true, then with it false.
		// For example, with books A and B the order is A, B with the prefix check, then A, B
		// without it, and null if nothing matches. Books that report not available are skipped.
		for(int i, bookCount=size;;)
		{
			for(i=0; i<bookCount; ++i)
			{
				BookImpl book=getBook(i);
				if(book.isAvailable())
				{
					if(book.computeNameRefs(name, checkPrefixID))
					{
						return book;
					}
				}
			}
			
			if(checkPrefixID)
			{
				checkPrefixID=false;
			}
			else
			{
				break;
			}
		}
		
		return null;
	}

	public BookImpl findBook(String name)
	{
		// The cursor is taken from the group and handed back after the search.
		TextCursor group_name=group.allocRefFrom(name);
		BookImpl book=findBook(group_name);
		group.freeRef(group_name);
		return book;
	}

	public void fixup(BookImpl book, int fromSheet, int toSheet, int firstRow, int firstCol, 
		int lastRow, int lastCol, BookImpl srcBook, int srcFromSheet, int srcToSheet, int srcFirstRow, int srcFirstCol, 
		int srcLastRow, int srcLastCol, int flags, ActionRecorder externSheets)
	{
	}

	public void fixupRefsTo(DefinedName rec)
	{
	}

	public void fixupSheets(BookImpl book, int sheet, int sheetCount, 
			int delta, ActionRecorder externSheets)
	{
	}

	public void gc()
	{
	}

	public BookImpl getBook(int index)
	{
		return (BookImpl)items[index];
	}

	final CalcEngine getCalcEngine()
	{
		if(m_calcEngine!=null){
			return m_calcEngine;
		}
		// Locks on the runtime class so that resolving the engine class and creating the engine
		// happen under one monitor.
		synchronized(getClass())
		{
			if(m_calcEngineClass==null)
			{
				// use the first engine class that can be loaded
				for(int i=0; i<m_calcEngines.length; i++)
				{
					try
					{
						// Class.forName throws when a name cannot be loaded. The catch swallows
						// that, and the loop moves on to the next name.
						if((m_calcEngineClass=Class.forName(m_calcEngines[i]))!=null)
						{
							break;
						}
					}
					catch(Throwable t){}
				}

				if(m_calcEngineClass==null)
				{
					m_calcEngineClass=getClass();
				}
			}
		
			// When the fallback class was chosen, no new object is made. Otherwise a failure in
			// newInstance or init leaves m_calcEngine null, and the next step assigns this.
			if(m_calcEngineClass!=getClass())
			{
				try
				{
					CalcEngine engine=(CalcEngine)m_calcEngineClass.newInstance();
					// init runs before the volatile assignment, so a thread reading m_calcEngine
					// only gets an engine already given this cache and the group.
					engine.init(this, group);
					m_calcEngine=engine;
				}
				catch(Throwable t){}
			}

			if(m_calcEngine==null)
			{
				m_calcEngine=this;
			}
		}

		return m_calcEngine;
	}

	/**
	 * Each call makes a new Cell for the sheet; row and column are not used here.
	 */
	public Cell getCell(SheetImpl sheet, int row, int column)
	{
		return new Cell(sheet);
	}

	public ChangeTracker getCurrentBookListener()
	{
		return currentBookListener;
	}

	public Cell getFormulaCell(SheetImpl sheet, int row, int column, SheetView formula)
	{
		return new Cell(sheet);
	}

	public SheetHost getReader(BookImpl book, short sheetType)
	{
		return null;
	}

	public Operand getValue()
	{
		return null;
	}

	public SheetRecord getWriter(BookImpl book, short version)
	{
		return null;
	}

	public void init(Cache cellCache, Group group)
	{
	}

	public void invalidateOrder(BookImpl book)
	{
	}

	public void invalidateRecalc(BookImpl book)
	{
	}

	public void invalidateSupBooks()
	{
		if(m_calcEngine!=null && m_calcEngine!=this)
		{
			m_calcEngine.invalidateSupBooks();
		}
	}

	public boolean isNeedsRecalc(BookImpl book)
	{
		return false;
	}

	/**
	 * All three parse overloads here throw F1Exception with code 4.
	 */
	public SheetView parse(TextBuffer in, BookImpl book, SheetImpl sheet, int row, int column, 
		int parserFlags, BorderFormat nullError)
		throws F1Exception
	{
		throw new F1Exception((short)4);
	}

	public SheetView parse(TextCursor name, BookImpl book, SheetImpl sheet, int row, int column, 
		int parserFlags, BorderFormat nullError)
		throws F1Exception
	{
		throw new F1Exception((short)4);
	}

	public SheetView parse(String in, BookImpl book, SheetImpl sheet, int row, int column, 
		int parserFlags, BorderFormat nullError)
		throws F1Exception
	{
		throw new F1Exception((short)4);
	}

	public void recalc(BookImpl book, boolean invokeLater, boolean syncUpdate)
		throws InterruptedException
	{
	}

	public void recalc(SheetImpl sheet, int row, int col)
	{
	}

	public void release(SheetHost reader)
	{
	}

	public void release(Operand value)
	{
	}

	public void release(SheetRecord writer)
	{
	}

	public void release(Cell cell)
	{
	}

	void remove(BookImpl book)
	{
		for(int i=0; i<size; i++)
		{
			if(book==getBook(i))
			{
				removeRange(i,1);
				break;
			}
		}
		// Runs even when the book was not found in the list.
		invalidateSupBooks();
	}

	public void setCurrentBookListener(ChangeTracker listener)
	{
		currentBookListener=listener;
	}

	public TextBuffer unparse(SheetView expr, BookImpl book, SheetImpl sheet, int row, int column, BorderFormat nullError)
	{
		return null;
	}

	/**
	 * Does nothing until getCalcEngine has set an engine. The call passes syncUpdate in the
	 * invokeLater position and true as syncUpdate.
	 */
	public void update(BookImpl book, boolean syncUpdate)
		throws InterruptedException
	{
		if(m_calcEngine!=null)
		{

			m_calcEngine.checkRecalc(book, syncUpdate, true);

		}
	}
}
