/*
 * Reports to the server that the employee has left the branch, as a WorkManager job run after the
 * geofence exit broadcast. It reads the saved watch from ExitWatch, takes a fresh location or else
 * the one the receiver stored in the input data, and posts them with the ticket to the exit RPC.
 * The reply decides the outcome: an ok clears the watch and posts a notification, "still_inside"
 * keeps it, and any other refusal clears it. Server errors and thrown exceptions go through
 * retryOrGiveUp.
 */
package com.alteria.hr.punch;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Fires 3 minutes after the outside transition, once the network is available.
 *
 * Reports the exit for the Watch's ticket, with the best location at hand.
 * This worker never sees the Supabase session - it calls the RPC with the
 * anon key.
 */
public class ExitReportWorker extends Worker {

    /**
     * The same id names the channel created in notifyPunchedOut and the builder that posts to it,
     * so both must stay equal.
     */
    private static final String CHANNEL = "phone_punch";

    // Server errors and failed calls retry up to this many runs; a 4xx
    // fails at once.
    private static final int MAX_ATTEMPTS = 30;

    /**
     * GeofenceExitReceiver writes the input data under these keys, so renaming one here breaks
     * what the worker reads back.
     */
    static final String LEFT_AT = "leftAt";
    static final String LATITUDE = "latitude";
    static final String LONGITUDE = "longitude";
    static final String ACCURACY = "accuracy";

    public ExitReportWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        ExitWatch.Watch watch = ExitWatch.load(ctx);
        if (watch == null || watch.supabaseUrl == null || watch.anonKey == null) {
            // Timed out, logged out, cleared - there is nothing to report.
            return Result.success();
        }

        // If the receiver left no timestamp, the run time stands in for the exit time.
        long leftAt = getInputData().getLong(LEFT_AT, System.currentTimeMillis());
        Location candidate = freshFix(ctx);
        Double lat = null;
        Double lng = null;
        Float acc = null;

        if (candidate != null) {
            lat = candidate.getLatitude();
            lng = candidate.getLongitude();
            acc = candidate.getAccuracy();
        } else if (getInputData().hasKeyWithValueOfType(LATITUDE, Double.class)) {
            lat = getInputData().getDouble(LATITUDE, 0);
            lng = getInputData().getDouble(LONGITUDE, 0);
            acc = getInputData().getFloat(ACCURACY, 0);
        }

        try {
            // JSONObject.put with a Java null removes the key, so missing coordinates are sent as
            // explicit JSON nulls instead. The float accuracy is widened to double.
            JSONObject body = new JSONObject()
                    .put("_ticket", watch.ticket)
                    .put("_left_at", iso(leftAt))
                    .put("_latitude", lat == null ? JSONObject.NULL : lat)
                    .put("_longitude", lng == null ? JSONObject.NULL : lng)
                    .put("_accuracy_m", acc == null ? JSONObject.NULL : (double) acc);

            Response res = post(watch, body.toString());

            if (res.status >= 500) return retryOrGiveUp();
            // A client error won't change on retry. Fail visibly.
            if (res.status >= 400) return Result.failure();

            // A body that is not valid JSON throws here and lands in the catch, which retries.
            JSONObject out = new JSONObject(res.body);
            if (out.optBoolean("ok", false)) {
                ExitWatch.clear(ctx);
                notifyPunchedOut(ctx, watch.branchName, leftAt);
                return Result.success();
            }

            // Still inside: keep watching. Any other refusal ends the watch.
            if (!"still_inside".equals(out.optString("reason", ""))) {
                ExitWatch.clear(ctx);
            }
            // Returning success ends this job. Because the work has finished, the KEEP policy no
            // longer blocks a later crossing from scheduling a new report against the kept watch.
            return Result.success();
        } catch (Exception e) {
            return retryOrGiveUp();
        }
    }

    private Result retryOrGiveUp() {
        // getRunAttemptCount is 0 on the first run. Runs with counts 0 through 29 retry, and the
        // run with count 30 fails.
        if (getRunAttemptCount() < MAX_ATTEMPTS) return Result.retry();
        return Result.failure();
    }

    /**
     * Asks for a high-accuracy current fix (at most a minute old), waiting up
     * to 40 seconds. Null without location permission or on any failure.
     */
    private static Location freshFix(Context ctx) {
        if (!ExitWatch.hasForegroundLocation(ctx)) return null;
        try {
            // The request's own 30-second duration is shorter than the 40-second await. A timeout
            // from await, or a null location from the provider, leaves the caller with null.
            CancellationTokenSource cts = new CancellationTokenSource();
            CurrentLocationRequest req = new CurrentLocationRequest.Builder()
                    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                    .setDurationMillis(30_000)
                    .setMaxUpdateAgeMillis(60_000)
                    .build();
            return Tasks.await(
                    LocationServices.getFusedLocationProviderClient(ctx)
                            .getCurrentLocation(req, cts.getToken()),
                    40, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    private static Response post(ExitWatch.Watch watch, String body) throws Exception {
        String base = watch.supabaseUrl.replaceAll("/+$", "");
        HttpURLConnection conn = (HttpURLConnection)
                new URL(base + "/rest/v1/rpc/mobile_punch_exit").openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20_000);
            conn.setReadTimeout(20_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("apikey", watch.anonKey);
            // The anon key goes both in the apikey header and as the bearer token, since no user
            // session is available here.
            conn.setRequestProperty("Authorization", "Bearer " + watch.anonKey);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // For error statuses getInputStream throws, so the error stream is read instead. It
            // can be null, which read turns into an empty body.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new Response(status, read(in));
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        // The Java 9 resource form closes the caller's stream together with the buffer.
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
            return out.toString("UTF-8");
        }
    }

    private static String iso(long millis) {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe. For example, 0 formats as "1970-01-01T00:00:00.000Z".
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /**
     * Tells the employee the shift was ended, if notifications are allowed.
     */
    private static void notifyPunchedOut(Context ctx, String branchName, long leftAt) {
        // Only Android 13 and later need a runtime grant to post. On those versions the method
        // returns silently when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Punching", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("When you are punched out after leaving your branch");
            // Creating a channel that already exists does not duplicate it, so calling this on
            // every punch-out is harmless.
            ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }

        // The launch intent may be null. The notification is then shown with no tap action.
        Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        PendingIntent tap = open == null ? null : PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification shows the local short time in the device's locale, while the server
        // gets UTC.
        String time = DateFormat.getTimeInstance(DateFormat.SHORT)
                .format(new Date(leftAt));
        String where = (branchName == null || branchName.isEmpty()) ? "the branch" : branchName;

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Punched out at " + time)
                .setContentText("You left " + where + ".")
                .setAutoCancel(true);
        if (tap != null) b.setContentIntent(tap);

        try {
            // The fixed id 2001 makes each new punch-out notification replace the previous one. A
            // SecurityException, for instance when permission is revoked after the check, is
            // dropped.
            NotificationManagerCompat.from(ctx).notify(2001, b.build());
        } catch (SecurityException ignored) {}
    }

    /**
     * Pairs the HTTP status with the body text. The body is empty when the server sent no stream.
     */
    private static final class Response {
        final int status;
        final String body;
        Response(int status, String body) { this.status = status; this.body = body; }
    }
}
