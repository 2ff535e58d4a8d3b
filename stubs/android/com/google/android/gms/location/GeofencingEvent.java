/*
 * Stand-in for Google Play services location: the transition that GeofencingClient sends.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

public final class GeofencingEvent {
    static final String TRANSITION = "com.google.android.gms.location.TRANSITION";
    static final String LOCATION = "com.google.android.gms.location.LOCATION";

    private final int transition;
    private final Location triggeringLocation;

    private GeofencingEvent(int transition, Location triggeringLocation) {
        this.transition = transition;
        this.triggeringLocation = triggeringLocation;
    }

    /** Null for an intent that carries no transition. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(TRANSITION)) return null;
        return new GeofencingEvent(intent.getIntExtra(TRANSITION, -1), intent.getParcelableExtra(LOCATION));
    }

    /** GeofencingClient sends an event only for a transition it saw, never an error. */
    public boolean hasError() {
        // Always false here, unlike Play services, where it is true when the intent carries a
        // geofencing error code.
        return false;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
