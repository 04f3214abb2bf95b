/*
 * Shows a DialogPanel with a message and two action views, confirm and cancel. Each view dismisses
 * the panel first and then calls its optional click listener. A listener can be set or replaced at
 * any time before the tap. The getters expose the views so callers can set the message and button
 * text.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melmenex.common.R;

/**
 * 信息对话框
 */
public class MessageDialogPanel extends DialogPanel {
    private TextView mMessageView;
    private TextView mPositiveView;
    private TextView mNegativeView;
    private View.OnClickListener mPositiveClick;
    /**
     * Both listeners are read at click time; a null listener means a tap only dismisses the panel.
     */
    private View.OnClickListener mNegativeClick;
    
	public MessageDialogPanel(Context context) {
	    super(context);
		View contentView = getLayoutInflater().inflate(R.layout.message_dialog_panel, null, false);        
        setContentView(contentView);
        
        mMessageView = (TextView)contentView.findViewById(R.id.msg_content);
        
        mPositiveView = (TextView)contentView.findViewById(R.id.msg_confirm);
        mPositiveView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissal comes first, so the listener runs after the panel is closed.
                dismiss();
                if(mPositiveClick != null) {
                    mPositiveClick.onClick(v);
                }
            }
        });
        
        mNegativeView = (TextView)contentView.findViewById(R.id.msg_cancel);
        mNegativeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if(mNegativeClick != null) {
                    mNegativeClick.onClick(v);
                }
            }
        });
	}

    public TextView getMessageView() {
        return mMessageView;
    }

    public TextView getPositiveView() {
        return mPositiveView;
    }

    public TextView getNegativeView() {
        return mNegativeView;
    }
    
    public void setPositiveClick(View.OnClickListener positiveClick) {
        mPositiveClick = positiveClick;
    }
    
    public void setNegativeClick(View.OnClickListener negativeClick) {
        mNegativeClick = negativeClick;
    }
}
