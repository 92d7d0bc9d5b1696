package com.f1j.patch;

import com.f1j.awt.Adapter;

import java.awt.Color;

public class Solaris
{
	// enable white background on solaris
	public Solaris()
	{
		// The catch below swallows every Throwable, including a SecurityException from reading
		// system properties, so a failed check leaves all Adapter defaults untouched.
		try
		{
			// a check to verify that we are running on a UNIX-like platform
			String file_separator = System.getProperty("file.separator");
			String path_separator = System.getProperty("path.separator");
			String line_separator = System.getProperty("line.separator");

			if (file_separator != null && path_separator != null && line_separator != null)
			{
				// All three separators must match the UNIX values; any one differing skips every
				// Adapter change below.
				if ("\n".equals(line_separator) &&
					":".equals(path_separator) &&
					"/".equals(file_separator))
				{
					// we are running on a UNIX machine, probably Solaris
					Adapter.setResizableAfterAddNotify	= 2;
					Adapter.scWindow 						= Color.white;
					Adapter.scWindowText 				= Color.black;
					Adapter.scControl 					= Color.lightGray;
					Adapter.scControlText 			= Color.black;
					Adapter.scText 							= Color.white;
					Adapter.scTextText 					= Color.black;
					Adapter.scControlHighlight	 	= Color.white;
					Adapter.scControlLtHighlight 	= new Color(224,224,224);
					Adapter.scControlShadow 		 	= Color.gray;
					Adapter.scControlDkShadow 	 	= Color.black;
					Adapter.childIsAlwaysActive		= true;
				}
			}

			// ignore any failure
		}
		catch (Throwable t)
		{}
	}
}
