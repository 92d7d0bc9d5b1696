/*
 * Abstract Swing panel that lays out a grid of columns by rows cells, optionally with a full-width
 * label row above and below, and lets the user pick one by mouse or arrow keys. All positions
 * share one combined index: with a top label it is index 0, grid cells follow, and a bottom label
 * takes the last index. Mouse and key handlers turn input into that index through getCellBounds
 * and indexAt, then call select, which repaints the old and new cells and may fire the shared
 * ActionEvent to the listeners. Two indices are kept: selectedIndex follows hovering or dragging,
 * while anchorIndex is the committed choice that the pointer falls back to. Subclasses draw the
 * cells through paintCell, and attachTo hands keyboard input to a ChooserButton that hosts the
 * panel as a popup.
 */
package com.menu.swing.tools;

import com.f1j.stdgui.Resources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JPanel;

public abstract class ColorPickerBase
  extends JPanel
  implements MouseListener, MouseMotionListener, KeyListener
{
  /**
   * Set by attachTo; once true, keys arrive from the ChooserButton, the panel is no longer focus
   * traversable, and Enter, Escape or a mouse release hide the popup.
   */
  private boolean attached = false;
  /**
   * Committed choice in the combined index; the pointer reverts to it when it leaves the panel or
   * is released outside any cell.
   */
  private int anchorIndex;
  private int cellCount;
  private int cellHeight;
  private int cellWidth;
  /**
   * Scratch rectangle paint reuses to clip-test each grid cell, widened by one pixel on every
   * side.
   */
  Rectangle cellBounds = new Rectangle();
  /**
   * Shared result of getCellBounds and paintItem, overwritten on every call, so callers must use
   * or adjust it before the next call.
   */
  private Rectangle cellRect = new Rectangle();
  private int columns;
  private boolean dragging = false;
  /**
   * Component whose repaint method repaintCell calls; it is set to the source of each mouse event
   * and starts as this panel.
   */
  private Component eventSource = this;
  /**
   * Half gaps widen a cell's frame so it sits centred in the gap around the cell.
   */
  private int halfGapX;
  private int halfGapY;
  private int gapX;
  private int gapY;
  /**
   * Button that receives the keys after attachTo and whose popup is hidden on Enter, Escape or
   * mouse release.
   */
  private ChooserButton keyHost;
  /**
   * Created lazily by addListener; it stays null until the first listener is added.
   */
  Vector listeners;
  /**
   * Single event built on the first addListener call and reused for every notification, so the
   * source and command of later calls are ignored.
   */
  ActionEvent changeEvent;
  protected String bottomLabel;
  /**
   * Computed once in the constructor, then grown or shrunk by setBottomLabel; the minimum size
   * returns the same object.
   */
  private Dimension preferredSize;
  private int rows;
  /**
   * Current position in the combined index, including the label indices; it starts at 0.
   */
  private int selectedIndex;
  /**
   * Distance from one cell's origin to the next, one cell plus one gap.
   */
  private int stepX;
  private int stepY;
  protected String topLabel;
  
  /**
   * Square cells with the same gap in both directions and no labels.
   */
  public ColorPickerBase(int columns, int rows, int uniformCellSize, int gap)
  {
    this(columns, rows, uniformCellSize, uniformCellSize, gap, gap, null, null);
  }
  
  public ColorPickerBase(int columns, int rows, int cellWidth, int cellHeight, int gapX, int gapY, Resources resources, int topLabelID, int bottomLabelID)
  {
    this(columns, rows, columns * rows, cellWidth, cellHeight, gapX, gapY, resources, topLabelID, bottomLabelID);
  }
  
  /**
   * A negative resource id means no label for that row; otherwise the text is looked up in the
   * given Resources.
   */
  public ColorPickerBase(int columns, int rows, int cellCount, int cellWidth, int cellHeight, int gapX, int gapY, Resources resources, int topLabelID, int bottomLabelID)
  {
    this(columns, rows, cellCount, cellWidth, cellHeight, gapX, gapY, topLabelID < 0 ? null : resources.getString(topLabelID), bottomLabelID < 0 ? null : resources.getString(bottomLabelID));
  }
  
  public ColorPickerBase(int columns, int rows, int cellWidth, int cellHeight, int gapX, int gapY, String topLabel, String bottomLabel)
  {
    this(columns, rows, columns * rows, cellWidth, cellHeight, gapX, gapY, topLabel, bottomLabel);
  }
  
  public ColorPickerBase(int columns, int rows, int cellCount, int cellWidth, int cellHeight, int gapX, int gapY, String topLabel, String bottomLabel)
  {
    // Empty labels become null, so the rest of the class only has to check for null to know
    // whether a label row exists.
    this.topLabel = ((topLabel != null) && (topLabel.length() > 0) ? topLabel : null);
    this.bottomLabel = ((bottomLabel != null) && (bottomLabel.length() > 0) ? bottomLabel : null);
    
    this.columns = columns;
    this.rows = rows;
    this.cellCount = cellCount;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    
    this.gapX = gapX;
    this.halfGapX = (gapX / 2);
    this.gapY = gapY;
    this.halfGapY = (gapY / 2);
    this.stepX = (cellWidth + gapX);
    this.stepY = (cellHeight + gapY);
    
    // A gap sits before, between and after every cell; for example 4 columns of width 10 with gap
    // 2 give 40 + 5 * 2 = 50 pixels.
    this.preferredSize = new Dimension(columns * cellWidth + (columns + 1) * gapX, rows * cellHeight + (rows + 1) * gapY);
    // Each label row adds one full row height (cell height plus gap) below the grid's height.
    if (this.topLabel != null) {
      this.preferredSize.height += this.stepY;
    }
    if (this.bottomLabel != null) {
      this.preferredSize.height += this.stepY;
    }
    setOpaque(true);
    
    addMouseListener(this);
    addMouseMotionListener(this);
    addKeyListener(this);
    // Enables focus events (mask 4 is the AWT focus mask) so processFocusEvent can repaint the
    // selection frame when focus changes.
    enableEvents(4L);
  }
  
  public void addChooserListener(ActionListener listener)
  {
    addListener(this, listener, "chooserChanged");
  }
  
  public void addCommandListener(ActionListener listener, String command)
  {
    addListener(this, listener, command);
  }
  
  /**
   * The first call fixes the event's source and command for all later notifications; for example
   * addChooserListener followed by addCommandListener(l, "x") still sends "chooserChanged".
   */
  public void addListener(Object source, ActionListener listener, String command)
  {
    if (this.listeners == null)
    {
      this.listeners = new Vector(1);
      this.changeEvent = new ActionEvent(source, 1001, command);
    }
    this.listeners.addElement(listener);
  }
  
  /**
   * Notifies every listener in order with the shared event and skips null entries; it does nothing
   * when no listener was added.
   */
  private void fireActionEvent()
  {
    if ((this.listeners != null) && (this.listeners.size() > 0))
    {
      for (int i = 0; i < this.listeners.size(); i++) {
        if (this.listeners.elementAt(i) != null) {
          ((ActionListener)this.listeners.elementAt(i)).actionPerformed(this.changeEvent);
        }
      }
      return;
    }
  }
  
  /**
   * Maps a combined index to its rectangle, or to null when the index is out of range. The top
   * label spans the full grid width in the first row and the bottom label spans it below the last
   * grid row. For a grid cell the top label's index is removed first; with columns 4, cell 10 by
   * 10 and gap 2, grid cell 5 lies at x = 2 + 1 * 12 = 14 and y = 2 + 1 * 12 = 14.
   */
  private Rectangle getCellBounds(int index)
  {
    int cellCount = getCellCount();
    if ((index < 0) || (index >= cellCount)) {
      return null;
    }
    if ((index == 0) && (this.topLabel != null)) {
      this.cellRect.setBounds(this.gapX, this.gapY, this.columns * this.stepX - this.gapX, this.cellHeight);
    } else {
      if ((index >= cellCount - 1) && (this.bottomLabel != null))
      {
        // The bottom label's top is one row below the top label (if any) plus the gap plus all
        // grid rows; for 2 rows with stepY 12 and no top label, y = 0 + 2 + 24 = 26.
        this.cellRect.setBounds(this.gapX, (this.topLabel != null ? this.stepY : 0) + this.gapY + this.rows * this.stepY, this.columns * this.stepX - this.gapX, this.cellHeight);
      }
      else
      {
        int yOffset = this.topLabel != null ? this.stepY : 0;
        if (this.topLabel != null) {
          index--;
        }
        this.cellRect.setBounds(this.gapX + index % this.columns * this.stepX, yOffset + this.gapY + index / this.columns * this.stepY, this.cellWidth, this.cellHeight);
      }
    }
    return this.cellRect;
  }
  
  /**
   * Linear scan over every combined index; points in the gaps between cells or outside the grid
   * give -1, which the mouse handlers treat as no cell.
   */
  protected int indexAt(int x, int y)
  {
    int cellCount = getCellCount();
    for (int i = 0; i < cellCount; i++) {
      if (getCellBounds(i).contains(x, y)) {
        return i;
      }
    }
    return -1;
  }
  
  public Dimension getMinimumSize()
  {
    return this.preferredSize;
  }
  
  /**
   * Number of positions in the combined index: the grid cells plus one for each label row.
   */
  protected int getCellCount()
  {
    int cellCount = this.cellCount;
    if (this.topLabel != null) {
      cellCount++;
    }
    if (this.bottomLabel != null) {
      cellCount++;
    }
    return cellCount;
  }
  
  /**
   * Width needed to show the labels, with at least 40 pixels and 20 pixels of padding around the
   * text, so a 100-pixel label gives 120; a single-column picker is never narrower than its grid.
   */
  public int getPreferredWidth()
  {
    int width = 40;
    if ((this.topLabel != null) || (this.bottomLabel != null))
    {
      FontMetrics fm = getFontMetrics(getFont());
      if (this.topLabel != null) {
        width = Math.max(width, 20 + fm.stringWidth(this.topLabel));
      }
      if (this.bottomLabel != null) {
        width = Math.max(width, 20 + fm.stringWidth(this.bottomLabel));
      }
    }
    if (this.columns == 1) {
      width = Math.max(width, this.preferredSize.width);
    }
    return width;
  }
  
  public Dimension getPreferredSize()
  {
    return this.preferredSize;
  }
  
  public int getSelectedIndex()
  {
    return this.selectedIndex;
  }
  
  /**
   * An attached picker takes its keys from the button, so it must not take focus itself.
   */
  public boolean isFocusTraversable()
  {
    if (this.attached) {
      return false;
    }
    return true;
  }
  
  /**
   * Arrow keys move the selection in the combined index and wrap around its ends, which makes the
   * labels reachable as rows. A move also sets the anchor, so keyboard choices are committed at
   * once and fired.
   */
  public void keyPressed(KeyEvent evt)
  {
    if (evt.isConsumed()) {
      return;
    }
    // A hidden popup must not react to keys that its button still receives.
    if ((this.attached) && (!isShowing())) {
      return;
    }
    int oldIndex = this.selectedIndex;
    
    boolean areTopLabel = this.topLabel != null;
    boolean areBottomLabel = this.bottomLabel != null;
    
    // Highest combined index: cellCount - 1 for the grid, plus one per label row. With 8 cells and
    // both labels it is 9.
    int maxIndex = this.cellCount;
    if (!areTopLabel) {
      maxIndex--;
    }
    if (areBottomLabel) {
      maxIndex++;
    }
    boolean inTopLabel = (areTopLabel) && (oldIndex <= 0);
    boolean inBottomLabel = (areBottomLabel) && (oldIndex >= maxIndex);
    
    int selectedIndex = oldIndex;
    int keyCode = evt.getKeyCode();
    switch (keyCode)
    {
    // Escape (27) and Enter (10) close the popup only when attached; otherwise the key is left
    // unconsumed for other handlers.
    case 27: 
    case 10: 
      if ((this.attached) && (this.keyHost != null))
      {
        evt.consume();
        this.keyHost.hidePopup();
        return;
      }
      return;
    // Right arrow steps forward and wraps from the last index to 0.
    case 39: 
      selectedIndex++;
      if (selectedIndex > maxIndex) {
        selectedIndex = 0;
      }
      break;
    case 40: 
      // Down from the top label goes to the first grid cell, and down from the bottom label wraps
      // to index 0.
      if (inTopLabel)
      {
        selectedIndex++;
      }
      else if (inBottomLabel)
      {
        selectedIndex = 0;
      }
      else
      {
        selectedIndex += this.columns;
        if (selectedIndex > maxIndex) {
          // Moving past the end goes to the bottom label, else to the top label, else wraps into
          // the same column; with 8 cells, 4 columns and no labels, 6 + 4 = 10 becomes 10 - 8 = 2.
          selectedIndex = areBottomLabel ? maxIndex : areTopLabel ? 0 : selectedIndex - this.cellCount;
        }
      }
      break;
    // Left arrow steps back and wraps from 0 to the highest index.
    case 37: 
      if (--selectedIndex < 0) {
        selectedIndex = maxIndex;
      }
      break;
    case 38: 
      // Up from the bottom label goes to the last grid cell, and up from the top label wraps to
      // the last index.
      if (inBottomLabel) {
        selectedIndex--;
      } else if (inTopLabel) {
        selectedIndex = maxIndex;
      } else {
        selectedIndex -= this.columns;
        if (selectedIndex < 0) {
          // Moving above the first row goes to the top label, else to the bottom label, else wraps
          // into the same column; with 8 cells, 4 columns and no labels, 1 - 4 = -3 becomes 5.
          selectedIndex = areTopLabel ? 0 : areBottomLabel ? maxIndex : selectedIndex + this.cellCount;
        }
      }
      break;
    }
    if (selectedIndex != oldIndex)
    {
      evt.consume();
      this.anchorIndex = selectedIndex;
      select(selectedIndex, true);
    }
  }
  
  public void keyReleased(KeyEvent evt) {}
  
  public void keyTyped(KeyEvent evt) {}
  
  public void mouseClicked(MouseEvent evt) {}
  
  /**
   * Dragging marks the drag so select repaints and fires even when the pointer stays on the same
   * cell.
   */
  public void mouseDragged(MouseEvent evt)
  {
    if (!isEnabled()) {
      return;
    }
    this.eventSource = evt.getComponent();
    int index = indexAt(evt.getX(), evt.getY());
    if (index != -1)
    {
      this.dragging = true;
      select(index, true);
    }
  }
  
  public void mouseEntered(MouseEvent evt) {}
  
  /**
   * Leaving the panel moves the highlight back to the anchor without notifying listeners.
   */
  public void mouseExited(MouseEvent evt)
  {
    if (!isEnabled()) {
      return;
    }
    this.eventSource = evt.getComponent();
    select(this.anchorIndex, false);
  }
  
  /**
   * Hover only moves the highlight and does not notify listeners.
   */
  public void mouseMoved(MouseEvent evt)
  {
    if (!isEnabled()) {
      return;
    }
    this.eventSource = evt.getComponent();
    int index = indexAt(evt.getX(), evt.getY());
    if (index != -1) {
      select(index, false);
    }
  }
  
  public void mousePressed(MouseEvent evt)
  {
    if (!isEnabled()) {
      return;
    }
    this.eventSource = evt.getComponent();
    // The panel takes focus only for presses on itself while it is not attached.
    if ((this.eventSource == this) && 
      (!this.attached) && (!hasFocus())) {
      requestFocus();
    }
    int index = indexAt(evt.getX(), evt.getY());
    if (index != -1)
    {
      this.dragging = true;
      select(index, true);
    }
  }
  
  /**
   * Release commits the choice: over a cell it becomes the new anchor and is fired, while outside
   * every cell the selection returns to the old anchor and that is fired. The drag flag is cleared
   * before the enabled check, so a disable during the drag cannot leave it set.
   */
  public void mouseReleased(MouseEvent evt)
  {
    this.dragging = false;
    if (!isEnabled()) {
      return;
    }
    this.eventSource = evt.getComponent();
    int index = indexAt(evt.getX(), evt.getY());
    if (index == -1)
    {
      select(this.anchorIndex, true);
    }
    else
    {
      if (index != this.anchorIndex)
      {
        int oldAnchor = this.anchorIndex;
        this.anchorIndex = index;
        // The old anchor's frame has to be erased, so its area is repainted as well as the new
        // one.
        repaintCell(oldAnchor);
      }
      select(index, true);
      repaintCell(index);
    }
    if ((this.attached) && (this.keyHost != null)) {
      this.keyHost.hidePopup();
    }
  }
  
  /**
   * Paints the labels and the grid cells that meet the clip, then draws a frame around the hovered
   * cell and another around the anchor when they differ. Grid cells pass their grid-local index (0
   * to cellCount - 1) to paintCell, without the label offset.
   */
  public void paint(Graphics g)
  {
    super.paint(g);
    Rectangle clipRect = g.getClipBounds();
    
    int y = 0;
    if (this.topLabel != null)
    {
      y = this.stepY;
      Rectangle cellBounds = getCellBounds(0);
      if (clipRect.intersects(cellBounds)) {
        paintLabel(g, this.topLabel, cellBounds, true);
      }
    }
    y += this.gapY;
    int index = 0;
    for (int r = 0; r < this.rows; y += this.stepY)
    {
      int x = this.gapX;
      for (int c = 0; c < this.columns; index++)
      {
        this.cellBounds.setBounds(x - 1, y - 1, this.cellWidth + 2, this.cellHeight + 2);
        // Rows are filled left to right, so a last row with fewer than columns cells leaves its
        // remaining slots blank.
        if ((index < this.cellCount) && (this.cellBounds.intersects(clipRect))) {
          paintCell(g, index, x, y, this.cellWidth, this.cellHeight);
        }
        c++;x += this.stepX;
      }
      r++;
    }
    if (this.bottomLabel != null)
    {
      Rectangle cellBounds = getCellBounds(getCellCount() - 1);
      if (clipRect.intersects(cellBounds)) {
        paintLabel(g, this.bottomLabel, cellBounds, true);
      }
    }
    if (this.selectedIndex >= 0)
    {
      Rectangle cellBounds = getCellBounds(this.selectedIndex);
      if (cellBounds != null)
      {
        // getCellBounds returns the shared rectangle, so it can be grown in place to frame the
        // cell across half of each surrounding gap.
        cellBounds.x -= this.halfGapX;
        cellBounds.y -= this.halfGapY;
        cellBounds.width += this.gapX;
        cellBounds.height += this.gapY;
        if (clipRect.intersects(cellBounds))
        {
          // Without focus, or while hovering away from the anchor, a background-coloured 3D frame
          // is drawn, raised only for a hover that is not a drag; otherwise a dark solid frame
          // marks the focused choice.
          if (((!this.attached) && (!hasFocus())) || (this.anchorIndex != this.selectedIndex))
          {
            g.setColor(getBackground());
            g.draw3DRect(cellBounds.x, cellBounds.y, cellBounds.width - 1, cellBounds.height - 1, (this.anchorIndex != this.selectedIndex) && (!this.dragging));
          }
          else
          {
            g.setColor(SystemColor.controlDkShadow);
            g.drawRect(cellBounds.x, cellBounds.y, cellBounds.width - 1, cellBounds.height - 1);
          }
        }
      }
    }
    if ((this.anchorIndex != this.selectedIndex) && (this.anchorIndex >= 0))
    {
      Rectangle cellBounds = getCellBounds(this.anchorIndex);
      if (cellBounds != null)
      {
        cellBounds.x -= this.halfGapX;
        cellBounds.y -= this.halfGapY;
        cellBounds.width += this.gapX;
        cellBounds.height += this.gapY;
        if (clipRect.intersects(cellBounds)) {
          // The anchor gets a solid dark frame when focused or attached, and a sunken 3D frame
          // otherwise.
          if ((this.attached) || (hasFocus()))
          {
            g.setColor(SystemColor.controlDkShadow);
            g.drawRect(cellBounds.x, cellBounds.y, cellBounds.width - 1, cellBounds.height - 1);
          }
          else
          {
            g.setColor(getBackground());
            g.draw3DRect(cellBounds.x, cellBounds.y, cellBounds.width - 1, cellBounds.height - 1, false);
          }
        }
      }
    }
  }
  
  /**
   * Subclasses draw grid cell index, 0 to cellCount - 1, into the rectangle given by the x, y,
   * width and height arguments.
   */
  public abstract void paintCell(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5);
  
  private void paintLabel(Graphics g, String label, Rectangle cellBounds, boolean fillBackground)
  {
    if (fillBackground)
    {
      g.setColor(SystemColor.controlShadow);
      g.drawRect(cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height);
    }
    g.setColor(isEnabled() ? SystemColor.controlText : SystemColor.textInactiveText);
    g.setFont(getFont());
    
    FontMetrics fm = g.getFontMetrics();
    // Centres the text; the baseline is the vertical centre plus half the font height minus the
    // descent, so a height of 20, font height 14 and descent 3 put it at y + 14.
    g.drawString(label, cellBounds.x + (cellBounds.width - fm.stringWidth(label)) / 2, cellBounds.y + (cellBounds.height + fm.getHeight()) / 2 - fm.getDescent());
  }
  
  /**
   * Draws the current selection, either a label or a grid cell with the top label's index removed,
   * into a rectangle given by the caller, without a frame.
   */
  public void paintItem(Graphics g, int x, int y, int w, int h)
  {
    if ((this.topLabel != null) && (this.selectedIndex == 0))
    {
      this.cellRect.setBounds(x, y, w, h);
      paintLabel(g, this.topLabel, this.cellRect, false);
    }
    else if ((this.bottomLabel != null) && (this.selectedIndex >= getCellCount() - 1))
    {
      this.cellRect.setBounds(x, y, w, h);
      paintLabel(g, this.bottomLabel, this.cellRect, false);
    }
    else
    {
      int index = this.selectedIndex;
      if (this.topLabel != null) {
        index--;
      }
      if ((index >= 0) && (index < this.cellCount))
      {
        paintCell(g, index, x, y, w, h);
      }
    }
  }
  
  /**
   * Repaints the selected cell so its frame changes between the focused and unfocused style.
   */
  protected void processFocusEvent(FocusEvent evt)
  {
    super.processFocusEvent(evt);
    
    repaintCell(getSelectedIndex());
  }
  
  public void removeChooserListener(ActionListener listener)
  {
    this.listeners.removeElement(listener);
  }
  
  private void repaintCell(int oldIndex)
  {
    if (oldIndex >= 0)
    {
      Rectangle cellBounds = getCellBounds(oldIndex);
      if (cellBounds != null) {
        this.eventSource.repaint(cellBounds.x - this.halfGapX, cellBounds.y - this.halfGapY, cellBounds.width + this.gapX, cellBounds.height + this.gapY);
      }
    }
  }
  
  /**
   * Repaints happen when the index changes or while dragging, but listeners are notified whenever
   * send is true, even if the index did not change.
   */
  public void select(int newIndex, boolean send)
  {
    if ((newIndex != this.selectedIndex) || (this.dragging))
    {
      int oldIndex = this.selectedIndex;
      this.selectedIndex = newIndex;
      // A negative old index has no cell to repaint.
      if (oldIndex >= 0) {
        repaintCell(oldIndex);
      }
      repaintCell(newIndex);
    }
    if (send) {
      fireActionEvent();
    }
  }
  
  /**
   * Adding or removing the label changes the preferred height by one row and invalidates the
   * layout; replacing the text of an existing label only repaints.
   */
  public void setBottomLabel(String label)
  {
    if (label == null)
    {
      if (this.bottomLabel != null)
      {
        this.bottomLabel = null;
        this.preferredSize.height -= this.stepY;
        invalidate();
        repaint();
      }
    }
    else if (this.bottomLabel == null)
    {
      this.bottomLabel = label;
      this.preferredSize.height += this.stepY;
      invalidate();
      repaint();
    }
    else if ((this.bottomLabel != label) && (!this.bottomLabel.equals(label)))
    {
      this.bottomLabel = label;
      repaint();
    }
  }
  
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    repaint();
  }
  
  /**
   * Moves keyboard handling to the button: the panel stops listening to its own keys and focus
   * events and listens to the button's keys instead.
   */
  public void attachTo(ChooserButton button)
  {
    this.attached = true;
    this.keyHost = button;
    removeKeyListener(this);
    disableEvents(4L);
    button.addKeyListener(this);
  }
  
  /**
   * Commits an index from outside and moves the highlight there without notifying listeners.
   */
  public void setAnchorIndex(int index)
  {
    this.anchorIndex = index;
    
    select(index, false);
  }
}
