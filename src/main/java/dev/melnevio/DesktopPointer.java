/*
 * Confines pointer samples to a sub-rectangle of the view given in fractions 0 to 1, and lets a
 * held button carry a drag past its edges. Until set is called all bounds are 0 and sample rejects
 * every event.
 */
package dev.melnevio;

final class DesktopPointer {
    private double left;
    private double top;
    private double right;
    private double bottom;
    private boolean dragging;

    void set(double left, double top, double right, double bottom) {
        for (double value : new double[]{left, top, right, bottom})
            if (Double.isNaN(value) || Double.isInfinite(value) || value < 0 || value > 1)
                throw new IllegalArgumentException("Invalid desktop bounds");
        // A zero-width or zero-height region passes here, but sample then returns null for every
        // event.
        if (right < left || bottom < top) throw new IllegalArgumentException("Invalid desktop bounds");
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    void reset() {
        dragging = false;
    }

    double[] sample(double rawX, double rawY, int buttons) {
        if (Double.isNaN(rawX) || Double.isNaN(rawY) || Double.isInfinite(rawX) || Double.isInfinite(rawY)
                || right <= left || bottom <= top) return null;
        // Left and top edges are inclusive, right and bottom exclusive.
        boolean inside = rawX >= left && rawY >= top && rawX < right && rawY < bottom;
        if (!inside && !dragging) return null;
        // Any button held during an accepted sample starts or continues a drag; the first sample
        // with no buttons ends it but is still delivered.
        dragging = buttons != 0;
        // Clamping with nextDown keeps results inside the half-open region: dragging to rawX 0.9
        // with right 0.75 reports the largest double below 0.75.
        return new double[]{
                Math.max(left, Math.min(Math.nextDown(right), rawX)),
                Math.max(top, Math.min(Math.nextDown(bottom), rawY))
        };
    }
}
