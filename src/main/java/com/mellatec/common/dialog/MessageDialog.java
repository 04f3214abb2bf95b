/*
 * Shows a scrollable dialog with a header, a fixed title, a single text message and two buttons.
 * The message view is created in onCreateScrollableBodyView, which must have run by the time each
 * constructor sets its text. Constructors take the message and button labels either as resource
 * ids or as text, and the shorter forms use the shared ok and cancel labels. The message and a
 * left icon can be changed after construction.
 */
package com.mellatec.common.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melmenex.common.R;

/**
 * 信息对话框
 */
public class MessageDialog extends ScrollableDialog {
    private TextView mMessageView;
    
    public MessageDialog(Context context, int messageId,
            int positiveButtonText, OnButtonClickListener<MessageDialog> positiveButtonClickListener,
            int negativeButtonText, OnButtonClickListener<MessageDialog> negativeButtonClickListener) {                    
        super(context);
        // TextView resolves this as a string resource.
        mMessageView.setText(messageId);
        setButton(positiveButtonText, positiveButtonClickListener, 
                negativeButtonText, negativeButtonClickListener);
        setHeaderVisible(true);
        setTitle("提示");
	}
    
    public MessageDialog(Context context, CharSequence messageText,
            CharSequence positiveButtonText, OnButtonClickListener<MessageDialog> positiveButtonClickListener,
            CharSequence negativeButtonText, OnButtonClickListener<MessageDialog> negativeButtonClickListener) {                    
        super(context);
        mMessageView.setText(messageText);
        setButton(positiveButtonText, positiveButtonClickListener, 
                negativeButtonText, negativeButtonClickListener);
        setHeaderVisible(true);
        setTitle("提示");
    }
    
	public MessageDialog(Context context, int messageId,
	        OnButtonClickListener<MessageDialog> positiveButtonClickListener,
	        OnButtonClickListener<MessageDialog> negativeButtonClickListener) {
		// Resolves the id to text here and reuses the text constructor, which supplies the default
		// button labels.
		this(context, context.getString(messageId), positiveButtonClickListener, negativeButtonClickListener);
	}
	
	public MessageDialog(Context context, CharSequence messageText,
	        OnButtonClickListener<MessageDialog> positiveButtonClickListener,
	        OnButtonClickListener<MessageDialog> negativeButtonClickListener) {
	    super(context);	    
        mMessageView.setText(messageText);
        setButton(R.string.ok, positiveButtonClickListener, 
                R.string.cancel, negativeButtonClickListener);
        setHeaderVisible(true);
        setTitle("提示");
    }

    @Override
    protected View onCreateScrollableBodyView(Context context) {
        mMessageView = (TextView) View.inflate(context, R.layout.dialog_body_message, null);
        return mMessageView;
    }
    
    public void setMessage(CharSequence messageText) {
        mMessageView.setText(messageText);
    }
    
    public void setMessage(int messageId) {
        mMessageView.setText(messageId);
    }
    
    public void setMessageIcon(int leftDrawableResourceId) {
        // Places the drawable to the left of the text and clears the other three sides; passing 0
        // removes the icon.
        mMessageView.setCompoundDrawablesWithIntrinsicBounds(leftDrawableResourceId, 0, 0, 0);
    }

	@Override
	protected MessageDialog onButtonClickEvent() {		
		return this;
	}
}
