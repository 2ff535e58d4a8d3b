/*
 * Checks each PhonePunch method as the page calls it. Every test opens MainActivity through Page
 * and prepares the device through Robolectric shadows for settings, permissions and the biometric
 * prompt, or through StandardIntegrityManager's failure switch. It then asserts on the success
 * data or error code that comes back. Calls that wait on the user are posted with page.post, the
 * user's side is played once Page.until sees the request, and page.answer collects the result.
 */
package com.alteria.hr;

import static com.alteria.hr.Page.data;
import static com.alteria.hr.Page.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;

import androidx.biometric.BiometricPrompt;

import com.google.android.play.core.integrity.StandardIntegrityManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The page's calls to PhonePunch, each through Capacitor's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PhonePunchPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;

    @Before
    public void start() {
        // failNextRequests is static, so it is reset to no failures before each test, and one
        // test's failures do not carry into the next.
        StandardIntegrityManager.failNextRequests(0, 0);
        page = Page.open();
    }

    private static JSONObject options(Object... pairs) throws Exception {
        JSONObject options = new JSONObject();
        // Arguments alternate key and value, so an odd count ends in
        // ArrayIndexOutOfBoundsException and a key that is not a String in ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    @Test
    public void startsAndAnswersStatus() throws Exception {
        JSONObject status = data(page.call("status", null));
        assertFalse(status.getBoolean("watching"));
        assertFalse(status.getBoolean("backgroundLocation"));
        assertEquals("UNIMPLEMENTED", errorCode(page.call("noSuchMethod", null)));
    }

    @Test
    public void deviceIdUsesAWellFormedAndroidIdElseKeepsAMintedOne() throws Exception {
        // With no usable ANDROID_ID the plugin mints an id starting with app-, and the second call
        // shows that it is kept.
        String minted = data(page.call("deviceId", null)).getString("id");
        assertTrue(minted, minted.startsWith("app-"));
        assertEquals(minted, data(page.call("deviceId", null)).getString("id"));

        // This ANDROID_ID value is not taken, so the minted id stays.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals(minted, data(page.call("deviceId", null)).getString("id"));

        // A well-formed value is used lowercased behind and-, so ABCDEF1234567890 becomes
        // and-abcdef1234567890.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ABCDEF1234567890");
        JSONObject device = data(page.call("deviceId", null));
        assertEquals("and-abcdef1234567890", device.getString("id"));
        assertEquals("robolectric robolectric", device.getString("name"));
    }

    @Test
    public void verifyIdentityAnswersThePrompt() throws Exception {
        String call = page.post("verifyIdentity", null);
        // The prompt appears asynchronously, so the test waits for it before answering.
        Page.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(data(page.answer(call)).getBoolean("verified"));

        call = page.post("verifyIdentity", null);
        Page.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A user cancel maps to CANCELLED, while another error, such as lockout below, maps to
        // FAILED.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled");
        assertEquals("CANCELLED", errorCode(page.answer(call)));

        call = page.post("verifyIdentity", null);
        Page.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many tries");
        assertEquals("FAILED", errorCode(page.answer(call)));
    }

    @Test
    public void verifyIdentityNeedsABiometric() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // setCanAuthenticate(false) makes the manager report no usable biometric.
        assertEquals("NO_BIOMETRIC", errorCode(page.call("verifyIdentity", null)));
    }

    @Test
    public void pushReadyWithoutGoogleAppId() throws Exception {
        assertFalse(data(page.call("pushReady", null)).getBoolean("ready"));
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() throws Exception {
        // Only success is asserted of the answer; the started intent shows what was opened.
        data(page.call("openAppSettings", null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data URI is package: followed by the app's package name.
        assertEquals("package:com.alteria.hr", started.getDataString());
    }

    @Test
    public void permissionsAreCheckedAndRequestedByAlias() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject states = data(page.call("checkPermissions", null));
        // Location was granted above and notifications were not, and a permission that is not
        // granted is answered as prompt.
        assertEquals("granted", states.getString("location"));
        assertEquals("prompt", states.getString("notifications"));

        // Permissions are named by alias, here notifications, not by their Android names.
        String call = page.post("requestPermissions", options("permissions", new JSONArray().put("notifications")));
        ShadowActivity activity = shadowOf(page.activity);
        Page.until(() -> activity.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // The shadow is granted before the result is delivered, so a check made while handling it
        // sees the permission held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The result is delivered by hand, as no system dialog answers under Robolectric.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", data(page.answer(call)).getString("notifications"));
    }

    @Test
    public void prepareIntegrityChecksTheProjectNumber() throws Exception {
        // Five digits, a letter among digits and twenty digits are all refused.
        for (String bad : new String[] {"12345", "12a456", "99999999999999999999"}) {
            assertEquals(bad, "BAD_INPUT", errorCode(page.call("prepareIntegrity", options("cloudProjectNumber", bad))));
        }
        assertEquals("BAD_INPUT", errorCode(page.call("prepareIntegrity", null)));
        // Twelve digits are accepted; only success is asserted.
        data(page.call("prepareIntegrity", options("cloudProjectNumber", "123456789012")));
    }

    @Test
    public void integrityTokenCarriesTheHashAndRetriesOnce() throws Exception {
        String project = "123456789012";
        // An empty hash and one of 501 characters are both refused.
        assertEquals("BAD_INPUT", errorCode(page.call("integrityToken", options("cloudProjectNumber", project, "requestHash", ""))));
        assertEquals("BAD_INPUT", errorCode(page.call("integrityToken",
                options("cloudProjectNumber", project, "requestHash", "h".repeat(501)))));

        JSONObject token = data(page.call("integrityToken", options("cloudProjectNumber", project, "requestHash", "punch-1")));
        // The token is URL-safe Base64 of a JSON verdict, from which the test reads back what the
        // request carried.
        JSONObject verdict = new JSONObject(new String(Base64.getUrlDecoder().decode(token.getString("token")), StandardCharsets.UTF_8));
        assertEquals("punch-1", verdict.getString("requestHash"));
        assertEquals(123456789012L, verdict.getLong("cloudProjectNumber"));
        assertEquals("com.alteria.hr", verdict.getString("packageName"));

        // One failed request is absorbed: the call tries again and returns a token.
        StandardIntegrityManager.failNextRequests(1, -12);
        assertNotEquals(null, data(page.call("integrityToken", options("cloudProjectNumber", project, "requestHash", "punch-2"))).getString("token"));

        // Two failures in a row end the call, and the failure status -12 is passed in the error's
        // data.
        StandardIntegrityManager.failNextRequests(2, -12);
        JSONObject failed = page.call("integrityToken", options("cloudProjectNumber", project, "requestHash", "punch-3"));
        assertEquals("FAILED", errorCode(failed));
        assertEquals(-12, failed.getJSONObject("error").getJSONObject("data").getInt("status"));
    }
}
