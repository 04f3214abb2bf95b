/*
 * Dialog shown while calling another user, displaying that user's avatar, gender icon and
 * nickname, which callers set through the bind methods after construction. A touch outside does
 * not close it, and the refuse button dismisses it and disconnects the voice server through
 * P2PChatManager.
 */
package com.melmenex.koreanclass.app.plaza;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.koreanclass.R;
import com.mellatec.common.lib.utils.ImageCacheUtils;

public class CallDialog extends Dialog{
    private ImageView mAvatar;
    private TextView mTextView;
    private ImageView mGender;
    private Button mCancel;
    public CallDialog(Context context) {
        super(context, R.style.Theme_Dialog_Waiting);
        setCanceledOnTouchOutside(false);
        View contentView = View.inflate(context,R.layout.call_dialog_layout,null);
        mAvatar = (ImageView)contentView.findViewById(R.id.receive_avatar);
        mGender = (ImageView)contentView.findViewById(R.id.receive_gender);
        mTextView = (TextView)contentView.findViewById(R.id.receive_txt);
        mCancel = (Button)contentView.findViewById(R.id.chat_refuse);
        setContentView(contentView);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, then the voice server connection is dropped.
                CallDialog.this.dismiss();
                P2PChatManager.get().disconnectVoiceServer();
            }
        });
    }

    public void bindAvatar(String avatar){
        // The request uses the avatar view's current width and height, which are 0 before the
        // dialog has been laid out; the default avatar drawable is passed along with the URL.
        ImageCacheUtils.requestImage(mAvatar,avatar,mAvatar.getWidth(),mAvatar.getHeight(),R.drawable.icon_avatar_default);
    }

    public void bindGender(int gender){
        // Gender 1 shows the male icon; every other value, including 0, shows the female icon.
        mGender.setImageResource(gender == 1?R.drawable.icon_chat_male:R.drawable.icon_chat_female);
    }

    public void bindNickname(String name){
        // The nickname is inserted into the "calling" text; a null name is printed as "null" by
        // String.format.
        mTextView.setText(String.format("正在呼叫%s~~~~",name));
    }
}
