package com.vallavio.android.flashcards.view;

import android.content.ClipData;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vallavio.android.flashcards.puzzle.PuzzleItem;

/**
 * The puzzle area: drags a piece, whose shadow follows the finger while the piece itself is
 * hidden, until the drag ends.
 */
public class DragContainer extends RelativeLayout {
    private PuzzleItem draggedChild;

    public DragContainer(Context context) {
        super(context);
    }

    public DragContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startDragChild(PuzzleItem child, ClipData data, Object localState, int flags) {
        cleanTarget();
        draggedChild = child;
        // Until dropped on another piece, the piece goes back to its slot when the drag ends.
        child.setDrop(child.getCurPos());
        if (child.startDragAndDrop(data, new DragShadowBuilder(child), localState, flags)) {
            child.setVisibility(INVISIBLE);
        }
    }

    /**
     * Shows the dragged piece again once its drag has ended.
     */
    public void cleanTarget() {
        if (draggedChild != null) {
            draggedChild.setVisibility(VISIBLE);
            draggedChild = null;
        }
    }
}
