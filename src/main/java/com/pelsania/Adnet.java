/*
 * Connects a game to an ad SDK for splash, full screen (interstitial), banner and reward video
 * ads. initPlugin parses a JSON config on the UI thread, starts the SDK with the app id and
 * registers an activity callback that removes the banner when the activity stops. The public
 * preloadAds, showAds and hideAds take numeric type codes (-1 splash, 0 banner, 1 full screen, 4
 * reward) and post their work to the UI thread, where the private show, preload and hide helpers
 * run. All state is static and shared: the current ad objects, a ready flag for the interstitial,
 * a three-value reward state, the window manager and the banner's overlay window. Reward results
 * go back to the game through OpenSDK.invokeCallback.
 */
package com.pelsania;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.OpenSDK;
import org.json.JSONObject;

public class Adnet {
    private static final String TAG = "Adnet";
    private static String appId;
    private static String bannerId;
    private static String fullId;
    private static String splashId;
    private static String rewardId;
    /**
     * Most recent splash ad, also stored as the tag of its own container; removeContainer clears
     * it only while it is still that container's ad.
     */
    private static SplashAD s_splashAd;
    /**
     * Current interstitial, or null after hideFullScreenAd; at most one is kept, as every new load
     * first drops the old one.
     */
    private static UnifiedInterstitialAD s_interstitialAd;
    private static UnifiedBannerView s_bannerAd;
    private static RewardVideoAD s_rewardVideoAD;
    /**
     * Fetched lazily by the splash and banner paths and then shared by both.
     */
    private static WindowManager s_wm;
    /**
     * Overlay window that holds the banner; null whenever no banner is shown.
     */
    private static FrameLayout s_container;
    /**
     * True only between onADReceive and onADOpened of the current interstitial, so a ready ad is
     * shown at most once.
     */
    private static boolean s_interstitial_ok;
    // 0: not loaded, 1: loaded, 2: reward granted
    private static int s_rewardVideo_state;
    /**
     * Gravity code for updateAdView; the default 4 puts the banner at the bottom until the config
     * replaces it.
     */
    private static int bannerPos = 4;

    /**
     * The parse runs later on the UI thread, so ids read by a call made right after this may still
     * be null.
     */
    public static void initPlugin(final String jsonStr){
        OpenSDK.s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parseConfig(jsonStr);
            }
        });
    }

    /**
     * Expects an object under the key "Adnet" with all six keys. getString and getInt throw on a
     * missing key, and fields are set in order, so a missing "splashId" leaves appId, bannerPos,
     * bannerId and fullId set but rewardId unset and setActivityCallback not called; the error is
     * only logged.
     */
    private static void parseConfig(String jsonStr) {
        try {
            JSONObject root = new JSONObject(jsonStr);
            JSONObject cfg = root.getJSONObject("Adnet");
            appId = cfg.getString("appId");
            // Values 0 to 6 pick a gravity in updateAdView; any other value leaves the gravity
            // unset.
            bannerPos = cfg.getInt("bannerPos");
            bannerId = cfg.getString("bannerId");
            fullId = cfg.getString("fullscreenId");
            splashId = cfg.getString("splashId");
            rewardId = cfg.getString("rewardVideoId");
            // Reached only after every key parsed, so the SDK is started only with a complete
            // config.
            setActivityCallback();
        } catch (Exception e) {
            Log.e(TAG,"Adnet initPlugin error: "+e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private static void setActivityCallback() {
        // The SDK is started with appId before the callback is registered.
        GDTADManager.getInstance().initWith(OpenSDK.s_activity,appId);
        OpenSDK.addActivityCallback(new OpenSDK.iActivityCallback() {
            @Override
            public void onResume() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStop() {
                // The banner is destroyed, not paused, so after a restart it appears again only
                // after another showAds(0).
                hideBannerAd();
            }

            @Override
            public void onRestart() {
            }

            @Override
            public void onNewIntent(Intent intent) {
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            }

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
                // Returning false leaves the key event unconsumed by this plugin.
                return false;
            }
        });
    }

    /**
     * True only when all three permissions are granted, checked in order and stopping at the first
     * that is missing.
     */
    private static boolean checkPermissions(){
        return OpenSDK.checkPermission("android.permission.READ_PHONE_STATE")
                && OpenSDK.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                && OpenSDK.checkPermission("android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * Only codes 1 (full screen) and 4 (reward) are preloaded; any other code does nothing.
     */
    public static void preloadAds(final int adsType){
        OpenSDK.s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adsType == 1) {
                    preloadFullScreenAd();
                } else if (adsType == 4) {
                    preloadRewardAd();
                }
            }
        });
    }

    /**
     * Codes 1, 0, -1 and 4 show full screen, banner, splash and reward ads; other codes do
     * nothing.
     */
    public static void showAds(final int adsType) {
        OpenSDK.s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adsType == 1) {
                    showFullScreenAd();
                } else if (adsType == 0) {
                    showBannerAd();
                } else if (adsType == -1) {
                    showSplashAd();
                } else if (adsType == 4) {
                    showRewardAd();
                }
            }
        });
    }

    /**
     * Only full screen (1) and banner (0) can be hidden here; splash and reward ads end through
     * their own callbacks.
     */
    public static void hideAds(final int adsType) {
        OpenSDK.s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adsType == 1) {
                    hideFullScreenAd();
                } else if (adsType == 0) {
                    hideBannerAd();
                }
            }
        });
    }

    /**
     * This is posted to the UI thread so SDK callbacks can call it. s_splashAd is cleared only when
     * it is this container's ad, so a later splash still shows. Clearing the container's ad first
     * stops a late onADLoaded from showing into a removed container. An exception from removeView,
     * such as for a container that is already gone, is only printed.
     */
    private static void removeContainer(final FrameLayout container) {
        OpenSDK.s_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (s_splashAd == container.getTag()) {
                        s_splashAd = null;
                    }
                    container.setTag(null);
                    s_wm.removeView(container);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void showSplashAd() {
        // A missing or empty id stops here before any window is added.
        if (splashId == null || splashId.isEmpty()) {
            Log.e(TAG,"splashId is null.");
            return;
        }
        if (s_wm == null) {
            s_wm = (WindowManager) OpenSDK.s_activity.getSystemService(Context.WINDOW_SERVICE);
        }
        final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        // A full-size panel over the activity; FLAG_NOT_FOCUSABLE keeps the panel from taking key
        // focus.
        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        //独立性，全屏
        wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Each splash gets its own container window, so a second call doesn't share or remove the
        // first one's window.
        final FrameLayout container = new FrameLayout(OpenSDK.s_activity);
        s_wm.addView(container, wmParams);
        s_splashAd = new SplashAD(OpenSDK.s_activity, splashId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                // Removing the container also clears s_splashAd when it still refers to this ad.
                removeContainer(container);
            }

            @Override
            public void onNoAD(AdError adError) {
                Log.e(TAG,String.format(Locale.getDefault(), "SplashAD onNoAD, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
                // A splash with no ad removes its empty window at once, so the game isn't left
                // covered.
                removeContainer(container);
            }

            @Override
            public void onADPresent() {

            }

            @Override
            public void onADClicked() {

            }

            @Override
            public void onADTick(long millisUntilFinished) {

            }

            @Override
            public void onADExposure() {

            }

            // fetchAdOnly only loads the ad, so it is shown here once loaded, into its own
            // container, and only while that container still holds it.
            @Override
            public void onADLoaded(long expireTimestamp) {
                if (container.getTag() != null) {
                    ((SplashAD) container.getTag()).showAd(container);
                }
            }
        },0);
        // Set after the constructor returns and before fetching, so onADLoaded can find the ad
        // through the container.
        container.setTag(s_splashAd);
        s_splashAd.preLoad();
        s_splashAd.fetchAdOnly();
    }

    /**
     * A ready interstitial is shown directly. Otherwise the old one is destroyed and a new one is
     * loaded and shown on receipt. After a preload, a first call shows the ad and onADOpened
     * clears the flag, so a second call loads a fresh ad.
     */
    private static void do_showFullScreenAd() {
        if (s_interstitialAd != null) {
            if (s_interstitial_ok) {
                s_interstitialAd.show();
                return;
            }
        }
        // Destroys an ad that is still loading or already shown before it is replaced.
        hideFullScreenAd();
        if (fullId == null || fullId.isEmpty()) {
            Log.e(TAG,"fullId is null.");
            return;
        }
        s_interstitial_ok = false;
        s_interstitialAd = new UnifiedInterstitialAD(OpenSDK.s_activity, fullId, new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                s_interstitial_ok = true;
                // Shown straight from the receive callback; onADOpened then clears the flag again.
                s_interstitialAd.show();
            }

            @Override
            public void onVideoCached() {

            }

            @Override
            public void onNoAD(AdError adError) {
                // Only logged; the flag stays false, so the next show call loads again.
                Log.e(TAG,String.format(Locale.getDefault(), "FullScreen onNoAD, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
            }

            @Override
            public void onADOpened() {
                s_interstitial_ok = false;
            }

            @Override
            public void onADExposure() {

            }

            @Override
            public void onADClicked() {

            }

            @Override
            public void onADLeftApplication() {

            }

            @Override
            public void onADClosed() {

            }

            @Override
            public void onRenderSuccess() {

            }

            @Override
            public void onRenderFail() {

            }
        });
        s_interstitialAd.loadAD();
    }

    /**
     * Any exception from loading or showing is printed and doesn't reach the caller.
     */
    private static void showFullScreenAd() {
        try{
            do_showFullScreenAd();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The flag is cleared first so a later show never uses the destroyed ad; with no ad only the
     * flag changes.
     */
    private static void hideFullScreenAd(){
        s_interstitial_ok = false;
        if (s_interstitialAd != null) {
            s_interstitialAd.destroy();
            s_interstitialAd = null;
        }
    }

    /**
     * Loads without showing. onADReceive only marks the ad ready for do_showFullScreenAd, and
     * onADOpened clears the mark, as an interstitial shows only once.
     */
    private static void do_preloadFullScreenAd(){
        if (fullId == null || fullId.isEmpty()) {
            Log.e(TAG,"fullId is null.");
            return;
        }
        // Cleared before the load so the flag can only become true for this ad.
        s_interstitial_ok = false;
        s_interstitialAd = new UnifiedInterstitialAD(OpenSDK.s_activity, fullId, new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                s_interstitial_ok = true;
            }

            @Override
            public void onVideoCached() {

            }

            @Override
            public void onNoAD(AdError adError) {
                Log.e(TAG,String.format(Locale.getDefault(), "Preload Fullscreen onNoAD, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
            }

            @Override
            public void onADOpened() {
                s_interstitial_ok = false;
            }

            @Override
            public void onADExposure() {

            }

            @Override
            public void onADClicked() {

            }

            @Override
            public void onADLeftApplication() {

            }

            @Override
            public void onADClosed() {

            }

            @Override
            public void onRenderSuccess() {

            }

            @Override
            public void onRenderFail() {

            }
        });
        s_interstitialAd.loadAD();
    }

    /**
     * Drops any current interstitial first so only the new preload remains; exceptions are
     * printed.
     */
    private static void preloadFullScreenAd(){
        try {
            hideFullScreenAd();
            do_preloadFullScreenAd();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each call rebuilds the banner from scratch: hideBannerAd removes any old window and sets
     * s_container to null, so a new window and banner are made below.
     */
    private static void showBannerAd() {
        checkPermissions();
        hideBannerAd();
        if (s_wm == null) {
            s_wm = (WindowManager)OpenSDK.s_activity.getSystemService(Context.WINDOW_SERVICE);
        }
        if (s_container == null) {
            // The two-argument constructor makes the window fill the screen; updateAdView(0) right
            // after shrinks it to its content and centres it.
            final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            s_container = new FrameLayout(OpenSDK.s_activity);
            s_wm.addView(s_container,wmParams);
            // The banner stays centred until its first exposure moves it to bannerPos.
            updateAdView(0);
        }

        try {
            s_bannerAd = new UnifiedBannerView(OpenSDK.s_activity, bannerId, new UnifiedBannerADListener() {
                @Override
                public void onNoAD(AdError adError) {
                    Log.e(TAG,String.format(Locale.getDefault(), "Banner onNoAD, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
                }

                @Override
                public void onADReceive() {

                }

                @Override
                public void onADExposure() {
                    OpenSDK.s_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Moves the window to the configured position only once the ad has
                            // been seen.
                            updateAdView(bannerPos);
                        }
                    });
                }

                @Override
                public void onADClosed() {

                }

                @Override
                public void onADClicked() {

                }

                @Override
                public void onADLeftApplication() {

                }

                @Override
                public void onADOpenOverlay() {

                }

                @Override
                public void onADCloseOverlay() {

                }
            });
            // Added to the container before loadAD so the loaded ad renders inside the overlay
            // window.
            s_container.addView(s_bannerAd);
            s_bannerAd.loadAD();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Maps pos to a gravity: 0 centre, 1 top, 2 top start, 3 top end, 4 bottom, 5 bottom start, 6
     * bottom end. It needs s_container to be a window already added to s_wm.
     */
    private static void updateAdView(int pos){
        final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        // Wrap-content sizing keeps the window as small as the banner. FLAG_NOT_FOCUSABLE also
        // lets touches outside it pass to the game.
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        switch (pos){
            case 0:{
                wmParams.gravity = Gravity.CENTER;
                break;
            }
            case 1:{
                wmParams.gravity = Gravity.TOP;
                break;
            }
            case 2:{
                wmParams.gravity = Gravity.START | Gravity.TOP;
                break;
            }
            case 3:{
                wmParams.gravity = Gravity.END | Gravity.TOP;
                break;
            }
            case 4:{
                wmParams.gravity = Gravity.BOTTOM;
                break;
            }
            case 5:{
                wmParams.gravity = Gravity.START | Gravity.BOTTOM;
                break;
            }
            case 6:{
                wmParams.gravity = Gravity.END | Gravity.BOTTOM;
                break;
            }
        }
        s_wm.updateViewLayout(s_container,wmParams);
    }

    /**
     * The banner is destroyed before its window is removed. With no banner or container this does
     * nothing, so calling it twice is harmless.
     */
    private static void hideBannerAd(){
        if (s_bannerAd != null) {
            s_bannerAd.destroy();
            s_bannerAd = null;
        }
        if (s_container != null) {
            s_container.removeAllViews();
            if (s_wm != null) {
                s_wm.removeView(s_container);
            }
            s_container = null;
        }
    }

    /**
     * Loads a reward video without showing it. The state moves to 1 on load, to 2 once the
     * reward is granted, and back to 0 when the video closes, as it can't be shown again. Load
     * errors are only logged here, and nothing is sent to the game.
     */
    private static void do_preloadRewardAd(){
        if (rewardId == null || rewardId.isEmpty()) {
            Log.e(TAG,"rewardId is null.");
            return;
        }
        // Reset before the load so a state of 1 can only come from this ad.
        s_rewardVideo_state = 0;
        s_rewardVideoAD = new RewardVideoAD(OpenSDK.s_activity, rewardId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                s_rewardVideo_state = 1;
            }

            @Override
            public void onVideoCached() {

            }

            @Override
            public void onADShow() {

            }

            @Override
            public void onADExpose() {

            }

            @Override
            public void onReward(Map<String, Object> map) {
                s_rewardVideo_state = 2;
            }

            @Override
            public void onADClick() {

            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onADClose() {
                if (s_rewardVideo_state == 2) {
                    // The game is paid, with the values 3, 1 and "coin", only if onReward ran
                    // before the close; closing early sends nothing.
                    OpenSDK.invokeCallback(3, 1, "coin");
                }
                s_rewardVideo_state = 0;
            }

            @Override
            public void onError(AdError adError) {
                // State stays 0, so a later show call loads a new video instead of using this one.
                Log.e(TAG,"Preload reward ad onError: "+adError.getErrorCode()+" msg: "+adError.getErrorMsg());
            }
        });
        s_rewardVideoAD.loadAD();
    }

    /**
     * Drops the current reward ad first so only the new preload remains; exceptions are printed.
     */
    private static void preloadRewardAd(){
        try {
            hideRewardAd();
            do_preloadRewardAd();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A preloaded video in state 1 is shown directly. In any other state, including 0 after an
     * earlier view, a new video is loaded and shown from onADLoad.
     */
    private static void do_showRewardAd(){
        // Example: preload, onADLoad sets 1, showAds(4) shows it, onReward sets 2, onADClose sends
        // the reward and sets 0, so the next showAds(4) loads a fresh video.
        if (s_rewardVideoAD != null) {
            if (s_rewardVideo_state == 1) {
                s_rewardVideoAD.showAD();
                return;
            }
        }
        // Drops the old ad and resets the state before the new load.
        hideRewardAd();
        if (rewardId == null || rewardId.isEmpty()) {
            Log.e(TAG,"rewardId is null.");
            return;
        }
        s_rewardVideo_state = 0;
        s_rewardVideoAD = new RewardVideoAD(OpenSDK.s_activity, rewardId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                s_rewardVideo_state = 1;
                // The state is set to 1 before showing so onReward and onADClose follow the same
                // steps as a preloaded video.
                s_rewardVideoAD.showAD();
            }

            @Override
            public void onVideoCached() {

            }

            @Override
            public void onADShow() {

            }

            @Override
            public void onADExpose() {

            }

            @Override
            public void onReward(Map<String, Object> map) {
                s_rewardVideo_state = 2;
            }

            @Override
            public void onADClick() {

            }

            @Override
            public void onVideoComplete() {

            }

            @Override
            public void onADClose() {
                if (s_rewardVideo_state == 2) {
                    OpenSDK.invokeCallback(3, 1, "coin");
                }
                s_rewardVideo_state = 0;
            }

            @Override
            public void onError(AdError adError) {
                Log.e(TAG,"reward ad onError: "+adError.getErrorCode()+" msg: "+adError.getErrorMsg());
                // Unlike the preload path, a failure here is also sent to the game, with the
                // values 3, -1 and "error".
                OpenSDK.invokeCallback(3, -1, "error");
            }
        });
        s_rewardVideoAD.loadAD();
    }

    /**
     * Any exception from loading or showing is printed and doesn't reach the caller.
     */
    private static void showRewardAd(){
        try {
            do_showRewardAd();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only resets the state and drops the reference; no other method is called on the ad object.
     */
    private static void hideRewardAd(){
        s_rewardVideo_state = 0;
        if (s_rewardVideoAD != null) {
            s_rewardVideoAD = null;
        }
    }
}
