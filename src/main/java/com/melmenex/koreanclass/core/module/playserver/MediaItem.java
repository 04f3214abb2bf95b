package com.melmenex.koreanclass.core.module.playserver;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the play list: an id, the file path or URL, and a duration (ms) to show before the
 * player knows the real one.
 */
public class MediaItem implements Parcelable {
    private long mId;
    private String mPath;
    private int mDuration;

    public MediaItem() {
    }

    protected MediaItem(Parcel in) {
        mId = in.readLong();
        mPath = in.readString();
        mDuration = in.readInt();
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public int getDuration() {
        return mDuration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mPath);
        dest.writeInt(mDuration);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
