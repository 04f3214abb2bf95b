/*
 * Exercises the emoji helper, which turns [faceN] tokens into image spans and lays faces out in
 * pages, and then the input bar, which sends typed text with face tokens or a recorded voice clip.
 * The bar reports each send through OnInputContentSendListener as a type and a content string, and
 * the test collects these pairs in sent and checks them in order. The voice part advances both
 * Robolectric's looper clock and real time, because the hold-to-record button is judged on both.
 */
package com.mellatec.common.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.melmenex.common.R;
import com.mellatec.common.view.RecordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    @Test
    public void faceTokensBecomeImageSpans() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // "[face3]" spans 2 to 9 after the two leading characters, and "[face91]" spans 10 to 18
        // after 和; "[unknown]" gets no span.
        SpannableString s = EmojiHelper.instance().getExpressionString(activity, "你好[face3]和[face91][unknown]");
        ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertEquals(2, s.getSpanStart(spans[0]));
        assertEquals(9, s.getSpanEnd(spans[0]));
        assertEquals(10, s.getSpanStart(spans[1]));
        assertEquals(18, s.getSpanEnd(spans[1]));
        // 4 pages of 27 faces and a delete key; the last page is padded with blanks.
        List<List<Emoji>> pages = EmojiHelper.instance().getEmojiPages();
        assertEquals(4, pages.size());
        assertEquals(R.drawable.xml_emoticons_delete, pages.get(3).get(27).getId());
        // Position 26 on the last page is a blank filler with no name.
        assertNull(pages.get(3).get(26).getName());
        // Empty input gives null, not an empty spannable.
        assertNull(EmojiHelper.instance().getExpressionString(activity, ""));
    }

    @Test
    public void inputBarSendsTextFacesAndVoice() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        EmoticonsWithInputLayout bar = new EmoticonsWithInputLayout(activity);
        activity.setContentView(bar);
        bar.setVoiceEnable(true);
        final List<Object[]> sent = new ArrayList<Object[]>();
        bar.setOnInputContentSendListener(new EmoticonsWithInputLayout.OnInputContentSendListener() {
            @Override
            public void onSend(int inputType, String content) {
                sent.add(new Object[]{inputType, content});
            }
        });

        View send = bar.findViewById(R.id.layout_send);
        // With nothing typed, send reports nothing.
        send.performClick();
        assertTrue(sent.isEmpty());

        // A tap on the emoji key opens the panel; a tap on a face appends its token.
        bar.findViewById(R.id.btn_emoctions).performClick();
        EmoticonsLayout faces = (EmoticonsLayout) bar.findViewById(R.id.emot_icon_layout);
        assertEquals(View.VISIBLE, faces.getVisibility());
        EditText input = bar.getInput();
        input.setText("你好");
        // The cursor is put at the end so the face token is added after the typed text.
        input.setSelection(input.length());
        // Position 3 on the first page is face3.
        faces.onItemClick(null, null, 3, 3);
        assertEquals("你好[face3]", input.getText().toString());
        // The delete key removes the whole token.
        faces.onItemClick(null, null, 27, 27);
        assertEquals("你好", input.getText().toString());
        faces.onItemClick(null, null, 3, 3);

        // The text send carries the raw token text, not the image spans.
        send.performClick();
        assertEquals(1, sent.size());
        assertEquals(EmoticonsWithInputLayout.INPUT_TYPE_TXT, sent.get(0)[0]);
        assertEquals("你好[face3]", sent.get(0)[1]);

        // Hold the record button, release it, then send the recording.
        bar.clearCommentInput();
        bar.findViewById(R.id.btn_voice).performClick();
        View press = bar.findViewById(R.id.comment_voice_play);
        long t = SystemClock.uptimeMillis();
        // Down event stamped with the current looper uptime t.
        press.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing the looper clock past the long-press timeout lets the press count as a hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // A release within half the long-press time (wall clock) would also count as a tap.
        sleep(ViewConfiguration.getLongPressTimeout() / 2 + 50);
        // Up event stamped with the uptime at release, after real time has also passed.
        press.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        RecordView record = (RecordView) bar.findViewById(R.id.record_view);
        assertEquals(RecordView.RECORD_STATUS_COMPLETE, record.getRecordStatus());
        // The recorded duration is at least 1.
        assertTrue(bar.getRecordDuration() >= 1);

        send.performClick();
        assertEquals(2, sent.size());
        assertEquals(EmoticonsWithInputLayout.INPUT_TYPE_VOICE, sent.get(1)[0]);
        // The voice send carries the path of the recording file.
        assertTrue(((String) sent.get(1)[1]).endsWith("/record.amr"));
    }

    /**
     * Wraps InterruptedException so the test methods need not declare it.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
