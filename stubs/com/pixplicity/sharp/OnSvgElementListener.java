// Stand-in written for this project for the Sharp SVG library's element listener
// (com.pixplicity.sharp.OnSvgElementListener). Sharp calls it while it records an SVG.
package com.pixplicity.sharp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public interface OnSvgElementListener {

    /** Called once, before any element is recorded. bounds is the picture's size. */
    void onSvgStart(Canvas canvas, RectF bounds);

    /** Called once, after every element has been recorded. */
    void onSvgEnd(Canvas canvas, RectF bounds);

    /**
     * Called for each element before it is drawn. The returned element is drawn with paint;
     * returning null means the listener draws it (or leaves it out) itself.
     */
    <T> T onSvgElement(String id, T element, RectF elementBounds, Canvas canvas, RectF canvasBounds,
            Paint paint);

    /** Called after an element returned by onSvgElement has been drawn. */
    <T> void onSvgElementDrawn(String id, T element, Canvas canvas, Paint paint);
}
