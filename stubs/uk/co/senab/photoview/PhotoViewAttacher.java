// Stand-in written for this project for the PhotoView library's attacher
// (uk.co.senab.photoview.PhotoViewAttacher), in the variant with an attacher touch listener.
// It shows the ImageView's drawable fit-centred (ScaleType.MATRIX with its own matrix, recomputed
// by update() and whenever the view's size changes) and reports touches. It never zooms: the
// zoom switch and scale limits are only stored, and this project turns zoom off.
// Delivery rule of this variant: the attacher is the view's OnTouchListener and consumes every
// event (onTouch returns true). When an OnAttacherTouchListener is set, it receives every touch
// event (onAttacherTouch) and long presses (onAttacherLongPress), and photo taps are NOT reported
// separately, since that listener already sees each tap's down and up. When none is set, single
// taps go to the OnPhotoTapListener as fractions (0..1) of the display rect, or to
// onOutsidePhotoTap for taps outside it.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF displayRect);
    }

    public interface OnAttacherTouchListener {
        void onAttacherTouch(MotionEvent event);

        void onAttacherLongPress(MotionEvent event);
    }

    private final ImageView imageView;
    private final GestureDetector gestureDetector;
    private final Matrix displayMatrix = new Matrix();
    private boolean zoomable = true;
    private float maximumScale = 3f;
    private float mediumScale = 1.75f;
    private OnPhotoTapListener photoTapListener;
    private OnMatrixChangedListener matrixChangeListener;
    private OnAttacherTouchListener attacherTouchListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (attacherTouchListener == null) reportTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (attacherTouchListener != null) attacherTouchListener.onAttacherLongPress(e);
            }
        });
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        update();
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public void setMediumScale(float mediumScale) {
        this.mediumScale = mediumScale;
    }

    /** Copies the matrix the drawable is currently displayed with into matrix. */
    public void getDisplayMatrix(Matrix matrix) {
        matrix.set(displayMatrix);
    }

    /** The drawable's rectangle in view coordinates, or null without a drawable or a view size. */
    public RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        Matrix matrix = new Matrix();
        if (drawable == null || !fitCentre(drawable, matrix)) return null;
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        rect.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
        return rect;
    }

    /** Recomputes the fit-centre matrix for the current drawable and view size and applies it. */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        displayMatrix.reset();
        if (drawable != null) fitCentre(drawable, displayMatrix);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(displayMatrix);
        if (matrixChangeListener != null) {
            RectF rect = getDisplayRect();
            if (rect != null) matrixChangeListener.onMatrixChanged(rect);
        }
    }

    /** Detaches from the view; the listeners are dropped. */
    public void cleanup() {
        imageView.setOnTouchListener(null);
        imageView.removeOnLayoutChangeListener(this);
        photoTapListener = null;
        matrixChangeListener = null;
        attacherTouchListener = null;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixChangeListener = listener;
    }

    public void setmAttacherTouchListener(OnAttacherTouchListener listener) {
        attacherTouchListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (attacherTouchListener != null) attacherTouchListener.onAttacherTouch(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) update();
    }

    private void reportTap(float x, float y) {
        if (photoTapListener == null) return;
        RectF rect = getDisplayRect();
        if (rect == null) return;
        if (rect.contains(x, y)) {
            photoTapListener.onPhotoTap(imageView, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
        } else {
            photoTapListener.onOutsidePhotoTap();
        }
    }

    /** Sets matrix to scale the drawable into the view's content area, centred; false without sizes. */
    private boolean fitCentre(Drawable drawable, Matrix matrix) {
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || width <= 0 || height <= 0) return false;
        matrix.setRectToRect(new RectF(0, 0, width, height), new RectF(0, 0, viewWidth, viewHeight),
                Matrix.ScaleToFit.CENTER);
        return true;
    }
}
