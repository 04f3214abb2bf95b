/*
 * Integer codes for play modes, stored by PlayList and broadcast by PlayService; SEQUENCE is the
 * PlayList default.
 */
package com.melmenex.koreanclass.core.module.playserver;

public class PlayMode {
    public static final int PLAY_MODE_SINGLE = 0;
    public static final int PLAY_MODE_SINGLE_CYCLE = 1;
    public static final int PLAY_MODE_SEQUENCE = 2;
    public static final int PLAY_MODE_SEQUENCE_CYCLE = 3;
    public static final int PLAY_MODE_SHUFFLE = 4;
}
