/*
 * Holds an assistant's profile, rating, session and expiry, and keeps demo_data as raw JSON.
 */
package com.valletix.appstudent.model;

import com.google.gson.JsonObject;

public class AssistantInfo {
    public String user_id;
    public String name;
    public String head_img;
    public float user_rate;
    public long expire_time;
    public String sessionid;
    public JsonObject demo_data;
}
