/*
 * Sets up shared services and holds process-wide state when the application starts. onCreate calls
 * init, which turns on logging from BuildConfig.DEBUG and then starts preferences, environment,
 * toast, display, image and object caches, statistics and the city manager.
 */
package com.melmenex.koreanclass;

import com.melmenex.koreanclass.core.CityManager;
import com.mellatec.common.BaseApplication;
import com.mellatec.common.Env;
import com.mellatec.common.StoreConfig;
import com.mellatec.common.lib.cache.imagecache.ImageCache;
import com.mellatec.common.lib.cache.objectcache.ObjectCache;
import com.mellatec.common.lib.preference.Preference;
import com.mellatec.common.lib.utils.DisplayUtils;
import com.mellatec.common.lib.utils.EnvironmentUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.ToastUtils;
import com.mellatec.common.statistic.Statistic;

public class HyjsApplication extends BaseApplication {
    /**
     * Raw push JSON; DafanActivity reads it, parses it into PushData and resets it to null.
     */
    public static String mPushMessageData = null;
    public static int mNewMessage = 0;
    public static int mNewClassMessage = 0;
    public static int mChatTime = 0;

    public HyjsApplication() {
    }

    public void onCreate() {
        super.onCreate();
        init();
    }

    private void init() {
        // BuildConfig.DEBUG is false, so this passes false.
        LogUtils.setEnable(BuildConfig.DEBUG);
        Preference.init(this);
        Env.init(this);
        EnvironmentUtils.init(this);
        ToastUtils.init(this);
        DisplayUtils.init(this);
        // Both caches are rooted at external-storage paths taken from StoreConfig for this
        // context.
        ImageCache.getInstance().init(StoreConfig.getExternalImageCachePath(this));
        ObjectCache.getInstance().init(StoreConfig.getExternalObjectCachePath(this));

        Statistic.init(this);
        CityManager.instance().init(this);
    }
}
