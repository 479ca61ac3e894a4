/*
 * Builds the swatches anew each time the preference row is bound. It reads the colour list from
 * resources and uses the stored index to mark the chosen swatch. A tap asks the change listener
 * first, then stores the index and calls notifyChanged, which rebinds the row with the new
 * highlight.
 */
package com.vallavio.android.flashcards.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.vallavio.android.flashcards.R;

/**
 * Picks the caption colour: one swatch per entry of R.array.card_name_color; the index of the
 * tapped one is stored.
 */
public class TextColorPreference extends Preference {

    public TextColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_text_color);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default given in XML is read as an integer index, or 0 when it is absent.
        return a.getInt(index, 0);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        LinearLayout container = (LinearLayout) holder.findViewById(R.id.colorsContainer);
        // Without this, a rebind would add a second row of swatches to a recycled view.
        container.removeAllViews();
        int[] colors = getContext().getResources().getIntArray(R.array.card_name_color);
        // 40 dp in pixels: at density 2.0 a swatch is 80 px square, with a 20 px gap after it.
        int size = (int) (40 * getContext().getResources().getDisplayMetrics().density);
        int selected = getPersistedInt(0);
        for (int i = 0; i < colors.length; i++) {
            View swatch = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginEnd(size / 4);
            swatch.setBackgroundColor(colors[i]);
            // The chosen colour stands out at full size; the others are dimmed.
            swatch.setAlpha(i == selected ? 1f : 0.4f);
            // A copy of the loop counter that the click lambda can capture.
            int index = i;
            swatch.setOnClickListener(v -> {
                // If the listener returns false, the change is vetoed and nothing is stored.
                if (callChangeListener(index)) {
                    persistInt(index);
                    notifyChanged();
                }
            });
            container.addView(swatch, params);
        }
    }
}
