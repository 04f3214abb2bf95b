/*
 * Shows a share panel with three share targets and a cancel entry, built from the
 * share_dialog_panel2 layout inside a DialogPanel. The constructor inflates the layout, finds each
 * target view and gives it a click handler that first dismisses the panel and then, if a listener
 * was given, calls the matching Share2Listener method. The title is written into the layout's own
 * title view.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melmenex.common.R;

public class ShareDialogPanel2 extends DialogPanel
{

    /**
     * Callbacks for the three targets; each one runs after the panel has already been dismissed.
     */
    public interface Share2Listener
    {
        void onWeiboShare();
        void onWeixinShare();
        void onQZoneShare();
    }

    private View mCancelView;
    private TextView mTitleView;
    private View mWeiboSharePanel;
    private View mQZoneSharePanel;
    private View mWeixinSharePanel;

    /**
     * May be null; every handler checks it, so with no listener each target only closes the panel.
     */
    private Share2Listener mShare2Listener;

    public ShareDialogPanel2(Context context, Share2Listener shareListener)
    {
        super(context);
        // Inflated with no parent view, then handed to the dialog by setContentView.
        View dialogView = getLayoutInflater().inflate(R.layout.share_dialog_panel2, null, false);
        setContentView(dialogView);

        mShare2Listener = shareListener;

        mCancelView = dialogView.findViewById(R.id.share_cancel);
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        mTitleView = (TextView)dialogView.findViewById(R.id.share_2_title);
        mWeiboSharePanel = dialogView.findViewById(R.id.share_weibo_panel);
        mQZoneSharePanel = dialogView.findViewById(R.id.share_qqzone_panel);
        mWeixinSharePanel = dialogView.findViewById(R.id.share_weixin_panel);

        mWeiboSharePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if (mShare2Listener != null) {
                    mShare2Listener.onWeiboShare();
                }
            }
        });

        mQZoneSharePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if (mShare2Listener != null) {
                    mShare2Listener.onQZoneShare();
                }
            }
        });

        mWeixinSharePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
                if (mShare2Listener != null) {
                    mShare2Listener.onWeixinShare();
                }
            }
        });
    }

    /**
     * The title text goes into the layout's share_2_title view, not through the inherited title
     * handling.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        mTitleView.setText(title);
    }
}
