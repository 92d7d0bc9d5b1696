package com.elrevia.util;

/**
 * Zero when not a trial build; otherwise an expiry time in epoch milliseconds.
 */
class TO
{
	// expiry time of trial builds; debug and trace builds expire six days after loading
	static long timeout = Obj.isTrial()
			? Obj.isDebug() || Obj.isTrace() ? System.currentTimeMillis() + 6 * 24 * 60 * 60 * 1000L
					: 992320200000L
			: 0;
}
