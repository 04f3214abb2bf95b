/*
 * Callback that receives the id and nickname of a user acted upon.
 */
package com.melmenex.koreanclass.app.course.classroom;

public interface OnUserActionListener {
    public void onUserAction(String userId, String nickName);
}
