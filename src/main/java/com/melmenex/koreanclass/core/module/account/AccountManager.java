/*
 * Keeps the current user's account state in memory and persists it as JSON under the preference
 * key "KEY_USER_INFO". A logged-out state is represented by the shared UserInfo.NULL_USER_INFO
 * sentinel rather than null. Logging in, logging out and committing edits each notify the
 * registered AccountObserver list first and then write the JSON back. Login and logout also bind
 * or unbind the push client id for the user. sync pulls fresh user data from the server through
 * AccountAPI and applies it through the same update-then-commitModify path.
 */
package com.melmenex.koreanclass.core.module.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melmenex.koreanclass.app.account.LoginActivity;
import com.melmenex.koreanclass.core.api.AccountAPI;
import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.PushAPI;
import com.melmenex.koreanclass.core.data.LoginResult;
import com.melmenex.koreanclass.core.data.UserInfo;
import com.mellatec.common.account.IAccountManager;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.lib.preference.Preference;
import com.mellatec.common.lib.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

public class AccountManager implements IAccountManager{

    private static AccountManager mInstance;

    public static AccountManager instance() {

        if (mInstance == null) {

            synchronized (AccountManager.class) {

                if (mInstance == null) {

                    mInstance = new AccountManager();
                }
            }
        }

        return mInstance;
    }

    private List<AccountObserver> mAccountObservers = new ArrayList<AccountObserver>();

    private UserInfo mUserInfo;

    /**
     * Restores the saved session; a missing or unparsable entry, or one without a user id, falls
     * back to the sentinel, so mUserInfo is never null afterwards.
     */
    private AccountManager() {

        String userInfoJsonString = Preference.getString("KEY_USER_INFO", "");
        System.out.println("UserInfoJsonString==" + userInfoJsonString);
        UserInfo userInfo =  JSONUtils.fromJsonString(userInfoJsonString, UserInfo.class);

        if (userInfo != null && !TextUtils.isEmpty(userInfo.getUserId())) {

            mUserInfo = userInfo;

        } else {

            mUserInfo = UserInfo.NULL_USER_INFO;
        }
    }

    public UserInfo getUserInfo() {

        return mUserInfo;
    }

    /**
     * Merges the given fields into the current object in place; nothing is persisted and no
     * observer is told until commitModify runs.
     */
    public void updateUserInfo(UserInfo userInfo) {

        mUserInfo.update(userInfo);
    }

    /**
     * A null argument is ignored. Observers are notified before the session is written, and the
     * push binding reads the client id stored under "push_client_id", using an empty string when
     * none is stored.
     */
    public void logIn(UserInfo userInfo) {

        if (userInfo != null) {

            mUserInfo = userInfo;

            for (AccountObserver accountObserver : mAccountObservers) {

                accountObserver.onLogin(mUserInfo);
            }

            commit();
            PushAPI.bindClienId(AccountManager.instance().getUserInfo().getUserId(),
                    Preference.getString("push_client_id", ""), null);
        }
    }

    /**
     * The push unbind must run before mUserInfo is replaced, because it needs the outgoing user's
     * id; observers then receive the sentinel, not the old user.
     */
    public void logout() {
        PushAPI.bindClienId(mUserInfo.getUserId(), "", null);
        mUserInfo = UserInfo.NULL_USER_INFO;

        for (AccountObserver accountObserver : mAccountObservers) {

            accountObserver.onLogout(mUserInfo);
        }

        commit();
    }

    /**
     * Compares by identity with the sentinel and also requires a non-empty id.
     */
    public boolean isLogin() {

        return mUserInfo != null && mUserInfo != UserInfo.NULL_USER_INFO && !TextUtils.isEmpty(mUserInfo.getUserId());
    }

    /**
     * Returns false at once when logged out; the dialog is shown without waiting for an answer,
     * and its confirm button opens LoginActivity. FLAG_ACTIVITY_NEW_TASK lets this start from a
     * context that is not an Activity.
     */
    @Override
    public boolean checkLogin(final Context context) {

        boolean isLogin = false;
        if (isLogin()) {

            isLogin = true;

        } else {
            DialogUtils.showMessageDialog(context, null, "登录后才能使用本功能，是否登录？",
                    new BaseDialog.OnButtonClickListener<MessageDialog>() {
                        @Override
                        public void onClick(MessageDialog dialog) {

                            context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }, null);
        }

        return isLogin;
    }

    /**
     * False whenever logged out, even when userId matches the sentinel's id.
     */
    public boolean isSelf(String userId) {

        return isLogin() && mUserInfo.getUserId().equals(userId);
    }

    /**
     * Call this after updateUserInfo so that observers and stored preferences see the merged data.
     */
    public void commitModify() {

        for (AccountObserver accountObserver : mAccountObservers) {

            accountObserver.onUserInfoModified(mUserInfo);
        }

        commit();
    }

    private void commit() {

        Preference.putString("KEY_USER_INFO", JSONUtils.toJsonString(mUserInfo));
    }

    /**
     * Null is ignored, and duplicates are not checked, so an observer added twice gets every
     * callback twice.
     */
    public void registerAccountObserver(AccountObserver observer) {

        if (observer != null) {

            mAccountObservers.add(observer);
        }
    }

    /**
     * List.remove drops only the first matching entry.
     */
    public void unregisterAccountObserver(AccountObserver observer) {

        if (observer != null) {

            mAccountObservers.remove(observer);
        }
    }

    /**
     * Does nothing when logged out, and in that case the callback is never called. When logged in,
     * the callback fires after both success and failure, and on success it fires after the merged
     * data has been committed.
     */
    public void sync(final SyncCallback callback) {

        if (isLogin()) {

            AccountAPI.requestUserInfo(instance().getUserInfo().getUserId(), new BaseAPI.APIRequestListener<LoginResult>() {
                @Override
                public void onAPIRequestSuccess(LoginResult entity) {

                    UserInfo userInfo = entity.getUserInfo();
                    if (userInfo != null) {

                        AccountManager.instance().updateUserInfo(userInfo);
                        AccountManager.instance().commitModify();
                    }

                    if (callback != null) {
                        callback.onSyncFinished();
                    }
                }

                @Override
                public void onAPIRequestFail(LoginResult errorEntity, String message) {

                    if (callback != null) {
                        callback.onSyncFinished();
                    }
                }
            });
        }
    }

    public interface AccountObserver {

        void onLogin(UserInfo userInfo);

        void onLogout(UserInfo userInfo);

        void onUserInfoModified(UserInfo userInfo);
    }

    public interface SyncCallback {
        void onSyncFinished();
    }
}
