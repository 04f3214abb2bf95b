// Stand-in for the stream SDK's MediaData: one audio or video packet (FLV tag body) with its times.
package com.quanoria.uv.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MediaData {

    /** Absolute timestamp in ms, -1 if the packet has none. */
    public final long timestamp;
    /** Relative (stream) time in ms. */
    public final long rtime;

    protected MediaData(long timestamp, long rtime) {
        this.timestamp = timestamp;
        this.rtime = rtime;
    }

    public boolean hasAbsoluteTimestamp() {
        return timestamp >= 0;
    }

    public abstract int size();

    /** First byte of the packet (the audio/video tag header), unsigned. */
    public abstract int tag();

    public abstract void write(OutputStream output, int offset, int length) throws IOException;

    public abstract InputStream read();
}
