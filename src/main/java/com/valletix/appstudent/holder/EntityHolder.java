/*
 * Wraps a VsCacheEntity in a public field that callers can read or reassign directly.
 */
package com.valletix.appstudent.holder;

import com.valletix.appstudent.cache.VsCacheEntity;

public class EntityHolder {

    public VsCacheEntity entity;

    public EntityHolder(VsCacheEntity entity) {
        this.entity = entity;
    }
}
