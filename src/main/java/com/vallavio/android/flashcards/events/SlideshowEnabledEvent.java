/*
 * Wraps one final boolean set at construction and exposed unchanged through isEnabled.
 */
package com.vallavio.android.flashcards.events;

public class SlideshowEnabledEvent {
    private final boolean enabled;

    public SlideshowEnabledEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
