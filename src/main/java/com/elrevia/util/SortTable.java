/*
 * Supplies per-locale sort tables: getSortTable resolves a locale id, reuses a table cached in the
 * parent Group, or else creates one by reflection, initialises it and caches it. initAllSortData
 * registers the character ranges, sequences and locale adjustments.
 */
package com.elrevia.util;

public class SortTable extends SortTableBase {
	private int[] adjustmentCodes = {  };

	private char[][] adjustmentChars = {
		null, 
		null, 
		"".toCharArray(), 
		null, 
		"".toCharArray(), 
		"".toCharArray()
	};
	static Class sortTableClass;
	public static SortTable getSortTable(Group parent) {
		// A null parent gives lcid 0, which the overload replaces with the factory default.
		return getSortTable(parent, (parent == null) ? 0 : parent.getLcid());
	}

	public static SortTable getSortTable(Group parent, int lcid) {
		if (lcid == 0) {
			lcid = LocaleUtil.factory.defaultLcid();
		}
		
		// reserved high bits set: fall back to a fixed locale id
		if ((lcid & 0x80000000) == 0 && (lcid & 0xE0000000) != 0) {
			lcid = 1415342;
		}
		
		SortTable ret = null;
		LocaleObj lo = (parent == null) ? null : parent.getLocaleObject(
		 	getObjType(),
			lcid,
			lcid);
	
		if (lo == null) {
			try {
				// The class is resolved once and kept in sortTableClass; any failure falls back to
				// a plain SortTable.
				ret = (SortTable) LocaleUtil.createLocalizedInstance(
					(sortTableClass != null) ? sortTableClass : (sortTableClass = classForName("")),
					lcid);
			} catch (Throwable t) {
				ret = new SortTable();
			}
			
			// init runs before caching, so the parent only holds initialised tables.
			ret.init(lcid);
			
			if (parent != null) {
				parent.addLocaleObject(ret);
			}
		} else {
			ret = (SortTable) lo;
		}
		
		return ret;
	
	}

	protected void initAllSortData() {
		addSortData((char) 0x0000, (char) 0x017f, "");
		addSortData((char) 0x0300, (char) 0x036f, "");
		addSortData((char) 0x2000, (char) 0x218F, "");
		addSortData((char) 0x2400, (char) 0x24FF, "");
		addSortData((char) 0xFF00, (char) 0xFFEF, "");
		
		m_sequences = "".toCharArray();
		localeAdjustments(adjustmentCodes, adjustmentChars);
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turning the checked exception into an error lets getSortTable's Throwable catch
			// handle it.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
