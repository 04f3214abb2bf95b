/*
 * Shows a paged emoji picker that types the chosen emoji into an attached EditText. When inflated
 * from XML, onFinishInflate loads the emoji pages from EmojiHelper and builds everything in a
 * fixed order: pager pages, then indicator dots, then the pager adapter and its listener. The
 * pager holds one GridView per emoji page, with a blank page before and after them. Swiping onto a
 * blank page bounces back to the nearest real page. A grid tap either deletes text before the
 * cursor or appends the emoji's span, subject to an optional length limit. setInputEditText must
 * be called before any emoji is tapped.
 */
package com.mellatec.common.emoji;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melmenex.common.R;
import com.mellatec.common.lib.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class EmoticonsLayout extends RelativeLayout implements AdapterView.OnItemClickListener {

    public final static int HEIGHT_EMOTICONS = 190;
    /**
     * Dot margins and dot size are written straight into the layout params, so they are raw
     * pixels, not dp.
     */
    private final static int LAYOUT_PARAMS_MARGIN = 10;
    private final static int LAYOUT_PARAMS_WIDTH = 8;
    private final static int NUM_COLUMN = 7;
    private final static int PADDING_HORIZONTAL = 2;
    private final static int SPACE_ITEM_VERTICAL = 1;
    private EditText mEditText;
    /**
     * Holds one inner list per pager page; each inner list backs exactly one GridView and one
     * adapter.
     */
    private List<List<Emoji>> mEmojis;
    /**
     * Adapter i belongs to pager position i + 1, because position 0 is the leading blank page.
     */
    private List<EmoticonsAdapter> mFaceAdapters;
    private LinearLayout mLayoutPoint;
    private OnCorpusSelectedListener mListener;
    private int mMaxLength = 0;
    private ArrayList<View> mPageViews;
    private ArrayList<ImageView> mPointViews;
    /**
     * Index into mFaceAdapters of the page on screen; it is kept at pager position minus one.
     */
    private int mCurrent = 0;
    private ViewPager mViewPager;
    private View mViewFaces;

    public EmoticonsLayout(Context context) {
        this(context, null);
    }

    public EmoticonsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmoticonsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout is attached to this view, so the lookups below search this view's own
        // children.
        View view = LayoutInflater.from(context).inflate(R.layout.emoticon_layout, this, true);
        mViewPager = (ViewPager) view.findViewById(R.id.vp_contains);
        mLayoutPoint = (LinearLayout) view.findViewById(R.id.image_avatar);
        mViewFaces = view.findViewById(R.id.layout_emoticons);
    }

    public void setMaxLength(int maxLength) {
        this.mMaxLength = maxLength;
    }

    public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
        mListener = listener;
    }

    public void setInputEditText(EditText editText) {
        this.mEditText = editText;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs only when the view is inflated from XML, so a view created with new builds no pages
        // or dots.
        this.mEmojis = EmojiHelper.instance().getEmojiPages();
        onCreate();
    }

    private void onCreate() {
        // initPoint sizes its dots from mPageViews, and initData hands that list to the adapter,
        // so initViewPager must run first.
        initViewPager();
        initPoint();
        initData();
    }

    private void initViewPager() {
        // Page list is blank, grids, blank; for example, 3 emoji pages give 5 views, and positions
        // 1 to 3 are the real pages.
        mPageViews = new ArrayList<View>();
        View nullView1 = new View(getContext());
        nullView1.setBackgroundColor(Color.TRANSPARENT);
        mPageViews.add(nullView1);

        mFaceAdapters = new ArrayList<EmoticonsAdapter>();
        for (int i = 0; i < mEmojis.size(); i++) {
            GridView view = new GridView(getContext());

            EmoticonsAdapter adapter = new EmoticonsAdapter(getContext(), mEmojis.get(i));
            view.setAdapter(adapter);
            mFaceAdapters.add(adapter);
            view.setOnItemClickListener(this);
            view.setNumColumns(NUM_COLUMN);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(SPACE_ITEM_VERTICAL);
            view.setVerticalSpacing(DisplayUtils.dp2px(1));
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(PADDING_HORIZONTAL, 0, PADDING_HORIZONTAL, 0);
            view.setSelector(R.drawable.xml_emoticons_item);
            view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            mPageViews.add(view);
        }
        View nullView2 = new View(getContext());
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        mPageViews.add(nullView2);
    }

    private void initPoint() {
        mPointViews = new ArrayList<ImageView>();
        // One dot per pager page, blanks included, so a dot's index always equals its pager
        // position.
        for (int i = 0; i < mPageViews.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setBackgroundResource(R.drawable.img_emoticons_dot_normal);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = LAYOUT_PARAMS_MARGIN;
            layoutParams.rightMargin = LAYOUT_PARAMS_MARGIN;
            layoutParams.width = LAYOUT_PARAMS_WIDTH;
            layoutParams.height = LAYOUT_PARAMS_WIDTH;
            mLayoutPoint.addView(imageView, layoutParams);
            if (i == 0 || i == mPageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.icon_emoticons_dot_selected);
            }
            mPointViews.add(imageView);
        }
    }

    private void initData() {
        mViewPager.setAdapter(new EmoticonsPagerAdapter(mPageViews));
        // Opens on the first real page, which matches mCurrent = 0 and the dot selected in
        // initPoint.
        mViewPager.setCurrentItem(1);
        mCurrent = 0;
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mCurrent = position - 1;
                // 绘制页标
                drawPoint(position);
                // Landing on a blank edge page moves the pager back one step inward and highlights
                // that page's dot.
                if (position == mPointViews.size() - 1 || position == 0) {
                    if (position == 0) {
                        mViewPager.setCurrentItem(position + 1);
                        mPointViews.get(1).setBackgroundResource(R.drawable.icon_emoticons_dot_selected);
                    } else {
                        mViewPager.setCurrentItem(position - 1);
                        mPointViews.get(position - 1).setBackgroundResource(
                                R.drawable.icon_emoticons_dot_selected);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }
        });
    }

    /**
     * Highlights the dot at the given pager position and resets every other dot from index 1 up;
     * dot 0 is skipped because it is hidden.
     */
    public void drawPoint(int index) {
        for (int i = 1; i < mPointViews.size(); i++) {
            if (index == i) {
                mPointViews.get(i).setBackgroundResource(R.drawable.icon_emoticons_dot_selected);
            } else {
                mPointViews.get(i).setBackgroundResource(R.drawable.img_emoticons_dot_normal);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is chosen by mCurrent, not by the clicked parent, so this relies on the page
        // listener keeping mCurrent in step with the pager.
        Emoji emoji = (Emoji) mFaceAdapters.get(mCurrent).getItem(position);
        String str = mEditText.getText().toString();
        if (emoji.getId() == R.drawable.xml_emoticons_delete) { // 删除图片操作
            int selectionStart = mEditText.getSelectionStart();// 获取光标的位置
            // A cursor at 0, or -1 when there is no selection, leaves nothing to delete.
            if (selectionStart > 0) {
                String body = str.substring(selectionStart - 1, selectionStart);
                // For text "hi[ab]" with the cursor at 6, the character before it is "]",
                // lastIndexOf("[", 5) returns 2, and delete(2, 6) removes the whole "[ab]" token.
                if ("]".equals(body)) { // 判断最后一个字符是不是]
                    int selectStart = str.lastIndexOf("[", selectionStart - 1); // 获取最后一个表情的位置
                    int selectEnd = selectionStart;
                    if (selectStart >= 0) {
                        mEditText.getText().delete(selectStart, selectEnd);
                        return;
                    }
                }
                // Falls back to deleting one character when the text before the cursor is not a
                // closed bracket token.
                mEditText.getText().delete(selectionStart - 1, selectionStart);
            }
        }
        if (!TextUtils.isEmpty(emoji.getName())) {
            // 非删除时
            if (mListener != null) {
                mListener.onCorpusSelected(emoji);
            }
            str += Emoji.formatEmojiName(emoji.getName());
            // 限制评论字数
            if (mMaxLength <= 0 || str.length() / 2.0f <= mMaxLength) {
                SpannableString spannableString = EmojiHelper.instance().addFace(
                        getContext(), emoji.getId(), Emoji.formatEmojiName(emoji.getName()));
                // Appends at the end of the text, wherever the cursor is.
                mEditText.append(spannableString);
            }
        }
    }

    public interface OnCorpusSelectedListener {
        void onCorpusSelected(Emoji emoji);

        void onCorpusDeleted();
    }

    /**
     * Returns true only when this call hid the panel, so a caller can tell whether anything
     * changed.
     */
    public boolean hideFaceView() {
        boolean isHiden = false;
        if (mViewFaces.getVisibility() == View.VISIBLE) {
            mViewFaces.setVisibility(View.GONE);
            isHiden = true;
        }
        return isHiden;
    }
}
