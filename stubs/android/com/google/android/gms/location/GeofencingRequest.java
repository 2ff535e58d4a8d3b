/*
 * Stand-in for Google Play services location: the fences to add and what their starting state fires.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    /** The starting state fires an exit when it lies outside the fence. */
    static final int INITIAL_TRIGGER_EXIT = 2;

    final int initialTrigger;
    final List<Geofence> geofences;

    private GeofencingRequest(int initialTrigger, List<Geofence> geofences) {
        this.initialTrigger = initialTrigger;
        this.geofences = geofences;
    }

    public static final class Builder {
        private int initialTrigger;
        private final List<Geofence> geofences = new ArrayList<>();

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofence(Geofence geofence) {
            geofences.add(geofence);
            return this;
        }

        public GeofencingRequest build() {
            // Accepts no fences here, unlike Play services, whose build throws
            // IllegalArgumentException when no geofence was added.
            return new GeofencingRequest(initialTrigger, new ArrayList<>(geofences));
        }
    }
}
