// Stand-in for the push SDK's PushManager: no push server; initialize hands the app a client id, and a
// payload given to deliver() reaches the app's push receiver, both as broadcasts to the app's package.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {

    public static final String ACTION_CLIENT_ID = "com.igexin.sdk.action.CLIENT_ID";
    public static final String ACTION_PAYLOAD = "com.igexin.sdk.action.PAYLOAD";
    public static final String EXTRA_CLIENT_ID = "client_id";
    public static final String EXTRA_PAYLOAD = "payload";

    private static final PushManager sInstance = new PushManager();

    private String mClientId;

    public static PushManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        if (mClientId == null) {
            mClientId = UUID.randomUUID().toString().replace("-", "");
        }
        send(context, new Intent(ACTION_CLIENT_ID).putExtra(EXTRA_CLIENT_ID, mClientId));
    }

    /** No push server here, so there is no quiet period to keep. */
    public void setSilentTime(Context context, int beginHour, int duration) {
    }

    /** What the push server would do: hands a transparent payload to the app. */
    public void deliver(Context context, String payload) {
        send(context, new Intent(ACTION_PAYLOAD).putExtra(EXTRA_PAYLOAD, payload.getBytes()));
    }

    private static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
