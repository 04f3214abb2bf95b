// Stand-in for the stream SDK's MediaDataByteArray: MediaData held in a slice of a byte array.
package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.MediaData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaDataByteArray extends MediaData {

    public static final class Payload {

        public final byte[] array;
        public final int offset;
        public final int length;

        public Payload(byte[] array, int offset, int length) {
            this.array = array;
            this.offset = offset;
            this.length = length;
        }
    }

    public final Payload payload;

    public MediaDataByteArray(long timestamp, long rtime, byte[] array, int offset, int length) {
        super(timestamp, rtime);
        this.payload = new Payload(array, offset, length);
    }

    @Override
    public int size() {
        return payload.length;
    }

    @Override
    public int tag() {
        return payload.array[payload.offset] & 0xFF;
    }

    @Override
    public void write(OutputStream output, int offset, int length) throws IOException {
        output.write(payload.array, payload.offset + offset, length);
    }

    @Override
    public InputStream read() {
        return new ByteArrayInputStream(payload.array, payload.offset, payload.length);
    }
}
