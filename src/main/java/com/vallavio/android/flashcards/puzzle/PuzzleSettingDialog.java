/*
 * Presets the grid buttons and the help checkbox from the app's stored settings. A grid tap only
 * changes the pending choice and which button looks checked. The start button writes both values
 * back to the app, passes them to the listener if one is set, and closes the dialog.
 */
package com.vallavio.android.flashcards.puzzle;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.view.AnswerButton;

/**
 * Lets the user pick the puzzle grid and whether the whole picture shows first. Both are stored
 * when OK is pressed.
 */
public class PuzzleSettingDialog extends Dialog {
    /**
     * Read by PuzzleGrid ordinal, so the array needs one id per grid value, in the enum's order.
     */
    private static final int[] GRID_BUTTONS = {R.id.btnGrid2x2, R.id.btnGrid3x3, R.id.btnGrid4x3, R.id.btnGrid4x4};

    private IListener doneListener;
    private PuzzleGrid puzzleGrid;

    public PuzzleSettingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.puzzle_setting_dialog);

        puzzleGrid = FlashCardsApplication.getInstance().getPuzzleGrid();
        // The buttons are in the order of PuzzleGrid.
        AnswerButton.checkOne(this, GRID_BUTTONS, GRID_BUTTONS[puzzleGrid.ordinal()]);
        for (PuzzleGrid grid : PuzzleGrid.values()) {
            findViewById(GRID_BUTTONS[grid.ordinal()]).setOnClickListener(v -> {
                // Each lambda captures its own loop value, so a tap on the 3x3 button sets
                // TYPE_3X3.
                puzzleGrid = grid;
                AnswerButton.checkOne(this, GRID_BUTTONS, v.getId());
            });
        }
        CheckBox cbShowHelp = findViewById(R.id.cbShowHelp);
        cbShowHelp.setChecked(FlashCardsApplication.getInstance().showPuzzleHelp());

        findViewById(R.id.btnStart).setOnClickListener(v -> {
            FlashCardsApplication.getInstance().setPuzzleGrid(puzzleGrid);
            FlashCardsApplication.getInstance().setShowPuzzleHelp(cbShowHelp.isChecked());
            if (doneListener != null) {
                doneListener.onDone(puzzleGrid, cbShowHelp.isChecked());
            }
            // Closing the dialog any other way stores nothing, so the settings stay as they were.
            dismiss();
        });
    }

    public void setDoneListener(IListener listener) {
        doneListener = listener;
    }

    public interface IListener {
        void onDone(PuzzleGrid puzzleGrid, boolean showHelp);
    }
}
