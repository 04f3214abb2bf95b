/*
 * Holds the ordered media items and a current index. The index moves with clamping, so it never
 * goes below zero or past the last item. Any read where the index does not point at an item
 * returns null.
 */
package com.melmenex.koreanclass.core.module.playserver;

import java.util.ArrayList;
import java.util.List;

public class PlayList {
    private int mPlayPosition;
    private int mPlayMode = PlayMode.PLAY_MODE_SEQUENCE;
    private List<MediaItem> mMediaItems = new ArrayList<>();

    public MediaItem getPlaying() {
        return isSafePosition(mPlayPosition) ? mMediaItems.get(mPlayPosition) : null;
    }

    public List<MediaItem> getMediaItems() {
        return mMediaItems;
    }

    /**
     * The previous list is cleared before the new one replaces it, so a list obtained earlier from
     * getMediaItems becomes empty. The play position is kept as it was.
     */
    public void update(List<MediaItem> mediaItems) {
        if (mMediaItems != null) mMediaItems.clear();
        mMediaItems = mediaItems;
    }

    public void setPlayPosition(int position) {
        mPlayPosition = position;
    }

    public int getPlayPosition() {
        return mPlayPosition;
    }

    public MediaItem prev() {
        mPlayPosition--;
        mPlayPosition = Math.max(0, mPlayPosition);
        return isSafePosition(mPlayPosition) ? mMediaItems.get(mPlayPosition) : null;
    }

    /**
     * Clamps at the end: with three items at index 2 the index becomes min(3, 2) = 2, and with an
     * empty list it becomes 0 and null is returned.
     */
    public MediaItem next() {
        mPlayPosition++;
        mPlayPosition = Math.min(mPlayPosition, Math.max(0, mMediaItems.size() - 1));
        return isSafePosition(mPlayPosition) ? mMediaItems.get(mPlayPosition) : null;
    }

    public void setPlayMode(int mode) {
        mPlayMode = mode;
    }

    public int getPlayMode() {
        return mPlayMode;
    }

    private boolean isSafePosition(int position) {
        return mMediaItems != null && mMediaItems.size() > 0 && position >= 0 && position < mMediaItems.size();
    }
}
