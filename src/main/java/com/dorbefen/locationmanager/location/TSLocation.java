package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location fix as the library hands it on.
 */
public class TSLocation {
    /**
     * getLocation returns this same platform object.
     */
    private final Location location;

    public TSLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
