/*
 * Thin static wrapper around MobclickAgent. init sets the location and debug flags and fetches
 * online config, and the onResume and onPause overloads forward page-session events to the agent.
 */
package com.mellatec.common.statistic;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class Statistic {

	public static final String UMENG_APPKEY = "YOUR_UMENG_APPKEY";
	
	public static void init(Context context){
        MobclickAgent.setAutoLocation(true);
		MobclickAgent.setDebugMode(false);
        MobclickAgent.updateOnlineConfig(context);
	}

	public static void onResume(Context context){
		    MobclickAgent.onResume(context);
	}

	public static void onResume(Context context, String appKey, String channelId)
	{
		    MobclickAgent.onResume(context, appKey, channelId);
	}
	
	public static void onPause(Context context){
		MobclickAgent.onPause(context);
	}
}
