package com.mellatec.common.emoji;

import android.content.Context;

/**
 * One emoji cell: the name used in text ("face3" written as "[face3]") and its drawable id. A blank
 * cell has no name.
 */
public class Emoji {

	private String mName;
	private int mId;

	public Emoji() {
	}

	public Emoji(String name, int id) {
		mName = name;
		mId = id;
	}

	public static int getId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static String formatEmojiName(String name) {
		return "[" + name + "]";
	}

	public String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

}
