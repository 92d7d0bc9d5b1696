package com.f1j.patch;

/**
 * The second of the optional patch classes that Adapter instantiates when it is loaded, after
 * Solaris: the place for a site's own changes to the Adapter defaults. It changes none.
 */
public class Custom
{
	/**
	 * Does nothing, so making an instance changes none of the defaults.
	 */
	public Custom()
	{
	}
}
