/*
 * A dialog holding an emoticon-and-text input layout with voice input turned off. When the user
 * sends, the input is cleared, the emoticon panel is hidden, send is enabled again and only the
 * text goes to an optional OnSendListener. show() focuses the input and brings up the soft
 * keyboard after a short delay, and dismiss() hides the keyboard before closing. One
 * InputMethodManager, fetched in the constructor, serves both.
 */
package com.melmenex.koreanclass.app.component;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.module.account.AccountManager;
import com.mellatec.common.dialog.DialogPanel;
import com.mellatec.common.emoji.EmoticonsWithInputLayout;

public class InputDialogPanel extends DialogPanel {
    private EmoticonsWithInputLayout mEmoticonsWithInputLayout;
    private InputMethodManager mInputMethodManager;


    public InputDialogPanel(Context context, final OnSendListener listener) {
        super(context, R.style.TransParentDialogPanel);
        View view = getLayoutInflater().inflate(R.layout.input_dialog_panel, null, false);
        setContentView(view);

        mEmoticonsWithInputLayout = (EmoticonsWithInputLayout) view.findViewById(R.id.emoticon_input);
        mEmoticonsWithInputLayout.setVoiceEnable(false);
        mEmoticonsWithInputLayout.setAccountManager(AccountManager.instance());

        mEmoticonsWithInputLayout.setOnInputContentSendListener(new EmoticonsWithInputLayout.OnInputContentSendListener() {
            @Override
            public void onSend(int vocuTime, String inputString) {
                // The input is reset before the listener runs, so the listener must use the
                // inputString argument; reading the field would give empty text. The vocuTime
                // argument is dropped.
                mEmoticonsWithInputLayout.clearCommentInput();
                mEmoticonsWithInputLayout.hidePanel();
                mEmoticonsWithInputLayout.setSendEnable(true);

                if (listener != null) {
                    listener.onSend(inputString);
                }
            }
        });


        // Read once here and kept in a field, because show() and dismiss() both need it later.
        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public EmoticonsWithInputLayout getEmoticonsWithInputLayout() {
        return mEmoticonsWithInputLayout;
    }

    /**
     * The keyboard is hidden before super.dismiss() while the focused view's window token is still
     * attached. If no view in the dialog holds focus, the keyboard is left as it is.
     */
    @Override
    public void dismiss() {
        View focus = getCurrentFocus();
        if (focus != null) {
            mInputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        super.dismiss();
    }


    @Override
    public void show() {
        super.show();
        // Posted 200 ms later on the layout so that focus and the keyboard request run after
        // super.show() has put the dialog window on screen, not in the same pass.
        mEmoticonsWithInputLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mEmoticonsWithInputLayout.getInput().requestFocus();
                mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }, 200);

    }

    /**
     * Receives only the sent text. The constructor accepts a null listener, and in that case a
     * send only clears and resets the input.
     */
    public interface OnSendListener {
        void onSend(String content);
    }
}
