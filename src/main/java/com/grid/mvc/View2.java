/*
 * Abstract base for views that sit between a Model and an Adapter. Drawing, invalidation, focus,
 * bounds and message boxes are passed to the adapter. The view locks the model for its callers,
 * with retry loops that follow the model field when setModel replaces it. markDirty sets a pending
 * flag and asks the adapter for a later GUI update, and update or updateIfNeeded then runs
 * onRefresh once. queryText holds the model lock around getText and guards against being entered
 * twice.
 */
package com.grid.mvc;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.RectRegion;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Bounds2;
import com.quavivan.ui.Control;
import com.quavivan.ui.ScrollBar;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.CharClassTable;
import com.elrevia.util.TextBuffer;

import java.awt.Dimension;

public abstract class View2 extends Obj implements Control {

    /**
     * Can be replaced by setModel while other code waits for a lock, which is why lockModel and
     * endUpdate read it again after locking.
     */
    protected Model model;

    /**
     * After setModelAndAdapter this is never null, because a missing adapter is replaced by a
     * NullAdapter.
     */
    protected Adapter adapter;

    protected BaseController controller;

    /**
     * Set by markDirty and cleared by updateIfNeeded once onRefresh returns.
     */
    protected boolean needsUpdate;

    private CharClassTable pointBuilder;

    /**
     * computePoints hands the previous array back to computeFlags and stores the result, so
     * callers receive the field's current array.
     */
    private int points[];

    private int zoom;

    public static boolean debugEnabled;

    public static boolean printEnabled;

    public static boolean testMode;

    /**
     * True while queryText is running, so a nested call returns null instead of re-entering
     * getText.
     */
    private boolean inCall;

    private transient Object viewData;

    /**
     * Leaves model and adapter unset; a subclass must call setModelAndAdapter before using them.
     */
    protected View2() {
        zoom = 0;
    }

    public View2(Model model, Adapter adapter) {
        zoom = 0;
        setModelAndAdapter(model, adapter);
    }

    public void attachComponent(Control control) {
    }

    /**
     * A control of this view changed its value or was pressed.
     */
    public void controlChanged(Control control) {
    }

    /**
     * Passes -1 as the position to the adapter's add.
     */
    public void addItem(Object obj, boolean flag) {
        addItemAt(obj, flag, -1);
    }

    public void addItemAt(Object obj, boolean flag, int i) {
        adapter.add(obj, flag, i);
    }

    /**
     * If onRefresh throws, the flag stays set and the next call tries again.
     */
    public void updateIfNeeded() {
        if (needsUpdate) {
            onRefresh();
            needsUpdate = false;
        }
    }

    public void handleEvent(InputHandler inputhandler, int mx, int my) {
    }

    public void onPrepare() {
    }

    public void checkLayout() {
    }

    /**
     * Checks the layout, then applies a pending update.
     */
    public void update() {
        checkLayout();
        updateIfNeeded();
    }

    /**
     * A view drawn through the null adapter has no window, so it takes no user input.
     */
    public boolean allowsUserInput() {
        return !(adapter instanceof NullAdapter);
    }

    /**
     * Adapter.destroy marks itself destroyed before calling back here, so the second
     * adapter.destroy call returns at once.
     */
    public void destroy() {
        adapter.destroy();
    }

    /**
     * Returns the same adapter as getAdapter.
     */
    public Adapter getAdapter2() {
        return adapter;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void getBounds(Bounds2 bounds2) {
        adapter.getBounds(bounds2);
    }

    /**
     * Copies the adapter's area and, with a border, shrinks it by one unit on each side: origin
     * (10,20) with extent 100×50 becomes (11,21) with 98×48.
     */
    public void getContentBounds(Bounds2 bounds2) {
        bounds2.x = ((Adapter) adapter).originX;
        bounds2.y = ((Adapter) adapter).originY;
        bounds2.width = ((Adapter) adapter).extentX;
        bounds2.height = ((Adapter) adapter).extentY;
        if (hasBorder()) {
            bounds2.x++;
            bounds2.y++;
            bounds2.width -= 2;
            bounds2.height -= 2;
        }
    }

    public int getZoom() {
        return zoom;
    }

    public BaseController getController() {
        return controller;
    }

    public Canvas getDrawContext() {
        return adapter.getDC();
    }

    public Group getModelGroup() {
        return model.getGroup();
    }

    /**
     * Locks whatever model is current. If setModel replaced it while this thread waited, the stale
     * lock is released and the loop tries again, so it returns holding the lock on the current
     * model.
     */
    public void lockModel() {
        for (;;) {
            Model model1 = model;
            model1.getLock();
            if (model1 == model)
                break;
            model1.releaseLock();
        }
    }

    public Model getModel() {
        return model;
    }

    public abstract GridMetrics createLayout();

    public Dimension getPreferredSize() {
        return adapter.getPreferredSize();
    }

    /**
     * Null or empty text gives null; the CharClassTable is created on first use and kept.
     */
    public int[] computePoints(TextBuffer textbuffer) {
        if (textbuffer == null || textbuffer.count < 1)
            return null;
        if (pointBuilder == null)
            pointBuilder = new CharClassTable();
        points = pointBuilder.computeFlags(points, textbuffer);
        return points;
    }

    public String getText(int modelX, int modelY) {
        return null;
    }

    /**
     * The model is locked only while getText runs, and the finally block clears inCall and unlocks
     * even if getText throws.
     */
    public String queryText(int modelX, int modelY) {
        String text = null;
        if (!inCall) {
            inCall = true;
            lockModel();
            try
            {
                text = getText(modelX, modelY);
            }
            finally
            {
                inCall = false;
                unlockModel();
            }
        }
        return text;
    }

    public Object getViewData() {
        return viewData;
    }

    /**
     * With no adapter the view gets a NullAdapter, which makes allowsUserInput false; the
     * adapter's view field is pointed back at this view.
     */
    protected void setModelAndAdapter(Model model, Adapter adapter) {
        this.model = model;
        if (adapter == null)
            adapter = new NullAdapter();
        this.adapter = adapter;
        ((Adapter) adapter).view = this;
    }

    public void invalidateView() {
        adapter.invalidate();
    }

    public void invalidateRect(int x, int y, int w,
            int h) {
        adapter.invalidate(x, y, w, h, true);
    }

    public void invalidateRectWith(int i, int j, int k,
            int l, boolean flag) {
        adapter.invalidate(i, j, k, l, flag);
    }

    public void invalidateDirty(Bounds bounds) {
        adapter.invalidate(bounds.left, bounds.top, bounds.getWidth(),
                bounds.getHeight(), true);
    }

    public void invalidateBounds(Bounds2 bounds2) {
        adapter.invalidate(bounds2.x, bounds2.y, bounds2.width,
                bounds2.height, true);
    }

    public void invalidateRegions(RectRegion rectregion) {
        adapter.invalidate(rectregion);
    }

    /**
     * Only records that an update is due and asks the adapter to schedule one; onRefresh runs
     * later through updateIfNeeded.
     */
    public void markDirty() {
        needsUpdate = true;
        scheduleUpdate();
    }

    public boolean isViewActive() {
        return adapter.isActive();
    }

    public boolean hasBorder() {
        return false;
    }

    public boolean isFocus() {
        return adapter.isFocus();
    }

    public boolean isRepaintEnabled() {
        return adapter.isRepaint();
    }

    public boolean isShowing() {
        return adapter.isShowing();
    }

    public void onRefresh() {
    }

    public int showMessage(String s, String s1, short word0) {
        return adapter.messageBox(s, s1, word0);
    }

    /**
     * Draws only the border rectangle over the adapter's area, and only when hasBorder is true;
     * the attributes are reset first so earlier drawing state does not carry over.
     */
    public void paintFrame(Canvas canvas2d, int i, int j, int k,
            int l) {
        if (hasBorder()) {
            canvas2d.resetAttributes();
            canvas2d.setPenStyle(4);
            canvas2d.drawRect(((Adapter) adapter).originX,
                    ((Adapter) adapter).originY, ((Adapter) adapter).extentX,
                    ((Adapter) adapter).extentY);
        }
    }

    public void paintChild(Canvas canvas2d, Control control) {
    }

    public void postPaint(Canvas canvas2d, int i, int j, int k,
            int l) {
    }

    public void releaseDC(Canvas canvas2d) {
        adapter.release(canvas2d);
    }

    public void unlockModel() {
        model.releaseLock();
    }

    public void removeItem(Object obj, boolean flag) {
        adapter.remove(obj, flag);
    }

    public void requestFocus() {
        adapter.requestFocus();
    }

    /**
     * Gives the count to the current model's rewindLock. If the model was swapped meanwhile, the
     * old model is unwound and the loop repeats on the new one.
     */
    public void endUpdate(int nlocks) {
        for (;;) {
            Model model1 = model;
            model1.rewindLock(nlocks);
            if (model1 == model)
                break;
            model1.unwindLock();
        }
    }

    public void onScroll(ScrollBar scrollbar, int val) {
    }

    public void setBounds(int i, int j, int k, int l) {
        adapter.setBounds(i, j, k, l);
    }

    public void setBoundsWithClip(int i, int j, int k,
            int l, int i1, int j1, int k1,
            int l1) {
        setBounds(i, j, k, l);
    }

    public void setZoom(int i) {
        zoom = i;
    }

    public void setController(BaseController basecontroller1) {
        controller = basecontroller1;
    }

    /**
     * Moves the caller's lock depth from the old model to the new one.
     */
    public void setModel(Model model1) {
        Model model2 = model;
        // Locking the new model before switching the field makes lockModel loops holding the old
        // model notice the change and retry on the new one.
        model1.getLock();
        model = model1;
        // The count returned by the old model's unwindLock goes to the new model's rewindLock; the
        // lock taken above is then released.
        int i = model2.unwindLock();
        model1.rewindLock(i);
        model1.releaseLock();
    }

    public void setRepaint(boolean flag) {
        adapter.setRepaint(flag);
    }

    public void setViewData(Object obj) {
        viewData = obj;
    }

    public void setVisible(boolean flag) {
        adapter.setVisible(flag);
    }

    /**
     * The value 513 is Adapter.ERRORICON | Adapter.OK, and the title is the model group's
     * description.
     */
    public void showError(String s) {
        showMessage(s, getModelGroup().getDescription(), (short) 513);
    }

    public void showException(Throwable throwable) {
        showError(throwable.getLocalizedMessage());
    }

    /**
     * Codes 0 and 23 show nothing; any other code is turned into a message for the adapter's UI
     * locale.
     */
    public void showErrorCode(short word0) {
        if (word0 != 0 && word0 != 23)
            showError(F1Exception.getMessage(word0, getModelGroup(),
                    getAdapter2().getUILocale()));
    }

    public int unwindModelLock() {
        return model.unwindLock();
    }

    public void onDetach() {
    }

    public void scheduleUpdate() {
        adapter.updateGUILater();
    }

    public void refreshView() {
        adapter.updateView();
    }
}
