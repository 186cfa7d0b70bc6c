/*
 * A plain stand-in for the ad SDK that Adnet uses, which no registry serves: only what Adnet calls.
 */
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

import java.util.Collections;

public class RewardVideoAD {
    private static final String TAG = "RewardVideoAD";
    private static final long VIDEO_MS = 5000;
    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean shown;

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

    /**
     * Plays the loaded video once, as a plain green view over the game. The reward comes at its
     * end, unless the user closes it first by tapping it.
     */
    public void showAD() {
        Log.i(TAG, "showAD " + posId + (shown ? ": already shown" : ""));
        if (shown) {
            return;
        }
        shown = true;
        // The video is added to the game activity's content, so context must be an Activity. The
        // real SDK plays it in its own full-screen activity.
        final View video = new View(context);
        video.setBackgroundColor(0xFF2E8B57);
        final Runnable end = new Runnable() {
            @Override
            public void run() {
                listener.onReward(Collections.<String, Object>singletonMap("posId", posId));
                listener.onVideoComplete();
                close(video);
            }
        };
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(end);
                close(video);
            }
        });
        ((Activity) context).addContentView(video, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onADShow();
                listener.onADExpose();
            }
        });
        handler.postDelayed(end, VIDEO_MS);
    }

    private void close(View video) {
        Log.i(TAG, "closed " + posId);
        ((ViewGroup) video.getParent()).removeView(video);
        listener.onADClose();
    }
}
