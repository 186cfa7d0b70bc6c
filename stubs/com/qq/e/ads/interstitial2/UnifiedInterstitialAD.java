/*
 * A plain stand-in for the ad SDK that Adnet uses, which no registry serves: only what Adnet calls.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private static final String TAG = "UnifiedInterstitialAD";
    private final Activity activity;
    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;
    private boolean shown;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        Log.i(TAG, "loadAD " + posId);
        final AdError error = GDTADManager.getInstance().loadError(activity, posId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (error != null) {
                    Log.i(TAG, "onNoAD " + posId + ": " + error.getErrorMsg());
                    listener.onNoAD(error);
                } else {
                    listener.onADReceive();
                }
            }
        });
    }

    /** An interstitial shows once; a later show of the same ad does nothing. */
    public void show() {
        // Here show only posts onADOpened and onADExposure. No ad appears on screen and onADClosed
        // never fires, whereas the real show puts the ad over the activity.
        Log.i(TAG, "show " + posId + (shown ? ": already shown" : ""));
        if (shown) {
            return;
        }
        shown = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    listener.onADOpened();
                    listener.onADExposure();
                }
            }
        });
    }

    public void destroy() {
        Log.i(TAG, "destroy " + posId);
        destroyed = true;
    }
}
