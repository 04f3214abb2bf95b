package com.melmenex.koreanclass.core.module.playserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of PlayService, written out as the aidl tool would: a Stub that the service
 * implements, and a Proxy that a client in another process talks through.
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

        static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_next = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_prev = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_seek = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_duration = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_position = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_playFile = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_playPosition = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_playList = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_size = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_setPlayMode = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getPlayMode = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getPlayState = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getPlayingMediaId = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getPlayingMediaInfo = IBinder.FIRST_CALL_TRANSACTION + 16;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service's own Stub when bound in this process, otherwise a Proxy over the binder.
         */
        public static IPlayService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPlayService) {
                return (IPlayService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_play || code > TRANSACTION_getPlayingMediaInfo) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_play: play(); break;
                case TRANSACTION_pause: pause(); break;
                case TRANSACTION_stop: stop(); break;
                case TRANSACTION_next: next(); break;
                case TRANSACTION_prev: prev(); break;
                case TRANSACTION_seek: seek(data.readInt()); break;
                case TRANSACTION_playFile: playFile(data.readString()); break;
                case TRANSACTION_playPosition: playPosition(data.readInt()); break;
                case TRANSACTION_playList: {
                    MediaItem[] items = data.createTypedArray(MediaItem.CREATOR);
                    playList(items, data.readInt());
                }
                break;
                case TRANSACTION_setPlayMode: setPlayMode(data.readInt()); break;
                default: break;
            }
            reply.writeNoException();
            switch (code) {
                case TRANSACTION_duration: reply.writeInt(duration()); break;
                case TRANSACTION_position: reply.writeInt(position()); break;
                case TRANSACTION_size: reply.writeInt(size()); break;
                case TRANSACTION_getPlayMode: reply.writeInt(getPlayMode()); break;
                case TRANSACTION_getPlayState: reply.writeInt(getPlayState()); break;
                case TRANSACTION_getPlayingMediaId: reply.writeLong(getPlayingMediaId()); break;
                case TRANSACTION_getPlayingMediaInfo: {
                    MediaItem item = getPlayingMediaInfo();
                    reply.writeInt(item != null ? 1 : 0);
                    if (item != null) {
                        item.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                }
                break;
                default: break;
            }
            return true;
        }

        private static class Proxy implements IPlayService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends one call; the args are written after the interface token, the reply is
             * returned checked for an exception, and the caller must recycle it.
             */
            private Parcel call(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        if (arg instanceof Integer) {
                            data.writeInt((Integer) arg);
                        } else if (arg instanceof MediaItem[]) {
                            data.writeTypedArray((MediaItem[]) arg, 0);
                        } else {
                            data.writeString((String) arg);
                        }
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private void callVoid(int code, Object... args) throws RemoteException {
                call(code, args).recycle();
            }

            private int callInt(int code) throws RemoteException {
                Parcel reply = call(code);
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override public void play() throws RemoteException { callVoid(TRANSACTION_play); }

            @Override public void pause() throws RemoteException { callVoid(TRANSACTION_pause); }

            @Override public void stop() throws RemoteException { callVoid(TRANSACTION_stop); }

            @Override public void next() throws RemoteException { callVoid(TRANSACTION_next); }

            @Override public void prev() throws RemoteException { callVoid(TRANSACTION_prev); }

            @Override public void seek(int pos) throws RemoteException { callVoid(TRANSACTION_seek, pos); }

            @Override public int duration() throws RemoteException { return callInt(TRANSACTION_duration); }

            @Override public int position() throws RemoteException { return callInt(TRANSACTION_position); }

            @Override public void playFile(String path) throws RemoteException { callVoid(TRANSACTION_playFile, path); }

            @Override public void playPosition(int position) throws RemoteException { callVoid(TRANSACTION_playPosition, position); }

            @Override
            public void playList(MediaItem[] mediaItems, int position) throws RemoteException {
                callVoid(TRANSACTION_playList, mediaItems, position);
            }

            @Override public int size() throws RemoteException { return callInt(TRANSACTION_size); }

            @Override public void setPlayMode(int mode) throws RemoteException { callVoid(TRANSACTION_setPlayMode, mode); }

            @Override public int getPlayMode() throws RemoteException { return callInt(TRANSACTION_getPlayMode); }

            @Override public int getPlayState() throws RemoteException { return callInt(TRANSACTION_getPlayState); }

            @Override
            public long getPlayingMediaId() throws RemoteException {
                Parcel reply = call(TRANSACTION_getPlayingMediaId);
                long result = reply.readLong();
                reply.recycle();
                return result;
            }

            @Override
            public MediaItem getPlayingMediaInfo() throws RemoteException {
                Parcel reply = call(TRANSACTION_getPlayingMediaInfo);
                MediaItem result = reply.readInt() != 0 ? MediaItem.CREATOR.createFromParcel(reply) : null;
                reply.recycle();
                return result;
            }
        }
    }
}
