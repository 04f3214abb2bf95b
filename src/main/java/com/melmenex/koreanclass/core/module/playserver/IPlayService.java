package com.melmenex.koreanclass.core.module.playserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of PlayService: a Stub that the service implements and that its clients in this
 * process call directly.
 */
public interface IPlayService extends IInterface {

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    void next() throws RemoteException;

    void prev() throws RemoteException;

    void seek(int pos) throws RemoteException;

    int duration() throws RemoteException;

    int position() throws RemoteException;

    void playFile(String path) throws RemoteException;

    void playPosition(int position) throws RemoteException;

    void playList(MediaItem[] mediaItems, int position) throws RemoteException;

    int size() throws RemoteException;

    void setPlayMode(int mode) throws RemoteException;

    int getPlayMode() throws RemoteException;

    int getPlayState() throws RemoteException;

    long getPlayingMediaId() throws RemoteException;

    MediaItem getPlayingMediaInfo() throws RemoteException;

    abstract class Stub extends Binder implements IPlayService {
        private static final String DESCRIPTOR = "com.melmenex.koreanclass.core.module.playserver.IPlayService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service's own Stub: PlayService runs in the app's process, so the binder it returns on
         * bind is the Stub itself.
         */
        public static IPlayService asInterface(IBinder obj) {
            return obj == null ? null : (IPlayService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
