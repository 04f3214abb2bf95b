/*
 * Tracks course chapter downloads in an in-memory map keyed by chapter id string. The map merges
 * two sources: files under the public "dafan/course/" directory and records in the system
 * DownloadManager whose MIME type is "data/dafan_course". prepare rebuilds this state on a
 * background thread. Zips found there are unpacked and recorded as done, stale ".tmp" files with
 * no system record are deleted, and folders are recorded as done. Successful system records are
 * then purged, the rest are merged in, and a scan_finished broadcast is sent. download hands new
 * chapters to DownloadService and records them as pending. The map is a plain HashMap written both
 * from prepare's thread and from callers. The static helpers check the same directory layout
 * directly on disk.
 */
package com.melmenex.koreanclass.core.module.course;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.melmenex.koreanclass.R;
import com.melmenex.koreanclass.core.data.ChapterInfo;
import com.melmenex.koreanclass.core.module.download.DownloadInfo;
import com.melmenex.koreanclass.core.module.download.DownloadService;
import com.mellatec.common.lib.thread.TaskScheduler;
import com.mellatec.common.lib.utils.FileUtils;
import com.mellatec.common.lib.utils.LogUtils;
import com.mellatec.common.lib.utils.ZIPUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CourseDownloadManager {

    /**
     * Values hold DownloadManager STATUS_* codes; an entry marked STATUS_SUCCESSFUL means the
     * chapter is on disk.
     */
    private HashMap<String, DownloadInfo> mDownloadInfos = new HashMap<String, DownloadInfo>();

    public void prepare(final Context context) {

        new Thread() {

            @Override
            public void run() {

                String courseDir = Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath() + File.separator + "course/";
                File course = new File(courseDir);
                // list() returns null when the directory does not exist, which the next check
                // treats as nothing to scan.
                String[] dirs = course.list();

                if (dirs != null && dirs.length > 0) {

                    for (String dir : dirs) {

                        String tagetPath = courseDir + dir;
                        File targetFile = new File(tagetPath);
                        // Unpacking runs asynchronously, so the chapter is recorded as done with
                        // the zip path at once. The key is the name before the first dot, e.g.
                        // "12.zip" gives "12"; a name with no dot is used whole.
                        if (targetFile.isFile() && dir.endsWith(".zip")) {

                            unPackCourseData(context, tagetPath);
                            int pPos = dir.indexOf('.');
                            pPos = pPos < 0 ? dir.length() : pPos;
                            putDownloadedFile(dir.substring(0, pPos), tagetPath);

                        } else if (dir.endsWith(".tmp")) {

                            // Any entry ending in ".tmp" is deleted only when no system download
                            // still points at it.
                            deleteDeadBrokenFile(context, tagetPath);
                        } else if (targetFile.isDirectory()) {

                            putDownloadedFile(dir, tagetPath);
                        }
                    }
                }

                // Successful course records are purged first, so the merge that follows picks up
                // only unfinished or failed course records.
                removeCompleteTask(context);
                updateDownloadingTask(context);
                context.sendBroadcast(new Intent("com.melmenex.koreanclass.scan_finished"));
            }
        }.start();
    }

    /**
     * Scans every record visible to the app, collects the ids of successful course downloads and
     * removes them in a single call; finished files stay on disk.
     */
    private void removeCompleteTask(Context context) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);
        ArrayList<Long> idList = new ArrayList<Long>();
        if (cursor != null) {

            while (cursor.moveToNext()) {

                String mimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                LogUtils.i("course_download", "remove complete:" + id + ":" + status + ":" + mimeType);

                if ("data/dafan_course".equals(mimeType)) {

                    if (DownloadManager.STATUS_SUCCESSFUL == status) {

                        idList.add(id);
                    }
                }
            }

            cursor.close();

            if (!idList.isEmpty()) {

                int count = idList.size();
                // The ids are copied into a primitive array because DownloadManager.remove takes
                // long ids.
                long id[] = new long[count];

                for (int i = 0; i < count; i++) {

                    id[i] = idList.get(i);
                }

                downloadManager.remove(id);
            }
        }
    }

    /**
     * Returns null for a chapter that is neither on disk nor known to the system download queue.
     */
    public DownloadInfo getDownloadInfo(String id) {

        return mDownloadInfos.get(id);
    }

    /**
     * Any entry not yet successful, including failed ones, counts as a task; an empty map gives
     * false.
     */
    public boolean hasDownloadTask() {

        boolean hasTask = false;

        Collection<DownloadInfo> downloadInfos = mDownloadInfos.values();

        for (DownloadInfo info : downloadInfos) {

            if (info.getStatus() != DownloadManager.STATUS_SUCCESSFUL) {

                hasTask = true;
                break;
            }
        }

        return hasTask;
    }

    /**
     * Creates or overwrites map entries from every course record that has a local filename and
     * returns how many records were merged. Existing entries have all listed fields replaced by
     * the system's values.
     */
    @SuppressLint("InlinedApi")
    public int updateDownloadingTask(Context context) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);
        int count = 0;

        if (cursor != null) {

            while (cursor.moveToNext()) {

                String file = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                String mimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                if ("data/dafan_course".equals(mimeType) && !TextUtils.isEmpty(file)) {

                    // Key is the text between the last '/' and the first '.' after it, e.g.
                    // ".../course/12.zip.tmp" gives "12", the same key download() uses.
                    String dirName = file.substring(file.lastIndexOf('/') + 1, file.indexOf('.', file.lastIndexOf('/')));
                    DownloadInfo info = null;

                    if (mDownloadInfos.containsKey(dirName)) {

                        info = mDownloadInfos.get(dirName);

                    } else {
                        info = new DownloadInfo();
                        mDownloadInfos.put(dirName, info);
                    }

                    info.setId(id);
                    info.setLocalPath(file);
                    info.setMIMEType(mimeType);
                    info.setStatus(status);
                    info.setDes(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)));
                    // Byte counts are read as int, like the total size below.
                    info.setDownloadSize(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                    info.setDownloadUrl(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
                    info.setTotalSize(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                    count ++;
                }
            }

            cursor.close();
        }

        return count;
    }

    /**
     * Deletes the file only when no system record of any type has exactly this local filename;
     * when the query returns no cursor, nothing is deleted.
     */
    @SuppressLint("InlinedApi")
    private void deleteDeadBrokenFile(Context context, String file) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);

        if (cursor != null) {

            boolean active = false;

            while (cursor.moveToNext()) {

                String targetFile = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                if (!TextUtils.isEmpty(targetFile) && targetFile.equals(file)) {

                    active = true;
                    break;
                }
            }

            if (!active) {

                new File(file).delete();
            }

            cursor.close();
        }
    }

    /**
     * Existing entries keep their other fields such as system id and URL; only the status and path
     * change.
     */
    public void putDownloadedFile(String id, String file) {

        if (mDownloadInfos.containsKey(id)) {

            DownloadInfo info = mDownloadInfos.get(id);
            info.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            info.setLocalPath(file);

        } else {

            DownloadInfo info = new DownloadInfo();
            info.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            info.setLocalPath(file);
            mDownloadInfos.put(id, info);
        }
    }

    /**
     * Removes every system record whose local filename equals localPath, not just the first one.
     */
    @SuppressLint("InlinedApi")
    private void removeIfExist(Context context, String localPath) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);

        if (cursor != null) {

            while (cursor.moveToNext()) {

                String file = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));

                if (!TextUtils.isEmpty(file) && file.equals(localPath)) {

                    downloadManager.remove(id);
                }
            }

            cursor.close();
        }
    }

    /**
     * Skips a null chapter, an empty URL or an id already tracked, including chapters already on
     * disk. For chapter id 12 the key is "12" and the path is "course/12.zip.tmp". Any old system
     * record with that path is cleared before DownloadService is started.
     */
    public void download(Context context, ChapterInfo chapterInfo) {

        if (chapterInfo != null && !TextUtils.isEmpty(chapterInfo.getDownloadUrl())
                && !mDownloadInfos.containsKey(String.valueOf(chapterInfo.getId()))) {

            String localPath = "course/" + chapterInfo.getId() + ".zip.tmp";
            removeIfExist(context, localPath);

            DownloadInfo info = new DownloadInfo(chapterInfo.getDownloadUrl(),
                    context.getString(R.string.app_name), chapterInfo.getContent(), "dafan", localPath, "data/dafan_course");
            info.setStatus(DownloadManager.STATUS_PENDING);

            DownloadService.start(context, info);
            mDownloadInfos.put(String.valueOf(chapterInfo.getId()), info);
        }
    }

    /**
     * Clears only the in-memory map; system downloads and files on disk are left as they are.
     */
    public void close() {

        mDownloadInfos.clear();
    }

    /**
     * Runs on TaskScheduler, and the class-level lock lets only one archive be extracted at a
     * time. Output goes to a sibling directory named by FileUtils.getFileShortName. After success
     * the zip is deleted and a broadcast carries the unpacked path; on any exception the stack
     * trace is printed, the zip remains and no broadcast is sent.
     */
    public static void unPackCourseData(final Context context, final String packedCoursePath) {

        TaskScheduler.execute(new Runnable() {

            @Override
            public void run() {

                synchronized (CourseDownloadManager.class) {

                    try {

                        File zipFile = new File(packedCoursePath);
                        String unPackedPath = zipFile.getParent() + File.separator + FileUtils.getFileShortName(packedCoursePath);

                        ZIPUtils.doUnZipFolder(new FileInputStream(packedCoursePath), unPackedPath);
                        zipFile.delete();

                        context.sendBroadcast(new Intent("com.melmenex.koreanclass.unpack_finished").putExtra("com.melmenex.koreanclass.local_path", unPackedPath));

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A chapter counts as present if either its zip or its folder exists, so a zip that has not
     * been unpacked yet already counts.
     */
    public static boolean isChapterExist(int id) {

        boolean result = false;

        File coursePackage = new File(Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath() + File.separator + "course/" + id + ".zip");
        File folder = new File(Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath() + File.separator + "course/" + id);

        if (coursePackage.exists()) {

            result = true;

        } else if (folder.exists() && folder.isDirectory()) {

            result = true;
        }

        return result;
    }

    /**
     * Checks course/<id>/<sentenceId>.mp3; for example, id 12 and sentence 3 give
     * ".../dafan/course/12/3.mp3".
     */
    public static boolean isSentenceExist(int id, int sentenceId) {

        boolean result = false;

        File sentenceFile = new File(Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath()
                + File.separator + "course/" + id + File.separator + sentenceId + ".mp3");

        if (sentenceFile.exists()) {

            result = true;
        }

        return result;
    }

    /**
     * Builds the same path as isSentenceExist but does not check that the file exists.
     */
    public static String getSentenceLocalPath(int id, int sentenceId) {

        return Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath()
                + File.separator + "course/" + id + File.separator + sentenceId + ".mp3";

    }
}
