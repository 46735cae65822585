/*
 * Holds one class schedule entry, with times kept as strings, and a select flag. Equality compares
 * only vs_class_id, so list lookups match any entry for the same class.
 */
package com.valletix.appstudent.model;

/**
 * vs班级信息
 */
public class VsClassInfo {
    public int vs_class_id;
    public int schedule_id;
    public String schedule_start;
    public String schedule_end;
    public String class_name;
    public String start_date_brief;
    public int student_count;
    public boolean select;
    public String book_img;
    public String assistants;
    public String server_time;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VsClassInfo) {
            return this.vs_class_id == ((VsClassInfo) obj).vs_class_id;
        }
        return false;
    }
}
