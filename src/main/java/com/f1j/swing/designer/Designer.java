/*
 * Runs the main window of a workbook designer: a frame whose desktop pane holds one internal
 * BookFrame per open JBook, plus menus, three toolbars, file choosers and an undo manager shared
 * by all frames. Startup is staged: the constructor loads settings, sets icons and shows a centred
 * splash label; the first paint queues run(), which calls buildLayout to create the menus,
 * toolbars and desktop, open the startup files and cascade the frames. Menu and toolbar events
 * arrive through onItemAction and updateItemState, which offer each id to the active frame first
 * and handle it here only when that frame declines. Static state (settings, instance, standalone)
 * is shared by every Designer, and commands reach the undo manager through handle only while the
 * undo limit is above zero. The constructor, getWindowTitle and run hold the Group lock while they
 * work.
 */
package com.f1j.swing.designer;

import com.f1j.awt.AwtGraphicsFactory;
import com.grid.mvc.Handler2;
import com.grid.mvc.Command;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.RectRegion;
import com.f1j.spreadsheet.Constants;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.Panel;
import com.f1j.swing.MessageDialogs;
import com.menu.swing.tools.MenuCallback;
import com.menu.swing.tools.MenuBuilder;
import com.menu.swing.tools.ImageLoader;
import com.menu.swing.tools.AcceleratorMap;
import com.menu.swing.tools.FloatingDialog;
import com.menu.swing.tools.ActionState;
import com.menu.swing.tools.ExtensionFileFilter;
import com.menu.swing.tools.FormatFileChooser;
import com.menu.swing.tools.FrameUndoManager;
import com.menu.swing.tools.FrameUndoableEdit;
import com.menu.swing.tools.ToolComboBox;
import com.menu.swing.tools.ToolBarBuilder;
import com.menu.swing.tools.ToolBar;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.RscBase;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.FormatInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

public class Designer extends JFrame
      implements Constants, Handler2, MenuCallback, ChangeListener, WindowListener, FocusListener, Runnable
{
   /**
    * Shared by every Designer and loaded once, by main or by the first constructor, whichever runs
    * first; dispose writes the window bounds back and saves it.
    */
   static DesignerSettings settings;
   /**
    * Pre-incremented by nextSerial, so the first serial handed out is 1.
    */
   private                 int                frameSerial;
   /**
    * Next cascade slot for placeFrame: arrangeFrames leaves it equal to the number of frames it
    * walked, and createFrame post-increments it, so frames opened later carry on the cascade.
    */
   private                 int                frameIndex;
   /**
    * Created lazily by getGroup from settings.language, so settings must be loaded before the
    * first call.
    */
   private                 Group              group;
   /**
    * Null until buildLayout calls createDesktop; validate checks for null because it also runs
    * from the constructor.
    */
   JDesktopPane desktop;
   /**
    * Created in buildLayout; their visibility mirrors the three settings flags that ids 202 to 204
    * toggle in onItemAction.
    */
   private                 ToolBar            westBar;
   private                 ToolBar            southBar;
   private                 ToolBar            statusBar;
   /**
    * Null means undo is off; isActive only tests this field, and setUndoLimit creates or drops it.
    */
   private                 FrameUndoManager   undoManager;
   /**
    * Non-null only between the constructor and buildLayout, which removes the label from the
    * content pane.
    */
   private                 JLabel             splashLabel;
   /**
    * Set only by main; it makes dispose exit the JVM and lets setLookAndFeel change the look and
    * feel.
    */
   static                  boolean            standalone;
   /**
    * Set by the constructor before the frame is shown and cleared by dispose.
    */
   static                  Designer           instance;
   public                  Resources          resources;
   public                  ImageIcon          smallIcon;
   public                  ImageIcon          largeIcon;
   /**
    * Static, so it must be set before a Designer is constructed to affect whether the splash icon
    * is loaded.
    */
   public static           int                licenseKey;
   /**
    * BookFrames with the newest at index 0, since createFrame inserts at the front; this order can
    * differ from the desktop's getAllFrames order used by getInternalFrame.
    */
   private                 Vector             frames = new Vector();
   /**
    * True only while dispose runs, so closeFrame does not queue a refresh run when the last frame
    * goes.
    */
   private                 boolean            closing;
   /**
    * Floating dialogs registered through registerWindow; windowClosed removes them and closeFrame
    * disposes all of them.
    */
   private                 Vector             childWindows = new Vector();
   /**
    * Built on the first chooseFile call and set back to null by setLookAndFeel so they are rebuilt
    * under the new look.
    */
   FormatFileChooser openDialog;
   FormatFileChooser saveDialog;
   /**
    * Starts at settings.defaultFileLocation and follows the directory of each approved chooser.
    */
   File              currentDirectory;
   /**
    * Blocks a second chooser from opening while one is showing.
    */
   boolean           fileDialogOpen;
   /**
    * Startup and refresh stage: 0 before the first paint, 1 once paint has queued run, 2 after run
    * has finished, 3 while a refresh run queued by scheduleRun is pending; buildLayout also sets 3
    * just before run sets 2. createFrame places new frames itself only from state 2 on.
    */
   private short     startupState;
   /**
    * Book given to the constructor; buildLayout shows it only when no startup file opened, then
    * drops it.
    */
   JBook             pendingBook;
   String[]          startupFiles;
   AcceleratorMap    keyHandler;
   AcceleratorMap    editHandler;
   AcceleratorMap    formatHandler;
   JMenuBar          menuBar;
   /**
    * True while buildLayout has suspended the custom repaint manager; run resumes it after
    * releasing the group lock.
    */
   private boolean repaintPending;

   Designer(JBook book, String[] files)
   {
      // main or an earlier Designer may already have loaded the settings, and they are loaded only
      // once.
      if (settings == null)
      {
         settings = new DesignerSettings(standalone);
         settings.loadSettings();
      }

      final Group group = getGroup();

      // The lock covers resource loading and the splash layout; the finally block releases it even
      // if showing the frame fails.
      group.getLock();

      try
      {
         JPanel       contentPane = (JPanel)getContentPane();
         int          lcid        = LocaleUtil.factory.defaultLcid();
         FormatInfo   format      = LocaleUtil.factory.createFormat(null, lcid, lcid);
         ImageIcon    icon;
         Dimension    screenSize;
         Point        insertPoint;
         Rectangle    frameBounds;
         int          x;
         int          y;

         resources = Resources.getResources(group, (group == null) ? 0 : group.getLcid());

         this.setIconImage(ImageLoader.loadImage(resources, 14));
         // The small icon depends on the default locale's decimal separator: a comma picks one
         // image, anything else the other.
         this.smallIcon = ImageLoader.loadIcon(resources, (format.decimalSep == ',') ? 402 : 396);
         // The alternate large icon is used only when the default format locale and the saved
         // language both match the same fixed locale id.
         this.largeIcon = ImageLoader.loadIcon(resources, LocaleUtil.sameLocale(1415342, format.m_lcidFormat) &&
                                                    LocaleUtil.sameLocale(1415342, settings.language) ? 403 : 397);
         this.setBounds(settings.designerBounds);

         instance = this;

         // A null layout lets the splash label sit at absolute bounds; buildLayout swaps in a
         // BorderLayout later.
         contentPane.setLayout(null);

         // The splash image is only shown unless the license key matches
         icon = (licenseKey != 61937) ? ImageLoader.loadIcon(resources, 13) : null;

         if (icon != null)
         {
            splashLabel = new JLabel(icon);
            splashLabel.setOpaque(false);
         }

         setTitle(getWindowTitle());
         // Closing goes through windowClosing and dispose, which can stop the close when a frame
         // refuses.
         setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
         addWindowListener(this);
         // The frame must be on screen before getLocationOnScreen below, which throws for a
         // component that is not showing.
         setVisible(true);
         validate();

         // The splash aims for the screen centre converted to content-pane coordinates, then stays
         // at least 16 pixels inside the pane. Example: screen 1280 wide, icon 400, pane 800 wide
         // at screen x 100: x = (1280 - 400) / 2 - 100 = 340, and 340 + 400 = 740 is within 784,
         // so x stays 340.
         if (splashLabel != null)
         {
            screenSize  = getToolkit().getScreenSize();
            insertPoint = contentPane.getLocationOnScreen();
            frameBounds = contentPane.getBounds();
            x = ((screenSize.width  -  icon.getIconWidth())    / 2) - insertPoint.x;
            y = ((screenSize.height -  icon.getIconHeight())   / 2) - insertPoint.y;

            // A pane narrower than the icon plus two margins centres the icon in the pane instead,
            // which gives a negative x when the icon is wider than the pane.
            if ((frameBounds.width  - 32) < icon.getIconWidth())
               x = (frameBounds.width  - icon.getIconWidth())  / 2;
            else
            {
               if ((x + icon.getIconWidth())  > (frameBounds.width  - 16))
                  x = frameBounds.width  - 16 - icon.getIconWidth();

               if (x < 16)
                  x = 16;
            }

            // Same rule vertically, with the same 16-pixel margins.
            if ((frameBounds.height - 32) < icon.getIconHeight())
               y = (frameBounds.height - icon.getIconHeight()) / 2;
            else
            {
               if ((y + icon.getIconHeight()) > (frameBounds.height - 16))
                  y = frameBounds.height - 16 - icon.getIconHeight();

               if (y < 16)
                  y = 16;
            }

            splashLabel.setBounds(x, y, icon.getIconWidth(), icon.getIconHeight());
            splashLabel.setVisible(true);
            contentPane.add(splashLabel);
            validate();
         }

         // Kept for buildLayout, which runs later from run() once the frame has painted.
         pendingBook  = book;
         startupFiles = files;
      }
      finally
      {
         group.unlock();
      }
   }

   /**
    * A tracked dialog is disposed when any book frame closes and leaves the list through
    * windowClosed.
    */
   void registerWindow(FloatingDialog window)
   {
      window.addWindowListener(this);
      childWindows.addElement(window);
   }

   public void endUpdate(int rect)
   {
   }

   /**
    * Cascades every non-iconified frame in desktop order and selects each in turn, so the last one
    * walked ends up selected. When maximizing, the frame is placed first so its cascade slot is
    * set before it fills the desktop; otherwise it is restored first so placeFrame's bounds are
    * not overridden. Any exception, such as a vetoed maximize or selection, ends the pass and
    * leaves the remaining frames as they were.
    */
   void arrangeFrames(boolean maximize)
   {
      BookFrame frame;
      int       count;

      // Validating first brings the desktop size up to date, which placeFrame reads.
      this.validate();

      try
      {
         count = getFrameCount();

         for (frameIndex = 0; frameIndex < count; frameIndex++)
         {
            frame = getInternalFrame(frameIndex);

            if (!frame.isIcon())
            {
               if (maximize)
               {
                  placeFrame(frame, frameIndex);
                  frame.setMaximum(true);
               }
               else
               {
                  frame.setMaximum(false);
                  placeFrame(frame, frameIndex);
               }

               frame.setSelected(true);
            }
         }
      }
      catch (Throwable e)
      {
      }
   }

   /**
    * A frame whose book name matches the path, ignoring case, is selected instead of reading the
    * file again. Otherwise the file is read into a new frame, and a read failure shows the
    * localized error with the path and returns false. In both cases the recent-file list is told
    * the path and whether it worked.
    */
   boolean openFile(String path)
   {
      JInternalFrame frame = findFrame(path);
      boolean        ok    = true;

      if (frame != null)
      {
         try
         {
            frame.setSelected(true);
         }
         catch (Throwable ignore)
         {
         }
      }
      else
      {
         try
         {
            openWorkbook(path);
         }
         catch (Throwable e)
         {
            showError(resources.formatWithOneArg(30, path), e);
            ok = false;
         }
      }

      settings.updateRecentFile(path, ok);
      return ok;
   }

   /**
    * Tells the active frame's book it is active while that book is locked, so its state is current
    * before a menu, a file dialog or a text field uses it; the finally block unlocks even if the
    * call throws.
    */
   void activateSelected()
   {
      BookFrame bookFrame;

      if ((bookFrame = getActiveFrame()) != null)
      {
         bookFrame.lockBook();

         try
         {
            bookFrame.getJBook().childIsActive();
         }
         finally
         {
            bookFrame.unlockBook();
         }
      }
   }

   /**
    * Entries stay in childWindows here and leave it through windowClosed.
    */
   void disposeWindows()
   {
      FloatingDialog     window;

      for (int i = 0, size = childWindows.size(); i < size; i++)
      {
         window = (FloatingDialog)childWindows.elementAt(i);
         window.dispose();
      }
   }

   /**
    * Second startup stage, run from run() under the group lock while startupState is 1.
    */
   private void buildLayout()
   {
      Group    group;
      JPanel   contentPane;
      JPanel   coolBar;

      // While the custom repaint manager that main installs is present, repainting is suspended
      // during construction; repaintPending tells run to resume it.
      RepaintManager manager = RepaintManager.currentManager(this);
      if (manager instanceof com.f1j.swing.RepaintManager)
      {
         ((com.f1j.swing.RepaintManager)manager).suspendRepaint();
         repaintPending = true;
      }

      this.getRootPane().repaint();

      group       = getGroup();
      contentPane = (JPanel)getContentPane();

      getRootPane().setOpaque(false);
      getLayeredPane().setOpaque(false);
      contentPane.setOpaque(false);

      // The splash goes before the layout changes, so it never takes a BorderLayout slot.
      if (splashLabel != null)
      {
         contentPane.remove(splashLabel);
         splashLabel = null;
      }

      contentPane.setLayout(new BorderLayout(0, 0));

      MenuBuilder menuBuilder = new MenuBuilder(group);
      this.keyHandler         = new AcceleratorMap(group, this, resources, 621);
      this.editHandler        = new AcceleratorMap(group, this, resources, 622);
      this.formatHandler      = new AcceleratorMap(group, this, resources, 623);

      menuBar = menuBuilder.buildMenu(this, 328, 333, keyHandler);
      setJMenuBar(menuBar);

      ToolBarBuilder toolbarBuilder = new ToolBarBuilder(group);

      coolBar = new JPanel();
      coolBar.setLayout(new BorderLayout(0, 0));
      // Both toolbars sit in a north panel; createDesktop fills the centre and the third bar takes
      // the south edge.
      coolBar.add("West",  westBar  = toolbarBuilder.createToolBar(this, 202));
      coolBar.add("South", southBar = toolbarBuilder.createToolBar(this, 203));
      contentPane.add("North", coolBar);

      createDesktop();

      contentPane.add("South", statusBar = toolbarBuilder.createToolBar(this, 204));

      // Visibility comes from the same settings flags that ids 202 to 204 toggle.
      westBar.setVisible(settings.toolbarStandardVisible);
      southBar.setVisible(settings.toolbarFormatVisible);
      statusBar.setVisible(settings.toolbarDrawingVisible);

      // A saved limit outside 0 to 100 makes setUndoLimit throw before any change, so undo stays
      // off.
      try
      {
         setUndoLimit(settings.undoLimit);
      }
      catch (F1Exception ignore)
      {
      }

      // startupState is still 1 here, so createFrame does not place these frames; the
      // arrangeFrames call below does. A file that fails to open is reported on standard output
      // and startup goes on.
      if (startupFiles != null)
      {
         for (int i = 0; i < startupFiles.length; i++)
         {
            String fileName = startupFiles[i];

            try
            {
               openWorkbook(fileName);
            }
            catch (Throwable e)
            {
               System.out.println(resources.formatWithOneArg(30, fileName));
            }
         }

         startupFiles = null;
      }

      // The pending book gets a frame only when no startup file opened.
      if (getFrameCount() == 0)
         createFrame(pendingBook);

      pendingBook = null;

      // One cascade pass covers every frame created during startup.
      arrangeFrames(settings.maximizeChildren);
      // run's finally block sets the state to 2 right after this returns.
      startupState = 3;
   }

   /**
    * Adds a new frame for the book to the desktop and puts it at the front of frames, then
    * retitles any frames that share its book name. It is placed, maximized per settings and
    * selected here only after startup (state 2 or more); during buildLayout, arrangeFrames does
    * that for all frames at once. Any exception is dropped and the frame is returned anyway.
    */
   BookFrame createFrame(JBook book)
   {
      BookFrame bookFrame = new BookFrame(this, book);

      try
      {
         bookFrame.setVisible(true);
         desktop.add(bookFrame, JLayeredPane.DEFAULT_LAYER);

         if (startupState >= 2)
         {
            // Post-incrementing frameIndex puts each later frame in the next cascade slot after
            // the ones arrangeFrames set.
            placeFrame(bookFrame, frameIndex++);
            bookFrame.setMaximum(settings.maximizeChildren);
            bookFrame.setSelected(true);
            bookFrame.book.childIsActive();
         }

         frames.insertElementAt(bookFrame, 0);
         renameDuplicates(bookFrame, false);
      }
      catch (Throwable ignored)
      {
      }

      return bookFrame;
   }

   /**
    * Builds the desktop pane, which fills only the background that no opaque child covers, and
    * puts it in the centre of the content pane inside a non-opaque wrapper panel.
    */
   private void createDesktop()
   {
      desktop = new JDesktopPane()
      {
         // Reused on every paint rather than allocated each time.
         private RectRegion region    = new RectRegion();
         private Rectangle  bounds    = new Rectangle();
         private boolean    painting;

         // Reports non-opaque while super.paint runs, so the pane's UI does not fill the whole
         // background over what paint has already filled.
         public boolean isOpaque()
         {
            return (painting) ? false : true;
         }

         public void paint(Graphics g)
         {
            Rectangle  clip;
            JComponent comp;

            int index;
            int size;

            // Build a region from the clip, clip it to the desktop's bounds rectangle and remove
            // the bounds of every visible opaque child. Only the rectangles left in the region are
            // filled with the background colour.
            clip = g.getClipBounds();
            region.set(clip.x, clip.y, clip.x + clip.width, clip.y + clip.height);

            getBounds(bounds);
            region.clipRect(bounds.x, bounds.y,
                           (bounds.x + bounds.width), (bounds.y + bounds.height));

            // Children are walked from the last index down; only visible opaque ones are cut out
            // of the region.
            for (index = getComponentCount(); index-- > 0; )
            {
               comp = (JComponent)getComponent(index);

               if ((comp.isVisible()) && (comp.isOpaque()))
               {
                  comp.getBounds(bounds);
                  region.removeRect(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
               }
            }

            // Example: a 500 by 400 clip with one opaque frame covering x 0 to 300 leaves the
            // strip from 300 to 500, and only that strip is filled.
            if (region.size() > 0)
            {
               g.setColor(getBackground());

               for (size = region.size(); size-- > 0; )
               {
                  Bounds rect = region.getRect(size);
                  g.fillRect(rect.left, rect.top, rect.getWidth(), rect.getHeight());
               }
            }

            painting = true;
            super.paint(g);
            painting = false;
         }
      };
      desktop.setBorder(BorderFactory.createEtchedBorder());

      JComponent content = (JComponent)getContentPane();

      // Added with no constraint, so the wrapper takes the centre of the content pane's
      // BorderLayout.
      JPanel space = new JPanel();
      space.setLayout(new BorderLayout(0, 0));
      space.setOpaque(false);
      space.add(desktop);
      content.add(space);
   }

   /**
    * Closes frames one at a time through tryClose; if any frame refuses, dispose returns early
    * with the window open and settings unsaved. The loop counts frames, so it ends only as closed
    * frames leave that list, which closeFrame does. closing stays true meanwhile so closeFrame
    * does not queue a run, and the finally block clears it on every exit.
    */
   public void dispose()
   {
      try
      {
         closing = true;

         while (getFrameCount() > 0)
         {
            if (!getInternalFrame(0).tryClose())
               return;
         }

         // Bounds and settings are saved only after every frame has closed.
         settings.designerBounds.setBounds(getBounds());
         settings.saveSettings();

         instance = null;
         super.dispose();

         if (standalone)
            System.exit(0);
      }
      finally
      {
         closing = false;
      }
   }

   /**
    * Paths of 41 characters or more are shortened to about 41 characters, keeping the start of the
    * path and the file name. Example: a 60-character path ending in a 10-character name keeps its
    * first 41 - 10 - 4 = 27 characters, then "...", the separator and the name, 41 characters in
    * all.
    */
   String abbreviatePath(String path)
   {
      if ((path != null) && (path.length() >= 41))
      {
         File   file;
         String tail;
         String name;
         String sep;

         file  = new File(path);
         tail  = file.getPath();
         name  = file.getName();

         if (tail != null)
         {
            sep  = System.getProperty("file.separator");

            if (name.length() > 34)
               return "..." + sep + path + "...";

            return tail.substring(0, 41 - name.length() - 4) + "..." + sep + name;
         }

         return path + "...";
      }

      return path;
   }

   /**
    * Only focus moving into a text component refreshes the active book.
    */
   public void focusGained(FocusEvent e)
   {
      Object source = e.getSource();

      if (source instanceof JTextComponent)
         activateSelected();
   }

   public void focusLost(FocusEvent e)
   {
   }

   /**
    * The title is the group's description, read under the group lock.
    */
   public String getWindowTitle()
   {
      String s;
      Group  group = getGroup();

      group.getLock();

      try
      {
         s = group.getDescription();
      }
      finally
      {
         group.unlock();
      }

      return s;
   }

   /**
    * Get the selected frame, or null if none is selected.
    */
   BookFrame getActiveFrame()
   {
      BookFrame bookFrame;

      // Scans frames newest first and returns the first selected one.
      for (int i = 0, count = getFrameCount(); i < count; i++)
      {
         if ((bookFrame = getFrame(i)).isSelected())
            return bookFrame;
      }

      return null;
   }

   /**
    * Gives an index into frames, not desktop order, or -1 when none is selected; the window menu
    * uses it to tick the current entry.
    */
   int getActiveIndex()
   {
      for (int i = 0, count = getFrameCount(); i < count; i++)
      {
         if (getFrame(i).isSelected())
            return i;
      }

      return -1;
   }

   int getFrameCount()
   {
      return frames.size();
   }

   /**
    * Indexes frames, newest first.
    */
   BookFrame getFrame(int position)
   {
      return (BookFrame)frames.elementAt(position);
   }

   /**
    * Indexes the desktop's getAllFrames array, whose order the desktop decides, so a position here
    * need not name the same frame as getFrame.
    */
   BookFrame getInternalFrame(int position)
   {
      return (BookFrame)getDesktop().getAllFrames()[position];
   }

   /**
    * Compares book names ignoring case and returns the first match, newest first, or null.
    */
   BookFrame findFrame(String path)
   {
      for (int i = 0, count = getFrameCount(); i < count; i++)
      {
         BookFrame frame = getFrame(i);

         if (frame.getBookName().equalsIgnoreCase(path))
            return frame;
      }

      return null;
   }

   /**
    * Returns either only iconified or only non-iconified frames, in desktop order; the tiling
    * methods pass false.
    */
   Vector getFrames(boolean icon)
   {
      int                count  = getFrameCount();
      JInternalFrame     frame;
      Vector             selection = new Vector();
      boolean            isIcon;

      for (int i = 0; i < count; i++)
      {
         frame  = getInternalFrame(i);
         isIcon = frame.isIcon();

         if (icon)
         {
            if (isIcon)
               selection.addElement(frame);
         }
         else
         {
            if (!isIcon)
               selection.addElement(frame);
         }
      }

      return selection;
   }

   /**
    * The recent-file and window-list menus always get nine slots; updateItemState hides the unused
    * ones. Other positions go to the active frame, and are 0 without one.
    */
   public int countItems(int pos)
   {
      BookFrame bookFrame;

      switch (pos)
      {
         case 198:
         case 326:
            return 9;

         default:
            if ((bookFrame = getActiveFrame()) != null)
               return bookFrame.countItems(pos);

            return 0;
      }
   }

   JDesktopPane getDesktop()
   {
      return desktop;
   }

   /**
    * The active frame's key map, or null when no frame is active.
    */
   public AcceleratorMap getKeyMap()
   {
      BookFrame bookFrame = getActiveFrame();

      return (bookFrame != null) ? bookFrame.getKeyMap() : null;
   }

   /**
    * Shows the open or save chooser and returns the chosen file, or null on cancel, on error or
    * while another chooser is showing. The finally block always clears the reentry guard.
    */
   File chooseFile(boolean open)
   {
      if (fileDialogOpen)
         return null;

      try
      {
         fileDialogOpen = true;

         try
         {
            // Refreshes the active book before its format and name preset the save chooser.
            activateSelected();

            // Both choosers are built together on first use: the open chooser gets one filter per
            // file family plus all files, the save chooser every writable format, and both start
            // on the first vts filter's type.
            if (openDialog == null)
            {
               ExtensionFileFilter v1 = new ExtensionFileFilter("vts", resources.getString(2),  (short) 13);
               ExtensionFileFilter v2 = new ExtensionFileFilter("vts", resources.getString(3),  (short) 12);
               ExtensionFileFilter v7 = new ExtensionFileFilter("vts", resources.getString(4),  (short) 5);
               ExtensionFileFilter e5 = new ExtensionFileFilter("xls", resources.getString(5),  (short) 11);
               ExtensionFileFilter e7 = new ExtensionFileFilter("xls", resources.getString(6),  (short) 11);
               ExtensionFileFilter e8 = new ExtensionFileFilter("xls", resources.getString(7),  (short) 4);
               ExtensionFileFilter t1 = new ExtensionFileFilter("txt", resources.getString(8),  (short) 3);
               ExtensionFileFilter t2 = new ExtensionFileFilter("txt", resources.getString(9),  (short) 6);
               ExtensionFileFilter h1 = new ExtensionFileFilter(new String[] { "htm", "html" }, resources.getString(10), (short) 101);
               ExtensionFileFilter h2 = new ExtensionFileFilter(new String[] { "htm", "html" }, resources.getString(11), (short) 102);
               ExtensionFileFilter allFiles = new ExtensionFileFilter("*",   resources.getString(12), (short) 103);

               // The directory is reset from settings only when the choosers are rebuilt.
               currentDirectory = new File(Designer.settings.defaultFileLocation);
               openDialog = new FormatFileChooser(resources, null, false);

               openDialog.addFormatFilter(v1);
               openDialog.addFormatFilter(e5);
               openDialog.addFormatFilter(t1);
               openDialog.addFormatFilter(allFiles);
               openDialog.selectFilterByType((short) 13);

               saveDialog = new FormatFileChooser(resources, null, true);

               saveDialog.addFormatFilter(v1);
               saveDialog.addFormatFilter(v2);
               saveDialog.addFormatFilter(v7);
               saveDialog.addFormatFilter(e7);
               saveDialog.addFormatFilter(e8);
               saveDialog.addFormatFilter(t1);
               saveDialog.addFormatFilter(t2);
               saveDialog.addFormatFilter(h1);
               saveDialog.addFormatFilter(h2);
               saveDialog.selectFilterByType((short) 13);
            }

            if (open)
            {
               // A directory that no longer exists is skipped, so the chooser keeps its own.
               if (currentDirectory.exists())
                  openDialog.setCurrentDirectory(currentDirectory);

               openDialog.setSelectedFile(null);
               openDialog.rescanCurrentDirectory();

               if (openDialog.showOpenDialog(Designer.this) == openDialog.APPROVE_OPTION)
               {
                  // Remembers where the user went, so the next chooser starts there.
                  currentDirectory = openDialog.getCurrentDirectory();

                  openDialog.cancelSelection();
                  return openDialog.getSelectedFile();
               }

               return null;
            }

            {
               BookFrame bookFrame = getActiveFrame();

               if (currentDirectory.exists())
                  saveDialog.setCurrentDirectory(currentDirectory);

               // With an active frame, the save chooser preselects its format and its current book
               // name.
               if (bookFrame != null)
               {
                  saveDialog.selectFilterByType(bookFrame.fileFormat);
                  File bookFile = new File(bookFrame.getBookName());
                  saveDialog.setFile(bookFile);
               }

               saveDialog.rescanCurrentDirectory();

               if (saveDialog.showSaveDialog(Designer.this) == saveDialog.APPROVE_OPTION)
               {
                  currentDirectory = saveDialog.getCurrentDirectory();

                  saveDialog.cancelSelection();
                  return saveDialog.getFileWithExtension();
               }

               return null;
            }
         }
         catch (Throwable e)
         {
            // An error is shown and reported as null, the same as a cancel.
            showError(resources.getString(31), e);
            return null;
         }
      }
      finally
      {
         fileDialogOpen = false;
      }
   }

   /**
    * Settings must be loaded first, since the group takes its language from them; main and the
    * constructor both make sure of that.
    */
   Group getGroup()
   {
      if (group == null)
         group = new Group(settings.language);

      return group;
   }

   /**
    * 0 while undo is off.
    */
   int getUndoLimit()
   {
      return (isActive()) ? undoManager.getLimit() : 0;
   }

   /**
    * Standalone entry: settings load before the look and feel is set from them, and the custom
    * repaint manager that buildLayout suspends is installed before the launcher is queued on the
    * event thread.
    */
   public static void main(String[] args)
   {
      try
      {
         LocaleUtil.initFactory();
         standalone = true;

         if (settings == null)
         {
            settings = new DesignerSettings(standalone);
            settings.loadSettings();
         }

         setLookAndFeel(null, settings.lookAndFeel);
         com.f1j.swing.RepaintManager.install();
         SwingUtilities.invokeLater(new DesignerLauncher(null, args));
      }
      catch (Throwable e)
      {
         try{Thread.sleep(5000);}catch(Throwable ignore){}
      }
   }

   /**
    * Entry when embedded: standalone stays false, and the book is passed on with no startup files.
    */
   public static void newDesignerChildWindow(JBook book)
   {
      SwingUtilities.invokeLater(new DesignerLauncher(book, null));
   }

   /**
    * Returns 1 on the first call, then 2, 3 and so on.
    */
   int nextSerial()
   {
      return ++frameSerial;
   }

   /**
    * The active frame sees the command first; only ids it declines are handled here, and an
    * unknown id returns false. Focus goes back to the active book in every case.
    */
   public boolean onItemAction(int pos, int id, Component source)
   {
      BookFrame bookFrame;
      boolean   handled = false;

      if ((bookFrame = getActiveFrame()) != null)
         handled = bookFrame.onItemAction(pos, id, source);

      if (!handled)
      {
         handled = true;

         switch (pos)
         {
            case 196:
               createFrame((JBook)null);
               break;

            case 197:
               openDocument();
               break;

            case 198:
               // id is the zero-based slot in settings.recentFiles.
               openFile(settings.recentFiles[id]);
               break;

            case 199:
               dispose();
               break;

            case 202:
               westBar.setVisible(settings.toolbarStandardVisible = !settings.toolbarStandardVisible);
               break;

            case 203:
               southBar.setVisible(settings.toolbarFormatVisible  = !settings.toolbarFormatVisible);
               break;

            case 204:
               statusBar.setVisible(settings.toolbarDrawingVisible = !settings.toolbarDrawingVisible);
               break;

            case 206:
               new OptionsDialog(this).setVisible(true);
               break;

            case 208:
               new HelpWindow("F1Help.hs", this);
               break;

            case 209:
               new AboutDialog(this).setVisible(true);
               break;

            case 224:
               undo();
               break;

            case 225:
               redo();
               break;

            // Opens a clone of the active book in a new frame; updateItemState enables this id
            // only when a frame is active.
            case 321:
               createFrame((JBook)getActiveFrame().getJBook().clone());
               break;

            case 322:
               arrangeFrames(false);
               break;

            case 323:
               tileGrid();
               break;

            case 324:
               tileStripes(false);
               break;

            case 325:
               tileStripes(true);
               break;

            // Window-menu slots count from the oldest frame while frames holds the newest first,
            // so slot id maps to index count - id - 1. Example: with 3 frames, slot 0 is index 2,
            // the oldest. An iconified frame is restored before it is selected.
            case 326:
               try
               {
                  JInternalFrame frame = getFrame(getFrameCount() - id - 1);

                  if (frame.isIcon())
                     frame.setIcon(false);

                  if (!frame.isSelected())
                     frame.setSelected(true);
               }
               catch (Throwable ignore)
               {
               }
               break;

            case 327:
               new WindowListDialog(this).setVisible(true);
               break;

            default:
               handled = false;
         }
      }

      updateActiveFrame();
      return handled;
   }

   /**
    * Forwarded to the active frame, if any.
    */
   public void beginUpdate(int item)
   {
      BookFrame bookFrame = getActiveFrame();

      if (bookFrame != null)
         bookFrame.beginUpdate(item);
   }

   /**
    * A cancelled chooser counts as success; only a failed read returns false.
    */
   boolean openDocument()
   {
      File file = chooseFile(true);

      return (file != null) ? openFile(file.getPath()) : true;
   }

   public void paint(Graphics g)
   {
      super.paint(g);

      // Startup runs in stages driven by paint. State 0 becomes 1 on the first paint and queues
      // run(), which builds the layout after the frame has really been shown. A second paint
      // before that run() (the window system often sends two) must not move the state on, or
      // run() would find 2 and never build the layout. Once run() has finished, the state is 2
      // and paint schedules nothing more.
      if (startupState < 1)
      {
         startupState++;
         SwingUtilities.invokeLater(this);
      }
   }

   /**
    * Accelerators are tried only when focus is on nothing, on the active book, on the desktop or
    * on a Panel, so keys typed into other components such as text fields are not taken. The
    * designer-wide map is tried before the active frame's map, and unhandled keys go to normal
    * processing.
    */
   public void processKeyEvent(KeyEvent e)
   {
      BookFrame    bookFrame;
      AcceleratorMap keyMap;
      Component    comp;
      boolean      handled = false;

      comp      = getFocusOwner();
      bookFrame = getActiveFrame();

      if ((comp == null) || (bookFrame == null) ||
          (comp == bookFrame.book) || (comp == desktop) || (comp instanceof Panel))
      {
         if ((keyHandler != null) && keyHandler.handleKeyEvent(e))
            handled = true;
         else
         {
            if (bookFrame != null)
            {
               keyMap = bookFrame.getKeyMap();

               if ((keyMap != null) && keyMap.handleKeyEvent(e))
                  handled = true;
            }
         }
      }

      if (!handled)
         super.processKeyEvent(e);
   }

   /**
    * Reads the file into a new JBook in the designer's group, and the format code read returns
    * decides the frame's settings. The edit bar is turned on for every format but the three vts
    * filter types (5, 12 and 13); savesAsText is set for those three and the two xls filter types
    * (4 and 11). Read failures are thrown to the caller, which reports them.
    */
   void openWorkbook(String path) throws Throwable
   {
      BookFrame bookFrame;
      JBook      book;
      short      format;

      book   = new JBook(null, getGroup());
      format = book.read(path);

      if ((format != 5) && (format != 12) && (format != 13))
         book.setShowEditBar(true);

      book.setWorkbookName(path);

      bookFrame = createFrame(book);
      bookFrame.fileFormat = format;
      bookFrame.savesAsText = (format == 5) || (format == 12) ||
                              (format == 13) || (format == 4) || (format == 11);

      bookFrame.releaseBook();
   }

   void redo()
   {
      if (isActive())
         undoManager.redo();
   }

   /**
    * Queued by paint and by scheduleRun. In state 1 it builds the layout; in any other state it
    * only refreshes the toolbar button states. The state is set to 2 in every case, and suspended
    * repainting resumes only after the group lock is released.
    */
   public void run()
   {
      getGroup().getLock();

      try
      {
         if (startupState == 1)
            buildLayout();

         try
         {
            westBar.updateButtonStates();
            southBar.updateButtonStates();
            statusBar.updateButtonStates();
            validate();
         }
         catch (Throwable ignore)
         {
         }
         finally
         {
            startupState = 2;
         }
      }
      finally
      {
         getGroup().unlock();

         if (repaintPending)
         {
            repaintPending = false;
            ((com.f1j.swing.RepaintManager)RepaintManager.currentManager(this)).resumeRepaint();
         }
      }
   }

   /**
    * Each frame takes 85% of the desktop's width and 75% of its height and steps down and right by
    * one seventh of the leftover space, so slot 7 meets the bottom-right corner and slot 8 wraps
    * back to 0. Example: a 1000 by 800 desktop gives 850 by 600; the x step is 150 / 7 = 21 plus
    * 0.5, so slot 3 sits at x 64 and y (28 + 0.5) * 3 = 85.
    */
   private void placeFrame(BookFrame bookFrame, int pos)
   {
      Dimension size = desktop.getSize();

      int width  = size.width  * 85 / 100;
      int height = size.height * 75 / 100;

      int x = (int)((pos % 8) * ((size.width  -  width)  / 7 + 0.5));
      int y = (int)((pos % 8) * ((size.height -  height) / 7 + 0.5));

      bookFrame.setBounds(x, y, width, height);
   }

   /**
    * Throws for a path that does not exist and changes nothing; otherwise both the saved default
    * and the next chooser's directory follow it.
    */
   void setDefaultPath(String path) throws F1Exception
   {
      File file = new File(path);

      if (!file.exists())
         throw new F1Exception((short) 2);

      Designer.settings.defaultFileLocation = path;
      currentDirectory  = file;
   }

   /**
    * Moves focus into the active frame's book.
    */
   void updateActiveFrame()
   {
      BookFrame bookFrame;

      if ((bookFrame = getActiveFrame()) != null)
         bookFrame.focusBook();
   }

   /**
    * Changes the look and feel only when standalone, so an embedded designer keeps its host's
    * look. Nothing happens when the class name is already current; after a change the window tree
    * is updated and both choosers dropped, so chooseFile builds them again under the new look.
    */
   static void setLookAndFeel(Designer designer, String lookAndFeel)
   {
      if (standalone)
      {
         try
         {
            if (UIManager.getLookAndFeel().getClass().getName().equals(lookAndFeel))
               return;

            UIManager.setLookAndFeel(lookAndFeel);

            if (designer != null)
            {
               SwingUtilities.updateComponentTreeUI(designer);
               designer.openDialog = null;
               designer.saveDialog = null;
            }
         }
         catch (Throwable ignore)
         {
         }
      }
   }

   void applyLookAndFeel(String lookAndFeel)
   {
      setLookAndFeel(this, lookAndFeel);
   }

   /**
    * A limit outside 0 to 100 throws before anything changes, and only an accepted limit is saved
    * to settings. A non-zero limit keeps any existing manager and its edits and only changes the
    * limit.
    */
   void setUndoLimit(int undoLimit) throws F1Exception
   {
      if ((undoLimit < 0) || (undoLimit > 100))
         throw new F1Exception((short) 2);

      // Zero disables undo: the recorded edits are discarded and the manager dropped, so
      // isActive returns false.
      if (undoLimit == 0)
      {
         if (isActive())
            undoManager.discardAllEdits();

         undoManager = null;
      }
      else
      {
         if (undoManager == null)
            undoManager = new FrameUndoManager();

         undoManager.setLimit(undoLimit);
      }

      Designer.settings.undoLimit = undoLimit;
   }

   /**
    * Messages go to the active frame; without one, the designer beeps and shows a dialog titled
    * with the group description.
    */
   void showMessage(String text)
   {
      BookFrame bookFrame;

      if ((bookFrame = getActiveFrame()) != null)
      {
         bookFrame.showMessage(text);
      }
      else
      {
         Toolkit.getDefaultToolkit().beep();

         MessageDialogs.showConfirmDialog(this, text, getWindowTitle(),
         JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
      }
   }

   /**
    * Adds the localized message in parentheses, or the exception's own string when that message is
    * null or empty.
    */
   void showError(String text, Throwable error)
   {
      String message = error.getLocalizedMessage();

      if ((message != null) && (!message.equals("")))
         text += "\n( " + message + " )";
      else
         text += "\n( " + error + " )";

      showMessage(text);
   }

   /**
    * A submenu was expanded. Update all the workbook data so that the menu will be correct.
    */
   public void stateChanged(ChangeEvent e)
   {
      // Refreshes only when a menu is selected, not when it is deselected.
      if (((JMenu)e.getSource()).isSelected())
         activateSelected();
   }

   /**
    * Lays the non-iconified frames out in a grid: rowCount frames across, each bounds.width /
    * rowCount wide, and columnCount lines down, each bounds.height / columnCount high. Both start
    * at the floor of the square root of the frame count, and rowCount then columnCount grow by one
    * until the grid holds every frame. Example: 5 frames gives 2, then rowCount 3 since 4 < 5, and
    * 3 * 2 = 6 is enough, so three frames go on top and two below. Frames are unmaximized and
    * selected as they go; any exception ends the pass.
    */
   void tileGrid()
   {
      Rectangle bounds;
      BookFrame bookFrame;
      Vector    selection;
      int       rectWidth;
      int       rectHeight;
      int       columnCount;
      int       rowCount;
      int       rectX;
      int       rectY;
      int       count;

      try
      {
         if ((selection = getFrames(false)).size() > 0)
         {
            count = selection.size();
            rowCount = columnCount = (int)Math.sqrt(count);

            if (columnCount * rowCount < count)
            {
               if (columnCount * ++rowCount < count)
                  ++columnCount;
            }

            bounds = desktop.getBounds();
            rectX  = rectY = 0;

            rectWidth  = bounds.width  / rowCount;
            rectHeight = bounds.height / columnCount;

            for (int col = 0; col < columnCount; col++)
            {
               for (int row = 0; row < rowCount; row++)
               {
                  // The last line may be short; cells past the frame count are left empty.
                  if ((col * rowCount + row) < count)
                  {
                     bookFrame = (BookFrame)selection.elementAt(col * rowCount + row);
                     bookFrame.setMaximum(false);
                     bookFrame.setBounds(rectX, rectY, rectWidth, rectHeight);
                     bookFrame.setSelected(true);
                     rectX += rectWidth;
                  }
               }

               rectY += rectHeight;
               rectX = 0;
            }
         }
      }
      catch (Throwable ignore)
      {
      }
   }

   /**
    * Arrange the existing windows as evenly-sized stripes.
    * If vertical is: true, arrange the stripes vertically; false, horizontally.
    */
   void tileStripes(boolean vertical)
   {
      // Every stripe gets the same integer share, so any remainder is left uncovered at the end.
      // Example: 4 frames across a 900-pixel width get 225 pixels each, at 0, 225, 450 and 675.
      // With vertical set, full-width bands are stacked top to bottom instead.
      Rectangle bounds;
      BookFrame bookFrame;
      Vector    selection;
      int       count;
      int       width;
      int       rectX;

      try
      {
         if ((selection = getFrames(false)).size() > 0)
         {
            bounds  = desktop.getBounds();
            count   = selection.size();
            width   = (vertical) ? bounds.height / count : bounds.width / count;
            rectX   = 0;

            for (int i = 0; i < count; i++)
            {
               bookFrame = (BookFrame)selection.elementAt(i);

               bookFrame.setMaximum(false);

               if (vertical)
                  bookFrame.setBounds(bounds.x, rectX, bounds.width, width);
               else
                  bookFrame.setBounds(rectX, bounds.y, width, bounds.height);

               bookFrame.setSelected(true);
               rectX += width;
            }
         }
      }
      catch (Throwable e1)
      {
      }
   }

   /**
    * undo and redo do nothing while undo is off.
    */
   void undo()
   {
      if (isActive())
         undoManager.undo();
   }

   /**
    * Each command is recorded as an edit tied to the frame that is active when it arrives; with
    * undo off, commands are not recorded.
    */
   public void handle(Command cmd)
   {
      if (isActive())
         undoManager.addEdit(new FrameUndoableEdit(cmd, getActiveFrame()));
   }

   /**
    * Collects every frame whose book name matches, ignoring case, walking frames from the end, so
    * the oldest comes first. Two or more matches are titled name:1, name:2 and so on in that
    * order; a single match gets the plain name back. Titles are set and repainted only when they
    * change. With removeFromUndo, the undo edits of every matching frame are dropped.
    */
   void renameDuplicates(BookFrame frame, boolean removeFromUndo)
   {
      BookFrame bookFrame;
      Vector    duplicates;
      String    name;
      String    title;
      int       count;

      name          = frame.getBookName();
      duplicates    = new Vector();

      for (int i = getFrameCount() - 1; i >= 0; i--)
      {
         if ((bookFrame = getFrame(i)).getBookName().equalsIgnoreCase(name))
            duplicates.addElement(bookFrame);
      }

      if ((count = duplicates.size()) > 1)
      {
         for (int i = 0; i < count; i++)
         {
            bookFrame = (BookFrame)duplicates.elementAt(i);

            if (!bookFrame.getTitle().equals(title = (name + ":" + (i + 1))))
            {
               bookFrame.setTitle(title);
               bookFrame.repaint();
            }

            if (removeFromUndo)
            {
               if (isActive())
                  undoManager.removeEditsFor(bookFrame);
            }
         }
      }
      else
      {
         if (count == 1)
         {
            bookFrame = (BookFrame)duplicates.elementAt(0);

            if (!bookFrame.getTitle().equals(name))
            {
               bookFrame.setTitle(name);
               bookFrame.repaint();
            }

            if (removeFromUndo)
            {
               if (isActive())
                  undoManager.removeEditsFor(bookFrame);
            }
         }
      }
   }

   /**
    * Disposes all floating dialogs, then removes the frame from the list and the desktop before
    * retitling, so the closed frame is not counted among duplicates. If frames remain, the
    * desktop's first frame is selected; otherwise the desktop takes focus and, unless dispose is
    * running, run is queued to refresh the toolbars.
    */
   void closeFrame(BookFrame bookFrame)
   {
      try
      {
         disposeWindows();

         frames.removeElement(bookFrame);
         desktop.remove(bookFrame);

         if (isActive())
            undoManager.removeEditsFor(bookFrame);

         renameDuplicates(bookFrame, true);

         if (getFrameCount() > 0)
            getInternalFrame(0).setSelected(true);
         else
         {
            desktop.getDesktopManager().deactivateFrame(bookFrame);
            desktop.requestFocus();

            if (closing)
               return;

            scheduleRun();
         }
      }
      catch (Throwable e)
      {
      }
   }

   /**
    * First fills in what this designer always owns (font and size combos, icons, locale-dependent
    * visibility), then offers the item to the active frame, then handles the ids that frame
    * declines. An id nobody handles returns false.
    */
   public boolean updateItemState(ActionState ms, Component source)
   {
      BookFrame bookFrame;
      boolean  handled = false;

      switch (ms.id)
      {
         case 385:
         {
            ToolComboBox combo = (source instanceof ToolComboBox) ? (ToolComboBox)source : null;

            // The font list is loaded only into an empty combo, so this runs once per combo.
            if ((combo != null) && (combo.getItemCount() == 0))
            {
               Object[] fontList = AwtGraphicsFactory.getInstance().getFontList2();
               combo.addItems(fontList);
            }
            break;
         }

         case 386:
         {
            ToolComboBox combo = (source instanceof ToolComboBox) ? (ToolComboBox)source : null;

            // 5 sizes from 8 to 12, 8 from 14 to 28 and 3 large ones fill the 16-entry array
            // exactly; the editor is then narrowed to three columns.
            if ((combo != null) && (combo.getItemCount() == 0))
            {
               int      index    = 0;
               Object[] pointSizes = new Object[16];

               for (int size = 8; size <= 12; size++)
                  pointSizes[index++] = Integer.toString(size);

               for (int size = 14; size <= 28; size += 2)
                  pointSizes[index++] = Integer.toString(size);

               pointSizes[index++] = "36";
               pointSizes[index++] = "48";
               pointSizes[index++] = "72";
               combo.addItems(pointSizes);

               Component preferredSize = combo.getEditor().getEditorComponent();

               if (preferredSize instanceof JTextField)
                  ((JTextField)preferredSize).setColumns(3);
            }

            break;
         }

         case 396:
            ms.icon = smallIcon;
            break;

         case 397:
            ms.icon = largeIcon;
            break;

         case 398:
            // Shown when either the UI locale or the format locale is special.
            ms.visible = LocaleUtil.isSpecialLocale(getGroup().getLcid()) || LocaleUtil.isSpecialLocale(getGroup().getFormatLcid());
            break;
      }

      if ((bookFrame = getActiveFrame()) != null)
         handled = bookFrame.updateItemState(ms, source);

      if (!handled)
      {
         handled = true;

         switch (ms.id)
         {
            case 196:
            case 197:
            case 199:
            case 206:
            case 208:
               ms.enabled = true;
               break;

            case 198:
            {
               // ms.index is the zero-based slot, and only slots that hold a recent file are
               // labelled, as "1 path" with the digit as mnemonic. countItems caps the list at 9,
               // so the mnemonic stays a single digit.
               int index = ms.index + 1;
               int count = settings.recentFiles.length;

               if (index <= count)
               {
                  ms.visible = true;
                  ms.enabled   = true;

                  String number = Integer.toString(index);
                  String label  = abbreviatePath(settings.recentFiles[index - 1]);

                  ms.label = number + ' ' + label;
                  ms.mnemonic   = ms.label.charAt(0);
               }
               else
               {
                  ms.visible = false;
                  ms.enabled   = false;
               }

               break;
            }

            case 202:
               ms.enabled    = true;
               ms.selected = settings.toolbarStandardVisible;
               break;

            case 203:
               ms.enabled    = true;
               ms.selected = settings.toolbarFormatVisible;
               break;

            case 204:
               ms.enabled    = true;
               ms.selected = settings.toolbarDrawingVisible;
               break;

            case 221:
               ms.visible = false;
               break;

            // The About label gets the window title in its placeholder.
            case 209:
               ms.enabled = true;

               if (ms.label != null)
                  ms.label = RscBase.substitutePlaceholders(ms.label, getWindowTitle(), null, null);

               break;

            // Undo is left as the caller set it while undo is off or while the active frame's view
            // is editing. Otherwise the label uses lines[1] with the edit name filled in, or
            // lines[0] when there is no name, and it is enabled only when the manager can undo.
            case 224:
            {
               boolean noFocus = (bookFrame != null) && bookFrame.getViewState().isEditing();

               if (isActive() && !noFocus)
               {
                  if (ms.lines != null)
                  {
                     String label = undoManager.getUndoName();

                     ms.label = (label != null) ? RscBase.substitutePlaceholders(ms.lines[1], label, null, null) : ms.lines[0];
                  }

                  ms.enabled = undoManager.canUndo();
               }

               break;
            }

            // Same rules as undo, using the redo name and canRedo.
            case 225:
            {
               boolean noFocus = (bookFrame != null) && bookFrame.getViewState().isEditing();

               if (isActive() && !noFocus)
               {
                  if (ms.lines != null)
                  {
                     String label = undoManager.getRedoName();
                     ms.label = (label != null) ? RscBase.substitutePlaceholders(ms.lines[1], label, null, null) : ms.lines[0];
                  }

                  ms.enabled = undoManager.canRedo();
               }

               break;
            }

            case 321:
            case 322:
            case 323:
            case 324:
            case 325:
            case 327:
               ms.enabled = (bookFrame != null);
               break;

            // Uses the same slot-to-index mapping as onItemAction, so slot 0 is the oldest frame,
            // and ticks the slot whose frame is selected.
            case 326:
            {
               int count = getFrameCount();

               if (ms.index < count)
               {
                  ms.visible = true;
                  ms.enabled   = true;

                  int index = count - ms.index - 1;

                  String number = Integer.toString(ms.index + 1);
                  String label = abbreviatePath(getFrame(index).getTitle());

                  ms.label    = number + ' ' + label;
                  ms.mnemonic = ms.label.charAt(0);

                  ms.selected = getActiveIndex() == index;
               }
               else
               {
                  ms.visible = false;
                  ms.enabled   = false;
               }

               break;
            }

            default:
               handled = false;
         }
      }

      return handled;
   }

   /**
    * Queues one refresh run only from state 2; setting 3 makes further calls do nothing until that
    * run sets the state back to 2.
    */
   void scheduleRun()
   {
      if (startupState == 2)
      {
         SwingUtilities.invokeLater(this);
         startupState = 3;
      }
   }

   /**
    * After the normal validation, each maximized frame is resized to the desktop's current bounds
    * when they differ, so frames follow a resized window. Exceptions are dropped.
    */
   public void validate()
   {
      try
      {
         super.validate();

         if (desktop != null)
         {
            int       count = getFrameCount();
            Rectangle bounds = desktop.getBounds();
            Rectangle boundsFrame  = new Rectangle();
            BookFrame bookFrame;

            for (int i = 0; i < count; i++)
            {
               bookFrame = getFrame(i);
               bookFrame.getBounds(boundsFrame);

               if (bookFrame.isMaximum() && !boundsFrame.equals(bounds))
                  bookFrame.setBounds(bounds);
            }
         }
      }
      catch (Throwable ignore)
      {
      }
   }

   /**
    * True only while an undo manager exists, that is, while the undo limit is above zero.
    */
   public boolean isActive()
   {
      return (undoManager != null);
   }

   /**
    * Only activation of the main frame moves focus into the active book; registered dialogs also
    * report here.
    */
   public void windowActivated(WindowEvent e)
   {
      if (e.getWindow() == this)
         updateActiveFrame();
   }

   /**
    * Dialogs are unregistered as they close, which empties childWindows after disposeWindows.
    */
   public void windowClosed(WindowEvent e)
   {
      Window w = e.getWindow();

      if (w instanceof FloatingDialog)
      {
         FloatingDialog f = (FloatingDialog)w;

         f.removeWindowListener(this);
         childWindows.removeElement(f);
      }
   }

   /**
    * Registered dialogs also report closing here; only the main frame's close starts dispose.
    */
   public void windowClosing(WindowEvent e)
   {
      if (e.getWindow() == this)
         dispose();
   }

   public void windowDeactivated(WindowEvent e)
   {
   }

   public void windowDeiconified(WindowEvent e)
   {
   }

   public void windowIconified(WindowEvent e)
   {
   }

   public void windowOpened(WindowEvent e)
   {
   }
}
