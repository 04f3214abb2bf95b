// Stand-in for the stream SDK's IMediaStreamAcceptor: receiver of a media stream's audio, video and notifications.
package com.quanoria.uv.stream;

public interface IMediaStreamAcceptor {

    void onAudioData(MediaData data);

    void onVideoData(MediaData data);

    void onNotify(Object notification);

    void release();
}
