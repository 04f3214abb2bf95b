/*
 * Robolectric tests for the dialog library. Each test shows dialogs or panels on a bare Activity,
 * clicks rows or buttons through their views, and records what the listeners receive in mPicked or
 * in a local events list. Every click goes through a helper that drains the main looper
 * afterwards, so posted callbacks and dismissals have run before the next assertion. The tests
 * check both the recorded values, in order, and whether each dialog stayed open or closed.
 */
package com.mellatec.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmenex.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListDialogTest {

    private Activity mActivity;
    /**
     * JUnit makes a new instance for each test, so the list starts empty every time. Assertions
     * read it by index or through toString, which makes the order of additions part of what is
     * checked.
     */
    private final List<Object> mPicked = new ArrayList<Object>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs everything posted to the main looper, so a click's listeners and dismissals have
     * happened before the test asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickRow(ListView list, int position) {
        // Builds the row view through the adapter and passes it to performItemClick with the
        // position used for both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static ListView bodyList(Dialog dialog) {
        // The list must be the first child of dialog_body.
        return (ListView) ((ViewGroup) dialog.findViewById(R.id.dialog_body)).getChildAt(0);
    }

    private static List<ActionItem> items() {
        return new ArrayList<ActionItem>(Arrays.asList(new ActionItem(1, 0, "拍照"),
                new ActionItem(2, 0, "从相册选择"), new ActionItem(3, 0, "删除")));
    }

    @Test
    public void listDialogsReturnThePickedItems() {
        // The plain list dialog hides its header, and a single row click both reports the item and
        // closes the dialog.
        DialogUtils.showListDialog(mActivity, items(), (mi, position) -> mPicked.add(mi.getTitle()));
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, list.findViewById(R.id.dialog_header).getVisibility());
        clickRow(bodyList(list), 1);
        assertEquals("[从相册选择]", mPicked.toString());
        assertFalse(list.isShowing());

        CheckableActionItem[] genders = { new CheckableActionItem(10, "男"), new CheckableActionItem(20, "女") };
        SingleChoiceListDialog single = new SingleChoiceListDialog(mActivity, genders, d -> mPicked.add(d.getCheckedId()), null);
        single.show();
        clickRow(bodyList(single), 1);
        // A single-choice row click only checks the item. The dialog stays open until the right
        // button confirms the choice.
        assertTrue(single.isShowing());
        assertSame(genders[1], single.getLastClickedItem());
        click(single, R.id.button_right);
        // Entry 1 is the checked id 20 of the second item, autoboxed to Integer and compared with
        // a boxed 20.
        assertEquals(20, mPicked.get(1));

        CheckableActionItem[] days = { new CheckableActionItem(1, "周一"), new CheckableActionItem(2, "周二"),
                new CheckableActionItem(3, "周三") };
        MultiChoiceListDialog multi = new MultiChoiceListDialog(mActivity, days, d -> mPicked.add(d.getCheckedItems()), null);
        multi.show();
        clickRow(bodyList(multi), 0);
        clickRow(bodyList(multi), 2);
        // Clicking row 0 a second time unchecks it, so only days[2] (周三) is reported.
        clickRow(bodyList(multi), 0);
        click(multi, R.id.button_right);
        assertEquals(Arrays.asList(days[2]), mPicked.get(2));
    }

    @Test
    public void editTextDialogHandsTheInputToItsListener() {
        EditTextDialog.EditTextItemData name = new EditTextDialog.EditTextItemData(7, "昵称", "", "请输入昵称",
                InputType.TYPE_CLASS_TEXT, Gravity.LEFT, 4);
        EditTextDialog dialog = new EditTextDialog(mActivity, new EditTextDialog.EditTextItemData[] { name }, d -> {
            CharSequence input = d.getEditTextItemData(7).getInputText();
            // an empty name is refused: the dialog stays open
            if (input.length() > 0) {
                mPicked.add(input.toString());
                d.dismiss();
            }
        }, null);
        // The dialog is kept open on button clicks, so the listener decides when to dismiss it.
        dialog.setDismissOnButtonClick(false);
        dialog.show();
        // The input starts empty, so the listener refuses this first confirm.
        click(dialog, R.id.button_right);
        assertTrue(dialog.isShowing());
        assertTrue(mPicked.isEmpty());

        EditText input = dialog.getEditText(7);
        assertEquals("昵称", ((TextView) dialog.findViewById(R.id.input_label)).getText().toString());
        // the length filter keeps the first 4 characters
        input.setText("韩语小课堂");
        click(dialog, R.id.button_right);
        // Only the first four of the five typed characters reach the listener, and the listener's
        // dismiss closes the dialog.
        assertEquals("[韩语小课]", mPicked.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void optionalDialogReportsTheOption() {
        // The anonymous subclass supplies the dialog's body through onCreateOptionBodyView.
        OptionalDialog dialog = new OptionalDialog(mActivity, R.string.ok, d -> mPicked.add(d.isOptionChecked()), null) {
            @Override
            protected View onCreateOptionBodyView(android.content.Context context) {
                TextView body = new TextView(context);
                body.setText("删除后无法恢复");
                return body;
            }
        };
        dialog.setOptionCheckListener(v -> mPicked.add("option"));
        dialog.show();
        click(dialog, R.id.option);
        click(dialog, R.id.button_right);
        // The option listener fires on the option click, before the confirm, and the confirm then
        // reports the option as checked.
        assertEquals("[option, true]", mPicked.toString());
    }

    @Test
    public void panelsReturnThePickedItemAndClose() {
        // The panel version reports ids; row 2 of items() has id 3.
        DialogUtils.showListDialogPanel(mActivity, items(), (mi, position) -> mPicked.add(mi.getId()));
        Dialog listPanel = ShadowDialog.getLatestDialog();
        clickRow((ListView) listPanel.findViewById(R.id.list_dialog_listview), 2);
        assertFalse(listPanel.isShowing());

        ListPopupPanel popup = new ListPopupPanel(mActivity, 300, 400);
        popup.setData(items());
        // addData appends, so 举报 becomes row 3, after the three entries from items().
        popup.addData(new ActionItem(4, 0, "举报"));
        popup.setOnItemClickListener((parent, view, position, id) -> mPicked.add(popup.getItem(position).getTitle()));
        // The popup must be showing before its row click can close it.
        popup.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        clickRow((ListView) popup.getContentView().findViewById(R.id.pop_listview), 3);
        assertFalse(popup.isShowing());

        DialogUtils.showMessageDialogPanel(mActivity, "是否清除缓存？", "清除", v -> mPicked.add("清除"), "取消", null);
        Dialog messagePanel = ShadowDialog.getLatestDialog();
        assertEquals("是否清除缓存？", ((TextView) messagePanel.findViewById(R.id.msg_content)).getText().toString());
        click(messagePanel, R.id.msg_confirm);
        assertFalse(messagePanel.isShowing());
        // One entry from each check: id 3 from the list panel, 举报 from the popup, and 清除 from the
        // confirm button.
        assertEquals("[3, 举报, 清除]", mPicked.toString());
    }

    @Test
    public void payAndSharePanelsReportTheChosenTarget() {
        List<String> events = new ArrayList<String>();
        DialogUtils.showPaySelectDialogPanel(mActivity, new PaySelectDialogPanel.OnPayListener() {
            public void onEpayEvent() { events.add("epay"); }
            public void onAliPayEvent() { events.add("alipay"); }
            public void onAliQuickPayEvent() { events.add("aliquick"); }
        });
        Dialog pay = ShadowDialog.getLatestDialog();
        // The epay entry starts disabled in this panel, and the click below goes to the Alipay
        // quick entry.
        assertFalse(pay.findViewById(R.id.epay_panel).isEnabled());
        click(pay, R.id.ali_quick_panel);
        assertFalse(pay.isShowing());

        ShareDialogPanel share = new ShareDialogPanel(mActivity, "分享给好友", new ShareDialogPanel.OnShareListener() {
            public void onWeixinShare() { events.add("weixin"); }
            public void onQQShare() { events.add("qq"); }
            public void onMSShare() { events.add("ms"); }
        });
        share.show();
        assertEquals("微信", share.getWeixinTitle().getText().toString());
        // For this panel only the reported event is checked, not whether the panel closes.
        click(share, R.id.qq_panel);

        ShareDialogPanel2 share2 = new ShareDialogPanel2(mActivity, new ShareDialogPanel2.Share2Listener() {
            public void onWeiboShare() { events.add("weibo"); }
            public void onWeixinShare() { events.add("weixin"); }
            public void onQZoneShare() { events.add("qzone"); }
        });
        share2.show();
        click(share2, R.id.share_qqzone_panel);

        int[] targets = { R.id.share_weibo_panel, R.id.weixin_friend_panel, R.id.share_weixin_panel,
                R.id.share_qqzone_panel, R.id.qq_friend_panel };
        // A fresh panel is built for each target, since each click closes its panel. The loop adds
        // one event per id, in the array's order.
        for (int target : targets) {
            VideoShareDialogPanel video = new VideoShareDialogPanel(mActivity, new VideoShareDialogPanel.OnVideoShareListener() {
                public void onWeiboShare() { events.add("v-weibo"); }
                public void onWeixinFriendShare() { events.add("v-friend"); }
                public void onWeixinCircleShare() { events.add("v-circle"); }
                public void onQZoneShare() { events.add("v-qzone"); }
                public void onQQFriendShare() { events.add("v-qq"); }
            });
            video.show();
            click(video, target);
            assertFalse(video.isShowing());
        }
        // The expected order follows the clicks: pay, share, share2, then the five video targets
        // in array order.
        assertEquals("[aliquick, qq, qzone, v-weibo, v-friend, v-circle, v-qzone, v-qq]", events.toString());
    }
}
