/*
 * Holds static gift tables and turns bracketed tags in text into inline images. GIFT maps ids to
 * Gift objects and GIFT_UNIT maps ids to a unit string for each gift. Both maps and GIFT_GROUP are
 * created in the static initializer, but only GIFT_UNIT is filled there. getExpressionString wraps
 * a message in a SpannableString and hands it to dealExpression, which replaces each "[number]"
 * tag whose number is a nonzero drawable id with an ImageSpan sized by mEmojiWidth.
 */
package com.mellatec.common.gift;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.mellatec.common.BaseApplication;
import com.mellatec.common.lib.utils.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GiftHelper {
    /**
     * Gift ids used as keys of GIFT_UNIT; the values are not contiguous and do not follow
     * declaration order.
     */
    public static final long GIFT_ID_MG = 20;
    public static final long GIFT_ID_QKL = 21;
    public static final long GIFT_ID_SHS = 22;
    public static final long GIFT_ID_XYDG = 23;
    public static final long GIFT_ID_YHB = 24;
    public static final long GIFT_ID_KF = 25;
    public static final long GIFT_ID_QJW = 26;
    public static final long GIFT_ID_QBY = 27;
    public static final long GIFT_ID_DHJ = 30;
    public static final long GIFT_ID_XJ = 31;
    public static final long GIFT_ID_XS = 32;
    public static final long GIFT_ID_TYJ = 33;
    public static final long GIFT_ID_X = 34;
    public static final long GIFT_ID_IPHONE = 35;
    public static final long GIFT_ID_LV = 36;
    public static final long GIFT_ID_FY = 37;
    public static final long GIFT_ID_AMS = 40;
    public static final long GIFT_ID_HQLX = 41;
    public static final long GIFT_ID_BDFLSB = 42;
    public static final long GIFT_ID_KLZJ = 43;
    public static final long GIFT_ID_FLLPC = 44;
    public static final long GIFT_ID_HBBS = 45;
    public static final long GIFT_ID_HHYT = 46;
    public static final long GIFT_ID_SRFJ = 47;
    public static final long GIFT_ID_TDX = 11;
    public static final long GIFT_ID_CYB = 12;
    public static final long GIFT_ID_KHBD = 13;
    public static final long GIFT_ID_QG = 14;
    public static final long GIFT_ID_SGJZ = 15;
    public static final long GIFT_ID_MNJZ = 16;
    public static final long GIFT_ID_LBXKZ = 17;
    public static final long GIFT_ID_BBT = 10;
    public static final long GIFT_ID_QZH = 100;
    public static final long GIFT_ID_HSF = 101;
    public static final long GIFT_ID_ZST = 102;
    public static final long GIFT_ID_XYX = 103;
    public static final long GIFT_ID_FNXZ = 104;
    public static final long GIFT_ID_TD = 105;
    public static final long GIFT_ID_KDM = 106;
    public static final long GIFT_ID_LMT = 107;
    public static final long GIFT_ID_AQWDJ = 108;
    public static final long GIFT_ID_LAZNZ = 109;
    public static final long GIFT_ID_ZDTNK = 110;
    public static final long GIFT_ID_LXHGJ = 111;
    public static final long GIFT_ID_BJNYY = 112;
    public static final long GIFT_ID_SJX = 113;
    public static final long GIFT_ID_LSYJ = 114;
    public static final long GIFT_ID_HYZX = 115;

    public static final long GIFT_ID_XYUNLB = 200;
    public static final long GIFT_ID_JNLB = 201;
    public static final long GIFT_ID_XYILB = 202;
    public static final long GIFT_ID_SRLB = 203;
    public static final long GIFT_ID_AQLB = 204;
    public static final long GIFT_ID_ZZLB = 205;

    /**
     * Starts empty; getGiftById returns null for any id not put in it.
     */
    public static HashMap<Long,Gift> GIFT;
    public static HashMap<Long,String> GIFT_UNIT;
    /**
     * Indexes into GIFT_GROUP, which starts empty, so get with these indexes throws until that
     * many lists have been added.
     */
    public static final int GIFT_INDEX_INTEREST = 0;
    public static final int GIFT_INDEX_GOODFEEL = 1;
    public static final int GIFT_INDEX_FASHION= 2;
    public static final int GIFT_INDEX_LUXURY = 3;
    public static final int GIFT_INDEX_WISH = 4;
    public static final int GIFT_INDEX_LIBAO = 5;
    public static ArrayList<ArrayList<Gift>> GIFT_GROUP;

	/**
	 * Matches '[' then one or more non-']' characters then ']', so '[]' is not a tag and '[12[3]'
	 * matches as a whole.
	 */
	private static final String EMOTICON_REGULAR_EXPRESSION = "\\[[^\\]]+\\]";
	/**
	 * Tag image size in dp, converted to pixels once in getExpressionString.
	 */
	private static final int SIZE_ITEM_LIST = 28;
    /**
     * Zero means not computed yet; for example, density 2.0 gives 28 × 2.0 = 56 px, which is
     * cached for the life of the process.
     */
    private static int mEmojiWidth=0;

    static {
        GIFT = new HashMap<Long, Gift>();
        GIFT_UNIT = new HashMap<Long,String>();
        // Ids without an entry get null from GIFT_UNIT.get; several ids share the same unit
        // string.
        GIFT_UNIT.put(GIFT_ID_MG,"朵");
        GIFT_UNIT.put(GIFT_ID_TDX,"只");
        GIFT_UNIT.put(GIFT_ID_CYB,"个");
        GIFT_UNIT.put(GIFT_ID_KHBD,"本");
        GIFT_UNIT.put(GIFT_ID_QG,"块");
        GIFT_UNIT.put(GIFT_ID_SGJZ,"枚");
        GIFT_UNIT.put(GIFT_ID_MNJZ,"枚");
        GIFT_UNIT.put(GIFT_ID_LBXKZ,"本");
        GIFT_UNIT.put(GIFT_ID_BBT,"个");
        GIFT_UNIT.put(GIFT_ID_QKL,"块");
        GIFT_UNIT.put(GIFT_ID_SHS,"把");
        GIFT_UNIT.put(GIFT_ID_XYDG,"块");
        GIFT_UNIT.put(GIFT_ID_YHB,"次");
        GIFT_UNIT.put(GIFT_ID_KF,"杯");
        GIFT_UNIT.put(GIFT_ID_QJW,"次");
        GIFT_UNIT.put(GIFT_ID_QBY,"次");
        GIFT_UNIT.put(GIFT_ID_DHJ,"个");
        GIFT_UNIT.put(GIFT_ID_XJ,"盒");
        GIFT_UNIT.put(GIFT_ID_XS,"瓶");
        GIFT_UNIT.put(GIFT_ID_TYJ,"副");
        GIFT_UNIT.put(GIFT_ID_X,"双");
        GIFT_UNIT.put(GIFT_ID_IPHONE,"部");
        GIFT_UNIT.put(GIFT_ID_LV,"款");
        GIFT_UNIT.put(GIFT_ID_FY,"件");
        GIFT_UNIT.put(GIFT_ID_AMS,"款");
        GIFT_UNIT.put(GIFT_ID_HQLX,"个");
        GIFT_UNIT.put(GIFT_ID_BDFLSB,"块");
        GIFT_UNIT.put(GIFT_ID_KLZJ,"枚");
        GIFT_UNIT.put(GIFT_ID_FLLPC,"部");
        GIFT_UNIT.put(GIFT_ID_HBBS,"栋");
        GIFT_UNIT.put(GIFT_ID_HHYT,"艘");
        GIFT_UNIT.put(GIFT_ID_SRFJ,"架");
        GIFT_UNIT.put(GIFT_ID_QZH,"只");
        GIFT_UNIT.put(GIFT_ID_HSF,"个");
        GIFT_UNIT.put(GIFT_ID_ZST,"块");
        GIFT_UNIT.put(GIFT_ID_XYX,"颗");
        GIFT_UNIT.put(GIFT_ID_FNXZ,"只");
        GIFT_UNIT.put(GIFT_ID_TD,"只");
        GIFT_UNIT.put(GIFT_ID_KDM,"只");
        GIFT_UNIT.put(GIFT_ID_LMT,"只");
        GIFT_UNIT.put(GIFT_ID_AQWDJ,"个");
        GIFT_UNIT.put(GIFT_ID_LAZNZ,"块");
        GIFT_UNIT.put(GIFT_ID_ZDTNK,"条");
        GIFT_UNIT.put(GIFT_ID_LXHGJ,"瓶");
        GIFT_UNIT.put(GIFT_ID_BJNYY,"款");
        GIFT_UNIT.put(GIFT_ID_SJX,"双");
        GIFT_UNIT.put(GIFT_ID_LSYJ,"束");
        GIFT_UNIT.put(GIFT_ID_HYZX,"颗");

        GIFT_UNIT.put(GIFT_ID_XYUNLB,"个");
        GIFT_UNIT.put(GIFT_ID_JNLB,"个");
        GIFT_UNIT.put(GIFT_ID_XYILB,"个");
        GIFT_UNIT.put(GIFT_ID_SRLB,"个");
        GIFT_UNIT.put(GIFT_ID_AQLB,"个");
        GIFT_UNIT.put(GIFT_ID_ZZLB,"个");

        GIFT_GROUP = new ArrayList<ArrayList<Gift>>();
    }

    public static Gift getGiftById(long id) {
        return GIFT.get(id);
    }

	public static SpannableString getExpressionString(Context context,
			CharSequence message) {
        if (mEmojiWidth == 0) {
            mEmojiWidth = (int) (SIZE_ITEM_LIST * BaseApplication.instance().getResources()
                    .getDisplayMetrics().density);
        }

        SpannableString sb;
		// An existing SpannableString gets its spans added in place and is itself returned, even
		// when empty; other text is copied, and null or empty text yields null.
		if (message instanceof SpannableString) {
			sb = (SpannableString) message;
		}else {
			if (message == null || message.length() <= 0) {
				return null;
			}

			sb = new SpannableString(message);
		}
		Pattern emojiPatten = Pattern.compile(EMOTICON_REGULAR_EXPRESSION,
				Pattern.CASE_INSENSITIVE);

		
		// Any failure, such as a tag number that is not a drawable id, is printed, and the text is
		// returned with the spans that were set before it.
		try {
			dealExpression(context, sb, emojiPatten, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sb;

	}

	// Replaces the first "[resId]" tag at or after start with its drawable, then recurses past it.
	private static void dealExpression(Context context,
			SpannableString spannableString, Pattern patten, int start)
			throws Exception {
		// Each call scans from the start of the text and skips matches that begin before start.
		Matcher matcher = patten.matcher(spannableString);

		while (matcher.find()) {
			String key = matcher.group();
			if (matcher.start() < start) {
				continue;
			}

			int tempI = key.indexOf('[');
			// The text between the first '[' and the first ']' of the match is parsed; a result of
			// 0 skips to the next match in this loop.
			int resId = NumberUtils.toInt(key.substring(tempI + 1, key.indexOf(']')));
			if (resId == 0) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			// Bounds are an mEmojiWidth square regardless of the drawable's own size.
			drawable.setBounds(0, 0, mEmojiWidth, mEmojiWidth);
			ImageSpan span = new ImageSpan(drawable);

			// For 'hi[123]x', if 123 resolves to a drawable, the match starts at 2 and is 5 chars
			// long, so the span covers 2 to 7; since 7 < 8, the next call scans from 7.
			int end = matcher.start() + key.length();
			spannableString.setSpan(span, matcher.start(), end,
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			// Only the first usable tag is handled at this level; the recursive call handles the
			// rest, one call level per replaced tag, and break ends this scan.
			if (end < spannableString.length()) {
				dealExpression(context, spannableString, patten, end);
			}
			break;
		}
	}

}
