/*
 * Process-wide bitmap cache that pairs an in-memory LruCache, keyed by name plus the requested
 * width and height, with a disk folder set by init. init must run before any call that needs the
 * folder. loadImage checks memory first, then runs a LocalImageLoadTask on ImageLoader, and queues
 * an OnlineImageLoadTask if the local task yields no bitmap; loadImageFromLocal stops after the
 * local step. Every asynchronous result is posted to the main-thread Handler, where it is stored
 * in memory and passed to the CallBack, while a memory hit calls back directly on the caller's
 * thread. All access to mBitmapCache is synchronized on the cache object.
 */
package com.mellatec.common.lib.cache.imagecache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.mellatec.common.lib.utils.BitmapUtils;
import com.mellatec.common.lib.utils.FileUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.SecurityUtils;

import java.io.File;

public class ImageCache {

	private static final String TAG = "ImageCache";
	private static ImageCache mInstance;
	// a quarter of the max heap, in KB
	private static final int MAX_CACHE_SIZE = Math.round(Runtime.getRuntime().maxMemory() / 1024L / 4L);
	private LruCache<String, Bitmap> mBitmapCache;
	private File mCacheDir;
	private Handler mHandler;
	private ImageLoader mImageLoader;

	private ImageCache() {
		mHandler = new Handler(Looper.getMainLooper());
		mImageLoader = new ImageLoader();
		// The limit and the entry sizes share units. For example, a 256 MB heap gives 268435456 /
		// 1024 / 4 = 65536, and sizeOf divides getBitmapSize by 1024 with integer division, so any
		// size under 1024 counts as 0.
		mBitmapCache = new LruCache<String, Bitmap>(MAX_CACHE_SIZE) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return BitmapUtils.getBitmapSize(value) / 1024;
			}
		};
	}

	public static ImageCache getInstance() {
		// Double-checked creation: the class lock is taken only while mInstance is still null, and
		// the second check stops two racing threads from both constructing an instance.
		if (mInstance == null) {
			synchronized (ImageCache.class) {
				if (mInstance == null) {
					mInstance = new ImageCache();
				}
			}
		}
		return mInstance;
	}

	public void init(String cacheDir) {
		mCacheDir = FileUtils.createFolder(cacheDir);
		// If the folder cannot be created, a File built from an empty path is used instead, so
		// mCacheDir is non-null after init and assetInit passes.
		if (mCacheDir == null) {
			mCacheDir = new File("");
		}
		// The .nomedia marker tells Android's media scanner to skip the folder, which keeps cached
		// images out of gallery apps.
		FileUtils.createFile(mCacheDir.getAbsolutePath() + File.separator+ ".nomedia");
	}

	/**
	 * Guards every access to the disk folder; calling getCacheDir, clear, remove or loadImage
	 * before init throws NullPointerException.
	 */
	private void assetInit() {
		if (mCacheDir == null) {
			throw new NullPointerException(
					"make sure you had execute init(String path) before working");
		}
	}

	public File getCacheDir() {
		assetInit();
		return mCacheDir;
	}

	public String getCacheDirPath() {
		assetInit();
		return mCacheDir.getAbsolutePath();
	}

	public void clear() {
		synchronized (mBitmapCache) {
			mBitmapCache.evictAll();// clear memory cache
		}
		// Memory is cleared before the folder, so calling clear on an uninitialized cache still
		// empties memory before assetInit throws.
		FileUtils.clearFolder(getCacheDir());// clear disk cache
	}

	public void clearMemory() {
		synchronized (mBitmapCache) {
			mBitmapCache.evictAll();
		}
	}

	/**
	 * delete the cache file which match the url and (width,height)
	 * 
	 * @param url
	 * @param width
	 * @param height
	 */
	public void remove(String url, String filename, int width, int height) {
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("width and height must be >= 0");
		}
		synchronized (mBitmapCache) {
			// The memory key includes the size but the disk file name does not, so this removes
			// one size from memory and deletes the single file shared by every size.
			mBitmapCache.remove(buildCacheKey(url, filename,  width, height));// clear memory cache
		}
		FileUtils.delete(buildCacheFilePath(url,  getCacheDirPath(), filename));// clear disk cache
	}

	/**
	 * Memory-only counterpart of remove: the disk file survives and can refill memory on the next
	 * load.
	 */
	public void removeCache(String url, String filename, int width, int height) {
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("width and height must be >= 0");
		}
		synchronized (mBitmapCache) {
			mBitmapCache.remove(buildCacheKey(url, filename, width, height));
		}
	}

	public void put(String url, String filename, int width, int height, Bitmap bitmap) {
		try {
			synchronized (mBitmapCache) {
				mBitmapCache.put(buildCacheKey(url, filename, width, height), bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Bitmap get(String url, String filename, int width, int height) {
		synchronized (mBitmapCache) {
			return mBitmapCache.get(buildCacheKey(url, filename, width, height));
		}
	}

	/**
	 * Appends width and height, each after a "_" separator. For example, name "a1", width 100,
	 * height 50 gives "a1_100_50". Zero sizes are accepted.
	 */
	public static String buildCacheKey(String url, String filename, int width,
			int height) {
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("width and height must be > 0");
		}
		if (url == null && filename == null) {
			throw new IllegalArgumentException(
					"either url or fileName must be not null");
		}
		return buildCacheFileName(url, filename) + "_" + width + "_" + height;
	}

	/**
	 * A non-empty filename is used as is; otherwise the name is SecurityUtils.MD5.get32MD5String
	 * of the url, with an empty-string fallback when that result is empty.
	 */
	public static String buildCacheFileName(String url, String filename) {
		String fileName = filename;
		if (TextUtils.isEmpty(fileName)) {
			fileName = SecurityUtils.MD5.get32MD5String(url);
			if (TextUtils.isEmpty(fileName)) {
				fileName = "";
			}
		}
		return fileName;
	}

	public static String buildCacheFilePath(String url, String cacheDir,
			String filename) {
		if (url == null && filename == null) {
			throw new IllegalArgumentException(
					"either url or fileName must be not null");
		}
		if (TextUtils.isEmpty(cacheDir)) {
			throw new IllegalArgumentException(
					"cacheDir should not be blank string or null");
		}
		// For example, cacheDir "/cache" and filename "a1" give "/cache/a1"; an existing trailing
		// separator is not doubled.
		if (!cacheDir.endsWith(File.separator)) {
			cacheDir = cacheDir + File.separator;
		}
		return cacheDir + buildCacheFileName(url, filename);
	}

	public interface CallBack {
		void onLoadFinished(ImageLoadTaskInfo imageLoadTaskInfo, Bitmap bitmap);
	}

	/**
	 * 
	 * @param fileName
	 * @param width
	 *            desired bitmap width
	 * @param height
	 *            desired bitmap height
	 * @param callBack
	 */
	public void loadImageFromLocal(final String fileName, final int width,
			final int height, final CallBack callBack) {
		if (callBack == null) {
			throw new IllegalArgumentException("callBack should not be null");
		}
		Bitmap bitmap = null;
		synchronized (mBitmapCache) {
			// The key uses FileUtils.getFileName(fileName) with a null url, while the folder from
			// getFilePath goes only into the task info, so the folder does not tell memory entries
			// apart.
			bitmap = mBitmapCache.get(buildCacheKey(null,
					FileUtils.getFileName(fileName), width, height));
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			callBack.onLoadFinished(new ImageLoadTaskInfo(null,
					FileUtils.getFilePath(fileName),
					FileUtils.getFileName(fileName), width, height), bitmap);
		} else {
			mImageLoader.load(new LocalImageLoadTask(new ImageLoadTaskInfo(
					null, FileUtils.getFilePath(fileName),
					FileUtils.getFileName(fileName), width, height),
					new ImageLoadTask.ImageLoadCallback() {

						@Override
						public void onImageLoadFinished(
								final ImageLoadTaskInfo info, final Bitmap bitmap) {
							if (bitmap != null) {
								// The cache write and the callback are posted to the main looper,
								// so callBack runs there for every asynchronous result; a null
								// bitmap is delivered too, but it is not cached.
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										LogUtils.i(TAG, "image from local");
										try {
											synchronized (mBitmapCache) {
												mBitmapCache
														.put(buildCacheKey(
																info.getUrl(),
																info.getFileName(),
																info.getWidth(),
																info.getHeight()),
																bitmap);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										callBack.onLoadFinished(info, bitmap);
									}
								});
							} else {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										callBack.onLoadFinished(info, bitmap);
									}
								});
							}
						}
					}));
		}
	}

	/**
	 * 
	 * @param url
	 * @param fileName
	 * @param width
	 *            desired bitmap width
	 * @param height
	 *            desired bitmap height
	 * @param callBack
	 */
	public void loadImage(final String url, final String fileName,
			final int width, final int height, final CallBack callBack) {
		if (callBack == null) {
			throw new IllegalArgumentException("callBack should not be null");
		}
		// Fails before any lookup if init has not run; the directory is passed to both the local
		// task and the online task.
		final String cacheDir = getCacheDirPath();
		Bitmap bitmap = null;
		synchronized (mBitmapCache) {
			bitmap = mBitmapCache.get(buildCacheKey(url, fileName, width, height));
		}
		// A bitmap that was recycled while cached counts as a miss and is reloaded.
		if (bitmap != null && !bitmap.isRecycled()) {
			LogUtils.i(TAG, "load bitmap from cache");
			callBack.onLoadFinished(new ImageLoadTaskInfo(url, cacheDir,
					fileName, width, height), bitmap);
		} else {
			mImageLoader.load(new LocalImageLoadTask(new ImageLoadTaskInfo(url,
					cacheDir, fileName, width, height),
					new ImageLoadTask.ImageLoadCallback() {

						@Override
						public void onImageLoadFinished(
								final ImageLoadTaskInfo info, final Bitmap bitmap) {
							if (bitmap != null) {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										
										synchronized (mBitmapCache) {
											try {
												mBitmapCache
														.put(buildCacheKey(
																info.getUrl(),
																info.getFileName(),
																info.getWidth(),
																info.getHeight()),
																bitmap);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										LogUtils.i(TAG, "load bitmap from local");
										callBack.onLoadFinished(info, bitmap);
									}

								});
							} else {
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										// The online attempt is queued from the main thread after
										// the local task found nothing, and it reuses the same
										// url, directory, name and size.
										mImageLoader
												.load(new OnlineImageLoadTask(
														new ImageLoadTaskInfo(
																url, cacheDir,
																fileName, width,
																height),
														new ImageLoadTask.ImageLoadCallback() {

															@Override
															public void onImageLoadFinished(
																	final ImageLoadTaskInfo info,
																	final Bitmap bitmap) {
																if (bitmap != null) {
																	mHandler.post(new Runnable() {

																		@Override
																		public void run() {
																			LogUtils.i(TAG,
																					"image from online");
																			synchronized (mBitmapCache) {
																				try {
																					mBitmapCache.put(
																							buildCacheKey(
																									info.getUrl(),
																									info.getFileName(),
																									info.getWidth(),
																									info.getHeight()),
																									bitmap);
																				} catch (Exception e) {
																					e.printStackTrace();
																				}
																			}
																			callBack.onLoadFinished(info, bitmap);
																			LogUtils.i(TAG, "load bitmap from online success");
																		}
																	});
																} else {
																	mHandler.post(new Runnable() {

																		@Override
																		public void run() {
																			// When the online load fails, the callback still
																			// runs with a null bitmap, so callers must handle
																			// null.
																			callBack.onLoadFinished(info, bitmap);
																			LogUtils.i(TAG, "load bitmap from online fail");
																		}
																	});
																}

															}
														}));
									}
								});
							}
						}
					}));
		}
	}
}
