/*
 * Stand-in for Google Play services location: the platform LocationManager gives every enabled
 * provider's fixes, whatever the priority.
 */
package com.google.android.gms.location;

public final class Priority {
    private Priority() {}

    public static final int PRIORITY_HIGH_ACCURACY = 100;
}
