/*
 * A Robolectric test that reaches the auth code help screen the way a user does: it opens
 * RegisterActivity, clicks the help entry, and builds AuthCodeHelpActivity from the intent that
 * was started. It then checks that the screen has no platform action bar, that the library's bar
 * shows the title 帮助, that the help text sits inside the content view, and that the back view
 * labelled 返回 finishes the activity.
 */
package com.mellatec.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melmenex.common.R;
import com.melmenex.koreanclass.app.account.AuthCodeHelpActivity;
import com.melmenex.koreanclass.app.account.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionBarScreenTest {

    @Test
    public void helpScreenShowsOnlyItsOwnBarWithTitleContentAndBackWord() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        register.findViewById(com.melmenex.koreanclass.R.id.auth_code_help_entry).performClick();
        // Robolectric only records the started intent; nothing launches, so the next line builds
        // the activity from that intent by hand.
        Intent intent = shadowOf(register).getNextStartedActivity();
        AuthCodeHelpActivity help = Robolectric.buildActivity(AuthCodeHelpActivity.class, intent).setup().get();

        // no platform title bar above the library's own
        assertNull(help.getActionBar());
        assertEquals("帮助", ((TextView) help.findViewById(R.id.actionbar_title)).getText().toString());
        // the help text's scroll view sits inside main_content, under the bar
        View text = help.findViewById(com.melmenex.koreanclass.R.id.authcode_help_txt);
        // The help text's parent is the scroll view, and that scroll view's parent must be the
        // content view itself.
        assertSame(help.getContentView(), text.getParent().getParent());

        assertEquals("返回", help.getBackView().getText().toString());
        assertFalse(help.isFinishing());
        help.getBackView().performClick();
        assertTrue(help.isFinishing());
    }
}
