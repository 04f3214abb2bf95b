// Stand-in for the Vitamio video SDK's Vitamio class: instead of unpacking native codecs it copies
// the raw resource it is given into the app's files folder and counts as initialised once it is there.
package io.vov.vitamio;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Vitamio {

    private static File getLibraryFile(Context context) {
        return new File(context.getFilesDir(), "vitamio/libarm");
    }

    public static boolean isInitialized(Context context) {
        File lib = getLibraryFile(context);
        return lib.isFile() && lib.length() > 0;
    }

    /**
     * Throws Resources.NotFoundException when rawId names no resource, as the SDK does.
     */
    public static boolean initialize(Context context, int rawId) {
        File lib = getLibraryFile(context);
        lib.getParentFile().mkdirs();
        try (InputStream in = context.getResources().openRawResource(rawId);
             OutputStream out = new FileOutputStream(lib)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (java.io.IOException e) {
            lib.delete();
            return false;
        }
        return isInitialized(context);
    }
}
