/*
 * Shows the designer's help in one frame shared by all HelpWindow instances. The frame is built
 * once through reflection on the javax.help classes, so nothing here refers to them at compile
 * time. The constructor finds the help set by name through HelpSet.findHelpSet and wraps it in a
 * JHelp viewer. It puts the viewer in a frame sized from the saved help bounds. Closing the frame
 * stores its bounds in the shared settings and hides it without disposing it, so later
 * constructions just show it again. Failures are reported through the designer's message box.
 */
package com.f1j.swing.designer;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JFrame;

class HelpWindow  {
    private Designer designer;
    private static JFrame helpFrame = null;
	/**
	 * Class objects cached for building reflective parameter lists, each looked up on first use.
	 */
	static Class classLoaderClass;
	static Class stringClass;
	static Class urlClass;

    HelpWindow(String helpFileName, Designer designer) {
        this.designer = designer;
// Load the helpset
        if (helpFrame == null) {
            Object helpset = null;
            try {
                helpset = loadHelpSet(helpFileName);   // This represents the help set
				WindowAdapter windowAdapter = 
					new WindowAdapter() {
							public void windowClosing(WindowEvent windowevent) {
								// Saves the current bounds into the shared settings, so
								// saveSettings persists where the help window was left.
								Designer.settings.helpBounds.setBounds(helpFrame.getBounds());
								helpFrame.setVisible(false);
								}
						    };
            	// This represents the help viewer GUI (JHelp component) 
            	JComponent javahelp = createHelpComponent(helpset);
				helpFrame = new JFrame("Formula One Help");
				helpFrame.setBounds(Designer.settings.helpBounds);
				helpFrame.setForeground(Color.black);
				helpFrame.setBackground(Color.lightGray);
				helpFrame.addWindowListener(windowAdapter);
				helpFrame.getContentPane().add(javahelp);
            	}
            catch(Throwable wudntError) {
            	// If the failure happens before the frame is assigned, helpFrame stays null and
            	// the next HelpWindow tries the whole load again.
            	designer.showMessage(wudntError.getLocalizedMessage());
            	}
        	}
// Activate the help frame.
        if (helpFrame != null)
            helpFrame.setVisible(true);

		}

	private Object loadHelpSet(String helpFileName) throws Throwable {

    	Class helpSetClass = null;
    	Object helpset = null;
	    URL hsURL  = null;
		try {
	   		// If HelpSet cannot be loaded, JavaHelp is not available, and a fixed message replaces
	   		// the original error.
	   		helpSetClass = Class.forName("javax.help.HelpSet");
		   	}
	   	catch(Throwable wudntError) {
	   		throw new Throwable("Failed to load JavaHelp.");
		   	}
	   	// Use class loader to find resource
	 	ClassLoader c = this.getClass().getClassLoader();

		Class classArray[] = new Class[2];
		classArray[0] = classLoaderClass != null ? classLoaderClass : (classLoaderClass = 
			classForName("java.lang.ClassLoader"));
		classArray[1] = stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"));
		// Calls the static HelpSet.findHelpSet(ClassLoader, String), resolving the name with this
		// class's loader. The target argument is ignored for a static method, and a null URL means
		// the help set was not found.
		Method m = helpSetClass.getMethod("findHelpSet",classArray);
		Object arguments[] = new Object[2];
		arguments[0] = c;
		arguments[1] = helpFileName;
		hsURL = (URL) m.invoke(helpSetClass,arguments);
		if (hsURL == null) 
	        {
	        throw new Throwable("Failed to load Formula One Helpset.");
	        }
		                         		
		if (hsURL != null) 
	        {                               // Create a new HelpSet with parameters: ClassLoader and URL for HS...
	        classArray[0] = classLoaderClass != null ? classLoaderClass : (classLoaderClass =
	            classForName("java.lang.ClassLoader"));
	        classArray[1] = urlClass != null ? urlClass : (urlClass = 
	        	classForName("java.net.URL"));
	        // Builds new HelpSet(loader, url) through its constructor.
	        Constructor ctr = helpSetClass.getConstructor(classArray);
	        if (ctr != null)
	        	{
	        	arguments[0] = c;
	        	arguments[1] = hsURL;        	
	        	helpset = ctr.newInstance(arguments);
	            }
	        }
	    return helpset;
        }
                                                // This method creates a navigator JComponent
                                                // for your Helpset
	private JComponent createHelpComponent(Object helpset) throws Throwable {
	    // Builds a javax.help.JHelp viewer through its HelpSet constructor and returns it as a
	    // Swing component for the frame.
	    Class jHelpClass    = null;
	    Object  javahelp    = null;
		jHelpClass = Class.forName("javax.help.JHelp");
        Class classArray[] = new Class[1];
        classArray[0] = Class.forName("javax.help.HelpSet");  
        Constructor ctr = jHelpClass.getConstructor(classArray);
        if (ctr != null)
        	{
        	Object arguments[] = new Object[1];
        	arguments[0] = helpset;        	
        	javahelp = ctr.newInstance(arguments);
            }
         return (JComponent)javahelp;
         }

	/**
	 * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError, so the cached-class
	 * expressions need no checked handling. The constructor's Throwable catch still reports it.
	 */
	static Class classForName(String className) {
		try
			{
			return Class.forName(className);
			}
		catch (ClassNotFoundException classnotfoundexception)
			{
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
			}  
		}
	}
