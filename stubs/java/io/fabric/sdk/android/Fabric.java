/*
 * Stand-in for Fabric, the kit loader of Crashlytics, which no registry serves (README, "Stand-ins").
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
        // the Crashlytics stand-in is ready once built; there is nothing else to start
    }
}
