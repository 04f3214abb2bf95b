/*
 * Callback: gifEnd takes an int action and frameCount a count; three action constants are
 * declared.
 */
package com.mellatec.common.gif;

public interface GifListener {
	public final static int LOOP_ONLY = 1;
	
	public final static int FRAME_COUNT_ONLY = 2;  	
	
	public final static int LOOP_AND_FRAME_COUNT = 3;
	
	public void gifEnd(int action);
	
	public void frameCount(int count);
}
