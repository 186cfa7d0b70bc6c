/*
 * A plain stand-in for the ad SDK that Adnet uses, which no registry serves: only what Adnet calls.
 */
package com.qq.e.comm.managers;

import android.content.Context;
import android.util.Log;

import com.qq.e.comm.util.AdError;

public class GDTADManager {
    private static final String TAG = "GDTADManager";
    private static final GDTADManager INSTANCE = new GDTADManager();
    // The application that the SDK is set up for, as the real SDK is set up once per process.
    private Context app;

    public static GDTADManager getInstance() {
        return INSTANCE;
    }

    /** Sets the SDK up with a non-empty appId; an empty one leaves it not set up. */
    public boolean initWith(Context context, String appId) {
        app = appId == null || appId.isEmpty() ? null : context.getApplicationContext();
        Log.i(TAG, "initWith appId " + appId + (app != null ? ": set up" : ": not set up, empty appId"));
        return app != null;
    }

    /** The one fill rule of every load: null when the ad fills, else the error that says why. */
    public AdError loadError(Context context, String posId) {
        if (app == null || app != context.getApplicationContext()) {
            return new AdError(5004, "SDK is not set up, posId " + posId);
        }
        if (posId == null || posId.isEmpty()) {
            return new AdError(4001, "empty posId");
        }
        return null;
    }
}
