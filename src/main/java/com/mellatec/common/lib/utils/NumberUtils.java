/*
 * Parses strings into numbers or booleans and falls back to 0 or false instead of throwing. It
 * also turns primitives into strings and strips a phone number down to its digits.
 */
package com.mellatec.common.lib.utils;

import android.text.TextUtils;

public class NumberUtils {
	public static int toInt(String text) {
		try {
			// Null and empty text skip parsing and reach the 0 return. Malformed text throws,
			// prints a trace and also yields 0, so a result of 0 cannot tell failure from a real
			// zero.
			if (null != text && !text.equals("")) {
				return Integer.parseInt(text);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;

	}

	public static long toLong(String text) {
		long value;
		try {
			// Null text makes the parse throw, which is caught and gives 0.
			value = Long.parseLong(text);

		} catch (Exception e) {
			e.printStackTrace();
			value = 0;
		}
		return value;

	}

	public static float toFloat(String text) {
		float value;
		try {
			value = Float.parseFloat(text);

		} catch (Exception e) {
			e.printStackTrace();
			value = 0;
		}
		return value;
	}

	public static boolean toBoolean(String text) {
		boolean value ;

		try {
			// parseBoolean returns true only for "true" in any letter case, so null or any other
			// text gives false.
			value = Boolean.parseBoolean(text);

		} catch (Exception e) {
			e.printStackTrace();
			value = false;
		}

		return value;
	}

	public static String toString(int number) {
		return String.valueOf(number);
	}

	public static String toString(float number) {
		return String.valueOf(number);
	}

	public static String toString(boolean number) {
		return String.valueOf(number);
	}

	public static String toString(long number) {
		return String.valueOf(number);
	}
	
	public static String formatPhoneNumber(String phoneNum) {
		if(!TextUtils.isEmpty(phoneNum)){
			StringBuilder validPhoneNumber = new StringBuilder();
			// Keeps only ASCII digits, so "+86 (010) 1234" becomes "860101234". Null or empty
			// input is returned unchanged.
			char[] phoneNumChar = phoneNum.toCharArray();
			for (char c : phoneNumChar) {
				if (c >= '0' && c <= '9') {
					validPhoneNumber.append(c);

				}
			}
			return validPhoneNumber.toString();
		}
		return phoneNum;
	}
}
