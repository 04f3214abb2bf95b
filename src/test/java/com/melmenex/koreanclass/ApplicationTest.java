/*
 * Checks that starting the Robolectric application brings up the shared library pieces: the
 * BaseApplication singleton, a working Preference store, the image cache directory with its
 * .nomedia marker, the object cache writing to disk and CityManager's province and city data. The
 * object cache write and the city loading finish off the test thread, so the test polls each one
 * for up to 1000 rounds of 10 ms, about 10 s, before asserting.
 */
package com.melmenex.koreanclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melmenex.koreanclass.core.CityManager;
import com.mellatec.common.BaseApplication;
import com.mellatec.common.StoreConfig;
import com.mellatec.common.lib.cache.imagecache.ImageCache;
import com.mellatec.common.lib.cache.objectcache.ObjectCache;
import com.mellatec.common.lib.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void applicationStartInitialisesTheLibrary() throws Exception {
        HyjsApplication app = (HyjsApplication) RuntimeEnvironment.getApplication();
        // The library's singleton must be the very application object Robolectric created.
        assertSame(app, BaseApplication.instance());

        Preference.putString("test_key", "韩语");
        Preference.putInt("test_int", 7);
        assertEquals("韩语", Preference.getString("test_key", null));
        assertEquals(7, Preference.getInt("test_int", 0));

        String imagePath = StoreConfig.getExternalImageCachePath(app);
        // Both sides go through File, so the same directory written in different forms still
        // compares equal.
        assertEquals(new File(imagePath).getAbsolutePath(), ImageCache.getInstance().getCacheDirPath());
        assertTrue(new File(imagePath, ".nomedia").exists());

        String objectPath = StoreConfig.getExternalObjectCachePath(app);
        ObjectCache.getInstance().put("test_object", "value");
        File objectFile = new File(objectPath, "test_object");
        // File.length is 0 both for a missing file and for an empty one, so the loop waits until
        // the cache has actually written content.
        for (int i = 0; i < 1000 && objectFile.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(objectFile.length() > 0);

        CityManager cities = CityManager.instance();
        // the list is set before its maps are filled: wait for the last province
        for (int i = 0; i < 1000 && cities.findProvince(42) == null; i++) {
            Thread.sleep(10);
        }
        // Runs anything the loading posted to the main thread before the lookups are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("广东", cities.findProvince(14).getName());
        assertEquals("深圳", cities.findCity(1402).getName());
        assertTrue(cities.isMunicipal(10));
        assertFalse(cities.isMunicipal(14));
        // a municipality keeps no cities of its own
        assertTrue(cities.findProvince(10).getCityDatas().isEmpty());
        assertNull(cities.findCity(1001));
        assertNotNull(cities.findCity(1601));
    }
}
