/*
 * Mirrors the room message of the class socket as Gson fills it: the class, the lesson with its
 * three teachers, the request links, the users and the groups. Each lookup scans its list in order
 * and gives null, or an empty list, when that list is absent, so callers only need to check the
 * result. A user is identified by id alone, in lookups as well as in equals and hashCode.
 */
package com.jalrorix.wangxiao.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The class room as the "room" message of the class socket carries it.
 */
public class Room {
    /**
     * The JSON key is class, which is a Java keyword, so the field has another name and the
     * annotation maps the key to it.
     */
    @SerializedName("class")
    public Class cls;
    public Lesson lesson;
    public Links links;
    public List<User> users;
    public List<Group> groups;

    /**
     * The user with that id, or null when the room has none.
     */
    public User getUser(long id) {
        // A room parsed without users gives null here rather than throwing.
        if (users == null) return null;
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    /**
     * The same lookup for an id given as text.
     */
    public User getUser(String id) {
        if (users == null) return null;
        for (User user : users) {
            // Compares the id's decimal text, so "42" finds user 42 but "042" or " 42" do not, and
            // a null id finds nobody.
            if (String.valueOf(user.id).equals(id)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The group with that id, or null when the room has none.
     */
    public Group getGroup(long id) {
        if (groups == null) return null;
        for (Group group : groups) {
            if (group.id == id) {
                return group;
            }
        }
        return null;
    }

    /**
     * The students of the room; with living, only those present now.
     */
    public List<User> getStudents(boolean living) {
        // A new list is built on each call, so a caller may keep or change it without touching the
        // room.
        List<User> students = new ArrayList<>();
        if (users == null) return students;
        for (User user : users) {
            // With living false every student counts; with living true only those whose living
            // flag is set. Three students with two present give 2 and 3, shown as 2/3.
            if (user.isStudent() && (!living || user.living)) {
                students.add(user);
            }
        }
        return students;
    }

    public static class Class {
        public long id;
        public String class_name;
    }

    public static class Lesson {
        public long id;
        public String lesson_name;

        public long teacher_id;
        public String teacher_name;
        public String teacher_head_img;
        public String teacher_full_body_shot;
        public String teacher_introduction;
        public String teacher_sign;
        public String teacher_favorable_good_rate;

        public long instructor_id;
        public String instructor_name;
        public String instructor_head_img;
        public String instructor_full_body_shot;
        public String instructor_introduction;
        public String instructor_sign;
        public String instructor_favorable_good_rate;

        public long AI_instructor_id;
        public String AI_instructor_name;
        public String AI_instructor_head_img;
        public String AI_instructor_full_body_shot;
        public String AI_instructor_introduction;
        public String AI_instructor_sign;
        public String AI_instructor_favorable_good_rate;
    }

    /**
     * Addresses of the after-class requests.
     */
    public static class Links {
        public String pk_info;
        public String class_score;
        public String exercises_review;
        public String next_lesson;
        public String exercise;
        public String survey;
        public String reward_task;
    }

    public static class Group {
        public long id;
        public String name;
        public String img;
        public String slogan;
        public long score;
        /**
         * The assistant panel counts these ids as the group's members; a null list counts as none.
         */
        public List<Long> user_id_list;
    }

    public static class User {
        public long id;
        public String name;
        public String head_img;
        public String role;
        /** id of the user's group, 0 when none */
        public long group;
        public boolean living;
        public int is_later;
        public int flower_count;
        public int achieve_count;
        public int class_score;
        public long current_score;
        public int rank_in_class;
        /** zero-based rank in the group, -1 when unranked */
        public int rank_in_group = -1;
        public float correct_rate;
        public float exercises_correct_rate;
        public int correct_exercises_count;
        public int finished_exercises_count;
        public List<Long> exercises_results;
        /** ids of the users this user liked */
        public List<Long> praise_list;
        public int praise_count;
        public FaceDetectState face_detect_state;
        public boolean allowed_to_hong_bao;
        public int hong_bao_count;
        public String hong_bao_title;
        public int total_hong_bao_count;

        public boolean isStudent() {
            // Only the exact role text 学生 counts as a student; a null role does not.
            return "学生".equals(role);
        }

        public boolean isInstructor() {
            // Only the exact role text 助教 counts; a null role does not.
            return "助教".equals(role);
        }

        /**
         * Users are the same user when their ids match.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof User && ((User) o).id == id;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int the way Long.hashCode does, so equal ids give equal
            // hashes, as equals requires.
            return (int) (id ^ (id >>> 32));
        }

        @Override
        public String toString() {
            return "User{id=" + id + ", name=" + name + ", role=" + role + ", group=" + group + ", living=" + living + "}";
        }
    }

    public static class FaceDetectState {
        public long focus;
        public long userpresent;
    }
}
