package com.mellatec.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melmenex.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionBarScreenTest {

    public static class HelpScreen extends StickActionBarActivity {
        int actions;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("帮助");
            setActionText("完成");
            setContentView(android.R.layout.simple_list_item_1);
            ((TextView) findViewById(android.R.id.text1)).setText("内容");
        }

        @Override
        protected void onActionEvent() {
            super.onActionEvent();
            actions++;
        }
    }

    @Test
    public void barShowsTitleAndRoutesActionAndBack() {
        HelpScreen screen = Robolectric.setupActivity(HelpScreen.class);

        TextView title = (TextView) screen.findViewById(R.id.actionbar_title);
        assertEquals("帮助", title.getText().toString());
        // The content sits inside main_content, under the bar.
        View text = screen.findViewById(android.R.id.text1);
        assertSame(screen.getContentView(), text.getParent());
        assertEquals("内容", ((TextView) text).getText().toString());

        assertEquals(View.VISIBLE, screen.getActionText().getVisibility());
        assertEquals(View.INVISIBLE, screen.getActionView().getVisibility());
        screen.getActionText().performClick();
        assertEquals(1, screen.actions);

        screen.setActionViewRes(R.drawable.indicator);
        assertEquals(View.INVISIBLE, screen.getActionText().getVisibility());
        screen.getActionView().performClick();
        assertEquals(2, screen.actions);

        assertFalse(screen.isFinishing());
        assertNotNull(screen.getBackView());
        screen.getBackView().performClick();
        assertTrue(screen.isFinishing());
    }
}
