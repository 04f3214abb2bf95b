/*
 * Builds a dialog from one inflated layout split into a header, a body and a footer, where the
 * header holds a title and an optional action view and the footer holds two buttons. The subclass
 * supplies the body through onCreateBodyView, and its onButtonClickEvent result is handed to
 * whichever button listener fires. Which physical button is positive depends on the platform check
 * in isLeftHandedCoordination, and callers set the texts and listeners later through setButton.
 */
package com.mellatec.common.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.common.R;
import com.mellatec.common.lib.utils.OsUtils;

/**
 * 两个按钮的对话框
 * 
 */
public abstract class BaseDialog extends Dialog {

	/**
	 * When false, only the negative button closes the dialog and the positive button leaves it
	 * open.
	 */
	private boolean mDismissOnButtonClick = true;

	private OnButtonClickListener mOnPositiveButtonClickListener;
	private OnButtonClickListener mOnNegativeButtonClickListener;

	private View mRootView;
	private ViewGroup mHeader;
	private ViewGroup mBody;
	private ViewGroup mFooter;

	private TextView mTitleView;
	private View mActionView;
	private ImageView mActionIcon;

	private Button mPositiveButton;
	private Button mNegativeButton;

	public BaseDialog(Context context) {
		this(context, R.style.Theme_Dialog);
	}

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		mRootView = View.inflate(getContext(), R.layout.dialog_main, null);
		mHeader = (ViewGroup) mRootView.findViewById(R.id.dialog_header);
		mBody = (ViewGroup) mRootView.findViewById(R.id.dialog_body);
		mFooter = (ViewGroup) mRootView.findViewById(R.id.dialog_footer);

		mTitleView = (TextView) mHeader.findViewById(R.id.title);
		mActionView = mHeader.findViewById(R.id.action_view);
		mActionIcon = (ImageView) mHeader.findViewById(R.id.action_icon);

		Button leftButton = (Button) mFooter.findViewById(R.id.button_left);
		Button rightButton = (Button) mFooter.findViewById(R.id.button_right);

		// When OsUtils.hasIceCreamSandwich() is false the positive action sits on the left button,
		// otherwise on the right; all other methods reach the buttons only through mPositiveButton
		// and mNegativeButton.
		if (isLeftHandedCoordination()) {
			mPositiveButton = leftButton;
			mNegativeButton = rightButton;
		} else {
			mPositiveButton = rightButton;
			mNegativeButton = leftButton;
		}

		bindButtonEvent();
		setActionViewVisible(false);

		// onCreateBodyView runs inside this super constructor, before a subclass's own field
		// initializers run, so any subclass field assigned there must have no initializer or it
		// would be overwritten afterwards.
		mBody.addView(onCreateBodyView(getContext()));

		setContentView(mRootView);
	}

	/** 左右手协调规则，是否采用左手协调的按钮方式 */
	private boolean isLeftHandedCoordination() {
		return !OsUtils.hasIceCreamSandwich();
	}

	private void bindButtonEvent() {
		View.OnClickListener buttonClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == mPositiveButton) {
					if (mOnPositiveButtonClickListener != null) {
						// Both listeners receive the same subclass-defined object, for example the
						// dialog itself when a subclass returns this.
						mOnPositiveButtonClickListener.onClick(onButtonClickEvent());
					}
				} else if (v == mNegativeButton) {
					if (mOnNegativeButtonClickListener != null) {
						mOnNegativeButtonClickListener.onClick(onButtonClickEvent());
					}
				}
				// The negative button always dismisses, while the positive one dismisses only
				// while mDismissOnButtonClick is true, which is the default.
				if (mDismissOnButtonClick || v == mNegativeButton) {
					dismiss();
				}
			}
		};
		mPositiveButton.setOnClickListener(buttonClickListener);
		mNegativeButton.setOnClickListener(buttonClickListener);

		mPositiveButton.setText("确定");
		mNegativeButton.setText("取消");
	}

	public void setActionIcon(int iconId) {
		mActionIcon.setImageResource(iconId);
	}

	public void setActionViewVisible(boolean visible) {
		mActionView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setActionViewOnClickListener(View.OnClickListener listener) {
		mActionView.setOnClickListener(listener);
	}

	public void setHeaderVisible(boolean visible) {
		mHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setFooterVisible(boolean visible) {
		mFooter.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setBackgroundResource(int resId) {
		mRootView.setBackgroundResource(resId);
		mHeader.setBackgroundResource(resId);
		mFooter.setBackgroundResource(resId);
		mBody.setBackgroundResource(resId);
	}

	public void setBackgroundColor(int color) {
		mRootView.setBackgroundColor(color);
		mHeader.setBackgroundColor(color);
		mFooter.setBackgroundColor(color);
		mBody.setBackgroundColor(color);
		// Unlike the resource and drawable variants, this colour variant also paints the title
		// view.
		mTitleView.setBackgroundColor(color);
	}

	@SuppressLint("NewApi")
	public void setBackgroundDrawable(Drawable drawable) {
		// setBackground is used when OsUtils.hasJellyBean() is true and the older
		// setBackgroundDrawable otherwise; both apply the same drawable to the root and the three
		// sections.
		if (OsUtils.hasJellyBean()) {
			mRootView.setBackground(drawable);
			mHeader.setBackground(drawable);
			mFooter.setBackground(drawable);
			mBody.setBackground(drawable);
		} else {
			mRootView.setBackgroundDrawable(drawable);
			mHeader.setBackgroundDrawable(drawable);
			mFooter.setBackgroundDrawable(drawable);
			mBody.setBackgroundDrawable(drawable);
		}
	}

	public void setButton(int positiveTextId, OnButtonClickListener positiveListener, int negativeTextId,
			OnButtonClickListener negativeListener) {
		setButton(getContext().getString(positiveTextId), positiveListener, getContext()
				.getString(negativeTextId), negativeListener);
	}

	public void setButton(CharSequence positiveText, OnButtonClickListener positiveListener,
			CharSequence negativeText, OnButtonClickListener negativeListener) {
		// Both buttons are made visible and both listeners replaced; with a null listener, a click
		// only applies the dismiss rule.
		mPositiveButton.setVisibility(View.VISIBLE);
		mNegativeButton.setVisibility(View.VISIBLE);
		mPositiveButton.setText(positiveText);
		mNegativeButton.setText(negativeText);
		mOnPositiveButtonClickListener = positiveListener;
		mOnNegativeButtonClickListener = negativeListener;
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		// The title goes to the framework dialog and also into the header's own text view.
		super.setTitle(title);
		mTitleView.setText(title);
	}

	public void setTitleIcon(int titleIconId) {
		// Places the icon to the left of the title text; 0 for the other sides means no drawable
		// there.
		mTitleView.setCompoundDrawablesWithIntrinsicBounds(titleIconId, 0, 0, 0);
	}

	/**
	 * 点击按钮是否关闭对话框，默认关闭
	 */
	public void setDismissOnButtonClick(boolean dismiss) {
		mDismissOnButtonClick = dismiss;
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		// Exceptions from the framework dismiss are caught and printed, so a button click that
		// dismisses never propagates them.
		try {
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 子类实现body */
	protected abstract View onCreateBodyView(Context context);

	/** 子类实现按钮点击事件 */
	protected abstract <T> T onButtonClickEvent();

	/** 按钮点击事件回调 */
	public interface OnButtonClickListener<T> {
		void onClick(T data);
	}

}
