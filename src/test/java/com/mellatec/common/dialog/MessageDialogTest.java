/*
 * Checks the message dialogs built by DialogUtils and MessageDialog, and the spinning
 * WaitingDialog, inside a Robolectric activity. Each button press goes through click, which also
 * runs the main looper, so listener calls and any dismiss they trigger have happened before the
 * next assertion. Listener calls are appended to mCalls in order, and later assertions index into
 * it knowing what earlier dialogs in the same test added.
 */
package com.mellatec.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmenex.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    /**
     * Host activity, built afresh by setUp before each test.
     */
    private Activity mActivity;
    /**
     * Shared by every dialog in one test, so its indexes depend on the order of the clicks.
     */
    private final List<Object> mCalls = new ArrayList<Object>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted; without it the dismiss may not
        // have happened when isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmDialogButtonsCallTheirListenerThenDismiss() {
        // A null title falls back to the default heading checked below.
        MessageDialog dialog = DialogUtils.showMessageDialog(mActivity, null, "确定退出登录吗？",
                "退出", d -> mCalls.add("退出"), "再想想", d -> mCalls.add("再想想"));
        assertTrue(dialog.isShowing());
        assertEquals("提示", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The message text is the first child of the first child of the body container.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.dialog_body)).getChildAt(0);
        assertEquals("确定退出登录吗？", ((TextView) scroll.getChildAt(0)).getText().toString());
        // from Ice Cream Sandwich on the positive button is the right one
        assertEquals("退出", ((TextView) dialog.findViewById(R.id.button_right)).getText().toString());
        click(dialog, R.id.button_right);
        // Only the positive listener ran.
        assertEquals("[退出]", mCalls.toString());
        assertFalse(dialog.isShowing());

        // Overload without button texts; its positive listener records the dialog object itself
        // rather than a string.
        MessageDialog second = DialogUtils.showMessageDialog(mActivity, "升级", "发现新版本",
                d -> mCalls.add(d), d -> mCalls.add("取消"));
        assertEquals("升级", ((TextView) second.findViewById(R.id.title)).getText().toString());
        assertEquals("取消", ((TextView) second.findViewById(R.id.button_left)).getText().toString());
        click(second, R.id.button_left);
        // Index 1, because index 0 still holds the entry from the first dialog.
        assertEquals("取消", mCalls.get(1));
        assertFalse(second.isShowing());
    }

    @Test
    public void positiveButtonKeepsDialogOpenWhenAskedButNegativeAlwaysCloses() {
        // No title and a null negative listener; the left button still exists, as the later click
        // shows.
        MessageDialog dialog = new MessageDialog(mActivity, "内容", d -> mCalls.add(d), null);
        // With this off, the positive press runs its listener but leaves the dialog open.
        dialog.setDismissOnButtonClick(false);
        dialog.show();
        click(dialog, R.id.button_right);
        // The listener is handed the dialog it belongs to.
        assertSame(dialog, mCalls.get(0));
        assertTrue(dialog.isShowing());
        // The negative button closes the dialog even with dismiss-on-click off and no listener.
        click(dialog, R.id.button_left);
        assertFalse(dialog.isShowing());

        // message only: no listeners, a tap just closes it
        MessageDialog info = DialogUtils.showMessageDialog(mActivity, "已保存");
        click(info, R.id.button_right);
        assertFalse(info.isShowing());
        // Still only the one entry from the first dialog: the message-only dialog added nothing.
        assertEquals(1, mCalls.size());
    }

    @Test
    public void waitingDialogSpinsWhileShownAndStopsWhenDismissed() {
        WaitingDialog waiting = new WaitingDialog(mActivity);
        waiting.setMessage("正在提交...");
        waiting.show();
        // Runs posted work so the progress animation has been started before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waiting.isShowing());
        View progress = waiting.findViewById(R.id.waiting_progress);
        assertNotNull(progress.getAnimation());
        assertEquals("正在提交...", ((TextView) waiting.findViewById(R.id.waiting_message)).getText().toString());

        waiting.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.isShowing());
        // Dismissing also clears the animation from the same progress view.
        assertNull(progress.getAnimation());
    }
}
