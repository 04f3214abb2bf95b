/*
 * Covers the two caches: images fetched by URL through ImageCacheUtils and ImageCache, and
 * serialisable objects saved to and read back from disk by ObjectCache. Loading finishes later
 * than the call that starts it, so each check goes through waitFor, which keeps idling the main
 * looper and sleeping until its condition holds or the tries run out. The image test first uploads
 * a generated PNG to the backend started by Backend.start and uses the URL that comes back.
 */
package com.mellatec.common.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.melmenex.common.R;
import com.google.gson.JsonObject;
import com.melmenex.koreanclass.stub.Backend;
import com.mellatec.common.StoreConfig;
import com.mellatec.common.lib.cache.imagecache.ImageCache;
import com.mellatec.common.lib.cache.objectcache.ObjectCache;
import com.mellatec.common.lib.utils.ImageCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    @Test
    public void onlineImageShowsAndStaysInDiskCache() throws Exception {
        Backend.start();
        String url = upload(png());
        Activity activity = Robolectric.setupActivity(Activity.class);
        final ImageView view = new ImageView(activity);

        // The default drawable is shown until the download finishes; the wait below ends when a
        // BitmapDrawable replaces it.
        ImageCacheUtils.requestImage(view, url, 0, 0, R.drawable.indicator);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() instanceof BitmapDrawable;
            }
        });
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Width 12 matches the uploaded 12x8 PNG.
        assertEquals(12, shown.getWidth());
        // The disk copy lives at the path ImageCache derives from the URL and its cache directory.
        File cached = new File(ImageCache.buildCacheFilePath(url, ImageCache.getInstance().getCacheDirPath(), null));
        assertTrue(cached.length() > 0);

        // A second view gets the bitmap at once, from memory.
        ImageView again = new ImageView(activity);
        ImageCacheUtils.requestImage(again, url, 0, 0, R.drawable.indicator);
        // There is no wait here: the very same Bitmap object comes back at once.
        assertSame(shown, ((BitmapDrawable) again.getDrawable()).getBitmap());

        // No address: only the default image.
        ImageView none = new ImageView(activity);
        ImageCacheUtils.requestImage(none, "", 0, 0, R.drawable.indicator);
        // An empty address sets no tag and leaves the default drawable showing.
        assertNull(none.getTag());
        assertNotNull(none.getDrawable());
    }

    @Test
    public void objectRoundTripsThroughDisk() throws Exception {
        Robolectric.setupActivity(Activity.class);
        final ArrayList<String> courses = new ArrayList<String>(Arrays.asList("发音", "会话"));
        // The key carries nanoTime, so each run writes to a file that no earlier run left behind.
        final String key = "course_list_" + System.nanoTime();
        ObjectCache.getInstance().put(key, courses);

        // Read back by file path: not in memory under that name, so it comes from the file.
        File dir = new File(StoreConfig.getExternalObjectCachePath(RuntimeEnvironment.getApplication()));
        final String path = new File(dir, key).getAbsolutePath();
        // the save thread writes the header before the object: wait until the whole object is there
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
                    // Plain Java deserialisation of the file must yield an equal list; a partly
                    // written file throws and counts as not ready.
                    return courses.equals(in.readObject());
                } catch (Exception e) {
                    return false;
                }
            }
        });
        final Object[] loaded = new Object[1];
        // getPath loads by file path and answers through the callback.
        ObjectCache.getInstance().getPath(path, new ObjectCache.ObjectCacheCallback<ArrayList<String>>() {
            @Override
            public void onCacheLoadFinished(ArrayList<String> object) {
                loaded[0] = object;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded[0] != null;
            }
        });
        assertEquals(courses, loaded[0]);
        // Equal but not the same object, so the list was rebuilt from the file.
        assertTrue(loaded[0] != courses);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 tries with a 20 ms real sleep each, about 10 seconds, and each try first
        // runs the work posted to the main looper.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks once more, so a timeout fails with an assertion instead of passing quietly.
        assertTrue(condition.call());
    }

    /** a 12x8 opaque PNG */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2F80D1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String upload(byte[] data) throws Exception {
        // Boundary string shared by the content-type header and the body delimiters.
        String boundary = "----cachetest";
        HttpURLConnection conn = (HttpURLConnection) new URL("http://up.app.example/uploadfile.php").openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream os = conn.getOutputStream()) {
            // One form part named Filedata carries the PNG bytes, followed by the closing
            // delimiter with its trailing double dash.
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"a.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(data);
            os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The response JSON holds the file's URL under info.url.
            return Backend.gson().fromJson(json, JsonObject.class)
                    .getAsJsonObject("info").get("url").getAsString();
        }
    }
}
