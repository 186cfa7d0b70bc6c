/*
 * A plain stand-in for the game's OpenSDK bridge: the cocos2d-x host that loads Adnet and can't be
 * had here. It holds only what Adnet calls.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class OpenSDK {
    private static final String TAG = "OpenSDK";
    /** The game's activity, set by the host. */
    public static Activity s_activity;

    public interface iActivityCallback {
        void onResume();
        void onPause();
        void onStop();
        void onRestart();
        void onNewIntent(Intent intent);
        void onDestroy();
        void onActivityResult(int requestCode, int resultCode, Intent intent);
        boolean onKeyDown(int keyCode, KeyEvent keyEvent);
    }

    /** The callback hears the game activity's own resume, pause, stop and destroy. */
    public static void addActivityCallback(final iActivityCallback callback) {
        final Activity game = s_activity;
        game.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == game) callback.onResume();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == game) callback.onPause();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity == game) callback.onStop();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == game) callback.onDestroy();
            }
        });
    }

    public static boolean checkPermission(String permission) {
        return s_activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The real bridge hands these to the game's script side; here they are logged. */
    public static void invokeCallback(int type, int code, String msg) {
        Log.i(TAG, "invokeCallback(" + type + ", " + code + ", " + msg + ")");
    }
}
