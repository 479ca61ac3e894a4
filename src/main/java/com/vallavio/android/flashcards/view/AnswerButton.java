package com.vallavio.android.flashcards.view;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A choice button of the settings dialogs; its background shows whether it is the checked one.
 */
public class AnswerButton extends AppCompatButton implements Checkable {
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private boolean checked;

    public AnswerButton(Context context) {
        super(context);
    }

    public AnswerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Checks the button of checkedId and unchecks the other buttons of the group.
     */
    public static void checkOne(Dialog dialog, int[] group, int checkedId) {
        for (int id : group) {
            ((AnswerButton) dialog.findViewById(id)).setChecked(id == checkedId);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
