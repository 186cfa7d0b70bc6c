/*
 * A plain stand-in for the ad SDK that Adnet uses, which no registry serves: only what Adnet calls.
 */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

/** The banner shows as a plain blue block of banner size, 320 x 50 dp. */
public class UnifiedBannerView extends View {
    private static final String TAG = "UnifiedBannerView";
    private final String posId;
    private final UnifiedBannerADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.posId = posId;
        this.listener = listener;
        float dp = activity.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (320 * dp), (int) (50 * dp)));
        setBackgroundColor(0xFF1E5AA8);
    }

    public void loadAD() {
        Log.i(TAG, "loadAD " + posId);
        final AdError error = GDTADManager.getInstance().loadError(getContext(), posId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (error != null) {
                    Log.i(TAG, "onNoAD " + posId + ": " + error.getErrorMsg());
                    listener.onNoAD(error);
                    return;
                }
                Log.i(TAG, "exposed " + posId);
                // Receive and exposure are posted together whether or not the view is attached or
                // visible, unlike the real SDK, which reports exposure only once the banner is on
                // screen.
                listener.onADReceive();
                listener.onADExposure();
            }
        });
    }

    public void destroy() {
        Log.i(TAG, "destroy " + posId);
        destroyed = true;
    }
}
