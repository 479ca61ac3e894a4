package com.vallavio.android.flashcards.puzzle;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.List;

/**
 * One piece of the puzzle: its slot in the solved picture and the slot it stands in now.
 */
public class PuzzleItem extends AppCompatImageView {

    /**
     * A slot: its top-left corner in the puzzle view and its row-major index.
     */
    public static class Coord {
        public final int x;
        public final int y;
        public final int index;

        public Coord(int x, int y, int index) {
            this.x = x;
            this.y = y;
            this.index = index;
        }
    }

    private Bitmap bitmap;
    private Coord defPos;
    private Coord curPos;
    private Coord drop;

    public PuzzleItem(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
    }

    public void setDefPos(Coord defPos) {
        this.defPos = defPos;
    }

    public Coord getCurPos() {
        return curPos;
    }

    /**
     * Puts the piece in the slot at once.
     */
    public void setPos(Coord pos) {
        curPos = pos;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        params.leftMargin = pos.x;
        params.topMargin = pos.y;
        setTranslationX(0);
        setTranslationY(0);
        setLayoutParams(params);
    }

    /**
     * Slides the piece into the slot.
     */
    public void move(Coord pos) {
        Coord from = curPos;
        setPos(pos);
        if (from != null) {
            setTranslationX(from.x - pos.x);
            setTranslationY(from.y - pos.y);
            animate().translationX(0).translationY(0).setDuration(200).start();
        }
    }

    public void moveToCurrent() {
        move(curPos);
    }

    /**
     * The piece is in place when it stands in its own slot. Given the pieces, it also is when the
     * piece that belongs in its slot looks exactly the same, so that swapping the two would not
     * change the picture.
     */
    public boolean inCorrectPos(List<PuzzleItem> items) {
        if (curPos.index == defPos.index) {
            return true;
        }
        if (items != null) {
            for (PuzzleItem item : items) {
                if (item.defPos.index == curPos.index) {
                    return item.bitmap != null && bitmap != null && item.bitmap.sameAs(bitmap);
                }
            }
        }
        return false;
    }

    public void shake() {
        ObjectAnimator.ofFloat(this, "rotation", 0, 8, -8, 6, -6, 0).setDuration(400).start();
    }

    public Coord getDrop() {
        return drop;
    }

    /**
     * The slot the piece was dragged from while its drop is pending, else null.
     */
    public void setDrop(Coord drop) {
        this.drop = drop;
    }

    public void clean() {
        setImageBitmap(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
