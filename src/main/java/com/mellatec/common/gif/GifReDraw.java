/*
 * Single-method callback whose reDraw returns an int to the caller.
 */
package com.mellatec.common.gif;

public interface GifReDraw {
	int reDraw();
}
