/*
 * Shows a share panel for a video with five share targets and a cancel entry, inflated from
 * video_share_dialog_panel. Each target view gets a click handler that dismisses the panel first
 * and then, if a listener was passed, calls the matching OnVideoShareListener method. Cancel only
 * dismisses.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melmenex.common.R;

public class VideoShareDialogPanel extends DialogPanel {


    /**
     * One callback per target. Each is called after dismiss, and none receives the clicked view or
     * any content.
     */
    public interface OnVideoShareListener {
        void onWeiboShare();
        void onWeixinFriendShare();
        void onWeixinCircleShare();
        void onQZoneShare();
        void onQQFriendShare();
    }

    /**
     * mWeixinCircle is found by the share_weixin_panel id, while mWeixinFriend uses
     * weixin_friend_panel.
     */
    private View mWeibo, mQZone, mWeixinCircle, mWeixinFriend, mQQFriend;

    private TextView mCancel;

    /**
     * listener is final so the anonymous handlers can capture it. It is never stored, so the
     * callbacks cannot be changed after construction, and a null listener makes every target only
     * close the panel.
     */
    public VideoShareDialogPanel(Context context, final OnVideoShareListener listener) {
        super(context);
        // Inflated with no parent view, then set as the dialog's content.
        View view = LayoutInflater.from(context).inflate(R.layout.video_share_dialog_panel, null, false);
        setContentView(view);
        mCancel = (TextView) view.findViewById(R.id.share_cancel);
        mWeibo = view.findViewById(R.id.share_weibo_panel);
        mQZone = view.findViewById(R.id.share_qqzone_panel);
        mWeixinCircle = view.findViewById(R.id.share_weixin_panel);
        mWeixinFriend = view.findViewById(R.id.weixin_friend_panel);
        mQQFriend = view.findViewById(R.id.qq_friend_panel);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The same order, dismiss first and then notify, is used by every target handler below.
        mWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onWeiboShare();
                }
            }
        });
        mQZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onQZoneShare();
                }
            }
        });
        mWeixinCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onWeixinCircleShare();
                }
            }
        });

        mWeixinFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onWeixinFriendShare();
                }
            }
        });

        mQQFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onQQFriendShare();
                }
            }
        });
    }
}
