/*
 * Stand-in for Google Play services location: one current fix from the platform LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = context.getSystemService(LocationManager.class);
    }

    /**
     * The newest fix no older than the request's max update age (0: only a fix that comes after
     * this call), waiting at most the request's duration; null when none comes.
     */
    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        TaskCompletionSource<Location> result = new TaskCompletionSource<>(token);
        Location last = newestFix(manager);
        if (last != null && request.maxUpdateAgeMillis > 0 && ageMillis(last) <= request.maxUpdateAgeMillis) {
            result.trySetResult(last);
            return result.getTask();
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The first fix from any enabled provider answers, whatever its accuracy, since
                // this stub has no priority; the real client weighs the request's priority.
                manager.removeUpdates(this);
                result.trySetResult(location);
            }
        };
        try {
            follow(manager, listener);
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            result.trySetException(e);
            return result.getTask();
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            manager.removeUpdates(listener);
            result.trySetResult(null);
        }, request.durationMillis);
        return result.getTask();
    }

    /** Hands every fix of the enabled providers to the listener, on the main thread. */
    static void follow(LocationManager manager, LocationListener listener) {
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        }
    }

    /** The newest of the enabled providers' last fixes, or null. */
    static Location newestFix(LocationManager manager) {
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location fix;
            try {
                fix = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                return null;
            }
            if (fix != null && (newest == null || fix.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = fix;
            }
        }
        return newest;
    }

    private static long ageMillis(Location fix) {
        return SystemClock.elapsedRealtime() - fix.getElapsedRealtimeNanos() / 1_000_000;
    }
}
