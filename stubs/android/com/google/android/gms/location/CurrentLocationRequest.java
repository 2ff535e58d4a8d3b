/*
 * Stand-in for Google Play services location: the request that FusedLocationProviderClient answers.
 */
package com.google.android.gms.location;

public final class CurrentLocationRequest {
    final long durationMillis;
    final long maxUpdateAgeMillis;

    private CurrentLocationRequest(long durationMillis, long maxUpdateAgeMillis) {
        this.durationMillis = durationMillis;
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
    }

    public static final class Builder {
        private long durationMillis = 30_000;
        private long maxUpdateAgeMillis = 60_000;

        /** Every enabled platform provider is asked, whatever the priority. */
        public Builder setPriority(int priority) {
            // The priority is ignored in this stub, while the real builder keeps it on the
            // request.
            return this;
        }

        public Builder setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
            this.maxUpdateAgeMillis = maxUpdateAgeMillis;
            return this;
        }

        public CurrentLocationRequest build() {
            return new CurrentLocationRequest(durationMillis, maxUpdateAgeMillis);
        }
    }
}
