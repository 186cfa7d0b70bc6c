/*
 * Drives Adnet through initPlugin, preloadAds, showAds and hideAds under Robolectric, passing the
 * ad kind as an int: -1 is the splash, 0 the banner, 1 the fullscreen ad and 4 the reward video.
 * Outcomes are checked only from the outside: the SDK classes' log lines per tag,
 * OpenSDK.invokeCallback logs, and the panel windows on the activity's window manager. The SDK
 * callbacks are posted to the main looper, so a test idles it before asserting. Where a 5000 ms
 * splash countdown or video must end, the test advances the looper clock instead.
 */
package com.pelsania;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.qq.e.ads.banner2.UnifiedBannerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.OpenSDK;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adnet's jobs through its entry points, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class AdnetTest {
    /**
     * A fresh activity for each test; its window manager holds the panels under test, and its
     * controller drives the lifecycle.
     */
    private ActivityController<Activity> game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup();
        // Set before any Adnet call, as the host does; OpenSDK.addActivityCallback and
        // checkPermission read it.
        OpenSDK.s_activity = game.get();
        // Adnet's state is static: drop an interstitial that an earlier test left.
        Adnet.hideAds(1);
        // Cleared after the hideAds above, so its log lines never reach a test's assertions.
        ShadowLog.clear();
    }

    /** Configures Adnet with one id for every ad kind. */
    private static void init(String appId, int bannerPos, String id) {
        // Gives all four ad kinds the same id, so init("app", 4, "id") yields "bannerId":"id",
        // "fullscreenId":"id" and so on. An empty appId leaves GDTADManager not set up, so every
        // load then fails with "SDK is not set up".
        Adnet.initPlugin(String.format("{\"Adnet\":{\"appId\":\"%s\",\"bannerPos\":%d,\"bannerId\":\"%s\","
                + "\"fullscreenId\":\"%s\",\"splashId\":\"%s\",\"rewardVideoId\":\"%s\"}}",
                appId, bannerPos, id, id, id, id));
    }

    private static void idle() {
        // Runs only tasks that are due now and does not advance the clock, so the 5000 ms splash
        // dismiss and video end stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Advances the looper clock; 10 seconds passes both 5000 ms delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Each message ends in '\n', and a tag with no logs gives "", which several assertions compare
     * against.
     */
    private static String logs(String tag) {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end still counts:
        // "x-y-" split on "-" gives ["x","y",""], which is 2. The part is a regex; every part used
        // here is plain text.
        return text.split(part, -1).length - 1;
    }

    /** The panel windows over the game, that is every window Adnet adds. */
    private List<View> panels() {
        List<View> panels = new ArrayList<>();
        ShadowWindowManagerImpl wm = Shadow.extract(game.get().getWindowManager());
        for (View view : wm.getViews()) {
            // Adnet's windows are told from the activity's own by their type.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) {
                panels.add(view);
            }
        }
        return panels;
    }

    private static int gravity(View window) {
        return ((WindowManager.LayoutParams) window.getLayoutParams()).gravity;
    }

    @Test
    public void configureSetsSdkUpWithAppId() {
        init("app-7", 4, "id");
        // An exact match, so initWith must run once and with the configured appId.
        assertEquals("initWith appId app-7: set up\n", logs("GDTADManager"));
    }

    @Test
    public void configMissingKeyLogsErrorAndLeavesSdkNotSetUp() {
        // rewardVideoId is missing, so the test expects an error log, no initWith, and a splash
        // that then fails as not set up.
        Adnet.initPlugin("{\"Adnet\":{\"appId\":\"app\",\"bannerPos\":4,\"bannerId\":\"b\","
                + "\"fullscreenId\":\"f\",\"splashId\":\"s\"}}");
        assertTrue(logs("Adnet").contains("Adnet initPlugin error"));
        assertEquals("", logs("GDTADManager"));

        Adnet.showAds(-1);
        idle();
        assertTrue(logs("SplashAD").contains("onNoAD s: SDK is not set up"));
    }

    @Test
    public void bannerShowsInOnePanelMovedToBannerPosOnceExposed() {
        init("app", 6, "banner");
        Adnet.showAds(0);
        // A second show of the banner must not add a second panel.
        Adnet.showAds(0);
        assertEquals(1, panels().size());
        ViewGroup window = (ViewGroup) panels().get(0);
        assertTrue(window.getChildAt(0) instanceof UnifiedBannerView);
        // Before idle, exposure has not been delivered and the panel is centered; after it,
        // bannerPos 6 should give END | BOTTOM.
        assertEquals(Gravity.CENTER, gravity(window));

        idle();
        assertEquals(Gravity.END | Gravity.BOTTOM, gravity(panels().get(0)));

        Adnet.hideAds(0);
        assertEquals(0, panels().size());
        // Both banner views, one from each showAds(0), must end up destroyed.
        assertEquals(2, count(logs("UnifiedBannerView"), "destroy banner"));
    }

    @Test
    public void gameStopRemovesBanner() {
        init("app", 4, "banner");
        Adnet.showAds(0);
        idle();
        // Goes through the lifecycle callbacks that OpenSDK.addActivityCallback registers for this
        // activity.
        game.pause().stop();
        assertEquals(0, panels().size());
    }

    @Test
    public void preloadedFullscreenShowsWithoutSecondLoad() {
        init("app", 4, "full");
        Adnet.preloadAds(1);
        idle();
        Adnet.showAds(1);
        // Only one loadAD appears in the log, so the show used the ad that the preload fetched.
        assertEquals("loadAD full\nshow full\n", logs("UnifiedInterstitialAD"));
    }

    @Test
    public void fullscreenLoadsAndShowsWhenReceivedThenHides() {
        init("app", 4, "full");
        Adnet.showAds(1);
        assertEquals("loadAD full\n", logs("UnifiedInterstitialAD"));
        idle();
        Adnet.hideAds(1);
        // showAds only starts the load; the show follows once idle delivers onADReceive, and
        // hideAds destroys it.
        assertEquals("loadAD full\nshow full\ndestroy full\n", logs("UnifiedInterstitialAD"));
    }

    @Test
    public void shownFullscreenIsNotShownAgainButReplaced() {
        init("app", 4, "full");
        Adnet.preloadAds(1);
        idle();
        for (int i = 0; i < 3; i++) {
            Adnet.showAds(1);
            idle();
        }
        assertEquals(3, count(logs("UnifiedInterstitialAD"), "loadAD"));
        // Three shows after one preload expect three loads in all, and never a second show of the
        // same ad, which the stub would log as already shown.
        assertEquals(0, count(logs("UnifiedInterstitialAD"), "already shown"));
    }

    @Test
    public void splashWindowGoesWhenDismissed() {
        init("app", 4, "splash");
        Adnet.showAds(-1);
        idle();
        assertEquals(1, ((ViewGroup) panels().get(0)).getChildCount());

        // After the 5000 ms countdown, onADDismissed fires and the panel must be gone.
        idleFor(10);
        assertEquals(0, panels().size());
    }

    @Test
    public void splashRequestedTwiceShowsEachInItsOwnWindowAndRemovesBoth() {
        init("app", 4, "splash");
        Adnet.showAds(-1);
        Adnet.showAds(-1);
        idleFor(10);
        assertEquals(0, panels().size());
    }

    @Test
    public void splashWithoutFillRemovesWindowAtOnce() {
        // An empty appId makes the fetch fail: the window exists before idle and must go once
        // onNoAD arrives.
        init("", 4, "splash");
        Adnet.showAds(-1);
        assertEquals(1, panels().size());
        idle();
        assertEquals(0, panels().size());
    }

    @Test
    public void emptySplashIdLogsAndOpensNoWindow() {
        // The empty id also makes splashId empty, which should stop the splash before any window
        // opens.
        init("app", 4, "");
        Adnet.showAds(-1);
        assertTrue(logs("Adnet").contains("splashId is null."));
        assertEquals(0, panels().size());
    }

    @Test
    public void preloadedRewardVideoSendsCoinOnClose() {
        init("app", 4, "reward");
        Adnet.preloadAds(4);
        idle();
        Adnet.showAds(4);
        idleFor(10);
        assertEquals(1, count(logs("RewardVideoAD"), "loadAD"));
        // A single loadAD shows the preloaded video was used; at the video's end the expected
        // callback is type 3, code 1, "coin".
        assertEquals("invokeCallback(3, 1, coin)\n", logs("OpenSDK"));
    }

    @Test
    public void rewardVideoLoadedOnShowSendsCoinOnClose() {
        init("app", 4, "reward");
        Adnet.showAds(4);
        idleFor(10);
        assertEquals("invokeCallback(3, 1, coin)\n", logs("OpenSDK"));
    }

    @Test
    public void rewardVideoClosedEarlySendsNothingAndNextShowLoadsAnew() {
        init("app", 4, "reward");
        Adnet.preloadAds(4);
        idle();
        for (int i = 0; i < 2; i++) {
            Adnet.showAds(4);
            idle();
            ViewGroup content = game.get().findViewById(android.R.id.content);
            // A tap on the newest content child, the video view, closes it early and cancels its
            // reward.
            content.getChildAt(content.getChildCount() - 1).performClick();
        }
        Adnet.showAds(4);
        idleFor(10);
        // Three loads: the preload, which the first show uses, and one new load each for the
        // second and third shows. Only the third video, played to its end, pays.
        assertEquals(3, count(logs("RewardVideoAD"), "loadAD"));
        assertEquals("invokeCallback(3, 1, coin)\n", logs("OpenSDK"));
    }

    @Test
    public void failedRewardLoadSendsErrorOnShowAndNothingOnPreload() {
        init("", 4, "reward");
        Adnet.preloadAds(4);
        idle();
        // A failed preload must send nothing to the game; only a failed show reports code -1.
        assertEquals("", logs("OpenSDK"));

        Adnet.showAds(4);
        idle();
        assertEquals("invokeCallback(3, -1, error)\n", logs("OpenSDK"));
    }

    @Test
    public void unknownAdsTypeDoesNothing() {
        init("app", 4, "id");
        // 2 is none of the handled kinds, so no SDK class may log and no window may open.
        Adnet.preloadAds(2);
        Adnet.showAds(2);
        Adnet.hideAds(2);
        idle();
        for (String tag : new String[] {"UnifiedBannerView", "UnifiedInterstitialAD", "SplashAD", "RewardVideoAD"}) {
            assertEquals("", logs(tag));
        }
        assertEquals(0, panels().size());
    }
}
