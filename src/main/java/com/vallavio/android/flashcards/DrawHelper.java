package com.vallavio.android.flashcards;

import android.content.Context;

/**
 * Sizes of the card set grid cells for the current screen.
 */
public class DrawHelper {
    private final Context context;

    public DrawHelper(Context context) {
        this.context = context;
    }

    public int getCardSetImageWidth() {
        return (int) context.getResources().getDimension(R.dimen.card_set_grid_view_item_width);
    }

    public int getCardSetImageHeight() {
        return (int) context.getResources().getDimension(R.dimen.card_set_grid_view_item_height);
    }

    /**
     * Cells that fit across the screen, at least one.
     */
    public int getCardSetColumns() {
        return Math.max(1, context.getResources().getDisplayMetrics().widthPixels / getCardSetImageWidth());
    }
}
