/*
 * Describes one image load as a URL, a cache directory, a file name and a target width and height.
 * It can be carried between components either by Java serialization or as an Android Parcel. The
 * cache file path is not stored but rebuilt from the URL, directory and file name on each request.
 * Equality and the hash code cover all five fields, so two infos that name the same image at the
 * same size compare equal.
 */
package com.mellatec.common.lib.cache.imagecache;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Image loading task info. <br>
 */
public class ImageLoadTaskInfo implements Serializable, Parcelable {

    private String mUrl;
    private String mCacheDir;
    private String mFileName;
    private int mWidth;
    private int mHeight;

    public ImageLoadTaskInfo(String url, String cacheDir, String fileName, int widht, int height) {
        mUrl = url;
        mCacheDir = cacheDir;
        mFileName = fileName;
        mWidth = widht;
        mHeight = height;
    }

    public ImageLoadTaskInfo(Parcel parcel) {
        mUrl = parcel.readString();
        mCacheDir = parcel.readString();
        mFileName = parcel.readString();
        mWidth = parcel.readInt();
        mHeight = parcel.readInt();
    }

    /**
     * Build cache file path.
     */
    public String getCacheFilePath() {
        // Computed by ImageCache from the current URL, directory and file name on every call, so
        // any setter call changes the path returned afterwards.
        return ImageCache.buildCacheFilePath(mUrl, mCacheDir, mFileName);
    }

    public String getUrl() {
        return mUrl;
    }

    public String getCacheDir() {
        return mCacheDir;
    }

    public String getFileName() {
        return mFileName;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * The setters change fields that equals and hashCode read, so an info must not be changed
     * while it is stored in a hash-based set or used as a map key.
     */
    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setCacheDir(String cacheDir) {
        this.mCacheDir = cacheDir;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageLoadTaskInfo)) return false;

        ImageLoadTaskInfo that = (ImageLoadTaskInfo) o;

        if (mHeight != that.mHeight) return false;
        if (mWidth != that.mWidth) return false;
        // These comparisons, and hashCode below, dereference each string field, so all three
        // strings are expected to be non-null.
        if (!mCacheDir.equals(that.mCacheDir)) return false;
        if (!mFileName.equals(that.mFileName)) return false;
        if (!mUrl.equals(that.mUrl)) return false;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 scheme over exactly the fields that equals compares, so
        // equal infos get equal hash codes.
        int result = mUrl.hashCode();
        result = 31 * result + mCacheDir.hashCode();
        result = 31 * result + mFileName.hashCode();
        result = 31 * result + mWidth;
        result = 31 * result + mHeight;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "ImageLoadTaskInfo{" +
                "mUrl='" + mUrl + '\'' +
                ", mCacheDir='" + mCacheDir + '\'' +
                ", mFileName='" + mFileName + '\'' +
                ", mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three strings are written first, then width, then height. The Parcel constructor
        // must read them in this same order, or values land in the wrong fields.
        dest.writeString(mUrl);
        dest.writeString(mCacheDir);
        dest.writeString(mFileName);

        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
    }

    public static final Creator<ImageLoadTaskInfo> CREATOR = new Creator<ImageLoadTaskInfo>() {
        @Override
        public ImageLoadTaskInfo createFromParcel(Parcel source) {
            return new ImageLoadTaskInfo(source);
        }

        @Override
        public ImageLoadTaskInfo[] newArray(int size) {
            // A negative size gives an empty array instead of a NegativeArraySizeException.
            return new ImageLoadTaskInfo[Math.max(size, 0)];
        }
    };
}
