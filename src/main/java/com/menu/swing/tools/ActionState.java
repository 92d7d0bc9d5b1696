/*
 * Plain public holder for one action's display state, identifier and text lines.
 */
package com.menu.swing.tools;

import javax.swing.Icon;

public class ActionState
{
  public int index;
  public boolean enabled;
  public boolean selected;
  public boolean visible;
  public char mnemonic;
  public Icon icon;
  public String label;
  public String[] lines;
  public int id;
}
