/*
 * Declares a single check of whether a user is logged in, given a Context.
 */
package com.mellatec.common.account;

import android.content.Context;

public interface IAccountManager {

    boolean checkLogin(Context context);
}
