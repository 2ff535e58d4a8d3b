/*
 * Drives the exit watch end to end under Robolectric. Each test opens MainActivity through Page
 * and starts a watch with PhonePunch calls. It then moves the simulated device with
 * LocationManager fixes and inspects the one unique work item, phone-punch-exit, that an exit
 * schedules. report() lets WorkManager's test driver run that work on workerThread against a
 * PunchBackend. The tests then check what the backend received, whether ExitWatch still holds a
 * stored watch and which notification was posted. start() builds a fresh WorkManager, backend and
 * page before every test, and stop() clears the stored watch and closes the backend afterwards.
 */
package com.alteria.hr;

import static com.alteria.hr.Page.data;
import static com.alteria.hr.Page.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.alteria.hr.punch.ExitWatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import punchbackend.PunchBackend;

/** Location, the exit watch, the geofence exit and the exit report, from the page and the device. */
@RunWith(RobolectricTestRunner.class)
public class ExitWatchTest {
    /**
     * The branch centre that every watch and ticket uses; fix() places the device relative to it.
     */
    private static final double LAT = 47.0;
    private static final double LNG = 8.0;
    private static final String KEY = "anon-key";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single thread, so a task submitted after the worker's run can only start once that run has
     * returned; report() relies on this.
     */
    private final ExecutorService workerThread = Executors.newSingleThreadExecutor();
    private PunchBackend backend;
    private Page page;

    @Before
    public void start() throws Exception {
        // WorkManager is set up before Page.open(), so the test instance is already in place when
        // the app first asks for it.
        newWorkManager();
        backend = new PunchBackend(KEY, "target/punch-backend.p12", "changeit".toCharArray());
        page = Page.open();
    }

    @After
    public void stop() {
        ExitWatch.clear(app);
        backend.close();
    }

    /** The worker runs on a thread of its own, as on the device, so that it can wait for a fix. */
    private void newWorkManager() {
        // PRESERVE_EXECUTORS keeps workerThread as the worker executor instead of the helper's
        // synchronous one, so a worker that waits for a fix does not block the test thread. A new
        // call replaces the instance with an empty one.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder()
                .setExecutor(workerThread)
                .setTaskExecutor(new SynchronousExecutor())
                .build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    /** A fix that many meters north of the branch, taken now. */
    private static Location fix(double metersNorth) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // About 111,200 meters make one degree of latitude, so 270 meters north gives LAT +
        // 0.0024281; the longitude stays, so the distance from the centre is just that many
        // meters.
        fix.setLatitude(LAT + metersNorth / 111_200);
        fix.setLongitude(LNG);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // Both clocks are set to now, so code that measures the fix's age against elapsed realtime
        // sees it as fresh.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    private void moveTo(double metersNorth) {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(metersNorth));
        // Location listeners are called on the main looper, which is idled so the fix is delivered
        // before moveTo returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private JSONObject startWatch(String ticket, String url, String key) throws Exception {
        // Only the ticket, URL and key vary between callers; the centre, the radius of 200 and the
        // branch name are fixed.
        JSONObject options = new JSONObject().put("ticket", ticket).put("supabaseUrl", url).put("anonKey", key)
                .put("latitude", LAT).put("longitude", LNG).put("radius", 200).put("branchName", "Main Street");
        return page.call("startExitWatch", options);
    }

    private List<WorkInfo> exitWork() {
        try {
            // get() blocks until WorkManager answers; the list is empty when no exit was
            // scheduled.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("phone-punch-exit").get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Watches the branch with that ticket and key from its centre. */
    private void watchFromInside(String ticket, String key) throws Exception {
        grantLocation();
        // The device stands at the centre first, so the fence starts with it inside and a later
        // move out can count as an exit.
        moveTo(0);
        assertTrue(data(startWatch(ticket, backend.url(), key)).getBoolean("watching"));
    }

    /** Watches the branch with that ticket and key, then leaves it: the report that this scheduled. */
    private WorkInfo leave(String ticket, String key) throws Exception {
        watchFromInside(ticket, key);
        // 270 meters north lies outside the fence, so this move alone must schedule exactly one
        // report.
        moveTo(270);
        assertEquals(1, exitWork().size());
        return exitWork().get(0);
    }

    /** Lets WorkManager run the report once; its state after that run. */
    private WorkInfo report(WorkInfo work) throws Exception {
        // The test driver clears the initial delay and the network constraint, which would
        // otherwise hold the work back.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.getId());
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
        // The attempt count must also exceed the one passed in, so a retried work that is already
        // ENQUEUED again is not taken for the earlier run. until() gives up after 5 s without
        // failing, so a run that never ends shows up in the callers' asserts.
        Page.until(() -> exitWork().get(0).getState() != WorkInfo.State.RUNNING
                && exitWork().get(0).getRunAttemptCount() > work.getRunAttemptCount());
        // the run ends on the worker's thread, which hands a retry's new schedule to the main thread
        workerThread.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        return exitWork().get(0);
    }

    @Test
    public void currentLocationAnswersOneFreshFix() throws Exception {
        assertEquals("NO_PERMISSION", errorCode(page.call("currentLocation", null)));

        grantLocation();
        LocationManager manager = app.getSystemService(LocationManager.class);
        String call = page.post("currentLocation", null);
        // Waits until the plugin is listening for updates, so the simulated fix reaches it as a
        // new one.
        Page.until(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());
        Location fix = fix(0);
        fix.setAccuracy(12);
        fix.setMock(true);
        shadowOf(manager).simulateLocation(fix);
        JSONObject where = data(page.answer(call));
        assertEquals(LAT, where.getDouble("latitude"), 1e-9);
        assertEquals(LNG, where.getDouble("longitude"), 1e-9);
        assertEquals(12, where.getDouble("accuracy"), 1e-6);
        assertTrue(where.getBoolean("mock"));

        // the fix above is now cached, and only a newer one is taken
        assertEquals("NO_FIX", errorCode(page.call("currentLocation", null)));
    }

    @Test
    public void startExitWatchTakesOnlyFullInputForTheBackend() throws Exception {
        grantLocation();
        // All three URLs are refused, the missing one included; each pass names its URL in the
        // failure message.
        for (String url : new String[] {null, "http://punch-backend.example", "https://punch-backend.example.org"}) {
            JSONObject answer = startWatch("t", url, KEY);
            assertEquals(url, "BAD_INPUT", errorCode(answer));
        }
        assertEquals("BAD_INPUT", errorCode(startWatch("t", backend.url(), null)));
        // A refused call stores no watch.
        assertNull(ExitWatch.load(app));

        assertTrue(data(startWatch("t", backend.url(), KEY)).getBoolean("watching"));
        assertEquals("Main Street", ExitWatch.load(app).branchName);
    }

    @Test
    public void leavingTheFenceSchedulesOneReport() throws Exception {
        watchFromInside("t", KEY);
        moveTo(230); // inside the fence: max(200 + 50, 150) meters
        // 230 m lies within that fence, so nothing is scheduled yet.
        assertTrue(exitWork().isEmpty());
        moveTo(270);
        assertEquals(1, exitWork().size());
        WorkSpec spec = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(exitWork().get(0).getId().toString());
        // The report waits 180,000 ms, three minutes, and needs a network.
        assertEquals(3 * 60_000, spec.initialDelay);
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());
        // The work input carries the triggering point 270 m north and a positive leftAt.
        assertEquals(LAT + 270.0 / 111_200, spec.input.getDouble("latitude", 0), 1e-9);
        assertTrue(spec.input.getLong("leftAt", 0) > 0);

        // Returning inside and leaving again still leaves a single work under the unique name.
        moveTo(0);
        moveTo(270);
        assertEquals(1, exitWork().size());
    }

    @Test
    public void stopExitWatchRemovesTheFence() throws Exception {
        watchFromInside("t", KEY);
        assertFalse(data(page.call("stopExitWatch", null)).getBoolean("watching"));
        assertNull(ExitWatch.load(app));
        // Leaving after the stop schedules nothing, so the fence no longer fires.
        moveTo(270);
        assertTrue(exitWork().isEmpty());
    }

    @Test
    public void anAcceptedExitEndsTheWatchWithTheWorkersFreshFix() throws Exception {
        // Notification permission lets the success notification be posted and checked below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String ticket = backend.issueTicket(LAT, LNG, 200);
        WorkInfo work = leave(ticket, KEY);
        // Moving on to 300 m before the run makes the worker's own fix differ from the 270 m
        // triggering point, so the sent latitude shows which one was used.
        moveTo(300);
        assertEquals(WorkInfo.State.SUCCEEDED, report(work).getState());
        assertEquals(LAT + 300.0 / 111_200, backend.lastReport().getDouble("_latitude"), 1e-9);
        assertFalse(backend.isOpen(ticket));
        assertNull(ExitWatch.load(app));
        // The report's notification is read back by the id 2001.
        android.app.Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2001);
        assertTrue(shadowOf(shown).getContentTitle().toString().startsWith("Punched out at "));
        assertEquals("You left Main Street.", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void withoutAFreshFixTheTriggeringPointIsSent() throws Exception {
        String ticket = backend.issueTicket(LAT, LNG, 200);
        WorkInfo work = leave(ticket, KEY);
        // With location denied the worker cannot take a fix of its own, and with notifications
        // denied it posts none.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(WorkInfo.State.SUCCEEDED, report(work).getState());
        // The sent latitude is the 270 m triggering point from the work input.
        assertEquals(LAT + 270.0 / 111_200, backend.lastReport().getDouble("_latitude"), 1e-9);
        assertNull(ExitWatch.load(app));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2001));
    }

    @Test
    public void stillInsideKeepsTheWatchAndOtherRefusalsEndIt() throws Exception {
        String ticket = backend.issueTicket(LAT, LNG, 200);
        WorkInfo work = leave(ticket, KEY);
        moveTo(10);
        assertEquals(WorkInfo.State.SUCCEEDED, report(work).getState());
        // The work still succeeds, but the ticket stays open and the watch is kept.
        assertTrue(backend.isOpen(ticket));
        assertNotNull(ExitWatch.load(app));

        ExitWatch.clear(app);
        // A fresh WorkManager, so exitWork() sees only the second report.
        newWorkManager();
        // A ticket that the backend never issued is refused, and that refusal ends the watch.
        work = leave("never-issued", KEY);
        assertEquals(WorkInfo.State.SUCCEEDED, report(work).getState());
        assertNull(ExitWatch.load(app));
    }

    @Test
    public void serverErrorsRetryAndClientErrorsFail() throws Exception {
        // With a wrong key the work ends FAILED rather than being rescheduled.
        assertEquals(WorkInfo.State.FAILED, report(leave("t", "wrong-key")).getState());

        ExitWatch.clear(app);
        newWorkManager();
        WorkInfo work = leave(backend.issueTicket(LAT, LNG, 200), KEY);
        // With the backend down the report is rescheduled; closing the backend outright also gives
        // a retry, for two runs in all.
        backend.setDown(true);
        work = report(work);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        backend.close();
        work = report(work);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(2, work.getRunAttemptCount());
    }
}
