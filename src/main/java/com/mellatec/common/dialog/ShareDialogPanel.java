/*
 * Panel that offers three share targets under a settable title, plus a cancel control. Each target
 * dismisses the panel before calling its OnShareListener method, and with a null listener a target
 * only closes the panel. The three label TextViews have getters so callers can change their text.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melmenex.common.R;

public class ShareDialogPanel extends DialogPanel {
	private TextView mShareCancel;
	private TextView mTitle;
	private TextView mWeixinTxt;
	private TextView mQQTxt;
	private TextView mMSTxt;
    private View mWeixinPanel;
    private View mQQPanel;
    private View mMSPanel;
    
	public ShareDialogPanel(Context context, CharSequence title, final OnShareListener listener) {
		super(context);
		final View view = getLayoutInflater().inflate(R.layout.share_dialog_panel, null, false);
		setContentView(view);
		mShareCancel = (TextView) view.findViewById(R.id.share_cancel);
		mTitle = (TextView) view.findViewById(R.id.share_dialog_title);
		mWeixinPanel = view.findViewById(R.id.weixin_panel);
		// Found through the panel's own lookup, which works because setContentView above has
		// already attached the inflated view; the qq_txt lookup works the same way.
		mWeixinTxt = (TextView) findViewById(R.id.weixin_txt);
		mQQPanel = view.findViewById(R.id.qq_panel);
		mQQTxt = (TextView) findViewById(R.id.qq_txt);
		mMSPanel = view.findViewById(R.id.ms_panel);
		mMSTxt = (TextView) view.findViewById(R.id.ms_txt);
		mTitle.setText(title);
		
		mShareCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mWeixinPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal comes before the callback, so the panel is closed even if the listener
				// throws.
				dismiss();
				if (listener != null) {
					listener.onWeixinShare();
				}
			}
		});
        mQQPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onQQShare();
				}
			}
		});
        mMSPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onMSShare();
				}
			}
		});
	}
	
	@Override
    public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}
	
	public TextView getWeixinTitle() {
		return mWeixinTxt;
	}

	public TextView getQQTitle() {
		return mQQTxt;
	}

	public TextView getMSTitle() {
		return mMSTxt;
	}

	public interface OnShareListener {
    	void onWeixinShare();
    	void onQQShare();
    	void onMSShare();
    }
}
