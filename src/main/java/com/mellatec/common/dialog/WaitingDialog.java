/*
 * A dialog showing a spinning progress image and a message, styled with Theme_Dialog_Waiting. The
 * rotate animation is loaded once in the constructor, started on each show and cleared by a
 * dismiss listener, so the image spins only while the dialog is showing. The message and the
 * progress image can be replaced at any time through the setters.
 */
package com.mellatec.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmenex.common.R;

public class WaitingDialog extends Dialog
{
    private static final String LOG_TAG = "WaitingDialog";

    private View mContentView;
    private ImageView mWaitingProgress;
    private TextView mWaitingMessage;

    private Animation mAnimation;

    public WaitingDialog(Context context)
    {
        super(context, R.style.Theme_Dialog_Waiting);

        // Touches outside the dialog do not close it; this call leaves the back key unaffected.
        setCanceledOnTouchOutside(false);
        mContentView = View.inflate(context, R.layout.dialog_body_waiting, null);
        mWaitingProgress = (ImageView)mContentView.findViewById(R.id.waiting_progress);
        mWaitingMessage = (TextView)mContentView.findViewById(R.id.waiting_message);

        mAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);

        setContentView(mContentView);
        mContentView.setBackgroundResource(R.drawable.bg_dialog_waiting);

        // A Dialog holds only one dismiss listener. If a caller later calls setOnDismissListener,
        // it replaces this one, and the rotation is then no longer cleared on dismiss.
        setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                mWaitingProgress.clearAnimation();
            }
        });
    }

    /**
     * messageResId is a string resource shown as the message.
     */
    public WaitingDialog(Context context, int messageResId)
    {
        this(context);
        setMessage(messageResId);
    }

    public void setProgressDrawable(int drawableRes)
    {
        mWaitingProgress.setImageResource(drawableRes);
    }

    public void setProgressDrawable(Drawable drawable)
    {
        mWaitingProgress.setImageDrawable(drawable);
    }

    public void setMessage(CharSequence message)
    {
        mWaitingMessage.setText(message);
    }

    public void setMessage(int messageRes)
    {
        mWaitingMessage.setText(messageRes);
    }

    /**
     * The rotation starts only after super.show() has displayed the dialog. The same Animation
     * object is reused on every show.
     */
    @Override
    public void show()
    {
        super.show();
        mWaitingProgress.startAnimation(mAnimation);
    }
}
