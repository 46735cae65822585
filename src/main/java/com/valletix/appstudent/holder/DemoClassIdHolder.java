/*
 * Wraps a Gson JsonArray under the name demo_class_id; the getter hands back the same array
 * instance the constructor received.
 */
package com.valletix.appstudent.holder;

import com.google.gson.JsonArray;

public class DemoClassIdHolder {

    private JsonArray demo_class_id;

    public DemoClassIdHolder(JsonArray demo_class_id){
        this.demo_class_id = demo_class_id;
    }

    public JsonArray getDemo_class_id() {
        return demo_class_id;
    }
}
