/*
 * Shows a splash screen on the first launch in the process and then opens MainActivity, passing
 * along any pending push message. Both onCreate and later intents go through onNewIntent, where
 * the static mIsLaunched flag picks the path. On the first launch it runs startup work and posts a
 * delayed start. Once the flag is set, the main screen opens at once.
 */
package com.melmenex.koreanclass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.melmenex.koreanclass.app.MainActivity;
import com.melmenex.koreanclass.core.api.StartupAPI;
import com.melmenex.koreanclass.core.data.PushData;
import com.melmenex.koreanclass.core.module.RealTimeVoiceManager;
import com.mellatec.common.lib.utils.JSONUtils;
import com.mellatec.common.statistic.Statistic;

public class DafanActivity extends Activity {
    /**
     * Static, so the flag lasts for the whole process, not one activity instance; set only in
     * startMainActivity.
     */
    private static boolean mIsLaunched = false;
    private static long SPLASH_DELAY = 2000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which onNewIntent calls, because Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!mIsLaunched) {
            setContentView(R.layout.splash);
            StartupAPI.startup(null);
            RealTimeVoiceManager.instance().init(HyjsApplication.instance());
            // After SPLASH_DELAY, 2000 ms, the main screen opens from the main thread's queue.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    startMainActivity();
                }
            }, SPLASH_DELAY);
        } else {
            startMainActivity();
        }
    }

    private void startMainActivity() {
        mIsLaunched = true;
        final Intent intent = new Intent(DafanActivity.this, MainActivity.class);
        if (HyjsApplication.mPushMessageData != null) {
            // The push JSON saved on the application is turned into a PushData extra, then cleared
            // on the next line so the same message is not delivered twice.
            PushData pushData = JSONUtils.fromJsonString(HyjsApplication.mPushMessageData,
                    PushData.class);
            intent.putExtra("push_data", pushData);
        }
        HyjsApplication.mPushMessageData = null;
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Statistic.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Statistic.onPause(this);
    }
}
