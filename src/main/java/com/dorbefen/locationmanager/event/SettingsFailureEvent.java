package com.dorbefen.locationmanager.event;

/**
 * Posted on EventBus when the settings' licence check fails.
 */
public class SettingsFailureEvent {
    /**
     * Final fields: a posted event always carries the title and message it was built with.
     */
    public final String title;
    public final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
