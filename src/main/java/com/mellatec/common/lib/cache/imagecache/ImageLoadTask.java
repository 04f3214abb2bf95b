/*
 * Runnable base for image loads: run passes the stored ImageLoadTaskInfo and callback to the
 * subclass's onRun. The id is the hashCode of the same key ImageCache uses, so tasks with an equal
 * url, file name and size get equal ids.
 */
package com.mellatec.common.lib.cache.imagecache;

import android.graphics.Bitmap;

public abstract class ImageLoadTask implements Runnable {

	private ImageLoadTaskInfo mImageLoadTaskInfo;
	private ImageLoadCallback mImageLoadCallback;
	private long mId;

	public ImageLoadTask(ImageLoadTaskInfo imageLoadTaskInfo,
			ImageLoadCallback callback) {
		// A null callback fails here, and buildCacheKey below also throws when both url and file
		// name are null or when a size is negative.
		if (callback == null) {
			throw new IllegalArgumentException("listener should not be null");
		}
		mImageLoadTaskInfo = imageLoadTaskInfo;
		mImageLoadCallback = callback;
		mId = ImageCache.buildCacheKey(imageLoadTaskInfo.getUrl(),
				imageLoadTaskInfo.getFileName(), imageLoadTaskInfo.getWidth(),
				imageLoadTaskInfo.getHeight()).hashCode();
	}

	@Override
	public void run() {
		onRun(mImageLoadTaskInfo, mImageLoadCallback);
	}

	public long getId() {
		return mId;
	}

	protected abstract void onRun(ImageLoadTaskInfo imageLoadTaskInfo,
			ImageLoadCallback callback);

	public interface ImageLoadCallback {
		void onImageLoadFinished(ImageLoadTaskInfo imageLoadTaskInfo,
				Bitmap bitmap);
	}

}
