/*
 * Plays the web page's side of Capacitor's bridge for the tests and for Start. open() launches
 * MainActivity, and post() sends a JSON message to the androidBridge JavaScript interface under a
 * new callback id. answer() runs the main looper until the WebView's last evaluated script is a
 * fromNative answer carrying that id. call() combines the two and refuses unknown methods itself.
 * data() and errorCode() unwrap answers with asserts, and until() idles the main looper while a
 * test waits.
 */
package com.alteria.hr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethodHandle;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The page's part, as Capacitor's bridge script does it: posts PhonePunch calls through the
 * androidBridge interface and reads the answers that the bridge evaluates in the WebView.
 * The start and the tests both drive the app through it.
 */
final class Page {
    /**
     * Capacitor answers by evaluating this call with the answer's JSON as its only argument.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final MainActivity activity;
    private final WebView webView;
    private final MessageHandler bridge;
    private final PluginHandle plugin;
    /**
     * Counts up from 0, so the first call gets callback id 1 and each later call of this Page a
     * new one.
     */
    private int lastCallbackId;

    private Page(MainActivity activity) {
        this.activity = activity;
        webView = activity.getBridge().getWebView();
        // The object that the app registered on its WebView under the name androidBridge; posted
        // messages go to it.
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        plugin = activity.getBridge().getPlugin("PhonePunch");
    }

    /** Starts MainActivity on a device whose WebView package is Chrome's. */
    static Page open() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        // Set before the activity is built, so the WebView package is already in place when
        // MainActivity sets up its bridge.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Posts a call as the page's bridge script does and answers its callback id. */
    String post(String method, JSONObject options) throws JSONException {
        String callbackId = String.valueOf(++lastCallbackId);
        bridge.postMessage(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", plugin.getId())
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options)
                .toString());
        return callbackId;
    }

    /**
     * The answer to a posted call ({success, data} or {success, error}), running the main looper and
     * the device's clock (100 ms a step) meanwhile; null when none comes within a minute of it.
     */
    JSONObject answer(String callbackId) throws Exception {
        for (int step = 0; step < 600; step++) {
            Thread.sleep(5);
            // Each step sleeps 5 ms of real time for background threads, then moves the device
            // clock 100 ms, so 600 steps cover one minute of device time in a few seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(FROM_NATIVE)) {
                // The JSON lies between the prefix and the closing parenthesis; an answer to
                // another callback id is passed over.
                JSONObject answer = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                if (callbackId.equals(answer.optString("callbackId"))) return answer;
            }
        }
        return null;
    }

    /** A whole call; a method that the plugin lacks is refused before posting, as the bridge script does. */
    JSONObject call(String method, JSONObject options) throws Exception {
        for (PluginMethodHandle handle : plugin.getMethods()) {
            // Only a method that the plugin registered is posted; otherwise no message reaches the
            // bridge.
            if (handle.getName().equals(method)) return answer(post(method, options));
        }
        JSONObject error = new JSONObject()
                .put("message", "\"" + plugin.getId() + "." + method + "()\" is not implemented on android")
                .put("code", "UNIMPLEMENTED");
        return new JSONObject().put("success", false).put("error", error);
    }

    /** The data of an answer that must be a success. */
    static JSONObject data(JSONObject answer) throws JSONException {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // optJSONObject gives null when a successful answer has no data object.
        return answer.optJSONObject("data");
    }

    /** The error code of an answer that must be a failure. */
    static String errorCode(JSONObject answer) throws JSONException {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    /** Runs the main looper, without moving the device's clock, until the condition holds (5 s at most). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // idle() runs only tasks that are due now, so delayed tasks stay pending. 1000 steps of 5
        // ms allow about 5 s, and the loop ends without failing if the condition still does not
        // hold.
        for (int step = 0; step < 1000 && !condition.getAsBoolean(); step++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
