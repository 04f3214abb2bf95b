/*
 * Compresses a string to gzip bytes, wraps an input stream in the matching gzip or deflate
 * decoder, and extracts a zip archive into a folder. doUnZip peeks at the first two bytes to
 * choose the decoder, then pushes them back so the decoder sees the whole stream. doUnZipFolder
 * writes each entry under the destination and creates parent folders as needed.
 */
package com.mellatec.common.lib.utils;

import com.mellatec.common.lib.stream.OriginalByteArrayOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZIPUtils {

    public static OriginalByteArrayOutputStream doZip(String content) throws IOException {
        OriginalByteArrayOutputStream out = new OriginalByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(content.getBytes("UTF-8"));
        // Closing the gzip stream writes its trailer, so the returned buffer holds complete gzip
        // data.
        gzip.close();
        return out;
    }

    /** gzip or deflate, told apart by the gzip magic bytes. */
    public static InputStream doUnZip(InputStream in) throws IOException {
        // A capacity of 2 lets both peeked bytes be pushed back.
        PushbackInputStream pushback = new PushbackInputStream(in, 2);
        byte[] magic = new byte[2];
        // A single read may return fewer than two bytes; the magic test then fails and the deflate
        // decoder is used.
        int n = pushback.read(magic);
        // On an empty stream n is -1, and nothing is unread.
        if (n > 0) {
            pushback.unread(magic, 0, n);
        }
        if (n == 2 && (magic[0] & 0xff) == 0x1f && (magic[1] & 0xff) == 0x8b) {
            return new GZIPInputStream(pushback);
        }
        return new InflaterInputStream(pushback);
    }

    public static void doUnZipFolder(InputStream zip, String destDir) throws Exception {
        File dest = new File(destDir);
        // The trailing separator stops a sibling such as /data/outX from matching the prefix
        // /data/out.
        String destPath = dest.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(zip);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dest, entry.getName());
                // An entry whose name resolves outside destDir, such as ../x, stops extraction
                // with an IOException; files already written stay in place.
                if (!file.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("bad zip entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    // in.read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
