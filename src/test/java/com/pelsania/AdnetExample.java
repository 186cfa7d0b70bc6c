package com.pelsania;

import android.app.Activity;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.cocos2dx.lib.OpenSDK;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the game's part under Robolectric. It loads the config that -Dconfig names into
 * Adnet, then makes each call of -Dcalls ("preload:N", "show:N", "hide:N", or "stop" for the game
 * going to the background), letting the main looper run what is due after each. Surefire's default
 * run leaves it out by its name; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class AdnetExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        OpenSDK.s_activity = game.get();
        String config = System.getProperty("config", "example/adnet.json");
        Adnet.initPlugin(new String(Files.readAllBytes(Paths.get(config)), StandardCharsets.UTF_8));
        for (String call : System.getProperty("calls", "").trim().split("\\s+")) {
            System.out.println("> " + call);
            String[] word = call.split(":");
            if (word[0].equals("stop")) {
                game.pause().stop();
            } else if (word[0].equals("preload")) {
                Adnet.preloadAds(Integer.parseInt(word[1]));
            } else if (word[0].equals("show")) {
                Adnet.showAds(Integer.parseInt(word[1]));
            } else if (word[0].equals("hide")) {
                Adnet.hideAds(Integer.parseInt(word[1]));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
    }
}
