/*
 * Computes the region of a view covered by a GRObject's handles, using the overlay binding that
 * the view's layout holds for that object.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.RectRegion;
import com.elrevia.util.Obj;

class ObjectRenderer extends Obj
{
    GRObject object;
    ObjectRenderer link;
    
    ObjectRenderer(final GRObject object) {
        this.object = object;
    }
    
    ObjectRenderer duplicate() {
        // The copy shares the object but does not carry over link.
        return new ObjectRenderer(this.object);
    }
    
    void drawInto(final View view, final RectRegion rectRegion) {
        // Starts empty, so with no view, no binding or no view state the result is an empty
        // region.
        rectRegion.set(0, 0, 0, 0);
        if (view != null) {
            final ControlBinding binding = view.getLayout().findOverlayFor(this.object);
            if (binding != null && view.getState() != null) {
                this.object.drawHandles((ViewState)view.getState(), rectRegion, binding.getWidth(), binding.getHeight());
                // Handles are drawn relative to the binding, then moved to the binding's bounds
                // and clipped to its saved bounds.
                rectRegion.translate(((Bounds)binding.bounds).left, ((Bounds)binding.bounds).top);
                rectRegion.clipRect(binding.getSavedBounds());
            }
        }
    }
}
