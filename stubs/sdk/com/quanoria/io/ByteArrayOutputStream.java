// Stand-in for the stream SDK's ByteArrayOutputStream: an OutputStream over a fixed caller-given array.
package com.quanoria.io;

import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayOutputStream extends OutputStream {

    private final byte[] buffer;
    private int written;

    public ByteArrayOutputStream(byte[] buffer) {
        this.buffer = buffer;
    }

    public int getWritten() {
        return written;
    }

    @Override
    public void write(int b) throws IOException {
        if (written >= buffer.length)
            throw new IOException("buffer full: " + buffer.length + " bytes");
        buffer[written++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len > buffer.length - written)
            throw new IOException("buffer full: " + buffer.length + " bytes");
        System.arraycopy(b, off, buffer, written, len);
        written += len;
    }
}
