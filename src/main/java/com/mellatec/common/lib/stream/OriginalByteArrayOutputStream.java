/*
 * Exposes ByteArrayOutputStream's internal buffer without copying; only its first size() bytes
 * hold written data.
 */
package com.mellatec.common.lib.stream;

import java.io.ByteArrayOutputStream;

public class OriginalByteArrayOutputStream extends ByteArrayOutputStream {

    public OriginalByteArrayOutputStream() {
        super();
    }

    public OriginalByteArrayOutputStream(int theSize) {
        super(theSize);
    }

    public byte[] byteArray() {
        return buf;
    }

}
