package com.alteria.hr.punch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.concurrent.TimeUnit;

/**
 * Fired by the os. Schedules and RETURNS - does nothing else.
 *
 * Getting a fix and calling the server belong on a network-constrained
 * worker, not in the receiver.
 *
 * Unique work under KEEP means one report per seal: a second crossing finds
 * the first report still scheduled and does nothing.
 */
public class GeofenceExitReceiver extends BroadcastReceiver {

    static final String WORK_NAME = "phone-punch-exit";

    /**
     * How long after the exit the report is sent, in minutes.
     */
    static final long CONFIRM_DELAY_MINUTES = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Null or error events are dropped without scheduling.
        if (event == null || event.hasError()) return;
        if (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_EXIT) return;

        // The OS can still hold the fence after the watch has lapsed or been cleared.
        if (ExitWatch.load(context) == null) return;

        // The exit time is taken on receipt, so the delay and any retries don't shift it.
        Data.Builder input = new Data.Builder().putLong(ExitReportWorker.LEFT_AT, System.currentTimeMillis());
        Location where = event.getTriggeringLocation();
        // The triggering location may be absent. The worker then sends nulls unless it gets its
        // own fix.
        if (where != null) {
            input.putDouble(ExitReportWorker.LATITUDE, where.getLatitude())
                    .putDouble(ExitReportWorker.LONGITUDE, where.getLongitude())
                    .putFloat(ExitReportWorker.ACCURACY, where.getAccuracy());
        }

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(ExitReportWorker.class)
                .setInitialDelay(CONFIRM_DELAY_MINUTES, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                // Exponential backoff starting from a minute.
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .setInputData(input.build())
                .build();

        // KEEP ignores this request only while earlier work is pending or running. Once that work
        // has finished, a new crossing enqueues again.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, work);
    }
}
