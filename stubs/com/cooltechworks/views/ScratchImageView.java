// Stand-in written for this project for the ScratchView library's image view
// (com.cooltechworks.views.ScratchImageView): an image view with an optional cover layer that the
// finger scratches away. The cover is stretched over the whole view and drawn above the image;
// touch strokes are cleared out of a mutable copy of it. getForegroundBitmap() returns that copy
// (null when there is no cover).
package com.cooltechworks.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class ScratchImageView extends AppCompatImageView {

    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint coverPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Path stroke = new Path();
    private Bitmap cover;
    private Canvas coverCanvas;
    private int strokeWidth = 30;

    public ScratchImageView(Context context) {
        this(context, null);
    }

    public ScratchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScratchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraser.setStyle(Paint.Style.STROKE);
        eraser.setStrokeCap(Paint.Cap.ROUND);
        eraser.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Covers the image with a copy of bitmap (null removes the cover). */
    public void setForegroundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            clear();
            return;
        }
        cover = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        coverCanvas = new Canvas(cover);
        stroke.reset();
        invalidate();
    }

    /** Width of the scratching stroke, in view pixels. */
    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }

    /** Removes the cover. */
    public void clear() {
        cover = null;
        coverCanvas = null;
        stroke.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cover != null) {
            canvas.drawBitmap(cover, null, new RectF(0, 0, getWidth(), getHeight()), coverPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cover == null || getWidth() == 0 || getHeight() == 0) return super.onTouchEvent(event);
        // Touches are in view pixels; the cover may be smaller or larger than the view.
        float scaleX = cover.getWidth() / (float) getWidth();
        float scaleY = cover.getHeight() / (float) getHeight();
        float x = event.getX() * scaleX;
        float y = event.getY() * scaleY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keep a scrolling parent (the card pager) from taking the scratch gesture.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                stroke.reset();
                stroke.moveTo(x, y);
                stroke.lineTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                stroke.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stroke.lineTo(x, y);
                scratch(scaleX, scaleY);
                stroke.reset();
                invalidate();
                return true;
            default:
                return true;
        }
        scratch(scaleX, scaleY);
        invalidate();
        return true;
    }

    /** Clears the finger path so far out of the cover. */
    private void scratch(float scaleX, float scaleY) {
        eraser.setStrokeWidth(strokeWidth * (scaleX + scaleY) / 2);
        coverCanvas.drawPath(stroke, eraser);
    }
}
