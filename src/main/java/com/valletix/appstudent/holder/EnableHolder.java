/*
 * Carries one boolean enable flag, fixed at construction and read through isEnable.
 */
package com.valletix.appstudent.holder;

public class EnableHolder {

    private boolean enable;

    public EnableHolder(boolean enable){
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
