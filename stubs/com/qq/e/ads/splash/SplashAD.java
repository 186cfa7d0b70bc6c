/*
 * A plain stand-in for the ad SDK that Adnet uses, which no registry serves: only what Adnet calls.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

/** The splash shows as a plain orange view over its container, dismissed after its countdown. */
public class SplashAD {
    private static final String TAG = "SplashAD";
    private static final long COUNTDOWN_MS = 5000;
    private final Activity activity;
    private final String posId;
    private final SplashADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * fetchDelay is ignored here; the real SDK uses it as the fetch timeout.
     */
    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * This stub only logs; the real preLoad fetches splash material ahead of a later show.
     */
    public void preLoad() {
        Log.i(TAG, "preLoad " + posId);
    }

    public void fetchAdOnly() {
        Log.i(TAG, "fetchAdOnly " + posId);
        final AdError error = GDTADManager.getInstance().loadError(activity, posId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    Log.i(TAG, "onNoAD " + posId + ": " + error.getErrorMsg());
                    listener.onNoAD(error);
                } else {
                    listener.onADLoaded(SystemClock.elapsedRealtime() + 30 * 60 * 1000);
                }
            }
        });
    }

    public void showAd(ViewGroup container) {
        Log.i(TAG, "showAd " + posId);
        View splash = new View(activity);
        splash.setBackgroundColor(0xFFE07B24);
        container.addView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onADPresent();
                listener.onADExposure();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "dismissed " + posId);
                listener.onADDismissed();
            }
        }, COUNTDOWN_MS);
    }
}
