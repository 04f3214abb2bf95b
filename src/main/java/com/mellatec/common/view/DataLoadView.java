/*
 * Covers a parent container with a full-size loading panel and moves it through loading, success
 * and failure states. The panel is added to the parent at construction. startLoading shows a
 * message and a spinner, and loadSuccess hides the whole panel. loadFail keeps the panel visible
 * with an error message and makes it a tap target that calls the reload listener.
 */
package com.mellatec.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.common.R;

public class DataLoadView {
    private ImageView mLoadCycleProgress;
    private TextView mLoadMessage;
    private Context mContext;
    private Animation mAnimation;
    private View mRootView;
    private OnReloadListener mOnReloadListener;

    public DataLoadView(Context context, OnReloadListener onReloadListener, ViewGroup parent) {
        mContext = context;
        mOnReloadListener = onReloadListener;
        mRootView = LayoutInflater.from(context).inflate(R.layout.data_load_layout, null);
        mLoadCycleProgress = (ImageView) mRootView.findViewById(R.id.load_progress);
        mLoadMessage = (TextView) mRootView.findViewById(R.id.load_message);
        mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.unlimited_rotate);
        // Added after the parent's existing children, so it overlays them at full size.
        parent.addView(mRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void startLoading(CharSequence message) {
        mRootView.setVisibility(View.VISIBLE);
        mLoadCycleProgress.setVisibility(View.VISIBLE);
        // A null or empty message falls back to the built-in loading text.
        mLoadMessage.setText(TextUtils.isEmpty(message) ? "数据加载中..." : message);
        // Clears the reload handler that a previous loadFail may have set, so taps during loading
        // do nothing.
        mRootView.setOnClickListener(null);
        // The spin animation starts 200 ms after the panel is shown.
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoadCycleProgress.startAnimation(mAnimation);
            }
        }, 200);
    }

    public void loadSuccess() {
        mLoadCycleProgress.setVisibility(View.INVISIBLE);
        mLoadCycleProgress.clearAnimation();
        mRootView.setVisibility(View.GONE);
        mRootView.setOnClickListener(null);
    }

    public void setLoadInfo(CharSequence message) {
        mLoadMessage.setText(message);
    }


    public void loadFail(CharSequence message) {
        mRootView.setVisibility(View.VISIBLE);
        mLoadMessage.setText(TextUtils.isEmpty(message) ? "数据加载失败，请点击重试..." : message);
        // The spinner is cleared after the same 200 ms delay as in startLoading, so a failure
        // reported right after starting runs after the pending animation start and doesn't leave
        // it spinning.
        mRootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoadCycleProgress.setVisibility(View.INVISIBLE);
                mLoadCycleProgress.clearAnimation();
            }
        }, 200);
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnReloadListener != null) {
                    mOnReloadListener.onReload();
                }
            }
        });
    }

    public interface OnReloadListener {
        void onReload();
    }


}
