/*
 * Handles two push SDK broadcasts. A client id is saved to Preference and, if a user is logged in,
 * bound on the server to that user's id. A non-null payload is decoded to text, kept in the static
 * HyjsApplication.mPushMessageData, and DafanActivity is then started. Any other action is
 * ignored.
 */
package com.melmenex.koreanclass.core.module.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;
import com.melmenex.koreanclass.DafanActivity;
import com.melmenex.koreanclass.HyjsApplication;
import com.melmenex.koreanclass.core.PrefConstants;
import com.melmenex.koreanclass.core.api.PushAPI;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.lib.preference.Preference;

/**
 * 接收推送: 保存client id并绑定到登录用户; 推送内容交给DafanActivity处理
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushManager.ACTION_CLIENT_ID.equals(intent.getAction())) {
            String clientId = intent.getStringExtra(PushManager.EXTRA_CLIENT_ID);
            Preference.putString(PrefConstants.KEY_PUSH_CLIENT_ID, clientId);
            if (AccountManager.instance().isLogin()) {
                // A null callback is passed, so the outcome of the bind is not observed here.
                PushAPI.bindClienId(AccountManager.instance().getUserInfo().getUserId(), clientId, null);
            }
        } else if (PushManager.ACTION_PAYLOAD.equals(intent.getAction())) {
            byte[] payload = intent.getByteArrayExtra(PushManager.EXTRA_PAYLOAD);
            if (payload != null) {
                // new String(byte[]) decodes with the platform default charset.
                HyjsApplication.mPushMessageData = new String(payload);
                Intent start = new Intent(context, DafanActivity.class);
                // A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to
                // start an activity from here.
                start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(start);
            }
        }
    }
}
