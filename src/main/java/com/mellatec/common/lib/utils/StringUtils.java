/*
 * Reads a stream fully into a UTF-8 string, and joins strings with a delimiter.
 */
package com.mellatec.common.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

    public static String stringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // Reads in 4 KB chunks until the end of the stream; the stream is not closed here.
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }

    public static String join(String delimiter, String... parts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // The delimiter goes only between parts: join(",", "a", "b") gives "a,b".
            if (i > 0) {
                builder.append(delimiter);
            }
            builder.append(parts[i]);
        }
        return builder.toString();
    }
}
