/*
 * Declares a control whose label can be set and which can be removed.
 */
package com.quavivan.ui;

public interface LabelControl extends Control 
{
	public void remove();
	public void setLabel(String l);
}
