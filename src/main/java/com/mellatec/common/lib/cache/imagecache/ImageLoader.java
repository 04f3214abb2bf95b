/*
 * Runs image load tasks on two background threads, one for local cache reads and one for network
 * downloads, and chooses the thread by the task's subtype. Tasks go through a linked queue that
 * rejects duplicate ids. Each load call appends at most one task, then removes the head of the
 * queue and posts it. loadFromLocal and loadFromOnline bypass the queue and post any Runnable
 * directly. Handlers are created on first use from the loopers of the threads started in the
 * constructor.
 */
package com.mellatec.common.lib.cache.imagecache;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.LinkedList;
import java.util.List;

/**
 * General image loader. <br>
 */
public class ImageLoader {

    private HandlerThread mLocalImageLoadHandlerThread;
    private Handler mLocalImageLoadHandler;

    private HandlerThread mOnlineImageLoadHandlerThread;
    private Handler mOnlineImageLoadHandler;

    private List<ImageLoadTask> mLoadTasks;

    /**
     * Create a new {@link ImageLoader}.
     */
    public ImageLoader() {
        mLocalImageLoadHandlerThread = new HandlerThread("local_image_load");
        mOnlineImageLoadHandlerThread = new HandlerThread("online_image_load");

        mLoadTasks = new LinkedList<ImageLoadTask>();

        // The threads are started before any Handler is built, so getLooper in the lazy handler
        // creation has a looper to return.
        mLocalImageLoadHandlerThread.start();
        mOnlineImageLoadHandlerThread.start();
    }

    private static final int MAX_TASK_QUEUE_SIZE = 0x20;

    /**
     * Start.
     *
     * @param task the task to queue, may be null
     */
    public void load(ImageLoadTask task) {
        if (task != null && !isContain(task)) {
            mLoadTasks.add(task);
        }
        // drop the oldest queued tasks from the head beyond the maximum size
        adjustTaskQueueCapacity(MAX_TASK_QUEUE_SIZE);
        if (mLoadTasks.isEmpty()) {
            return;
        }
        // The head task leaves the queue before dispatch. A task that is neither local nor online
        // is removed without being posted.
        ImageLoadTask it = mLoadTasks.remove(0);
        if (it instanceof LocalImageLoadTask) {
            if (mLocalImageLoadHandler == null) {
                mLocalImageLoadHandler = new Handler(mLocalImageLoadHandlerThread.getLooper());
            }
            mLocalImageLoadHandler.post(it);
        } else if (it instanceof OnlineImageLoadTask) {
            if (mOnlineImageLoadHandler == null) {
                mOnlineImageLoadHandler = new Handler(mOnlineImageLoadHandlerThread.getLooper());
            }
            mOnlineImageLoadHandler.post(it);
        }
    }

    /**
     * Load from local.
     *
     * @param runnable
     */
    public void loadFromLocal(Runnable runnable) {
        if (runnable != null) {
            if (mLocalImageLoadHandler == null) {
                mLocalImageLoadHandler = new Handler(mLocalImageLoadHandlerThread.getLooper());
            }
            mLocalImageLoadHandler.post(runnable);
        }
    }

    /**
     * Load from online.
     *
     * @param runnable
     */
    public void loadFromOnline(Runnable runnable) {
        if (runnable != null) {
            if (mOnlineImageLoadHandler == null) {
                mOnlineImageLoadHandler = new Handler(mOnlineImageLoadHandlerThread.getLooper());
            }
            mOnlineImageLoadHandler.post(runnable);
        }
    }

    private void adjustTaskQueueCapacity(int maxCapacity) {
        assert maxCapacity > 0;
        int curSize = mLoadTasks.size();
        if (curSize > maxCapacity) {
            // Number of head entries selected for removal; for example, 35 queued tasks with a
            // limit of 32 gives 3.
            int removeEnd = curSize - maxCapacity;
            List<ImageLoadTask> removed = mLoadTasks.subList(0, removeEnd);
            mLoadTasks.removeAll(removed);
        }
    }

    private boolean isContain(ImageLoadTask target) {
        assert target != null;
        for (ImageLoadTask it : mLoadTasks) {
            // Duplicates are matched by id, not by equals, and null entries are skipped.
            if (it != null && target.getId() == it.getId()) {
                return true;
            }
        }
        return false;
    }

}
