/*
 * Wraps a single VsClassInfo, passed in at construction and returned unchanged by getClassBean,
 * with no way to replace it.
 */
package com.valletix.appstudent.holder;

import com.valletix.appstudent.model.VsClassInfo;

public class ClassBeanHolder {

    private VsClassInfo classBean;

    public ClassBeanHolder(VsClassInfo classBean) {
        this.classBean = classBean;
    }

    public VsClassInfo getClassBean() {
        return classBean;
    }
}
