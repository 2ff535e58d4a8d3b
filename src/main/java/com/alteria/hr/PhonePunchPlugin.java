package com.alteria.hr;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.alteria.hr.punch.ExitWatch;

import java.util.UUID;

/**
 * Native side of the staff punch: a stable device ID, the phone's current
 * location, a biometric owner check, the exit watch and Play Integrity tokens.
 */
@CapacitorPlugin(
	name = "PhonePunch",
	permissions = {
		@Permission(
			alias = "location",
			strings = {
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
			}
		),
		@Permission(
			alias = "notifications",
			strings = { Manifest.permission.POST_NOTIFICATIONS }
		),
	}
)
public class PhonePunchPlugin extends Plugin {

	/** The only backend host the exit watch may be pointed at. */
	private static final String EXIT_WATCH_HOST = "punch-backend.example";

	/** Cached Play Integrity token provider and the project it was prepared for. */
	private StandardIntegrityManager.StandardIntegrityTokenProvider integrityProvider;
	private long integrityProject;

	/**
	 * The phone's stable ID.
	 *
	 * A well-formed ANDROID_ID is used unless it is the known broken value
	 * 9774d56d682e549c; otherwise an ID is minted once and kept.
	 */
	@PluginMethod
	public void deviceId(PluginCall call) {
		Context ctx = getContext();

		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		String id;
		if (
			androidId != null &&
			androidId.matches("[0-9a-fA-F]{8,}") &&
			!"9774d56d682e549c".equals(androidId)
		) {
			// The "and-" and "app-" prefixes keep the two ID sources apart, and lowercasing gives
			// one form per ID, so "ABCDEF12" becomes "and-abcdef12".
			id = "and-" + androidId.toLowerCase();
		} else {
			SharedPreferences prefs = ctx.getSharedPreferences("phone_punch", Context.MODE_PRIVATE);
			// The minted ID lives in private preferences, so it lasts across restarts but not a
			// clear of app data.
			id = prefs.getString("deviceId", null);
			if (id == null) {
				id = "app-" + UUID.randomUUID();
				prefs.edit().putString("deviceId", id).apply();
			}
		}

		// trim drops the joining space when either part is empty, so "" and "Pixel" give "Pixel".
		String name = (Build.MANUFACTURER + " " + Build.MODEL).trim();
		JSObject out = new JSObject();
		out.put("id", id);
		out.put("name", name);
		call.resolve(out);
	}

	/**
	 * Where the phone is right now, as a single fresh fix.
	 *
	 * The no-fix case is reported as an error rather than as some sentinel coordinate.
	 */
	@PluginMethod
	public void currentLocation(PluginCall call) {
		if (getPermissionState("location") != PermissionState.GRANTED) {
			call.reject("Location is not allowed.", "NO_PERMISSION");
			return;
		}

		// Max age 0 refuses a cached fix. If no fix comes within 20 s, the result is null and is
		// rejected below as NO_FIX.
		CurrentLocationRequest req = new CurrentLocationRequest.Builder()
			.setPriority(Priority.PRIORITY_HIGH_ACCURACY)
			.setDurationMillis(20000)
			.setMaxUpdateAgeMillis(0)
			.build();

		LocationServices.getFusedLocationProviderClient(getContext())
			.getCurrentLocation(req, new CancellationTokenSource().getToken())
			.addOnSuccessListener(loc -> {
				if (loc == null) {
					call.reject("No location yet.", "NO_FIX");
					return;
				}
				JSObject out = new JSObject();
				out.put("latitude", loc.getLatitude());
				out.put("longitude", loc.getLongitude());
				// A fix with no accuracy is reported as 9999 rather than left out, so any accuracy
				// limit on the JS side treats it as too coarse.
				out.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : 9999d);
				// Mocked fixes are not rejected here. The flag is passed on for the caller to
				// judge.
				out.put("mock", isMock(loc));
				call.resolve(out);
			})
			.addOnFailureListener(e -> call.reject("No location yet.", "NO_FIX"));
	}

	/** Mock-location flag moved API versions; this reads whichever is present. */
	private static boolean isMock(Location loc) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return loc.isMock();
		return loc.isFromMockProvider();
	}

	/**
	 * The owner lock: a face or fingerprint enrolled on this phone (BIOMETRIC_WEAK).
	 *
	 * DEVICE_CREDENTIAL is not allowed, so a PIN, pattern or password cannot stand
	 * in for the biometric.
	 */
	@PluginMethod
	public void verifyIdentity(PluginCall call) {
		BiometricManager mgr = BiometricManager.from(getContext());
		if (
			mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) !=
			BiometricManager.BIOMETRIC_SUCCESS
		) {
			call.reject("Set up face unlock or fingerprint on this phone.", "NO_BIOMETRIC");
			return;
		}

		String title = call.getString("title", "Confirm it is you");

		// The prompt must be raised on the UI thread; the call stays open until the result lands.
		getActivity().runOnUiThread(() -> {
			BiometricPrompt prompt = new BiometricPrompt(
				getActivity(),
				ContextCompat.getMainExecutor(getContext()),
				new BiometricPrompt.AuthenticationCallback() {
					// Only success and error settle the call. A face or finger that does not match
					// leaves the prompt open for another try.
					@Override
					public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
						JSObject out = new JSObject();
						out.put("verified", true);
						call.resolve(out);
					}

					@Override
					public void onAuthenticationError(int code, CharSequence err) {
						boolean cancelled =
							code == BiometricPrompt.ERROR_USER_CANCELED ||
							code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
							code == BiometricPrompt.ERROR_CANCELED;
						call.reject(err.toString(), cancelled ? "CANCELLED" : "FAILED");
					}
				}
			);

			// The builder refuses a prompt with no negative button text unless DEVICE_CREDENTIAL
			// is allowed.
			BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
				.setTitle(title)
				.setSubtitle("Use your face or fingerprint")
				.setNegativeButtonText("Cancel")
				.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
				.build();

			prompt.authenticate(info);
		});
	}

	// ---- exit watch ----------------------------------------------------------

	/**
	 * Saves the exit watch settings for a branch and registers the watch.
	 *
	 * Resolves to the resulting watch status rather than to "saved".
	 */
	@PluginMethod
	public void startExitWatch(PluginCall call) {
		String ticket = call.getString("ticket");
		String url = call.getString("supabaseUrl");
		String key = call.getString("anonKey");
		Double lat = call.getDouble("latitude");
		Double lng = call.getDouble("longitude");
		// Radius defaults to 100 when absent and is narrowed to float for storage.
		Double radius = call.getDouble("radius", 100d);

		// Everything must be present and the URL must be our own HTTPS backend,
		// or nothing gets written down to be read later.
		if (
			ticket == null ||
			url == null ||
			key == null ||
			lat == null ||
			lng == null ||
			!url.startsWith("https://") ||
			!EXIT_WATCH_HOST.equals(Uri.parse(url).getHost())
		) {
			call.reject("Missing branch or key.", "BAD_INPUT");
			return;
		}

		Context ctx = getContext();
		// An absent branchName is stored as "".
		ExitWatch.save(
			ctx,
			ticket,
			url,
			key,
			lat,
			lng,
			radius.floatValue(),
			call.getString("branchName", "")
		);

		// This resolves whether or not registration succeeded, so the caller learns the outcome
		// only from "watching".
		ExitWatch.register(ctx).addOnCompleteListener(t -> call.resolve(status(ctx)));
	}

	@PluginMethod
	public void stopExitWatch(PluginCall call) {
		ExitWatch.clear(getContext());
		call.resolve(status(getContext()));
	}

	/** Whether the app was built with a google_app_id string resource for push messages. */
	@PluginMethod
	public void pushReady(PluginCall call) {
		Context ctx = getContext();
		// getIdentifier returns 0 when no such resource exists.
		int id = ctx
			.getResources()
			.getIdentifier("google_app_id", "string", ctx.getPackageName());

		JSObject out = new JSObject();
		out.put("ready", id != 0);
		call.resolve(out);
	}

	@PluginMethod
	public void status(PluginCall call) {
		call.resolve(status(getContext()));
	}

	// Start, stop and status all answer in this same shape.
	private static JSObject status(Context ctx) {
		JSObject out = new JSObject();
		out.put("watching", ExitWatch.isRegistered(ctx));
		out.put("backgroundLocation", ExitWatch.hasBackgroundLocation(ctx));
		return out;
	}

	// ---- Play Integrity ------------------------------------------------------

	/** The cloud project number the token is minted against. */
	private static Long projectNumber(PluginCall call) {
		String raw = call.getString("cloudProjectNumber");
		// Twenty digits can exceed a long. "99999999999999999999" passes the pattern, fails
		// parseLong and yields null.
		if (raw == null || !raw.matches("[0-9]{6,20}")) return null;
		try {
			return Long.parseLong(raw);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Synchronized read in case prepare and token race one another.
	 *	First run pays the cold start; later requests reuse the cached provider. */
	private Task<StandardIntegrityManager.StandardIntegrityTokenProvider> preparedProvider(
		long cloudProjectNumber
	) {
		synchronized (this) {
			StandardIntegrityManager.StandardIntegrityTokenProvider cached = integrityProvider;
			// The cache is used only for the same project. Another project number prepares anew
			// and replaces it.
			if (cached != null && integrityProject == cloudProjectNumber) {
				return Tasks.forResult(cached);
			}
		}
		// The prepare runs outside the lock, so overlapping calls may each prepare, and the last
		// to succeed stays cached.
		return IntegrityManagerFactory.createStandard(getContext().getApplicationContext())
			.prepareIntegrityToken(
				StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
					.setCloudProjectNumber(cloudProjectNumber)
					.build()
			)
			.addOnSuccessListener(provider -> {
				synchronized (this) {
					integrityProvider = provider;
					integrityProject = cloudProjectNumber;
				}
			});
	}

	/** Drops the cached provider so the next request prepares a new one. */
	private synchronized void forgetIntegrityProvider() {
		// integrityProject is left as is, because preparedProvider ignores it once the provider is
		// null.
		integrityProvider = null;
	}

	private static void rejectIntegrity(PluginCall call, Exception e) {
		JSObject details = new JSObject();
		// Failures that are not ApiException report status 0.
		details.put("status", e instanceof ApiException ? ((ApiException) e).getStatusCode() : 0);
		call.reject("Play Integrity did not answer.", "FAILED", e, details);
	}

	/** Start this when the punch screen opens so the first punch has no cold wait. */
	@PluginMethod
	public void prepareIntegrity(PluginCall call) {
		Long project = projectNumber(call);
		if (project == null) {
			call.reject("Missing project number.", "BAD_INPUT");
			return;
		}
		preparedProvider(project)
			.addOnSuccessListener(provider -> call.resolve())
			.addOnFailureListener(e -> rejectIntegrity(call, e));
	}

	/** One verdict per punch.
	 *
	 *	A failed token request drops the cached provider, re-prepares once and tries
	 *	again before giving up. */
	@PluginMethod
	public void integrityToken(PluginCall call) {
		String requestHash = call.getString("requestHash");
		Long project = projectNumber(call);
		// The hash must be 1 to 500 characters, and bad input is rejected before any Play call.
		if (
			requestHash == null ||
			requestHash.isEmpty() ||
			requestHash.length() > 500 ||
			project == null
		) {
			call.reject("Missing challenge or project number.", "BAD_INPUT");
			return;
		}
		requestIntegrityToken(call, project, requestHash, true);
	}

	private void requestIntegrityToken(
		PluginCall call,
		long project,
		String requestHash,
		boolean retry
	) {
		preparedProvider(project)
			.addOnSuccessListener(provider ->
				provider
					.request(
						StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
							.setRequestHash(requestHash)
							.build()
					)
					.addOnSuccessListener(token -> {
						JSObject out = new JSObject();
						out.put("token", token.token());
						call.resolve(out);
					})
					.addOnFailureListener(e -> {
						// The cache is dropped first so the retry prepares a fresh provider.
						// retry=false caps the request at two attempts.
						forgetIntegrityProvider();
						if (retry) {
							requestIntegrityToken(call, project, requestHash, false);
						} else {
							rejectIntegrity(call, e);
						}
					})
			)
			.addOnFailureListener(e -> rejectIntegrity(call, e));
	}

	@PluginMethod
	public void openAppSettings(PluginCall call) {
		Intent intent = new Intent(
			Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.fromParts("package", getContext().getPackageName(), null)
		);
		// NEW_TASK is set because the intent is started from a Context, not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		call.resolve();
	}
}
