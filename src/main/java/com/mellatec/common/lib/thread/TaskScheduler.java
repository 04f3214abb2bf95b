/*
 * Runs work on a shared pool of four daemon threads. The Task variant runs onDoInBackground on a
 * pool thread with the input given at construction, then posts the result to the main thread's
 * Looper for onPostExecuteForeground.
 */
package com.mellatec.common.lib.thread;

import android.os.Handler;
import android.os.Looper;

public class TaskScheduler {

    private static final ThreadPool sPool = new ThreadPool("task_scheduler");

    public static void execute(Runnable runnable) {
        sPool.addTask(runnable);
    }

    public static <I, O> void execute(final Task<I, O> task) {
        // Created on the caller's thread but bound to the main looper, so results arrive on the UI
        // thread whichever thread calls execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        sPool.addTask(new Runnable() {
            @Override
            public void run() {
                final O result = task.onDoInBackground(task.mInput);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.onPostExecuteForeground(result);
                    }
                });
            }
        });
    }

    public abstract static class Task<I, O> {

        private final I mInput;

        public Task(I input) {
            mInput = input;
        }

        protected abstract O onDoInBackground(I input);

        protected void onPostExecuteForeground(O result) {
        }
    }
}
