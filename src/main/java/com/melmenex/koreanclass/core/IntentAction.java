/*
 * Holds the intent action string that asks to show the video list.
 */
package com.melmenex.koreanclass.core;

public class IntentAction {

    public static final String ACTION_SHOW_VIDEO_LIST = "action_show_video_list";
}
