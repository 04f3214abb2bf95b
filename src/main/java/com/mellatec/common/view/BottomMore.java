/*
 * Builds a list footer that shows load-more status and forwards taps to a caller's listener.
 * update stores the status and switches the label, spinner animation and enabled state to match.
 * The click handler ignores taps while loading or after all data has loaded. Callers own the
 * status; the footer never changes it by itself.
 */
package com.mellatec.common.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.common.R;
import com.mellatec.common.DataRequestStatus;

public class BottomMore {

    private TextView mMoreTextView;
    private ImageView mLoadImageView;
    private View mRootView;
    private Animation mAnimation;
    /**
     * update is not called in the constructor, so the layout's own text shows until the first
     * update call.
     */
    private DataRequestStatus mDataRequestStatus = DataRequestStatus.IDLE;

    public BottomMore(LayoutInflater inflater, final View.OnClickListener listener) {
        mRootView = inflater.inflate(R.layout.list_bottom_more_layout, null, false);
        mMoreTextView = (TextView) mRootView.findViewById(R.id.bottom_more_txt);
        mLoadImageView = (ImageView) mRootView.findViewById(R.id.load_image);
        mAnimation= AnimationUtils.loadAnimation(mRootView.getContext(), R.anim.unlimited_rotate);

        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are dropped while a request runs or after everything has loaded, while IDLE
                // and FAILED pass through to the listener.
                if(mDataRequestStatus == DataRequestStatus.STARTED || mDataRequestStatus == DataRequestStatus.COMPLETE){
                    return;
                }
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void update(DataRequestStatus status, CharSequence text) {
        // The status label is set first and then replaced by text when it is non-null, so a null
        // text keeps the status's default label.
        update(status);
        if (text != null)
            mMoreTextView.setText(text);
    }


    public DataRequestStatus getDataRequestStatus() {
        return mDataRequestStatus;
    }

    public void update(DataRequestStatus status) {
        mDataRequestStatus = status;
        // Each branch sets the enabled state, label and spinner, so nothing carries over from the
        // previous status.
        switch (mDataRequestStatus) {
            case STARTED:
                mRootView.setEnabled(false);
                mMoreTextView.setText("正在加载,请稍候...");
                mLoadImageView.setVisibility(View.VISIBLE);
                mLoadImageView.startAnimation(mAnimation);
                break;
            case FAILED:
                mRootView.setEnabled(true);
                mMoreTextView.setText("加载失败,请点击重试...");
                mLoadImageView.clearAnimation();
                mLoadImageView.setVisibility(View.GONE);
                break;
            case COMPLETE:
                mRootView.setEnabled(false);
                mMoreTextView.setText("没有更多数据");
                mLoadImageView.clearAnimation();
                mLoadImageView.setVisibility(View.GONE);
                break;
            // Any other status, IDLE included, shows the tap-to-load label and leaves the footer
            // clickable.
            default:
                mRootView.setEnabled(true);
                mMoreTextView.setText("点击加载更多...");
                mLoadImageView.clearAnimation();
                mLoadImageView.setVisibility(View.GONE);
                break;
        }
    }

    public View getView() {
        return mRootView;
    }
}
