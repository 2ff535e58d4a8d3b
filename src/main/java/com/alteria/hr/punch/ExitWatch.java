package com.alteria.hr.punch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

/**
 * The one thing that has to survive the app being dead.
 *
 * A plain geofence EXIT event has no identity in it - it names a region and
 * nothing else. So everything the background path needs is saved here:
 *
 *   - the server-signed ticket (without it there is no shift for the server to
 *     end, and the worker has nothing to call);
 *   - the Supabase URL and anon key to make that one call;
 *   - the fence's own geometry, so `register()` can put the same fence back
 *     from the saved data alone.
 */
public final class ExitWatch {
    private ExitWatch() {}

    static final String PREFS = "phone_punch_exit_watch";

    /** One fence per app. Re-saving replaces whatever was there. */
    static final String GEOFENCE_ID = "branch";

    /** How long a saved watch stays valid - 18 hours. */
    static final long WATCH_MILLIS = 18L * 60 * 60 * 1000;

    /** Smallest fence radius registered, in meters. */
    static final float MIN_GEOFENCE_RADIUS = 150f;

    /** Added to the branch radius so GPS jitter near the edge doesn't count as leaving. */
    static final float GEOFENCE_MARGIN = 50f;

    public static final class Watch {
        public final String ticket;
        public final String supabaseUrl;
        public final String anonKey;
        public final double latitude;
        public final double longitude;
        public final float radius;
        public final String branchName;
        public final long expiresAt;

        Watch(String ticket, String supabaseUrl, String anonKey, double latitude,
              double longitude, float radius, String branchName, long expiresAt) {
            this.ticket = ticket;
            this.supabaseUrl = supabaseUrl;
            this.anonKey = anonKey;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.branchName = branchName;
            this.expiresAt = expiresAt;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Replaces any prior watch - a new seal supersedes the previous one. */
    public static void save(Context c, String ticket, String supabaseUrl, String anonKey,
                            double latitude, double longitude, float radiusMeters, String branchName) {
        prefs(c).edit()
                .putString("ticket", ticket)
                .putString("supabaseUrl", supabaseUrl)
                .putString("anonKey", anonKey)
                .putLong("latitude", Double.doubleToRawLongBits(latitude))
                .putLong("longitude", Double.doubleToRawLongBits(longitude))
                .putFloat("radius", radiusMeters)
                .putString("branchName", branchName)
                .putLong("expiresAt", System.currentTimeMillis() + WATCH_MILLIS)
                .putBoolean("registered", false)
                .apply();
    }

    /** Null once the watch has lapsed - a fired fence outside the window is ignored. */
    public static Watch load(Context c) {
        SharedPreferences p = prefs(c);
        String ticket = p.getString("ticket", null);
        long expiresAt = p.getLong("expiresAt", 0);
        // A default expiresAt of 0 makes a never-saved watch read as lapsed.
        if (ticket == null || expiresAt <= System.currentTimeMillis()) return null;
        return new Watch(
                ticket,
                p.getString("supabaseUrl", null),
                p.getString("anonKey", null),
                Double.longBitsToDouble(p.getLong("latitude", 0)),
                Double.longBitsToDouble(p.getLong("longitude", 0)),
                p.getFloat("radius", 100f),
                p.getString("branchName", ""),
                expiresAt);
    }

    public static boolean isRegistered(Context c) {
        // The flag alone can outlive expiry, so a live watch is also required.
        return load(c) != null && prefs(c).getBoolean("registered", false);
    }

    /** Records whether the fence registration actually succeeded. */
    static void markRegistered(Context c, boolean value) {
        prefs(c).edit().putBoolean("registered", value).apply();
    }

    public static boolean hasForegroundLocation(Context c) {
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below Q there is no background grant to ask for - whatever foreground
     * access exists IS the background access.
     */
    public static boolean hasBackgroundLocation(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return hasForegroundLocation(c);
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static PendingIntent geofenceIntent(Context c) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // The fixed request code and intent yield the same PendingIntent, so re-registering
        // replaces the fence rather than adding one.
        return PendingIntent.getBroadcast(c, 0, new Intent(c, GeofenceExitReceiver.class), flags);
    }

    /**
     * Registers the exit fence from the persisted watch.
     *
     * No initial trigger: only an actual crossing out of the fence is reported.
     */
    @SuppressLint("MissingPermission") // guarded below by hasForegroundLocation
    public static Task<Void> register(Context c) {
        Watch w = load(c);
        GeofencingClient client = LocationServices.getGeofencingClient(c);
        if (w == null || !hasForegroundLocation(c)) {
            // This clears any earlier success so isRegistered() cannot report a fence that wasn't
            // re-added.
            markRegistered(c, false);
            return Tasks.forException(new IllegalStateException("no watch or no location permission"));
        }

        Geofence fence = new Geofence.Builder()
                .setRequestId(GEOFENCE_ID)
                // Margin first, clamp second - see GEOFENCE_MARGIN / MIN_GEOFENCE_RADIUS.
                .setCircularRegion(w.latitude, w.longitude,
                        Math.max(w.radius + GEOFENCE_MARGIN, MIN_GEOFENCE_RADIUS))
                .setExpirationDuration(Math.max(w.expiresAt - System.currentTimeMillis(), 60_000))
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                // Exit alerts may be delayed by up to 60s.
                .setNotificationResponsiveness(60_000)
                .build();

        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(0)
                .addGeofence(fence)
                .build();

        return client.addGeofences(request, geofenceIntent(c))
                .addOnSuccessListener(v -> markRegistered(c, true))
                .addOnFailureListener(e -> markRegistered(c, false));
    }

    public static void clear(Context c) {
        // Removal is not awaited. The prefs, including "registered", are cleared whatever its
        // outcome.
        LocationServices.getGeofencingClient(c).removeGeofences(Collections.singletonList(GEOFENCE_ID));
        prefs(c).edit().clear().apply();
    }
}
