package com.valletix.appstudent.cache;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of one download in CacheManager's queue. It travels in the "downloadInfo" extra of the
 * download broadcast and of MainService's intent, so it is a Parcelable; the running task stays
 * behind.
 */
public class VsDownloadInfo implements Parcelable {
    public String videoUrl; // lookup key of the queue (the lesson's video_url)
    public String url; // URL fetched
    public long entityId; // schedule id of the lesson, -1 for none
    public String filePath;
    public String name;
    public int state;
    public int progressPercent;
    public long totalBytes;
    public long downloadedBytes;
    public long lastUpdateTime;
    public float speed;
    public int errorCode;
    public String errorMessage;
    public VsCacheDownloadTask task;

    public VsDownloadInfo(String key, String url, long scheduleId) {
        this.videoUrl = key;
        this.url = url;
        this.entityId = scheduleId;
    }

    protected VsDownloadInfo(Parcel in) {
        videoUrl = in.readString();
        url = in.readString();
        entityId = in.readLong();
        filePath = in.readString();
        name = in.readString();
        state = in.readInt();
        progressPercent = in.readInt();
        totalBytes = in.readLong();
        downloadedBytes = in.readLong();
        lastUpdateTime = in.readLong();
        speed = in.readFloat();
        errorCode = in.readInt();
        errorMessage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoUrl);
        dest.writeString(url);
        dest.writeLong(entityId);
        dest.writeString(filePath);
        dest.writeString(name);
        dest.writeInt(state);
        dest.writeInt(progressPercent);
        dest.writeLong(totalBytes);
        dest.writeLong(downloadedBytes);
        dest.writeLong(lastUpdateTime);
        dest.writeFloat(speed);
        dest.writeInt(errorCode);
        dest.writeString(errorMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VsDownloadInfo> CREATOR = new Creator<VsDownloadInfo>() {
        @Override
        public VsDownloadInfo createFromParcel(Parcel in) {
            return new VsDownloadInfo(in);
        }

        @Override
        public VsDownloadInfo[] newArray(int size) {
            return new VsDownloadInfo[size];
        }
    };
}
