// Stand-in for the stream SDK's DefaultObjectEncoder: AMF0 encoding of numbers, booleans, strings, null and maps.
package com.quanoria.uv.amf.support;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class DefaultObjectEncoder {

    public void encode(OutputStream output, Object value) throws IOException {
        final DataOutputStream out = new DataOutputStream(output);
        if (value == null) {
            out.writeByte(0x05);
        } else if (value instanceof Number) {
            out.writeByte(0x00);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            out.writeByte(0x01);
            out.writeByte((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            final byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
            if (utf8.length <= 0xFFFF) {
                out.writeByte(0x02);
                out.writeShort(utf8.length);
            } else {
                out.writeByte(0x0C);
                out.writeInt(utf8.length);
            }
            out.write(utf8);
        } else if (value instanceof Map) {
            // ECMA array: count, then key/value pairs, closed by an empty key and the object-end marker
            final Map<?, ?> map = (Map<?, ?>) value;
            out.writeByte(0x08);
            out.writeInt(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                writeKey(out, String.valueOf(e.getKey()));
                encode(out, e.getValue());
            }
            writeKey(out, "");
            out.writeByte(0x09);
        } else {
            throw new IOException("no AMF0 encoding for " + value.getClass().getName());
        }
        out.flush();
    }

    private static void writeKey(DataOutputStream out, String key) throws IOException {
        final byte[] utf8 = key.getBytes(StandardCharsets.UTF_8);
        out.writeShort(utf8.length);
        out.write(utf8);
    }
}
