/*
 * Binder implementation of the IPlayService interface, handed out by the service from onBind. It
 * holds the service instance, and each method forwards to the matching PlayService method and
 * returns its result unchanged.
 */
package com.melmenex.koreanclass.core.module.playserver;

import android.os.RemoteException;

public class PlayServiceStub extends IPlayService.Stub {

    private PlayService mPlayService;

    public PlayServiceStub(PlayService playService) {
        mPlayService = playService;
    }

    @Override
    public void play() throws RemoteException {
        mPlayService.resumePlay();
    }

    @Override
    public void pause() throws RemoteException {
        mPlayService.pausePlay();
    }

    @Override
    public void stop() throws RemoteException {
        mPlayService.stopPlay();
    }

    @Override
    public void next() throws RemoteException {
        mPlayService.next();
    }

    @Override
    public void prev() throws RemoteException {
        mPlayService.prev();
    }

    @Override
    public void seek(int pos) throws RemoteException {
        mPlayService.seek(pos);
    }

    @Override
    public int duration() throws RemoteException {
        return mPlayService.duration();
    }

    @Override
    public int position() throws RemoteException {
        return mPlayService.getPosition();
    }

    @Override
    public void playFile(String path) throws RemoteException {
        mPlayService.playFile(path);
    }

    @Override
    public void playPosition(int position) throws RemoteException {
        mPlayService.playPosition(position);
    }

    @Override
    public void playList(MediaItem[] mediaItems, int position) throws RemoteException {
        mPlayService.playList(mediaItems, position);
    }

    /**
     * Reports the number of items in the service's play list, not anything about the current
     * media.
     */
    @Override
    public int size() throws RemoteException {
        return mPlayService.getPlayListLength();
    }

    @Override
    public void setPlayMode(int mode) throws RemoteException {
        mPlayService.setPlayMode(mode);
    }

    @Override
    public int getPlayMode() throws RemoteException {
        return mPlayService.getPlayMode();
    }

    @Override
    public int getPlayState() throws RemoteException {
        return mPlayService.getPlayStatus();
    }

    /**
     * Returns 0 when no list item is at the current position.
     */
    @Override
    public long getPlayingMediaId() throws RemoteException {
        return mPlayService.getPlayingMediaId();
    }

    /**
     * May return null when the play position does not point at an item.
     */
    @Override
    public MediaItem getPlayingMediaInfo() throws RemoteException {
        return mPlayService.getPlayingMedia();
    }
}
