/*
 * Stand-in for Play Integrity (a Google Play service that this machine lacks): only the members that
 * the app calls. Its tokens vouch for nothing.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {}

    public static StandardIntegrityManager createStandard(Context context) {
        return new StandardIntegrityManager(context.getPackageName());
    }
}
