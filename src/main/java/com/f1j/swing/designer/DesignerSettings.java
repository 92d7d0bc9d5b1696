/*
 * Holds the designer's preferences: undo limit, toolbar and child-window flags, look and feel,
 * window bounds, language, recent-file list and default folder. It stores them as name=value lines
 * in a file named properties inside a .f1j folder under the user's home. The constructor sets
 * defaults; loadSettings overwrites them from the file and saveSettings writes them back, both
 * only when the constructor resolved the path. Three flags live in static View2 fields, so loading
 * and defaults change shared state. The recent-file list is kept most recent first and capped at
 * recentFileMaxCount.
 */
package com.f1j.swing.designer;

import com.grid.mvc.View2;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.StringTokenizer;

import javax.swing.UIManager;

class DesignerSettings extends Obj {
    int undoLimit;
    boolean maximizeChildren; 
    boolean toolbarStandardVisible;
    boolean toolbarFormatVisible;
    boolean toolbarDrawingVisible;
    String lookAndFeel;
    Rectangle designerBounds; 
    Rectangle helpBounds; 
    int language;
    int recentFileMaxCount;
    String[] recentFiles;
    String defaultFileLocation; 
	private String userHome;
	private String settingsDirectory;
	private String settingsFileName;
    
	/**
	 * When useSettingsFile is false, or the home property cannot be read, the three path fields
	 * stay null. That disables loading, saving and the default-location fallback.
	 */
	DesignerSettings(boolean useSettingsFile) {	
		if (useSettingsFile) {
			try	{
				userHome = System.getProperty("user.home");
				settingsDirectory = userHome + System.getProperty("file.separator") + ".f1j";
			    settingsFileName = "properties";
			    }
			catch(Throwable e) 
		    	{
		    	}
			}
		// Defaults are set after the path fields because setDefaultFileLocation checks them.
		setDefaults();
		return;
	}

    /**
     * Prepends pathname. A file that does not exist, or a cap of zero, leaves the list unchanged.
     */
    private void addRecentFile(String pathname) {
        String[] recentFiles2;
        if (recentFileMaxCount > 0 && new File(pathname).exists()) {
            // A full list keeps its length and drops its last entry. With a cap of 4, four entries
            // a,b,c,d plus x give x,a,b,c; two entries a,b plus x give x,a,b.
            recentFiles2 = new String[recentFiles.length + ((recentFiles.length == recentFileMaxCount) ? 0 : 1)];
            recentFiles2[0] = pathname;
            System.arraycopy(recentFiles, 0, recentFiles2, 1, recentFiles.length - ((recentFiles.length == recentFileMaxCount) ? 1 : 0));
            recentFiles = recentFiles2;
            }
        }    

    // Clamp the dimensions of a proposed window to ensure that it doesn't extend off-screen.
	private void clampToScreen(Rectangle bounds) {
        // Width and height are clamped to the screen first, so the position limits use the clamped
        // size. On a 1024x768 screen, a window 1200 wide at x=300 becomes width 1024 at x=0.
        Dimension screenDimensions = getScreenSize2();
        bounds.width  = ((bounds.width  < 0) ? 0 : (bounds.width  > screenDimensions.width ) ? screenDimensions.width  : bounds.width );
        bounds.height = ((bounds.height < 0) ? 0 : (bounds.height > screenDimensions.height) ? screenDimensions.height : bounds.height);
        bounds.x      = ((bounds.x      < 0) ? 0 : (bounds.x      > screenDimensions.width  - bounds.width ) ? screenDimensions.width  - bounds.width  : bounds.x);
        bounds.y      = ((bounds.y      < 0) ? 0 : (bounds.y      > screenDimensions.height - bounds.height) ? screenDimensions.height - bounds.height : bounds.y);
		}

    /**
     * Uses the user's home folder instead when a settings file is in use and the given location
     * does not exist. Otherwise the location is stored as given.
     */
    private void setDefaultFileLocation(String defaultFileLocation) {
// Is userhome the right default for configuration.
        if (userHome != null && settingsDirectory != null && settingsFileName != null) 
            if (!(new File(defaultFileLocation)).exists()) 
                defaultFileLocation = userHome;
        this.defaultFileLocation = defaultFileLocation;
        }

    /**
     * Toolkit access can throw, for example a HeadlessException without a display; a 640x480
     * screen is then assumed.
     */
    private Dimension getScreenSize2() {
        try 
	       	{
            return Toolkit.getDefaultToolkit().getScreenSize();
	       	}
        catch (Throwable wudntError) 
	       	{
            return new Dimension(640, 480);
	       	}
		}

    // Get the index of the requested recent file pathname.
	private int indexOfRecentFile(String pathname) {
	    // Matching ignores case, so paths that differ only in letter case count as the same entry.
	    // Returns -1 when there is no match.
	    for (int i = 0; i < recentFiles.length; i++) 
            if (recentFiles[i].equalsIgnoreCase(pathname)) 
                return i;
	    return -1;
		}

    // Where value is found on right side of equals sign, return resulting token set.
    // Not maximally robust but seems to be adequate.
	private String[] findSettingValue(String key, String text) throws Throwable {
	    // Takes the first occurrence of key anywhere in the text, then the next "=" and the next
	    // newline after it. The text between them is split on semicolons. A missing key, "=" or
	    // newline throws, which ends loadSettings early.
	    int p = text.indexOf(key);
	    int i = text.indexOf("=", p);
	    int j = text.indexOf("\n", i);
	    if (p != -1 && i != -1 && j != -1) 
            return splitRecentFiles(text.substring(i + 1, j));
	    throw new Throwable();
		}

    // Restore settings from local configuration file.
	void loadSettings() {
	    FileInputStream fis = null;
	    // Any failure, such as a missing file, an absent key or a bad number, is swallowed. Fields
	    // read before the failure keep their new values, and later fields keep what they had.
	    try	{           
	        if (userHome != null && settingsDirectory != null && settingsFileName != null) {
	            fis = new FileInputStream(new File(settingsDirectory, settingsFileName));
		    	// Should loop read until EOF.
	            byte[] characters = new byte[8192];
	            fis.read(characters);
	            // Decoded with the platform default charset. Unread buffer bytes stay zero, but
	            // they sit after the last newline, so no value includes them.
	            String text = new String(characters);
	            undoLimit = Integer.valueOf(findSettingValue("UndoLimit", text)[0]).intValue();
	            maximizeChildren = Boolean.valueOf(findSettingValue("ChildMax", text)[0]).booleanValue();
	            toolbarStandardVisible = Boolean.valueOf(findSettingValue("ToolbarStandard", text)[0]).booleanValue();
	            toolbarFormatVisible   = Boolean.valueOf(findSettingValue("ToolbarFormat",   text)[0]).booleanValue();
	            toolbarDrawingVisible  = Boolean.valueOf(findSettingValue("ToolbarDrawing",  text)[0]).booleanValue();
	            lookAndFeel = findSettingValue("LookAndFeel", text)[0];
	            loadBounds("DesignerBounds", text, designerBounds);
	            loadBounds("HelpBounds",     text, helpBounds);
	            // These three settings go straight into static View2 fields, so loading changes
	            // them for all code that reads those flags.
	            View2.debugEnabled = Boolean.valueOf(findSettingValue("ShowTips",        text)[0]).booleanValue();
	            View2.printEnabled = Boolean.valueOf(findSettingValue("ShowWizard",      text)[0]).booleanValue();  
	            View2.testMode = 	 Boolean.valueOf(findSettingValue("ShowOnScreen",    text)[0]).booleanValue();  
	            (language) =         Integer.valueOf(findSettingValue("Language",          text)[0]).intValue();
	            (recentFileMaxCount) = Integer.valueOf(findSettingValue("RecentFileMaxCount", text)[0]).intValue();
	            // Runs after RecentFileMaxCount is read, because addRecentFile caps the list with
	            // that count and skips files that no longer exist.
	            loadRecentFiles(text);
	            // Read last. A folder that no longer exists is replaced by the user's home.
	            setDefaultFileLocation(findSettingValue("DefaultFileLocation", text)[0]);
	            }
	        } 
	    catch (Throwable ignoreResetDefaultsAtEnd)
	    	{
	    	}
	    finally 
	    	{
	        try {if (fis != null) fis.close();} catch (Throwable ignoreResetDefaultsAtEnd) {}
	    	}
	    }

    /**
     * Expects four values in the order x;y;width;height and clamps the result on screen. Fewer
     * values throw an index error, which ends the load.
     */
    private void loadBounds(String key, String text, Rectangle bounds) throws Throwable {
        int[] coord = parseIntArray(key, text);
        bounds.setBounds(coord[0], coord[1], coord[2], coord[3]);
        clampToScreen(bounds);
    	}

	/**
	 * A token that is not an integer makes Integer.valueOf throw a NumberFormatException.
	 */
	private int[] parseIntArray(String key, String text) throws Throwable {
		String[] values = findSettingValue(key, text);
		int[] ints = new int[values.length];
		for (int i=0; i < values.length; i++)
			ints[i] = Integer.valueOf(values[i]).intValue();
		return ints;
		}

	/**
	 * Walks the stored list from last to first because addRecentFile prepends. For a;b;c, c is
	 * added first, then b, then a, so the order a,b,c is restored.
	 */
	private void loadRecentFiles(String text) throws Throwable {
	    String[] recentFiles2 = findSettingValue("RecentFiles", text);
	    for (int i = recentFiles2.length; i-- > 0;) 
            addRecentFile(recentFiles2[i]);
		}

    // Remove only the single item from the list.
	private void removeRecentFile(String pathname) {
	    // Copies every entry except the matched index into an array one shorter. Callers in this
	    // class call it only for paths already found in the list, and only the first
	    // case-insensitive match is dropped.
	    String[] recentFiles2 = new String[recentFiles.length - 1];
	    int index = indexOfRecentFile(pathname);
	    for (int i = 0, j = 0; i < recentFiles.length; i++) 
            if (i != index) 
                recentFiles2[j++] = recentFiles[i];
	    recentFiles = recentFiles2;
		}

	private void setDefaults() {
        undoLimit = 3;
	    recentFileMaxCount = 4;
	    recentFiles = new String[0]; 
		setDefaultFileLocation("");   
        maximizeChildren = true;    
        toolbarStandardVisible = true;
        toolbarFormatVisible   = true;
        toolbarDrawingVisible  = true;
	    lookAndFeel = "javax.swing.plaf.metal.MetalLookAndFeel";
        Dimension screen = getScreenSize2();
        int screenWidth  = screen.width;
        int screenHeight = screen.height;
        // The designer window starts 10% in from the top-left corner and is 65% of the screen
        // width wide. Its height is 75% of the smaller of that width and the screen height. On
        // 1024x768 this gives (102, 76, 665, 498).
        designerBounds = new Rectangle((screenWidth * 10) / 100, (screenHeight * 10) / 100, (screenWidth * 65) / 100, (((screenWidth * 65) / 100 < screenHeight) ? (screenWidth * 65) / 100 : screenHeight) * 75 / 100);
        // The help window starts 20% in and is 60% of each dimension. On 1024x768 this gives (204,
        // 153, 614, 460).
        helpBounds = new Rectangle(screenWidth * 20 / 100, screenHeight * 20 / 100, screenWidth * 60 / 100, screenHeight * 60 / 100);
	    // Defaults also reset the shared static View2 flags.
	    View2.debugEnabled = false;    
        View2.printEnabled = true;    
        View2.testMode = false; 
        language = 1415342;
		}

	/**
	 * Accepts a new cap from 0 to 9 and throws F1Exception otherwise. Lowering the cap keeps the
	 * first, most recent entries: a cap of 2 on a,b,c,d leaves a,b. Raising it keeps the list as
	 * is.
	 */
	void endUpdate(int newValue) throws F1Exception {
	    if (newValue < 0 || newValue > 9) throw new F1Exception((short) 2);
	    if (newValue < recentFileMaxCount) {
	        String[] recentFiles2 = new String[Math.min(newValue, recentFiles.length)];
	        System.arraycopy(recentFiles, 0, recentFiles2, 0, recentFiles2.length);
	        recentFiles = recentFiles2;
	    	}
	    recentFileMaxCount = newValue;
		}

	/**
	 * StringTokenizer skips empty tokens, so "a;;b" gives two entries and an empty value gives an
	 * empty array.
	 */
	private String[] splitRecentFiles(String s) {
	    StringTokenizer stok = new StringTokenizer(s, ";");
	    int n = stok.countTokens();
	    String[] s2 = new String[n];
	    for (int i = 0; i < n; i++) 
            s2[i] = stok.nextToken();
	    return s2;
		}

	/**
	 * Puts ";" between items and none at the end; an empty array yields "". Also used for bounds,
	 * so {10,20,300,200} becomes 10;20;300;200.
	 */
	private String joinRecentFiles(String[] string) {
	    String s = "";
	    for (int i = 0; i < string.length; i++) {
	        if (i == 0) s = string[i]; else s = s + string[i];
	        if (i < string.length - 1) s = s + ";";
	    }
	    return s;
		}

    // Update list of recently accessed files. 
	void updateRecentFile(String pathname, boolean addtoList) {
	    File currentFile = new File(pathname);
	    boolean fileIsInList = indexOfRecentFile(pathname) != -1;
	    if (addtoList && currentFile.exists()) {
	        if (!fileIsInList) addRecentFile(pathname);
	        else {
	            removeRecentFile(pathname);
	            addRecentFile(pathname);
	        	}
	    }
	    else if (fileIsInList) 
            removeRecentFile(pathname);
		}

	/**
	 * Creates the .f1j folder if it is missing (one level only) and then overwrites the file. Any
	 * failure is ignored.
	 */
	void saveSettings() {
	    FileOutputStream fos = null;
	    try 
	    	{
	        if (userHome != null && settingsDirectory != null && settingsFileName != null) 
	            {
	        	File settingsDir = new File(settingsDirectory);  
	            if(!settingsDir.exists())
	            	settingsDir.mkdir();
	            fos = new FileOutputStream(new File(settingsDirectory, settingsFileName));
	            writeSetting(fos, "UndoLimit", 		 String.valueOf(undoLimit));
	            writeSetting(fos, "ChildMax",		 String.valueOf(maximizeChildren));
	            writeSetting(fos, "ToolbarStandard", String.valueOf(toolbarStandardVisible));
	            writeSetting(fos, "ToolbarFormat",   String.valueOf(toolbarFormatVisible));
	            writeSetting(fos, "ToolbarDrawing",  String.valueOf(toolbarDrawingVisible));
	            // Saves the look and feel actually installed in UIManager, not the lookAndFeel
	            // field.
	            writeSetting(fos, "LookAndFeel",     UIManager.getLookAndFeel().getClass().getName());
	            writeBounds(fos, "DesignerBounds", 	 designerBounds);
	            writeBounds(fos, "HelpBounds",     	 helpBounds);
	            writeSetting(fos, "ShowTips",        String.valueOf(View2.debugEnabled));
	            writeSetting(fos, "ShowWizard",      String.valueOf(View2.printEnabled));  
	            writeSetting(fos, "ShowOnScreen",    String.valueOf(View2.testMode));  
	            writeSetting(fos, "Language",        String.valueOf(language));
	            writeSetting(fos, "RecentFileMaxCount",String.valueOf(recentFileMaxCount));
	            // Written most recent first; loadRecentFiles walks it backwards to restore this
	            // order.
	            writeSetting(fos, "RecentFiles",     joinRecentFiles(recentFiles));
	            writeSetting(fos, "DefaultFileLocation", defaultFileLocation);
	            }
	    	} 
	    catch (Throwable ignore) 
	    	{
	    	}
	    finally 
	    	{
	        try {if (fos != null) fos.close();} catch (Throwable ignore) {}
	    	}
		}

	/**
	 * Writes x;y;width;height, the order loadBounds reads.
	 */
	private void writeBounds(FileOutputStream fos, String key, Rectangle bounds) throws Throwable {
        int[] coord = new int[4];
        coord[0] = bounds.x;
        coord[1] = bounds.y;
        coord[2] = bounds.width;
        coord[3] = bounds.height;
        writeIntArray(fos, key, coord);
		}

	private void writeIntArray(FileOutputStream fos, String key, int[] ints) throws Throwable {
		String[] values = new String[ints.length];
		for (int i=0; i < ints.length; i++)
			values[i] = String.valueOf(ints[i]);
		writeSetting(fos, key, joinRecentFiles(values));
		}

	/**
	 * One line per setting, terminated by a newline as findSettingValue expects, encoded with the
	 * platform default charset.
	 */
	private void writeSetting(FileOutputStream fos, String name, String value) throws Throwable {
		fos.write(((String)(name + "=" + value + "\n")).getBytes());
		}
	}
