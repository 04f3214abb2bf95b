package com.melmenex.koreanclass.app.plaza;

import android.app.Activity;

/**
 * 创建频道: keeps what CreateRoomInputActivity has typed, picked and uploaded
 */
public class CreateRoomActivity extends Activity {

    public static String mChannelName;

    public static String mPhone;

    public static String mQQ;

    public static String mChannelIntro;

    public static String mChannelIconLocal;

    public static String mChannelIconUrl;
}
