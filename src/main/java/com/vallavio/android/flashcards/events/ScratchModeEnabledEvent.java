/*
 * Holds one final flag given at construction; isEnabled returns it unchanged.
 */
package com.vallavio.android.flashcards.events;

public class ScratchModeEnabledEvent {
    private final boolean enabled;

    public ScratchModeEnabledEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
