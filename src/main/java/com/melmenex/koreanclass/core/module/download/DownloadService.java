/*
 * start() packs a DownloadInfo into an Intent, and onStartCommand turns it into a DownloadManager
 * request stored in an in-memory map keyed by the returned id. A receiver registered in onCreate
 * catches ACTION_DOWNLOAD_COMPLETE and passes the id to onDownloadComplete. That method removes
 * the entry, asks DownloadManager for the final status and, on success, renames the file and
 * dispatches by MIME type. The service stops itself whenever the map is empty, and onDestroy
 * unregisters the receiver. A completion whose id is not in the map is ignored.
 */
package com.melmenex.koreanclass.core.module.download;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import com.melmenex.koreanclass.core.module.course.CourseDownloadManager;
import com.mellatec.common.lib.app.AppUtils;
import com.mellatec.common.lib.preference.Preference;

import java.io.File;
import java.util.HashMap;

/**
 * Hands downloads to the system DownloadManager and finishes them when they complete: the ".tmp"
 * file is renamed, an app update is installed and a course zip is unpacked.
 */
public class DownloadService extends Service {

    private static final String EXTRA_DOWNLOAD_INFO = "download_info";
    private static final String MIME_TYPE_UPDATE = "application/dafan_update";
    private static final String MIME_TYPE_COURSE = "data/dafan_course";

    /**
     * Pending downloads keyed by DownloadManager id. Only onStartCommand and the receiver touch
     * it, and both run on the main thread by default.
     */
    private final HashMap<Long, DownloadInfo> mDownloadInfos = new HashMap<Long, DownloadInfo>();

    private BroadcastReceiver mCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the id extra yields -1, which is looked up in the map like any
            // other id.
            onDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        }
    };

    public static void start(Context context, DownloadInfo info) {
        context.startService(new Intent(context, DownloadService.class).putExtra(EXTRA_DOWNLOAD_INFO, info));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 the receiver flag is passed; RECEIVER_EXPORTED lets broadcasts sent from
        // outside this app, such as DownloadManager's, be delivered.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mCompleteReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mCompleteReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards against both a null intent and an intent without the extra; in either case
        // nothing is enqueued.
        DownloadInfo info = intent == null ? null : (DownloadInfo) intent.getSerializableExtra(EXTRA_DOWNLOAD_INFO);
        if (info != null) {
            enqueue(info);
        }
        // With nothing pending, for example after a start without info, the service stops at once.
        // stopSelf(startId) stops it only if no later start has arrived.
        if (mDownloadInfos.isEmpty()) {
            stopSelf(startId);
        }
        // If the process is killed, the service is not recreated, and the map of pending ids is
        // lost with it.
        return START_NOT_STICKY;
    }

    private void enqueue(DownloadInfo info) {
        // The target is <public dir>/<subPath>. Missing folders are created, and any earlier file
        // at that path is deleted so it does not stay in the way of the new download.
        File target = new File(Environment.getExternalStoragePublicDirectory(info.getPublicDirName()), info.getSubPath());
        target.getParentFile().mkdirs();
        target.delete();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.getDownloadUrl()));
        // the file itself: newer platforms refuse a public directory that is not a standard one
        request.setDestinationUri(Uri.fromFile(target));
        request.setMimeType(info.getMIMEType());
        request.setTitle(info.getTitle());
        request.setDescription(info.getDes());

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // This id comes back in the completion broadcast. It becomes both the map key and the
        // stored id on the DownloadInfo.
        long id = downloadManager.enqueue(request);
        info.setId(id);
        info.setLocalPath(target.getAbsolutePath());
        info.setStatus(DownloadManager.STATUS_PENDING);
        mDownloadInfos.put(id, info);
        // VersionHelper looks the running update up by this id
        if (MIME_TYPE_UPDATE.equals(info.getMIMEType())) {
            Preference.putLong("update_version_download_id", id);
        }
    }

    private void onDownloadComplete(long id) {
        // The entry is removed rather than read, so each id is handled at most once and the map
        // shrinks toward the empty check that stops the service.
        DownloadInfo info = mDownloadInfos.remove(id);
        if (info == null) {
            return;
        }
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        // Failed is the fallback when the query returns no cursor or no row, so the success branch
        // is skipped.
        int status = DownloadManager.STATUS_FAILED;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            cursor.close();
        }
        info.setStatus(status);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            String tmpPath = info.getLocalPath();
            // Example: ".../lesson1.zip.tmp" becomes ".../lesson1.zip". A path without the ".tmp"
            // suffix maps to itself.
            String path = tmpPath.endsWith(".tmp") ? tmpPath.substring(0, tmpPath.length() - 4) : tmpPath;
            // Install, broadcast and unpack run only when the rename succeeds. Otherwise the info
            // keeps the ".tmp" path and nothing further happens.
            if (new File(tmpPath).renameTo(new File(path))) {
                info.setLocalPath(path);
                if (MIME_TYPE_UPDATE.equals(info.getMIMEType())) {
                    AppUtils.installApp(this, path);
                } else if (MIME_TYPE_COURSE.equals(info.getMIMEType())) {
                    // Receivers get the final path before unpacking of that path starts.
                    sendBroadcast(new Intent("com.melmenex.koreanclass.download_finished")
                            .putExtra("com.melmenex.koreanclass.local_path", path));
                    CourseDownloadManager.unPackCourseData(this, path);
                }
            }
        }
        // Once the last pending download is handled the service stops, and onDestroy then
        // unregisters the receiver.
        if (mDownloadInfos.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mCompleteReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; clients go through start().
        return null;
    }
}
