/*
 * Stand-in for Google Play services geofencing: keeps the fences for the process and follows the
 * platform location; a fix outside a fence that the previous fix lay inside sends its exit.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    /** The watched fences by request id, as Play services keeps them for the device. */
    private static final Map<String, Watched> fences = new HashMap<>();
    private static final LocationListener follower = GeofencingClient::onFix;
    private static Context app;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private static final class Watched {
        final Geofence fence;
        final PendingIntent intent;
        final long expiresAt;
        /** Whether the last fix lay inside; null before the first fix. */
        Boolean inside;

        Watched(Geofence fence, PendingIntent intent, Boolean inside) {
            this.fence = fence;
            this.intent = intent;
            this.inside = inside;
            expiresAt = SystemClock.elapsedRealtime() + fence.expirationDuration;
        }
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        Location start = FusedLocationProviderClient.newestFix(manager);
        synchronized (fences) {
            app = context;
            for (Geofence fence : request.geofences) {
                Watched watched = new Watched(fence, intent, start == null ? null : fence.contains(start));
                fences.put(fence.requestId, watched);
                if ((request.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0
                        && Boolean.FALSE.equals(watched.inside)) {
                    sendExit(watched, start);
                }
            }
            try {
                FusedLocationProviderClient.follow(manager, follower);
            } catch (SecurityException e) {
                for (Geofence fence : request.geofences) fences.remove(fence.requestId);
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (fences) {
            fences.keySet().removeAll(requestIds);
            if (fences.isEmpty()) context.getSystemService(LocationManager.class).removeUpdates(follower);
        }
        return Tasks.forResult(null);
    }

    private static void onFix(Location fix) {
        synchronized (fences) {
            Iterator<Watched> it = fences.values().iterator();
            while (it.hasNext()) {
                Watched watched = it.next();
                if (SystemClock.elapsedRealtime() >= watched.expiresAt) {
                    it.remove();
                    continue;
                }
                boolean inside = watched.fence.contains(fix);
                // Only exits are sent in this stub, and entries and dwells never raise an event,
                // unlike Play services, which sends the transitions a fence asks for.
                if (Boolean.TRUE.equals(watched.inside) && !inside && !sendExit(watched, fix)) {
                    it.remove();
                    continue;
                }
                watched.inside = inside;
            }
        }
    }

    /** Sends the exit event through the fence's PendingIntent; false once that intent is cancelled. */
    private static boolean sendExit(Watched watched, Location where) {
        if ((watched.fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) == 0) return true;
        // The event here carries only the transition and the fix; the real event also lists the
        // triggering fences.
        Intent event = new Intent()
                .putExtra(GeofencingEvent.TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra(GeofencingEvent.LOCATION, where);
        try {
            watched.intent.send(app, 0, event);
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }
}
