/*
 * Colors regions ("sectors") of a vector picture in response to taps. Each load through loadAsset
 * or loadInputStream replaces the PhotoViewAttacher, keeps zoom off and registers this view for
 * tap, touch and matrix-change callbacks. imageCallback then refreshes the attacher, marks the
 * image loaded and notifies the listener. A tap is mapped to a sector from its position relative
 * to the displayed image, and mode decides the color it gets. requestFocusOnPosition and
 * selectSectorOnPosition add press-and-release handling for subclasses: a press highlights the
 * sector under the finger, and the release commits a color. curSector and focusedSector hold that
 * state between calls.
 */
package com.vallavio.android.flashcards.coloring;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.vallavio.android.flashcards.R;

import java.io.InputStream;
import java.util.Random;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ColoringImageView extends VectorImageView implements PhotoViewAttacher.OnPhotoTapListener, PhotoViewAttacher.OnAttacherTouchListener, VectorImageView.OnImageCallbackListener, PhotoViewAttacher.OnMatrixChangedListener {


	private static final String		TAG = "ColoringImageView";
	/**
	 * Cycle order for REPEAT_COLOR_MODE; the last entry is white, which getRandomNonWhite skips.
	 */
	int								colors[] = {Color.parseColor("#f2d86a"), Color.parseColor("#9c3023"),
												Color.parseColor("#864191"), Color.parseColor("#6eb5af"),
												Color.parseColor("#94cbf1"), Color.parseColor("#a1c364"),
												Color.parseColor("#7f4d4e"), Color.parseColor("#000000"),
												Color.parseColor("#FFFFFF") };

	private int 					paletteColor = 0;
	private PhotoViewAttacher photoViewAttacher;
	private ColoringImageView 	coloringImageView;
	private Paint paint;
	private int 				mode = MAGIC_COLOR_MODE;
	public static final int 	MAGIC_COLOR_MODE = 0;
	public static final int 	PALETTE_MODE = 1;
	public final static int REPEAT_COLOR_MODE = 2;
	private static boolean MAGIC_COLOR_EXPERIMENT = true;
	/**
	 * Sector last tapped or released on; getNextColor reads its current color.
	 */
	private int 				curSector = -1;
	private Matrix              curMatrix;
	private boolean             isLoaded;
	private Random 				random = new Random();
	private OnImageLoadedListener onImageLoadedListener;
	/**
	 * Sector currently painted with focusedColor as a highlight, or -1 when none.
	 */
	private int					focusedSector = -1;
	private int 				focusedColor;

	public ColoringImageView(Context context) {
		super(context);
		setOnImageCallbackListener(this);
		initThis();
	}

	public ColoringImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnImageCallbackListener(this);
		initThis();
	}

	public ColoringImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnImageCallbackListener(this);
		initThis();
	}

	@Override
	public void loadAsset(String assetName) {
		super.loadAsset(assetName);
		curMatrix = new Matrix();
		if (photoViewAttacher != null)
			photoViewAttacher.cleanup();
		// The attacher is created for the freshly loaded image; the previous one is cleaned up
		// first so its listeners stop firing.
		photoViewAttacher = new PhotoViewAttacher(coloringImageView);
		photoViewAttacher.setZoomable(false);
		photoViewAttacher.setmAttacherTouchListener(this);
		// Captures the starting display matrix; onMatrixChanged keeps curMatrix current
		// afterwards.
		photoViewAttacher.getDisplayMatrix(curMatrix);
		photoViewAttacher.setOnPhotoTapListener(coloringImageView);
		photoViewAttacher.setOnMatrixChangeListener(coloringImageView);
		paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
	}

	@Override
	public void loadInputStream(InputStream is) {
		super.loadInputStream(is);
		curMatrix = new Matrix();
		if (photoViewAttacher != null)
			photoViewAttacher.cleanup();
		photoViewAttacher = new PhotoViewAttacher(coloringImageView);
		photoViewAttacher.setmAttacherTouchListener(this);
		photoViewAttacher.setZoomable(false);
		photoViewAttacher.getDisplayMatrix(curMatrix);
		// Scale limits are set here but have no effect while zooming stays disabled.
		photoViewAttacher.setMaximumScale(18f);
		photoViewAttacher.setMediumScale(6f);
		photoViewAttacher.setOnPhotoTapListener(coloringImageView);
		photoViewAttacher.setOnMatrixChangeListener(coloringImageView);
		paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
	}

	@Override
	public void initThis() {
		coloringImageView = this;
		focusedColor = getContext().getResources().getColor(R.color.focused_coloring_sector_color);
	}

	public void requestFocusOnPosition(float x, float y) {
		RectF bounds = photoViewAttacher.getDisplayRect();
		if (bounds == null)
			return ;
		// Converts view coordinates to fractions of the displayed image: with left 100, width 800
		// and x 500, the horizontal fraction is 0.5.
		int sector = getSector((x - bounds.left) / photoViewAttacher.getDisplayRect().width(), (y - bounds.top) / bounds.height());
		// When the finger moves to another sector, the previous highlight is reset to color 0.
		if (focusedSector != -1 && focusedSector != sector) {
			setSectorColor(focusedSector, 0);
		}
		if (sector != -1) {
			// Only sectors with color 0 are highlighted, so existing coloring is never
			// overwritten; a colored sector leaves focusedSector unchanged.
			if (getColorFromSector(sector) == 0) {
				setSectorColor(sector, focusedColor);
				focusedSector = sector;
			}
			updatePicture();
			coloringImageView.invalidate();
		}
	}

	public void selectSectorOnPosition(float x, float y) {
		RectF bounds = photoViewAttacher.getDisplayRect();
		if (bounds == null)
			return;
		int sector = getSector((x - bounds.left) / photoViewAttacher.getDisplayRect().width(), (y - bounds.top) / bounds.height());
		curSector = sector;
		switch (mode) {
			case MAGIC_COLOR_MODE:
				// Releasing on a sector other than the highlighted one only removes the highlight
				// and colors nothing. Releasing on the same sector, or with no highlight, restores
				// the sector's original color while the experiment flag is set.
				if (sector != focusedSector && focusedSector >= 0)
					setSectorColor(focusedSector, 0);
				else if (MAGIC_COLOR_EXPERIMENT) {
					setOriginalColor(sector);
				} else {
					if (focusedSector < 0)
						setSectorColor(sector, 0);
					else
						setOriginalColor(sector);
				}
				break;
			case PALETTE_MODE:
				setSectorColor(sector, paletteColor);
				break;
			case REPEAT_COLOR_MODE:
				setSectorColor(sector, getNextColor());
				break;
		}
		// The highlight ends with every release, whatever the mode did.
		focusedSector = -1;
		updatePicture();
		coloringImageView.invalidate();
	}

	@Override
	public void onPhotoTap(View view, float x, float y) {
		Log.i("L", "On Photo tap.");
		// PhotoViewAttacher already reports tap positions as fractions of the photo, so no
		// conversion is needed here.
		int sector = getSector(x, y);
		curSector = sector;
		if (sector != -1) {
			switch (mode) {
				case MAGIC_COLOR_MODE:
					if (MAGIC_COLOR_EXPERIMENT) {
						setOriginalColor(sector);
					} else {
						if (getColorFromSector(sector) == 0)
							setOriginalColor(curSector);
						else
							setSectorColor(curSector, 0);
					}
					break;
				case PALETTE_MODE:
					setSectorColor(sector, paletteColor);
					break;
				case REPEAT_COLOR_MODE:
					setSectorColor(sector, getNextColor());
					break;
			}
			updatePicture();
			coloringImageView.invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void imageCallback() {
		// The attacher must re-read the drawable once loading completes, or its display rect stays
		// stale.
		photoViewAttacher.update();
		isLoaded = true;
		if (onImageLoadedListener != null) {
			onImageLoadedListener.onLoaded();
		}
	}

	@Override
	public void onMatrixChanged(RectF rect) {
		// Adjust to the new drawables bounds.
		photoViewAttacher.getDisplayMatrix(curMatrix);
	}

	public void cleanup() {
		cancelLoading();
		photoViewAttacher.cleanup();
		if (bitmapMap != null) {
			bitmapMap.recycle();
			bitmapMap = null;
		}
		focusedColor = -1;
	}

	public void clearToWhite() {
		if (isMagicColorModeEnabled())
			refreshMagicSectors();
		clearAll();
		focusedSector = -1;
	}

	/**
	 * Returns the entry after the sector's current color, wrapping from the last entry to the
	 * first. A color not in the list, such as 0, gets a random non-white entry. Returns 0 when no
	 * sector was tapped.
	 */
	private int getNextColor() {
		if (curSector < 0)
			return 0;
		int colorFromSector = getColorFromSector(curSector);

		for (int c = 0; c < colors.length; c++) {
			if (colorFromSector == colors[c]) {
				if (c == colors.length - 1) {
					return colors[0];
				} else {
					return colors[c + 1];
				}
			}
		}
		        
        return getRandomNonWhite();
	}
	
	/**
	 * Redraws until the pick is not white; with one white entry among nine, each draw succeeds
	 * with probability 8/9.
	 */
	private int getRandomNonWhite() {
		int index = random.nextInt(colors.length);
		if (colors[index] != Color.parseColor("#FFFFFF")) {
			return colors[index];
		}
		return getRandomNonWhite();
	}

	@Override
	public void onAttacherTouch(MotionEvent event) {

	}

	@Override
	public void onAttacherLongPress(MotionEvent event) {
	}

	@Override
	public void onOutsidePhotoTap() {
	}

	public boolean isLoaded() {
		return isLoaded;
	}
	
	public void setOnImageLoadedListener(OnImageLoadedListener listener) {
		onImageLoadedListener = listener;
	}

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getPaletteColor() {
        return paletteColor;
    }

    public void setPaletteColor(int paletteColor) {
        this.paletteColor = paletteColor;
    }


public interface OnImageLoadedListener{
		    void onLoaded();
	}
}
