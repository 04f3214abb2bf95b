/*
 * Downloads a URL with a GET request through HttpRequest and copies the response body byte by byte
 * into a file through buffered streams. It returns true only when the status is 200 and the copy
 * finishes without an exception. Every stream and the result are closed in the finally block,
 * whatever the outcome.
 */
package com.mellatec.common.lib.utils;

import com.mellatec.common.lib.net.HttpRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DownloadUtils {
    private final static int IO_BUFFER_SIZE = 8 * 1024;
    private static final int MAX_ENSURE_COUNT = 3;

    /**
     * 简单下载
     * @param url  下载地址
     * @param filePath file to be saved to
     * @return true, download success
     */
    public static boolean simpleDownload(String url, String filePath) {
        HttpRequest.HttpRequestResult result = HttpRequest.doGetRequest(url, null, null);

        // Any status other than 200 returns false before the file is opened, so no file is
        // created.
        if (result == null || result.getResultCode() != 200) {
            return false;
        }

        OutputStream out = null;
        BufferedInputStream es = null;
        BufferedOutputStream fo = null;
        try {
            out = new FileOutputStream(filePath);
            es = new BufferedInputStream(result.getContentInputStream(), IO_BUFFER_SIZE);

            fo = new BufferedOutputStream(out, IO_BUFFER_SIZE);
            int b = -1;
            int nEnsureToEnd = 0;
            // The counter is never reset. The loop ends only after the fourth -1 from read: the
            // first three increment nEnsureToEnd to 3, and the fourth breaks.
            do {
                b = es.read();
                if (b >= 0) {
                    fo.write(b);
                } else if (nEnsureToEnd < MAX_ENSURE_COUNT) {
                    ++nEnsureToEnd;
                } else {
                    break;
                }
            } while (true);
            // The finally block still runs before this returns. A failure there is printed but
            // does not change the true result.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // result cannot be null here, because the null case returned before the try.
                result.getContentInputStream().close();
                result.close();
                if (es != null) {
                    es.close();
                }
                if (fo != null) {
                    fo.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return false;
    }

}
