/*
 * Produces lower-case hex strings from a string's UTF-8 bytes: an MD5 digest, and a TEA encryption
 * under a fixed key. Both results go through the shared toHex.
 */
package com.mellatec.common.lib.utils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class SecurityUtils {

    public static class MD5 {

        public static String get32MD5String(String text) {
            try {
                // The 16-byte digest gives 32 hex characters; any failure prints a stack trace and
                // returns null.
                byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
                return toHex(digest);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static class TEA {

        private static final int[] KEY = {0x6d656c6d, 0x656e6578, 0x6b6f7265, 0x616e636c};
        private static final int DELTA = 0x9e3779b9;

        /** TEA over zero-padded 8-byte blocks, as lower-case hex. */
        public static String encrypt(String text) {
            byte[] data;
            try {
                data = text.getBytes("UTF-8");
            } catch (Exception e) {
                return null;
            }
            // Rounds the length up to a multiple of 8 and leaves the unused tail zero, e.g. 10
            // bytes become 16.
            ByteBuffer buffer = ByteBuffer.allocate((data.length + 7) / 8 * 8);
            buffer.put(data);
            // Reads from the start; the limit stays at the padded size, so the zero tail is
            // encrypted too.
            buffer.rewind();
            ByteBuffer out = ByteBuffer.allocate(buffer.limit());
            // Each 8-byte block is read as two big-endian ints, ByteBuffer's default order, and
            // goes through 32 rounds independently of the other blocks.
            while (buffer.hasRemaining()) {
                int v0 = buffer.getInt();
                int v1 = buffer.getInt();
                int sum = 0;
                for (int i = 0; i < 32; i++) {
                    sum += DELTA;
                    v0 += ((v1 << 4) + KEY[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + KEY[1]);
                    v1 += ((v0 << 4) + KEY[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + KEY[3]);
                }
                out.putInt(v0).putInt(v1);
            }
            return toHex(out.array());
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff widens the byte as unsigned, so each byte gives exactly two digits, e.g. -1
            // becomes ff rather than ffffffff.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
