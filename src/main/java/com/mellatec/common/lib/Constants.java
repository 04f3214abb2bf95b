package com.mellatec.common.lib;

/**
 * Shared constants. KILO is 1024, not 1000.
 */
public class Constants {

	public static final String BLANK_STRING = "";

	/** The number of bytes in a kilobyte. */
	public static final int KILO = 1024;

	/** The number of ms in a sec. */
	public static final int THOUSAND = 1000;

}
