/*
 * Offers three payment choices and a cancel control in one panel. Each choice dismisses the panel
 * before calling the matching OnPayListener method. With a null listener, a choice only closes the
 * panel.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melmenex.common.R;

public class PaySelectDialogPanel extends DialogPanel {
	private TextView mCancel;
    private View mEpayView;
    private View mAliPayView;
    private View mAliQuickPayView;
    
	public PaySelectDialogPanel(Context context, final OnPayListener listener) {
		super(context);
		final View view = getLayoutInflater().inflate(R.layout.pay_select_dialog_panel, null, false);
		setContentView(view);
		mCancel = (TextView) view.findViewById(R.id.pay_cancel);
		mEpayView = view.findViewById(R.id.epay_panel);
		mAliPayView = view.findViewById(R.id.alipay_panel);
		mAliQuickPayView = view.findViewById(R.id.ali_quick_panel);
		// The epay panel starts disabled, though its click listener is still attached below.
		mEpayView.setEnabled(false);
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mEpayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal comes before the callback in each branch, so the panel is closed even
				// if the listener throws.
				dismiss();
				if (listener != null) {
					listener.onEpayEvent();
				}
			}
		});
		mAliPayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onAliPayEvent();
				}
			}
		});
		mAliQuickPayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onAliQuickPayEvent();
				}
			}
		});
	}
	
    /**
     * Callbacks for the three choices; cancel only dismisses and has no callback of its own.
     */
    public interface OnPayListener {
    	void onEpayEvent();
    	void onAliPayEvent();
    	void onAliQuickPayEvent();
    }
}
