/*
 * Holds a Gson JsonArray of class ids; the getter returns that same array reference.
 */
package com.valletix.appstudent.holder;

import com.google.gson.JsonArray;

public class ClassIdsBean {

    private JsonArray classIds;

    public ClassIdsBean(JsonArray classIds) {
        this.classIds = classIds;
    }

    public JsonArray getClassIds() {
        return classIds;
    }
}
