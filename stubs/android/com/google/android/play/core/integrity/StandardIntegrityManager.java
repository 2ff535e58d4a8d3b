/*
 * Stand-in for Play Integrity's standard API: a provider prepared for a cloud project answers tokens
 * that carry the request hash, the project and the package name, with every verdict UNEVALUATED, as no
 * Play Store stands behind them.
 */
package com.google.android.play.core.integrity;

import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class StandardIntegrityManager {
    private static int failuresLeft;
    private static int failureStatus;

    private final String packageName;

    StandardIntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    /** For tests only: the next {@code count} token requests fail with an ApiException of that status. */
    public static synchronized void failNextRequests(int count, int statusCode) {
        failuresLeft = count;
        failureStatus = statusCode;
    }

    private static synchronized ApiException nextFailure() {
        if (failuresLeft == 0) return null;
        failuresLeft--;
        return new ApiException(new Status(failureStatus));
    }

    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
        // Always succeeds at once here and never consults failNextRequests, unlike Play Integrity,
        // where preparing can fail, for example without the Play Store.
        return Tasks.forResult(new StandardIntegrityTokenProvider(packageName, request.cloudProjectNumber));
    }

    public static final class PrepareIntegrityTokenRequest {
        final long cloudProjectNumber;

        private PrepareIntegrityTokenRequest(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private long cloudProjectNumber;

            public Builder setCloudProjectNumber(long cloudProjectNumber) {
                this.cloudProjectNumber = cloudProjectNumber;
                return this;
            }

            public PrepareIntegrityTokenRequest build() {
                return new PrepareIntegrityTokenRequest(cloudProjectNumber);
            }
        }
    }

    public static final class StandardIntegrityTokenProvider {
        private final String packageName;
        private final long cloudProjectNumber;

        StandardIntegrityTokenProvider(String packageName, long cloudProjectNumber) {
            this.packageName = packageName;
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
            ApiException failure = nextFailure();
            if (failure != null) return Tasks.forException(failure);
            try {
                // Flat here, whereas the decoded Play Integrity verdict nests these under
                // requestDetails, appIntegrity, deviceIntegrity and accountDetails, with
                // deviceRecognitionVerdict a list.
                JSONObject verdict = new JSONObject()
                        .put("requestHash", request.requestHash)
                        .put("cloudProjectNumber", cloudProjectNumber)
                        .put("packageName", packageName)
                        .put("appRecognitionVerdict", "UNEVALUATED")
                        .put("deviceRecognitionVerdict", "UNEVALUATED")
                        .put("appLicensingVerdict", "UNEVALUATED");
                byte[] json = verdict.toString().getBytes(StandardCharsets.UTF_8);
                // Only Base64url-encoded JSON without padding, unlike a real Play Integrity token,
                // which is encrypted and signed and must be decoded through Google's servers to
                // read.
                return Tasks.forResult(new StandardIntegrityToken(
                        Base64.encodeToString(json, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
        }
    }

    public static final class StandardIntegrityTokenRequest {
        final String requestHash;

        private StandardIntegrityTokenRequest(String requestHash) {
            this.requestHash = requestHash;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private String requestHash;

            public Builder setRequestHash(String requestHash) {
                this.requestHash = requestHash;
                return this;
            }

            public StandardIntegrityTokenRequest build() {
                return new StandardIntegrityTokenRequest(requestHash);
            }
        }
    }

    public static final class StandardIntegrityToken {
        private final String token;

        StandardIntegrityToken(String token) {
            this.token = token;
        }

        public String token() {
            return token;
        }
    }
}
