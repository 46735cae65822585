/*
 * Holds one cached schedule record as a flat set of public fields, with getters and setters for
 * them. The record can be passed between Android components as a Parcel. writeToParcel and the
 * Parcel constructor, which is reached through CREATOR, must write and read the fields in the same
 * order. equals and hashCode rest on schedule_id alone, so records that differ in every other
 * field still count as the same in sets and maps. The nested TimestampConverter maps a Timestamp
 * to and from epoch milliseconds as a Long for greenDAO property storage.
 */
package com.valletix.appstudent.cache;

import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Timestamp;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * Implementing Parcelable lets an instance be put into an Intent extra or a Bundle and rebuilt on
 * the other side through CREATOR.
 */
public class VsCacheEntity implements Parcelable {

    /**
     * pad 端 课节的类型
     */
    public static final int TYPE_SCHEDULE_PAD = 0;
    /**
     * tv 端 课节的类型
     */
    public static final int TYPE_SCHEDULE_TV = 1;

    /**
     * Boxed so it can be null. The parcel cannot hold a null long, so it writes a presence byte
     * before this value.
     */
    public Long id;
    /**
     * Both Timestamps go through the parcel with writeSerializable and come back through
     * readSerializable, so a null start or end survives the round trip.
     */
    public Timestamp schedule_start;
    public Timestamp schedule_end;
    public long vs_class_id;
    /**
     * This is the only field that equals and hashCode look at, so changing it on an object already
     * in a HashSet or HashMap key leaves it in the wrong bucket.
     */
    public long schedule_id;
    public long milesson_item_id;
    public long obj_id;
    public long class_hour;
    public long student_num;
    public int is_ready;
    public String vs_class_name;
    public String book_img;
    public String thumb_img;
    public String schedule_name;
    public String date;
    public int state;
    public long video_size;
    public int progress;
    public int total_score;
    public String video_url;
    public String download_url;
    public String filePath;
    public String schedule_real_end;
    public int schedule_type;//课节类型
    /**
     * In the parcel this is a single byte, 1 for true and 0 for false.
     */
    public boolean show;
    public String category;

    /**
     * All-arguments constructor that assigns each field as given, with no checks. The Timestamp
     * objects are stored by reference, so later setTime calls on them show through here.
     */
    public VsCacheEntity(Long id, Timestamp schedule_start, Timestamp schedule_end,
                         long vs_class_id, long schedule_id, long milesson_item_id, long obj_id,
                         long class_hour, long student_num, int is_ready, String vs_class_name,
                         String book_img, String thumb_img, String schedule_name, String date,
                         int state, long video_size, int progress, int total_score,
                         String video_url, String download_url, String filePath,
                         String schedule_real_end, int schedule_type, boolean show,
                         String category) {
        this.id = id;
        this.schedule_start = schedule_start;
        this.schedule_end = schedule_end;
        this.vs_class_id = vs_class_id;
        this.schedule_id = schedule_id;
        this.milesson_item_id = milesson_item_id;
        this.obj_id = obj_id;
        this.class_hour = class_hour;
        this.student_num = student_num;
        this.is_ready = is_ready;
        this.vs_class_name = vs_class_name;
        this.book_img = book_img;
        this.thumb_img = thumb_img;
        this.schedule_name = schedule_name;
        this.date = date;
        this.state = state;
        this.video_size = video_size;
        this.progress = progress;
        this.total_score = total_score;
        this.video_url = video_url;
        this.download_url = download_url;
        this.filePath = filePath;
        this.schedule_real_end = schedule_real_end;
        this.schedule_type = schedule_type;
        this.show = show;
        this.category = category;
    }

    /**
     * Leaves every field at its Java default: null for id, the Timestamps and the Strings, 0 for
     * the numbers and false for show.
     */
    public VsCacheEntity() {
    }


    /**
     * Rebuilds an instance by reading values in exactly the order writeToParcel wrote them. Parcel
     * values carry no names, so one swapped or missing read shifts every field after it.
     */
    protected VsCacheEntity(Parcel in) {
        // A leading 0 byte means id was written as null and no long follows. Any other byte means
        // the next long is the id.
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        // The cast holds for parcels written by writeToParcel, which put a Timestamp or null in
        // this slot.
        schedule_start = (Timestamp) in.readSerializable();
        schedule_end = (Timestamp) in.readSerializable();
        vs_class_id = in.readLong();
        schedule_id = in.readLong();
        milesson_item_id = in.readLong();
        obj_id = in.readLong();
        class_hour = in.readLong();
        student_num = in.readLong();
        is_ready = in.readInt();
        vs_class_name = in.readString();
        book_img = in.readString();
        thumb_img = in.readString();
        schedule_name = in.readString();
        date = in.readString();
        state = in.readInt();
        video_size = in.readLong();
        progress = in.readInt();
        total_score = in.readInt();
        video_url = in.readString();
        download_url = in.readString();
        filePath = in.readString();
        schedule_real_end = in.readString();
        schedule_type = in.readInt();
        // Any nonzero byte counts as true, which matches the 1 that writeToParcel writes for true.
        show = in.readByte() != 0;
        category = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The presence byte comes first because writeLong takes a primitive, and unboxing a null
        // id to pass it would throw NullPointerException.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeSerializable(schedule_start);
        dest.writeSerializable(schedule_end);
        dest.writeLong(vs_class_id);
        dest.writeLong(schedule_id);
        dest.writeLong(milesson_item_id);
        dest.writeLong(obj_id);
        dest.writeLong(class_hour);
        dest.writeLong(student_num);
        dest.writeInt(is_ready);
        dest.writeString(vs_class_name);
        dest.writeString(book_img);
        dest.writeString(thumb_img);
        dest.writeString(schedule_name);
        dest.writeString(date);
        dest.writeInt(state);
        dest.writeLong(video_size);
        dest.writeInt(progress);
        dest.writeInt(total_score);
        dest.writeString(video_url);
        dest.writeString(download_url);
        dest.writeString(filePath);
        dest.writeString(schedule_real_end);
        dest.writeInt(schedule_type);
        // A boolean is encoded as one byte so the reader can turn it back with a nonzero test.
        dest.writeByte((byte) (show ? 1 : 0));
        dest.writeString(category);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up a public static field named CREATOR when it unparcels this class, so its
     * name, modifiers and type must stay as they are.
     */
    public static final Parcelable.Creator<VsCacheEntity> CREATOR = new Parcelable.Creator<VsCacheEntity>() {

        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * Parcelable.writeToParcel().
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public VsCacheEntity createFromParcel(Parcel source) {
            return new VsCacheEntity(source);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        @Override
        public VsCacheEntity[] newArray(int size) {
            return new VsCacheEntity[size];
        }
    };

    /**
     * 判断相等则是 schedule_id 相等
     */
    @Override
    public boolean equals(Object o) {

        // instanceof is false for null, so equals(null) returns false without a separate null
        // check.
        if(o instanceof VsCacheEntity){

            VsCacheEntity entity = (VsCacheEntity) o;

            // Only schedule_id is compared. Two entries whose progress, state or file paths differ
            // are still equal, so List.contains, indexOf and remove find a record by its
            // schedule_id alone.
            return entity.schedule_id == this.schedule_id;

        }

        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit schedule_id into 32 bits by XOR of its high and low halves, which is
        // the same formula Long.hashCode uses, and keeps the result consistent with equals. For
        // example, 4294967297 has high half 1 and low half 1 and hashes to 0, while 5 hashes to 5.
        return (int) (schedule_id ^ (schedule_id >>> 32));
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Timestamp getSchedule_start() {
        return this.schedule_start;
    }

    public void setSchedule_start(Timestamp schedule_start) {
        this.schedule_start = schedule_start;
    }

    public Timestamp getSchedule_end() {
        return this.schedule_end;
    }

    public void setSchedule_end(Timestamp schedule_end) {
        this.schedule_end = schedule_end;
    }

    public long getVs_class_id() {
        return this.vs_class_id;
    }

    public void setVs_class_id(long vs_class_id) {
        this.vs_class_id = vs_class_id;
    }

    public long getSchedule_id() {
        return this.schedule_id;
    }

    public void setSchedule_id(long schedule_id) {
        this.schedule_id = schedule_id;
    }

    public long getMilesson_item_id() {
        return this.milesson_item_id;
    }

    public void setMilesson_item_id(long milesson_item_id) {
        this.milesson_item_id = milesson_item_id;
    }

    public long getClass_hour() {
        return this.class_hour;
    }

    public void setClass_hour(long class_hour) {
        this.class_hour = class_hour;
    }

    public long getStudent_num() {
        return this.student_num;
    }

    public void setStudent_num(long student_num) {
        this.student_num = student_num;
    }

    public int getIs_ready() {
        return this.is_ready;
    }

    public void setIs_ready(int is_ready) {
        this.is_ready = is_ready;
    }

    public String getVs_class_name() {
        return this.vs_class_name;
    }

    public void setVs_class_name(String vs_class_name) {
        this.vs_class_name = vs_class_name;
    }

    public String getBook_img() {
        return this.book_img;
    }

    public void setBook_img(String book_img) {
        this.book_img = book_img;
    }

    public String getSchedule_name() {
        return this.schedule_name;
    }

    public void setSchedule_name(String schedule_name) {
        this.schedule_name = schedule_name;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getVideo_size() {
        return this.video_size;
    }

    public void setVideo_size(long video_size) {
        this.video_size = video_size;
    }

    public int getProgress() {
        return this.progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getVideo_url() {
        return this.video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getSchedule_real_end() {
        return this.schedule_real_end;
    }

    public void setSchedule_real_end(String schedule_real_end) {
        this.schedule_real_end = schedule_real_end;
    }

    public int getTotal_score() {
        return this.total_score;
    }

    public void setTotal_score(int total_score) {
        this.total_score = total_score;
    }

    public String getThumb_img() {
        return this.thumb_img;
    }

    public void setThumb_img(String thumb_img) {
        this.thumb_img = thumb_img;
    }

    public String getDownload_url() {
        return this.download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public int getSchedule_type() {
        return this.schedule_type;
    }

    public void setSchedule_type(int schedule_type) {
        this.schedule_type = schedule_type;
    }

    public long getObj_id() {
        return this.obj_id;
    }

    public void setObj_id(long obj_id) {
        this.obj_id = obj_id;
    }

    public boolean getShow() {
        return this.show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String toString() {
        // Prints only some of the fields for logging. id, filePath, video_url, state, total_score
        // and others are left out, so two different records can print the same way.
        return "VsCacheEntity{" +
                "schedule_start=" + schedule_start +
                ", schedule_end=" + schedule_end +
                ", vs_class_id=" + vs_class_id +
                ", schedule_id=" + schedule_id +
                ", vs_class_name='" + vs_class_name + '\'' +
                ", schedule_name='" + schedule_name + '\'' +
                ", progress=" + progress +
                ", download_url='" + download_url + '\'' +
                ", schedule_type=" + schedule_type +
                '}';
    }

    /**
     * Stateless mapping between Timestamp and epoch milliseconds. greenDAO calls
     * convertToDatabaseValue when it writes a property and convertToEntityProperty when it reads
     * one back.
     */
    public static class TimestampConverter implements PropertyConverter<Timestamp, Long> {

        @Override
        public Timestamp convertToEntityProperty(Long databaseValue) {
            return toTimestamp(databaseValue);
        }

        @Override
        public Long convertToDatabaseValue(Timestamp entityProperty) {
            return toLong(entityProperty);
        }

        /**
         * Expects a non-null value, because unboxing a null Long throws NullPointerException. For
         * example, 0 gives the epoch start and 1500 gives 1.5 seconds after it.
         */
        public Timestamp toTimestamp(Long millis){

            return new Timestamp(millis);
        }

        /**
         * getTime returns milliseconds since the epoch, with the fractional nanos truncated to
         * whole milliseconds. So toTimestamp(toLong(t)) gives back the same instant without any
         * sub-millisecond nanos. A null timestamp throws NullPointerException here.
         */
        public Long toLong(Timestamp timestamp){

            return timestamp.getTime();
        }
    }
}
