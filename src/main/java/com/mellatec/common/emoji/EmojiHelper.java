/*
 * Builds the emoticon set once per process, splits it into grid pages for a picker, and turns
 * bracketed names in text into inline images. The private constructor fills an ordered name map
 * and list with entries face0 to face91, cuts the list into pages with getData and converts the 22
 * dp display size to pixels. getExpressionString finds [name] tokens, and dealExpression attaches
 * ImageSpans of that width to them. addFace wraps one drawable over a whole string.
 */
package com.mellatec.common.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;

import com.melmenex.common.R;
import com.mellatec.common.BaseApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiHelper {

    /**
     * Matches an opening bracket, one or more characters other than a closing bracket, then the
     * closing bracket, so "[face3]" matches but "[]" does not.
     */
    private static final String EMOTICON_REGULAR_EXPRESSION = "\\[[^\\]]+\\]";

    /**
     * Entries are named face0 through face91; names outside that range are absent from the map and
     * stay as text.
     */
    private static final int COUNT_EMOJI = 92;

    /**
     * Emoji cells per page: a 7 by 4 grid of 28, with one cell kept for the delete icon.
     */
    private static final int PAGE_SIZE = 7 * 4 - 1;

    private static final int DENSITY_SHOW = DisplayMetrics.DENSITY_HIGH;
    private static final int SIZE_ITEM_SHOW = 22;
    private static final int SIZE_ITEM_LIST = 22;

    /**
     * Name to Emoji in insertion order; dealExpression looks up the bracket contents here.
     */
    private LinkedHashMap<String, Emoji> mEmojiMap = new LinkedHashMap<String, Emoji>();
    private List<Emoji> mEmojiList = new ArrayList<Emoji>();
    private List<List<Emoji>> mEmojiPages = new ArrayList<List<Emoji>>();

    private int mEmojiWidth;

    private static EmojiHelper mInstance;

    private EmojiHelper() {
        for (int i = 0; i < COUNT_EMOJI; i++) {
            String name = "face" + i;
            Emoji emoji = new Emoji(name, Emoji.getId(BaseApplication.instance(), name));
            mEmojiMap.put(name, emoji);
            mEmojiList.add(emoji);
        }
        // 92 entries at 27 per page gives ceil(3.41) = 4 pages.
        int pages = (int) Math.ceil(mEmojiList.size() * 1.0f / PAGE_SIZE);
        for (int i = 0; i < pages; i++) {
            mEmojiPages.add(getData(i));
        }

        // 22 dp in pixels, e.g. 44 px at density 2.0; used as both the width and the height of
        // each inline drawable.
        mEmojiWidth = (int) (SIZE_ITEM_SHOW * BaseApplication.instance().getResources()
                .getDisplayMetrics().density);
    }

    /**
     * Creates the shared instance lazily, with a second null check under the class lock so that
     * concurrent first calls build it once.
     */
    public static EmojiHelper instance() {
        if (mInstance == null) {
            synchronized (EmojiHelper.class) {
                if (mInstance == null) {
                    mInstance = new EmojiHelper();
                }
            }
        }
        return mInstance;
    }

    private List<Emoji> getData(int page) {
        int startIndex = page * PAGE_SIZE;
        int endIndex = startIndex + PAGE_SIZE;

        // Clamps the last page, e.g. page 3 runs from index 81 to 92 and holds 11 entries.
        if (endIndex > mEmojiList.size()) {
            endIndex = mEmojiList.size();
        }
        // 不够数量的用空白格补全
        List<Emoji> list = new ArrayList<Emoji>();
        list.addAll(mEmojiList.subList(startIndex, endIndex));
        // Pads with empty Emoji objects, so those 11 entries become 27 cells.
        if (list.size() < PAGE_SIZE) {
            for (int i = list.size(); i < PAGE_SIZE; i++) {
                list.add(new Emoji());
            }
        }
        // 末尾添加删除图标
        if (list.size() == PAGE_SIZE) {
            Emoji delEmoji = new Emoji();
            delEmoji.setId(R.drawable.xml_emoticons_delete);
            list.add(delEmoji);
        }
        return list;
    }

    public List<List<Emoji>> getEmojiPages() {
        return mEmojiPages;
    }

    public SpannableString getExpressionString(Context context, CharSequence cs) {
        SpannableString spannableString;
        // An existing SpannableString is spanned in place and returned; null or empty input yields
        // null.
        if (cs instanceof SpannableString) {
            spannableString = (SpannableString) cs;
        } else if (cs != null && cs.length() > 0) {
            spannableString = new SpannableString(cs);
        } else {
            return null;
        }

        Pattern patten = Pattern.compile(EMOTICON_REGULAR_EXPRESSION,
                Pattern.CASE_INSENSITIVE);
        // Any failure while spanning is printed, and the text is still returned with the spans set
        // before it.
        try {
            dealExpression(context, spannableString, patten, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spannableString;
    }

    private void dealExpression(Context context, SpannableString spannableString,
            Pattern patten, int start) throws Exception {
        Matcher matcher = patten.matcher(spannableString);
        while (matcher.find()) {
            String key = matcher.group();
            // Skips tokens that an outer call already handled, because each recursive call rescans
            // from the start of the text.
            if (matcher.start(0) < start) {
                continue;
            }
            // Strips the brackets, e.g. "[face3]" becomes "face3" for the map lookup.
            String _key = key.substring(key.indexOf('[') + 1, key.indexOf(']'));
            Emoji emoji = mEmojiMap.get(_key);
            if (emoji == null || TextUtils.isEmpty(emoji.getName())) {
                continue;
            }
            // The drawable is found by the emoji name in the caller's package; when no drawable
            // has that name, the token stays as text and the scan goes on.
            int resId = context.getResources().getIdentifier(emoji.getName(), "drawable",
                    context.getPackageName());
            if (resId != 0) {
                Drawable drawable = context.getResources().getDrawable(resId);
                drawable.setBounds(0, 0, mEmojiWidth, mEmojiWidth);
                ImageSpan imageSpan = new ImageSpan(drawable);
                int end = matcher.start() + key.length();
                spannableString.setSpan(imageSpan, matcher.start(), end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // After one span, a recursive call starting at this token's end handles the rest
                // of the text, and this loop stops.
                if (end < spannableString.length()) {
                    dealExpression(context, spannableString, patten, end);
                }
                break;
            }
        }
    }

    /**
     * 写入表情
     */
    public SpannableString addFace(Context context, int imgId, String text) {
        SpannableString spannableString = null;
        // Null or empty text returns null; otherwise the image covers the whole text.
        if (TextUtils.isEmpty(text)) {
            return spannableString;
        }
        Drawable drawable = context.getResources().getDrawable(imgId);
        drawable.setBounds(0, 0, mEmojiWidth, mEmojiWidth);
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        spannableString = new SpannableString(text);
        spannableString.setSpan(span, 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }
}
