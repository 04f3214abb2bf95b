/*
 * Process-wide singleton that records which courses have been opened as free trial lessons. Before
 * a course opens, it decides whether a trial prompt is needed. The pool lives only in memory, so
 * it lasts as long as the process. checkShowFreeLessonDialog returns true when it showed a dialog,
 * and the caller should then stop. Actually spending a trial is left to the listener callback.
 */
package com.melmenex.koreanclass.app.course.classroom;

import android.content.Context;

import com.melmenex.koreanclass.core.data.UserInfo;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;

import java.util.HashMap;

/**
 * Class Room Manager
 */

public class ClassRoomManager {
    private static ClassRoomManager mClassRoomManager;
    /**
     * Each course id is stored as both key and value. Only the keys are ever checked.
     */
    private HashMap<Integer, Integer> mFreeLessonPool = new HashMap<Integer, Integer>();

    private ClassRoomManager() {

    }

    public static ClassRoomManager instance() {
        if (mClassRoomManager == null) {
            synchronized (ClassRoomManager.class) {
                if (mClassRoomManager == null) {
                    mClassRoomManager = new ClassRoomManager();
                }
            }
        }
        return mClassRoomManager;
    }

    public boolean isInFreeLessonPool(int courseId) {
        return mFreeLessonPool.containsKey(courseId);
    }

    // The pool is keyed by int ids; non-numeric ids are never in it
    private boolean isInFreeLessonPool(String courseId) {
        try {
            return mFreeLessonPool.containsKey(Integer.valueOf(courseId));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void putInFreeLessonPool(int courseId) {
        mFreeLessonPool.put(courseId, courseId);
    }

    public boolean isFreeLessonUnlimited() {
        // A cost that does not parse as an integer throws NumberFormatException here, as it also
        // does in checkShowFreeLessonDialog.
        return AccountManager.instance().isLogin() && Integer.parseInt(AccountManager.instance().getUserInfo().getCost()) > 0;
    }

    /**
     * 判断是否需要弹出免费课程提示
     */
    public boolean checkShowFreeLessonDialog(Context context, String courseId, final OnFreeLessonConsumeListener listener) {
        if (AccountManager.instance().isLogin()) {
            UserInfo userInfo = AccountManager.instance().getUserInfo();
            // User types "1" and "2", any VIP level above 0, a positive cost, or a pooled course
            // all skip the prompt. For example, type "0", VIP 0, cost "0" and unpooled course "15"
            // with 3 trials left shows a confirm dialog citing 3 and returns true.
            if (!userInfo.getUserType().equals(String.valueOf(2)) && !userInfo.getUserType().equals(String.valueOf(1))
                    && userInfo.getVIPLevel() <= 0 && Integer.parseInt(userInfo.getCost()) <= 0 &&
                    !isInFreeLessonPool(courseId)) {
                if (userInfo.getFreeLessonCount() > 0) {
                    DialogUtils.showMessageDialog(context, "提示",
                            String.format("您还有%d次免费试听机会，试听本课将用去一次机会。是否试听？",
                                    userInfo.getFreeLessonCount()), new BaseDialog.OnButtonClickListener<MessageDialog>() {
                        @Override
                        public void onClick(MessageDialog dialog) {
                            // The listener fires only from the confirm button. The other button
                            // gets a null handler, so dismissing consumes nothing.
                            if (listener != null) {
                                listener.onFreeLessonConsume();
                            }
                        }
                    }, null);
                } else {
                    // With no trials left, an information dialog is shown. The method still
                    // returns true, so the caller is held back.
                    DialogUtils.showMessageDialog(context, "您的免费试听机会已经用完");
                }
                return true;
            }
            return false;
        }
        // A false result means enter without any prompt. A logged-out user always gets false.
        return false;
    }

    public interface OnFreeLessonConsumeListener {
        void onFreeLessonConsume();
    }
}
