/*
 * Extends GridBagHelper's listener wiring to this package's own components. Attach and detach
 * first let the base class try; when it reports the component unhandled, they dispatch on the
 * component's type to the matching add or remove method. The generic EventListener is cast to the
 * interface that component expects, so the caller must pass a listener that implements it.
 * findDialog finds the enclosing dialog panel that serves as the listener.
 */
package com.menu.swing.tools;

import com.f1j.swing.GridBagHelper;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.util.EventListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

public class ListenerBinder
  extends GridBagHelper
{
  protected boolean attachListener(EventListener listener, Component component)
  {
    // The base class handles the standard components; only when it returns false are the types
    // below tried, in order, with the first match winning.
    if (!super.attachListener(listener, component))
    {
      // Labels and titled panels produce no events to listen to, so they report not attached.
      if (component instanceof JLabel) {
        return false;
      }
      if (component instanceof TitledPanel) {
        return false;
      }
      if ((component instanceof JComboBox))
      {
        ((JComboBox)component).addActionListener((ActionListener)listener);
      }
      else if ((component instanceof SortableList))
      {
        ((SortableList)component).addSelectionListener(listener);
      }
      else if ((component instanceof CheckBoxScrollPane))
      {
        ((CheckBoxScrollPane)component).addActionListener((ActionListener)listener);
      }
      else if ((component instanceof ScrollableTextArea))
      {
        // The text area needs two registrations: focus on the inner text area and document changes
        // on the wrapper, so the listener must be a FocusListener.
        ScrollableTextArea textarea = (ScrollableTextArea)component;
        textarea.getTextArea().addFocusListener((FocusListener)listener);
        textarea.addDocumentListener2(listener);
      }
      else if ((component instanceof RotationField))
      {
        ((RotationField)component).addActionListener((ActionListener)listener);
      }
      else if ((component instanceof AlignmentPanel))
      {
        ((AlignmentPanel)component).addActionListener((ActionListener)listener);
      }
      else if ((component instanceof FontPanel))
      {
        ((FontPanel)component).addActionListener((ActionListener)listener);
      }
      else if ((component instanceof NumberFormatEditor))
      {
        ((NumberFormatEditor)component).addActionListener((ActionListener)listener);
      }
      else if ((component instanceof ColorGrid))
      {
        ((ColorGrid)component).addChooserListener((ActionListener)listener);
      }
      else if ((component instanceof LineStylePanel))
      {
        ((LineStylePanel)component).addActionListener((ActionListener)listener);
      }
      else if ((component instanceof PatternPanel))
      {
        ((PatternPanel)component).addActionListener((ActionListener)listener);
      }
      else if ((component instanceof JTabbedPane))
      {
        ((JTabbedPane)component).addChangeListener((ChangeListener)listener);
      }
      else
      {
        // JSlider is the last type tried; any other component is reported as not attached by
        // returning false.
        if ((component instanceof JSlider))
        {
          ((JSlider)component).addChangeListener((ChangeListener)listener);
          return true;
        }
        return false;
      }
    }
    return true;
  }
  
  /**
   * Walks up from the component itself through its parents to the first AbstractDialogPanel or
   * FloatingDialog and returns it as the listener, or null when there is none; the cast requires
   * that container to implement EventListener.
   */
  protected EventListener findDialog(Component component)
  {
    while (component != null)
    {
      if (((component instanceof AbstractDialogPanel)) || ((component instanceof FloatingDialog))) {
        break;
      }
      component = component.getParent();
    }
    return (EventListener)component;
  }
  
  /**
   * Mirrors attachListener type for type, so a listener is removed from the same source it was
   * added to; returns false for types it does not handle.
   */
  protected boolean detachListener(EventListener listener, Component component)
  {
    if (!super.detachListener(listener, component))
    {
      if (component instanceof JLabel) {
        return false;
      }
      if (component instanceof TitledPanel) {
        return false;
      }
      if ((component instanceof JComboBox))
      {
        ((JComboBox)component).removeActionListener((ActionListener)listener);
      }
      else if ((component instanceof SortableList))
      {
        ((SortableList)component).removeSelectionListener(listener);
      }
      else if ((component instanceof CheckBoxScrollPane))
      {
        ((CheckBoxScrollPane)component).removeActionListener((ActionListener)listener);
      }
      else if ((component instanceof ScrollableTextArea))
      {
        // Both registrations made at attach time are undone: focus on the inner text area and the
        // document listener on the wrapper.
        ScrollableTextArea textarea = (ScrollableTextArea)component;
        textarea.getTextArea().removeFocusListener((FocusListener)listener);
        textarea.removeDocumentListener2(listener);
      }
      else if ((component instanceof RotationField))
      {
        ((RotationField)component).removeActionListener((ActionListener)listener);
      }
      else if ((component instanceof AlignmentPanel))
      {
        ((AlignmentPanel)component).removeActionListener((ActionListener)listener);
      }
      else if ((component instanceof FontPanel))
      {
        ((FontPanel)component).removeActionListener((ActionListener)listener);
      }
      else if ((component instanceof NumberFormatEditor))
      {
        ((NumberFormatEditor)component).removeActionListener((ActionListener)listener);
      }
      else if ((component instanceof ColorGrid))
      {
        ((ColorGrid)component).removeChooserListener((ActionListener)listener);
      }
      else if ((component instanceof LineStylePanel))
      {
        ((LineStylePanel)component).removeActionListener((ActionListener)listener);
      }
      else if ((component instanceof PatternPanel))
      {
        ((PatternPanel)component).removeActionListener((ActionListener)listener);
      }
      else if ((component instanceof JTabbedPane))
      {
        ((JTabbedPane)component).removeChangeListener((ChangeListener)listener);
      }
      else
      {
        // As in attachListener, JSlider is handled last and unknown types return false.
        if ((component instanceof JSlider))
        {
          ((JSlider)component).removeChangeListener((ChangeListener)listener);
          return true;
        }
        return false;
      }
    }
    return true;
  }
}
