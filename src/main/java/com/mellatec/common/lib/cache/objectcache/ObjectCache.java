/*
 * Caches objects in a map of soft references and mirrors each one to a file. An entry is keyed
 * either by a full file path or by a key resolved under the directory set with init. Writes update
 * the map at once and are then serialized to disk on a dedicated save thread. Reads answer from
 * the map on the caller's thread while the reference is alive; otherwise they read the file on a
 * load thread and deliver the result, or null, on the main thread. One shared instance comes from
 * getInstance, and init must run before the key-based methods touch the disk.
 */
package com.mellatec.common.lib.cache.objectcache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.mellatec.common.lib.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * General object cache, base on {@link File}.<br>
 *
 */
public class ObjectCache {

    /**
     * Created lazily by getInstance under a class lock; the private constructor means no other
     * code can build a second instance.
     */
    private static ObjectCache mInstance = null;

    private File mCacheDir;
    /**
     * Soft references let the garbage collector clear values under memory pressure; a cleared
     * entry is then reloaded from disk on the next get. The path methods and the key methods share
     * this map, so a key equal to a path string addresses the same entry. Access is guarded by
     * synchronizing on the map itself.
     */
    private HashMap<String, SoftReference<Object>> mCache;
    private HandlerThread mSaveHandlerThread;
    private Handler mSaveHandler;
    private HandlerThread mLoadHandlerThread;
    private Handler mLoadHandler;

    /**
     * Bound to the main looper, so every callback that follows a file read runs on the main
     * thread.
     */
    private Handler mMainHandler;

    private ObjectCache() {
        mCache = new HashMap<String, SoftReference<Object>>();

        mSaveHandlerThread = new HandlerThread("save_thread");
        mLoadHandlerThread = new HandlerThread("load_thread");

        mSaveHandlerThread.start();
        mLoadHandlerThread.start();

        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Get {@link ObjectCache}'s instance, not null.
     */
    public static ObjectCache getInstance() {
        // Double-checked: the first test skips the lock once the instance exists. The second test
        // inside the lock stops two threads that both saw null from each creating an instance.
        if (mInstance == null) {
            synchronized (ObjectCache.class) {
                if (mInstance == null) {
                    mInstance = new ObjectCache();
                }
            }
        }
        return mInstance;
    }

    /**
     * Initialize.<br>
     *
     * @param cacheDirPath
     */
    public void init(String cacheDirPath) {
        // If the folder cannot be created, an empty File replaces null so that buildPath can still
        // dereference the directory.
        mCacheDir = FileUtils.createFolder(cacheDirPath);
        if (mCacheDir == null) {
            mCacheDir = new File("");
        }
    }

    /**
     * Requires init to have run, since mCacheDir is dereferenced here. The result is the
     * directory's absolute path, the platform separator and the key; for example, key "user" under
     * directory d gives d/user.
     */
    private String buildPath(String key) {
        return new StringBuilder(mCacheDir.getAbsolutePath()).append(File.separator).append(key)
                .toString();
    }

    /**
     * Put object in the memory cache and save it to the given file path.<br>
     * You can cast the object after loading it.<br>
     *
     * @param path
     * @param data
     */
    public void putPath(final String path, final Object data) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        synchronized (mCache) {
            // The memory entry exists before the file is written, so a get right after putPath is
            // answered from memory even while the save is still pending.
            mCache.put(path, new SoftReference<Object>(data));
            if (mSaveHandler == null) {
                mSaveHandler = new Handler(mSaveHandlerThread.getLooper());
            }
            // All writes go to the single save thread and run in call order, so when two puts
            // target one path, the later one's data ends up on disk.
            mSaveHandler.post(new Runnable() {

                @Override
                public void run() {
                    FileOutputStream fos = null;
                    ObjectOutputStream oos = null;
                    try {
                        File destFile = new File(path);
                        if (destFile.exists()) {
                            // The old file is deleted and recreated so the new stream starts
                            // empty. Data that is not serializable makes writeObject throw; the
                            // exception is only logged and the memory entry stays in place.
                            destFile.delete();
                        }
                        destFile.createNewFile();
                        fos = new FileOutputStream(destFile);
                        oos = new ObjectOutputStream(fos);
                        oos.writeObject(data);
                        // set the last modified time as current time
                        destFile.setLastModified(System.currentTimeMillis());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fos.close();
                            oos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Get cached object from memory, or else from the given file path.<br>
     * You can cast the object after loading it.<br>
     *
     * @param path
     * @param cacheCallback
     */
    public <D> void getPath(final String path, final ObjectCacheCallback<D> cacheCallback) {
        if (cacheCallback == null) {
            throw new IllegalArgumentException("cacheCallback should not be null");
        }
        // A memory hit is delivered synchronously on the caller's thread and the file is not read.
        // A soft reference that has been cleared counts as a miss.
        SoftReference<Object> ref;
        synchronized (mCache) {
            ref = mCache.get(path);
        }
        final Object cached = ref != null ? ref.get() : null;
        if (cached != null) {
            try {
                // The cast is unchecked because D is erased, so a type mismatch surfaces inside
                // the callback. A ClassCastException thrown there is logged, and the lookup then
                // falls through to the file read.
                @SuppressWarnings("unchecked")
                D data = (D) cached;
                cacheCallback.onCacheLoadFinished(data);
                return;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        if (mLoadHandler == null) {
            mLoadHandler = new Handler(mLoadHandlerThread.getLooper());
        }
        // The read runs on the single load thread. A missing file, a failed stream open and a
        // failed deserialization all end with null delivered on the main thread.
        mLoadHandler.post(new Runnable() {

            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                FileInputStream fis = null;
                ObjectInputStream ois = null;
                File srcFile = new File(path);
                if (srcFile.exists()) {
                    try {
                        fis = new FileInputStream(srcFile);
                        ois = new ObjectInputStream(fis);
                        final D data = (D) ois.readObject();
                        synchronized (mCache) {
                            // The value read back is put into the map again, so later lookups hit
                            // memory until the reference is cleared.
                            mCache.put(path, new SoftReference<Object>(data));
                        }
                        mMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                cacheCallback.onCacheLoadFinished(data);
                            }
                        });
                        // Returning here skips the null delivery below, while the finally block
                        // still runs and closes the streams.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fis.close();
                            ois.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                mMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cacheCallback.onCacheLoadFinished(null);
                    }
                });
            }
        });
    }

    /**
     * Put object in the cache. KEY&lt;--&gt;PATH.<br>
     * You can cast the object after loading it.<br>
     *
     * @param key
     * @param object
     */
    public void put(final String key, final Object object) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        synchronized (mCache) {
            // Same flow as putPath, except that the file lives under the init directory and
            // buildPath resolves it on the save thread when the write runs.
            mCache.put(key, new SoftReference<Object>(object));
            if (mSaveHandler == null) {
                mSaveHandler = new Handler(mSaveHandlerThread.getLooper());
            }
            mSaveHandler.post(new Runnable() {

                @Override
                public void run() {
                    FileOutputStream fos = null;
                    ObjectOutputStream oos = null;
                    try {
                        File destFile = new File(buildPath(key));
                        if (destFile.exists()) {
                            destFile.delete();
                        }
                        destFile.createNewFile();
                        fos = new FileOutputStream(destFile);
                        oos = new ObjectOutputStream(fos);
                        oos.writeObject(object);
                        // set the last modified time as current time
                        destFile.setLastModified(System.currentTimeMillis());
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fos.close();
                            oos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Get cached object, the cache's path depended by {@link ObjectCache#init(String)}.<br>
     * You can cast the object after loading it.<br>
     *
     * @param key
     * @param cacheCallback
     */
    public <D> void get(final String key, final ObjectCacheCallback<D> cacheCallback) {
        if (cacheCallback == null) {
            throw new IllegalArgumentException("cacheCallback should not be null");
        }
        SoftReference<Object> ref;
        synchronized (mCache) {
            // Same lookup as getPath: a live reference is delivered at once on the caller's
            // thread, and a cleared or absent one falls through to the file.
            ref = mCache.get(key);
        }
        final Object cached = ref != null ? ref.get() : null;
        if (cached != null) {
            try {
                @SuppressWarnings("unchecked")
                D data = (D) cached;
                cacheCallback.onCacheLoadFinished(data);
                return;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        if (mLoadHandler == null) {
            mLoadHandler = new Handler(mLoadHandlerThread.getLooper());
        }
        mLoadHandler.post(new Runnable() {

            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                FileInputStream fis = null;
                ObjectInputStream ois = null;
                // The path is resolved on the load thread, so the directory used is whichever init
                // set by the time the task runs.
                File srcFile = new File(buildPath(key));
                if (srcFile.exists()) {
                    try {
                        fis = new FileInputStream(srcFile);
                        ois = new ObjectInputStream(fis);
                        final D data = (D) ois.readObject();
                        synchronized (mCache) {
                            mCache.put(key, new SoftReference<Object>(data));
                        }
                        mMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                cacheCallback.onCacheLoadFinished(data);
                            }
                        });
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            fis.close();
                            ois.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached when the file is missing or any step of the read throws.
                mMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        cacheCallback.onCacheLoadFinished(null);
                    }
                });
            }
        });
    }

    /**
     * Transfer objects from local by this callback.<br>
     *
     * @param <D>
     */
    public interface ObjectCacheCallback<D> {

        /**
         * Callback method.<br>
         *
         * @param object
         */
        void onCacheLoadFinished(D object);
    }
}
