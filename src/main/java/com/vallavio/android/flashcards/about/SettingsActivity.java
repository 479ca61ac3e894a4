/*
 * Shows the main settings fragment on first creation and swaps in any settings page that a
 * preference names, keeping the earlier page on the back stack.
 */
package com.vallavio.android.flashcards.about;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.vallavio.android.flashcards.MusicAbstractActivity;

/**
 * The settings screen; the caption settings open from one of its items.
 */
public class SettingsActivity extends MusicAbstractActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the shown page, so adding it again would
        // stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MainSettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // The class name comes from the preference's fragment attribute and is built through the
        // fragment factory.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), pref.getFragment());
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
        // Tells the preference library the switch was handled.
        return true;
    }
}
