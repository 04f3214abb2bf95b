/*
 * Opens a profile screen, passing the given user info in the launch intent under the key
 * "user_info"; creation runs only the inherited setup.
 */
package com.melmenex.koreanclass.app.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melmenex.koreanclass.core.data.UserInfo;
import com.mellatec.common.activity.StickActionBarActivity;

public class ProfileActivity extends StickActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public static void start(Context context, UserInfo userInfo) {
        // putExtra must accept the argument, so UserInfo is a type Intent can carry, such as
        // Serializable or Parcelable.
        context.startActivity(new Intent(context, ProfileActivity.class).putExtra("user_info", userInfo));
    }

}
