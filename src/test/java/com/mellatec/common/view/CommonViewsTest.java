/*
 * Lays out and drives the library's custom views off screen: the load overlay and load-more
 * footer, the auto-scrolling poster gallery and vertical pager, the scrolling announcement ticker,
 * the wrapping and square-grid rows, and the gift surface. lay measures views and places them at
 * exact sizes. drive steps the main looper in 16 ms frames and draws each frame onto the shared
 * off-screen canvas, so time-based scrolling moves forward. Assertions then read positions, scroll
 * offsets, visibility and which indicator dot is enabled.
 */
package com.mellatec.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.melmenex.common.R;
import com.mellatec.common.DataRequestStatus;
import com.mellatec.common.gift.Gift;
import com.mellatec.common.gift.GiftHelper;
import com.mellatec.common.lib.utils.DisplayUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CommonViewsTest {

    private Activity mActivity;
    /**
     * 400x400 bitmap that drive draws frames into; its pixels are never read.
     */
    private final Canvas mCanvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
    }

    @Test
    public void loadingOverlayAndLoadMoreFooter() {
        FrameLayout content = new FrameLayout(mActivity);
        final int[] reloads = {0};
        DataLoadView load = new DataLoadView(mActivity, new DataLoadView.OnReloadListener() {
            @Override
            public void onReload() {
                reloads[0]++;
            }
        }, content);
        // DataLoadView adds its overlay as the first child of the container it is given.
        View overlay = content.getChildAt(0);
        TextView message = (TextView) overlay.findViewById(R.id.load_message);
        // A null message gives the default loading text.
        load.startLoading(null);
        assertEquals("数据加载中...", message.getText().toString());
        // Taps while loading do not trigger a reload.
        overlay.performClick();
        assertEquals(0, reloads[0]);
        load.loadSuccess();
        assertEquals(View.GONE, overlay.getVisibility());
        // Failure shows the overlay again, even after a success hid it.
        load.loadFail(null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("数据加载失败，请点击重试...", message.getText().toString());
        // Only in the failed state does a tap call onReload.
        overlay.performClick();
        assertEquals(1, reloads[0]);

        final int[] clicks = {0};
        BottomMore more = new BottomMore(mActivity.getLayoutInflater(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        TextView text = (TextView) more.getView().findViewById(R.id.bottom_more_txt);
        more.update(DataRequestStatus.STARTED);
        assertEquals("正在加载,请稍候...", text.getText().toString());
        // Taps while loading and after all data is in are ignored; the count is still 0 after
        // both.
        more.getView().performClick();
        more.update(DataRequestStatus.COMPLETE);
        assertEquals("没有更多数据", text.getText().toString());
        more.getView().performClick();
        assertEquals(0, clicks[0]);
        more.update(DataRequestStatus.FAILED);
        assertEquals("加载失败,请点击重试...", text.getText().toString());
        // Failed is the one state here in which a tap reaches the listener.
        more.getView().performClick();
        assertEquals(1, clicks[0]);
        // Two-argument update; success with null text gives the default prompt.
        more.update(DataRequestStatus.SUCCESSFUL, null);
        assertEquals("点击加载更多...", text.getText().toString());
    }

    @Test
    public void postersAutoScrollAndVerticalPagerMovesItsDot() {
        PosterGallery gallery = new PosterGallery(mActivity);
        gallery.setAdapter(new PosterGallery.Adapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public View getItemView(int position, ViewGroup parent) {
                TextView poster = new TextView(mActivity);
                poster.setText("海报" + position);
                poster.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                return poster;
            }
        });
        final int[] clicked = {-1};
        gallery.setOnPosterClickListener(new PosterGallery.OnPosterItemClickListener() {
            @Override
            public void onPosterItemClick(int position) {
                clicked[0] = position;
            }
        });
        // Builds the poster views, with one indicator dot per poster, from the adapter.
        gallery.notifyDataSetChanged();
        lay(gallery, 300, 100);
        ScrollableViewGroup posters = (ScrollableViewGroup) gallery.findViewById(R.id.layout_gallery);
        LinearLayout dots = (LinearLayout) gallery.findViewById(R.id.page_indicator_group);
        assertEquals(3, dots.getChildCount());
        // Posters sit side by side, each one gallery width wide, so the second starts at x 300.
        assertEquals(300, posters.getChildAt(1).getLeft());
        assertTrue(dots.getChildAt(0).isEnabled());

        // The timer moves to the next poster and the dot follows.
        drive(gallery, 3600);
        assertEquals(300, posters.getScrollX());
        assertTrue(dots.getChildAt(1).isEnabled());
        assertFalse(dots.getChildAt(0).isEnabled());
        // Clicks land on the poster views, and the listener receives the poster index.
        posters.getChildAt(1).performClick();
        assertEquals(1, clicked[0]);

        IndicatedVerticalPager pager = new IndicatedVerticalPager(mActivity);
        pager.setAdapter(new IndicatedVerticalPager.VerticalPagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public View getView(int index, ViewGroup container) {
                TextView page = new TextView(mActivity);
                page.setText("第" + index + "页");
                return page;
            }
        });
        pager.notifyDataSetChanged();
        lay(pager, 200, 300);
        VerticalScrollView pages = (VerticalScrollView) pager.findViewById(R.id.vertical_pager);
        LinearLayout pageDots = (LinearLayout) pager.findViewById(R.id.vertical_indicator);
        // Pages stack one pager height apart, so page 1 starts at y 300.
        assertEquals(300, pages.getChildAt(1).getTop());
        // Jumps to page 2; the 63 frames of drive(1000) let the scroll settle at 2 x 300 = 600.
        pages.snapToScreen(2);
        drive(pager, 1000);
        assertEquals(600, pages.getScrollY());
        // The dot for page 2 is now enabled and the first dot no longer is.
        assertTrue(pageDots.getChildAt(2).isEnabled());
        assertFalse(pageDots.getChildAt(0).isEnabled());
    }

    @Test
    public void announceTickerMeasuresItsTextAndHidesWhenDone() {
        AnnounceView announce = new AnnounceView(mActivity);
        final boolean[] finished = {false};
        announce.setAnnounceListener(new AnnounceView.AnnounceListener() {
            @Override
            public void onAnnounceFinished() {
                finished[0] = true;
            }

            @Override
            public void onAddAnnounce() {
            }
        });
        FrameLayout frame = new FrameLayout(mActivity);
        frame.addView(announce);
        lay(frame, 300, 40);
        announce.addAnnounce("明天上午十点开课");
        TextView item = (TextView) announce.getChildAt(0);
        assertEquals("明天上午十点开课", item.getText().toString());
        // The item is as wide as its text, and starts past the right edge.
        assertTrue(item.getWidth() > 0 && item.getWidth() < 300);
        assertEquals(40, item.getHeight());
        // The start offset is the view width plus 20 dp, converted with DisplayUtils.dp2px.
        assertEquals(300 + DisplayUtils.dp2px(20), item.getLeft());
        // 60 s of frames, 3750 of them, is enough for the item to scroll fully out.
        drive(frame, 60000);
        // Scrolling ends with scrollX equal to the item's right edge, so the item is just off the
        // left side.
        assertEquals(item.getRight(), announce.getScrollX());
        assertEquals(View.GONE, announce.getVisibility());
        assertTrue(finished[0]);

        AutoScrollableTextView marquee = new AutoScrollableTextView(mActivity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.autoScrollEnable, "true").build());
        assertTrue(marquee.isFocused());
        assertFalse(new AutoScrollableTextView(mActivity).isFocused());
    }

    @Test
    public void heapAndSquareRowsPlaceTheirChildren() {
        LinearHeapView heap = new LinearHeapView(mActivity);
        heap.setAdapter(new LinearHeapView.LinearHeapAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public View getView(int index) {
                Space tag = new Space(mActivity);
                tag.setMinimumWidth(80);
                tag.setMinimumHeight(30);
                return tag;
            }
        });
        // Builds one child per adapter item.
        heap.notifyDataSetchanged();
        lay(heap, 200, 200);
        // 20 px apart; the third does not fit and wraps to the next row.
        assertEquals(100, heap.getChildAt(1).getLeft());
        // The third would need 200 to 280, past the 200 px width, so it wraps to x 0 and y 30 + 20
        // = 50.
        assertEquals(0, heap.getChildAt(2).getLeft());
        assertEquals(50, heap.getChildAt(2).getTop());
        // a wrap-content height takes in the second row
        heap.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Two 30 px rows and the 20 px gap between them give 80 when the height is unconstrained.
        assertEquals(80, heap.getMeasuredHeight());
        // Selection marks only the chosen child.
        heap.setSelection(1);
        assertTrue(heap.getChildAt(1).isSelected());
        assertFalse(heap.getChildAt(0).isSelected());

        MeanSquareItemHorizontalView row = new MeanSquareItemHorizontalView(mActivity);
        row.setColumns(3);
        row.setColumnSpace(10);
        for (int i = 0; i < 3; i++) {
            row.addView(new View(mActivity));
        }
        // 400 px wide, with the height left open for the row to choose.
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 400, row.getMeasuredHeight());
        // The asserted numbers fit four 10 px gaps, at both edges and between items: 10 + 120 + 10
        // + 120 + 10 + 120 + 10 = 400, so item 1 starts at 140; each item is square at 120 by 120,
        // and the row is 130 tall.
        assertEquals(130, row.getHeight());
        assertEquals(140, row.getChildAt(1).getLeft());
        assertEquals(120, row.getChildAt(2).getWidth());
        assertEquals(120, row.getChildAt(2).getHeight());
    }

    @Test
    public void giftSceneShowsGivenGiftsThenHides() throws Exception {
        Gift rose = new Gift(9001, R.drawable.face1, "玫瑰", 10);
        // Registers the gift in the static GIFT map that getGiftById reads.
        GiftHelper.GIFT.put(rose.getId(), rose);
        assertSame(rose, GiftHelper.getGiftById(9001));
        assertNull(GiftHelper.getGiftById(9002));
        // The gift's resource value inside brackets is the token that becomes one ImageSpan.
        SpannableString s = GiftHelper.getExpressionString(mActivity, "送出[" + rose.getRes() + "]x3");
        assertEquals(1, s.getSpans(0, s.length(), ImageSpan.class).length);

        GiftSurfaceView scene = new GiftSurfaceView(mActivity);
        mActivity.setContentView(scene);
        lay(scene, 300, 300);
        SurfaceHolder holder = scene.getHolder();
        // Calls surfaceCreated on every callback registered with Robolectric's fake holder, as the
        // system would when the surface appears.
        for (SurfaceHolder.Callback callback : shadowOf(scene).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Adding a gift to draw makes the scene visible at once.
        scene.addDrawMeta(rose.getRes(), 3, SystemClock.uptimeMillis(), 500);
        assertEquals(View.VISIBLE, scene.getVisibility());
        // Once the gifts' time is up, the scene clears and hides.
        for (int i = 0; i < 300 && scene.getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(View.GONE, scene.getVisibility());
    }

    private static void lay(View view, int width, int height) {
        // Exact specs force the given size whatever the view's layout params say.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** advances the clock in frames, drawing each one as the screen would */
    private void drive(View view, long ms) {
        // Runs ceil(ms / 16) frames, for example 63 for 1000 ms, so the time covered can slightly
        // exceed ms.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.draw(mCanvas);
        }
    }
}
