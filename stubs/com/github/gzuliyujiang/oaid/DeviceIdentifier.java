/*
 * Stand-in for the OAID library, which is served only from a repository that can't be reached
 * here and reads the phone vendor's advertising-id service, a device part. The device's OAID is
 * the system property "oaid", empty when unset.
 */
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;

public final class DeviceIdentifier {
    private DeviceIdentifier() {
    }

    public static void register(Application application, boolean flag, IRegisterCallback callback) {
        String oaid = getOAID(application);
        callback.onComplete(oaid, oaid.isEmpty() ? new IllegalStateException("the device has no OAID") : null);
    }

    public static String getOAID(Context context) {
        return System.getProperty("oaid", "");
    }
}
