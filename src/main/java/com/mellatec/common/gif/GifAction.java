/*
 * Callback for parse progress: parseReturn gets an int state such as the RETURN_ codes, and
 * loopEnd takes nothing.
 */
package com.mellatec.common.gif;

public interface GifAction {
	
	public final static int RETURN_FIRST = 1;
	
	public final static int RETURN_FINISH = 2;
	
	public final static int RETURN_CACHE_FINISH = 3;
	
	public final static int RETURN_ERROR = 4;

	public void parseReturn(int state);
	
	public void loopEnd();
}
