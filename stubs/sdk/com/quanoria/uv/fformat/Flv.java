// Stand-in for the stream SDK's Flv: writes the FLV file header, tag headers and previous-tag-size trailers.
package com.quanoria.uv.fformat;

import java.io.IOException;
import java.io.OutputStream;

public final class Flv {

    private Flv() {
    }

    public static final class Header {

        public final boolean audio;
        public final boolean video;

        public Header(boolean audio, boolean video) {
            this.audio = audio;
            this.video = video;
        }
    }

    /** "FLV", version 1, type flags, header size 9, then PreviousTagSize0 = 0. */
    public static void writeHeader(OutputStream output, Header header) throws IOException {
        final int flags = (header.audio ? 0x04 : 0) | (header.video ? 0x01 : 0);
        output.write(new byte[] { 'F', 'L', 'V', 1, (byte) flags, 0, 0, 0, 9, 0, 0, 0, 0 });
    }

    /** Tag type, data size (24 bits), timestamp (lower 24 bits, then upper 8), stream id 0. */
    public static void writeTagHeader(OutputStream output, int type, long timestamp, int size) throws IOException {
        output.write(new byte[] {
                (byte) type,
                (byte) (size >> 16), (byte) (size >> 8), (byte) size,
                (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp, (byte) (timestamp >> 24),
                0, 0, 0 });
    }

    /** Size of the tag just written, header included. */
    public static void writeTagTrailer(OutputStream output, int size) throws IOException {
        final int total = size + 11;
        output.write(new byte[] { (byte) (total >> 24), (byte) (total >> 16), (byte) (total >> 8), (byte) total });
    }
}
