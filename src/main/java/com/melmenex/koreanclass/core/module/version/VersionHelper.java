/*
 * Checks the server for a newer app build and drives the update flow. checkUpdate asks
 * VersionCheckUpdateAPI, and when an update with a URL is reported it stores the version, stops
 * early if an earlier update download is still running, and otherwise shows a confirm dialog.
 * Confirming either installs an APK already in public external storage whose package name and
 * signatures match the running app, or hands a download request to DownloadService. The download
 * request and isVersionUpdating share one media type string, which is how a running update
 * download is recognised on a later check.
 */
package com.melmenex.koreanclass.core.module.version;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.melmenex.koreanclass.core.api.BaseAPI;
import com.melmenex.koreanclass.core.api.VersionCheckUpdateAPI;
import com.melmenex.koreanclass.core.data.VersionUpdateResult;
import com.melmenex.koreanclass.core.module.download.DownloadInfo;
import com.melmenex.koreanclass.core.module.download.DownloadService;
import com.mellatec.common.dialog.BaseDialog;
import com.mellatec.common.dialog.DialogUtils;
import com.mellatec.common.dialog.MessageDialog;
import com.mellatec.common.lib.app.AppUtils;
import com.mellatec.common.lib.preference.Preference;

import java.io.File;
import java.util.Arrays;

public class VersionHelper {

    /**
     * Callback for checkUpdate: onSuccess(true) means the update dialog was shown,
     * onSuccess(false) means no usable update was reported, and onFail means the request itself
     * failed.
     */
    public interface VersionCheckUpdateListener {
        void onSuccess(boolean isUpdate);

        void onFail();
    }

    /**
     * Runs asynchronously through the API listener, and the listener may be null. If an update
     * download is already running, neither listener method is called.
     */
    public static void checkUpdate(final Context context, final VersionCheckUpdateListener listener) {
        VersionCheckUpdateAPI.checkUpdate(new BaseAPI.APIRequestListener<VersionUpdateResult>() {
            @Override
            public void onAPIRequestSuccess(VersionUpdateResult obj) {
                final VersionUpdateResult.VersionUpdateInfo versionUpdateInfo = obj.getVersionUpdateInfo();
                // A missing info block, a false update flag or an empty URL all end in
                // onSuccess(false).
                if (versionUpdateInfo != null) {
                    boolean isUpdate = versionUpdateInfo.getIsUpdate();
                    final String url = versionUpdateInfo.getUrl();
                    if (isUpdate && !TextUtils.isEmpty(url)) {
                        // 缓存到本地
                        Preference.putInt("update_version", versionUpdateInfo.getVersion());

                        // 0 is the default when no download id is stored; an id with no
                        // DownloadManager row is reported as not running.
                        long downId = Preference.getLong("update_version_download_id", 0);
                        if (isVersionUpdating(context, downId)) {
                            return;
                        }
                        // onSuccess(true) below fires right after the dialog is shown, not after
                        // the user picks a button. The cancel button has no handler, so cancelling
                        // does nothing further.
                        DialogUtils.showMessageDialog(context, "更新", "更新内容：\n" + versionUpdateInfo.getContent(), "更新", new BaseDialog.OnButtonClickListener<MessageDialog>() {
                            @Override
                            public void onClick(MessageDialog dialog) {
                                // 检查本地是否有该文件
                                String fileName = "dafan_" + versionUpdateInfo.getVersion() + ".apk";
                                // The reused file must sit under app/ in the public external
                                // directory with the final .apk name. The download below targets
                                // the same path with .tmp appended, so a file is only reused once
                                // it exists under the final name.
                                String filePath = Environment.getExternalStoragePublicDirectory("dafan").getAbsolutePath() + File.separator
                                    + "app/" + fileName;
                                File file = new File(filePath);
                                if (file.exists() && isTrustedApk(context, filePath)) {
                                    // 已存在该文件且签名与本应用一致则直接安装
                                    AppUtils.installApp(context, filePath);
                                } else {
                                    // The media type given here is the same string
                                    // isVersionUpdating filters on, which ties this download to
                                    // the running check.
                                    DownloadService.start(context, new DownloadInfo(url, "韩语教室", String.format("韩语教室最新版更新(%d)", versionUpdateInfo.getVersion()), "dafan", "app/" + fileName
                                        + ".tmp", "application/dafan_update"));
                                }
                            }
                        }, "取消", null);

                        if (listener != null) {
                            listener.onSuccess(true);
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onSuccess(false);
                }
            }

            @Override
            public void onAPIRequestFail(VersionUpdateResult obj, String error) {
                if (listener != null) {
                    listener.onFail();
                }
            }
        });
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and its
     * signature array equals the installed app's array element by element and in order. A null
     * installed signature array or an unknown package also give false.
     */
    private static boolean isTrustedApk(Context context, String filePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return self.signatures != null && Arrays.equals(self.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Looks up one DownloadManager entry by id and considers it only if it carries the update
     * media type. STATUS_RUNNING returns true; any other status (pending, paused, successful or
     * failed) removes the entry and returns false. Entries of other types and missing rows return
     * false and are left alone.
     */
    public static boolean isVersionUpdating(Context context, long downId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downId);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int mimeTypeIdx = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
                int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                String mimeType = cursor.getString(mimeTypeIdx);
                if ("application/dafan_update".equals(mimeType)) {
                    int status = cursor.getInt(statusIdx);
                    if (DownloadManager.STATUS_RUNNING == status) {
                        // The cursor is closed both on this early return and on the fall-through
                        // path below.
                        cursor.close();
                        return true;
                    } else {
                        downloadManager.remove(downId);
                    }
                }
            }
            cursor.close();
        }
        return false;
    }
}
