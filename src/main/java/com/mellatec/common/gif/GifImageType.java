/*
 * Three modes, each holding a fixed int, nativeInt, readable only within this package.
 */
package com.mellatec.common.gif;

public enum GifImageType {
	WAIT_FINISH (0),
	SYNC_DECODER (1),
	COVER (2);
	
	GifImageType(int i) {
		nativeInt = i;
	}
	final int nativeInt;
}
