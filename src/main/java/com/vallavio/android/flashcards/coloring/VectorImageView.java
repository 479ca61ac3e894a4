/*
 * Renders a Sharp-parsed SVG as a colorable picture. Each painted path whose id is "fill" becomes
 * a numbered sector the user can color, and every other path stays as background in its own color.
 * A load resets the sector lists, and Sharp then calls onSvgStart and onSvgElement to rebuild
 * them. The drawable callback then builds an index bitmap and re-records the picture. Taps resolve
 * through getSector against that bitmap, and setSectorColor or setOriginalColor change colors,
 * which updatePicture then redraws. The sparse sectors map keeps chosen colors across reloads.
 */
package com.vallavio.android.flashcards.coloring;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.pixplicity.sharp.OnSvgElementListener;
import com.pixplicity.sharp.Sharp;

import java.io.InputStream;
import java.util.ArrayList;

public abstract class VectorImageView extends AppCompatImageView implements OnSvgElementListener {

    private VectorImageView vectorImageView;
    private Context context;
    private PictureDrawable sharpDrawable;
    private Sharp sharp;
    /**
     * One entry per stored path in document order: true for a fill sector, false for background.
     * Redraws use it to interleave the two path lists in their original stacking order.
     */
    private ArrayList<Boolean> sectorsFlags = new ArrayList<>();
    /**
     * Working color per fill sector, indexed by sector number; 0 is fully transparent, so the
     * white backdrop shows through.
     */
    private ArrayList<Integer> sectorsColors = new ArrayList<>();
    private ArrayList<Path> sectorsPaths = new ArrayList<>();

    private ArrayList<Integer> bckgSectorsColors = new ArrayList<>();
    private ArrayList<Path> bckgSectorsPaths = new ArrayList<>();


    /**
     * Sector number to chosen color; it outlives reloads and seeds sectorsColors in onSvgStart.
     */
    private SparseIntArray sectors = new SparseIntArray();
    /**
     * Parsed picture size, used to scale fractional touch points and to size the newBM output.
     */
    private int actW, actH;
    /**
     * Index bitmap in which sector n is painted with color n + 1 and uncovered pixels stay 0.
     */
    public Bitmap bitmapMap;

    private OnVectorColorsChangedListener onVectorColorsChangedListener;
    private OnImageCallbackListener onImageCallbackListener;
    private boolean isMagicColorModeEnabled;

    /**
     * True where setOriginalColor restored a sector's SVG color; setSectorColor clears it again.
     */
    private ArrayList<Boolean> magicSectors = new ArrayList<>();
    private ArrayList<Integer> originalSectors = new ArrayList<>();
    private ArrayList<Integer> originalSectorsBg = new ArrayList<>();

    /**
     * Set once the all-selected listener has fired, so it fires only once until a color change or
     * refreshMagicSectors clears it.
     */
    protected boolean won = false;

    public VectorImageView(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setDrawingCacheEnabled (true);
        vectorImageView = this;
        this.context = context;
    }

    public VectorImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setDrawingCacheEnabled (true);
        vectorImageView = this;
        this.context = context;
    }

    public VectorImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setDrawingCacheEnabled (true);
        vectorImageView = this;
        this.context = context;
    }

    public abstract void initThis();

    public void loadInputStream(InputStream inputStream){
        // Fresh lists for the parser callbacks to fill; sectorsFlags is reset only here and in
        // loadAsset, not in onSvgStart.
        sectorsFlags = new ArrayList<>();
        sectorsPaths = new ArrayList<>();
        bckgSectorsPaths = new ArrayList<>();
        bckgSectorsColors = new ArrayList<>();

        sharp = Sharp.loadInputStream(inputStream);
        sharp.setOnElementListener(vectorImageView);
        // The map and the redraw rely on the path lists that onSvgElement filled during parsing.
        sharp.getDrawable(vectorImageView, drawable -> {
            sharpDrawable = drawable;
            vectorImageView.setImageDrawable(drawable);

            createMap();
            updatePicture();

            if(onImageCallbackListener != null)
                onImageCallbackListener.imageCallback();
        });
    }

    /**
     * Does nothing when no load has started.
     */
    public void cancelLoading(){
        if(sharp != null)
            sharp.cancelLoading();
    }

    /**
     * Replaces the list by reference and redraws; the sparse map is left as is, so a reload seeds
     * colors from it again.
     */
    public void setSectorsColors(ArrayList<Integer> sectorsColors) {
        this.sectorsColors = sectorsColors;
        updatePicture();
    }

    public ArrayList<Integer> getSectorsColors() {
        return sectorsColors;
    }

    /**
     * Same sequence as loadInputStream, reading the SVG from the app's assets.
     */
    public void loadAsset(String assetPath) {
        sectorsFlags = new ArrayList<>();
        sectorsPaths = new ArrayList<>();
        bckgSectorsPaths = new ArrayList<>();
        bckgSectorsColors = new ArrayList<>();

        sharp = Sharp.loadAsset(context.getAssets(), assetPath);
        sharp.setOnElementListener(vectorImageView);
        sharp.getDrawable(vectorImageView, drawable -> {
            sharpDrawable = drawable;
            vectorImageView.setImageDrawable(drawable);

            createMap();
            updatePicture();

            if(onImageCallbackListener != null)
                onImageCallbackListener.imageCallback();
        });
    }

    /**
     * Rebuilds the color list from the saved choices, then empties the per-parse lists and the won
     * state so a reparse starts from scratch.
     */
    @Override
    public void onSvgStart(@NonNull Canvas canvas, @Nullable RectF bounds) {
        //original nastavenia po nacitani SVG
        sectorsColors = getSectorColors();
        bckgSectorsPaths.clear();
        bckgSectorsColors.clear();
        sectorsPaths.clear();
        originalSectors.clear();
        originalSectorsBg.clear();
        magicSectors.clear();
        won = false;
    }

    @Override
    public void onSvgEnd(@NonNull Canvas canvas, @Nullable RectF bounds) {
    }

    /**
     * Sectors missing from the sparse keys, up to the highest key, are given color 0.
     */
    private ArrayList<Integer> getSectorColors() {
        // With saved keys {1: red, 3: blue}, key 1 pads to [0] and adds red, then key 3 pads to
        // [0, red, 0] and adds blue. SparseIntArray keeps its keys ascending, so the padding
        // always reaches the key's index before the add.
        ArrayList<Integer> sectorColors = new ArrayList<>();
        for (int i = 0; i < sectors.size(); i++) {
            while (sectorColors.size() < sectors.keyAt(i)) sectorColors.add(0);
            sectorColors.add(sectors.keyAt(i), sectors.get(sectors.keyAt(i)));
        }
        return sectorColors;
    }

    @Nullable
    @Override
    public <T> T onSvgElement(@Nullable String id, @NonNull T element, @Nullable RectF bounds, @NonNull Canvas canvas, @NonNull RectF boundsPlot, @Nullable Paint paint) {

        // Only painted Path elements are recorded; anything else is left out of every list.
        if (paint == null || !(element instanceof Path)) return null;

        int color = paint.getColor();
        // An id of exactly "fill" marks a colorable sector. Its SVG color goes to originalSectors
        // and a 0 is appended to sectorsColors.
        if(id != null && id.equals("fill")){
            sectorsFlags.add(true);
            sectorsPaths.add((Path) element);
            originalSectors.add(color);
            magicSectors.add(false);
            sectorsColors.add(0);
        }else {
            // Background paths keep their SVG color as both working and original value.
            sectorsFlags.add(false);
            bckgSectorsPaths.add((Path) element);
            originalSectorsBg.add(color);
            bckgSectorsColors.add(color);
        }

        paint.setColor(color);
        return null;
    }

    @Override
    public <T> void onSvgElementDrawn(@Nullable String id, @NonNull T element, @NonNull Canvas canvas, @Nullable Paint paint) {
    }

    public interface OnVectorColorsChangedListener {
        void onVectorColorsChanged(ArrayList<Integer> vectors);
    }

    /**
     * x and y are fractions of the picture size; for example, (0.5, 0.25) on a 400 by 800 map
     * reads pixel (200, 200).
     */
    int getSector(float x, float y){
        int px = Math.round(x * actW);
        int py = Math.round(y * actH);

        if (px >= 0 && py < bitmapMap.getHeight() && px < bitmapMap.getWidth() && py >= 0) {
            // Keeps the low 16 bits of the pixel and subtracts 1. Sector 0 was painted 0xFF000001,
            // which gives 1 - 1 = 0, and an unpainted 0 gives -1. Because only 16 bits are read,
            // sector numbers up to 65534 map uniquely.
            return (bitmapMap.getPixel(px, py) << 16 >>> 16) - 1;
        }

        // Points outside the map report -1, as the background does.
        return -1;
    }

    public void setOnVectorColorsChangedListener(OnVectorColorsChangedListener onVectorColorsChangedListener) {
        this.onVectorColorsChangedListener = onVectorColorsChangedListener;
    }

    /**
     * Ignores negative ids and unchanged colors. Otherwise it updates both the list and the saved
     * map, drops the magic flag and notifies, but does not redraw; updatePicture does that.
     */
    void setSectorColor(int sectorId, int selColor) {
        if (sectorId < 0 || sectorsColors == null || selColor == sectorsColors.get(sectorId))
            return;

        sectorsColors.set(sectorId, selColor);
        sectors.put(sectorId, selColor);

        magicSectors.set(sectorId, false);
        if (onVectorColorsChangedListener != null)
            onVectorColorsChangedListener.onVectorColorsChanged(sectorsColors);
        if (won)
            won = false;
    }

    /**
     * Clears every magic flag and the won state, so the all-selected listener can fire again.
     */
    protected void refreshMagicSectors(){
        for (int i = 0; i < magicSectors.size(); i++) {
            magicSectors.set(i, false);
        }
        won = false;
    }

    /**
     * Restores the sector's SVG color and marks it magic. The all-selected listener fires once
     * every flag is true and it has not fired since the last reset; won is set only when a
     * listener exists.
     */
    protected void setOriginalColor(int curSector){
        if (curSector < 0 || sectorsColors == null)
            return;

        sectorsColors.set(curSector, originalSectors.get(curSector));
        sectors.put(curSector, originalSectors.get(curSector));
        magicSectors.set(curSector, true);
        if(checkIfAllMagicSectorsSelected()){
            if(!won){
                if(onAllColorsSelectedListener != null) {
                    onAllColorsSelectedListener.onAllSelected();
                    won = true;
                }
            }
        }
        if (onVectorColorsChangedListener != null)
            onVectorColorsChangedListener.onVectorColorsChanged(sectorsColors);
    }

    /**
     * Returns true for an empty list, since there is no false flag to find.
     */
    private boolean checkIfAllMagicSectorsSelected() {
        for (Boolean flag :  magicSectors) {
            if(!flag)
                return false;
        }
        return true;
    }

    /**
     * Returns -11 when no sectors are loaded; otherwise the id indexes sectorsColors directly.
     */
    int getColorFromSector(int currSector) {
        if (sectorsColors.size() == 0)
            return -11;
        if (currSector == 0) {
            return sectorsColors.get(0);
        }

        return sectorsColors.get(currSector);
    }

    public void setOnImageCallbackListener(OnImageCallbackListener onImageCallbackListener) {
        this.onImageCallbackListener = onImageCallbackListener;
    }

    interface OnImageCallbackListener{
        void imageCallback();
    }

    /**
     * Anti-aliasing is off so each pixel holds one exact sector number for getSector. The width is
     * always set, but the height and bitmap are built only when an image callback listener is
     * registered.
     */
    private void createMap() {
        actW = sharpDrawable.getPicture().getWidth();
        if (onImageCallbackListener != null){
            actH = sharpDrawable.getPicture().getHeight();
            bitmapMap = Bitmap.createBitmap( actW, actH, Bitmap.Config.ARGB_8888 );
            bitmapMap.eraseColor( 0 );
            Canvas canvas = new Canvas( bitmapMap );
            Paint paint = new Paint();
            paint.setAntiAlias( false );
            for (int i = 0; i < sectorsPaths.size(); i++) {
                paint.setColor(i + 1); // needs to start at 1
                // The int i + 1 has a zero alpha byte, so alpha is forced to 255, or nothing would
                // be written.
                paint.setAlpha(255);
                canvas.drawPath(sectorsPaths.get(i), paint);
            }
        }
         Log.i("L", "Actual size : " + actW +" | "+ actH);
    }

    /**
     * Records a fresh picture at actW by actH with a white backdrop and the paths in document
     * order, then rasterizes it. It leaves the shown drawable untouched and draws without
     * anti-aliasing.
     */
    public Bitmap newBM() {
        PictureDrawable newSharpDrawable = new PictureDrawable(new Picture());
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        Canvas canvas = newSharpDrawable.getPicture().beginRecording(actW,actH);
        canvas.drawColor(Color.WHITE);
        int h = 0;
        int b = 0;
        // Two cursors walk the fill and background lists; flags [false, true, true] draw
        // background 0, then sectors 0 and 1.
        for (int i = 0; i < sectorsFlags.size(); i++) {
            if(sectorsFlags.get(i) ){
                paint.setColor(sectorsColors.get(h));
                canvas.drawPath(sectorsPaths.get(h), paint);
                h++;
            }else {
                paint.setColor(bckgSectorsColors.get(b));
                canvas.drawPath(bckgSectorsPaths.get(b), paint);
                b++;
            }
        }
        newSharpDrawable.getPicture().endRecording();
        return pictureDrawable2Bitmap(newSharpDrawable.getPicture());
    }

    /**
     * The bitmap takes the picture's intrinsic size, which is its recorded width and height.
     */
    private static Bitmap pictureDrawable2Bitmap(Picture picture) {
        PictureDrawable pictureDrawable = new PictureDrawable(picture);
        Bitmap bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(),
                pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bitmap;
    }

    /**
     * Color 0 draws transparent over the white backdrop. Emptying the saved map makes a later
     * reload start uncolored as well.
     */
    public void clearAll(){
        for (int i = 0; i < sectorsColors.size(); i++) {
            sectorsColors.set(i, 0);
        }
        sectors.clear();
        updatePicture();
        if(onVectorColorsChangedListener != null)
            onVectorColorsChangedListener.onVectorColorsChanged(sectorsColors);
    }

    /**
     * Re-records the shown drawable's own picture in place with the current colors, then
     * invalidates so the view repaints. Before the first load produces a drawable, it does
     * nothing.
     */
    public void updatePicture() {
        if(sharpDrawable != null){
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Canvas canvas = sharpDrawable.getPicture().beginRecording(
                    sharpDrawable.getPicture().getWidth(),sharpDrawable.getPicture().getHeight());
            canvas.drawColor(Color.WHITE);
            int h = 0;
            int b = 0;
            for (int i = 0; i < sectorsFlags.size(); i++) {
                if(sectorsFlags.get(i) ){
                    paint.setColor(sectorsColors.get(h));
                    canvas.drawPath(sectorsPaths.get(h), paint);
                    h++;
                }else {
                    paint.setColor(bckgSectorsColors.get(b));
                    canvas.drawPath(bckgSectorsPaths.get(b), paint);
                    b++;
                }
            }
            sharpDrawable.getPicture().endRecording();
            vectorImageView.invalidate();
            vectorImageView.requestLayout();
        }
    }

    public boolean isMagicColorModeEnabled() {
        return isMagicColorModeEnabled;
    }

    public void setMagicColorModeEnabled(boolean magicColorModeEnabled) {
        isMagicColorModeEnabled = magicColorModeEnabled;
    }

    private OnAllMagicColorsSelected onAllColorsSelectedListener;

    public interface OnAllMagicColorsSelected {
        void onAllSelected();
    }

    public void setOnAllColorsSelectedListener(OnAllMagicColorsSelected onAllColorsSelectedListener) {
        this.onAllColorsSelectedListener = onAllColorsSelectedListener;
    }
}
