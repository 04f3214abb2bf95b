/*
 * A Serializable record that travels as an Intent extra into DownloadService. The constructor sets
 * the request fields: URL, title, description, public directory, sub path and MIME type. The id,
 * local path and status are filled in later through setters, once the download is enqueued and
 * again when it completes.
 */
package com.melmenex.koreanclass.core.module.download;

import java.io.Serializable;

/**
 * One download handed to DownloadService: where from, where to (a sub path of a public external
 * directory) and how the system DownloadManager labels it; later filled with its progress.
 */
public class DownloadInfo implements Serializable {

    /**
     * Id returned by DownloadManager.enqueue. It is 0 until the service sets it, and it is also
     * the key under which the service stores this object.
     */
    private long mId;
    private String mDownloadUrl;
    private String mTitle;
    private String mDes;
    /**
     * Passed to Environment.getExternalStoragePublicDirectory, and mSubPath is resolved under the
     * directory it returns.
     */
    private String mPublicDirName;
    private String mSubPath;
    /**
     * Besides labelling the request, the service compares this value with its update and course
     * types to decide what to do after a successful download.
     */
    private String mMIMEType;
    /**
     * Absolute target path, set at enqueue. After a successful rename it is replaced by the same
     * path without ".tmp".
     */
    private String mLocalPath;
    /**
     * A DownloadManager STATUS_* value: STATUS_PENDING at enqueue, then whatever the completion
     * query returns.
     */
    private int mStatus;
    /**
     * Byte counts kept as int. DownloadService does not set them.
     */
    private int mDownloadSize;
    private int mTotalSize;

    public DownloadInfo() {
    }

    public DownloadInfo(String url, String title, String description, String publicDirName, String subPath,
                        String mimeType) {
        mDownloadUrl = url;
        mTitle = title;
        mDes = description;
        mPublicDirName = publicDirName;
        mSubPath = subPath;
        mMIMEType = mimeType;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDes() {
        return mDes;
    }

    public void setDes(String des) {
        mDes = des;
    }

    public String getPublicDirName() {
        return mPublicDirName;
    }

    public String getSubPath() {
        return mSubPath;
    }

    public String getMIMEType() {
        return mMIMEType;
    }

    public void setMIMEType(String mimeType) {
        mMIMEType = mimeType;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String localPath) {
        mLocalPath = localPath;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getDownloadSize() {
        return mDownloadSize;
    }

    public void setDownloadSize(int downloadSize) {
        mDownloadSize = downloadSize;
    }

    public int getTotalSize() {
        return mTotalSize;
    }

    public void setTotalSize(int totalSize) {
        mTotalSize = totalSize;
    }
}
