/*
 * Classroom settings screen with a submit action in the action bar. onCreate sets the title and
 * action text, inflates the layout and binds the text-chat switch and the two microphone timing
 * fields. onActionEvent only defers to the base class, and start opens the screen from a given
 * Context.
 */
package com.melmenex.koreanclass.app.course.classroom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.mellatec.common.activity.StickActionBarActivity;

/**
 * 课堂设置
 */

public class ClassRoomSettingActivity extends StickActionBarActivity {

    private ImageView mTxtEnable;
    private TextView mMicTime;
    private TextView mMicDelayTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("课堂设置");
        setActionText("提交");
        setContentView(R.layout.class_room_setting_layout);
        mTxtEnable = (ImageView) findViewById(R.id.class_setting_txt_enable);
        mMicTime = (TextView) findViewById(R.id.class_setting_mic_order);
        mMicDelayTime = (TextView) findViewById(R.id.class_setting_mic_delay);
    }

    @Override
    protected void onActionEvent() {
        super.onActionEvent();
    }

    /**
     * Pass an Activity context, because the intent does not set FLAG_ACTIVITY_NEW_TASK, which a
     * non-Activity context needs.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, ClassRoomSettingActivity.class));
    }
}
