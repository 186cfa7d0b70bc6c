/*
 * A plain stand-in for the ad SDK that Adnet uses, which no registry serves: only what Adnet calls.
 */
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

import java.util.Collections;

public class RewardVideoAD {
    private static final String TAG = "RewardVideoAD";
    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        Log.i(TAG, "loadAD " + posId);
        final AdError error = GDTADManager.getInstance().loadError(context, posId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    Log.i(TAG, "onError " + posId + ": " + error.getErrorMsg());
                    listener.onError(error);
                } else {
                    listener.onADLoad();
                    listener.onVideoCached();
                }
            }
        });
    }

    /** Plays the loaded video to its end. */
    public void showAD() {
        Log.i(TAG, "showAD " + posId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onADShow();
                listener.onADExpose();
                listener.onReward(Collections.<String, Object>singletonMap("posId", posId));
                listener.onVideoComplete();
                listener.onADClose();
            }
        });
    }
}
